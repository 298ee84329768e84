/*
 * Shows a paged, pull-to-refresh list of nearby user profiles, filtered by a row of tabs and an
 * online-only toggle whose choices are stored in shared preferences. Every load runs through
 * AsyncGridItemLoader: it reads the current location, asks the sync layer for the next page, swaps
 * the result into the shared CommonBase.ProximityData that the grid adapter reads, and then sets
 * footers, empty-state text and the tab arrow on the UI thread. The loading flag keeps loads from
 * overlapping: tab taps, scroll paging and unforced LoadMoreItems calls return while it is set,
 * and a forced load waits in the background for it to clear. onFirstShow starts the first load,
 * and later onShow calls run AsyncRefreshCheck to decide whether a full reload is due. Service
 * messages and results from other screens arrive through NotifyMe and onActivityResult and end in
 * LoadMoreItems.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.fenvebex.activities.Homebase;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CommunityUsers extends BaseFragment {
    /**
     * Pull-to-refresh wrapper around the list. Its inner ListView is taken into list_main in
     * onCreateView, and the footers and the scroll listener are attached to that inner view, not
     * to this wrapper.
     */
    private com.handmark.pulltorefresh.library.PullToRefreshListView list_pull;
    private ListView list_main;
    /**
     * Reads CommonBase.ProximityData when it draws rows. It sits inside a swing-in animation
     * adapter, but change notices go to this object directly.
     */
    private ProximityGridAdapter userAdapter;
    /**
     * Root view inflated in onCreateView. Every footer and tab lookup goes through it, so the
     * methods that touch it depend on onCreateView having run first.
     */
    private View _View;
    private String _InstanceFilter = null;
    /**
     * Set to true inside doInBackground, just before the location and profile request, and set
     * back to false in onPostExecute. It is therefore still false between execute() and the start
     * of the background work.
     */
    private boolean loading = false;
    private ProgressDialog _GPSDialog = null;
    private boolean _Paused = false;
    private String _CurrentLoadedPosition = null;
    /**
     * Status id to label dictionary. It is loaded on first use, by GetStatusText or by the first
     * background load, and kept for the life of the fragment.
     */
    private HashMap<String, String> _Statuse = null;
    /**
     * Becomes true as soon as a load is started. AsyncRefreshCheck always asks for a reload while
     * it is still false.
     */
    private boolean _Loaded = false;
    private ImageView _MapImage = null;
    /**
     * Becomes true when NotifyMe receives the reference "PublicWall". GetActionBarSettings then
     * shows a back button instead of the slide-menu button.
     */
    private boolean _BackMode = false;
    /**
     * Last REFERENCE value received through NotifyMe. The custom tab passes it on to the filter
     * screen.
     */
    private String _ActivityReference = null;
    /**
     * Filter key read at the start of the last load. onShow and AsyncRefreshCheck compare it with
     * the stored preference to detect a filter change made elsewhere.
     */
    private String _CurrentProximityFilter = null;
    private boolean _FilterMenuVisible = false;
    private boolean _PositionMenuVisible = false;
    private boolean _BlockTabMenu = false;
    /**
     * Stays true while a Homebase screen opened by onPostExecute is pending, so further
     * location-less loads do not open a second one. onActivityResult clears it.
     */
    private boolean waitingForHomebase = false;
    private static int ROWHEIGHT = 120;
    /**
     * Static, so it is shared by every instance of this fragment. It holds the time of the last
     * load start, and AsyncRefreshCheck reloads once ten minutes have passed since then.
     */
    private static Date _LastRefresh = null;
    private static boolean disableClearFocus = false;
    /**
     * Static location map of the last load, keyed by geo_lat, geo_lng and provider. A new position
     * more than 500 away, as measured by GetDistance, forces a reset.
     */
    private static Map _LoadedLocation = null;
    /**
     * Tag map of the row whose context menu was opened last. It is set in onCreateContextMenu.
     */
    private static HashMap<String, Object> _CtxItem = null;
    private static final int ACTION_FILTER = 1;
    /**
     * Request code for the Homebase screen, matched in onActivityResult.
     */
    private static final int ACTION_HOMEBASE = 2;
    private static final int INTENT_DEMO_PROFILE = 5;
    private static final int ACTION_NEW_POSITION = 6;
    /**
     * Public message codes that other screens pass to NotifyMe. Code 7 carries a new filter key;
     * code 8 carries a screen reference.
     */
    public static final int ACTION_FILTER_UPDATE = 7;
    public static final int ACTION_REFERENCE_UPDATE = 8;
    /**
     * Search text passed as the first task parameter. While it is non-empty, scroll paging is off.
     * Pull-to-refresh clears it, and so does AsyncRefreshCheck.
     */
    private String _Search = null;
    private int ProfileCount = 0;
    private TTFEditText _EtxSearch;
    private Button _BtnCancelSearch;
    private String _CurrentLocationProvider = null;
    /**
     * Number of profiles the last load added. It stays -1 until a load has finished. Scroll paging
     * runs only while it is above 0, so a page that adds nothing stops further paging.
     */
    private int _LastReceivedProfileCount = -1;
    /**
     * When onPostExecute finds this true, it skips all result handling once and then resets the
     * flag.
     */
    private boolean _CancelCurrentTask = false;
    /**
     * Filter hash fetched from the sync layer after each successful load.
     */
    private String _CurrentFilterHash = null;


    /**
     * Looks the id up in the lazily loaded status dictionary. It returns null for an unknown id,
     * since HashMap.get gives null for a missing key, and also returns null when loading the
     * dictionary throws.
     */
    private String GetStatusText(String status_id) {
        try {
            if (_Statuse == null) _Statuse = CommonBase.CurrentSync.GetStatusDictionary();
            return _Statuse.get(status_id);
        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
        return null;
    }

    /**
     * Delayed reload meant for a worker thread. It waits three seconds, then on the UI thread
     * shows the loading footer and starts a reset load with Arg as the search text. It calls the
     * task directly rather than going through LoadMoreItems, so the offline and loading checks
     * there are not applied.
     */
    public class ReloadThread implements Runnable {

        private Object Arg = null;

        public ReloadThread(Object arg) {
            Arg = arg;
        }

        public void run() {
            try {
                // Blocks the calling thread for three seconds, so it must not run on the UI
                // thread.
                Thread.sleep(3000);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Id 8888 is the "loading more" footer built in onCreateView.
                        FrameLayout flo_footer = (FrameLayout) _View.findViewById(8888);
                        flo_footer.setVisibility(View.VISIBLE);
                        AsyncGridItemLoader a = new AsyncGridItemLoader();
                        // Parameters are search text, a flag that doInBackground never reads, and
                        // reset=true. No force value is passed, so force defaults to false.
                        a.execute(Arg, false, true);
                    }
                });
            } catch (Exception ex) {
                CommonBase.DebugLog(null, ex);
            }
        }
    }

    /**
     * Starts the first page unless the device is offline or a load is already running. When it
     * does start one, it also clears _FirstLoad, so later onShow calls begin running
     * AsyncRefreshCheck. When offline it only hides the progress bar and the footer.
     */
    private void LoadFirstItems() {
        try {
            if (CommonBase.IsOffline) {
                // The host's progress methods are only called when the activity is exactly
                // SlidingWrapper, compared by class rather than by instanceof.
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).HideProgressBar();
                ((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
                return;
            }
            if (!loading) {
                _Loaded=true;
                if (_View != null) {
                    FrameLayout flo_footer = (FrameLayout) _View.findViewById(8888);
                    flo_footer.setVisibility(FrameLayout.VISIBLE);
                }
                AsyncGridItemLoader a = new AsyncGridItemLoader();
                // Reset is false here, so the page count starts from the existing
                // CommonBase.ProximityData.ProfileCount. The background code still turns reset on
                // if the position moved more than 500 since the last load.
                a.execute(_Search, true, false);
                _LastRefresh = new Date();
                _FirstLoad = false;
            }
        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
    }

    /**
     * Starts a load of the next page, or of a fresh list when reset is true. Without force it does
     * nothing while a load runs. With force the task is started anyway and waits in the background
     * for the running load to end. The progress bar is shown only for resets.
     */
    public void LoadMoreItems(boolean reset, boolean force) {
        try {
            if (CommonBase.IsOffline) {
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).HideProgressBar();
                ((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
                return;
            }
            FrameLayout flo_footer_no_more = (FrameLayout) _View.findViewById(7777);
            // Hides the "no more results" footer before anything else, so that only onPostExecute
            // can show it again, for an empty custom search.
            flo_footer_no_more.setVisibility(View.GONE);
            if ((loading && !force)) {
                return;
            }
            _Loaded=true;
            if (reset && getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).ShowProgressBar();
            FrameLayout flo_footer = (FrameLayout) _View.findViewById(8888);
            flo_footer.setVisibility(FrameLayout.VISIBLE);
            AsyncGridItemLoader a = new AsyncGridItemLoader();
            // Parameters are search text, an unread flag, reset and force. doInBackground reads
            // index 2 and index 3 only when they are present.
            a.execute(_Search, false, reset, force);
            _LastRefresh = new Date();
        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
    }

    /**
     * Background profile loader. Parameters are [search, unread flag, reset?, force?]. It returns
     * -99 when no location is available, the location map after a load, or null when an exception
     * escapes. onPostExecute maps each of these to UI changes and always clears the loading flag.
     */
    public class AsyncGridItemLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Raised at the start of every load. AsyncRefreshCheck returns false on this flag,
                // but only after its checks for an unloaded list, a filter change and a search.
                CommonBase.BlockCommunityRefresh = true;
                if (_Statuse == null) _Statuse = CommonBase.CurrentSync.GetStatusDictionary();
                boolean reset = false;
                if (params.length > 2) reset = (Boolean)params[2];
                boolean force = false;
                if (params.length > 3) force = (Boolean)params[3];

                // a forced load waits until the running one has finished
                if (force) {
                    while (loading) {
                        Thread.sleep(1000);
                    }
                }

                // Set here rather than in LoadMoreItems, so two execute() calls that are close
                // together can both get past the check in LoadMoreItems.
                loading = true;
                HashMap<String, String> myLocation = CommonBase.GetLocation(true);
                // A move of more than 500, in GetDistance units, from the last loaded position
                // turns any load into a reset. On the first load _LoadedLocation is null, so this
                // check is skipped.
                if (_LoadedLocation != null && myLocation != null &&
                        MyLocationManager.GetDistance(Double.parseDouble(myLocation.get("geo_lat").toString()),
                                Double.parseDouble(myLocation.get("geo_lng").toString()),
                                Double.parseDouble(_LoadedLocation.get("geo_lat").toString()),
                                Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500)
                    reset = true;
                _LoadedLocation = myLocation;
                // No location: the -99 result makes onPostExecute open the Homebase screen.
                // loading stays true until onPostExecute runs.
                if (_LoadedLocation == null) return -99;
                Map<String, String> location_data = CommonBase.GetLocation(false);
                CommonBase.DebugLog(
                        "CommunityUsers",
                        "GPS Ranking - " + location_data.get("ranking").toString());
                int ProfileCount=0;
                try {
                    // Profile count before this load, kept to compute how many the load adds. A
                    // reset starts from 0.
                    if (reset) ProfileCount = 0; else ProfileCount = CommonBase.ProximityData.ProfileCount;
                    _CurrentProximityFilter = CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
                    String filter = null;
                    // An empty search string counts as no filter. The saved nick replaces it, but
                    // only while the active filter is "custom" and the nick is non-empty.
                    if (params[0] != null && !params[0].toString().equals("")) filter = params[0].toString();
                    HashMap<String, Object> hs = CommonBase.CurrentSync.GetFilter();
                    if (hs.containsKey("nick") && hs.get("nick") != null && !hs.get("nick").toString().equals("")) {
                        if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("custom")) {
                            filter = hs.get("nick").toString();
                        }
                    }
                    _CurrentLocationProvider = _LoadedLocation.get("provider")!=null ? _LoadedLocation.get("provider").toString() : null;
                    ProfileListObject l = CommonBase.ProximityData;
                    if (l!=null) l.Search = filter;
                    // Page size is ProximityColumnCount times 8, so 3 columns ask for 24 profiles.
                    // The existing list object is passed in. The first argument is true for resets
                    // and for any non-empty filter.
                    l = CommonBase.CurrentSync.FillProfilesList(reset || (filter != null && !filter.equals("")), Math.round(CommonBase.ProximityColumnCount * 8), "user", filter, null, true, true, false, false, l, CommonBase.ProximityColumnCount);
                    // Final copy, so the UI-thread runnable below can capture it.
                    final ProfileListObject loaded = l;
                    // The adapter reads ProximityData, so it is changed and told about the change on
                    // the UI thread, where list adapters must be notified.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            CommonBase.ProximityData = loaded;
                            userAdapter.notifyDataSetChanged();
                        }
                    });
                    CommunityUsers.this._CurrentFilterHash = CommonBase.CurrentSync.GetFilterHash();
                    // Example: 40 profiles before and 56 after gives 16. A reset that returns 24
                    // gives 24 - 0 = 24. A result of 0 stops scroll paging in onScroll.
                    CommunityUsers.this._LastReceivedProfileCount = l.ProfileCount - ProfileCount;
                } catch (Exception ex) {
                    CommonBase.DebugLog("CommunityUsers", ex);
                }

                // After a reset the list scrolls back to the first row, on the UI thread.
                if (reset) getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        list_main.smoothScrollToPosition(0);
                    }
                });
                // The location map is returned so that onPostExecute can check it for an "error"
                // key.
                return _LoadedLocation;
            } catch (Exception ex) {
                CommonBase.DebugLog("CommunityUsers", ex);
            }
            return null;
        }

        /**
         * Shows the action-bar spinner when the host is a SlidingWrapper. With no activity
         * attached it does nothing.
         */
        protected void onPreExecute() {
            if (getActivity() == null) return;
            if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
        }

        /**
         * Runs on the UI thread. The steps up to RefreshNavigation run for every outcome,
         * cancelled ones included, so the list is redrawn, the pull indicator stops and the
         * loading guard is released before the result is looked at.
         */
        protected void onPostExecute(Object result) {
            try {
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).HideActionBarProgressBar();
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).HideProgressBar();
            } catch (Exception ex) {
                CommonBase.DebugLog("CommunityUsers", ex);
            }
            userAdapter.notifyDataSetChanged();
            list_pull.onRefreshComplete();
            loading = false;
            RefreshNavigation();
            if (_CancelCurrentTask) {
                _CancelCurrentTask=false;
                return;
            }
            try {
                String filter = CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
                // -99 from doInBackground means no location was available.
                if (result != null && result.getClass().equals(Integer.class) && ((Integer)result) == -99) {
                    if (!waitingForHomebase) {
                        waitingForHomebase = true;
                        // Already cleared above; the Homebase screen returns through
                        // onActivityResult with ACTION_HOMEBASE.
                        loading=false;
                        CommonBase.DebugLog("CommunityUsers", "No Location, starting Homebase request");
                        Intent intent = new Intent(_View.getContext(), Homebase.class);
                        startActivityForResult(intent, ACTION_HOMEBASE);
                    }
                } else {
                    // Any other non-null result is the location map. An "error" entry in it
                    // produces an alert about resetting the device position.
                    if (result != null && ((Map)result).containsKey("error")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(_View.getContext());
                        alert.setTitle(getResources().getString(R.string.error));
                        alert.setMessage(getResources().getString(R.string.error_geo_reset_device));
                        alert.create().show();
                    }
                    // The "check your filters" footer appears only for the custom filter when it
                    // returns no profiles. Every other case hides it.
                    if (CommonBase.ProximityData!=null && CommonBase.ProximityData.ProfileCount==0 && CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals("custom")) {
                        FrameLayout flo_footer_no_more = (FrameLayout) _View.findViewById(7777);
                        flo_footer_no_more.setVisibility(View.VISIBLE);
                    } else {
                        ((FrameLayout) _View.findViewById(7777)).setVisibility(View.GONE);
                    }
                    FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
                    // Empty state. The message depends on the active filter and, for most filters,
                    // on the online-only preference. That preference defaults to "Y" when the
                    // location ranking is "2". Example: filter "new", no saved preference, ranking
                    // "2" gives community_new_empty_online.
                    if (CommonBase.ProximityData==null || CommonBase.ProximityData.ProfileCount==0) {
                        TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
                        String currentfilter = CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
                        if (currentfilter.equals("online")) {
                            txv_empty.setText(getActivity().getResources().getString(R.string.community_all_empty_online));
                        } else if (currentfilter.equals("all")) {
                            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N").equals("Y")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_all_empty_online));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_all_empty_offline));
                            }
                        } else if (currentfilter.equals("new")) {
                            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N").equals("Y")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_new_empty_online));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_new_empty_offline));
                            }
                        } else if (currentfilter.equals("flags")) {
                            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N").equals("Y")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_online));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_offline));
                            }
                        } else if (currentfilter.equals("custom")) {
                            // For the custom filter the text depends only on whether a nick filter
                            // is set, not on the online-only preference.
                            if (CommonBase.CurrentSync.GetFilter("nick")!=null && !CommonBase.CurrentSync.GetFilter("nick").equals("")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.proximity_no_results_nickname));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.proximity_no_results_search));
                            }
                        } else if (currentfilter.equals("follow")) {
                            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N").equals("Y")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_online));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_i_follow_empty_offline));
                            }
                        } else if (currentfilter.equals("followers")) {
                            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N").equals("Y")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_follow_me_empty_online));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_follow_me_empty_offline));
                            }
                        } else if (currentfilter.equals("matching")) {
                            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N").equals("Y")) {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_hits_empty_online));
                            } else {
                                txv_empty.setText(getActivity().getResources().getString(R.string.community_hits_empty_offline));
                            }
                        }
                        flo_empty.setVisibility(View.VISIBLE);
                    } else {
                        flo_empty.setVisibility(View.GONE);
                    }
                    ((FrameLayout) _View.findViewById(8888)).setVisibility(View.INVISIBLE);
                    if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).HideProgressBar();
                }
            } catch (Exception ex) {
                CommonBase.DebugLog(null, ex);
            } finally {
                ((SlidingWrapper)CommonBase.SlideWrapper).HideProgressBar();
                FrameLayout flo_footer = (FrameLayout) _View.findViewById(8888);
                flo_footer.setVisibility(FrameLayout.INVISIBLE);
            }
        }
    }

    /**
     * Handles the Homebase screen opened when no location was available. RESULT_OK starts a fresh
     * load, and -2 asks the host to finish. Any other code only clears the waiting flag, so the
     * next location-less load may open the screen again.
     */
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        try {
            if (requestCode == ACTION_HOMEBASE) {
                waitingForHomebase = false;
                if (resultCode == Activity.RESULT_OK) {
                    LoadMoreItems(true, false);
                } else if(resultCode == -2 && getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) {
                    ((SlidingWrapper)getActivity()).FinishControl();
                }
            }
        } catch (Exception ex) {
            CommonBase.DebugLog(null, ex);
        }
    }

    /**
     * Stores the filter key with commit(), which writes synchronously, so the loader started right
     * after reads the new key. Progress indicators and the reset load are started on the UI
     * thread.
     */
    private void SetCurrentFilter(String filter_key) {
        try {
            SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
            editor.putString("ACTIVE_PROXIMITY_FILTER", filter_key);
            editor.commit();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowProgressBar();
                    if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
                    LoadMoreItems(true, false);
                }
            });
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
        }
    }

   /**
    * Same flow as SetCurrentFilter, for the online-only preference, stored as "Y" or "N".
    */
   private void SetOnlineFilter(boolean filter_status) {
       try {
           SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
           editor.putString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", filter_status ? "Y" : "N");
           editor.commit();
           getActivity().runOnUiThread(new Runnable() {
               public void run() {
                   if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowProgressBar();
                   if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
                   LoadMoreItems(true, false);
               }
           });
       } catch (Exception ex) {
           CommonBase.DebugLog("CommunityUsers", ex);
       }
   }

    /**
     * Moves the selection arrow to the slot of the stored filter. The arrow's tag "1" to "7"
     * records its current slot, which gives the start x of (tag-1) times one seventh of the screen
     * width. With a width of 1400, each slot is 200, so tag "3" starts at 400.
     */
    private void RefreshNavigation() {
        try {
            FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
            FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
            FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
            FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
            float start = 0;
            if (flo_selected_filter_arrow.getTag().equals("1")) {
                start = 0;
            } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                start = CommonBase.DevicePixelWidth / 7;
            } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                start = CommonBase.DevicePixelWidth / 7 * 2;
            } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                start = CommonBase.DevicePixelWidth / 7 * 3;
            } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                start = CommonBase.DevicePixelWidth / 7 * 4;
            } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                start = CommonBase.DevicePixelWidth / 7 * 5;
            } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                start = CommonBase.DevicePixelWidth / 7 * 6;
            }

            // A filter without a slot here, such as "flags" or a missing key (read as ""), leaves
            // the arrow and its tag unchanged.
            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER","").equals("all")) {
                flo_selected_filter_arrow.setTag("1");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, 0).start();
            } else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER","").equals("follow")) {
                flo_selected_filter_arrow.setTag("2");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7).start();
            } else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER","").equals("followers")) {
                flo_selected_filter_arrow.setTag("3");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 2).start();
            } else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER","").equals("new")) {
                flo_selected_filter_arrow.setTag("4");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 3).start();
            } else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER","").equals("matching")) {
                flo_selected_filter_arrow.setTag("5");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 4).start();
            } else if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER","").equals("custom")) {
                flo_selected_filter_arrow.setTag("6");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 5).start();
            }
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
        }
    }

    /**
     * Builds the list, both footers and the tab handlers, and sets the online icon from the stored
     * preference. It starts no load itself: that happens in onFirstShow.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _View = inflater.inflate(R.layout.communityusers, container, false);

        if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).ShowProgressBar();

        CommonBase.CurrentSync.GetFilterHash();

        // Both upgrade panels open the "Goodies" section through the host.
        FrameLayout flo_getprime_hits = (FrameLayout)_View.findViewById(R.id.flo_getprime_hits);
        flo_getprime_hits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).LoadContent("Goodies");
            }
        });

        FrameLayout flo_getprime_followers = (FrameLayout)_View.findViewById(R.id.flo_getprime_followers);
        flo_getprime_followers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).LoadContent("Goodies");
            }
        });

        // The adapter gets its row height and column count from CommonBase, and the same column
        // count sets the page size in the loader.
        userAdapter = new ProximityGridAdapter(getActivity(), _View.getContext(), CommonBase.ProximityRowHeight, CommonBase.ProximityColumnCount, 1);
        list_pull = (PullToRefreshListView) _View.findViewById(R.id.profileslistview);
        list_pull.setShowIndicator(false);
        list_main = list_pull.getRefreshableView();
        list_main.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // "Loading more" footer, 30 display pixels high. It is given id 8888 so that other methods
        // can find it through _View.findViewById. It starts invisible rather than gone, so it
        // keeps its height.
        FrameLayout flo_footer = new FrameLayout(_View.getContext());
        flo_footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, CommonBase.DisplayPixel(30)));
        flo_footer.setId(8888);
        flo_footer.setVisibility(FrameLayout.INVISIBLE);
        LinearLayout llo_footer = new LinearLayout(_View.getContext());
        llo_footer.setGravity(Gravity.CENTER);
        llo_footer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        llo_footer.setOrientation(LinearLayout.HORIZONTAL);
        // With a weight sum of 10, the spinner takes 4 parts and the text 6 parts of the footer
        // width.
        llo_footer.setWeightSum(10);
        LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llp_pgr_footer.gravity = Gravity.RIGHT;
        llp_pgr_footer.weight = 4;
        ProgressBar pgr_footer = new ProgressBar(_View.getContext());
        pgr_footer.setLayoutParams(llp_pgr_footer);
        llo_footer.addView(pgr_footer);
        LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llp_txv_footer.gravity = Gravity.LEFT;
        llp_txv_footer.weight = 6;
        TTFTextView txv_footer = new TTFTextView(_View.getContext());
        txv_footer.setGravity(Gravity.LEFT);
        txv_footer.setTextColor(Color.parseColor("#ffffff"));
        txv_footer.setText(R.string.table_footer_loading_more_profiles);
        txv_footer.setLayoutParams(llp_txv_footer);
        txv_footer.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
        llo_footer.addView(txv_footer);
        flo_footer.addView(llo_footer);
        // Footers are added before setAdapter below, as older platform versions require for
        // ListView footers.
        list_main.addFooterView(flo_footer);

        // "No results, check filters" footer with id 7777. It starts gone and is shown only by
        // onPostExecute.
        FrameLayout flo_footer_no_more = new FrameLayout(_View.getContext());
        flo_footer_no_more.setId(7777);
        flo_footer_no_more.setVisibility(FrameLayout.GONE);
        AbsListView.LayoutParams llp_flo_footer_no_more = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, CommonBase.DisplayPixel(30));
        flo_footer_no_more.setLayoutParams(llp_flo_footer_no_more);
        FrameLayout.LayoutParams llp_txv_footer_no_more = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp_txv_footer_no_more.gravity = Gravity.CENTER;
        TTFTextView txv_footer_no_more = new TTFTextView(_View.getContext());
        txv_footer_no_more.setGravity(Gravity.CENTER);
        txv_footer_no_more.setText(R.string.proximity_no_results_check_filters);
        txv_footer_no_more.setLayoutParams(llp_txv_footer_no_more);
        txv_footer_no_more.setTextColor(Color.parseColor("#ffffff"));
        txv_footer_no_more.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
        flo_footer_no_more.addView(txv_footer_no_more);
        list_main.addFooterView(flo_footer_no_more);

        // Rows swing in from the bottom. Change notices still go to userAdapter, which this
        // adapter wraps.
        AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(userAdapter);
        animAdapter.setAbsListView(list_main);

        list_main.setAdapter(animAdapter);

        list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                _Search = null;
                AppService.NotifyService(AppService.CMD_GPS, "");
                LoadMoreItems(true, false);
            }
        });

        list_main.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible item reaches the second-to-last entry and there are
                // at least 7 entries, the two footers included. Example: first 10, visible 6,
                // total 17 gives 16 >= 16, so it loads.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1 && totalItemCount >= 7;
                if (loadMore && !loading) {
                    // Paging continues only while the last load added profiles and no search is
                    // active, which stops repeated requests at the end of the list.
                    if (_LastReceivedProfileCount > 0 && (_Search == null || _Search.equals(""))) {
                        LoadMoreItems(false, false);
                    }
                }
            }
        });

        FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
        // The arrow is one seventh of the screen wide and starts in slot 1 at x=0. Its tag must
        // stay in step with its position for the animations to start from the right place.
        FrameLayout.LayoutParams llp_flo_selected_filter_arrow = new FrameLayout.LayoutParams(CommonBase.DevicePixelWidth / 7, FrameLayout.LayoutParams.WRAP_CONTENT);
        llp_flo_selected_filter_arrow.gravity = Gravity.BOTTOM | Gravity.LEFT;
        flo_selected_filter_arrow.setLayoutParams(llp_flo_selected_filter_arrow);
        flo_selected_filter_arrow.setX(0);
        flo_selected_filter_arrow.setTag("1");

        FrameLayout flo_filter_all = (FrameLayout)_View.findViewById(R.id.flo_filter_all);
        flo_filter_all.setOnClickListener(new View.OnClickListener() {

            // Each tab handler follows the same steps: ignore taps while loading, animate the
            // arrow from its current slot to the tab's slot, show the list, then store the filter,
            // which starts a reset load.
            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
                float start = 0;
                if (flo_selected_filter_arrow.getTag().equals("1")) {
                    start = 0;
                } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                    start = CommonBase.DevicePixelWidth / 7;
                } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                    start = CommonBase.DevicePixelWidth / 7 * 2;
                } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                    start = CommonBase.DevicePixelWidth / 7 * 3;
                } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                    start = CommonBase.DevicePixelWidth / 7 * 4;
                } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                    start = CommonBase.DevicePixelWidth / 7 * 5;
                } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                    start = CommonBase.DevicePixelWidth / 7 * 6;
                }
                flo_selected_filter_arrow.setTag("1");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, 0).start();
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                flo_trial_followers.setVisibility(View.GONE);
                flo_trial_hits.setVisibility(View.GONE);
                flo_list.setVisibility(View.VISIBLE);
                SetCurrentFilter("all");
            }
        });

        FrameLayout flo_filter_following = (FrameLayout)_View.findViewById(R.id.flo_filter_following);
        flo_filter_following.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
                float start = 0;
                if (flo_selected_filter_arrow.getTag().equals("1")) {
                    start = 0;
                } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                    start = CommonBase.DevicePixelWidth / 7;
                } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                    start = CommonBase.DevicePixelWidth / 7 * 2;
                } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                    start = CommonBase.DevicePixelWidth / 7 * 3;
                } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                    start = CommonBase.DevicePixelWidth / 7 * 4;
                } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                    start = CommonBase.DevicePixelWidth / 7 * 5;
                } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                    start = CommonBase.DevicePixelWidth / 7 * 6;
                }
                flo_selected_filter_arrow.setTag("2");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7).start();
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                flo_trial_followers.setVisibility(View.GONE);
                flo_trial_hits.setVisibility(View.GONE);
                flo_list.setVisibility(View.VISIBLE);
                SetCurrentFilter("follow");
            }
        });

        FrameLayout flo_filter_follower = (FrameLayout)_View.findViewById(R.id.flo_filter_follower);
        flo_filter_follower.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
                float start = 0;
                if (flo_selected_filter_arrow.getTag().equals("1")) {
                    start = 0;
                } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                    start = CommonBase.DevicePixelWidth / 7;
                } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                    start = CommonBase.DevicePixelWidth / 7 * 2;
                } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                    start = CommonBase.DevicePixelWidth / 7 * 3;
                } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                    start = CommonBase.DevicePixelWidth / 7 * 4;
                } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                    start = CommonBase.DevicePixelWidth / 7 * 5;
                } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                    start = CommonBase.DevicePixelWidth / 7 * 6;
                }
                flo_selected_filter_arrow.setTag("3");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 2).start();
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                // Without Prime, the followers tab shows the trial panel instead of loading a
                // list, with the cached follower count, refreshed in the background. The stored
                // filter is not changed.
                if (!CommonBase.HasPrime()) {
                    flo_trial_followers.setVisibility(View.VISIBLE);
                    flo_trial_hits.setVisibility(View.GONE);
                    flo_list.setVisibility(View.GONE);
                    TextView txv_count2_followers = (TextView)_View.findViewById(R.id.txv_count2_followers);
                    txv_count2_followers.setText(CommonBase.MyProfile.followCount);
                    AsyncRefreshMyProfile a = new AsyncRefreshMyProfile();
                    a.execute(txv_count2_followers);
                    return;
                } else {
                    flo_trial_followers.setVisibility(View.GONE);
                    flo_trial_hits.setVisibility(View.GONE);
                    flo_list.setVisibility(View.VISIBLE);
                    SetCurrentFilter("followers");
                }
            }
        });

        FrameLayout flo_filter_new = (FrameLayout)_View.findViewById(R.id.flo_filter_new);
        flo_filter_new.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
                float start = 0;
                if (flo_selected_filter_arrow.getTag().equals("1")) {
                    start = 0;
                } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                    start = CommonBase.DevicePixelWidth / 7;
                } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                    start = CommonBase.DevicePixelWidth / 7 * 2;
                } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                    start = CommonBase.DevicePixelWidth / 7 * 3;
                } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                    start = CommonBase.DevicePixelWidth / 7 * 4;
                } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                    start = CommonBase.DevicePixelWidth / 7 * 5;
                } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                    start = CommonBase.DevicePixelWidth / 7 * 6;
                }
                flo_selected_filter_arrow.setTag("4");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 3).start();
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                flo_trial_followers.setVisibility(View.GONE);
                flo_trial_hits.setVisibility(View.GONE);
                flo_list.setVisibility(View.VISIBLE);
                SetCurrentFilter("new");
            }
        });

        FrameLayout flo_filter_hits = (FrameLayout)_View.findViewById(R.id.flo_filter_hits);
        flo_filter_hits.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
                float start = 0;
                if (flo_selected_filter_arrow.getTag().equals("1")) {
                    start = 0;
                } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                    start = CommonBase.DevicePixelWidth / 7;
                } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                    start = CommonBase.DevicePixelWidth / 7 * 2;
                } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                    start = CommonBase.DevicePixelWidth / 7 * 3;
                } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                    start = CommonBase.DevicePixelWidth / 7 * 4;
                } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                    start = CommonBase.DevicePixelWidth / 7 * 5;
                } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                    start = CommonBase.DevicePixelWidth / 7 * 6;
                }
                flo_selected_filter_arrow.setTag("5");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 4).start();
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                if (!CommonBase.HasPrime()) {
                    flo_trial_followers.setVisibility(View.GONE);
                    flo_trial_hits.setVisibility(View.VISIBLE);
                    flo_list.setVisibility(View.GONE);
                    TextView txv_count2_hits = (TextView)_View.findViewById(R.id.txv_count2_hits);
                    // Trial hits panel. The counter starts at "0" and AsyncMatchesCounter fills it
                    // in.
                    txv_count2_hits.setText("0");
                    AsyncMatchesCounter a = new AsyncMatchesCounter();
                    a.execute(txv_count2_hits);
                    return;
                } else {
                    flo_trial_followers.setVisibility(View.GONE);
                    flo_trial_hits.setVisibility(View.GONE);
                    flo_list.setVisibility(View.VISIBLE);
                    SetCurrentFilter("matching");
                }
            }
        });

        FrameLayout flo_filter_custom = (FrameLayout)_View.findViewById(R.id.flo_filter_custom);
        flo_filter_custom.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_selected_filter_arrow = (FrameLayout)_View.findViewById(R.id.flo_selected_filter_arrow);
                float start = 0;
                if (flo_selected_filter_arrow.getTag().equals("1")) {
                    start = 0;
                } else if(flo_selected_filter_arrow.getTag().equals("2")) {
                    start = CommonBase.DevicePixelWidth / 7;
                } else if(flo_selected_filter_arrow.getTag().equals("3")) {
                    start = CommonBase.DevicePixelWidth / 7 * 2;
                } else if(flo_selected_filter_arrow.getTag().equals("4")) {
                    start = CommonBase.DevicePixelWidth / 7 * 3;
                } else if(flo_selected_filter_arrow.getTag().equals("5")) {
                    start = CommonBase.DevicePixelWidth / 7 * 4;
                } else if(flo_selected_filter_arrow.getTag().equals("6")) {
                    start = CommonBase.DevicePixelWidth / 7 * 5;
                } else if(flo_selected_filter_arrow.getTag().equals("7")) {
                    start = CommonBase.DevicePixelWidth / 7 * 6;
                }
                flo_selected_filter_arrow.setTag("6");
                ObjectAnimator.ofFloat(flo_selected_filter_arrow, "translationX", start, CommonBase.DevicePixelWidth / 7 * 5).start();
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                flo_trial_followers.setVisibility(View.GONE);
                flo_trial_hits.setVisibility(View.GONE);
                flo_list.setVisibility(View.VISIBLE);
                // Back mode is dropped and the action bar rebuilt, so the slide-menu button
                // returns before the filter screen opens.
                _BackMode=false;
                // The custom tab does not load here: it clears the saved filter and opens the
                // filter screen, passing the current reference on (none on the start screen).
                CommonBase.CurrentSync.ResetFilter();
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).UpdateActionBar(GetActionBarSettings());
                HashMap<String, Object> section_params = new HashMap<String, Object>();
                if (_ActivityReference != null) section_params.put("REFERENCE", _ActivityReference);
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).LoadContent("CommunityFilter", section_params);
            }
        });

        FrameLayout flo_filter_online = (FrameLayout)_View.findViewById(R.id.flo_filter_online);
        flo_filter_online.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loading) return;
                FrameLayout flo_list = (FrameLayout)_View.findViewById(R.id.flo_list);
                FrameLayout flo_trial_followers = (FrameLayout)_View.findViewById(R.id.flo_trial_followers);
                FrameLayout flo_trial_hits = (FrameLayout)_View.findViewById(R.id.flo_trial_hits);
                flo_trial_followers.setVisibility(View.GONE);
                flo_trial_hits.setVisibility(View.GONE);
                flo_list.setVisibility(View.VISIBLE);
                ImageView imv_filter_online = (ImageView)_View.findViewById(R.id.imv_filter_online);
                if (imv_filter_online.getTag()==null || imv_filter_online.getTag().equals("4")) {
                    imv_filter_online.setImageResource(R.drawable.profile_ico_1);
                    imv_filter_online.setTag("1");
                    SetOnlineFilter(false);
                } else {
                    imv_filter_online.setImageResource(R.drawable.profile_ico_4);
                    imv_filter_online.setTag("4");
                    SetOnlineFilter(true);
                }
            }
        });

        CommonBase.DebugLog("CommunityUsers", "CURRENT RANKING SETTINGS: " + CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", "NONE"));
        CommonBase.DebugLog("CommunityUsers", "CURRENT RANKING SERVER: " + CommonBase.CurrentPositionRanking);
        try {
            ImageView imv_filter_online = (ImageView)_View.findViewById(R.id.imv_filter_online);
            // The icon starts from the stored preference, which defaults to "Y" when the location
            // ranking is "2". If reading the location throws, the icon stays as the layout defines
            // it.
            String default_value = CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N";
            if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", default_value).equals("N")) {
                imv_filter_online.setImageResource(R.drawable.profile_ico_1);
                imv_filter_online.setTag("1");
            } else {
                imv_filter_online.setImageResource(R.drawable.profile_ico_4);
                imv_filter_online.setTag("4");
            }
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
        }

        return _View;
    }

    /**
     * Fills the TextView passed as the only parameter with the number of profiles the "matching"
     * request returns. A null list or an error gives "0". The view is saved in doInBackground and
     * written only in onPostExecute, on the UI thread.
     */
    public class AsyncMatchesCounter extends AsyncTask {
        TextView txv_counter = null;

        @Override
        protected Object doInBackground(Object... params) {
            try {
                txv_counter = (TextView)params[0];
                ArrayList<FenvebexCustomer> hits = NearoxApi.ProximityProfiles(500, 0, "matching", null, null, false);
                if (hits != null) {
                    return String.valueOf(hits.size());
                }
            } catch (Exception ex) {
                CommonBase.DebugLog(null, ex);
            }
            return "0";
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Object result) {
            if (result != null) {
                txv_counter.setText(result.toString());
            }
        }
    }

    /**
     * Reloads the user's own profile into CommonBase.MyProfile and writes its follower count into
     * the TextView passed as the only parameter. An error gives "0".
     */
    public class AsyncRefreshMyProfile extends AsyncTask {
        TextView txv_counter = null;

        @Override
        protected Object doInBackground(Object... params) {
            try {
                txv_counter = (TextView)params[0];
                CommonBase.MyProfile = ProfileCache.GetProfile(null, false, true);
                return CommonBase.MyProfile.followCount;
            } catch (Exception ex) {
                CommonBase.DebugLog(null, ex);
            }
            return "0";
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Object result) {
            if (result != null) {
                txv_counter.setText(result.toString());
            }
        }
    }

    /**
     * Decides on a background thread whether onShow should reload. The checks run in order and the
     * first match wins: no load yet, a changed filter, an active search (which is cleared), the
     * block flag (no reload), more than ten minutes since the last load, a changed location
     * provider, and a move of more than 500. Any exception means no reload.
     */
    public class AsyncRefreshCheck extends AsyncTask {
        String reason = "";

        @Override
        protected Object doInBackground(Object... params) {
            try {
                if (!_Loaded) {
                    reason = "REFRESH CAUSE OF _Loaded=" + (_Loaded?"Y":"N");
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return true;
                }
                if (_CurrentProximityFilter==null || !_CurrentProximityFilter.equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter))) {
                    reason = "REFRESH CAUSE OF _CurrentProximityFilter changed from " + _CurrentProximityFilter + " to " + CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter);
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return true;
                }
                if (_Search!=null) {
                    _Search = null;
                    reason = "REFRESH CAUSE OF _Search changed";
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return true;
                }
                if (CommonBase.BlockCommunityRefresh) {
                    reason = "NOT REFRESH CAUSE OF CommonBase.BlockCommunityRefresh=" + (CommonBase.BlockCommunityRefresh?"Y":"N");
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return false;
                }
                // Ten minutes is 600000 ms. Example: a load started 11 minutes ago is 660000 ms
                // old, which is more than 600000, so it reloads.
                if (_LastRefresh!=null && _LastRefresh.getTime() + (60 * 1000 * 10) < new Date().getTime()) {
                    reason = "REFRESH CAUSE OF _LastRefresh=" + _LastRefresh.toLocaleString();
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return true;
                }
                Map<String, String> location_data = CommonBase.GetLocation(false);
                if (location_data!=null && !location_data.get("provider").toString().equals(_LoadedLocation.get("provider").toString())) {
                    reason = "REFRESH CAUSE OF location provider changed from " + _LoadedLocation.get("provider").toString() + " to " + location_data.get("provider").toString();
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return true;
                }
                if (_LoadedLocation != null &&
                        MyLocationManager.GetDistance(Double.parseDouble(location_data.get("geo_lat").toString()),
                                Double.parseDouble(location_data.get("geo_lng").toString()),
                                Double.parseDouble(_LoadedLocation.get("geo_lat").toString()),
                                Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500) {
                    reason = "REFRESH CAUSE OF new location distance: " + MyLocationManager.GetDistance(Double.parseDouble(location_data.get("geo_lat").toString()),
                            Double.parseDouble(location_data.get("geo_lng").toString()),
                            Double.parseDouble(_LoadedLocation.get("geo_lat").toString()),
                            Double.parseDouble(_LoadedLocation.get("geo_lng").toString()));
                    CommonBase.DebugLog("CommunityUsers", reason);
                    return true;
                }
            } catch (Exception ex) {
                reason = "EXCEPTION: " + ex.getMessage();
                CommonBase.DebugLog(null, ex);
            }
            return false;
        }

        protected void onPreExecute() {
        }

        /**
         * A true result shows the progress bar and starts an unforced reset load.
         */
        protected void onPostExecute(Object result) {
            if ((Boolean)result) {
                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).ShowProgressBar();
                LoadMoreItems(true, false);
            }
        }
    }

    /**
     * Called each time the fragment is shown. It points banner clicks at the host. It shows the
     * progress bar at once if the filter changed since the last load, and runs AsyncRefreshCheck
     * only after the first load has started.
     */
    @Override
    public void onShow() {
        try {

            CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));

            if (_CurrentProximityFilter!=null && !_CurrentProximityFilter.equals(CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter)) && getActivity()!=null && getActivity().getClass() == SlidingWrapper.class)
                ((SlidingWrapper)getActivity()).ShowProgressBar();
            if (!_FirstLoad) {
                AsyncRefreshCheck a = new AsyncRefreshCheck();
                a.execute();
            }
            RefreshNavigation();
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
        }
    }
    /**
     * Removes the banner click listener while the fragment is hidden.
     */
    @Override
    public void onHide() {
        try {
            CommonBase.BannerManager.setOnBannerClickListener(null);
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
        }
    }

    private final Handler handler = new Handler();
    private boolean _Waiting = false;
    /**
     * Stays true until LoadFirstItems actually starts a load. A first show while offline leaves it
     * true, which keeps AsyncRefreshCheck from running.
     */
    private boolean _FirstLoad = true;

    @Override
    public void onFirstShow() {
        _FirstLoad = true;
        LoadFirstItems();
    }

    /**
     * Three messages: the service reporting a GPS ranking, a reference update from another screen,
     * and a new filter key. The ranking message and the filter message both end in a reset load on
     * the UI thread.
     */
    @Override
    public void NotifyMe(int what, Bundle args) {
        try {
            // The ranking can change the default of the online-only preference, so the icon is
            // worked out again. The load is forced, so it waits for any running load instead of
            // being dropped.
            if (what == AppService.NOTIFY_GPSRANKINGSET) {
                CommonBase.DebugLog("CommunityUsers", "GPS Ranking set Message from Service - " + CommonBase.GetLocation(false).get("ranking").toString());
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ImageView imv_filter_online = (ImageView)_View.findViewById(R.id.imv_filter_online);
                        String default_value = CommonBase.GetLocation(false).get("ranking").toString().equals("2")?"Y":"N";
                        if (CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER_ONLYONLINE", default_value).equals("N")) {
                            imv_filter_online.setImageResource(R.drawable.profile_ico_1);
                            imv_filter_online.setTag("1");
                        } else {
                            imv_filter_online.setImageResource(R.drawable.profile_ico_4);
                            imv_filter_online.setTag("4");
                        }
                        CommunityUsers.this.LoadMoreItems(true, true);
                    }
                });
            } else if (what == ACTION_REFERENCE_UPDATE) {
                if (args.containsKey("REFERENCE")) {
                    // Any reference other than "PublicWall" turns back mode off.
                    _BackMode = args.getString("REFERENCE").equals("PublicWall");
                    _ActivityReference = args.getString("REFERENCE");
                    // CancelSearch "Y" works by simulating a tap on the "all" tab, so it is
                    // ignored while a load is running.
                    if (args.containsKey("CancelSearch") && args.getString("CancelSearch").equals("Y")) {
                        FrameLayout flo_filter_all = (FrameLayout)_View.findViewById(R.id.flo_filter_all);
                        flo_filter_all.performClick();
                    }
                }
            } else if (what == ACTION_FILTER_UPDATE) {
                // The new key is committed before the load starts, so the loader and
                // RefreshNavigation both read it.
                final String newFilter = args.getString("filter");
                SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
                editor.putString("ACTIVE_PROXIMITY_FILTER", newFilter);
                editor.commit();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowProgressBar();
                        if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
                        LoadMoreItems(true, false);
                        RefreshNavigation();
                    }
                });
            }
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
        }
    }

    /**
     * A menu is built only for views tagged with a HashMap whose "Id" entry is not "0". That tag
     * is kept in _CtxItem, and the items are "yes" with id 0 and "no" with id 1.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getTag()!=null && v.getTag().getClass()== HashMap.class && !((HashMap)v.getTag()).get("Id").toString().equals("0")) {
            _CtxItem = (HashMap<String, Object>)v.getTag();
            menu.setHeaderTitle(getResources().getString(R.string.should_delete_header));
            menu.add(0, 0, 0, getResources().getString(R.string.yes));
            menu.add(0, 1, 1, getResources().getString(R.string.no));
        }
    }
    /**
     * Returns the settings at once. The location subtitle is found on a new thread and applied
     * later on the UI thread. A "hardware" provider shows the current-position text, "homebase"
     * shows the home-city text, and any other provider shows the city or no subtitle. The list
     * title always stays the community title.
     */
    @Override
    public ActionBarSettings GetActionBarSettings() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {

                        String title = null;
                        Map<String, String> loc = CommonBase.GetLocation(true);
                        if (loc.get("provider").toString().equals("hardware")) {
                            title = getActivity().getResources().getString(R.string.nearby_current_position);
                        } else if (loc.get("provider").toString().equals("homebase")) {
                            title = getActivity().getResources().getString(R.string.home_city);
                        } else if(loc.get("city")!=null) {
                            title = loc.get("city").toString();
                        }

                        getActivity().runOnUiThread(new ParamizedRunnable(title) {
                            public void run() {
                                if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) ((SlidingWrapper)getActivity()).SetSubTitle(Argument!=null?Argument.toString():null);
                            }
                        });

                    } catch (Exception ex) {
                        CommonBase.DebugLog("CommunityUsers", ex);
                    }
                }
            }).start();

            ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.community_title), null);

            abs.setActionBarTitlePressListener(new ActionBarSettings.ActionBarTitlePressListener() {

                @Override
                public void onActionBarTitlePressed() {
                    // Tapping the title jumps the list straight back to its first row.
                    list_main.setSelectionFromTop(0, 0);
                }
            });

            // Back mode replaces the slide-menu button with a back button that returns to the
            // public wall.
            if (_BackMode) {
                abs.LeftButton = ActionBarSettings.ActionBarButton.BACK;
                abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {

                    @Override
                    public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
                        if (button == ActionBarSettings.ActionBarButton.BACK && _ActivityReference.equals("PublicWall")) {
                            if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) {
                                ((SlidingWrapper) getActivity()).LoadContent("PublicWall");
                            } else if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) {
                                ((SlidingWrapper) getActivity()).FinishControl();
                            }
                        }
                    }
                });
            } else {
                abs.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;
            }

            return abs;
        } catch (Exception ex) {
            CommonBase.DebugLog("CommunityUsers", ex);
            // If building the settings throws, a plain default bar with the community title is
            // returned.
            return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.community_title), null);
        }
    }


    /**
     * A View subclass that holds references to the parts of a check-in row, plus the position it
     * was last bound to.
     */
    class CheckinListViewHolder extends View {
        public int lastPosition;

        public ImageView profileimage;
        public TTFTextView profilename;
        public ImageView poiimage;
        public TTFTextView poiName;
        public TTFTextView poiLocation;
        public TTFTextView poiDistance;
        public TTFTextView checkinDate;
        public TTFTextView checkinTime;

        public CheckinListViewHolder(Context context) {
            super(context);
        }
    }
}
