package com.fenvebex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryWebViewer extends BaseFragment {
	
	/**
	 * Shared by all instances; onPageFinished hides it only when it is non-null.
	 */
	private static ProgressBar pgr = null;
	private static boolean LoadingProgress = true;
	private View _View;
	
	/**
	 * Sent as the "id" query parameter of the gallery page URL built in onCreateView.
	 */
	private String _GalleryId = null;
	
	/**
	 * Used as the action bar title in GetActionBarSettings.
	 */
	private String _GalleryName = null;
	private String _LocationIdentifier = null;
	private String _LocationUserId = null;
	private String _LocationName = null;
	
	/**
	 * Rebuilt on each onCreateView, so the most recently created view's dialog is the one a
	 * SaveImage link shows.
	 */
	private static AlertDialog _SaveImageDialog = null;
	/**
	 * Set by a SaveImage link and read later by the save dialog's task and by publishStory, so the
	 * last link tapped wins.
	 */
	private static String _SaveImageUrl = null;
	
	/**
	 * Holds the text after the action name of the last ReportImage, MarkFace or ClearFace link. It
	 * is read only when Yes is pressed, so a newer link tapped before confirming replaces it.
	 */
	private static String _DialogParameter = null;
	
	public GalleryWebViewer(){
	}
    
    /**
     * Fills this instance's gallery fields from Data. A missing key throws at that key and the
     * exception is only logged, so that field and every field read after it stay null.
     */
    public GalleryWebViewer(HashMap<String, Object> Data) {
    	// HashMap Data
    	try{
    		_GalleryId = Data.get("galleryId").toString();
			
			_GalleryName = Data.get("galleryName").toString();
			_LocationUserId = Data.get("locationUserId").toString();
			_LocationIdentifier = Data.get("locationIdentifier").toString();
			_LocationName = Data.get("locationName").toString();
    	}catch(Exception e){CommonBase.DebugLog(null, e);}
    	
    }
    
    
    // Facebook - Integration
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * True while a publish permission request is outstanding. It is saved in onSaveInstanceState
     * and restored in onCreateView so a recreated fragment can still resume the upload.
     */
    private boolean pendingPublishReauthorization = false;

    private static final List<String> PERMISSIONS =
        Arrays.asList("publish_actions");

    /**
     * Returns false at the first element of subset missing from superset, otherwise true; an empty
     * subset gives true. Example: ["publish_actions"] against ["email"] returns false.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * Uploads the image at _SaveImageUrl to the user's Facebook photos and does nothing without an
     * active session. The image download runs on the caller's thread; only the Graph request
     * itself is run by an async task.
     */
    private void publishStory() {
        Session session = Session.getActiveSession();

        if (session != null){

            // Check for publish permissions    
            List<String> permissions = session.getPermissions();
            // Without publish permission it asks for it and returns; onSessionStateChange calls
            // this method again once the token is updated.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
            session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }

            // Downloads the raw bytes, decodes them to a bitmap and re-encodes them as JPEG for
            // the upload body.
            DownloadResult dres = NearoxApi.DownloadWebData(_SaveImageUrl);
            Bitmap bitmap =  BitmapFactory.decodeByteArray(dres.Data, 0, dres.Data.length);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            
            
            // Quality 100 is the highest JPEG setting, so re-encoding keeps as much detail as the
            // format allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] compData = baos.toByteArray();
            
            // Upload to Facebook
            Bundle postParams = new Bundle();
            postParams.putByteArray("picture", compData);

            // The response is only logged; nothing in the UI reflects success or failure.
            Request.Callback callback= new Request.Callback() {
                public void onCompleted(Response response) {
                    // Failed requests come without a graph object
                    if (response.getGraphObject() != null) {
                        JSONObject graphResponse = response.getGraphObject()
                        .getInnerJSONObject();
                         try {
                             graphResponse.getString("id");
                         } catch (JSONException e) {
                             Log.i("Nearox", "JSON error "+ e.getMessage());
                         }
                    }
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.e("Nearox", "Error Facebook Post: " + error.getErrorMessage());
                     }
               }
            };

            // A POST to the "me/photos" Graph path with the JPEG bytes under "picture";
            // RequestAsyncTask runs the network call off the current thread.
            Request request = new Request(session, "me/photos", postParams, 
                HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }
    
    
    // Facebook - Integration - Start
    // Facebook-Apps Session
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Forwards every session state change for this fragment, registered in onCreateView
            // and removed in onDestroyView.
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Acts only when an upload is pending and the token was just updated. The flag is cleared
     * before retrying, and publishStory sets it again if the permission is still missing.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (pendingPublishReauthorization && 
                state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
            publishStory();
        }
    }

    @Override
    public void onShow() {}
    
    @Override
    public void onHide() {}

    @Override
    public void onFirstShow() {}

    @Override
    public ActionBarSettings GetActionBarSettings() {
    	
    	return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK,_GalleryName);
    }
    
    /**
     * Hier wird die Inhalte definiert und mit Daten gefüllt
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _View = inflater.inflate(R.layout.gallerywebviewer, container, false);
    	
        // Facebook - Integration - Start
        // Facebook SDK Integration
        try{
        
	        // The callback is added only when a session exists; onDestroyView removes it the same
	        // way, so the pair stays balanced.
	        Session session = Session.getActiveSession();
	
	        if (session != null) {
	            session.addCallback(callback);
	        }
	        
	        // Restores the pending upload flag written by onSaveInstanceState.
	        if (savedInstanceState != null) {
	            pendingPublishReauthorization = 
	                savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
	        }
        
        
    	// The gallery id is appended as plain text to the server prefix.
    	String url = CommonBase.GALLERYPREFIX + "/Mobile/Gallery?id=" + _GalleryId;
    	
        final WebView wv1 = (WebView) _View.findViewById(R.id.webView1);
        
        // Overview mode and wide viewport make the page fit the screen width; JavaScript is needed
        // by the gallery page.
        wv1.getSettings().setLoadWithOverviewMode(true);
        wv1.getSettings().setUseWideViewPort(true);
        wv1.getSettings().setJavaScriptEnabled(true);
        
        // Downloads are handed to an external viewer
        wv1.setDownloadListener(new DownloadListener() {

            // Hands a downloaded file's URL and MIME type to any app that can view it, then calls
            // FinishControl when hosted by SlidingWrapper.
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                startActivity(i);
                
				// Exact class comparison, so a subclass of SlidingWrapper does not match.
				if (getActivity() != null
						&& getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).FinishControl();
				}
            }
        });
             
        
        // Save Image Console
        final CharSequence[] items = {
        		getResources().getString(R.string.picture_save_to_album) };
		// The dialog has one entry, so the index passed to AsyncImageSave is 0, which saves to the
		// album.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				AsyncImageSave task = new AsyncImageSave();

				// The index is autoboxed to Integer, which AsyncImageSave casts back from
				// params[0]; the URL is taken at click time.
				task.execute(item, _SaveImageUrl);

			}
		});
		_SaveImageDialog = builder.create();
		
        // WebView Client
        wv1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

            	if(url.startsWith("nearox://")){
            		Log.i("WebView", "Nearox Url call: " + url);
            		
            		if(url.substring(9).startsWith("SaveImage")){
            			
            			_SaveImageUrl = url.substring(url.indexOf("SaveImage") + 10);
            			_SaveImageDialog.show();
            			
            		}else if(url.substring(9).startsWith("ReportImage")){
            			
            			_DialogParameter = url.substring(9);
            			_DialogParameter = _DialogParameter.substring(_DialogParameter.indexOf("ReportImage") + "ReportImage".length() + 1);
            			
            			AlertDialog.Builder adb = new AlertDialog.Builder(GalleryWebViewer.this.getActivity());
            			adb.setTitle(getResources().getString(R.string.action_menu_report))
            				.setMessage(R.string.gallery_picture_report)
            				.setIcon(android.R.drawable.ic_dialog_alert)
            				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						// Posts whatever _DialogParameter holds when Yes is pressed.
            						AsyncExecuter ae = new AsyncExecuter();
            						ae.execute("reportimage",_DialogParameter);
            					}  
            				})
            				.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.dismiss();
            					}
            				}).show();
            			
            		}else if(url.substring(9).startsWith("MarkFace")){
            			
            			// Parses the face parameter the same way as ReportImage, skipping
            			// "MarkFace" and one separator character.
            			_DialogParameter = url.substring(9);
            			_DialogParameter = _DialogParameter.substring(_DialogParameter.indexOf("MarkFace") + "MarkFace".length() + 1);
            			
            			AlertDialog.Builder adb = new AlertDialog.Builder(GalleryWebViewer.this.getActivity());
            			adb.setTitle(getResources().getString(R.string.gallery_mark_face_title))
            				.setMessage(R.string.gallery_mark_face)
            				.setIcon(android.R.drawable.ic_dialog_alert)
            				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						AsyncExecuter ae = new AsyncExecuter();
            						ae.execute("markface",_DialogParameter);
            					}  
            				})
            				.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.dismiss();
            					}
            				}).show();
            			
            		}else if(url.substring(9).startsWith("ClearFace")){
            			
            			// Parses the same way, skipping "ClearFace" and one separator character.
            			_DialogParameter = url.substring(9);
            			_DialogParameter = _DialogParameter.substring(_DialogParameter.indexOf("ClearFace") + "ClearFace".length() + 1);
            			
            			AlertDialog.Builder adb = new AlertDialog.Builder(GalleryWebViewer.this.getActivity());
            			adb.setTitle(getResources().getString(R.string.gallery_clear_face_title))
            				.setMessage(R.string.gallery_clear_face)
            				.setIcon(android.R.drawable.ic_dialog_alert)
            				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						AsyncExecuter ae = new AsyncExecuter();
            						ae.execute("clearface",_DialogParameter);
            					}  
            				})
            				.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.dismiss();
            					}
            				}).show();
            			
            		}
            		
            		// Every nearox link is consumed, including unknown actions, so the WebView
            		// never tries to load it; other URLs return false and load normally.
            		return true;
            	}
            	
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	if(pgr != null)
            		pgr.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

        });
               
        // Header
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // The current session id goes out as the X-Authentication-Id header of this initial page
        // load.
        extraHeaders.put("X-Authentication-Id", CommonBase.CurrentSession.SessionId());
        
        //Load the URL
        wv1.loadUrl(url,extraHeaders);
	    
        }catch(Exception e){CommonBase.DebugLog("Sample", e);}
        
        // Returned even when setup threw; the exception is only logged, and the view may then show
        // no page.
        return _View;
    	
    }

    @Override
    public void onDestroyView() {
        // Removes the callback added in onCreateView so the session no longer calls a destroyed
        // fragment.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        

    }
    
    /**
     * Nebenaufgabe im Hintergrund
     *
     * Meldet ein Bild bzw. markiert oder entfernt ein Gesicht
     *
     */
    public class AsyncExecuter extends AsyncTask {
    	private View imv = null;

		@Override
		protected Object doInBackground(Object... params) {
			// params[0] names the action and params[1] is its parameter. An unknown action does
			// nothing, errors are only logged, and the result is always null.
			try {
				if(params[0].toString().equals("reportimage"))
					NearoxApi.PostReportImage(params[1].toString());
				else if(params[0].toString().equals("markface"))
					NearoxApi.PostMarkFace(params[1].toString());
				else if(params[0].toString().equals("clearface"))
					NearoxApi.PostClearFace(params[1].toString());
				
			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Shows the host's progress bar for the task's duration; onPostExecute hides it again.
			if (getActivity() != null
					&& getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (getActivity() != null
					&& getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).HideProgressBar();
			}
		}
    }
    
    
    /**
     * Nebenaufgabe im Hintergrund
     *
     * Speichert das Bild im Album oder veröffentlicht es auf Facebook
     *
     */
    public class AsyncImageSave extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			try {

				// Index 0 saves to the album and returns 1; index 1 runs publishStory with its
				// errors logged separately. Any other value does nothing and returns null.
				int Action = (Integer) params[0];

				switch (Action) {

				case 0:
					CommonBase.CurrentSync.SaveGalleryImage(params[1].toString());
					return 1;
				case 1:
					try {
						publishStory();
					} catch (Exception e) {
						CommonBase.DebugLog(null,e);
					}
					break;

				}

			} catch (Exception e) {
				Log.e("Nearox -> Community", "Error: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Shows the host's progress bar while saving; onPostExecute hides it again.
			if (getActivity() != null
					&& getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (getActivity() != null
					&& getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).HideProgressBar();
			}

			Integer saveResult = (Integer) result;

		}

    }
    
    // Facebook
    // Facebook - Integration
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists the pending upload flag so a recreated fragment can resume the Facebook upload.
        super.onSaveInstanceState(outState);

        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        // Lets the shared Facebook UI helper save its own state into the same bundle.
        CommonBase.FacebookUiHelper.onSaveInstanceState(outState);
    }
    
    
}
