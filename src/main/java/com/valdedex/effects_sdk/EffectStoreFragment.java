/*
 * Shows one effect pack's store page as a dialog: name, description, local thumbnail, the pack's
 * showcase page in a WebView, a buy button and, for unpurchased paid packs, an offer row. Buying
 * hands the pack to the hosting EffectsChooserActivity's tryDownload. The offer row opens the
 * Publisher activity and sets isOfferClicked. When the fragment resumes afterwards, it asks the
 * server for this user's completed offers and, if this pack was earned and is not yet downloaded,
 * starts the download and closes. onCreate and onCreateView read the arguments set by newInstance,
 * and the tablet flag picks the theme and a fixed window size.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valdedex.Publisher;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needed because JavaScript is turned on for the showcase WebView in onCreateView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class EffectStoreFragment extends DialogFragment {

  /**
   * Looked up from the productId argument in onCreateView; both click handlers and the offer
   * response read it, and every later line of onCreateView dereferences it.
   */
  private Pack mPack;
  private Button mBuyButton;
  private LinearLayout mPackOfferLayout;
  protected static final String EXTRA_PACK_ID = "extra_pack_id";
  private LinearLayout backLayout;
  /**
   * "<app token>:<device id>", passed to Publisher; checkAndDownloadPack rebuilds the same value
   * locally instead of reading this field.
   */
  private String userId;
  /**
   * Set only by launchPublisher and never reset here, so once set, every later onResume repeats
   * the offer check while offers are enabled.
   */
  private boolean isOfferClicked;
  private boolean isTablet;
  /**
   * Both sizes go through UIHelper.toPx in onStart before being applied to the tablet dialog
   * window.
   */
  public static final int DIALOG_WIDTH = 600;
  public static final int DIALOG_HEIGHT = 500;

  static R1Logger logger = new R1Logger("EffectsStoreActivity");

  /**
   * The values are stored as arguments rather than fields so the framework restores them when it
   * recreates the fragment.
   */
  public static EffectStoreFragment newInstance(String productId, boolean isTablet) {
    EffectStoreFragment frag = new EffectStoreFragment();
    Bundle args = new Bundle();
    args.putString("productId", productId);
    args.putBoolean("isTablet", isTablet);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isTablet = getArguments().getBoolean("isTablet");
    // Tablets get the floating Holo dialog theme and phones a full-screen Holo theme, both without
    // a title bar.
    if (isTablet) {
      setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }
    else {
      setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.store, container);
    mBuyButton = (Button) view.findViewById(R.id.buy);
    mPackOfferLayout = (LinearLayout) view.findViewById(R.id.pack_offer_layout);
    String productId = getArguments().getString("productId");


    WebView webView = (WebView) view.findViewById(R.id.sticker_pack_view);
    webView.setWebViewClient(new EffectsWebViewClient());
    backLayout = (LinearLayout) view.findViewById(R.id.title_layout);
    ImageView sticker_thumb = (ImageView) view.findViewById(R.id.sticker_thumb);
    TextView sticker_description = (TextView) view.findViewById(R.id.sticker_description);
    TextView sticker_name = (TextView) view.findViewById(R.id.sticker_name);

    // For example, token "t" and device id "d" give "t:d".
    userId = R1PhotoEffectsSDK.getManager().getAppToken() + ":" + DeviceInfo.getDeviceId(R1PhotoEffectsSDK.getManager().ApplicationContext);

    mPack = ManifestManager.getInstance().getPackById(productId);

    mBuyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Disabled before the request so a second tap cannot start a second download; nothing here
        // enables it again. The host must be an EffectsChooserActivity, and false marks a normal,
        // not offer-earned, download.
        v.setEnabled(false);
        ((EffectsChooserActivity) getActivity()).tryDownload(mPack, false);
      }
    });

    mPackOfferLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        launchPublisher(mPack.product_id);

      }
    });
    backLayout.findViewById(R.id.title_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // The price replaces the layout's button text only for a paid pack with no purchase and a
    // known price.
    if (mPack.paid && mPack.purchase == null && mPack.price != null) {
      mBuyButton.setText(mPack.price);
    }


    logger.info("Pack id " + mPack.product_id);

    // Same condition as the price label, plus the SDK-wide offer switch.
    if (R1PhotoEffectsSDK.getManager().isOfferEnabled() && mPack.paid && mPack.purchase == null && mPack.price != null) {
      mPackOfferLayout.setVisibility(View.VISIBLE);
    }
    else {
      mPackOfferLayout.setVisibility(View.GONE);
    }
    sticker_name.setText(mPack.name);
    sticker_description.setText(mPack.description);
    // The thumbnail is read from the pack's local asset file named after the thumb URL; when
    // createBitmap yields null, a bundled default image is shown.
    File file = EffectsAssetManager.getInstance().assetFileFromUri(mPack, Uri.parse(mPack.thumb));
    Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
    if (bm == null) {
      bm = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
    }
    sticker_thumb.setImageBitmap(bm);
    // The showcase path is turned into a full URL by R1Net.
    String url = R1Net.getInstance().getUrl(mPack.showcase);
    webView.loadUrl(url);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    return view;
  }

  public void launchPublisher(String pack_id) {
    Intent publisherViewIntent = new Intent(R1PhotoEffectsSDK.getManager().ApplicationContext, Publisher.class);
    publisherViewIntent.putExtra("userId", userId);
    publisherViewIntent.putExtra("trackId", pack_id);
    // Set before leaving so that onResume, on return from Publisher, knows to check for completed
    // offers.
    isOfferClicked = true;
    startActivity(publisherViewIntent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // onResume also runs when the dialog first appears; the flag keeps that first pass from
    // querying the server.
    if (R1PhotoEffectsSDK.getManager().isOfferEnabled() && isOfferClicked) {
      Toast.makeText(getActivity(), getString(R.string.check_offers), Toast.LENGTH_SHORT).show();
      checkAndDownloadPack();
    }
  }

  protected void checkAndDownloadPack() {
    String userId = R1PhotoEffectsSDK.getManager().getAppToken() + ":" + DeviceInfo.getDeviceId(R1PhotoEffectsSDK.getManager().ApplicationContext);
    String packUrl = R1Net.HOST_ROOT + "completed_offers?userId=" + userId;

    // The reply arrives later on Volley's callback, possibly after the dialog was closed.
    R1Net.getInstance().getQueue().add(new JsonArrayRequest(packUrl, new Response.Listener<JSONArray>() {

        @Override
        public void onResponse(JSONArray jsonArray) {
          // Guard needed because getActivity, getString and dismiss fail or are meaningless once
          // the fragment is detached.
          if (!isAdded() || getActivity() == null) {
            return;
          }
          for (int i = 0; i < jsonArray.length(); i++) {
            try {
              JSONObject jsonObject = jsonArray.getJSONObject(i);
              String packOffered = jsonObject.optString("trackId");
              // Only an entry for this dialog's pack acts; optString returns "" for a missing
              // trackId, so such entries are skipped.
              if (packOffered != null && !packOffered.equals("") && packOffered.equals(mPack.product_id)) {
                Pack pack = ManifestManager.getInstance().getPackById(packOffered);
                // Skipped when the host already lists the pack as downloaded or the pack is
                // flagged downloaded; true marks the download as earned through an offer.
                if (!((EffectsChooserActivity) getActivity()).getDownloadedStickerPacks().contains(packOffered) && !pack.downloaded) {
                  ((EffectsChooserActivity) getActivity()).tryDownload(pack, true);
                  dismiss();
                }
                else {
                  logger.info("In process or downloaded");
                }

              }

            }
            catch (JSONException e) {
              // A malformed entry is only printed and the loop moves on to the next one.
              e.printStackTrace();
            }
          }

        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          logger.error("No record found");
          // Same detachment guard as the success path before showing the toast.
          if (isAdded() && getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.offer_not_found), Toast.LENGTH_SHORT).show();
          }
        }
      }
    ));

  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog is null when the fragment is embedded instead of shown as a dialog, so no size is
    // forced then.
    if (isTablet && getDialog() != null) {
      int dialogHeight = UIHelper.toPx(getActivity(), DIALOG_HEIGHT);
      int dialogWidth = UIHelper.toPx(getActivity(), DIALOG_WIDTH);
      getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }
  }

  /**
   * Both callbacks check isAdded first, since page events can arrive after the fragment is
   * detached.
   */
  private class EffectsWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bm) {
      // Switch the activity's progress bar to indeterminate mode
      if (EffectStoreFragment.this.isAdded() && getActivity() != null) {
        getActivity().setProgressBarIndeterminate(true);
      }

    }

    @Override
    public void onReceivedError(WebView webView, int errorCode,
                                String description, String failingUrl) {
      // Unable to load the web page, show custom error page
      if (EffectStoreFragment.this.isAdded() && getActivity() != null) {
        String errorHtml = getActivity().getResources().getString(R.string.effects_store_error_html);
        // The base URL points at the app's drawable resources, so images referenced relatively in
        // the error HTML resolve.
        webView.loadDataWithBaseURL("file:///android_res/drawable/", errorHtml, "text/html", "utf-8", null);
      }
    }
  }
}
