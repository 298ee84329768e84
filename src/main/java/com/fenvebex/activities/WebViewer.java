/*
 * Shows a web page in a WebView, with the page and its options passed as intent extras. PDF
 * addresses are opened through an online document viewer. Links ending in .mp4 and downloads are
 * handed to other apps through ACTION_VIEW. A progress bar tracks resource loading until the page
 * finishes or a 15-second timer fires. When a right_menu extra is present, a like button toggles a
 * "top" flag on the message named by the identifier extra, calling NearoxApi on a background
 * thread and updating the icon and a dialog on the UI thread.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.views.R;

public class WebViewer extends BaseActivity {
	//======================================================================================================
	// M E M B E R S
	//======================================================================================================
	
	private Activity ActivityInstance = null;
	private ProgressBar pgr = null;
	private static boolean LoadingProgress = true;
	
	private String _Identifier = null;
	private boolean _Ilike = false;
	private boolean _RightMenu = false;
	/**
	 * Becomes true once the first page finishes or a 15-second timer fires. After that, resource
	 * loads no longer show the progress bar.
	 */
	private boolean _BlockProgress = false;
	
	/**
	 * Created during field initialisation on the UI thread, so the delayed runnables it posts may
	 * touch views.
	 */
	private final Handler handler = new Handler();
	
	//======================================================================================================
	// O N C R E A T E
	//======================================================================================================
	
 	 @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.webviewer);
         ActivityInstance = this;
         
         CommonBase.CheckRestart(this);

         // init. controls
         pgr = (ProgressBar)findViewById(R.id.progressBar1);
         pgr.setVisibility(View.GONE);

         // Parameter (nur ausgewertet, wenn eine URL übergeben wurde)
         String url = "http://www.startpage.example";
         // Options are only read when a url extra is present; otherwise the default address loads
         // with wide view port and overview mode on.
         boolean widemode = true;
         boolean overviewmode = true;
         Bundle extras = getIntent().getExtras();
         if (extras!=null && extras.containsKey("url"))
         {
        	 url = extras.getString("url");
        	 if (!url.toLowerCase().startsWith("http")) url = "http://"+url;
        	 if (extras.containsKey("loading"))
        	 {
        		 LoadingProgress = extras.getString("loading").equals("Y");
        	 }
        	 if (extras.containsKey("widemode"))
        	 {
        		 widemode = extras.getBoolean("widemode");
        	 }
        	 if (extras.containsKey("overviewmode"))
        	 {
        		 overviewmode = extras.getBoolean("overviewmode");
        	 }
        	 if (extras.containsKey("right_menu"))
        	 {
        		 // Only the presence of right_menu matters; its value is never read.
        		 _RightMenu = true;
        	 }
        	 if (extras.containsKey("ilike"))
        	 {
        		 // The like state is on only when the extra is exactly the string "true".
        		 _Ilike = extras.getString("ilike").toString().equals("true");
        	 }
        	 if (extras.containsKey("identifier"))
        	 {
        		 _Identifier = extras.getString("identifier").toString();
        	 }
         }
         if (url.toLowerCase().endsWith(".pdf"))
         {
        	 // PDFs are wrapped in a viewer URL. Uri.encode escapes the inner address so its own ?
        	 // and & do not split the outer query.
        	 url = "http://docs.google.com/viewer?url="+Uri.encode(url);
         }

         // setup webview
         WebView webView1 = (WebView)findViewById(R.id.webView1);
         webView1.getSettings().setLoadWithOverviewMode(overviewmode);
         webView1.getSettings().setUseWideViewPort(widemode);
         webView1.getSettings().setJavaScriptEnabled(true);
         webView1.getSettings().setBuiltInZoomControls(true);
         webView1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
         webView1.getSettings().setPluginState(WebSettings.PluginState.ON);
         webView1.getSettings().setAllowFileAccess(false);

         webView1.setWebChromeClient(new WebChromeClient());
         webView1.setDownloadListener(new DownloadListener() {

         	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,long contentLength)
         	{
         		try
         		{
         		    Intent i = new Intent(Intent.ACTION_VIEW);  
         		    i.setDataAndType(Uri.parse(url), mimeType);
         		    startActivity(i);
         		    // The activity closes after handing the download to another app.
         		    finish();
         		} 
         		catch (Exception e) 
         		{
         			CommonBase.DebugLog("WebViewer", e);
         		}
         	}
         });
         
         webView1.setWebViewClient(new WebViewClient() {
         	public boolean shouldOverrideUrlLoading(WebView view, String url) {
         		// Only links ending in .mp4 are opened externally; returning true stops the
         		// WebView from loading them. All other links return false and load in place.
         		boolean ret = false;
         		if (url.toLowerCase().endsWith(".mp4"))
         		{
         			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
         		    i.setData(Uri.parse(url));
         		    startActivity(i);
         		    ret = true;
         		}
         		return ret;
         	};

         	@Override
         	public void onLoadResource(WebView view, String url) {
         		if (!_BlockProgress)
	         	{
         			pgr.setVisibility(View.VISIBLE);
         	  		// Every resource load before _BlockProgress is set posts another 15000 ms
         	  		// timer. The first timer to fire hides the bar and blocks it, even if the page
         	  		// is still loading.
         	  		handler.postDelayed(new Runnable() {
         				@Override
         				public void run() {
         					_BlockProgress = true;
         					pgr.setVisibility(View.GONE);
         				}
         			}, 15000);
	         	}
         	};

         	@Override
         	public void onPageFinished(WebView view, String url) {
         		_BlockProgress = true;
         		pgr.setVisibility(View.GONE);
         	};
         	
         	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    				// Load errors are only logged. The progress bar keeps running until
    				// onPageFinished or a timer hides it.
    				CommonBase.DebugLog("WebViewer", errorCode+" / "+description+" / "+failingUrl);
         	}
         });
             
         webView1.loadUrl(url);

         // control buttons
         ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
         img_goback.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				finish();
 				// Called right after finish so the exit uses slide_down and dim_in instead of the
 				// default transition.
 				overridePendingTransition(R.anim.slide_down, R.anim.dim_in);
 			}
 		});

         if (_RightMenu)
         {
        	 final ImageView imv_like = (ImageView)findViewById(R.id.imv_like);
        	 if (_Ilike)
        	 {
        		 imv_like.setImageResource(R.drawable.publicwall_like_active);
        	 }
        	 else
        	 {
        		 imv_like.setImageResource(R.drawable.publicwall_like);
        	 }
        	 LinearLayout llo_like = (LinearLayout)findViewById(R.id.llo_like);
          llo_like.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				
  				new Thread(new Runnable() {
  					public void run() {
  						// RetValue 1 means the message was just flagged and 2 means the flag was
  						// removed. The value is passed as the runnable's Argument, so the UI step
  						// does not read _Ilike.
  						int RetValue;
  						
  						if (_Ilike)
  						{
  							RetValue = 2;
  							NearoxApi.DeleteFlagMessage(_Identifier, "top");
  						}
  						else
  						{
  							RetValue = 1;
  							NearoxApi.FlagMessage(_Identifier, "top", null);
  						}
  						// The toggle is decided from _Ilike as read on this thread, and _Ilike is
  						// then flipped whatever the API calls did.
  						_Ilike = (RetValue == 1);
  					 
  		                runOnUiThread(new ParamizedRunnable(RetValue) {
  		                	@Override
							public void run() {
  		                		// Argument holds RetValue, so "1" selects the active icon and the
  		                		// "liked" dialog, and any other value selects the plain icon and
  		                		// the "removed" dialog.
  		                		if (Argument.toString().equals("1"))
  		                		{
  		                			imv_like.setImageResource(R.drawable.publicwall_like_active);
		               		        FragmentManager fm = getSupportFragmentManager();
		               		        new CommonDialogFragment(getResources().getString(R.string.public_wall_like_title), 0, getResources().getString(R.string.public_wall_like_text), false, 5000).show(fm, "fragment_common");
  		                		}
  		                		else
  		                		{
  		                			imv_like.setImageResource(R.drawable.publicwall_like);
		               		        FragmentManager fm = getSupportFragmentManager();
		               		        new CommonDialogFragment(getResources().getString(R.string.public_wall_like_removed_title), 0, getResources().getString(R.string.public_wall_like_removed_text), false, 5000).show(fm, "fragment_common");
  		                		}
  							}
  		                });
  					}
  					
  				}).start();
  			}
  		});
         }
         else
         {
        	 LinearLayout llo_like = (LinearLayout)findViewById(R.id.llo_like);
        	 // Without right_menu, the like area and its separator are hidden.
        	 llo_like.setVisibility(View.GONE);
        	 ImageView imv_more_sep = (ImageView)findViewById(R.id.imv_more_sep);
        	 imv_more_sep.setVisibility(View.GONE);
         }
         
 	}
	
 	//======================================================================================================
	// O N R E S U M E   /  P A U S E
	//======================================================================================================

	@Override
	protected void onResume() {
		// CommonBase's resume and pause hooks run before the framework's own handling.
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override 
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
