/*
 * Shows a filter screen with three parts: proximity filter checkboxes saved to app settings, a
 * list of stored positions that can be selected or deleted, and, in "locations" mode, a category
 * list. onCreate reads the "mode" extra to choose which boxes are visible and restores the saved
 * checkbox state. It then starts AsyncPositionsLoader through LoadItems and starts a thread that
 * fetches statuses and calls LoadStatus on the UI thread. State is shared through static fields,
 * and ActivityInstance must be set in onCreate before any rows are built. The loading flag keeps
 * position loads from overlapping.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityFilterOverview extends BaseActivity {

	/**
	 * Assigned in onCreate and used as the Context for every view built in code, so building rows
	 * before onCreate runs would pass null.
	 */
	static private Activity ActivityInstance = null;
	/**
	 * Filter map taken from CurrentSync. Category clicks edit it in place and push it back through
	 * UpdateFilter; when the "category" key is absent, all categories are selected.
	 */
	static private HashMap<String, Object> _Filter = null;
	static private AlertDialog _StatusAlert = null;
	/**
	 * Status list filled by the background thread in onCreate and read by LoadStatus; each entry
	 * is expected to carry StatusId and StatusName.
	 */
	static private ArrayList _Statuse = null;
	/**
	 * Position tagged on the view whose context menu was last opened; onContextItemSelected passes
	 * it to AsyncDeletePosition.
	 */
	static private HashMap<String, Object> _CtxItem = null;
	/**
	 * Id handed back by a child activity in onActivityResult; the next AsyncPositionsLoader marks
	 * that position selected and then clears this field.
	 */
	static private String _NewCreatedPosition = null;

	/**
	 * Compared in onActivityResult; any other request code is treated as a return from creating a
	 * position.
	 */
	private final int REQUEST_STATUS = 5;

	/**
	 * True while an AsyncPositionsLoader is running; LoadItems starts nothing while it is set, and
	 * onPostExecute clears it.
	 */
	private boolean loading = false;

	/**
	 * Builds one tappable category row with a check image and the name, and tags the row with its
	 * category map so the shared click handler knows which category was chosen.
	 */
	private void addCategory(LinearLayout llo_categories,
			HashMap<String, Object> category) {
		LinearLayout.LayoutParams flp_inner_box = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		flp_inner_box.gravity = Gravity.CENTER_VERTICAL;
		// The 1px bottom margin leaves a thin gap between stacked rows.
		flp_inner_box.setMargins(0, 0, 0, 1);

		FrameLayout flo_inner_box = new FrameLayout(
				CommunityFilterOverview.ActivityInstance);
		flo_inner_box.setLayoutParams(flp_inner_box);
		flo_inner_box.setBackgroundResource(R.drawable.box_middle_gray);
		flo_inner_box.setTag(category);

		flo_inner_box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					@SuppressWarnings("unchecked")
					HashMap<String, Object> category = (HashMap<String, Object>) v
							.getTag();

					// identifier "0" stands for "all categories"
					if (category.get("identifier").toString().equals("0")) {
						// Removing the key, rather than storing "0", is how the filter means
						// "all"; the check logic below relies on this.
						_Filter.remove("category");
					} else {
						_Filter.put("category", category.get("identifier")
								.toString());
					}

					// The filter is pushed before the redraw because loadCategories reads the
					// filter back from CurrentSync and redraws every row, which moves the check
					// mark.
					CommonBase.CurrentSync.UpdateFilter(_Filter);

					loadCategories();

				} catch (Exception e) {

					CommonBase.DebugLog(null, e);

				}

			}
		});

		LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_row.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout llo_row = new LinearLayout(
				CommunityFilterOverview.ActivityInstance);
		llo_row.setOrientation(LinearLayout.HORIZONTAL);
		llo_row.setPadding(10, 20, 0, 0);
		// A weight sum of 1 with weight 1 on the text lets the name take the width left after the
		// image.
		llo_row.setWeightSum(1.0f);
		llo_row.setGravity(Gravity.CENTER_VERTICAL);
		llo_row.setLayoutParams(llp_row);

		LinearLayout.LayoutParams llp_txv_row = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_txv_row.gravity = Gravity.CENTER_VERTICAL;
		llp_txv_row.weight = 1.0f;

		TextView txv_row = new TTFTextView(
				CommunityFilterOverview.ActivityInstance);
		txv_row.setLayoutParams(llp_txv_row);
		// The synthetic "all" entry has no name, so it shows empty text.
		txv_row.setText(category.get("name") != null ? category.get("name")
				.toString() : "");
		txv_row.setTextColor(Color.BLACK);
		txv_row.setTextSize(18);

		LinearLayout.LayoutParams llp_img_checked = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_img_checked.gravity = Gravity.CENTER_VERTICAL;
		llp_img_checked.setMargins(10, 0, 10, 0);

		ImageView img_checked = new ImageView(
				CommunityFilterOverview.ActivityInstance);
		img_checked.setLayoutParams(llp_img_checked);
		// A row is checked if the filter has no category and this is identifier "0", or if the
		// filter's category equals this identifier. Example: filter {category:"7"} checks only the
		// row with identifier "7"; an empty filter checks only the "all" row.
		if ((_Filter.containsKey("category") == false && category.get(
				"identifier").toString().equals("0"))
				|| (_Filter.containsKey("category") == true && _Filter.get(
						"category").toString().equals(
						category.get("identifier").toString()))) {
			img_checked.setImageResource(R.drawable.checkbox_active);
		} else {
			img_checked.setImageResource(R.drawable.checkbox);
		}

		llo_row.addView(img_checked);
		llo_row.addView(txv_row);

		flo_inner_box.addView(llo_row);

		llo_categories.addView(flo_inner_box);

	}

	/**
	 * Rebuilds the category list from scratch: first the synthetic "all" row with identifier "0",
	 * then one row per entry of CommonBase.Categories in order. An exception is logged and leaves
	 * whatever rows were already added.
	 */
	private void loadCategories() {

		try {

			if (CommonBase.CurrentSync != null) {
				// If CurrentSync is null, the previous _Filter is kept, and addCategory reads that
				// value.
				_Filter = CommonBase.CurrentSync.GetFilter();
			}

			LinearLayout llo_categories = (LinearLayout) findViewById(R.id.llo_categories);
			// Clearing the container first means repeated calls after each click do not duplicate
			// rows.
			llo_categories.removeAllViews();

			HashMap<String, Object> all = new HashMap<String, Object>();
			all.put("identifier", "0");

			addCategory(llo_categories, all);

			for (Object oCategory : CommonBase.Categories) {
				HashMap<String, Object> category = (HashMap<String, Object>) oCategory;

				addCategory(llo_categories, category);
			}

		} catch (Exception e) {
			CommonBase.DebugLog("CommunityFilterOverview", e);
		}

	}

	/**
	 * A menu is offered only for views tagged with a HashMap whose "Id" is not "0"; position rows
	 * are registered in onPostExecute. Item id 0 means yes and id 1 means no.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getTag() != null && v.getTag().getClass() == HashMap.class
				&& !((HashMap<String, Object>) v.getTag()).get("Id")
						.toString().equals("0")) {
			// Kept because onContextItemSelected receives only the MenuItem, not the view.
			_CtxItem = (HashMap<String, Object>) v.getTag();
			menu.setHeaderTitle(getResources().getString(
					R.string.should_delete_header));
			menu.add(0, 0, 0, getResources().getString(R.string.yes));
			menu.add(0, 1, 1, getResources().getString(R.string.no));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Only "yes" (id 0) deletes. "No" simply closes the menu; true is returned in both cases.
		if (_CtxItem != null && item.getItemId() == 0) {
			AsyncDeletePosition a = new AsyncDeletePosition();
			a.execute(_CtxItem);
		}

		return true;
	}

	/**
	 * Makes the four checkboxes behave like radio buttons: checking one unchecks the others and
	 * stores "all", "online", "flags" or "custom" under ACTIVE_PROXIMITY_FILTER. Unchecking the
	 * active box falls back to "all". Example: tapping a checked "online" box gives isChecked
	 * false, so "all" is stored and checked.
	 */
	View.OnClickListener checkBoxListener = new View.OnClickListener() {
		public void onClick(View v) {

			boolean checked = ((CheckBox) v).isChecked();

			CheckBox chk_filter_all = (CheckBox) findViewById(R.id.chk_filter_all);
			CheckBox chk_filter_online = (CheckBox) findViewById(R.id.chk_filter_online);
			CheckBox chk_filter_flags = (CheckBox) findViewById(R.id.chk_filter_flags);
			CheckBox chk_filter_basic = (CheckBox) findViewById(R.id.chk_filter_basic);

			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();

			int id = v.getId();

			// Unchecking "all" just re-checks it without writing, so the stored value stays as it
			// was.
			if (id == R.id.chk_filter_all) {

				if (checked) {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "all");
					chk_filter_online.setChecked(false);
					chk_filter_flags.setChecked(false);
					chk_filter_basic.setChecked(false);
				} else {
					chk_filter_all.setChecked(true);
					chk_filter_online.setChecked(false);
					chk_filter_flags.setChecked(false);
					chk_filter_basic.setChecked(false);
				}

			} else if (id == R.id.chk_filter_online) {

				if (checked) {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "online");
					chk_filter_all.setChecked(false);
					chk_filter_flags.setChecked(false);
					chk_filter_basic.setChecked(false);
				} else {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "all");
					chk_filter_all.setChecked(true);
					chk_filter_online.setChecked(false);
					chk_filter_flags.setChecked(false);
					chk_filter_basic.setChecked(false);
				}

			} else if (id == R.id.chk_filter_flags) {

				if (checked) {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "flags");
					chk_filter_all.setChecked(false);
					chk_filter_online.setChecked(false);
					chk_filter_basic.setChecked(false);
				} else {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "all");
					chk_filter_all.setChecked(true);
					chk_filter_online.setChecked(false);
					chk_filter_flags.setChecked(false);
					chk_filter_basic.setChecked(false);
				}

			} else if (id == R.id.chk_filter_basic) {

				if (checked) {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "custom");
					chk_filter_all.setChecked(false);
					chk_filter_online.setChecked(false);
					chk_filter_flags.setChecked(false);

				} else {
					editor.putString("ACTIVE_PROXIMITY_FILTER", "all");
					chk_filter_all.setChecked(true);
					chk_filter_online.setChecked(false);
					chk_filter_flags.setChecked(false);
					chk_filter_basic.setChecked(false);

				}

			}

			// The edits are written in one commit after the branch has chosen the value.
			editor.commit();

		}
	};

	/**
	 * Fetches the stored positions from CurrentSync off the UI thread, then rebuilds llo_positions
	 * on the UI thread.
	 */
	public class AsyncPositionsLoader extends
			AsyncTask<Object, Object, Object> {

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... arg0) {

			ArrayList<HashMap<String, Object>> newItems = null;

			try {
				newItems = CommonBase.CurrentSync.GetPositions();

				// When a new position id is pending, every position is marked "N" except the
				// matching one, which is marked "Y" and selected in CurrentSync. The id is cleared
				// once matched, so only the first load after creation does this. Otherwise the
				// "selected" values come as returned.
				if (_NewCreatedPosition != null) {
					for (Object op : newItems) {
						HashMap<String, Object> p = (HashMap<String, Object>) op;
						p.put("selected", "N");
						if (p.get("Id").toString().equals(_NewCreatedPosition)) {
							p.put("selected", "Y");
							_NewCreatedPosition = null;
							CommonBase.CurrentSync.SelectPosition(p);
						}
					}
				}

			} catch (Exception e) {
				// On failure newItems stays null; the cast loop in onPostExecute then throws, the
				// exception is caught, and loading is still reset.
				Log.e("Nearox -> AsyncInterestsLoader", "Error: "
						+ e.getMessage());
			}

			return newItems;
		}

		@Override
		protected void onPreExecute() {
			// The old rows are cleared before the fetch so stale positions can't be tapped while
			// loading.
			showProgressDialog();

			LinearLayout llo_positions = (LinearLayout) findViewById(R.id.llo_positions);
			llo_positions.removeAllViews();

		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {

			try {

				LinearLayout llo_positions = (LinearLayout) findViewById(R.id.llo_positions);

				// Counts the positions processed, hidden ones included; it puts a separator before
				// every shown row except the first.
				int index = 0;

				for (Object oPosition : (ArrayList<Object>) result) {

					HashMap<String, Object> position = (HashMap<String, Object>) oPosition;

					// In the DorteRix environment position "0" is hidden. The index still advances,
					// so the next shown row gets a separator above it.
					if (CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.DorteRix
							&& position.get("Id").toString().equals("0")) {
						index++;
						continue;
					}

					if (index > 0) {

						// Abstandshalter
						FrameLayout flo_spacer = new FrameLayout(
								CommunityFilterOverview.ActivityInstance);
						LinearLayout.LayoutParams llp_flo_spacer = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						llp_flo_spacer.setMargins(8, 0, 8, 0);
						flo_spacer.setLayoutParams(llp_flo_spacer);

						ImageView img = new ImageView(
								CommunityFilterOverview.ActivityInstance);
						FrameLayout.LayoutParams flp_img = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						flp_img.setMargins(8, 0, 8, 0);
						img.setLayoutParams(flp_img);
						img.setImageResource(R.drawable.box_seperater_gray);
						flo_spacer.addView(img);

						llo_positions.addView(flo_spacer);

					}

					// Position eintragen

					FrameLayout flo = new FrameLayout(
							CommunityFilterOverview.ActivityInstance);
					// Long-pressing the row now opens onCreateContextMenu, which reads the
					// position from the tag set below.
					registerForContextMenu(flo);
					flo.setBackgroundResource(R.drawable.box_middle_gray);

					LinearLayout.LayoutParams llp_flo = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llp_flo.setMargins(8, 0, 8, 0);
					flo.setLayoutParams(llp_flo);

					flo.setTag(position);
					// The row finds its checkbox by the numeric position Id, which is also used as
					// the checkbox view id. If that checkbox is unchecked, the position is
					// selected in CurrentSync and the list reloads; tapping the selected row does
					// nothing.
					flo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							CheckBox clickedCheck = (CheckBox) v
									.findViewById(Integer
											.parseInt(((HashMap<String, Object>) v
													.getTag()).get("Id")
													.toString()));

							if (!clickedCheck.isChecked()) {
								CommonBase.CurrentSync
										.SelectPosition((HashMap<String, Object>) clickedCheck
												.getTag());
								clickedCheck.setChecked(true);

								LoadItems();
							}

						}
					});

					LinearLayout.LayoutParams llp_row = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llp_row.gravity = Gravity.CENTER;

					LinearLayout llo_row = new LinearLayout(
							CommunityFilterOverview.ActivityInstance);
					llo_row.setOrientation(LinearLayout.HORIZONTAL);
					llo_row.setPadding(10, 0, 10, 0);
					llo_row.setLayoutParams(llp_row);

					// Checkbox anlegen
					CheckBox chk = new CheckBox(
							CommunityFilterOverview.ActivityInstance);

					LinearLayout.LayoutParams llp_chk = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					chk.setLayoutParams(llp_chk);

					chk.setTag(position);
					// The Id must parse as an int, because the row click handler looks up this
					// checkbox by that number.
					chk.setId(Integer.parseInt(position.get("Id").toString()));
					// The checkbox is not clickable, so touches reach the row's listener, which
					// controls selection.
					chk.setClickable(false);

					// Each position map is expected to carry "selected" as "Y" or "N".
					if (position.get("selected").toString().equals("Y"))
						chk.setChecked(true);

					// Text setzen
					TextView txv = new TTFTextView(
							CommunityFilterOverview.ActivityInstance);

					LinearLayout.LayoutParams llp_txv = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					txv.setLayoutParams(llp_txv);

					String name = position.get("name").toString();

					// The name is split only at the first comma. Example: "Home,Office,North"
					// becomes "Home" on one line and "Office,North" on the next.
					if (name.contains(",")) {
						name = name.substring(0, name.indexOf(","))
								+ System.getProperty("line.separator")
								+ name.substring(name.indexOf(",") + 1);
					}

					txv.setText(name);
					txv.setTextColor(getResources().getColor(R.color.defaultText));

					llp_txv.gravity = Gravity.CENTER_VERTICAL;
					txv.setTextSize(16);
					txv.setGravity(Gravity.CENTER_VERTICAL);

					llo_row.addView(chk);
					llo_row.addView(txv);

					flo.addView(llo_row);

					llo_positions.addView(flo);

					index++;

				}

				// In the DorteRix environment there is no trailing separator, no "save position" box
				// and no collapsable wrapper.
				if (CommonBase.ENVIRONMENT != CommonBase.AppEnvironment.DorteRix) {
					// Abstandshalter
					FrameLayout flo_spacer = new FrameLayout(
							CommunityFilterOverview.ActivityInstance);
					LinearLayout.LayoutParams llp_flo_spacer = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llp_flo_spacer.setMargins(5, 0, 5, 0);
					flo_spacer.setLayoutParams(llp_flo_spacer);

					ImageView img = new ImageView(
							CommunityFilterOverview.ActivityInstance);
					FrameLayout.LayoutParams flp_img = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.FILL_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					img.setLayoutParams(flp_img);
					img.setImageResource(R.drawable.box_seperater_gray);
					flo_spacer.addView(img);

					llo_positions.addView(flo_spacer);

					// Neu ****************

					FrameLayout flo_new = new FrameLayout(
							CommunityFilterOverview.ActivityInstance);
					flo_new.setBackgroundResource(R.drawable.box_bottom_gray);

					LinearLayout.LayoutParams llp_flo_new = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					llp_flo_new.gravity = Gravity.CENTER;
					llp_flo_new.setMargins(8, 0, 8, 0);
					flo_new.setLayoutParams(llp_flo_new);

					// The empty listener makes the box clickable but triggers nothing.
					flo_new.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});

					TextView txv_new_1 = new TTFTextView(
							CommunityFilterOverview.ActivityInstance);

					FrameLayout.LayoutParams llp_txv_new_1 = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					llp_txv_new_1.gravity = Gravity.CENTER;
					txv_new_1.setLayoutParams(llp_txv_new_1);
					txv_new_1.setText(R.string.nearby_save_position);
					txv_new_1.setTextColor(getResources().getColor(
							android.R.color.black));
					txv_new_1.setTextSize(16);
					txv_new_1.setGravity(Gravity.CENTER);

					flo_new.addView(txv_new_1);
					llo_positions.addView(flo_new);

					/* Gespeicherte Positionen ********************* */

					new CollapsableBox(
							CommunityFilterOverview.ActivityInstance,
							(FrameLayout) findViewById(R.id.flo_positions),
							(LinearLayout) findViewById(R.id.llo_positions),
							true);

				}

			} catch (Exception e) {
				CommonBase.DebugLog(null, e);

			}

			// These two lines sit outside the try, so a failed build still allows the next
			// LoadItems and closes the dialog.
			loading = false;
			dismissProgressDialog();

		}

	}

	/**
	 * Removes the position passed as arg0[0], which is _CtxItem, through CurrentSync in the
	 * background, then reloads the list.
	 */
	public class AsyncDeletePosition extends AsyncTask<Object, Object, Object> {

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... arg0) {

			try {
				CommonBase.CurrentSync
						.RemovePosition((HashMap<String, Object>) arg0[0]);
			} catch (Exception e) {
				Log.e("Nearox -> Contacts", "Error: " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object arg0) {
			// The dialog opened in onPreExecute is closed by the loader's onPostExecute, not by
			// this task.
			LoadItems();
		}

	}

	/**
	 * Starts a loader only when none is running; calls made during a load are dropped, not queued.
	 */
	private void LoadItems() {

		try {

			if (!loading) {

				loading = true;

				AsyncPositionsLoader loadProperties = new AsyncPositionsLoader();

				loadProperties.execute();

			}

		} catch (Exception e) {
			CommonBase.DebugLog(null, e);

		}

	}

	/**
	 * Shows the name of the status whose StatusId equals the profile's status_id, or the default
	 * settings_status text when status_id is empty. If no entry matches, the label keeps its
	 * current text.
	 */
	private void LoadStatus() {

		try {
			TextView txv_status = (TTFTextView) findViewById(R.id.txv_status);

			String status = CommonBase.MyProfile.status_id;

			if (status.length() != 0) {

				for (Object s : _Statuse) {

					if (((HashMap<String, Object>) s).get("StatusId")
							.toString().equals(CommonBase.MyProfile.status_id)) {
						txv_status.setText(((HashMap<String, Object>) s).get(
								"StatusName").toString());
						break;
					}
				}
			} else {

				txv_status.setText(getResources().getString(
						R.string.settings_status));
			}

		} catch (Exception e) {

			CommonBase.DebugLog(null, e);
		}

	}

	/**
	 * A REQUEST_STATUS result refreshes the status label. Any other result reads an optional "Id"
	 * extra as a newly created position, then reloads the list so that position becomes selected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_STATUS) {
			LoadStatus();
		} else {

			if (data != null) {
				String newId = data.getStringExtra("Id");

				if (newId != null) {
					_NewCreatedPosition = newId;
				}
			}

			LoadItems();

		}

	}

	/**
	 * Function: onCreate Parmeters: savedInstanceState (Bundle) Description:
	 * Called when the activity is starting.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.communityfilteroverview);

		// Must come before CollapsableBox and loadCategories, which use it as their Context.
		CommunityFilterOverview.ActivityInstance = this;

		CommonBase.CheckRestart(this);

		new CollapsableBox(CommunityFilterOverview.ActivityInstance,
				(FrameLayout) findViewById(R.id.flo_categories),
				(LinearLayout) findViewById(R.id.llo_categories), true);

		FrameLayout flo_categories = (FrameLayout) findViewById(R.id.flo_categories);
		// Categories start hidden and are shown only in "locations" mode.
		flo_categories.setVisibility(View.GONE);
		LinearLayout llo_categories = (LinearLayout) findViewById(R.id.llo_categories);
		llo_categories.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			if (extras.containsKey("mode")) {

				// "events" hides the status and filter boxes. "locations" hides them too, but
				// shows and loads categories. With no mode, status and filters stay visible.
				if (extras.getString("mode").equals("events")) {
					((LinearLayout) findViewById(R.id.llo_status)).setVisibility(View.GONE);
					FrameLayout flo_filters = (FrameLayout) findViewById(R.id.flo_filters);
					flo_filters.setVisibility(View.GONE);
					LinearLayout llo_filters = (LinearLayout) findViewById(R.id.llo_filters);
					llo_filters.setVisibility(View.GONE);
				}

				else if (extras.getString("mode").equals("locations")) {
					((LinearLayout) findViewById(R.id.llo_status)).setVisibility(View.GONE);
					FrameLayout flo_filters = (FrameLayout) findViewById(R.id.flo_filters);
					flo_filters.setVisibility(View.GONE);
					LinearLayout llo_filters = (LinearLayout) findViewById(R.id.llo_filters);
					llo_filters.setVisibility(View.GONE);

					flo_categories.setVisibility(View.VISIBLE);
					llo_categories.setVisibility(View.VISIBLE);

					loadCategories();
				}

			}

		}

		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CommunityFilterOverview.this.finish();

			}
		});

		FrameLayout flo_done = (FrameLayout) findViewById(R.id.flo_done);
		flo_done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CommunityFilterOverview.this.finish();

			}
		});

		// Box Filter
		new CollapsableBox(CommunityFilterOverview.ActivityInstance,
				(FrameLayout) findViewById(R.id.flo_filters),
				(LinearLayout) findViewById(R.id.llo_filters), true);

		ImageView img_filter_status = (ImageView) findViewById(R.id.img_filter_status);
		img_filter_status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		ImageView img_filter_interests = (ImageView) findViewById(R.id.img_filter_basic);
		img_filter_interests.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		CheckBox chk_filter_all = (CheckBox) findViewById(R.id.chk_filter_all);
		CheckBox chk_filter_online = (CheckBox) findViewById(R.id.chk_filter_online);
		CheckBox chk_filter_flags = (CheckBox) findViewById(R.id.chk_filter_flags);
		CheckBox chk_filter_basic = (CheckBox) findViewById(R.id.chk_filter_basic);

		// Falls back to CommonBase.DefaultProximityFilter when nothing is stored; an unknown value
		// leaves all four boxes unchecked.
		String ACTIVE_PROXIMITY_FILTER = CommonBase.AppSettings.getString(
				"ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);

		if (ACTIVE_PROXIMITY_FILTER.equals("all"))
			chk_filter_all.setChecked(true);
		else if (ACTIVE_PROXIMITY_FILTER.equals("online"))
			chk_filter_online.setChecked(true);
		else if (ACTIVE_PROXIMITY_FILTER.equals("flags"))
			chk_filter_flags.setChecked(true);
		else if (ACTIVE_PROXIMITY_FILTER.equals("custom"))
			chk_filter_basic.setChecked(true);

		// The listeners are attached after the checked state is restored; the setChecked calls
		// above fire no click listener.
		chk_filter_all.setOnClickListener(checkBoxListener);
		chk_filter_online.setOnClickListener(checkBoxListener);
		chk_filter_flags.setOnClickListener(checkBoxListener);
		chk_filter_basic.setOnClickListener(checkBoxListener);

		/* Stored positions */
		LoadItems();

		// GetStatus runs on its own thread, and LoadStatus is posted back with runOnUiThread
		// because it sets a TextView.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {

					_Statuse = NearoxApi.GetStatus();

					CommunityFilterOverview.this.runOnUiThread(new Runnable() {
						public void run() {

							LoadStatus();

						}
					});

				} catch (Exception e) {
					CommonBase.DebugLog(null, e);
				}
			}
		});

		t.start();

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
