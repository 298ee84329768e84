/*
 * Shows a list of POI categories and returns the one the user taps to whichever activity started
 * this one. onCreate wires the back button and starts AsyncStatusLoader, which shows a progress
 * dialog, fetches the categories off the UI thread, then builds one tappable row per category and
 * dismisses the dialog. Tapping a row shows the dialog again and finishes with RESULT_OK, passing
 * the category's identifier and name as extras.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class CreatePoiCategory extends BaseActivity {
	/**
	 * Set to this in onCreate and used as the Context for every view the loader builds at runtime.
	 */
	private Activity ActivityInstance = null;
	
		@Override
	  	public void onCreate(Bundle savedInstanceState) {
	  		super.onCreate(savedInstanceState);
	  		this.setContentView(R.layout.createpoicategory);
	  	    ActivityInstance = this;
	  	    CommonBase.CheckRestart(this);
	  	    final ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
			img_goback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CreatePoiCategory.this.finish();
				}
			});
			// A new loader runs on every onCreate, so the list is fetched again whenever the
			// activity is recreated.
			AsyncStatusLoader loader = new AsyncStatusLoader();
			loader.execute();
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
	    public class AsyncStatusLoader extends AsyncTask {
	    	@Override
			protected Object doInBackground(Object... parameters) {
				// Stays null if GetCategories throws, so onPostExecute then receives null.
				ArrayList statuse = null;
				try {
					statuse = NearoxApi.GetCategories("poi");
				} catch (Exception e) {
					Log.e("Nearox -> AsyncInterestsLoader","Error: " + e.getMessage());
				}
				return statuse;
			}
			@Override
			protected void onPreExecute() {
				CreatePoiCategory.this.showProgressDialog();
			}
			@Override
			protected void onPostExecute(Object result) {
				try {
					LinearLayout llo_statuses = (LinearLayout) findViewById(R.id.llo_statuses);
					// With a null result this loop throws at once; the catch below absorbs it, so
					// no rows appear but the dialog is still dismissed.
					for (Object oCategory : (ArrayList) result) {
						// Each element is taken to be a map holding "identifier" and "name"; a
						// missing key throws on toString and stops building the remaining rows.
						final HashMap<String,Object> category = (HashMap<String, Object>) oCategory;
						LinearLayout.LayoutParams flp_inner_box = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						// The 1-pixel bottom margin leaves a thin gap between consecutive rows.
						flp_inner_box.setMargins(0, 0, 0, 1);
						FrameLayout flo_inner_box = new FrameLayout(ActivityInstance);
						flo_inner_box.setPadding(0, 10, 0, 10);
						flo_inner_box.setLayoutParams(flp_inner_box);
						flo_inner_box.setBackgroundResource(R.drawable.graygradient);
						// The category map rides on the row as its tag, so the click handler reads
						// it back from the clicked view.
						flo_inner_box.setTag(category);
						flo_inner_box.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								CreatePoiCategory.this.showProgressDialog();
								final HashMap<String,Object> category = (HashMap<String, Object>) v.getTag();
								// The result is set and the activity finished from this new thread
								// rather than inside onClick.
								new Thread(new Runnable() {
									public void run() {
										try {
											Intent intent = new Intent();
											// Both extras are strings, so a caller reads them with
											// getStringExtra under these same keys.
											intent.putExtra("identifier",category.get("identifier").toString());
											intent.putExtra("name",category.get("name").toString());
											setResult(Activity.RESULT_OK,intent );
											finish();
						        		} catch (Exception e) { CommonBase.DebugLog(null, e); }
									}
								}).start();
							}
						});
						LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						llp_row.gravity = Gravity.CENTER_VERTICAL;
						LinearLayout llo_row = new LinearLayout(ActivityInstance);
						llo_row.setOrientation(LinearLayout.HORIZONTAL);
						llo_row.setPadding(5, 0, 5, 0);
						// With a weight sum of 1 and the text given weight 1, the label fills the
						// remaining width and pushes the check image to the right edge.
						llo_row.setWeightSum(1.0f);
						llo_row.setLayoutParams(llp_row);
						LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
						llp_txv_row.weight = 1.0f;
						TextView txv_row = new TTFTextView(ActivityInstance);
						txv_row.setLayoutParams(llp_txv_row);
						txv_row.setText(category.get("name").toString());
						txv_row.setTextColor(Color.BLACK);
						txv_row.setTextSize(18);
						LinearLayout.LayoutParams llp_img_checked = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llp_img_checked.gravity = Gravity.CENTER_VERTICAL;
						llp_img_checked.setMargins(5, 5, 5, 5);
						ImageView img_checked = new ImageView(ActivityInstance);
						img_checked.setLayoutParams(llp_img_checked);
						img_checked.setImageResource(R.drawable.login_check);
						// The check image is hidden and given the fixed id 1; every row uses that
						// same id.
						img_checked.setId(1);
						img_checked.setVisibility(View.GONE);
						llo_row.addView(txv_row);
						llo_row.addView(img_checked);
						flo_inner_box.addView(llo_row);
						llo_statuses.addView(flo_inner_box);
					}
				} catch (Exception e) { CommonBase.DebugLog(null,e); }
				// Called outside the try, so the dialog opened in onPreExecute is dismissed even
				// when building the rows fails.
				CreatePoiCategory.this.dismissProgressDialog();
			}
		}
}
