/*
 * Runs the screen for creating an event with a name, optional URL, location name, date, time and
 * up to three pictures. Each picture is chosen from the gallery or taken with the camera into the
 * temp file _NewImage, shown in the photo effects SDK, written back by AsyncHandleImage, and then
 * added as a thumbnail and as an entry of _PoiImages. The thumbnail row and _PoiImages stay in
 * step: thumbnail N is list entry N, and the add icon, when present, is the last child. Done
 * validates the inputs and starts AsyncPostEvent, which posts the event and then uploads every
 * listed picture under the returned identifier.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ImageHelper;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.RangedDatePickerDialog;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class CreatePoiNewEvent extends BaseActivity {

	/**
	 * The date and time fields stay at -1 until picked; the Done handler needs _Year and _Hour to
	 * be 0 or more. Once set, _Month is 1-based because the date listener adds 1.
	 */
	private int _Year 				= -1;
	private int _Month 				= -1;
	private int _Day 				= -1;
	private int _Hour 				= -1;
	private int _Minute 			= -1;
	/**
	 * Picture files in thumbnail order, so a thumbnail's child index in the row is its index here;
	 * AsyncPostEvent uses that index as the upload slot.
	 */
	private ArrayList<File> _PoiImages = null;
	/**
	 * Target file for the picture being picked right now: created when a source is chosen, filled
	 * in onActivityResult and AsyncHandleImage, and set to null once its thumbnail is added.
	 */
	private File _NewImage 			= null;
	/**
	 * Thumbnail whose context menu is open; onContextItemSelected removes it on "yes" and always
	 * clears it afterwards.
	 */
	private View _RemoveImage		= null;
	
	// Dialogs
	private LoadingDialog 		mLoadingDialog;
	
	private Activity ActivityInstance 	= null;
	private static ProgressDialog dialog 		= null;
	private static AlertDialog _UploadAlert 	= null;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the gallery result from the
	 * camera result by these values.
	 */
	private static int ACTION_TAKE_PICTURE 		= 1;
	private static int ACTION_SELECT_PICTURE 	= 2;
	private static int ACTION_CROP				= 3;
	
	/**
	 * Static, so the toast and its visible flag are shared by all instances of this screen and
	 * outlive any one of them.
	 */
	private static Toast _UploadInfoToast 		= null;
	private static boolean _UpdateInfoToastVisible = false;
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog for each.
	 */
	private static final int DIALOG_ID_DATE 	= 3;
	private static final int DIALOG_ID_HOUR 	= 4;
	private static final int LOADINGDIALOG 		= 5;
	
	
	/**
	 * Hands _NewImage to the photo effects SDK and turns the edited bitmap into a background save
	 * through AsyncHandleImage. Any exception is logged and the pick is dropped with no thumbnail.
	 */
	private void HandleUploadByRadium(){
    	try{
			final R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
			
			// The SDK is enabled and its tabs are set only while the shared CommonBase flag is
			// false.
			if(!CommonBase.PhotoeffectsInitialised){
				sdk.enable(getApplicationContext(), getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 3000);
				String[] customTabs = new String[]{"filterpacks", "borderpacks", "textpacks", "drawpacks"};
				sdk.setCustomTabs(customTabs);
			}
			
			// Check whether a bitmap rotation is necessary
			int angle = ImageUtils.getOrientation(_NewImage.getAbsolutePath());
			// Only the scaled bitmap from the SDK is rotated and edited, not the full file.
			Bitmap imageBitmap = sdk.getScaledBitmap(_NewImage.getAbsoluteFile());
			
			// For a 90 or 270 degree angle a W by H bitmap comes out H by W. The source is
			// recycled only after createBitmap has made the rotated copy. An angle of 0 keeps the
			// bitmap as it is.
			if(imageBitmap != null && angle != 0){
				Matrix mat = new Matrix();
				mat.postRotate(angle);
				Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
				imageBitmap.recycle();
				imageBitmap = correctBmp;
			}
			
			// On cancel nothing happens: _NewImage keeps its file, but no thumbnail or list entry
			// is added.
			sdk.launchPhotoEffects(getApplicationContext(), imageBitmap, true, new R1PhotoEffectsSDK.PhotoEffectsListener(){

				public void onEffectsComplete(Bitmap image) {
					try {
						if(image != null){
							// A null result from the SDK is ignored, just like a cancel.
							AsyncHandleImage asyncHandleImage = new AsyncHandleImage();
							asyncHandleImage.execute(image);
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Picture", ex);
					}
				}

				public void onEffectsCanceled() {

				}
			});	
		} catch(Exception ex){
			CommonBase.DebugLog("HandleImageByRadium", ex);
		}
    }
	
	
	/**
	 * Creates the loading dialog lazily and shows it only if it is not already up. Both async
	 * tasks share this single dialog.
	 */
	@Override
	protected void showProgressDialog(){
		try {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(this);
			}
			
			if( mLoadingDialog != null && !mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
		} catch(Exception ex) { CommonBase.DebugLog (null, ex); }
	}
	
	/**
	 * Safe to call when the dialog was never created or is already hidden; nothing happens in
	 * those cases.
	 */
	@Override
	protected void dismissProgressDialog() {
		try {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		} catch(Exception ex) { CommonBase.DebugLog (null, ex); }
	}
	
	/**
	 * Fills _NewImage from the picker or camera result and, when the file exists, starts the
	 * effects step. Exceptions are logged, so a failed copy only drops the pick.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		try {
	        if (requestCode == ACTION_SELECT_PICTURE) {
	        	if (resultCode == RESULT_OK && data != null) {
		        	Uri _uri = data.getData();
					if (_uri != null) {
						CommonBase.DebugLog ("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + _uri.toString());
						// Routes the copy through CommonBase.NewUploadImage, which then points at
						// the same file as _NewImage.
						CommonBase.NewUploadImage = _NewImage;
						CommonBase.CopyFile(new File(CommonBase.GetImagePath(this, _uri)), CommonBase.NewUploadImage);
						
						if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()){
							HandleUploadByRadium();
						}
					}
	        	}
	        } else if (requestCode == ACTION_TAKE_PICTURE) {
		        // A camera result with no data writes nothing here. The later existence check then
		        // decides whether an earlier file is used.
		        if (data != null) {
		        	
		        	Uri uri = data.getData();
		        	if (uri == null) {
		        		// With no uri the camera returned only the small bitmap in the "data"
		        		// extra; it is saved as PNG, and PNG ignores the quality of 100.
		        		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						FileOutputStream fos = new FileOutputStream(_NewImage);
						bitmap.compress (CompressFormat.PNG, 100, fos);
						fos.close();
						bitmap.recycle();
		        	} else {
		        		// Asks the provider for the file path in the DATA column so the file can
		        		// be copied into _NewImage.
		        		Cursor cursor = getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null);
		        		if (cursor == null) {
		        			// The uri is not a content uri: keep an already saved _NewImage,
		        			// otherwise copy the file from the uri path.
		        			if(_NewImage == null || !_NewImage.exists()) {
		        				CommonBase.CopyFile(new File(uri.getPath()), _NewImage);
		        			}
		        		} else {
		        			// Takes the first row's path. The cursor is closed before the copy.
		        			cursor.moveToFirst();
			        	    String imageFilePath = cursor.getString(0);
			        	    cursor.close();
			        	    CommonBase.CopyFile (new File(imageFilePath), _NewImage);
		        		}

		        	}
		        }
		        // Set for the camera case whatever the result code, like the two picker branches
		        // in onCreate.
		        CommonBase.DisableWarmstartDetection = true;

				// Unlike the gallery branch, this checks the result code only here, after any copy
				// has run.
				if(resultCode == RESULT_OK && _NewImage != null && _NewImage.exists()){
					HandleUploadByRadium();
				}
	        }else {
	        	CommonBase.DebugLog ("MyProfile", "Unknown Activity Result");
	        }
		} catch (Exception ex){
			CommonBase.DebugLog ("CreatePoiNewEvent", ex);
		}
	}
	
	/**
	 * Shows the toast once and, through the flag, keeps another call from starting a second thread
	 * until hideUploadInfoToast runs.
	 */
	private void showUploadInfoToast(){
		if(!_UpdateInfoToastVisible){
			_UpdateInfoToastVisible = true;
			_UploadInfoToast = Toast.makeText(this, getResources().getString(R.string.setting_picture_title), Toast.LENGTH_LONG);
			_UploadInfoToast.show();
			
			// The worker thread re-shows the long toast on the UI thread so it stays up while the
			// picker dialog is open.
			new Thread(new Runnable() {
				public void run() {
					int count = 0;
					// Runs three rounds at most. Each visible round posts a show and sleeps 1000
					// ms, so the extra shows cover about three seconds. Once the flag is false the
					// remaining rounds end without sleeping.
					while (count < 3){
						try {
							if (_UpdateInfoToastVisible) {
								runOnUiThread(new Runnable() {
									public void run() {
										if (_UpdateInfoToastVisible) {
											_UploadInfoToast.show();
										}
									}
								});
								Thread.sleep(1000);
							}
							count += 1;
						} catch (Exception ex) { 
							CommonBase.DebugLog(null, ex); 
							break;
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Only clears the flag; the worker thread and the posted runnables check it before each show.
	 */
	private void hideUploadInfoToast() {
		_UpdateInfoToastVisible = false;
	}
	
	/**
	 * Wires the header, date, time, cancel and done controls, seeds the picture row with the add
	 * icon, and builds the picture source dialog once for later use.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createpoinewevent);
		CommonBase.CheckRestart (this);
		
		// Used as the Context for the thumbnails and add icons built later.
		ActivityInstance = this;
		_PoiImages = new ArrayList<File>();
		
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Hide the keyboard until it is needed
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// showDialog goes through onCreateDialog with the matching id.
		LinearLayout llo_hour = (LinearLayout) findViewById(R.id.llo_hour);
		llo_hour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_HOUR);
			}
		});
		
		LinearLayout llo_date = (LinearLayout) findViewById(R.id.llo_date);
		llo_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_ID_DATE);
			}
		});
		
		FrameLayout flo_cancel = (FrameLayout) findViewById(R.id.flo_cancel);
		flo_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for confirmation. Only "yes" closes the screen.
				CommonDialog dialog = new CommonDialog(CreatePoiNewEvent.this, getResources().getString(R.string.cancel) + "?", getResources().getString(R.string.event_add_cancel));
				dialog.SetButtons(	new CommonDialogButton(CreatePoiNewEvent.this, DialogButton.NO, DialogButtonPosition.LEFT), 
						new CommonDialogButton(CreatePoiNewEvent.this, DialogButton.YES, DialogButtonPosition.RIGHT), null);
				dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
					public void onClicked(Dialog d, CommonDialogButton b) {
						if (b.Type == DialogButton.NO) {
							d.dismiss();
						} else {
							d.dismiss();
							// Confirming a cancel also returns RESULT_OK, the same code as a
							// posted event.
							setResult(RESULT_OK);
							finish();
						}
					}
				});
				dialog.Show();
			}
		});
		
		FrameLayout flo_done = (FrameLayout) findViewById(R.id.flo_done);
		flo_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order and only the first failure is shown: name, then at least one
				// picture, then URL shape, then date and time.
				EditText etx_name = (TTFEditText) findViewById(R.id.etx_name);
				EditText etx_url = (TTFEditText) findViewById(R.id.etx_url);
				EditText etx_location_name = (TTFEditText) findViewById(R.id.etx_location_name);

				// Only an empty string fails; a name made of spaces passes.
				if (etx_name.getText().toString().equals("")) {
					CommonDialog dialog = new CommonDialog(
							CreatePoiNewEvent.this, getResources().getString(
									R.string.error), getResources().getString(
									R.string.event_add_error_name));
					dialog.SetButtons(
							null,
							null,
							new CommonDialogButton(CreatePoiNewEvent.this,
									DialogButton.OKAY,
									DialogButtonPosition.CENTER));
					dialog.Show();
				} else if (_PoiImages == null || _PoiImages.size() < 1) {
					CommonDialog dialog = new CommonDialog(
							CreatePoiNewEvent.this, getResources().getString(
									R.string.error), getResources().getString(
									R.string.event_add_error_picture));
					dialog.SetButtons(
							null,
							null,
							new CommonDialogButton(CreatePoiNewEvent.this,
									DialogButton.OKAY,
									DialogButtonPosition.CENTER));
					dialog.Show();
				} else if (!etx_url.getText().toString().equals("") && !etx_url.getText().toString().contains(".")) {
					CommonDialog dialog = new CommonDialog(CreatePoiNewEvent.this, getResources().getString(R.string.error), getResources().getString(R.string.event_add_error_url));
					dialog.SetButtons(
							null,
							null,
							new CommonDialogButton(CreatePoiNewEvent.this,
									DialogButton.OKAY,
									DialogButtonPosition.CENTER));
					dialog.Show();
				} else if (_Year >= 0 && _Hour >= 0) {
					AsyncPostEvent asyncPostEvent = new AsyncPostEvent();
					asyncPostEvent.execute(etx_name.getText().toString(),
							etx_location_name.getText().toString(), etx_url
									.getText().toString(), _Year, _Month, _Day,
							_Hour, _Minute);
				} else {
					// Reached when the date or the time has not been picked.
					CommonDialog dialog = new CommonDialog(
							CreatePoiNewEvent.this, getResources().getString(
									R.string.error), getResources().getString(
									R.string.error_timeshift_date_in_past));
					dialog.SetButtons(
							null,
							null,
							new CommonDialogButton(CreatePoiNewEvent.this,
									DialogButton.OKAY,
									DialogButtonPosition.CENTER));
					dialog.Show();
				}
			}
		});

		// Clears the row so the add icon is its only child, which AddImage relies on.
		LinearLayout llo_profileimages = (LinearLayout) findViewById(R.id.llo_profileimages);
		llo_profileimages.removeAllViews();
		
		AddImageTile(llo_profileimages);
		
		CharSequence items[] = null;
		// Without a camera the list has only the gallery entry, so index 1 is never offered.
		if (this.getPackageManager().hasSystemFeature (PackageManager.FEATURE_CAMERA)) {
			items = new CharSequence[] { getResources().getString (R.string.setting_picture_choose), getResources().getString (R.string.setting_picture_take) };
		} else {
			items = new CharSequence[] { getResources().getString (R.string.setting_picture_choose) };
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setTitle(getResources().getString (R.string.setting_picture_title_messages));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	hideUploadInfoToast();
		    	// Item 0 is the gallery and item 1 the camera, matching the order of the items
		    	// array.
		    	switch (item) {
		            case 0:
		            	// Pick from photos
		            	CommonBase.DisableWarmstartDetection = true;
			            // A fresh temp file is made for each pick before the picker starts, so
			            // onActivityResult always has a target to write to.
			            _NewImage = CommonBase.GetTempFile ("upload_imagefull.tmp", true);
			            _NewImage.setWritable(true, false);
			            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			            intent.setType("image/*");
			        	intent.setAction(Intent.ACTION_GET_CONTENT);
			        	startActivityForResult (intent, ACTION_SELECT_PICTURE);
		                break;
		            case 1:
		            	// Take a new photo
		            	CommonBase.DisableWarmstartDetection = true;
		        		_NewImage = CommonBase.GetTempFile ("upload_imagefull.tmp", true);
		        		_NewImage.setWritable(true, false);
		            	// No output uri is passed, so the camera result comes back in the returned
		            	// intent.
		            	Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            	startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
		                break;
		    	}
		    }
		});
		builder.setOnCancelListener (new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				hideUploadInfoToast();
			}
		});
		// Built once here and shown again by each add icon.
		_UploadAlert = builder.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Appends the add icon as the last child of the row. The icon has no tag, which is how
	 * onCreateContextMenu tells it from a thumbnail.
	 */
	private void AddImageTile(LinearLayout llo_profileimages) {
		ImageView profileAddImage = new ImageView(ActivityInstance);
		LayoutParams vp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		vp.gravity = Gravity.CENTER_VERTICAL;
		vp.rightMargin = 5;
		profileAddImage.setImageResource (R.drawable.add_icon);
		profileAddImage.setLayoutParams(vp);
		profileAddImage.setAdjustViewBounds (true);
		profileAddImage.setMaxHeight(100);
		llo_profileimages.addView (profileAddImage);
		profileAddImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showUploadInfoToast();
				// Shows the toast together with the source dialog; choosing or cancelling in the
				// dialog hides the toast.
				_UploadAlert.show(); 
			}
		});
	}
	
	/**
	 * Replaces the add icon at the end of the row with a thumbnail for f and records f in
	 * _PoiImages. Any exception is logged and the row is left as it was at that point.
	 */
	private void AddImage(Bitmap bmp, File f) {
		try {
			LinearLayout llo_profileimages = (LinearLayout) findViewById(R.id.llo_profileimages);
			// Assumes the last child is the add icon, which is true whenever this runs through the
			// add icon.
			llo_profileimages.removeViewAt (llo_profileimages.getChildCount()-1);
			
			ImageView profileImage = new ImageView (ActivityInstance);
			LayoutParams vp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			vp.rightMargin = 5;
			profileImage.setImageResource (R.drawable.noimage);
			profileImage.setLayoutParams(vp);
			profileImage.setAdjustViewBounds (true);
			profileImage.setMaxHeight(100);
			profileImage.setMinimumHeight(60);
			profileImage.setImageBitmap(bmp);
			// The tag marks the view as a thumbnail for the context menu; only its presence is
			// checked.
			profileImage.setTag(_PoiImages.size());
			_PoiImages.add(f);
			profileImage.setClickable(true);
			
			profileImage.setClickable(true);
			profileImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ImageView)v).showContextMenu();
				}
			});
			llo_profileimages.addView(profileImage);
			registerForContextMenu(profileImage);
			
			// Caps the row at three images: after the third add no add icon is appended, so no
			// further pick can start from this row until a thumbnail is removed.
			if(_PoiImages.size() < 3) {
				AddImageTile(llo_profileimages);
			} 
		} catch (Exception ex) { CommonBase.DebugLog(null, ex); }
	}
	
	/**
	 * Item id 0 is the "yes" entry. It removes the chosen thumbnail and its file at the same
	 * position.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == 0) {
        	if (_RemoveImage != null) {
    			LinearLayout llo_profileimages = (LinearLayout) findViewById(R.id.llo_profileimages);
    			// indexOfChild gives an int, so remove drops by position: thumbnail N matches list
    			// entry N because the add icon comes last.
    			_PoiImages.remove(llo_profileimages.indexOfChild(_RemoveImage));
    			llo_profileimages.removeView (_RemoveImage);
    			// Equal counts mean the row has no add icon. For example, with 3 thumbnails and no
    			// icon, removing one leaves 2 children and 2 files, so the icon comes back. With 2
    			// thumbnails plus the icon, removing one leaves 2 children and 1 file, so no icon
    			// is added.
    			if (llo_profileimages.getChildCount() == _PoiImages.size()) {
    				AddImageTile(llo_profileimages);
    			}
        	}
        	_RemoveImage = null;
        }
        return true;
    }

    /**
     * Builds the remove prompt only for tagged thumbnails, and remembers the view for
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        if (v.getTag() != null) {
	        _RemoveImage = v;
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        menu.setHeaderTitle(getResources().getString(R.string.alert_remove_picture_message));
	        menu.add(0, 0, 0, getResources().getString(R.string.yes));
	        menu.add(0, 1, 1, getResources().getString(R.string.no));
        }
    }
	
	
	/**
	 * Android calls this only the first time an id is shown and then reuses the dialog. The date
	 * branch is therefore chosen by the state at that first call.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	if (id == LOADINGDIALOG) {
			mLoadingDialog = new LoadingDialog (this);
			mLoadingDialog.setCancelable(true);
			dialog = mLoadingDialog;
    	} else if (id == DIALOG_ID_DATE) {
    		// No date yet: the picker opens on today, and today is also passed as the lower bound.
    		if (_Year == -1) {
    			Calendar minC = new GregorianCalendar();
    			RangedDatePickerDialog dateDialog = new RangedDatePickerDialog(CreatePoiNewEvent.this, mDateSetListener, minC.get(Calendar.YEAR), minC.get(Calendar.MONTH), minC.get(Calendar.DAY_OF_MONTH), minC, null);
    			dialog = dateDialog;
    			// "Delete" clears the shown date and resets the fields to -1, so Done reports the
    			// date error again.
    			dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
	    				((TTFTextView) findViewById(R.id.txv_date)).setText("");
	    				_Year = -1;
	    				_Month = -1;
	    				_Day = -1;
	    				dialog.cancel();
	    				dialog.dismiss();
    				}
    			});
    			// Passes the dialog itself as the click listener, so "Done" is handled by the
    			// dialog's own onClick.
    			dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.done), dateDialog);
    		} else {
    			Calendar minC = Calendar.getInstance();
    			// Deprecated Date getters: getYear counts from 1900, so 1900 is added to get the
    			// calendar year; getMonth is already 0-based.
    			minC.set(new Date().getYear() + 1900, new Date().getMonth(), new Date().getDate());
    			// _Month is stored 1-based and the picker wants 0-based, hence the minus 1; for
    			// example a stored 3 opens on the picker's month 2.
    			RangedDatePickerDialog dateDialog = new RangedDatePickerDialog(CreatePoiNewEvent.this, mDateSetListener, _Year, _Month-1, _Day, minC, null);
    			dialog = dateDialog;
    			dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				((TTFTextView) findViewById(R.id.txv_date)).setText("");
	    				_Year = -1;
	    				_Month = -1;
	    				_Day = -1;
	    				dialog.cancel();
	    				dialog.dismiss();
	    			}
	    		});
	    		dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.done), dateDialog);
    		}
    	} else if (id == DIALOG_ID_HOUR) {
    		// The picker opens on the stored time only when it is above 0, so a stored hour or
    		// minute of 0 opens on the current value instead. The last argument selects the
    		// 24-hour view.
    		TimePickerDialog tpd = new TimePickerDialog (CreatePoiNewEvent.this, new TimePickerDialog.OnTimeSetListener() {
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    				try {
	    				TextView txv_hour = (TTFTextView) findViewById(R.id.txv_hour);
	    				txv_hour.setText (String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
	    				
	    				// with 24h format
	    				Date d = new Date();
	    				d.setHours(hourOfDay);
	    				d.setMinutes(minute);
	    				d.setSeconds(0);
	    				
	    				// The formatted string is parsed again in the same default zone, so _Hour
	    				// and _Minute end up equal to the picked hourOfDay and minute.
	    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    				sdf.setTimeZone(TimeZone.getDefault());
	    				String dateString = sdf.format(d);
	    				 
	    				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    				Date utcTime = sdf.parse(dateString);
	    				_Hour = utcTime.getHours();
	    				_Minute = utcTime.getMinutes();
    				} catch(Exception ex) { }
    			}
    		}, (_Hour > 0 ? _Hour : new Date().getHours()), (_Minute > 0 ? _Minute : new Date().getMinutes()), true);
    		dialog = tpd;
    	} 
    	
        return dialog;
    }
	
	/**
	 * Stores the picked date with a 1-based month and shows it as dd.MM.yyyy. For example, day 5
	 * with picker month 2 sets _Month to 3 and shows "05.03." followed by the year.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			_Year = year;
			_Month = month+1;
			_Day = day;
			TextView txv_date = (TTFTextView) findViewById(R.id.txv_date);
			txv_date.setText(String.format("%02d", _Day) + "." + String.format("%02d", _Month) + "." + String.valueOf(_Year));
		}
	};
	
	/**
	 * Saves the edited bitmap from the effects SDK over _NewImage in the background, then adds a
	 * thumbnail for that file on the UI thread.
	 */
	public class AsyncHandleImage extends AsyncTask {
		@Override 
		protected Object doInBackground (Object... params) {
			Bitmap origin;
			try {
				origin = (Bitmap)params[0];
				// Overwrites the picked file, so the upload sends the edited image and not the
				// original.
				FileOutputStream fos = new FileOutputStream(_NewImage);
				origin.compress (CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (Exception e) {
				// Returning null makes onPostExecute skip the thumbnail; the file is then not
				// added to _PoiImages.
				origin = null;
				Log.e("Nearox -> Offers", "Error: " + e.getMessage());
			} 
			return origin;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			if (result == null) {
				return;
			}
			// AddImage registers the file in _PoiImages
			File newImage = _NewImage;
			// Taken and cleared before AddImage runs, so the next pick cannot reuse this
			// reference.
			_NewImage = null;
			// The thumbnail is always 80 by 60 whatever the source's shape; the full bitmap only
			// goes to the file.
			AddImage(Bitmap.createScaledBitmap((Bitmap) result, 80, 60, true), newImage);
		}
	}
	
	/**
	 * Posts the event and then its pictures. The result is the event identifier, or null on any
	 * failure.
	 */
	public class AsyncPostEvent extends AsyncTask {
		@Override 
		protected Object doInBackground (Object... params) {
			try {
				// Params arrive as name, location name, URL, year, 1-based month, day, hour,
				// minute. Name, URL and location name go to PostEvent in that order. Street, city,
				// country and coordinates come from the launching intent's extras. The picked day
				// and time are the device's; the start is sent in UTC, as the event's time is read.
				Calendar start = Calendar.getInstance();
				// Builds the start in the device zone with a 0-based month. For example, 14:30 on
				// a device at UTC+2 becomes 12:30 in the UTC calendar, and 22:00 on day 10 at
				// UTC-5 becomes 03:00 on day 11.
				start.set((Integer)params[3], (Integer)params[4] - 1, (Integer)params[5], (Integer)params[6], (Integer)params[7], 0);
				// Same instant read through a UTC calendar; the month is then shifted back to
				// 1-based for the API.
				Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utc.setTimeInMillis(start.getTimeInMillis());
				ArrayList<HashMap<String, Object>> eventResult = 
						NearoxApi.PostEvent (getIntent().getStringExtra ("street"), getIntent().getStringExtra ("city"), getIntent().getStringExtra ("country"), 
												getIntent().getStringExtra ("geo_lat"), getIntent().getStringExtra ("geo_lng"), CommonBase.DeviceLocale, 
												params[0].toString(), params[2].toString(), params[1].toString(), utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE));
	
				if(eventResult != null){
					// Only the first row of the result is read, and its "identifier" is the key
					// for every picture upload.
					HashMap<String, Object> event = eventResult.get(0);
					final String identifier = event.get("identifier").toString();
					
					// Each picture is sent twice under slot i: GetPhoto with false as "imagefull"
					// and with true as "image". An exception in any upload makes the task return
					// null, even though the event was posted.
					for(int i=0; i < _PoiImages.size(); i++){
						byte[] base64Post = ImageHelper.GetPhoto(_PoiImages.get(i), false);
						NearoxApi.PostProfileImage (identifier, "imagefull", String.valueOf(i), base64Post);
						
						base64Post = ImageHelper.GetPhoto(_PoiImages.get(i), true);
						NearoxApi.PostProfileImage (identifier, "image", String.valueOf(i), base64Post);
					}
					return identifier;
				}
			} catch (Exception e) {
				Log.e("Nearox -> Offers", "Error: " + e.getMessage());
			} 
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns null when the event was not posted: the screen then stays
			// open with an error.
			dismissProgressDialog();
			if (result == null) {
				CommonDialog dialog = new CommonDialog(CreatePoiNewEvent.this, getResources().getString(R.string.error), getResources().getString(R.string.register_server_error));
				dialog.SetButtons(null, null, new CommonDialogButton(CreatePoiNewEvent.this, DialogButton.OKAY, DialogButtonPosition.CENTER));
				dialog.Show();
				return;
			}
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Returns the current time minus the timestamp, in whole seconds, after the timestamp is
	 * shifted by the default zone's offset. For example, an offset of 3600000 ms with no daylight
	 * saving and a current time two hours after the timestamp gives 7200 - 3600 = 3600.
	 */
	public static long getSecondsDifference(Timestamp timeStamp) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// Determine UTC offset
		int offset = TimeZone.getDefault().getOffset(timeStamp.getTimestamp().getTime());
		// The daylight saving amount is taken off when the current moment, not the timestamp, is
		// in daylight time.
		if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
			offset = offset - TimeZone.getDefault().getDSTSavings();
		}
		
		// Integer division truncates both values to whole seconds before they are subtracted.
		long referenceSeconds = (timeStamp.getTimestamp().getTime() + offset) / 1000;
		long currentTimeSeconds = (calendar.getTimeInMillis()) / 1000;
		long differenceSeconds = currentTimeSeconds - referenceSeconds;

		return differenceSeconds;
	}
	
	
}
