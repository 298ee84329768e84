package com.valdedex.effects_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.effects_sdk.playstoreutil.IabHelper;
import com.valdedex.effects_sdk.playstoreutil.IabResult;
import com.valdedex.effects_sdk.playstoreutil.Purchase;

import java.io.File;

/**
 * Store page for one pack, chosen by the EXTRA_PACK_ID extra. It ends with RESULT_OK once a
 * download is flagged, and paid packs go through a purchase first.
 */
public class EffectsStoreActivity extends Activity {
    static R1Logger logger = new R1Logger("EffectsStoreActivity");
    /** EXTRA constants */
    protected static final String EXTRA_PACK_ID = "extra_pack_id";
    /**
     * Request code passed to IabHelper.launchPurchaseFlow. onActivityResult hands results back to
     * the helper, which matches them against this code.
     */
    private final int PURCHASE_REQUEST_CODE = 291;
    /** Used for when we buy the pack. */
    private IabHelper mHelper;
    private Pack mPack;
    /** The buy button */
    private Button mBuyButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.store);

        // Neither billing nor download can run without the application context, so the store
        // closes at once.
        if (R1PhotoEffectsSDK.getManager().ApplicationContext == null) {
            // error condition. fail
            logger.error("Application Context is null");
            this.finish();
        } else {

            mBuyButton = ((Button)findViewById(R.id.buy));
            WebView webView = ((WebView) findViewById(R.id.sticker_pack_view));
            webView.setWebViewClient(new EffectsWebViewClient());
            ImageView sticker_thumb = (ImageView) findViewById(R.id.sticker_thumb);
            TextView sticker_description = (TextView) findViewById(R.id.sticker_description);
            TextView sticker_name = (TextView) findViewById(R.id.sticker_name);

            String productId = this.getIntent().getStringExtra(EXTRA_PACK_ID);
            // Every later step reads mPack, so the id in the intent has to name a pack known to
            // ManifestManager.
            mPack = ManifestManager.getInstance().getPackById(productId);


            mBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // disable the button
                    v.setEnabled(false);
                    // The button stays disabled while a purchase runs. Only the cancel and failure
                    // branches of the purchase listener enable it again.
                    tryDownload();
                }
            });

            // unpurchased paid pack: show the price on the buy button
            if (mPack.paid && mPack.purchase == null) {
                if (mPack.price != null) {
                    // just set up the button with the price
                    mBuyButton.setText(mPack.price);
                }
            }


            // set up the showcase info
            sticker_name.setText(mPack.name);
            sticker_description.setText(mPack.description);
            File file = EffectsAssetManager.getInstance()
                    .assetFileFromUri(mPack, Uri.parse(mPack.thumb));

            // Falls back to the bundled dark thumbnail when the pack image cannot be decoded.
            Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
            if (bm == null)
                bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);

            sticker_thumb.setImageBitmap(bm);

            String url = R1Net.getInstance().getUrl(mPack.showcase);
            webView.loadUrl(url);
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        }
    }

    /**
     * Tries to process the download. Checks the network state and whether the pack still has to be purchased.
     */
    protected void tryDownload() {

        // With no network only a toast is shown, and nothing is bought or downloaded.
        if (!NetworkManager.getInstance().hasActiveNetwork()) {
            Toast.makeText(
                    EffectsStoreActivity.this,
                    getString(R.string.no_network_message),
                    Toast.LENGTH_LONG).show();
        } else if (!NetworkManager.getInstance().isConnectedFast()){
            // show a slow network warning
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // On a slow connection the user must confirm first. Dismissing the dialog any other
            // way does nothing.
            builder.setTitle(getString(R.string.slow_network));
            builder.setMessage(getString(R.string.slow_network_desc));
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // we need to register the pack
                            if (mPack.paid && mPack.purchase == null) {
                                launchPurchaseFlow();
                            } else {
                                finishAndFlagDownload();
                            }
                        }
                    }
            );

            builder.show();

        } else if (mPack.paid && mPack.purchase == null) {
            // we need to register the pack
            launchPurchaseFlow();
        } else {
            // Free packs and packs already purchased go straight to download.
            finishAndFlagDownload();
        }
    }


    /**
     * Finish this activity and flag a pack for download
     */
    protected void finishAndFlagDownload() {
        // The download itself runs on the dispatcher thread, not on the calling thread.
        Runnable r = new Runnable(){
            @Override
            public void run () {
                logger.info("Thread in dispatcher " + Thread.currentThread().getName());
                EffectsAssetManager.getInstance().downloadPack(mPack);
            }
        };

        R1ThreadManager.getInstance().runOnDispatcher(r);

        // give it the smallest wait here so the dispatch thread can get the download resources
        try {
            // Blocks the calling thread for 130 ms before the result is set and the activity
            // finishes.
            Thread.sleep(130);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns the launching intent, so the caller gets EXTRA_PACK_ID back together with
        // RESULT_OK.
        this.setResult(RESULT_OK, this.getIntent());

        this.finish();
    }

    /**
     * Runs through the Google Play Store... purchase flow... things
     */
    void launchPurchaseFlow() {
        // A new helper is built for each purchase attempt and disposed once the purchase listener
        // has run, whatever the outcome.
        R1PhotoEffectsSDK r1sdk = R1PhotoEffectsSDK.getManager();
        // create the helper
        mHelper = new IabHelper(r1sdk.ApplicationContext, r1sdk.getBillingLicenseKey());
        // set up the helper
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // purchase the pack, also flag as download
                mHelper.launchPurchaseFlow(EffectsStoreActivity.this, mPack.store_id, PURCHASE_REQUEST_CODE,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                // Response 7 counts as success, so a pack that is already owned is
                                // downloaded rather than bought again.
                                switch (result.getResponse()) {
                                    case 0: // OK
                                    case 7: // item already owned

                                        /** Notify the pack */
                                        if (info != null) {
                                            // Storing the Purchase makes the paid-and-unpurchased
                                            // checks in this class treat the pack as bought.
                                            mPack.purchase = info;
                                        }

                                        finishAndFlagDownload();
                                        break;
                                    case 1: // user canceled
                                        logger.debug("Canceled");
                                        // User canceled
                                        mBuyButton.setEnabled(true);
                                        break;
                                    default:
                                        // something failed, re-enable button
                                        logger.debug("Purchase result: " + result.toString());
                                        mBuyButton.setEnabled(true);

                                        break;
                                }

                                // clean up
                                mHelper.dispose();
                            }
                        }
                );
            }
        });
    }



    /**
     * IabHelper consumes results for its own request code. Anything else falls through to the
     * default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * WebViewClient that handles showing error pages.
     */
    private class EffectsWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description,
                String failingUrl) {
            String errorHtml = getResources().getString(R.string.effects_store_error_html);
            // This base URL lets relative references in the error HTML load from the app's
            // drawable resources.
            webView.loadDataWithBaseURL("file:///android_res/drawable/", errorHtml, "text/html",
                    "utf-8", null);
        }

    }
}
