/*
 * Shows the user's own wall posts in a pull-to-refresh list and lets them compose a new public
 * post with an optional image. Every load goes through LoadItems, which uses _Loading to refuse
 * overlapping loads and starts AsyncMyMessagesLoader. Its onPostExecute hands the list to the
 * adapter, restores the scroll position, clears _Loading and calls AutoRefresh, which keeps
 * polling every 30 seconds while the fragment is visible and idle. An image attachment moves
 * through this chain: the attachment dialog prepares temp files and starts the camera or a picker,
 * onActivityResult copies the result into CommonBase.NewUploadImage, HandleUploadByRadium runs it
 * through the photo-effects editor, and the resulting _PostImagePath is attached when the send
 * button hands the post to AppService. Long press or the context menu on the user's own posts
 * deletes them through AsyncDeleteMessage.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.fenvebex.activities.ChatPreviousImages;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.CropOption;
import com.fenvebex.common.CropOptionAdapter;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several handlers cast getActivity() to SlidingWrapper without checking its class (long press,
 * focus, send), so those paths require that host activity; the other paths check the class first.
 */
public class MyWall extends BaseFragment
{
	/**
	 * Root view inflated in onCreateView; every handler and async task finds its child views
	 * through it, so none of them may run before onCreateView.
	 */
	private View _View;
	/**
	 * Receives the whole list from AsyncMyMessagesLoader through setList and single removals from
	 * AsyncDeleteMessage.
	 */
	private PublicWallListAdapter _MyWallAdapter;
	/**
	 * Pull-to-refresh wrapper; list_main is the ListView inside it, and the footer, adapter and
	 * scroll and touch listeners are attached to that inner list.
	 */
	private PullToRefreshListView list_pull;
	private ListView list_main;
    private String _CurrentProximityFilter = null;
    /**
     * Location used by the last load, written by AsyncMyMessagesLoader and compared by
     * AsyncRefreshCheck to decide whether onShow must reload.
     */
    private Map _LoadedLocation = null;
    /**
     * Set as soon as the first LoadItems call starts a loader; while it is false,
     * AsyncRefreshCheck always asks for a load.
     */
    private boolean	_Loaded = false;
    /**
     * Guards against overlapping loads: set in LoadItems and again in onPreExecute, cleared at the
     * very end of onPostExecute. While true, scrolling down does not hide the controls and
     * AutoRefresh postpones itself.
     */
    private boolean	_Loading = false;
    /**
     * Set when a paging load returns no more entries than before; it stops scroll-triggered paging
     * until a pull-to-refresh or the refresh button clears it.
     */
    private boolean	_NoMore = false;
    /**
     * Toggled by onShow and onHide; AutoRefresh only loads while it is true.
     */
    private boolean _Visible = true;
    /**
     * True while the message field has focus or until a send attempt finishes; AutoRefresh waits
     * while the user is typing.
     */
    private boolean _Writing = false;
    /**
     * True while a delayed AutoRefresh callback is pending, so only one is ever queued at a time.
     */
    private boolean _Waiting = false;
    /**
     * Decides what the send button does: true clears the draft, false sends. The focus listener
     * and the text watcher keep it in line with whether the field is empty.
     */
    private boolean _CancelMode = false;
	/**
	 * First visible position seen by the previous onScroll call, used to tell the scroll
	 * direction.
	 */
	private int _LastVisiblePosition;
	/**
	 * Time in milliseconds of the last downward scroll; 0 means no scroll yet. AutoRefresh loads
	 * only once more than 3000 ms have passed since then.
	 */
	private long _LastScroll = 0;

	/**
	 * Replaced each time a view is created.
	 */
	private AlertDialog _ImageAttachmentAlert = null;

	/**
	 * Request codes passed to startActivityForResult on the host activity and matched in
	 * onActivityResult.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	private static final int ACTION_SELECT_PREVIOUS = 6;
	private static final int ACTION_DISPLAY_ATTACHMENT_IMAGE = 8;
	private static final int ACTION_CROP_NEW = 10;
	/**
	 * Distance from the end of the list at which scrolling loads the next page, and part of the
	 * minimum list size of WALLOFFSET * 2 + 5 = 7 rows.
	 */
	private static final int WALLOFFSET = 1;

	/**
	 * Static, so it is shared by every instance of this fragment. It is created when an attachment
	 * source is chosen, named as the crop output, and read back by the ACTION_CROP_NEW handler.
	 */
	private static File Attachment_Photo = null;
	/**
	 * Local path of the prepared attachment image; null means the next post has no image. Set
	 * after editing or cropping finishes, and cleared by sending, cancel or a tap on the
	 * attachment button.
	 */
	private String _PostImagePath = null;

    /**
     * Bound to the thread that constructs the fragment; AutoRefresh posts its delayed runnables
     * here and onDestroy removes them.
     */
    private final Handler handler = new Handler();
	
	/**
	 * Whether the input and filter boxes are shown; it keeps the fade animations from being
	 * started again while already in that state.
	 */
	private boolean _ControlsVisible = true;

	private HashMap<String, Object> _ContextMenuMessage = null;

	/**
	 * Every notification, whatever its code or data, triggers a full reload from the top.
	 */
	@Override
	public void NotifyMe(int Message, Bundle Data)
	{
		LoadItems(true, false);
	}
	
    /***********************************************************
     * HANDLE UPLOAD BY RADIUM
     ***********************************************************/
   private void HandleUploadByRadium()
   {
	   try
	   {
           // Opens the photo-effects editor on the image in CommonBase.NewUploadImage; both
           // callers check that the file exists first. On completion the edited bitmap overwrites
           // that file on a worker thread, its path moves to _PostImagePath, NewUploadImage is set
           // to null, and a thumbnail appears in the attachment button.
           R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();

           // The SDK is enabled with the keys from resources and its tabs are limited only while
           // CommonBase.PhotoeffectsInitialised is false; this method does not change that flag.
           if (!CommonBase.PhotoeffectsInitialised)
           {
	           sdk.enable( 
	        		   getActivity().getApplicationContext(),
	                   getActivity().getResources().getString(R.string.radiumkey),
	                   getResources().getString(R.string.playstorekey), 
	                   3000);
	           
	           String[] customTabs = new String[] {"filterpacks", "borderpacks", "textpacks", "drawpacks"};
	           sdk.setCustomTabs( customTabs );
           }
           
           // The angle comes from the file's orientation metadata and is applied to the scaled
           // bitmap, so for angle 90 the editor gets the image turned by 90 degrees with width and
           // height swapped.
           int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
           Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
           
           if (imageBitmap != null &&
        		   angle != 0)
        	{
        		Matrix mat = new Matrix();
        		mat.postRotate(angle);
        		// createBitmap returns a new bitmap, so the unrotated one is recycled and the
        		// reference is replaced.
        		Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
        		imageBitmap.recycle();
        		imageBitmap = correctBmp;
        	}
           
           sdk.launchPhotoEffects( getActivity().getApplicationContext(), imageBitmap, true, new R1PhotoEffectsSDK.PhotoEffectsListener()
        	{
				@Override
				public void onEffectsComplete(final Bitmap output)
				{
				    // A null output saves nothing and leaves any earlier attachment unchanged.
				    if (output != null)
				    {
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
							((SlidingWrapper)getActivity()).ShowProgressBar();

					    try
					    {
							// JPEG compression and file writing run off the UI thread; the
							// progress bar shown above is hidden by the UI-thread step after the
							// thumbnail is set.
							new Thread( new Runnable()
					        {
								@Override
								public void run()
								{
									try
					            	{
			        	            	FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
			        	            	output.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			        	            	fos.close();
			        	            	
			        	            	// The path is captured before NewUploadImage is cleared,
			        	            	// so the thumbnail step and the send button both use
			        	            	// _PostImagePath from here on.
			        	            	_PostImagePath = CommonBase.NewUploadImage.getAbsolutePath();
			        	            	CommonBase.NewUploadImage = null;
			        	            	
								        getActivity().runOnUiThread(new Runnable() 
										{
											public void run() 
											{
												BitmapFactory.Options opts = new BitmapFactory.Options();
								        		opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, 48, 48);
												
							  	            	ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
							  	            	// Decodes the saved file into the attachment button
							  	            	// as a preview of what will be posted.
							  	            	imv_attachment.setImageBitmap(BitmapFactory.decodeFile(_PostImagePath, opts));
							  	            	
							  	            	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
							  	            		((SlidingWrapper)getActivity()).HideProgressBar();
											} 
								        });	
					            	}
									catch (Exception ex)
									{
										CommonBase.DebugLog(null, ex);
									}
					            }
								
							}).start();
					    }
					    catch (Exception ex)
					    {
					    	CommonBase.DebugLog("Picture", ex);
					    }
				    }
				}

				// Cancelling leaves NewUploadImage and _PostImagePath as they were, so nothing new
				// gets attached.
				@Override
				public void onEffectsCanceled()
				{
				}
           });
	   }
	   catch (Exception ex)
	   {
		   CommonBase.DebugLog("HandleImageByRadium", ex);
	   }
	   
   }
   
	/**
	 * Schedules one reload 30 seconds later; while _Waiting is true a second call queues nothing.
	 * When the timer fires and the user is typing, a load is running, the fragment is hidden or
	 * the app is not in front, or the list was scrolled down within the last 3000 ms, it
	 * reschedules itself instead, so polling goes on in 30 second steps. Each finished load calls
	 * it again from onPostExecute.
	 */
	private void AutoRefresh()
	{
		try
		{
			if (!_Waiting)
			{
				_Waiting = true;
				
		        handler.postDelayed(new Runnable() 
		        {
		            public void run() 
		            {
		            	// Cleared first so the retry call in the else branch can queue a new
		            	// callback.
		            	_Waiting = false;
		            	
			            // Example: last downward scroll at 10000 ms and the check at 12000 ms
			            // gives 2000, which is not over 3000, so the load waits for another 30
			            // second round.
			            if (!_Writing &&
					        !_Loading &&
					         _Visible &&
					        CommonBase.IsAppRunningAndInFront(getActivity()) &&
					        (_LastScroll == 0 || ((new Date().getTime()) - _LastScroll) > 3000))
			            	
						 {
							getActivity().runOnUiThread(new Runnable() 
							{
						        public void run() 
						        {
							        // Reset and Refresh both true: the loader asks for about as
							        // many entries as are already shown and does not jump to the
							        // top, so a background poll keeps the user's place.
							        LoadItems(true, true);
						        } 
						    });
						 }
			            else
			            	AutoRefresh(); //Try again later
						 
		            } 
		        }, 30000); 
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	   
	
	/**
	 * Starts an AsyncMyMessagesLoader unless one is already running; a call made during a load is
	 * dropped, not queued. Reset reloads from the top, while false pages on after the last entry;
	 * Refresh marks a background poll. _Loaded is set here, so AsyncRefreshCheck stops forcing the
	 * first load.
	 */
	private void LoadItems(boolean Reset, boolean Refresh)
	{
		try
		{
			if (!_Loading)
			{
				_Loading = true;
				_Loaded = true;
				
				CommonBase.DebugLog("Nearox -> Chat", "LoadItems");
	            AsyncMyMessagesLoader loader = new AsyncMyMessagesLoader();
	            // Arguments are in the order the loader reads them: reset, next-job flag, refresh.
	            loader.execute(Reset, false, Refresh);
			}
            
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}

    /***********************************************************
     * GET PHOTO
     ***********************************************************/
	private Bitmap decodeFile(File f) 
    {
    	// Decodes f with a power-of-two sample size chosen to bring the longer side near 1200
    	// pixels when the height is over 1200, or near 960 when only the width is over 960;
    	// smaller images decode at full size. An IOException is logged and gives null.
    	Bitmap b = null;
    	
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions into o, without allocating pixels.
        o.inJustDecodeBounds = true;

        try
        {        	
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();
	
	        int scale = 1;
	        // Example: height 3264 and width 2448 give 1200 / 3264 ≈ 0.368, log base 0.5 ≈ 1.44,
	        // rounded to 1, so scale 2 and 1632 by 1224. Because the exponent is rounded, the
	        // result can stay above the limit, as here.
	        if (o.outHeight > 1200)
	        	scale = (int)Math.pow(2, (int) Math.round(Math.log(1200 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        else
	        	if (o.outWidth > 960)
	        	scale = (int)Math.pow(2, (int) Math.round(Math.log(960 / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        
	        // A fresh stream is opened because the bounds pass consumed the first one.
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();
        }
        catch (IOException e)
        {
           	CommonBase.DebugLog("Chat", "decodeFile", e);
		}
        
        return b;
    }
    
    /**
     * Returns the photo downsampled by decodeFile, turned according to its EXIF orientation and
     * compressed to JPEG at quality 80. Any exception, including one from a null bitmap, is logged
     * twice and gives null.
     */
    private byte[] GetPhoto(File PictureFile)
    {
    	byte[] picData = null;
    	
    	try
    	{
	            
            ExifInterface exif = new ExifInterface(PictureFile.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            
            int rotate = 0;

            //The cases fall through, adding up the rotation
            switch (exifOrientation)
            {
                // ROTATE_90 falls through all three cases to -270, the same as 90 degrees
                // clockwise; ROTATE_180 gives -180; ROTATE_270 gives -90; any other value leaves
                // 0.
                case ExifInterface.ORIENTATION_ROTATE_90: rotate -= 90;
                case ExifInterface.ORIENTATION_ROTATE_180: rotate -= 90;
                case ExifInterface.ORIENTATION_ROTATE_270: rotate -= 90;
                                break;
            }
            
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			
			Bitmap pic = decodeFile(PictureFile);
			
			// Getting width & height of the given image.
			int w = pic.getWidth();
			int h = pic.getHeight();
			// Setting post rotate by the EXIF orientation
			Matrix mtx = new Matrix();
			mtx.postRotate(rotate);
			// Rotating Bitmap
			Bitmap rotatedBMP = Bitmap.createBitmap(pic, 0, 0, w, h, mtx, true);

	        // Save Bitmap (full size)
			ByteArrayOutputStream outFull = new ByteArrayOutputStream();
	        rotatedBMP.compress(Bitmap.CompressFormat.JPEG,80,outFull);
	        outFull.flush();
	        // The compressed bytes, not the bitmap, are the result.
	        picData = outFull.toByteArray();
	        outFull.close();
    	}
	    catch(Exception ex)
	    {
    		CommonBase.DebugLog(null, ex);
	       	CommonBase.DebugLog("Chat", "GetPhoto", ex);
	    }
	    
    	return picData;
    }
        
    /**
     * Inserts an empty row into external images and writes the bitmap into it as lossless PNG;
     * returns the new content Uri, or null when the insert or the write throws.
     */
    private Uri SaveToMediaStore(Bitmap bitmap)
    {
        Uri uri = null;
        try
        {
            uri = _View.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            OutputStream outStream = _View.getContext().getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        }
        catch(Exception ex)
        {
    		CommonBase.DebugLog(null, ex);
    		uri = null;
        }
        
        return uri;
    }
    
    /***********************************************************
     * DO CROP
     ***********************************************************/
	private void doCrop(final Uri FileToCrop)
	{
		// Looks for activities that handle the crop action for images. With none it does nothing;
		// with one it starts it directly; with several it lets the user pick one from a dialog.
		// Each request uses ACTION_CROP_NEW, the code onActivityResult matches for crop results.
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		// The query runs on the intent with only action and type, before the data Uri and extras
		// are added.
		List<ResolveInfo> list = _View.getContext().getPackageManager().queryIntentActivities( intent, 0);

		int size = list.size();

		if ( size != 0)
		{
        	intent.setData(FileToCrop);

			// Asks for a 320 by 400 result at aspect 4:5 (320 / 400 = 0.8 = 4 / 5), scaled, with
			// the bitmap in the result extras, and names Attachment_Photo as the output the
			// ACTION_CROP_NEW handler reads back.
			intent.putExtra("outputX", 320);
			intent.putExtra("outputY", 400);
			intent.putExtra("aspectX", 4);
			intent.putExtra("aspectY", 5);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Attachment_Photo));

			if (size == 1)
			{
				// A copy pinned to the single handler's component, so no system chooser appears.
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);
				i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

				getActivity().startActivityForResult(i, ACTION_CROP_NEW);
			}
			else
			{
				for (ResolveInfo res : list)
				{
					final CropOption co = new CropOption();
					co.title 	= _View.getContext().getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
					co.icon 	= _View.getContext().getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
					// Each option gets its own copy of the intent so that setting the component
					// does not affect the other options.
					co.appIntent= new Intent(intent);
					co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(_View.getContext().getApplicationContext(), cropOptions);

				AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
				builder.setTitle("Choose Crop App");
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) {
						getActivity().startActivityForResult( cropOptions.get(item).appIntent, ACTION_CROP_NEW);
					}
				});

				// Cancelling the chooser deletes the content at FileToCrop through the content
				// resolver.
				builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if (FileToCrop != null)
							_View.getContext().getContentResolver().delete(FileToCrop, null, null );
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
    /***********************************************************
     * --> onActivityResult
     ***********************************************************/
	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
         // Dispatches on the request code; each branch handles only its own result, and an
         // exception from any of them is caught and logged at the end.
         try
         {
	         switch ( requestCode )
	         {
		         // A camera result can carry a bitmap in the "data" extra with no Uri, a Uri that
		         // resolves to a file path through the DATA column, or a Uri with no cursor; each
		         // case ends as the file CommonBase.NewUploadImage. With a null intent nothing is
		         // copied, and the editor opens only if that file already exists.
		         case ACTION_TAKE_PICTURE:
		         {
		        	 if (resultCode == Activity.RESULT_OK)
		        	 {
		        		 if (data != null)
		        		 {
			        		 Uri uri = data.getData();
	
				        	 if (uri == null)
				        	 {
				        		// The extra bitmap is written as PNG over NewUploadImage and
				        		// recycled once written.
				        		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				        		
					        	FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
					        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);        	
					        	
					        	fos.close();
					        	bitmap.recycle();
				        	 }
				        	 else
				        	 {
				        		 Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
							        
		 						// Without a cursor the Uri path is copied only when the target
		 						// file is missing, so an image already written there is kept.
		 						if (cursor == null)
		 						{
		 							//Is already on disk on the chosen location
		 							if (CommonBase.NewUploadImage == null || !CommonBase.NewUploadImage.exists())
		 								CommonBase.CopyFile(new File(uri.getPath()), CommonBase.NewUploadImage);
		 						}
		 						else
		 						{
		 							cursor.moveToFirst();
	
		 							String imageFilePath = cursor.getString(0);
		 							cursor.close();
	
		 							CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
								 }
				        	 }
		        		 }
	        	
		        		 CommonBase.DisableWarmstartDetection = true;

		        		 CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - calling crop");

		        		 // The effects editor opens only when a file really exists at
		        		 // NewUploadImage.
		        		 if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
		        			 HandleUploadByRadium();
		        	 }
		             break;
		         }
		         case ACTION_SELECT_PICTURE:
		         {
		        	 if (resultCode == Activity.RESULT_OK)
		        	 {
					    if (data != null)
					    {
					        Uri _uri = data.getData();

					        if (_uri != null)
					        {
								// A DATA path is only available when the resolver returns a
								// cursor; otherwise imageFilePath stays null.
								Cursor cursor = getActivity().getContentResolver().query(_uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					 			String imageFilePath = null;
					 			if (cursor != null)
					 			{
					 				cursor.moveToFirst();
					 				imageFilePath = cursor.getString(0);
					 				cursor.close();
					 			}
					 			
					 			// Uris with this gallery authority are rewritten to the other
					 			// authority before anything is read from them.
					 			if (_uri.toString().startsWith("content://com.android.gallery3d.provider"))
					 				_uri = Uri.parse(_uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
					        	
					 			// For these gallery providers, or without a DATA path, the content is
					 			// streamed through the resolver; for all others the file at the DATA
					 			// path is copied.
					 			if (imageFilePath == null || _uri.toString().startsWith("content://com.google.android.gallery3d") ||
									(_uri.toString().startsWith("content://com.sec.android.gallery3d")))
								{
		
							        try
							        {
								        InputStream is;
                    	
										if (imageFilePath == null || _uri.toString().startsWith("content://com.google.android.gallery3d") ||
											(_uri.toString().startsWith("content://com.sec.android.gallery3d")))
											is = getActivity().getContentResolver().openInputStream(_uri);
										else
                    						is = new URL(_uri.toString()).openStream();
                    	
										// Copies the streamed content into NewUploadImage; a
										// failure is only logged, so the existence check below
										// decides whether the editor opens.
										OutputStream os = new FileOutputStream(CommonBase.NewUploadImage);
								   
										CommonBase.CopyStream(is, os);
                    	
										os.close();
							        }
							        catch(Exception ex)
							        {
							            CommonBase.DebugLog("RegisterDemo", ex);
							        }
								}
					 			else
					 			{
		 							// Plain file copy from the DATA path for all other providers.
		 							CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
					 			}
					        }
					    }

				        CommonBase.DisableWarmstartDetection = true;
			        	
				        if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
		        			HandleUploadByRadium();
		        	 }
		             break;
		         }
		         case ACTION_CROP_NEW:
		         {
		        	 // A fresh temp file replaces NewUploadImage before the result code is
		        	 // checked, so even a cancelled crop resets it.
		        	 CommonBase.NewUploadImage = CommonBase.GetTempFile();
		        	 
		        	 if (resultCode == Activity.RESULT_OK)
		        	 {
			        	 // Read on the UI thread; the worker thread below only takes the bitmap
			        	 // out of this bundle.
			        	 Bundle extras = data.getExtras();
			        	 
			        	 if (extras != null)
			        	 {
		  					new Thread(new Runnable()
		  					{
								@Override
								public void run()
								{
									try
									{
							            //Gets the created bitmap
				        	 			Bitmap photoBitmap = (Bitmap)extras.getParcelable("data");
			
				        	 			//The uncropped one, if it could be loaded
					            		Bitmap photoBitmapOriginalv2 = BitmapFactory.decodeFile(Attachment_Photo.getPath(),null);
			
					            		// Prefers the full image decoded from Attachment_Photo and
					            		// falls back to the cropped bitmap from the extras when
					            		// that file cannot be decoded.
					            		Bitmap photoBitmapOriginal;
				        	 			 
					            		if (photoBitmapOriginalv2 != null)
					            			photoBitmapOriginal = photoBitmapOriginalv2;
					            		else
					            			photoBitmapOriginal = photoBitmap;

					            		CommonBase.DebugLog("Chat", "Post Message Image Size: " + String.valueOf(photoBitmapOriginal.getWidth()) + "/" + String.valueOf(photoBitmapOriginal.getHeight()));
			        	 			 
	  	  				            	// Saved as JPEG at quality 100; the path then moves to
	  	  				            	// _PostImagePath and NewUploadImage is set to null, as in
	  	  				            	// HandleUploadByRadium.
	  	  				            	FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
	  	  				            	photoBitmapOriginal.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	  	  				            	fos.close();
  				            	
	  	  				            	_PostImagePath = CommonBase.NewUploadImage.getAbsolutePath();
	  	  				            	CommonBase.NewUploadImage = null;
  				            	
	  		  				        // The thumbnail is decoded from the saved file, so it does not
	  		  				        // depend on the bitmaps recycled below.
	  		  				        getActivity().runOnUiThread(new Runnable() 
	  		  				    	{
	  		  				            public void run()
	  		  				            {
  	  	  				            		BitmapFactory.Options opts = new BitmapFactory.Options();
  	  	  				            		opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, 48, 48);
  	  	      		
  	  	  				            		ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
  	  				                	
  	  	  				            		imv_attachment.setImageBitmap(BitmapFactory.decodeFile(_PostImagePath, opts));
	  		  				            }
	  		  				    	});	  				            	
	  		  				            	
	  		  			            // All three references are recycled once the UI step is
	  		  			            // posted; photoBitmapOriginal is always one of the other two
	  		  			            // bitmaps.
	  		  			            if (photoBitmapOriginalv2 != null)
	  		  			            {
	  		  			            	photoBitmapOriginalv2.recycle();
	  		  			            	photoBitmapOriginalv2 = null;
	  		  			            }
	  		  			            
	  		  			            if (photoBitmap != null)
	  		  			            {
	  		  			            	photoBitmap.recycle();
	  		  			            	photoBitmap = null;
	  		  			            }
	  		  			            
	  		  			            if (photoBitmapOriginal != null)
	  		  			            {
	  		  			            	photoBitmapOriginal.recycle();
	  		  			            	photoBitmapOriginal = null;
	  		  			            }
									}
									catch (Exception ex)
									{
										CommonBase.DebugLog(null, ex);
									}
								}
		  					}).start();			        	 	
			        	 }
		        	 }
		        	 else
		       		 if (resultCode == 88)
		       			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.picture_upload_error), Toast.LENGTH_LONG).show();
		       	 
		             break;
		         }
		        case ACTION_DISPLAY_ATTACHMENT_IMAGE:
			    {
		        	 //The picture has expired, so reload the list
		        	 if (resultCode == 9)
		        	 {
		        		 try
		        		 {
		        			 // The reload runs asynchronously, so the notice dialog appears before
		        			 // the new list arrives.
		        			 LoadItems(true, false);
		        			 
		        			 AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
		        			 builder.setTitle(getResources().getString(R.string.picture_expired_title));
		        			 builder.setMessage(getResources().getString(R.string.picture_expired));
		        			 builder.setNegativeButton(getResources().getString(R.string.ok), null);
		        			 builder.setCancelable(true);
		        			 builder.create().show();
		        		 }
		        		 catch (Exception ex)
		        		 {
		        			 CommonBase.DebugLog("Chat", "onActivityResult", ex);
		        		 }
		        	 }

		             break;
			    }
	         }
         }
         catch(Exception ex)
         {
        	 CommonBase.DebugLog("Chat", "onActivityResult", ex);
         }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			// Adds yes and no items only when the long-pressed row was posted by the signed-in
			// profile; for other rows or views the menu stays empty. Item id 0 is yes, the id
			// onContextItemSelected treats as delete.
			if (v.getId() == R.id.lst_messages)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				// Each row view carries its PublicWallListViewHolder as its tag; the holder's
				// Message gives the sender and identifier.
				PublicWallListViewHolder cv = (PublicWallListViewHolder)info.targetView.getTag();

				if (cv.Message.sender_id.equals(CommonBase.MyProfile.identifier))
				{
					menu.setHeaderTitle(getResources().getString(R.string.should_delete_msg));
					menu.add(0, 0, 0, getResources().getString(R.string.yes));     
					menu.add(0, 1, 1, getResources().getString(R.string.no));
				}
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
		}
	}
	
	
	/**
	 * Returns true for any item, so the selection is always consumed; only id 0 starts a
	 * background deletion of the row's message.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			PublicWallListViewHolder cv = (PublicWallListViewHolder)info.targetView.getTag();
			
			if (item.getItemId() == 0)
			{
				//Delete
				String identifier = cv.Message.identifier;
				
				AsyncDeleteMessage deleter = new AsyncDeleteMessage();
				deleter.execute(identifier);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
		}
		
		return true;
	}
	
	/**
	 * Rounds to the nearest pixel: 10 dips at density 1.5 give 15 + 0.5 = 15.5, cut to 15; at
	 * density 2.625 they give 26.25 + 0.5, cut to 26.
	 */
	private int dipsToPixels(int dips)
	{
		final float scale = getResources().getDisplayMetrics().density;

		return (int) (dips * scale + 0.5f);
	}
	
	 /**
	  * The view's layout params must be MarginLayoutParams; requestLayout makes the new bottom
	  * margin take effect.
	  */
	 private void setBottomMargin(View view, int bottomMarginInDips) {
	        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
	        layoutParams.bottomMargin = dipsToPixels(bottomMarginInDips);
	        view.requestLayout();
	    }

	 /**
	  * Fades the input and filter boxes out over 500 ms and sets them GONE only when the fade
	  * ends, so they keep their space during it; both views share one Animation object and its
	  * listener.
	  */
	 private void AnimateControlsHide()
	 {
		 //Animate the edit controls region
		 
		 Animation fadeOut = new AlphaAnimation(1, 0);
		 fadeOut.setDuration(500);

		 fadeOut.setAnimationListener(new Animation.AnimationListener() {

			 @Override
			 public void onAnimationStart(Animation arg0) {
			 }

			 @Override
			 public void onAnimationRepeat(Animation arg0) {
			 }

			 @Override
			 public void onAnimationEnd(Animation arg0) 
			 {
				_View.findViewById(R.id.flo_inputbox).setVisibility(View.GONE);
				_View.findViewById(R.id.flo_filterbox).setVisibility(View.GONE);
			 }

		 });

		 _View.findViewById(R.id.flo_inputbox).setAnimation(fadeOut);
		 _View.findViewById(R.id.flo_filterbox).setAnimation(fadeOut);
		 
		 _View.findViewById(R.id.flo_inputbox).startAnimation(fadeOut);
		 _View.findViewById(R.id.flo_filterbox).startAnimation(fadeOut);
	 }
	 
	 /**
	  * The reverse of AnimateControlsHide: the boxes become VISIBLE as the 500 ms fade-in starts,
	  * so the fade can be seen.
	  */
	 private void AnimateControlsShow()
	 {
		//Animate the edit controls region
		 
		 Animation fadeIn = new AlphaAnimation(0, 1);
		 fadeIn.setDuration(500);

		 fadeIn.setAnimationListener(new Animation.AnimationListener() {

			 @Override
			 public void onAnimationStart(Animation arg0) {
				_View.findViewById(R.id.flo_inputbox).setVisibility(View.VISIBLE);
				_View.findViewById(R.id.flo_filterbox).setVisibility(View.VISIBLE);
			 }

			 @Override
			 public void onAnimationRepeat(Animation arg0) {
			 }

			 @Override
			 public void onAnimationEnd(Animation arg0) 
			 {
			 }

		 });

		 _View.findViewById(R.id.flo_inputbox).setAnimation(fadeIn);
		 _View.findViewById(R.id.flo_filterbox).setAnimation(fadeIn);
		 
		 _View.findViewById(R.id.flo_inputbox).startAnimation(fadeIn);
		 _View.findViewById(R.id.flo_filterbox).startAnimation(fadeIn);
	 }

	/**
	 * Inflates the layout and wires every listener, so all other code that reads _View or
	 * list_main depends on this having run. It builds the attachment dialog, the navigation
	 * buttons, the list with its footer, and the message field with its send button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.mywall, container, false);
		
        //Initialize alert for setting image
        String attachment_image_menu_items[] = {getResources().getString(R.string.setting_picture_take),
        										getResources().getString(R.string.setting_picture_choose)};
		
        // The order of the items above sets the switch cases below: index 0 takes a picture, index
        // 1 picks an existing one.
        AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
        builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
        builder.setItems(attachment_image_menu_items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                switch(item)
                {
                    // Prepares two temp files, Attachment_Photo and the fixed-name NewUploadImage,
                    // and makes both writable for all users. If NewUploadImage cannot be created,
                    // an alert appears and the camera is not started.
                    case 0:
                    {
                        //general temp file (full image)
				    	Attachment_Photo = CommonBase.GetTempFile();
        		    	Attachment_Photo.setWritable(true, false);

				    	//for taking and cropping
        				CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
        		    	if (CommonBase.NewUploadImage != null)
        		    		CommonBase.NewUploadImage.setWritable(true, false);
			            
			            //Use the camera
						Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        if (CommonBase.NewUploadImage == null)
                        {
                        	new AlertDialog.Builder(_View.getContext()).setMessage(_View.getContext().getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create().show();
                        }
                        else
			        		getActivity().startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
                        
		                break;
                    }
                    case 1:
                    {
                        //general temp file (full image)
				    	Attachment_Photo = CommonBase.GetTempFile();
        		    	Attachment_Photo.setWritable(true, false);

				    	//for taking and cropping
        				CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
        		    	if (CommonBase.NewUploadImage != null)
        		    		CommonBase.NewUploadImage.setWritable(true, false);
        		    	
        		    	if (CommonBase.NewUploadImage == null)
        		    	{
        		    		new AlertDialog.Builder(_View.getContext()).setMessage(_View.getContext().getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create().show();
        		    	}
        		    	else
        		    	{
                            // A system chooser for any image content; the result comes back as
                            // ACTION_SELECT_PICTURE.
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);

			        		getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTION_SELECT_PICTURE);
        		    	}
                        break;
                    }
                    case 2:
                    {
                        //Send a previously received picture
		                 Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class); 
		                 
					 	 getActivity().startActivityForResult(intent, ACTION_SELECT_PREVIOUS);                        
						 
                        break;
                    }
                }
                // The dialog closes after any choice, including one that only showed the failure
                // alert.
                dialog.cancel();
            }
        });

        // Built once for each created view and shown from the attachment button.
        _ImageAttachmentAlert = builder.create();

        //Attachment image
        ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
        // Works as a toggle: with no attachment it opens the source dialog; with one it drops the
        // path and restores the default icon, leaving the file on disk.
        imv_attachment.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				try
				{
					if (_PostImagePath == null)
						_ImageAttachmentAlert.show();
					else
					{
						ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
						imv_attachment.setImageResource(R.drawable.header_button_new);
						
						_PostImagePath = null;
					}
				} 
				catch (Exception ex)
				{
	       			CommonBase.DebugLog("PublicWall", ex);
				}
			}
        });
        
		FrameLayout flo_publicwall = (FrameLayout)_View.findViewById(R.id.flo_publicwall);
		// The navigation boxes ask the sliding host to load other content; they do nothing under
		// any other activity.
		flo_publicwall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
					((SlidingWrapper)getActivity()).LoadContent("PublicWall"); 
			}
		});
	
		FrameLayout flo_channelselect = (FrameLayout)_View.findViewById(R.id.flo_channelselect);
		flo_channelselect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{  
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
					((SlidingWrapper)getActivity()).LoadContent("PublicWallChannels", false, true, null, null); 
			}
		});
	
		FrameLayout flo_myposts = (FrameLayout)_View.findViewById(R.id.flo_myposts);
		flo_myposts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{  
				//We are already on MyWall 
			}
		});
		
        
        
		// Attached to the list only after the footer is added below.
		_MyWallAdapter 	= new PublicWallListAdapter(getActivity(), _View.getContext());
        
        list_pull 	= (PullToRefreshListView)_View.findViewById(R.id.lst_messages);
        list_pull.setShowIndicator(false);
        list_main = list_pull.getRefreshableView();
        // Any touch on the list hides the keyboard; returning false lets scrolling and clicks go
        // on as usual.
        list_main.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
		        InputMethodManager imm = (InputMethodManager)_View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				return false;
			}
		});
        list_main.setClickable(true);
        list_pull.setClickable(true);
    	
        list_main.setDivider(null);
        list_main.setDividerHeight(0);
        
	    // Clears the shared cache so the next load has no earlier entries, no offset and no scroll
	    // reference; resetting _NoMore turns paging back on.
	    list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() 
	    {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) 
				{
				   //Reload
				   _NoMore = false;
				   CommonBase.MyWallMessages = null;
				   LoadItems(true, false);
				}
     });

        // For the user's own posts shows a delete confirmation that carries the message identifier
        // in TagObject, and returns true to consume the press; other rows, and rows without a tag,
        // return false.
        list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
    	    @Override
    	    public boolean onItemLongClick(
    	            AdapterView<?> parentView, View childView, int position, long id)
    	    {
    	    	try
				{
    	    		if (childView.getTag() != null)
					{
	    	    		PublicWallListViewHolder holder = (PublicWallListViewHolder)childView.getTag();
						
						if (holder.Message.sender_id.equals(CommonBase.MyProfile.identifier))
						{
							FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
					        CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.delete), 0, getActivity().getResources().getString(R.string.should_delete_msg), true, 0);
					        d1.TagObject = holder.Message.identifier;

					        d1.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
	    					
						        @Override
						        public void onClicked(DialogFragment d)
						        {
						        	d.dismiss();

					    	        AsyncDeleteMessage deleter = new AsyncDeleteMessage();
					    	        // The identifier comes from the dialog's TagObject, set when
					    	        // the dialog was built.
					    	        deleter.execute(((CommonDialogFragment)d).TagObject.toString());
						        }
					        });
					        
					        d1.show(fm, "fragment_common");
					        
							return true;
						}
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("PublicWallComments", ex);
				}

		   	    return false;
    		}
        });

        list_main.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// totalItemCount includes the footer. Example: 20 rows, first visible 12 and 7
				// visible give 19 >= 20 - 1, so the next page loads; lists of fewer than 7 rows
				// never page from scrolling.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount - WALLOFFSET) &&
					totalItemCount >= ((WALLOFFSET * 2) + 5))
		        {
	                if (!_Loading &&
	                	!_NoMore)
	                	
	                	LoadItems(false, false);
		        }
				
				// Near the top of the list the new-messages banner is no longer needed and is
				// hidden.
				if (firstVisibleItem <= 3)
				{
					FrameLayout flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
					flo_newmessages.setVisibility(View.GONE);
				}
				
				int currentFirstVisPos = view.getFirstVisiblePosition();
				 
				// A larger first position than last time means a downward scroll: it records the
				// time for AutoRefresh and hides the controls unless a load is running. A smaller
				// one shows them again, and an equal one changes nothing.
				if (currentFirstVisPos > _LastVisiblePosition) 
				{
			    	_LastScroll = new Date().getTime();
				    
					if (_ControlsVisible &&
						!_Loading)
					{
						AnimateControlsHide();
						AnimateControlsHide();
						_ControlsVisible = false;
					}
				}
				
				if (currentFirstVisPos < _LastVisiblePosition &&
					!_ControlsVisible) 
				{
					AnimateControlsShow();
					AnimateControlsShow();
					_ControlsVisible = true;
				} 
				
				// Stored last so the next call compares against this one.
				_LastVisiblePosition = currentFirstVisPos;
			}
        });

		FrameLayout flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
		// Tapping the banner jumps back to the newest entries at the top.
		flo_newmessages.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				list_main.setSelectionFromTop(0,0);
			}
		});
	
		// A footer row 30 display units high that always shows the loading-more text; it is added
		// before setAdapter, the order older platform versions require for footers.
		FrameLayout flo_footer = new FrameLayout (_View.getContext());
		flo_footer.setId(8888);
		flo_footer.setVisibility(View.VISIBLE);
        
		ListView.LayoutParams llp_flo_footer = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30));
        flo_footer.setLayoutParams(llp_flo_footer);        	

        FrameLayout.LayoutParams llp_txv_footer = new FrameLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30));
        llp_txv_footer.gravity = Gravity.CENTER;
        
        TextView txv_footer = new TTFTextView(_View.getContext());
        txv_footer.setGravity(Gravity.CENTER);
		txv_footer.setTextColor(Color.parseColor("#000000"));
        txv_footer.setText(R.string.table_footer_loading_more_activities);
        txv_footer.setLayoutParams(llp_txv_footer);
        txv_footer.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
        flo_footer.addView(txv_footer);
        list_main.addFooterView(flo_footer);	
	    
    	list_main.setAdapter(_MyWallAdapter);
		
		//Edit-Field
		EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
		
		etx_message.setOnEditorActionListener(new DoneOnEditorActionListener());
		// Gaining focus sets _Writing, which pauses auto refresh. On the first focus ever, the
		// preference defaults to true, so an info dialog appears and the button switches to cancel
		// after OK; later it switches to cancel only when the field is empty. Losing focus clears
		// _Writing and shows the send label, but leaves _CancelMode unchanged.
		etx_message.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) 
		        {
		        	if (hasFocus)
		        	{
		        		_Writing = true;
		        		
		        		//Show the welcome dialog
		        		if (CommonBase.AppSettings.getBoolean("nearoxFirstWallPost", true))
		        		{
	    	        		// The flag is stored before the dialog shows, so the info appears only
	    	        		// once; commit writes it synchronously.
	    	        		SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	    	        		editor.putBoolean("nearoxFirstWallPost", false);
	    	        		editor.commit();

	    					FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
	    			        CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.news), 0, getActivity().getResources().getString(R.string.public_wall_text_info), false, true, 0);
	    			        d1.setOnButtonOkListener(new CommonDialogFragment.ButtonListener() 
	    			        {
	    					
	    					        @Override
	    					        public void onClicked(DialogFragment d) 
	    					        {
	    					        	d.dismiss();
	    					        	
	    								_CancelMode = true;
	    								
		    					    	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
		    					    	txv_send.setText(getResources().getString(R.string.cancel));
		    					        
	    						        EditText etx_message = (EditText)_View.findViewById(R.id.etx_message);
	    						        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    						        mgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);	    						        
	    					        }
	    			        });
	    			        d1.show(fm, "fragment_common");
		        		}
		        		else
		        		{
		        		
			        		//If Edit-Field is not filled, change the Button-Text
			        		
							if (((TTFEditText)v).getText() == null ||
									((TTFEditText)v).getText().toString().equals(""))
							{
								_CancelMode = true;
								
						    	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
						    	txv_send.setText(getResources().getString(R.string.cancel));
							}
							else
								_CancelMode = false;
							
					        EditText etx_message = (EditText)_View.findViewById(R.id.etx_message);
					        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					        mgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);
		        		}
		        	}
		        	else
		        	{
		        		_Writing = false;
		        		
				    	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
				    	txv_send.setText(getResources().getString(R.string.send));
		        	}
		        }
		});
		
		// Keeps the button in step with the content after every edit: any text enables sending,
		// and empty text switches the button to cancel.
		etx_message.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable s) 
			{
				FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
				
				EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
				 
		        if (etx_message.getText().toString().length() > 0)
		        {
		        	flo_send.setBackgroundColor(Color.parseColor("#e2001a"));
					_CancelMode = false;
		        	
			    	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
			    	txv_send.setText(getResources().getString(R.string.send));
		        }
		        else
		        {
		        	flo_send.setBackgroundColor(Color.parseColor("#972633"));
		        	_CancelMode = true;
		        	
			    	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
			    	txv_send.setText(getResources().getString(R.string.cancel));
			    }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) 
			{	
			}

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) 
			{
			}
		});

		etx_message.clearFocus();
		
		//Send-Button
		FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
		
		// In cancel mode the click clears the text and the attachment path and hides the keyboard;
		// otherwise it checks the draft and hands it to the service.
		flo_send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_CancelMode)
				{
					((TTFEditText)_View.findViewById(R.id.etx_message)).setText("");

					_PostImagePath = null;
					
					TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.send));
					
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
					imv_attachment.setImageResource(R.drawable.header_button_new);

					_CancelMode = false;
				}
				else
				{
					EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
					File postImage = null;

					if (_PostImagePath != null)
						postImage = new File(_PostImagePath);
					
					//Without an image the text needs more than 10 characters
					if (etx_message.getText().toString().length() <= 10 &&
							(postImage == null  ||
			 		    	!postImage.exists()))
					{
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						etx_message.clearFocus();
						
						//Show the text too short dialog and return
				        FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
				        new CommonDialogFragment(getActivity().getResources().getString(R.string.news), 0, getActivity().getResources().getString(R.string.public_wall_text_too_less), false, true, 0).show(fm, "fragment_common");
				        
				        _Writing = false;
					}
					else
					{
						String msgText = etx_message.getText().toString();

						// A photo post carries the local file path; NewUploadImage is set to null
						// so a later attachment starts over.
						if (_PostImagePath != null)
						{
	    					CommonBase.NewUploadImage = null;
							
					    	Bundle data = new Bundle();
					    	data.putString("type", "photo");
					    	data.putBoolean("ispublic", true);
					    	data.putString("text", msgText);
					    	data.putBoolean("gps", false);
					    	data.putString("photo_local", _PostImagePath);
					    	
							// The service performs the actual send; this fragment only hands over
							// a Bundle with type, public flag, text, GPS off and, for photos, the
							// local path.
							AppService.NotifyService(AppService.CMD_MSG_SEND, data);
							
					    	_PostImagePath = null;
						}
						else
						{
							Bundle data = new Bundle();
                            data.putString("type", "default");
                            data.putBoolean("ispublic", true);
                            data.putString("text", msgText);
                            data.putBoolean("gps", false);

					    	AppService.NotifyService(AppService.CMD_MSG_SEND, data);
						}

						etx_message.setText("");
						
						ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
						imv_attachment.setImageResource(R.drawable.header_button_new);
						
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						etx_message.clearFocus();
						
						_Writing = false;
						
						// Reloads from the top right after handing the message to the service.
						LoadItems(true, false);
					}
				}
			}
		});
		
		return _View;
	}
	

	/**
	 * Marks the fragment visible and lets AsyncRefreshCheck decide in the background whether a
	 * reload is needed.
	 */
	@Override
	public void onShow() 
	{
		try
		{
			_Visible = true;
			
			AsyncRefreshCheck refreshCheck = new AsyncRefreshCheck();
			refreshCheck.execute();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	

	@Override
	public void onHide() 
	{
		try
		{
			// AutoRefresh timers keep running while hidden but reschedule themselves instead of
			// loading.
			_Visible = false;
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	@Override
	public void onFirstShow() 
	{
		try
		{
			// The initial load, which also starts the AutoRefresh chain when it finishes.
			LoadItems(true, false);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Drops every pending AutoRefresh callback so none fires after the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Returns the action bar settings at once, while a background thread fetches the location and
	 * later sets the subtitle on the UI thread. Provider "hardware" gives the current-position
	 * label, "homebase" the home-city label, otherwise the city if present; a null location keeps
	 * the current-position label. If building the settings throws, a default bar with an empty
	 * title is returned.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings actionSettings = null;
		
		try
		{
	    	new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
	 					Map location = CommonBase.GetLocation(true);
				    	
						// ParamizedRunnable hands the location to run() as Argument, since the
						// local variable is not read inside the runnable.
						getActivity().runOnUiThread(new ParamizedRunnable(location) 
						{
							public void run() 
							{
								try
								{
									String positionName = getResources().getString(R.string.nearby_current_position);
						    		
									Map location = (Map)Argument;
									
									if (location != null)
									{
										if (location.get("provider").toString().equals("hardware"))
											positionName = getResources().getString(R.string.nearby_current_position);
										else
											if (location.get("provider").toString().equals("homebase"))
												positionName = getResources().getString(R.string.home_city);
											else
												if (location.get("city") != null)
													positionName = location.get("city").toString();
									}

									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
										((SlidingWrapper)getActivity()).SetSubTitle(positionName); 
								}
								catch (Exception ex)
								{
					            	CommonBase.DebugLog("PublicWall", ex);
								}
							}
						});
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("PublicWall", ex);
					}
				}
			}).start();

			actionSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.activities_news), null);
			actionSettings.RightButtons.clear();
			actionSettings.RightButtons.add(ActionBarSettings.ActionBarButton.REFRESH);
			actionSettings.RightButtons.add(ActionBarSettings.ActionBarButton.SLIDECHAT);

			actionSettings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener()
			{
				@Override
				public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) 
				{
					// REFRESH resets paging and the cache like a pull-to-refresh; any other button
					// opens the secondary menu under the sliding host.
					if (b == ActionBarSettings.ActionBarButton.REFRESH)
					{
					   _NoMore = false;
					   CommonBase.MyWallMessages = null;
					   LoadItems(true, false);
					}
					else
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
						((SlidingWrapper)getActivity()).showSecondaryMenu(); 
				}
        	});	
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
			
			actionSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, "", null);
		}
		
		return actionSettings;
	}
	
    /**
     * Reports every editor action as not handled, so the default handling applies.
     */
    class SendOnEditorActionListener implements TextView.OnEditorActionListener
	{
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
				boolean handled = false;
	            
	            return handled;
	        } 
	}

    /**
     * Consumes only the search action, hiding the keyboard; every other action is reported as not
     * handled.
     */
    class SearchOnEditorActionListener implements TextView.OnEditorActionListener
    {
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
        {
	    	boolean ret = false;
	    	
	    	//Hide the soft input keyboard
	    	if (actionId == EditorInfo.IME_ACTION_SEARCH)
	    	{
		        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		        ret = true;
	    	}
	    	
	    	return ret;
        } 
    }
    
    
	/**
	 * Deletes a message by identifier on a background thread, then removes its row from the
	 * adapter. When the delete throws, doInBackground returns null, toString in onPostExecute
	 * throws into its catch, and the row stays.
	 */
	public class AsyncDeleteMessage extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				NearoxApi.DeleteMessage(params[0].toString());
				
				return params[0].toString();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			try
			{
				_MyWallAdapter.removeItem(result.toString());
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
	/**
	 * Downloads the image at the URL in params[0], records the file as a previously used chat
	 * image, and sends it as a public photo post with params[1] as the text; the message field is
	 * cleared afterwards even when a step failed.
	 */
	public class AsyncDownloadAndSendPicture extends AsyncTask<Object, Object, Object>
	{
	    ChatViewHolder viewHolder = null;
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				File downloadedFile = NearoxApi.DownloadWebDataToFile(params[0].toString());
				
    	    	byte[] photoToSend = CommonBase.ReadFile(downloadedFile);
				
				CommonBase.CurrentSync.AddPreviousChatImage(downloadedFile.getAbsolutePath());
				
		    	Bundle data = new Bundle();
		    	data.putString("type", "photo");
		    	data.putBoolean("ispublic", true);
		    	data.putString("text", params[1].toString());
		    	data.putBoolean("gps", false);
		    	// Unlike the send button, which passes a local path, this post carries the image
		    	// bytes themselves.
		    	data.putByteArray("photo", photoToSend);
		    	
		    	AppService.NotifyService(AppService.CMD_MSG_SEND, data);

			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			TTFEditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
   			etx_message.setText("");
   			
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
				((SlidingWrapper)getActivity()).HideProgressBar();
		}
	}
	
	/**
	 * Decides in the background whether onShow must reload: always while nothing has loaded yet,
	 * when the location provider changed since the last load, or when the hardware provider
	 * reports a different latitude.
	 */
	public class AsyncRefreshCheck extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			Boolean refresh = false;
			
			try
 			{
		    	if (!_Loaded)
			    	refresh = true;
		    	else
		    	{
					Map currentLocation = CommonBase.GetLocation(false);
					
		    		//If location was refreshed and differs from the last one, we need to load the event list again.
					if (currentLocation != null &&
							!currentLocation.get("provider").toString().equals(_LoadedLocation.get("provider").toString()))
					{
						refresh = true; 
					}
					else
		    		//If the download provider is the hardware one and we have a new location, we need to refresh too    	
					if (currentLocation != null &&
						currentLocation.get("provider").toString().equals("hardware") &&
						!currentLocation.get("geo_lat").toString().equals(_LoadedLocation.get("geo_lat").toString()))
					{
						refresh = true; 
					}
		    	}
 			}
 			catch (Exception ex)
 			{
 				// Any exception during the comparison, such as a missing key, gives no reload.
 				CommonBase.DebugLog(null, ex);
 				refresh = false;
 			}
	    	
			return refresh;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			// The result is a Boolean and is never null, because doInBackground always returns
			// refresh.
			if ((Boolean)result)
			{
		        CommonBase.DebugLog("CommunityUsers", "Refresh by resume (AsyncRefreshCheck)");
				LoadItems(true, false);
			}
		}
	}
	
	/**
	 * Fetches the wall through CommonBase.CurrentSync.GetMyWall and publishes it to both the
	 * shared CommonBase.MyWallMessages and the adapter. It also counts how many entries appeared
	 * above the previous reference entry, so the list can keep the user's place.
	 */
	public class AsyncMyMessagesLoader extends AsyncTask<Object, Object, Object> 
	{
		/**
		 * True only for a reset that is not a background refresh; such loads jump the list to the
		 * top.
		 */
		private boolean IsReset = false;
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			try
			{
				boolean reset =  (Boolean)params[0];

				if (params.length > 1)
				{
					boolean nextJob = (Boolean)params[1];
				}
				
				boolean refresh = false;
				
				if (params.length > 2)
				{
					refresh = (Boolean)params[2];
				}
				
				int newItemCount = 0;
				String firstId = null;
				
				// Example: LoadItems(true, true) from AutoRefresh gives false, while a
				// pull-to-refresh with (true, false) gives true.
				IsReset = reset && !refresh;
				
			    // The cached list from the previous load is the baseline for the counts below.
			    ArrayList tempList = CommonBase.MyWallMessages;
			    
				Map loc = CommonBase.GetLocation(true);
				// Stored for AsyncRefreshCheck's next comparison.
				_LoadedLocation = loc;
				
				int startCount = 0;
				String offsetMessage = null;
				HashMap map = null;
				
				if (tempList != null)
					startCount = tempList.size();
				
				// Index 1 serves as the reference entry, and the scan below also starts at 1, so
				// index 0 is never compared.
				if (tempList != null &&
					tempList.size() > 1)
				{
					//Save the top entry id to know where to scroll
					firstId = ((HashMap)tempList.get(1)).get("identifier").toString(); 
				}
				
				if (!reset &&
					tempList != null)
				{
					//The offset identifier must not be a ChatAction message or a InviteMessage
					if (tempList.size() > 0 )
						map = (HashMap)tempList.get(tempList.size() - 1);
					else
						map = null;
					
					// When the last entry is one of these two types, offsetMessage stays null.
					if (map != null &&
						Integer.valueOf(map.get("type").toString()) != 8 &&
						Integer.valueOf(map.get("type").toString()) != 9)
							offsetMessage = map.get("identifier").toString();
				}
				
				//Download the wall entries
				tempList = CommonBase.CurrentSync.GetMyWall(reset, (refresh && tempList != null && tempList.size() > 9 ? tempList.size() - 1 : 9), offsetMessage);
				
				if (tempList.size() > 1 &&
					firstId != null)
				{
					// Example: the reference id was at index 1 and now sits at index 4, so
					// newItemCount is 3 (indexes 1, 2 and 3); if it is missing, every entry from
					// index 1 on is counted.
					for (int i = 1; i < tempList.size(); i++)
					{
						//Count the new items while scanning for the top entry, to know how much we need to scroll down
						if (((HashMap)tempList.get(i)).get("identifier").toString().equals(firstId))
							break;
						else
							newItemCount++;
					}
				}
				
				// Example: 30 entries before paging and 30 after means nothing more came, so
				// scroll paging stops.
				if (tempList.size() == startCount &&
					!reset)
				{
					_NoMore = true;
				}
				
				CommonBase.DebugLog("PublicWall", "StartCount: " + String.valueOf(startCount) + " / NewItemCount: " +  String.valueOf(newItemCount) + " / Total: " + tempList.size());
				
				// The next-job flags are always false from this loader; only the item list and the
				// two counts are used.
				return new MyResult(tempList, false, false, false, newItemCount, startCount);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Nearox -> PublicWall", ex);
			}
          	   
		      // A null result makes onPostExecute hide the empty view and keep the previous list.
		      return null;
		}
		
	    @Override
        protected void onPreExecute() 
		{
	    	try
	    	{
	            // Set again here as well as in LoadItems, so a loader started directly is also
	            // guarded.
	            _Loading = true;
	    		
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
	    		
		        getActivity().runOnUiThread(new Runnable()
		        {
		            public void run()
		            {
		            }
		        });	
	    	}
	    	catch (Exception ex)
	    	{
	    		CommonBase.DebugLog("PublicWall", ex);
	    	}
	    }
	    
	    @Override
        protected void onPostExecute(Object result) 
	    {
	    	try
		    {
		    	if (result != null)
		    	{
			    	// Captured before the data is replaced, so setSelectionFromTop can put the
			    	// same entry back at the same pixel offset. Example: first visible 5, 3 new
			    	// items, top -40 selects position 8 at -40.
			    	int index = list_main.getFirstVisiblePosition() + ((MyResult)result).NewItemCount;
				    View v = list_main.getChildAt(0);
				    int top = (v == null) ? 0 : v.getTop();
				    
			    	CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(((MyResult)result).ResultItems.size()));
			    	
				    CommonBase.MyWallMessages = ((MyResult)result).ResultItems;
				    
				    _MyWallAdapter.setList(((MyResult)result).ResultItems);

				    // Position is restored only when new entries appeared and more than 2 existed
				    // before, so a first load never jumps.
				    if (((MyResult)result).NewItemCount > 0 && ((MyResult)result).PreviousItemCount > 2)
				    {
				    	if (IsReset)
				    		list_main.setSelectionFromTop(0, 0);
					    else
					    	list_main.setSelectionFromTop(index, top);
					    
				    	// If the user is still away from the top after restoring, the banner
				    	// offers a jump to the new entries.
				    	if (list_main.getFirstVisiblePosition() > 3)
				    	{
				    		FrameLayout flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
				    		flo_newmessages.setVisibility(View.VISIBLE);
				    	}
				    }

				    // A user-requested reset always ends at the top, whether or not new items
				    // arrived.
				    if (IsReset)
		    			list_main.setSelectionFromTop(0, 0);
				    
					if (((MyResult)result).ResultItems.size() == 0)
					{
				        FrameLayout flo_empty = ((FrameLayout)_View.findViewById(R.id.flo_empty));
				        flo_empty.setVisibility(View.VISIBLE);
					}
					else
					{
				        FrameLayout flo_empty = ((FrameLayout)_View.findViewById(R.id.flo_empty));
				        flo_empty.setVisibility(View.GONE);
					}
		    	}
		    	else
		    	{
			        FrameLayout flo_empty = ((FrameLayout)_View.findViewById(R.id.flo_empty));
			        flo_empty.setVisibility(View.GONE);
		    	}
		    	
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
					((SlidingWrapper)getActivity()).HideProgressBar();

				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) 
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				
				//End the pull-to-refresh state
		        list_pull.onRefreshComplete();

		        // Chains the next 30 second poll; _Waiting keeps repeated loads from queuing more
		        // than one.
		        AutoRefresh();
		    }
		    catch (Exception ex)
		    {
		    	CommonBase.DebugLog(null, ex);
			}
		    
		    // Outside the try, so a failure in the steps above still lets later loads start.
		    _Loading = false;
	    }
	    
	    /**
	     * Carrier for the loader result: the new list, three next-job flags, the count of entries
	     * above the reference entry, and the list size before the load.
	     */
	    class MyResult
	    {
	    public ArrayList ResultItems;
	    public boolean NextJob;
	    public boolean NextJobReset;
	    public boolean NextJobStartup;
	    public int NewItemCount;
	    public int PreviousItemCount;
	    
		   public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
		   {
			   this.ResultItems = items;
			   this.NextJob = nextjob;
			   this.NextJobReset = nextjobreset;
			   this.NextJobStartup = nextjobstartup;
			   this.NewItemCount = newItemCount;
			   this.PreviousItemCount = previousItemCount;
		   }
	    }
	}
}
