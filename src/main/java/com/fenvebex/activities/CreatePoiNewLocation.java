/*
 * Runs the screen for creating a new location. The user picks a category through a second
 * activity, types a name and an optional URL, and attaches one to three photos. Tapping the add
 * tile opens a chooser; the gallery or camera result is copied into the temp file _NewImage,
 * passed through the photo effects SDK, written back as PNG by AsyncHandleImage, and shown as a
 * thumbnail. Each photo's file is kept in _PoiImages in the same order as the thumbnails in the
 * strip. Done checks the inputs and runs AsyncPostLocation, which posts the location with the
 * address and coordinates from the launching intent, uploads each photo and closes with RESULT_OK.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ImageHelper;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CreatePoiNewLocation extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * results apart.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	private static final int ACTION_CROP = 3;
	private static final int ACTION_CATEGORY = 4;
	
	/**
	 * This instance is set in onCreate and used as the Context for the image views that
	 * AddImage creates.
	 */
	private Activity ActivityInstance = null;
	private static ProgressDialog dialog = null;
	
	/**
	 * Both are set together from the category screen's result; Done refuses to post while
	 * _CategoryId is null.
	 */
	private String _CategoryName = null;
	private String _CategoryId = null;
	/**
	 * Files of the attached photos, index-aligned with the thumbnails in llo_profileimages, where
	 * the add tile, when present, is the last child; a thumbnail's child index is therefore its
	 * list index.
	 */
	private ArrayList<File> _PoiImages = null;
	/**
	 * Temp file for the photo in progress: created when a chooser item is picked, filled in
	 * onActivityResult, overwritten with the edited PNG, then set to null once its thumbnail is
	 * added.
	 */
	private File _NewImage = null;

	/**
	 * The gallery/camera chooser, built at the end of onCreate and shown by the add tile.
	 */
	private static AlertDialog _UploadAlert = null;
	private static Toast _UploadInfoToast = null;
	/**
	 * Static flag read from both the UI thread and the reminder thread in showUploadInfoToast;
	 * clearing it stops any further re-shows.
	 */
	private static boolean _UpdateInfoToastVisible = false;
	/**
	 * Thumbnail whose context menu is open, kept from onCreateContextMenu until
	 * onContextItemSelected.
	 */
	private View _RemoveImage = null;
	
	/**
	 * Opens the photo effects editor on _NewImage, so _NewImage must already hold the picked
	 * image. The SDK is enabled only while CommonBase.PhotoeffectsInitialised is false, and this
	 * method does not set that flag. Cancelling the editor leaves _NewImage set and adds no
	 * thumbnail. A finished edit is saved and shown through AsyncHandleImage. Any exception is
	 * logged and the pick is dropped.
	 */
	private void HandleUploadByRadium()
	{
		try {
			R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager(); 
			if(!CommonBase.PhotoeffectsInitialised)
			{
				sdk.enable(getApplicationContext(),getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 3000); 
				String[] customTabs = {"filterpacks", "borderpacks", "textpacks","drawpacks"}; 
				sdk.setCustomTabs(customTabs); 
			}
			
			// Read from the file before decoding, because a decoded Bitmap carries no orientation
			// of its own.
			int angle = ImageUtils.getOrientation(_NewImage.getAbsolutePath());
			Bitmap imageBitmap = sdk.getScaledBitmap(_NewImage.getAbsoluteFile());
			// Rotate the bitmap to match the orientation stored in the image file.
			if(imageBitmap != null && angle != 0)	{
				Matrix mat = new Matrix();
				mat.postRotate(angle);
				Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
				// The source is recycled only after createBitmap has made the rotated copy; for a
				// 640x480 bitmap and an angle of 90 the copy is 480x640.
				imageBitmap.recycle();
				imageBitmap = correctBmp;		
			}
			sdk.launchPhotoEffects(getApplicationContext(), imageBitmap, true, new R1PhotoEffectsSDK.PhotoEffectsListener() {
				public void onEffectsComplete(Bitmap photo) {	
					// A null photo is ignored; writing the file is moved off the UI thread into
					// AsyncHandleImage.
					if(photo != null)
					  {
						  try
						  {
						  	  AsyncHandleImage a = new AsyncHandleImage();
				   			  a.execute(photo);
						  }
						  catch(Exception ex)
						  {
							  CommonBase.DebugLog("Picture", ex);
						  }
					  }
						
				}

				public void onEffectsCanceled() { }
			});	
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("HandleImageByRadium", ex);
		}
	}
	
	
	
	/**
	 * Dispatches on the request code. Both picture paths first put the image into _NewImage and
	 * hand on to HandleUploadByRadium only if that file exists. The category path updates the
	 * label. Any exception, such as a missing extra, is logged and the result is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try
		{
			  if (requestCode == ACTION_SELECT_PICTURE) 
			  {
				  // A cancelled pick or an empty result leaves _NewImage untouched and opens no
				  // editor.
				  if (resultCode == Activity.RESULT_OK && data != null) 
				  {
					   Uri _uri = data.getData();
	                   if (_uri != null) {
	                	   	CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + _uri.toString());
	                	   	// The chosen file is copied into the temp file _NewImage before the
	                	   	// effects step runs.
	                	   	CommonBase.NewUploadImage = _NewImage;
	                	   	// GetImagePath resolves the content Uri to a file path so that the
	                	   	// file can be copied.
	                	   	CommonBase.CopyFile(new File(CommonBase.GetImagePath(this, _uri)), CommonBase.NewUploadImage);
	                	   	if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists() == true)
	                	   	{
	                	   		HandleUploadByRadium();
	                	   	}
	                   }
				  }
			  }	  
			  else if (requestCode == ACTION_TAKE_PICTURE) 
			  {
				  // The copy into _NewImage below happens before resultCode is checked; the editor
				  // only opens further down when the result is RESULT_OK.
				  if (data != null) 
				  {
				        Uri uri = data.getData();
				        if (uri == null) 
				        {
				            // The extras bitmap is written to _NewImage as PNG, so the rest of the
				            // flow reads it from the file like any other pick.
				            Bitmap bitmap = (Bitmap) data.getExtras().get("data"); // No Uri returned: use the bitmap from the extras
				            FileOutputStream fos = new FileOutputStream(_NewImage); 
				            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);				            
				            fos.close();
				            bitmap.recycle();
				        }
				        else
				        {
				                Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				                // Without a cursor the Uri path is copied directly, and only when
				                // _NewImage does not already exist, so an existing file there is
				                // not overwritten.
				                if(cursor == null)
				                {
				                	if(_NewImage == null || _NewImage.exists() == false)
				                	{
				                		CommonBase.CopyFile(new File(uri.getPath()), _NewImage);
				                	}
				                }
				                else
				                {
				                	// Only the first row is read; its DATA column holds the file
				                	// path of the captured image.
				                	cursor.moveToFirst();        
				                	String imageFilePath = cursor.getString(0);
				                	cursor.close();
				                	CommonBase.CopyFile(new File(imageFilePath), _NewImage);
				                }
				        }
				  }
				  CommonBase.DisableWarmstartDetection = true;
				  if(resultCode == Activity.RESULT_OK && _NewImage != null && _NewImage.exists() == true)
				  {
					  HandleUploadByRadium();
				  }
			  }
			  else if(requestCode == ACTION_CATEGORY)
			  {
				 if(resultCode == Activity.RESULT_OK)
				 {
					 // The name is only displayed, while the identifier is what AsyncPostLocation
					 // sends.
					 _CategoryId = data.getStringExtra("identifier");
					 _CategoryName = data.getStringExtra("name");
					 TextView txv_category = (TTFTextView)findViewById(R.id.txv_category);
					 txv_category.setText(_CategoryName);
				 }
			  }
		  }
		  catch(Exception ex)
		  {
			  CommonBase.DebugLog("CreatePoiNewLocation", ex);
		  }
	}
	
	/**
	 * Saves the edited bitmap over _NewImage off the UI thread, then adds its thumbnail. The task
	 * reads _NewImage in both doInBackground and onPostExecute, so the field has to keep pointing
	 * at the same file while the task runs.
	 */
	public class AsyncHandleImage extends AsyncTask 
    {
    	@Override
		protected Object doInBackground(Object... arg0) {
    		Bitmap bitmap = null;
    		try
    		{
    			bitmap = (Bitmap)arg0[0];
    			FileOutputStream fos = new FileOutputStream(_NewImage); 
    			// PNG is lossless, so the quality argument 100 has no effect on the saved file.
    			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    			fos.close();
    		}
    		catch(Exception e)
    		{
    			Log.e("Nearox -> Offers", "Error: " + e.getMessage());
    			// Returning null makes onPostExecute skip the thumbnail, so a failed write adds
    			// nothing to _PoiImages.
    			bitmap = null;
    		}
        	return bitmap;
		}

		protected void onPreExecute() 
		{
			showProgressDialog();
			
		}
		
		protected void onPostExecute(Object result) 
		{ 
			dismissProgressDialog();
			if (result == null) {
				return;
			}
			// _NewImage is cleared and the file handed to AddImage. The thumbnail is scaled to a
			// fixed 80x60 whatever the photo's aspect ratio, so a 480x640 photo is squeezed.
			File newImage = _NewImage;
			_NewImage = null;
			AddImage(Bitmap.createScaledBitmap((Bitmap)result, 80, 60, true), newImage);
		}
    }
    
    /**
     * Expects execute(name, url, categoryId) in that order. It posts the location, then uploads
     * each photo in _PoiImages twice under the returned identifier, as "imagefull" and "image",
     * with the list index as the slot. For example, three photos give six uploads with slots 0, 1
     * and 2.
     */
    public class AsyncPostLocation extends AsyncTask 
    {

		@Override
		protected Object doInBackground(Object... arg0) {
			ArrayList<HashMap<String,Object>> _EventResult = null;
        	try
        	{
        		_EventResult = NearoxApi.PostLocation(getIntent().getStringExtra("street"), getIntent().getStringExtra("city"), getIntent().getStringExtra("country"), getIntent().getStringExtra("geo_lat"), getIntent().getStringExtra("geo_lng"), CommonBase.DeviceLocale, arg0[0].toString(), arg0[1].toString(), arg0[2].toString());
        		if(_EventResult != null)
        		{
        			// The identifier comes from the first result row; an empty list throws, and
        			// the catch turns that into a null result.
        			String identifier = _EventResult.get(0).get("identifier").toString();
        			for(int nCount=0; nCount < _PoiImages.size(); nCount++)
        			{
        				// An exception in any upload also reaches the catch and returns null, even
        				// though PostLocation has already succeeded by then.
        				NearoxApi.PostProfileImage(identifier, "imagefull", String.valueOf(nCount), ImageHelper.GetPhoto(_PoiImages.get(nCount), false));
    	    			NearoxApi.PostProfileImage(identifier, "image", String.valueOf(nCount), ImageHelper.GetPhoto(_PoiImages.get(nCount), true));
        			}
        			return identifier;
        		}
        	}
        	catch(Exception e)
        	{
        		Log.e("Nearox -> Offers", "Error: " + e.getMessage());
        	}
			// Null when the location was not posted: onPostExecute then keeps the screen open with
			// an error, and closes it with RESULT_OK only after a post.
			return null;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}
		
		protected void onPostExecute(Object result) 
		{ 
			dismissProgressDialog();
			if(result == null)
			{
				CommonDialog dialog = new CommonDialog(CreatePoiNewLocation.this, getResources().getString(R.string.error), getResources().getString(R.string.register_server_error));
				dialog.SetButtons(null, null, new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
				dialog.Show();
				return;
			}
			CreatePoiNewLocation.this.setResult(RESULT_OK);
			CreatePoiNewLocation.this.finish();
		}
    	
    }

	/**
	 * Shows a long toast, then starts a thread that re-shows it once a second, up to three times,
	 * while _UpdateInfoToastVisible stays true. The flag also stops a second call from starting
	 * another thread; only hideUploadInfoToast clears it.
	 */
	private void showUploadInfoToast() 
	{
		if(_UpdateInfoToastVisible == false)
		{
			_UpdateInfoToastVisible = true;
			_UploadInfoToast = Toast.makeText(CreatePoiNewLocation.this, getResources().getString(R.string.setting_picture_title), Toast.LENGTH_LONG);
			_UploadInfoToast.show();
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// Three passes with a one-second sleep each; once the flag is cleared, the
					// remaining passes skip both the show and the sleep.
					for(int nCount = 0; nCount < 3; nCount++)
					{
						try
						{
							if(_UpdateInfoToastVisible == true)
							{
								CreatePoiNewLocation.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Checked again on the UI thread, because the flag may
										// have been cleared after this runnable was queued.
										if(_UpdateInfoToastVisible == true)
											_UploadInfoToast.show();
									}
								});
								Thread.sleep(1000);
							}
						}
						catch(Exception ex)
						{
							// An interrupt during the sleep ends the loop.
							CommonBase.DebugLog(null, ex);
							break;
						}
					}
				}
			});
			
			t.start();
		}
	}
	
	private void hideUploadInfoToast() {
		_UpdateInfoToastVisible = false;
	}
	
	/**
	 * Appends the add tile as the last child of the strip. Its click shows the hint toast and the
	 * chooser, so _UploadAlert has to exist before the tile is tapped. The tile gets no tag, which
	 * keeps onCreateContextMenu from offering it for removal.
	 */
	private void AddImageTile(LinearLayout llo_profileimages)
	{
		ImageView profileAddImage = new ImageView(ActivityInstance);
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		vp.gravity = Gravity.CENTER_VERTICAL;
		vp.rightMargin = 5;
		profileAddImage.setImageResource(R.drawable.add_icon);
		profileAddImage.setLayoutParams(vp);
		profileAddImage.setAdjustViewBounds(true);
		profileAddImage.setMaxHeight(100);
		llo_profileimages.addView(profileAddImage);	
		profileAddImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUploadInfoToast();
				_UploadAlert.show();
			}
		});
	}
	
	/**
	 * Replaces the add tile with a thumbnail for bmp and appends f to _PoiImages. Example: the
	 * children [img0, tile] become [img0, img1], then [img0, img1, tile] again when fewer than
	 * three images are attached.
	 */
	private void AddImage(Bitmap bmp, File f)
	{
		try
		{
			LinearLayout llo_profileimages = (LinearLayout)findViewById(R.id.llo_profileimages);
			// Relies on the add tile being the last child; any other last child would be removed
			// in its place.
			llo_profileimages.removeViewAt(llo_profileimages.getChildCount()-1);
			ImageView profileImage = new ImageView(ActivityInstance);
			LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			vp.rightMargin = 5;
			profileImage.setImageResource(R.drawable.noimage);
			profileImage.setLayoutParams(vp);
			profileImage.setAdjustViewBounds(true);
			profileImage.setMaxHeight(100);
			profileImage.setMinimumHeight(60);
			profileImage.setImageBitmap(bmp);
			// The tag only marks the view as a removable thumbnail for onCreateContextMenu;
			// removal uses the child index, not this value.
			profileImage.setTag(_PoiImages.size());
			_PoiImages.add(f);
			profileImage.setClickable(true);
			profileImage.setClickable(true);
			// A tap opens the context menu registered below, which is the only way to remove a
			// thumbnail.
			profileImage.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					((ImageView)v).showContextMenu();
					
				}
			});
			llo_profileimages.addView(profileImage);
			registerForContextMenu(profileImage);
			
			// At most three images: once the third is added, no new add tile is created, so no
			// further pick can start from the strip until a thumbnail is removed.
			if(_PoiImages.size() < 3)
			{
				AddImageTile(llo_profileimages);
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Builds a yes/no removal menu only for tagged views, that is thumbnails, and remembers the
	 * view in _RemoveImage. Item id 0 is yes and id 1 is no.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        if(v.getTag() != null)
        {
        	_RemoveImage = v;
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	menu.setHeaderTitle(getResources().getString(R.string.alert_remove_picture_message));
        	menu.add(0, 0, 0, getResources().getString(R.string.yes));
        	menu.add(0, 1, 1, getResources().getString(R.string.no));
        }
    }
    
    /**
     * Only item id 0 removes a photo; any other item just clears _RemoveImage. Always returns
     * true, so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) { 
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		  
        switch (item.getItemId()) { 
	          case 0: // Delete
	        	  if(_RemoveImage != null)
	        	  {
	        		 LinearLayout llo_profileimages = (LinearLayout)findViewById(R.id.llo_profileimages); 
	        		 // The child index equals the list index because thumbnails sit before the add
	        		 // tile in the same order as _PoiImages.
	        		 _PoiImages.remove(llo_profileimages.indexOfChild(_RemoveImage));
	        		 llo_profileimages.removeView(_RemoveImage);
	        		 // Equal counts mean the strip has no add tile, which happens only when three
	        		 // images were shown. Example: [img0, img1, img2] loses one, leaving 2
	        		 // children and 2 files, so a tile is added. [img0, img1, tile] loses one,
	        		 // leaving 2 children and 1 file, so the existing tile stays.
	        		 if(llo_profileimages.getChildCount() == _PoiImages.size())
	        		 {
	        			 AddImageTile(llo_profileimages);
	        		 }
	        		  
	        	  }
	        	  _RemoveImage = null;
	              
	              break;
	
	          default: 
	              break;
	        }
        
        return true; 
    }
    
	/**
	 * Set-up order matters: ActivityInstance and _PoiImages are set before the first AddImageTile
	 * and any AddImage, and the chooser _UploadAlert is built last, before the user can tap the
	 * tile.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createpoinewlocation);
		
		CommonBase.CheckRestart(this);
		
		ActivityInstance = this;
		_PoiImages = new ArrayList<File>();
		
		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) 
			{
				CreatePoiNewLocation.this.finish();
			}
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		FrameLayout flo_category = (FrameLayout)findViewById(R.id.flo_category);
		flo_category.setOnClickListener(new View.OnClickListener() { 
	 		@Override
	 		public void onClick(View v) {
	 				Intent i = new Intent(CreatePoiNewLocation.this, CreatePoiCategory.class);
	 				startActivityForResult (i, ACTION_CATEGORY); 
	 		}
 		});
		
		FrameLayout flo_cancel = (FrameLayout)findViewById(R.id.flo_cancel);
		flo_cancel.setOnClickListener(new View.OnClickListener() { 
	 		@Override
	 		public void onClick(View v) {
	 			
	 			// Cancel asks for confirmation; NO only dismisses the dialog, YES closes the
	 			// screen.
	 			CommonDialog dialog = new CommonDialog(CreatePoiNewLocation.this, getResources().getString(R.string.cancel) + "?", getResources().getString(R.string.event_add_cancel));
	 			dialog.SetButtons(new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
	 					new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
	 			
	 			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
					
					@Override
					public void onClicked(Dialog dialog, CommonDialogButton buttonData) {
						if(buttonData.Type == CommonDialogButton.DialogButton.NO)
						{
							dialog.dismiss();
						}
						else
						{
							dialog.dismiss();
							// The caller gets RESULT_OK here as well as after a successful post,
							// so the result code alone does not tell the two apart.
							CreatePoiNewLocation.this.setResult(RESULT_OK);
							CreatePoiNewLocation.this.finish();
						}
					}
				});
	 			
				dialog.Show();	
	 		}
 		});
		
		FrameLayout flo_done = (FrameLayout)findViewById(R.id.flo_done);
		flo_done.setOnClickListener(new View.OnClickListener() { 
	 		@Override
	 		public void onClick(View v) {
	 			
	 			// Checks run in order, and only the first failing one shows an error: a category
	 			// is chosen, the name is non-empty, the URL is empty or contains a dot, and at
	 			// least one photo is attached. For example, "example" is rejected as a URL, while
	 			// "example.org" and an empty field pass.
	 			EditText etx_name = (TTFEditText)findViewById(R.id.etx_name);
	 			EditText etx_url = (TTFEditText)findViewById(R.id.etx_url);
	 			
	 			if(_CategoryId == null)
	 			{
	 				CommonDialog dialog = new CommonDialog(CreatePoiNewLocation.this, getResources().getString(R.string.error), getResources().getString(R.string.event_add_error_category));
		 			dialog.SetButtons(null, null, new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.Show();
	 			}
	 			else if(etx_name.getText().toString().equals(""))
	 			{
	 				CommonDialog dialog = new CommonDialog(CreatePoiNewLocation.this, getResources().getString(R.string.error), getResources().getString(R.string.event_add_error_name));
		 			dialog.SetButtons(null, null, new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.Show();
	 			}
	 			else if((!etx_url.getText().toString().equals("")) && (etx_url.getText().toString().contains(".") == false))
	 			{
	 				CommonDialog dialog = new CommonDialog(CreatePoiNewLocation.this, getResources().getString(R.string.error), getResources().getString(R.string.event_add_error_url));
		 			dialog.SetButtons(null, null, new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.Show();
	 			}
	 			else if(_PoiImages == null || _PoiImages.size() < 1)
	 			{
	 				CommonDialog dialog = new CommonDialog(CreatePoiNewLocation.this, getResources().getString(R.string.error), getResources().getString(R.string.event_add_error_picture));
		 			dialog.SetButtons(null, null, new CommonDialogButton(CreatePoiNewLocation.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.Show();
	 			}
	 			else
	 			{
	 				// The three strings reach doInBackground as arg0[0], arg0[1] and arg0[2], in
	 				// this order.
	 				AsyncPostLocation a = new AsyncPostLocation();
	 				a.execute(etx_name.getText().toString(), etx_url.getText().toString(), _CategoryId);
	 			}
	 		}
 		});
		
		LinearLayout llo_profileimages = (LinearLayout)findViewById(R.id.llo_profileimages);
		// Starts from an empty strip so that the add tile is the only child.
		llo_profileimages.removeAllViews();
		AddImageTile(llo_profileimages);
		
		CharSequence[] items = null;
    	// The camera option is offered only when the device reports a camera. Index 0 is always
    	// choose and index 1 is take, matching the switch below.
    	if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    	{
    		items = new CharSequence[] {getResources().getString(R.string.setting_picture_choose), getResources().getString(R.string.setting_picture_take)};
    	}
    	else
    	{
    		items = new CharSequence[] {getResources().getString(R.string.setting_picture_choose)};
    	}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
		 builder.setItems(items, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int item) {
		    	 // Picking either item stops the hint toast before the other app opens.
		    	 hideUploadInfoToast();
		         switch(item)
		     	{
		     	case 0:
		     		CommonBase.DisableWarmstartDetection = true;
		     		// Each pick asks GetTempFile for the temp file; setWritable(true, false) makes
		     		// it writable for all users, not only the owner.
		     		_NewImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
			     	_NewImage.setWritable(true, false);
			        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
					photoPickerIntent.setType("image/*");
					photoPickerIntent.setAction("android.intent.action.GET_CONTENT");
					startActivityForResult(photoPickerIntent, ACTION_SELECT_PICTURE);
		     		break;
		     	case 1:
		     		CommonBase.DisableWarmstartDetection = true;
		     		_NewImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
			     	_NewImage.setWritable(true, false);
		     		Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
		     		break;
	     		}
		    }});
		 // Cancelling the chooser also stops the hint toast.
		 builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
				@Override
				public void onCancel(DialogInterface dialog) {
					hideUploadInfoToast();
				}
			});
		 		
		 _UploadAlert = builder.create();
	}
	
	/**
	 * Only calls up to BaseActivity; nothing on this screen is refreshed on resume or pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();


	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

}
