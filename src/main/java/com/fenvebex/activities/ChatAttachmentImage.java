/*
 * Displays the image attachment of a chat message. onCreate starts AsyncImageLoad with the message
 * id, the expiration date (empty when absent) and the target ImageView. In the background the task
 * looks up cache_common for a cached file, reading it if it still exists and otherwise calling
 * Download. It decodes the bytes and, when an expiration date is set, also builds a small blurred
 * copy. On the UI thread, a blurred copy switches the screen to private mode with a
 * MessageTimeView, otherwise the bitmap is shown directly. In private mode, closing the screen by
 * Back, by the back image or by the view's kill callback calls KillMessage and sets result 9.
 */
package com.fenvebex.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxCache;
import com.fenvebex.controls.MessageTimeView;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileInputStream;

public class ChatAttachmentImage extends BaseActivity  {
	private String _MessageId = null;
	private MessageTimeView drawView = null;
	/**
	 * Set only in onPostExecute when a blurred copy exists, so plain images are never killed on
	 * close.
	 */
	private boolean _KillOnClose = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Check if key is BACK
			if (keyCode != KeyEvent.KEYCODE_BACK) {
				return super.onKeyDown(keyCode, event);
			}

			// After killing the message the Back key still falls through to super, so the screen
			// closes with result 9 already set.
			if (_KillOnClose)
			{
				CommonBase.CurrentSync.KillMessage(_MessageId);
				setResult(9);
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("SlidingWrapper", ex);
		} 

		// Fallback for other cases
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatattachmentimage);

		// FLAG_SECURE is applied only on API level 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		}

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				if (_KillOnClose)
				{
					CommonBase.CurrentSync.KillMessage(_MessageId);
					setResult(9);
				}

	        	finish();
	        }
	    });

		ProgressBar pgb_load = (ProgressBar)findViewById(R.id.pgb_load);
		pgb_load.setVisibility(View.VISIBLE);

		ImageView imv_attachment = (ImageView)findViewById(R.id.imv_attachment);
		imv_attachment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Check required arguments
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("message_id")) {
			_MessageId = extras.getString("message_id");

			AsyncImageLoad loader = new AsyncImageLoad();
			// A missing expiration_date becomes "", so params[1].toString() cannot throw, and ""
			// also skips the blurred copy.
			loader.execute(extras.getString("message_id"), extras.containsKey("expiration_date") ? extras.getString("expiration_date") : "", imv_attachment);
		}
	}

	public class AsyncImageLoad extends AsyncTask<Object, Object, Object> {
		private byte[] imageData = null;
	    private ImageView view = null;

        /**
         * Returns the cached file, or null on a non-200 response or exception. On success it also
         * fills imageData, which is what doInBackground reads afterwards. The cache row is
         * inserted only after the file is written, so lookups only find written files.
         */
        private File Download(String messageId) {
        	File file = null;

        	try {
				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();

				// Load proper image instead first
				DownloadResult response = NearoxApi.GetMessageAttachment(messageId, "image");

				if (response.ResponseCode == 200) {
		            imageData = response.Data;

		            // Create cached file
		            String pictureUrl = "message_image_" + messageId + ".png";
		            file = CommonBase.CurrentCache.WriteCachedFile(imageData, pictureUrl);

		            // Insert into the database
					db.execSQL("INSERT INTO cache_common (created, localuri, picUrl) VALUES (DATETIME('now'), ?, ?);", new String[] {
							file.getAbsolutePath(), pictureUrl });
					return file;
				}
        	} catch (Exception ex) {
        		CommonBase.DebugLog("ChatAttachmentImage", ex);
        	}

        	return null;
        }
        
		@Override
		protected Object doInBackground(Object... params) {
		    Bitmap bmp = null, blurBmp = null;

			try {
			    // Kept in a field because onPostExecute sets the bitmap on this view for
			    // non-private images.
			    view = (ImageView)params[2];

				String messageId = params[0].toString();
				String expirationDate = params[1].toString();

				SQLiteDatabase db = CommonBase.DatabaseHelper.getWritableDatabase();

				// Check if local file exists
				Cursor cur = db.rawQuery("SELECT id, localuri FROM cache_common WHERE picUrl=?;", new String[] { "message_image_" + messageId + ".png" });
				if (cur != null && cur.moveToFirst()) {
					String localuri = cur.getString(1);
					cur.close();
					File file = new File(localuri);

					if (file.exists()) {
						// The buffer is sized from the file length cast to int.
						imageData = new byte[(int)file.length()];
						FileInputStream fis = new FileInputStream(file);
						fis.read(imageData);
						fis.close();
					} else {
						// Continue with download
						file = Download(messageId);
					}
				} else {
					if (cur != null) {
						cur.close();
					}
					// The return value is ignored here; only the imageData side effect of Download
					// is used.
					Download(messageId);
				}

				// Check if received valid image
	            if (imageData != null) {
	                // Decoded with options that NearoxCache derives from the data and the target
	                // view.
	                bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, NearoxCache.getBitmapOptions(imageData, view));
	                
	                // Check if needs to generate thumbnail
	                if (expirationDate != null && !expirationDate.equals("") && !expirationDate.equals("0001-01-01T00:00:00Z")) {
	                	// The second decode uses no options, so the full image is loaded, scaled
	                	// to exactly 80 by 100 with filtering, and passed to fastblur.
	                	Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
	                	blurBmp = CommonBase.CurrentCache.fastblur(Bitmap.createScaledBitmap(bitmap, 80, 100, true), 8);
	                }

	                // Element 0 is the display bitmap; element 1 is the blurred copy or null.
	                // onPostExecute picks private mode from element 1.
	                return new Object[] { bmp, blurBmp };
	            }
	        } catch (Exception ex1) {
	            CommonBase.DebugLog(null, ex1);
			}

			// A null result leaves the spinner visible and the title unchanged.
			return null;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object bmp) {
			try {
				if (bmp != null) {
					// A non-null blurred copy marks a private picture, for example one whose
					// message carried an expiration date.
					if (((Object[])bmp)[1] != null) {
						_KillOnClose = true;

						// Show subtitle
				    	TextView txv_title = (TTFTextView)findViewById(R.id.txv_subtitle);
				    	txv_title.setVisibility(View.VISIBLE);		

						// Set private picture title
				    	txv_title = (TTFTextView)findViewById(R.id.txv_title);
				    	txv_title.setText(getResources().getString(R.string.private_picture));

						// The view receives both bitmaps and the instruction text. Its kill
						// callback does the same as closing in private mode and also finishes the
						// activity.
						drawView = new MessageTimeView(ChatAttachmentImage.this, _MessageId, (Bitmap)((Object[])bmp)[0], (Bitmap)((Object[])bmp)[1], getResources().getString(R.string.private_picture_instruction), new MessageTimeView.KillAttachmentCallback() {
							@Override
							public void onkill(String messageId) {
								CommonBase.CurrentSync.KillMessage(messageId);

								setResult(9);
								finish();
							}
						});
						
						FrameLayout floDraw = (FrameLayout)findViewById(R.id.floDraw);
						floDraw.addView(drawView);
						drawView.requestFocus();
					} else {
				    	TextView txv_title = (TTFTextView)findViewById(R.id.txv_title);
				    	txv_title.setText(getResources().getString(R.string.new_message_payload_image));

						// Only this branch uses the ImageView passed to the task; the private
						// branch draws through MessageTimeView instead.
						view.setImageBitmap((Bitmap)((Object[])bmp)[0]);
					}

					ProgressBar pgb_load = (ProgressBar)findViewById(R.id.pgb_load);
					pgb_load.setVisibility(View.INVISIBLE);
				}
			} catch (Exception ex1) {
				CommonBase.DebugLog(null, ex1);
			}
		}
	}

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
