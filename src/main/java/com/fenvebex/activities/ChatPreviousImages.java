/*
 * Shows a grid of image and video thumbnails taken from earlier chat messages, loaded one page at
 * a time in the background as the user scrolls. onCreate reads the mode and profile id from the
 * intent and attaches ListAdapter to the grid. It then starts AsyncItemsLoader, which fetches the
 * page that begins at the adapter's current count and appends it to the adapter. The shared
 * loading flag keeps only one page request running at a time. Tapping a cell either returns its
 * URI to the caller as the result or opens a viewer activity for that message.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChatPreviousImages extends BaseActivity {
	
	private ListAdapter adapterList;
	private GridView grid;

	/**
	 * _MODE is compared against these constants, while onCreate assigns the literal 2, which is
	 * the same value as MODE_ALL.
	 */
	private final int MODE_ALL = 2;
	private final int MODE_SELECT_PREVIOUS = 1;
	
	private int _MODE = MODE_SELECT_PREVIOUS;
	private String _ProfileId = null;
	
	/**
	 * Set to true before a page request starts and back to false only in onPostExecute, so scroll
	 * events that arrive while a page is loading do not start a second request.
	 */
	private boolean loading = false;
	
	/**
	 * The check and the assignment of loading both run on the UI thread, so two quick calls cannot
	 * both pass the check.
	 */
	private void LoadItems(){
		try{
			if(!loading){
				loading = true;
				AsyncItemsLoader loader = new AsyncItemsLoader();
				loader.execute();					
			}
		}
		catch (Exception e) {
			CommonBase.DebugLog(null, e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatpreviousimages);		
		CommonBase.CheckRestart(this);		
		showProgressDialog();
		
		Bundle extras = getIntent().getExtras();
		// A "mode" extra of "2" selects MODE_ALL; any other value keeps MODE_SELECT_PREVIOUS. The
		// profile id is read whenever it is present, whatever the mode.
		if(extras != null && extras.containsKey("mode")){			
			if(extras.getString("mode").equals("2")){
				_MODE = 2;
				_ProfileId = extras.getString("profileid");
			}
			if(extras.containsKey("profileid")){
				_ProfileId = extras.getString("profileid");	
			}
		}
		
		//Set Back Listener
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {						
				// The back button finishes with RESULT_OK (-1), but a picked image finishes with
				// result code 1, so the caller can tell the two apart.
				setResult(RESULT_OK);
				finish();
			}
		});
			
		//Get List View
		adapterList = new ListAdapter(this,this);
		
		grid = (GridView) findViewById(R.id.gridViewImages);
		grid.setAdapter(adapterList);
		
		LoadItems();			
		
		grid.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				//Infinite scrolling: load more items when the end of the grid is reached
				boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount>=24;
				// For example, with 24 items, 12 visible and the first visible index 12, 12 + 12
				// >= 24 requests the next page. Fewer than 24 items means the first page was
				// short, so no more pages are requested.
				if(loadMore){
					if(!loading){
						LoadItems();						
					}					
				}
			}		
		});		
	}
	
	//Previous Chat Image View
	class PreviousChatImageViewHolder extends View {
		/**
		 * LastPosition is rewritten on every getView call, so the click handler always uses the
		 * position the recycled cell shows now.
		 */
		public String localUri;
		public int LastPosition;
		public ImageView previousimage;
		
		public PreviousChatImageViewHolder(Context context) {
			super(context);				
		}		
	}
	
	//List View Adapter
	public class ListAdapter extends BaseAdapter{
		public static final int ACTIVITY_CREATE=10;
		
		public int pageSize = 28;
		/**
		 * Each element is a String[]: index 0 is the message id, index 1 is the kind
		 * ("local_image", "payload_image" or "payload_video"), and index 2 is the image URI.
		 */
		public ArrayList Items = null;
		
		private Context mContext;
		private Activity activity;
		
		//Constructor
		public ListAdapter(Activity activity, Context c){ 
			mContext = c;
			this.activity = activity;
			Items = new ArrayList<String[]>();
		}
		
		//Return Amount of items, 
		public int getCount(){
			return Items.size();
		}
		
		/**
		 * A null page leaves the list unchanged, but the grid is still notified and redraws.
		 */
		public void addList(ArrayList newlist){
			if(newlist != null){
				Items.addAll(newlist);
			}					
			super.notifyDataSetChanged();
		}
		
		/**
		 * Reads the image in two passes. The first decodes only the bounds, and the second decodes
		 * the pixels with a power-of-two sample size, so the full-size bitmap is never held in
		 * memory. On an IOException it returns null or whatever was decoded.
		 */
		private Bitmap decodeFile(File f){
		     Bitmap b = null;
		     
		     try {
		         //Decode image size
		         BitmapFactory.Options o = new BitmapFactory.Options();
		         o.inJustDecodeBounds = true;

		         FileInputStream fis = new FileInputStream(f);
		         BitmapFactory.decodeStream(fis, null, o);
		         fis.close();

		         int scale = 1;
		         
		         // Example for 3000x4000: 1200/4000 = 0.3, and log(0.3)/log(0.5) ≈ 1.74 rounds to
		         // 2, so the scale is 2^2 = 4. The width branch runs only when the height is at
		         // most 1200.
		         if (o.outHeight > 1200) {
		             scale = (int)Math.pow(2, (int) Math.round(Math.log(1200.0 / 
		                Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		         } else if (o.outWidth > 960) {
		             scale = (int)Math.pow(2, (int) Math.round(Math.log(960.0 / 
		                Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		         }

		         //Decode with inSampleSize
		         BitmapFactory.Options o2 = new BitmapFactory.Options();
		         o2.inSampleSize = scale;
		         FileInputStream fis1 = new FileInputStream(f);
		         b = BitmapFactory.decodeStream(fis1, null, o2);
		         fis1.close();
		     } catch (IOException e) {}
		     return b;
		}
		
		/**
		 * Decodes the file through decodeFile and then rotates it by the EXIF orientation. If any
		 * step throws, the error is logged and the bitmap decoded so far, or null, is returned.
		 */
		private Bitmap GetPhoto(File input){
			Bitmap pic = null;
			
			try{
				ExifInterface exif = new ExifInterface(input.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);		
				int rotate = 0;		
				
				// The cases fall through on purpose. ROTATE_90 gives -270 (the same as +90),
				// ROTATE_180 gives -180, ROTATE_270 gives -90, and any other orientation leaves 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate-=90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate-=90;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate-=90;
					break;
				default:
						break;
				}
								
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 8;			
				
				pic = decodeFile(input);				
			
				//Rotate?
				int w = pic.getWidth();
				int h = pic.getHeight();
				Matrix mtx = new Matrix();
				// A rotation of 0 still runs through createBitmap, which here produces an
				// unrotated bitmap.
				mtx.postRotate(rotate);
				
				//Rotate
				pic = Bitmap.createBitmap(pic, 0, 0, w, h, mtx, true);
			}
			catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			
			return pic;
		}
		
		//Prepare Image View
		public View getView(int position, View convertView, ViewGroup parent) {
			PreviousChatImageViewHolder view = null;
			LayoutInflater inflator = this.activity.getLayoutInflater();
			try{
				// A new cell is inflated only when no recycled view is offered. Its holder is
				// stored as the tag so that later reuse can find the ImageView again.
				if (convertView == null) {
					view = new PreviousChatImageViewHolder(mContext);
					convertView = inflator.inflate(R.layout.chatpreviousgriditem, null);					
					view.previousimage = (ImageView) convertView.findViewById(R.id.previousimage);
					convertView.setTag(view);
				}
				else{
					view = (PreviousChatImageViewHolder) convertView.getTag();
					view.previousimage.destroyDrawingCache();
					// A recycled cell first shows the placeholder, so the thumbnail of its
					// previous item does not stay visible while the new image loads.
					view.previousimage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
				}
				
				//View Clickable Always true, to handle touch on child items
				convertView.setClickable(true);
							
				//Handle items position
				view.LastPosition = position;		
				String[] imageUri = (String[]) Items.get(position);
	            // Local images are set straight from their URI. Payload images and video posters
	            // go through the shared cache loader, keyed by message id.
	            if("local_image".equals(imageUri[1])){	
	            	Uri uri = Uri.parse(imageUri[2]);
	            	view.previousimage.setImageURI(uri);
	            }
	            else if("payload_image".equals(imageUri[1]))	{
					//Load Cached or remote Image
					CommonBase.CurrentCache.LoadMessageImage(imageUri[0], "image", view.previousimage, null);
					
				}
				else if("payload_video".equals(imageUri[1]))	{
					//Load Cached or remote video poster image
					CommonBase.CurrentCache.LoadMessageImage(imageUri[0], "poster_pic", view.previousimage, null);
				}
				view.previousimage.setTag(view);
				
				//On Click Handler
				View.OnClickListener clickListener = new View.OnClickListener() {					
					public void onClick(View v) {						
						// The holder comes from the ImageView's tag rather than from the captured
						// position, so the item that is looked up matches what the cell shows
						// after recycling.
						PreviousChatImageViewHolder view = (PreviousChatImageViewHolder) v.getTag();
						String[] imageUri = (String[]) Items.get(view.LastPosition);
						
						// In select mode the picked image's URI goes back under "image", and the
						// activity closes. Otherwise a viewer for the message opens and this grid
						// stays open.
						if(_MODE == MODE_SELECT_PREVIOUS){							
							//Create Result Intent
							Intent resultIntent = new Intent();
							//Put Parameters
							resultIntent.putExtra("image", imageUri[2]);
							//Set Activity Result
							setResult(1,resultIntent);							
							//Close this Activity
							finish();							
						}
						else{
							if(imageUri[1].equals("payload_image") || imageUri[1].equals("local_image")){
								Intent i = new Intent(ChatPreviousImages.this, ChatAttachmentImage.class);
								i.putExtra("message_id", imageUri[0]);
								startActivity(i);	
							}
							else if(imageUri[1].equals("payload_video")){
								Intent i = new Intent(ChatPreviousImages.this, ChatAttachmentVideo.class);								
								i.putExtra("message_id", imageUri[0]);
								startActivity(i);
							}							
						}
					}
				};
												
				//Set Listeners
				view.previousimage.setOnClickListener(clickListener);
				
				//Store View Holder
				convertView.setTag(view);
			}
			catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			
			return convertView;
		}
		
		//Return Item Position
		public Object getItem(int position) {
			// Returns the position itself, not the String[]; code that needs the data reads Items
			// directly.
			return position;
		}
		
		//Return Current Item Id
		public long getItemId(int position) {
			return position;
		}
	}
	
	public class AsyncItemsLoader extends AsyncTask<Object, Void, Object>{
		//BLL Call
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList newItems = null;
			try{
				// The number of items already loaded serves as the start offset of the next page,
				// so pages append without overlap.
				int start = adapterList.getCount();
				if(_MODE == MODE_ALL)
					newItems = CommonBase.CurrentSync.GetPreviousChatImages(_ProfileId, true, false, start);
				else
					newItems = CommonBase.CurrentSync.GetPreviousChatImages(_ProfileId, false, false, start);					
			}									
			catch(Exception e){
				Log.e("Nearox -> PreviousChatImages","Error: " +e.getMessage());
			}
			//Return Loaded Items
			return newItems;
		}
		
		@Override
		protected void onPreExecute() {
			loading = true;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			//Is null or result 0
			if(result == null || ((ArrayList)result).size()==0){
				//show no items
				FrameLayout flo_empty = (FrameLayout) findViewById(R.id.flo_empty);
				// An empty or failed page shows the "no items" frame only when nothing was loaded
				// before. An empty page after earlier pages keeps the grid as it is.
				flo_empty.setVisibility(adapterList.getCount()==0 ? FrameLayout.VISIBLE : FrameLayout.GONE);
			}
			else{
				FrameLayout flo_empty = (FrameLayout) findViewById(R.id.flo_empty);
				flo_empty.setVisibility(FrameLayout.GONE);
				
				//Add Result items
				adapterList.addList((ArrayList)result);								
			}			
			// This closes the dialog opened in onCreate after the first page. For later pages it
			// has nothing to close.
			dismissProgressDialog();
			loading = false;
		}
    }
	
	//On Resume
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
