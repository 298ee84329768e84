/*
 * Shows the user's profile pictures as a draggable grid built from the "imagethumb" entries in
 * CommonBase.MyProfile.payload, and lets the user add, delete and reorder them. Adding runs
 * through a choice dialog, an external gallery or camera activity, onActivityResult and
 * HandleUploadByRadium, which edits the image in the photo effects SDK, saves it to
 * CommonBase.NewUploadImage and posts it under the next free index. Deleting and reordering call
 * NearoxApi on a background thread. Every change path then calls CurrentSync.SyncProfile and
 * returns to the UI thread to hide the progress bar and rebuild the grid with LoadImages. Shared
 * state lives in CommonBase statics (NewUploadImage, MyProfile.payload,
 * DisableWarmstartDetection).
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.OnRearrangeListener;
import com.fenvebex.controls.DraggableGridView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BaseFragment calls onShow, onHide and onFirstShow below; onCreateView must run first, because it
 * creates the dialogs and the grid the other methods use.
 */
public class MyProfileImagesGrid extends BaseFragment {	
	
	private AlertDialog _EditDialog = null;
	private AlertDialog _UploadDialog = null;
	private AlertDialog _DeleteDialog = null;
	/**
	 * Grid position of the last tapped picture tile, set in the item click listener and read by
	 * the delete threads as the image index.
	 */
	private int _CurrentImage = 0;
	/**
	 * Static, so the toast and its flag are shared by all instances. The flag both blocks a second
	 * start and tells the re-show thread to stop.
	 */
	private static Toast _UploadInfoToast = null;
	private static boolean _UpdateInfoToastVisible = false;
	
	/**
	 * Does nothing while a previous run is still active. Otherwise it shows a long toast and
	 * starts a thread that re-shows it up to three times, 500 ms apart, stopping early once
	 * hideUploadInfoToast clears the flag.
	 */
	private void showUploadInfoToast () {
		if (!_UpdateInfoToastVisible) {
			_UpdateInfoToastVisible = true;
			_UploadInfoToast = Toast.makeText(getActivity(), getResources().getString(R.string.setting_picture_title), Toast.LENGTH_LONG);
			_UploadInfoToast.show();
			// Re-show the toast a few times so it stays visible longer
			Thread t = new Thread(new Runnable() {
				@Override
			    public void run() {
					try {
						for (int nCount = 0; nCount < 3; nCount++) {
							if (_UpdateInfoToastVisible) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Checked again on the UI thread, because
										// hideUploadInfoToast may clear the flag between posting
										// this runnable and running it.
										if (_UpdateInfoToastVisible)
											_UploadInfoToast.show();
									}
								});
							}
							Thread.sleep(500);
						}
						// Cleared after about 1.5 s so that a later ADD press can start a new run.
						_UpdateInfoToastVisible = false;
					}
					catch (Exception ex) {
						CommonBase.DebugLog(null, ex);
					}			    	
			    }
			});
			t.start();
		}
	}
	
	/**
	 * Only stops further re-shows; a toast already on screen stays until its own timeout.
	 */
	private void hideUploadInfoToast () {
		_UpdateInfoToastVisible = false;
	}
	
	private AlertDialog _StatusAlert = null;
	private ArrayList<String> _Positions = null;
	private int _ScrollPosition = 0;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult has branches only for
	 * ACTION_SELECT_PICTURE and ACTION_TAKE_PICTURE; other codes take no action there.
	 */
	private static int ACTION_TAKE_PICTURE = 1;
	private static int ACTION_SELECT_PICTURE = 2;
	private static int ACTION_CROP = 5;
	private static int ACTION_CROP_NEW = 6;
	private static int ACTION_SELECT_PICTURE_2 = 7;
	private static int ACTION_RADIUM = 8;

	private ProgressDialog dialog = null;
	
	/**
	 * Requires CommonBase.NewUploadImage to point to an existing image file; both onActivityResult
	 * branches check this before calling. The SDK is enabled only while
	 * CommonBase.PhotoeffectsInitialised is false. The edited result overwrites the same file and
	 * is uploaded from there.
	 */
	private void HandleUploadByRadium() {
		try
		{
			R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
			if (!CommonBase.PhotoeffectsInitialised) {
				sdk.enable(this.getActivity().getApplicationContext(), this.getActivity().getResources().getString(R.string.radiumkey),this.getResources().getString(R.string.playstorekey),3000);
				String[] customTabs = {"filterpacks","borderpacks","textpacks","drawpacks"};
				sdk.setCustomTabs(customTabs);
			}
			
			//Before handling the bitmap, correct the orientation.
			int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());		 
			Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
			if ((imageBitmap!=null) && (angle!=0)) {				
				Matrix mat = new Matrix();
				mat.postRotate(angle);
				Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
				// The unrotated bitmap is recycled once the rotated copy replaces it. With an
				// angle of 0 no copy is made.
				imageBitmap.recycle();
				imageBitmap = correctBmp;
			}
			
			// onEffectsComplete receives the edited bitmap or null. A null output and
			// onEffectsCanceled both leave the grid and server unchanged.
			sdk.launchPhotoEffects(this.getActivity().getApplicationContext(),imageBitmap,true,new R1PhotoEffectsSDK.PhotoEffectsListener() {
	            @Override
	            public void onEffectsComplete (Bitmap output) {

	                if( output != null) {
	                    //Handle Obtained Bitmap 'output'
	                	if (MyProfileImagesGrid.this.getActivity()!=null)
	                		if (MyProfileImagesGrid.this.getActivity().getClass() == SlidingWrapper.class)
	                			((SlidingWrapper)MyProfileImagesGrid.this.getActivity()).ShowProgressBar();
	                	
	                	//Save image locally
	                	try {
		                	// Overwrites the temp file with the edited image as PNG; the 100
		                	// quality value has no effect for that lossless format.
		                	FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
			                output.compress(Bitmap.CompressFormat.PNG, 100, fos);
			                fos.close();
			                	
			                // Upload and sync are network work, so they run off the UI thread; the
			                // progress bar shown above stays up until the UI runnable hides it.
			                Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										String sPayload = CommonBase.MyProfile.payload;
										HashMap<Integer, ArrayList> _participantsPayload = CommonBase.CurrentSync.TransformPayloads(sPayload);
										
										// The new picture gets one more than the highest payload
										// key. For example, keys {0, 1, 3} give 4, and an empty
										// payload leaves nMax at -1, which the check below turns
										// into 0.
										Integer nMax = -1;
										
										for (Integer key : _participantsPayload.keySet()) {
											if (key>nMax)
												nMax = key;
										}
										
										if (nMax<0)
											nMax = 0;
										else
											nMax++;
										                        
					                    // Sends the whole file as the "imagefull" variant at that
					                    // index. SyncProfile follows so that MyProfile.payload is
					                    // refreshed before LoadImages reads it.
					                    NearoxApi.PostProfileImage("imagefull", String.valueOf(nMax), CommonBase.ReadFile(CommonBase.NewUploadImage));
					                    Thread.sleep(1000);
					                    CommonBase.CurrentSync.SyncProfile();
					                    //Switch back to UI Thread for UI updates
										MyProfileImagesGrid.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {	
												if (MyProfileImagesGrid.this.getActivity()!=null)
				                            		if (MyProfileImagesGrid.this.getActivity().getClass() == SlidingWrapper.class)
				                            			((SlidingWrapper)MyProfileImagesGrid.this.getActivity()).HideProgressBar();
												
												LoadImages();
											}
										});
									}
									catch (Exception ex) {
										CommonBase.DebugLog("MyProfileImagesGrid", ex);
									}
								}
			                });
			                t.start();
		                	
	                	}
	                	catch (Exception ex2) {
	                		CommonBase.DebugLog("Picture", ex2);
	                	}
	                }
	            		
	        }	        

	            @Override
	            public void onEffectsCanceled () {
	        }
	    });
		}
		catch (Exception ex) {
			CommonBase.DebugLog("HandleImageByRadium", ex);
		}
	}

	
	/**
	 * Runs after the gallery or camera activity started from the dialogs returns.
	 * DisableWarmstartDetection is false on entry and set true again in each handled branch. Any
	 * exception is logged and the upload is skipped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		CommonBase.DisableWarmstartDetection = false;
		try 
		{
			CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - " + String.valueOf(requestCode) + " / " + String.valueOf(resultCode));
			if (requestCode == ACTION_SELECT_PICTURE) 
			{
				if (resultCode == Activity.RESULT_OK) 
				{
					CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_SELECT_PICTURE - RESULTCODE:" + String.valueOf(resultCode));
					CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data: " + (data!=null?"NOT NULL":"NULL"));
					if (data!=null) {
						// The selected content is resolved to a file path and copied into a fresh
						// temp file, replacing the file set up when the dialog item was chosen. If
						// data or its uri is null, the existence check below falls back to that
						// earlier file.
						Uri _uri = data.getData();
						
						if (_uri!=null) {
							CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + _uri.toString());
							CommonBase.NewUploadImage = CommonBase.GetTempFile();
							File _file = new File(CommonBase.GetImagePath(this.getActivity(), _uri));
							CommonBase.CopyFile(_file, CommonBase.NewUploadImage);
						}
					}					
					
					CommonBase.DisableWarmstartDetection = true;
					
					// The upload starts only if a non-null file exists, so a failed copy skips the
					// upload without an error.
					if ((CommonBase.NewUploadImage!=null) && (CommonBase.NewUploadImage.exists())) {
						HandleUploadByRadium();
					}
				}
			}
			else if (requestCode == ACTION_TAKE_PICTURE) 
			{
				
				CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - RESULTCODE:" + String.valueOf(resultCode));
				// With EXTRA_OUTPUT set, the camera app writes into NewUploadImage itself and data
				// may be null. That case needs no copy and reaches the existence check below.
				if (data != null)
				{
					CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - data != null");
					Uri uri = data.getData();
					// Without a uri, the image comes from the "data" extra, when present, and is
					// written over NewUploadImage as PNG.
					if (uri == null)
					{
						CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - uri == null");
					    Bitmap bitmap = (data.getExtras() != null) ? (Bitmap)data.getExtras().get("data") : null;
					    if (bitmap == null)
					    	CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - bitmap == null");
					    else {
					    	CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - bitmap != null");
					    	FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
					    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					    	fos.close();
					    	bitmap.recycle();
					    	CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - bitmap saved");
					    }
					}
					else
					{
						CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - uri != null");
						
						// Asks MediaStore for the file path of the returned uri. The single
						// projected column is read at index 0.
						String[] projection = { MediaStore.Images.Media.DATA };
					    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
					    if( cursor == null) {
					        // Without a cursor, the uri path is copied only when NewUploadImage is
					        // missing, so a file the camera already wrote into it is kept.
					        if ((CommonBase.NewUploadImage==null) || (!CommonBase.NewUploadImage.exists()))
					        	CommonBase.CopyFile(new File(uri.getPath()), CommonBase.NewUploadImage);
					    } else {
					        cursor.moveToFirst();
					        int column_index = 0;
					        String imageFilePath = cursor.getString(column_index);
					        cursor.close();
					        
					        CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
					    }
					    
					    CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - images copied");
					}
				}
				else
				{
					CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - data == null");
				}
				
				CommonBase.DisableWarmstartDetection = true;
				CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - calling crop");

				// Unlike the gallery branch, the result code is tested only here. A cancelled
				// capture still runs the copy steps above, but it never uploads.
				if (resultCode == Activity.RESULT_OK && (CommonBase.NewUploadImage!=null) && (CommonBase.NewUploadImage.exists())) {
					HandleUploadByRadium();
				}
			}
		}
		catch( Exception ex)
		{
			CommonBase.DebugLog("MyProfileImagesGrid", ex);
		}
	}
	
	private DraggableGridView _DGV;
	
	/**
	 * Clears the grid and rebuilds it from the payload, which is split on ';'. Each "imagethumb,"
	 * entry carries its index as the second comma field, and a repeated index is skipped via
	 * _Positions. For example, "imagethumb,0,..;imagefull,0,..;imagethumb,2,.." gives two tiles,
	 * for indices 0 and 2. An exception partway leaves the tiles added so far.
	 */
	private void LoadImages () {
		try 
		{
			_DGV.removeAllViews();
			
			_Positions = new ArrayList<String>();
			
			String[] lines = CommonBase.MyProfile.payload.split(";");
			int nCount = 0;
			for (String line : lines) {
				if (line.startsWith("imagethumb,")) {
					String[] arrValues = line.split(",");
					if (_Positions.contains(arrValues[1]) == false) {
						_Positions.add(arrValues[1]);
						// Each tile first shows the placeholder, and the image loader then fetches
						// the thumbnail URL. The non-null tag marks a picture tile, which the
						// click listener treats differently from the untagged add tile.
						ImageView imgView = new ImageView(_View.getContext());
						imgView.setImageResource(R.drawable.noimage);
						imgView.setTag(CommonBase.MyProfile.identifier);
						_DGV.addView(imgView);
						// parseInt throws on a non-numeric index; the catch below then stops the
						// rebuild.
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(CommonBase.MyProfile.identifier, CommonBase.MyProfile.payload, Integer.parseInt(arrValues[1]), "imagethumb"), imgView);
						nCount++;
					}
				}
			}
			
			
			// The add tile is appended only while fewer than 15 thumbnails were placed. The action
			// bar ADD button checks CommonBase.MaxImageCount instead.
			if (nCount<15) {
				// Untagged "add image" tile
				ImageView imgView = new ImageView(_View.getContext());
				imgView.setImageResource(R.drawable.myprofile_addimage);
				_DGV.addView(imgView);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("MyProfileImagesGrid", ex);
		}
		
	}

	/**
	 * Turns off sliding in SlidingWrapper while this fragment is visible; onHide turns it back on.
	 */
	@Override				
	public void onShow() {		
		if (getActivity()!=null)
    		if (getActivity().getClass() == SlidingWrapper.class)
    			((SlidingWrapper)getActivity()).DisableSlide();
	}
	
	@Override
	public void onHide() {
		if (getActivity()!=null)
    		if (getActivity().getClass() == SlidingWrapper.class)
    			((SlidingWrapper)getActivity()).EnableSlide();
	}
	
	@Override
	public void onFirstShow() {
		// Draws from the payload already held. onCreateView also starts AsyncUpdateImages, which
		// syncs first and then draws again.
		LoadImages();
	}
	
	private View _View;
	
	/**
	 * Builds the upload, delete-confirm and edit dialogs up front, so the grid and action bar
	 * listeners can show them without building anything. Then it wires the grid and starts an
	 * initial sync. The whole setup is in one try, so an exception skips every step after it, but
	 * the inflated view is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				             Bundle savedInstanceState)
	{
		 _View = inflater.inflate( R.layout.myprofileimagesgrid, container, false );
		 
		 try {
			 
			 final PackageManager pm = getActivity().getPackageManager();
			 CharSequence[] items;
			 // Item order sets the switch cases below: 0 is the gallery and 1 is the camera, and
			 // the camera item exists only on devices with that feature.
			 if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			      // this device has a camera
				 	items = new CharSequence[] {getResources().getString(R.string.setting_picture_choose),
												getResources().getString(R.string.setting_picture_take) };
			 } else {
			      // no camera on this device	
				 	items = new CharSequence[] {getResources().getString(R.string.setting_picture_choose)};
			 }
		        					
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(getResources().getString(R.string.new_picture));
			
			builder.setNegativeButton(getResources().getString(R.string.cancel), null );
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        hideUploadInfoToast();
			        
			        switch (item)
			        {
				        case 0: // Choose from gallery
				        	CommonBase.DisableWarmstartDetection = true;
				        	// A fixed temp file name is reused for every upload. It is made
				        	// writable for everyone because, in the camera case, another app
				        	// writes to it through a file uri.
				        	CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
				        	CommonBase.NewUploadImage.setWritable(true, false);
					    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					        intent.setType("image/*");
					        getActivity().startActivityForResult(intent, ACTION_SELECT_PICTURE);
				            break;
				            
				        case 1: // Take a new photo with the camera
				        	CommonBase.DisableWarmstartDetection = true;
				        	CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
				        	CommonBase.NewUploadImage.setWritable(true, false);
			                Intent intentCapture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			                
			                // With both "return-data" and EXTRA_OUTPUT set, the capture can come
			                // back as a file or as a "data" bitmap extra; onActivityResult handles
			                // both.
			                intentCapture.putExtra("return-data", true);
			                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
			                getActivity().startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
				            break;
				        default:
				        	break;
			        }
			    }
			});
			
			// Cancelling with back or an outside tap also stops the upload toast from re-showing.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					hideUploadInfoToast();
					
				}
			});
			
			_UploadDialog = builder.create();
			
			
			
			/*Confirm dialog */
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this.getActivity());
			confirmDialog.setTitle(getResources().getString(R.string.my_pictures_delete_message));
			confirmDialog.setNegativeButton(getResources().getString(R.string.cancel), null );
			confirmDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	hideUploadInfoToast();
	                	
	                	if (getActivity()!=null)
	                		if (getActivity().getClass() == SlidingWrapper.class)
	                			((SlidingWrapper)getActivity()).ShowProgressBar();
	                	
	                	// Removes all three variants ("image", "imagethumb", "imagefull") at
	                	// _CurrentImage, then syncs, all off the UI thread.
	                	Thread t = new Thread(new Runnable() {
	    					@Override
	    					public void run() {
	    						NearoxApi.DeleteProfileImage("image", String.valueOf(_CurrentImage));
			                    NearoxApi.DeleteProfileImage("imagethumb", String.valueOf(_CurrentImage));
			                    NearoxApi.DeleteProfileImage("imagefull", String.valueOf(_CurrentImage));
			                    
			                    CommonBase.CurrentSync.SyncProfile();		                      
			                 // Switch back to UI Thread for UI updates
	                            final Activity activity = getActivity();
	                            if (activity != null)
	                            	activity.runOnUiThread(new Runnable() {
	                            	@Override
	                    			public void run() {		
	                            		if (getActivity()!=null)
	                                		if (getActivity().getClass() == SlidingWrapper.class)
	                                			((SlidingWrapper)getActivity()).HideProgressBar();
	                            		
	                                	LoadImages();
	                            	}
	                            });	                            
	    				    }
	    	     		});
	                	t.start();
	                }
	            });
			
			_DeleteDialog = confirmDialog.create();
			
			
			
			
	        // Both branches give the same single delete item.
	        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
	        	items = new CharSequence[] {getResources().getString(R.string.setting_picture_delete)};
			 } else {
			      // no camera on this device	
				 items = new CharSequence[] {getResources().getString(R.string.setting_picture_delete)};
			 }
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this.getActivity());
			builder2.setTitle(getResources().getString(R.string.setting_picture_title_messages));
			
			builder2.setNegativeButton(getResources().getString(R.string.cancel), null );
			
			builder2.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					hideUploadInfoToast();
					
					switch (item)
					{
						// Same delete sequence as the confirm dialog, but getActivity() is used
						// without a null check before posting to the UI thread.
						case 0: // Delete
							if (getActivity()!=null)
		                		if (getActivity().getClass() == SlidingWrapper.class)
		                			((SlidingWrapper)getActivity()).ShowProgressBar();
							
					    	Thread t2 = new Thread(new Runnable() {
								public void run() {
									NearoxApi.DeleteProfileImage("image", String.valueOf(_CurrentImage));
				                    NearoxApi.DeleteProfileImage("imagethumb", String.valueOf(_CurrentImage));
				                    NearoxApi.DeleteProfileImage("imagefull", String.valueOf(_CurrentImage));
				                    
				                    CommonBase.CurrentSync.SyncProfile();    	                     
				                    // Switch back to UI Thread for UI updates
                                    getActivity().runOnUiThread(new Runnable() {
                                    	public void run() {		
                                    		if (getActivity()!=null)
                                        		if (getActivity().getClass() == SlidingWrapper.class)
                                        			((SlidingWrapper)getActivity()).HideProgressBar();
                                    		
                                    		LoadImages();
                                    	}
                                    });	                            
							    }
				     		});
					    	t2.start();
					    	break;
					    case 1: // Choose from gallery
					    	CommonBase.DisableWarmstartDetection = true;
					    	CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
				        	CommonBase.NewUploadImage.setWritable(true, false);
					    	
					    	Intent pickPhoto = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					    	pickPhoto.setType("image/*");
							getActivity().startActivityForResult(pickPhoto, ACTION_SELECT_PICTURE);	
							
				            break;
				            
					    case 2: // Take a new photo with the camera
					    	CommonBase.DisableWarmstartDetection = true;
					    	CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
				        	CommonBase.NewUploadImage.setWritable(true, false);
					    	
			                Intent intentCapture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			                
			                intentCapture.putExtra("return-data", true);
			                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
			                getActivity().startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
					    	break;
					    default:
					    	break;
					}
				}
			});
			
			_EditDialog = builder2.create();
			
			 
			 
			 // The drag listener accepts drag events only when the view it is called for carries a
			 // tag.
			 _DGV = (DraggableGridView) _View.findViewById(R.id.dgv_images);
			 _DGV.setOnDragListener(new View.OnDragListener() {							
							@Override
							public boolean onDrag(View v, DragEvent event) {
								if (v.getTag() == null) {
									return false;
								}
								return true;
							}
			 });
			 _DGV.setOnRearrangeListener(new OnRearrangeListener() {				
				@Override
				public void onRearrange(int oldIndex, int newIndex) {
					// Each reorder sends the old and new grid positions to the server in its own
					// task, and the grid is rebuilt when the task finishes.
					AsyncUpdateImagePosition _AsyncUpdateImagePosition = new AsyncUpdateImagePosition();
					_AsyncUpdateImagePosition.execute(oldIndex, newIndex);					
				}
			 });
			 
			 
			 _DGV.setOnItemClickListener(new AdapterView.OnItemClickListener()
	         {
	            public void onItemClick(AdapterView<?> parent, View view,
	                                    int position, long id)
	            {
	               // The untagged add tile opens the upload dialog. A picture tile stores its
	               // position and asks for delete confirmation.
	               if (view.getTag() == null) {
	            	   _UploadDialog.show();
	               } else {
	            	   _CurrentImage = position;
	            	   _DeleteDialog.show();
	               }
	            }
	         }); 
			 
			 AsyncUpdateImages _AsyncUpdateImages = new AsyncUpdateImages();
			 _AsyncUpdateImages.execute();
		 }
		 catch (Exception ex) 
		 {
			 CommonBase.DebugLog("CHANGE-ME", ex);
		 }
		 
		 return _View;
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.my_pictures));
		
		abs.RightButtons.clear();
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.ADD);
		
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {					
			@Override
			public void onActionBarButtonPressed (ActionBarSettings.ActionBarButton button) {
				try {
				
					if (button==ActionBarSettings.ActionBarButton.ADD) {						
						// The limit is checked against the number of entries TransformPayloads
						// returns. Below CommonBase.MaxImageCount the toast and upload dialog
						// appear; at or above it an error alert is shown instead.
						HashMap<Integer, ArrayList> _participantsPayload = CommonBase.CurrentSync.TransformPayloads(CommonBase.MyProfile.payload);
						
						if (_participantsPayload.size()<CommonBase.MaxImageCount) {
							showUploadInfoToast();
							_UploadDialog.show();
						} else {
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
				            dlgAlert.setMessage(getResources().getString(R.string.my_profile_max_pictures));
				            dlgAlert.setTitle(getResources().getString(R.string.error));
				            dlgAlert.setPositiveButton(getResources().getString(R.string.ok), null);
				            dlgAlert.setCancelable(true);
				            AlertDialog ad = dlgAlert.create();
				            ad.show();
						}
					}
					if (button==ActionBarSettings.ActionBarButton.BACK)
					{
						if (getActivity()!=null)
				    		if (getActivity().getClass() == SlidingWrapper.class)
				    			((SlidingWrapper)getActivity()).FinishControl();
					}
				}
				catch (Exception ex) {
					CommonBase.DebugLog("MyProfileImagesGrid", ex);
				}
			}
		});
		
		return abs;
	}
	
	
	/**
	 * Raw AsyncTask, so the parameters arrive as Objects: params[0] is the old grid position and
	 * params[1] the new one, boxed from onRearrange's ints. The server update and sync run in the
	 * background, and onPostExecute hides the progress bar and rebuilds the grid on the UI thread.
	 */
	public class AsyncUpdateImagePosition extends AsyncTask {             

		@Override
		protected Object doInBackground(Object... params)
		{    
			try 
			{
				// A failure here is only logged; the grid is still rebuilt from whatever payload
				// the last sync left.
				NearoxApi.PostUpdateProfilePayloadPics((Integer)params[0], (Integer)params[1]);
		        CommonBase.CurrentSync.SyncProfile();
			}
			catch (Exception ex) 
			{
				CommonBase.DebugLog("MyPRofileImagesGrid", ex);
			}
	        
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			if (getActivity()!=null)
	    		if (getActivity().getClass() == SlidingWrapper.class)
	    			((SlidingWrapper)getActivity()).ShowProgressBar();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try {
				if (getActivity()!=null)
		    		if (getActivity().getClass() == SlidingWrapper.class)
		    			((SlidingWrapper)getActivity()).HideProgressBar();
			}
			catch (Exception ex) {
				CommonBase.DebugLog("MyProfileImagesGrid", ex);
			}
			   
		    // Runs even if hiding the progress bar failed, so the tiles always follow the synced
		    // payload order.
		    LoadImages();
		}
	}

	/**
	 * Syncs the profile in the background and then redraws the grid; started once from
	 * onCreateView.
	 */
	public class AsyncUpdateImages extends AsyncTask {             

		@Override
		protected Object doInBackground(Object... params)
		{    
			try 
			{
		        CommonBase.CurrentSync.SyncProfile();
			}
			catch (Exception ex) 
			{
				CommonBase.DebugLog("MyPRofileImagesGrid", ex);
			}
	        
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			try 
			{
				if (getActivity()!=null)
		    		if (getActivity().getClass() == SlidingWrapper.class)
		    			((SlidingWrapper)getActivity()).ShowProgressBar();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("MyProfileImagesGrid", ex);
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try 
			{
				if (getActivity()!=null)
		    		if (getActivity().getClass() == SlidingWrapper.class)
		    			((SlidingWrapper)getActivity()).HideProgressBar();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("MyProfileImagesGrid", ex);
			}

			// LoadImages catches its own exceptions, so this outer try only adds a second log
			// point.
			try {
				LoadImages();
			}
			catch (Exception ex) {
				CommonBase.DebugLog("MyProfileImagesGrid", ex);
			}
		}
	}
}
