package com.fenvebex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.Version;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GalleryWebViewer extends BaseActivity {

	private static boolean LoadingProgress = true;
	private ProgressBar pgr = null;
	private AlertDialog _SaveImageDialog = null;
	/**
	 * Written by the SaveImage link handler just before the chooser opens, and read by the
	 * chooser's click handler.
	 */
	private static String _SaveImageUrl = null;
	/**
	 * Shared by the report, mark-face and clear-face links; each confirm button reads it when
	 * clicked, so it holds the value from the last of those links parsed.
	 */
	private static String _DialogParameter = null;
	private static String _GalleryId = null;
	private static String _GalleryName = null;
	private static String _LocationUserId = null;
	private static String _LocationName = null;
	private static String _LocationIdentifier = null;
	private Activity ActivityInstance = null;
	
	/**
	 * True when every element of subset is found in superset; an empty subset yields true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallerywebviewer);
        ActivityInstance = this;
        
        CommonBase.CheckRestart((Activity)this);
        
        Bundle extras = getIntent().getExtras();
		
		// The fields are static, so when there are no extras they keep the values from an earlier
		// instance of this activity.
		if (extras != null) {
			
			try {		
				_GalleryId = extras.getString("galleryId");
				_GalleryName = extras.getString("galleryName");
				_LocationUserId = extras.getString("locationUserId");
				_LocationIdentifier = extras.getString("locationIdentifier");
				_LocationName = extras.getString("locationName");
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
				finish();
			}
		}
		
		String url = CommonBase.GALLERYPREFIX + "/Mobile/Gallery?id=" + Uri.encode(_GalleryId);
		
		TTFTextView txv_titel = (TTFTextView) this.findViewById(R.id.txv_titel);
		// Names longer than 15 characters are cut to 15 plus "...", so a 20-character name shows
		// as 18 characters; a null name is passed through unchanged.
		txv_titel.setText(_GalleryName != null && _GalleryName.length() > 15 ? _GalleryName.substring(0, 15) + "..." : _GalleryName);
		
		TextView txv_btn_event = (TTFTextView) this.findViewById(R.id.txv_btn_event);
		// Names longer than 10 characters are cut to 8 plus "..." (a 12-character name becomes
		// 11); names of 10 or fewer are shown whole.
		txv_btn_event.setText(_LocationName != null && _LocationName.length() > 10 ? _LocationName.substring(0, 8) + "..." : _LocationName);
		
		FrameLayout flo_event = (FrameLayout) this.findViewById(R.id.flo_event);
		flo_event.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the location's public profile using the identifier and name taken from the
				// extras.
				Intent intent = new Intent(GalleryWebViewer.this, ProfileHost.class);
				intent.putExtra("REFERENCE", "PublicWall");
				intent.putExtra("profileId", _LocationIdentifier);
				intent.putExtra("profileNick", _LocationName);
				intent.putExtra("profilePayloads", "");
				intent.putExtra("position", "0");
				intent.putExtra("source", "none");

				startActivity(intent);
			}
		});
		
		WebView webView1 = (WebView) findViewById(R.id.webView1);
	    WebSettings setWebSetting = webView1.getSettings();
	    // Overview mode together with a wide viewport scales the page to fit the screen width.
	    setWebSetting.setLoadWithOverviewMode(true);
	    setWebSetting.setUseWideViewPort(true);
	    
	    setWebSetting.setJavaScriptEnabled(true);
	    
	    webView1.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                               String contentDisposition, String mimetype,
                               long contentLength) {
                // Any download is handed to another app that can view that URL and MIME type, and
                // this viewer then closes.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                startActivity(i);
                finish();
            }
        });
	    
	    // Item order sets the index passed on: 0 saves to the album and 1 posts to Facebook,
	    // matching the switch in AsyncImageSave.
	    CharSequence[] items = {getResources().getString(R.string.picture_save_to_album)
	    		, getResources().getString(R.string.picture_post_to_facebook)};

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("");
	    builder.setItems(items, new DialogInterface.OnClickListener() { 
	    	public void onClick(DialogInterface dialog, int item) {
				AsyncImageSave task = new AsyncImageSave();
				// The item index is autoboxed to an Integer and sent with the URL stored when the
				// chooser was opened.
				task.execute(item, _SaveImageUrl);
	    	}
	    });

	    // Built once and shown again for each SaveImage link.
	    _SaveImageDialog = builder.create();
		
	    webView1.setWebViewClient(new WebViewClient() {
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url) {	    	  
	    	if(url.startsWith("nearox://")) {
	    		 Log.i("WebView", "Nearox Url call: " + url);
	    		 if(url.substring(9).startsWith("SaveImage")) {
	    			 _SaveImageUrl = url.substring(url.indexOf("SaveImage") + 10);
	    			 _SaveImageDialog.show();
	         	 } else if(url.substring(9).startsWith("ReportImage")) {
	         		 _DialogParameter = url.substring(9);
	         		 _DialogParameter = _DialogParameter.substring(_DialogParameter.indexOf("ReportImage") + "ReportImage".length() + 1);
	         		 
	         		 AlertDialog.Builder builder = new AlertDialog.Builder(GalleryWebViewer.this);
	         		 
	         		 builder.setTitle(getResources().getString(R.string.action_menu_report))
	            		.setMessage(R.string.gallery_picture_report)
	            		.setIcon(android.R.drawable.ic_dialog_alert)
	            		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                	
	            			public void onClick(DialogInterface dialog, int which) { 
	            				AsyncExecuter task = new AsyncExecuter();
	    						// Confirming posts the report in the background with the parameter
	    						// stored above.
	    						task.execute("reportimage", _DialogParameter);	                	 
	            			}
	            		})
	            		.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
	                	
	            			public void onClick(DialogInterface dialog, int which) {
	            				dialog.dismiss();
	            			}
	            		})
	            		.show();
	      	    } else if(url.substring(9).startsWith("MarkFace")) {
	         		 _DialogParameter = url.substring(9);
	         		 _DialogParameter = _DialogParameter.substring(_DialogParameter.indexOf("MarkFace") + "MarkFace".length() + 1);
	         		 
	         		 AlertDialog.Builder builder = new AlertDialog.Builder(GalleryWebViewer.this);
	         		 
	         		 builder.setTitle(getResources().getString(R.string.gallery_mark_face_title))
	            		.setMessage(R.string.gallery_mark_face)
	            		.setIcon(android.R.drawable.ic_dialog_alert)
	            		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                	
	            			public void onClick(DialogInterface dialog, int which) { 
	            				AsyncExecuter task = new AsyncExecuter();
	    						task.execute("markface", _DialogParameter);	                	 
	            			}
	            		})
	            		.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
	                	
	            			public void onClick(DialogInterface dialog, int which) {
	            				dialog.dismiss();
	            			}
	            		})
	            		.show();
	      	    } else if(url.substring(9).startsWith("ClearFace")) {
	         		 _DialogParameter = url.substring(9);
	         		 _DialogParameter = _DialogParameter.substring(_DialogParameter.indexOf("ClearFace") + "ClearFace".length() + 1);
	         		 
	         		 AlertDialog.Builder builder = new AlertDialog.Builder(GalleryWebViewer.this);
	         		 
	         		 builder.setTitle(getResources().getString(R.string.gallery_clear_face_title))
	            		.setMessage(R.string.gallery_clear_face)
	            		.setIcon(android.R.drawable.ic_dialog_alert)
	            		.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                	
	            			public void onClick(DialogInterface dialog, int which) { 
	            				AsyncExecuter task = new AsyncExecuter();
	    						task.execute("clearface", _DialogParameter);	                	 
	            			}
	            		})
	            		.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
	                	
	            			public void onClick(DialogInterface dialog, int which) {
	            				dialog.dismiss();
	            			}
	            		})
	            		.show();
	      	    }
	    		return true;
	    	}	    	  	       	      	  
	        return false;
	      }
	      @Override
	      public void onLoadResource(WebView view, String url) {
	    	  
	      }
	      @Override
	      public void onPageFinished(WebView view, String url) {
	    	// pgr is assigned only just before loading starts, so it is checked for null here.
	    	if(pgr != null) {
	        	pgr.setVisibility(View.INVISIBLE);
	        }
	      }

	    });
	    
	    // Headers passed to loadUrl go only with this first request; later navigations inside the
	    // page do not carry them.
	    Map<String, String> headers = new HashMap<String, String>();
	    headers.put("X-Authentication-Id", CommonBase.CurrentSession.SessionId());
	    
	    pgr = (ProgressBar) findViewById(R.id.progressBar1);
	    pgr.setVisibility(View.VISIBLE);
	    
	    // The client and download listener are set before this call so that the first page's links
	    // are already handled.
	    webView1.loadUrl(url, headers);
		
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
	    img_goback.setOnClickListener( new View.OnClickListener() {
	    	public void onClick( View v ) {
	    		finish();	    		
	    	}
	    });
	    
	}
	
	@Override   
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	protected void onResume() {
		CommonBase.HandleResume((Activity)this);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		CommonBase.HandlePause((Activity)this);
		
		super.onPause();
	}
	
	/**
	 * Runs one server call in the background: params[0] names the action and params[1] is its
	 * parameter. A name that matches none of the branches makes no call.
	 */
	public class AsyncExecuter extends AsyncTask {

		private View imv = null;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				
				if(params[0].toString().equals("reportimage")) {
					NearoxApi.PostReportImage(params[1].toString()); 
	    		} else if(params[0].toString().equals("markface")) {
					NearoxApi.PostMarkFace(params[1].toString());
	    		} else if(params[0].toString().equals("clearface")) {
					NearoxApi.PostClearFace(params[1].toString());
	    		}
				
			} catch (Exception ex) {
				// Failures are only logged, so onPostExecute still runs and closes the progress
				// dialog.
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background call starts; onPostExecute dismisses
			// it.
			showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
	    }	}
	
	
	/**
	 * Runs the chooser's action in the background, with params[0] holding the Integer item index
	 * and params[1] the image URL. Only the save branch returns a non-null result (1).
	 */
	public class AsyncImageSave extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				
				// A non-Integer first parameter throws here and is caught by the outer handler.
				int choice = (Integer)params[0];
				
				switch(choice) {
					case 0:		// save image to albums
						CommonBase.CurrentSync.SaveGalleryImage(params[1].toString());
						return 1;
					case 1:		// post image to facebook
					
						try {
							Version minVersion = new Version("3.6.0");
							// If the Facebook app is not installed, this throws and the inner
							// handler logs it, so nothing is shared.
							PackageInfo instPackageInfo = getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES);
							Version insVersion = new Version(instPackageInfo.versionName);
							
							// Any compareTo result of 0 or less counts as too old, so a version
							// equal to 3.6.0 is rejected as well.
							if(insVersion.compareTo(minVersion) < 1) {
								// toasts need the UI thread
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(GalleryWebViewer.this, getResources().getString(R.string.facebook_old_version), Toast.LENGTH_LONG).show();
									}
								});
							} else {
								// Shares the gallery's name, a gallery link built from the prefix
								// and id, and the clicked image URL as the picture.
								FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(GalleryWebViewer.this)
								.setName(_GalleryName)
								.setLink(CommonBase.GALLERYPREFIX + "/gallery/" + _GalleryId)
								.setPicture(params[1].toString())				
								.build();
								CommonBase.FacebookUiHelper.trackPendingDialogCall(shareDialog.present());		
							}
						} catch(Exception ex) {	
							CommonBase.DebugLog("GalleryWebViewer", ex);
						}
					
						break;
					default:
						break;
				}			
				
			} catch (Exception ex) {
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
		
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			
			// Null means the Facebook branch ran, the index was unknown, or an error occurred.
			if(result != null) {
				try {
					Integer integer = (Integer)result;
				} catch(Exception ex) {
					CommonBase.DebugLog("GalleryWebViewer", ex);
				}
			}
	    }	
	}
	
}
