/*
 * Shows a developer dialog with two actions: wiping downloaded effect assets along with the saved
 * manifest preferences, and consuming the in-app purchases for SKUs in the local manifest.
 * Clearing ends by finishing the calling activity once its confirmation dialog is dismissed.
 * Resetting chains asynchronous billing calls: setup, then an inventory query, then consuming the
 * matched purchases, then disposing the helper and offering to clear downloads as well.
 */
package com.valdedex.effects_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;
import com.valdedex.effects_sdk.playstoreutil.IabResult;
import com.valdedex.effects_sdk.playstoreutil.Inventory;
import com.valdedex.effects_sdk.playstoreutil.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class DeveloperMenu {

    static R1Logger logger = new R1Logger("Developer Menu");

    /**
     * Shows the developer menu
     * @param activity
     */
    public static void show(final Activity activity) {
        //show a list of options to user
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Developer menu");
        // The SDK version comes from a string resource and is logged each time the menu opens.
        logger.debug(String.format("Developer Menu R1SDK %s", activity.getString(R.string.sdkVersion)));
        // The order of these labels must match the switch in onClick, where index 0 clears and
        // index 1 resets.
        CharSequence[] options = new CharSequence[] {"Clear downloads", "Reset purchases"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped item; any other value does nothing.
                switch (which) {
                    case 0:
                        clearDownloads(activity);
                        break;
                    case 1:
                        resetPurchases(activity);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Deletes the contents of the specified directory
     * @param dir
     */
    private static void deleteDir(File dir) {
        // Only a directory is walked, and a plain file passed in is left as it is; the directory
        // itself is kept and only its contents are removed.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(dir, children[i]);
                if (f.isDirectory()) {
                    // Recursing first empties a subdirectory, because File.delete fails on a
                    // directory that still has entries.
                    deleteDir(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Clears all previous downloaded assets
     * @param activity
     */
    static void clearDownloads(final Activity activity) {
        //grab directory
        File assetDir = new File(EffectsAssetManager.EXTERNAL_FILTER_DIR);
        // The asset directory is emptied but not removed, so later downloads can write into it
        // again.
        deleteDir(assetDir);

        //reset preferences
        ManifestManager.getInstance().clearSavedPreferences();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Finished deleting");
        // The activity finishes only after the user dismisses the confirmation, not as soon as the
        // dialog appears.
        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });

    }

    /**
     * Resets all purchases
     * @param activity
     */
    static void resetPurchases(final Activity activity) {

        //consume all purchases
        //first, grab list of purchases

        //create helper
        final R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
        // The helper is built from the SDK manager's application context and billing license key,
        // so it does not depend on the activity.
        final IabHelper billingHelper = new IabHelper(r1sdk.ApplicationContext, r1sdk.getBillingLicenseKey());
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // If setup fails, nothing further happens and no dialog is shown.
                if (!result.isFailure()) {
                    //query inventory
                    billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                            //create list of purchases from local manifest
                            ArrayList<Purchase> purchases = new ArrayList<Purchase>();
                            // Only SKUs listed in the local manifest are checked, and a SKU with
                            // no purchase in the inventory is skipped; owned items outside the
                            // manifest stay untouched.
                            for (String sku : ManifestManager.getInstance().getManifest().getAllSkus()) {
                                Purchase p = inv.getPurchase(sku);
                                if (p != null) {
                                    purchases.add(p);
                                }
                            }

                            //consume all purchases
                            billingHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                                // The per-purchase results are not inspected, so the "Purchases
                                // reset" dialog appears whatever each consume returned.
                                @Override
                                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

                                    //close the billing helper
                                    billingHelper.dispose();

                                    //show dialog indicating purchases were consumed
                                    //prompt to clear downloads
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    // The helper is disposed before this dialog is built, because
                                    // no further billing calls follow.
                                    builder.setTitle("Purchases reset");
                                    builder.setMessage("You may want to clear downloads as well");
                                    // The positive button runs the same clearing path as the menu
                                    // item, which then finishes the activity after its own dialog
                                    // is dismissed.
                                    builder.setPositiveButton("Clear Downloads", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            clearDownloads(activity);
                                        }
                                    });
                                    builder.show();
                                }
                            });

                        }
                    });
                }
            }
        });
    }
}
