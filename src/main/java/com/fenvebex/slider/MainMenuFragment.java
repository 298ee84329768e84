/*
 * Builds and drives a slide-out navigation menu shown as a list, where each row is a MainMenuItem
 * of one of four kinds: plain entry, shop entry, entry with a badge ("bubble"), or group header.
 * onActivityCreated fills the adapter and starts a one-second refresh loop on the handler, and
 * onDestroyView stops it. getView binds rows and tags the badge views of three specific entries
 * with fixed strings so that the refresh loop can find them with findViewWithTag on the root view
 * and update them from CommonBase statics. A click on an entry parses its "key:value;key:value"
 * argument string into a map and passes it, with the entry's fragment name, to the registered
 * ItemSelectListener.
 */
package com.fenvebex.slider;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.Map;

public class MainMenuFragment extends ListFragment {
	
	/**
	 * Root view inflated in onCreateView; getView and the refresh loop search it for tagged badge
	 * views, so both need onCreateView to have run first.
	 */
	private View _View;
	/**
	 * Created fresh in every onActivityCreated call; the refresh loop also uses it to drop the
	 * registration entry.
	 */
	public MainMenuAdapter _adapter;
	/**
	 * Only this handler carries the refresh loop, so clearing its callbacks stops the loop.
	 */
	private final Handler handler = new Handler();
	/**
	 * Only read in this class, never set; the refresh loop does no work unless this or FirstLoad
	 * is true.
	 */
	public boolean MenuVisible = false;
	/**
	 * Lets the first refresh tick run while the menu is still hidden; the loop sets it to false
	 * once the app is found in front.
	 */
	public boolean FirstLoad = true;
	/**
	 * Holds the email registration entry only while the account is unconfirmed; null means there
	 * is nothing to remove.
	 */
	public MainMenuItem _registerItem = null;
	/**
	 * Read at click time rather than bind time, so a listener set after rows are bound still
	 * receives clicks; while it is null, clicks do nothing.
	 */
	private ItemSelectListener _ItemSelectListener = null;
	
	public interface ItemSelectListener
	{
		/**
		 * Receives the clicked entry's fragment name and the map parsed from its argument string,
		 * which is empty when the entry has none.
		 */
		public void onItemSelect(String fragmentname, HashMap<String, Object> arguments);
	}
	
	public void setOnItemSelected(ItemSelectListener listener)
	{
		this._ItemSelectListener = listener;
	}
	
	
	/**
	 * Row adapter for the menu; the type constants are also the values stored in
	 * MainMenuItem.type, and onActivityCreated passes them as the plain numbers 0 to 3.
	 */
	public class MainMenuAdapter extends ArrayAdapter<MainMenuItem>
    {
        public static final int TYPE_GROUPHEADER = 2;
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_BUBBLE = 1;
        public static final int TYPE_SHOP = 3;

        public MainMenuAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public int getViewTypeCount()
        {
            // Must stay equal to the number of type constants, since the list view needs every
            // type returned by getItemViewType to lie in 0..count-1.
            return 4;
        }

        @Override
        public int getItemViewType(int position)
        {
            // If getItem throws, for example on a position outside the list, the error is logged
            // and the row is treated as a plain entry.
            int result = TYPE_DEFAULT;
            try {
                result = getItem(position).type;
            } catch (Exception e) {
                CommonBase.DebugLog("MainMenuFragment", e);
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent)
        {
            LayoutInflater inflator = LayoutInflater.from(getContext());
            int type = getItemViewType(position);
            MainMenuViewHolder view = null;

            try {
                // A non-null convertView comes from the list's recycler and was built for the same
                // view type, so its holder already has the right child references.
                if (convertView == null) {
                    view = new MainMenuViewHolder(getContext());

                    // inflate correct layout based on item view type
                    if (type == TYPE_DEFAULT || type == TYPE_SHOP) {
                        convertView = inflator.inflate(R.layout.slidemenu_row_default, null);
                    } else if (type == TYPE_BUBBLE) {
                        convertView = inflator.inflate(R.layout.slidemenu_row_bubble, null);

                        view.row_bubble = (FrameLayout) convertView.findViewById(R.id.row_bubble);
                        view.row_bubbletext = (TextView) convertView.findViewById(R.id.row_bubbletext);

                    } else {
                        convertView = inflator.inflate(R.layout.slidemenu_row_groupheader, null);
                    }

                    // Every layout is expected to contain row, row_icon and row_title; for group
                    // headers only the title is used later.
                    view.row = (LinearLayout) convertView.findViewById(R.id.row);
                    view.row_icon = (ImageView) convertView.findViewById(R.id.row_icon);
                    view.row_title = (TextView) convertView.findViewById(R.id.row_title);

                    // The holder is stored on the row so a recycled row reuses its lookups instead
                    // of calling findViewById again.
                    convertView.setTag(view);
                } else {
                    view = (MainMenuViewHolder) convertView.getTag();
                    // A recycled badge row may still show an old count or status, so it is hidden
                    // and blanked until the refresh loop fills it again.
                    if (view.row_bubble != null) {
                        view.row_bubble.setVisibility(View.GONE);
                        view.row_bubbletext.setText("");
                    }
                }

                // set item data based on view type
                if (type == TYPE_DEFAULT || type == TYPE_SHOP) {
                    MainMenuItem item = getItem(position);
                    view.item = item;
                    view.row_icon.setImageResource(item.iconRes);
                    view.row_title.setText(item.title);

                    // Shop rows share the default layout and differ only by this background color.
                    if (type == TYPE_SHOP) {
                        view.row.setBackgroundColor(getResources().getColor(R.color.environment_color1));
                    }

                    // The click handler looks up the holder from the clicked view's tag and reads
                    // the item at click time, so it follows whatever item the row was last bound
                    // to.
                    view.row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (_ItemSelectListener != null) {
                                MainMenuViewHolder l = (MainMenuViewHolder) v.getTag();
                                HashMap<String, Object> arguments = new HashMap<String, Object>();
                                if (l.item.argument != null) {
                                    // Example: "a:1;b:2" gives {a=1, b=2}; parts without a colon
                                    // are skipped, and a later duplicate key overwrites an earlier
                                    // one.
                                    if (l.item.argument.contains(";")) {
                                        for (String arg : l.item.argument.split(";")) {
                                            if (arg != null && arg.contains(":")) {
                                                // Only the text between the first and second colon
                                                // becomes the value, so "a:b:c" maps a to b.
                                                String[] att = arg.split(":");
                                                arguments.put(att[0], att[1]);
                                            }
                                        }
                                    } else {
                                        // Single pair form, for example "REFERENCE:SlideMenu"
                                        // gives {REFERENCE=SlideMenu}; a string with no colon
                                        // leaves the map empty.
                                        if (l.item.argument != null && l.item.argument.contains(":")) {
                                            String[] arg = l.item.argument.split(":");
                                            arguments.put(arg[0], arg[1]);
                                        }
                                    }
                                }
                                // The fragment name is passed as stored on the item; header items
                                // carry null here but get no click handler.
                                _ItemSelectListener.onItemSelect(l.item.fragment, arguments);
                            }
                        }
                    });
                    convertView.setTag(view);
                } else if (type == TYPE_BUBBLE) {
                    final MainMenuItem item = getItem(position);
                    view.item = item;
                    view.row_icon.setImageResource(item.iconRes);
                    view.row_title.setText(item.title);


                    // findViewWithTag returns the first match it finds, so the tags of any row
                    // that earlier held this badge are cleared before this row takes them; this
                    // keeps the refresh loop pointed at the row currently on screen.
                    if (item.fragment.equals("MyProfilePositions")) {
                        if (_View.findViewWithTag("floPositions") != null) {
                            _View.findViewWithTag("floPositions").setVisibility(View.GONE);
                            _View.findViewWithTag("floPositions").setTag(null);
                        }

                        if (_View.findViewWithTag("txvPositions") != null) {
                            _View.findViewWithTag("txvPositions").setVisibility(View.GONE);
                            _View.findViewWithTag("txvPositions").setTag(null);
                        }

                        if (_View.findViewWithTag("floMessages") != null) {
                            // The other badges are hidden here as well; on its next tick the
                            // refresh loop shows them again if it still finds them and their data
                            // allows it.
                            _View.findViewWithTag("floMessages").setVisibility(View.GONE);
                        }

                        if (_View.findViewWithTag("floStatus") != null) {
                            _View.findViewWithTag("floStatus").setVisibility(View.GONE);
                        }

                        // These tag strings must match the ones the refresh loop searches for.
                        view.row_bubble.setTag("floPositions");
                        view.row_bubbletext.setTag("txvPositions");


                    }

                    // Either fragment name claims the messages badge, so whichever of the two was
                    // bound last owns it.
                    if (item.fragment.equals("Conversations") || (item.fragment.equals("ChatOverview"))) {
                        if (_View.findViewWithTag("floMessages") != null) {
                            _View.findViewWithTag("floMessages").setVisibility(View.GONE);
                            _View.findViewWithTag("floMessages").setTag(null);
                        }

                        if (_View.findViewWithTag("txvMessages") != null) {
                            _View.findViewWithTag("txvMessages").setVisibility(View.GONE);
                            _View.findViewWithTag("txvMessages").setTag(null);
                        }

                        if (_View.findViewWithTag("floStatus") != null) {
                            _View.findViewWithTag("floStatus").setVisibility(View.GONE);
                        }

                        if (_View.findViewWithTag("floPositions") != null) {
                            _View.findViewWithTag("floPositions").setVisibility(View.GONE);
                        }
                        view.row_bubble.setTag("floMessages");
                        view.row_bubbletext.setTag("txvMessages");
                    }

                    // Same tag hand-over as above, for the status badge.
                    if (item.fragment.equals("MyStatus")) {
                        if (_View.findViewWithTag("floStatus") != null) {
                            _View.findViewWithTag("floStatus").setVisibility(View.GONE);
                            _View.findViewWithTag("floStatus").setTag(null);
                        }

                        if (_View.findViewWithTag("txvStatus") != null) {
                            _View.findViewWithTag("txvStatus").setVisibility(View.GONE);
                            _View.findViewWithTag("txvStatus").setTag(null);
                        }

                        if (_View.findViewWithTag("floPositions") != null) {
                            _View.findViewWithTag("floPositions").setVisibility(View.GONE);
                        }

                        if (_View.findViewWithTag("floMessages") != null) {
                            _View.findViewWithTag("floMessages").setVisibility(View.GONE);
                        }
                        view.row_bubble.setTag("floStatus");
                        view.row_bubbletext.setTag("txvStatus");
                    }

                    // Same argument parsing and dispatch as the plain-entry handler.
                    view.row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (_ItemSelectListener != null) {
                                MainMenuViewHolder l = (MainMenuViewHolder) v.getTag();
                                HashMap<String, Object> arguments = new HashMap<String, Object>();
                                if (l.item.argument != null) {
                                    if (l.item.argument.contains(";")) {
                                        for (String arg : l.item.argument.split(";")) {
                                            if (arg != null && arg.contains(":")) {
                                                String[] att = arg.split(":");
                                                arguments.put(att[0], att[1]);
                                            }
                                        }
                                    } else {
                                        if (l.item.argument != null && l.item.argument.contains(":")) {
                                            String[] arg = l.item.argument.split(":");
                                            arguments.put(arg[0], arg[1]);
                                        }
                                    }
                                }
                                _ItemSelectListener.onItemSelect(l.item.fragment, arguments);
                            }
                        }
                    });
                    convertView.setTag(view);
                } else {
                    // Group header rows get only a title: no icon, no click handler.
                    MainMenuItem item = getItem(position);
                    view.item = item;
                    view.row_title.setText(item.title);
                    convertView.setTag(view);
                }
            } catch (Exception e) {
                // Any failure while inflating or binding is logged, and whatever convertView holds
                // at that point is returned.
                CommonBase.DebugLog("MainMenuFragment", e);
            }

            return convertView;
        }
    }
	
	/**
	 * One menu entry: type selects the layout and behavior, fragment is the name handed to the
	 * listener, and argument is the optional "key:value;key:value" string.
	 */
	private class MainMenuItem {
        public int type;
        public String title;
        public String fragment;
        public String argument;
        public int iconRes;
        
        public MainMenuItem(int type, String title, int iconRes, String fragment, String argument)
        {
        	this.type = type;
        	this.title = title;
        	this.iconRes = iconRes;
        	this.fragment = fragment;
        	this.argument = argument;
        }
	}
	
	/**
	 * Holds the row's child views and the bound item; it extends View but here is only used as a
	 * tag object and is never attached to a layout.
	 */
	public class MainMenuViewHolder extends View
    {
        public LinearLayout row;
        public FrameLayout row_bubble;
        public ImageView row_icon;
        public TextView row_title;
        public TextView row_bubbletext;

        public MainMenuItem item;

        public MainMenuViewHolder(Context context)
        {
            super(context);
        }
    }
	
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the result is kept in _View for later tag lookups.
        _View = inflater.inflate(R.layout.slidemenu_list, null);
        
        return _View;
    }

    // Refreshes the bubble rows every second and reschedules itself
    private void doTheAutoRefresh() {
        // The delay is 100 * 10 = 1000 ms. Each run posts the next one, so the loop keeps going
        // until the fragment's view is destroyed. It does not stop when the menu is hidden.
        handler.postDelayed(new Runnable(){
            public void run(){
                {
                    try {
                        // If the fragment is detached, getActivity() returns null and the call
                        // throws; the outer catch logs it and the loop still reschedules below.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Work is skipped while the app is not in front, but the loop
                                    // keeps ticking.
                                    if (MenuVisible || FirstLoad) {
                                        if (CommonBase.IsAppRunningAndInFront(getActivity())) {
                                            FirstLoad=false;
                                            TextView txvMessages = (TextView) _View.findViewWithTag("txvMessages");
                                            FrameLayout floMessages = (FrameLayout) _View.findViewWithTag("floMessages");
                                            if (floMessages != null && txvMessages != null)
                                            {
                                                // Example: a count of 3 shows the badge with text
                                                // "3"; a count of 0 hides it and clears its text.
                                                if (CommonBase.NewMessageCount > 0)
                                                {
                                                    floMessages.setVisibility(View.VISIBLE);
                                                    txvMessages.setText("" + CommonBase.NewMessageCount);
                                                } else {
                                                    floMessages.setVisibility(View.GONE);
                                                    txvMessages.setText("");
                                                }

                                            }


                                            TextView txvStatus = (TextView) _View.findViewWithTag("txvStatus");
                                            FrameLayout floStatus = (FrameLayout) _View.findViewWithTag("floStatus");
                                            if (txvStatus != null && floStatus != null)
                                            {
                                                // The status text is looked up in CommonBase.Statuse
                                                // using the profile's status id, and the badge is
                                                // shown even when that lookup yields nothing.
                                                String test = CommonBase.Statuse.get(CommonBase.MyProfile.status_id);
                                                floStatus.setVisibility(View.VISIBLE);
                                                txvStatus.setText(CommonBase.Statuse.get(CommonBase.MyProfile.status_id));
                                            }

                                            TextView txvPositions = (TextView) _View.findViewWithTag("txvPositions");
                                            FrameLayout floPositions = (FrameLayout) _View.findViewWithTag("floPositions");
                                            // The positions badge is always made visible once
                                            // present; only its text depends on the position state
                                            // below.
                                            if (floPositions != null) {
                                                floPositions.setVisibility(View.VISIBLE);
                                            }

                                            // With no chosen position, GetLocation is still called
                                            // and its result ignored, and the label shows the
                                            // current-position text.
                                            if (CommonBase.CurrentSelectedPosition == null) {
                                                CommonBase.GetLocation(false);
                                                if (txvPositions != null) {
                                                    txvPositions.setText(getResources().getString(R.string.nearby_current_position));
                                                }
                                            } else {
                                                // The location's "provider" entry selects the label:
                                                // "hardware" shows current position, "homebase"
                                                // shows home city, and anything else shows the
                                                // chosen position's name.
                                                Map location = CommonBase.GetLocation(false);
                                                if (location.get("provider").toString().equals("hardware")) {
                                                    if (txvPositions != null) {
                                                        txvPositions.setText(getResources().getString(R.string.nearby_current_position));
                                                    }
                                                } else if (location.get("provider").toString().equals("homebase")) {
                                                    if (txvPositions != null) {
                                                        txvPositions.setText(getResources().getString(R.string.home_city));
                                                    }
                                                } else {
                                                    String name = CommonBase.CurrentSelectedPosition.get("name").toString();
                                                    if (txvPositions != null) {
                                                        // Names longer than 20 characters are cut to 17 plus
                                                        // "...", giving exactly 20; for example a
                                                        // 25-character name shows its first 17 characters
                                                        // followed by the dots.
                                                        if (name.length() > 20) {
                                                            name = name.substring(0, 17) + "...";
                                                        }
                                                        txvPositions.setText(name);
                                                    }
                                                }
                                            }

                                            try {
                                                // This runs once the account is confirmed. The
                                                // reference is then cleared, so the item is removed
                                                // only once.
                                                if (CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false) && _adapter != null && _registerItem != null) {
                                                    // Removing the entry from the adapter updates the
                                                    // list without rebinding the other rows by hand.
                                                    _adapter.remove(_registerItem);
                                                    _registerItem = null;
                                                }
                                            } catch (Exception e) {
                                                CommonBase.DebugLog("MainMenuFragment", e);
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    CommonBase.DebugLog("MainMenuFragment", e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        CommonBase.DebugLog("MainMenuFragment", e);
                    }
                }

                // This call sits outside the try blocks, so a failing tick never ends the loop;
                // only clearing the handler's callbacks does.
                doTheAutoRefresh();
            }
        }, 100 * 10);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// A new adapter replaces any earlier one, so entries are not duplicated when this method
		// runs again.
		_adapter = new MainMenuAdapter(getActivity());
		setListAdapter(_adapter);
		
		
		// Type 3 marks the shop entry, which gets the highlighted background.
		_adapter.add(new MainMenuItem(3, getResources().getString(R.string.goodies_header), R.drawable.slidemenu_icon_goodies,  "Goodies", null));
		
		// The registration entry is added only for unconfirmed accounts and kept in _registerItem
		// so that the refresh loop can remove it after confirmation.
		if(!CommonBase.AppSettings.getBoolean("nearoxAccountConfirmed", false)) {
		_registerItem =	new MainMenuItem(0, getResources().getString(R.string.springboard_profile_email), R.drawable.slidemenu_icon_emailverify,  "Register", null);
		_adapter.add(_registerItem);	
		}
		
		// Type 1 entries show a badge; getView links the badge to the refresh loop only for the
		// fragment names ChatOverview, Conversations, MyProfilePositions and MyStatus.
		_adapter.add(new MainMenuItem(1, getResources().getString(R.string.messages), R.drawable.slidemenu_icon_chats,  "ChatOverview", null));
		
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.springboard_visits_title), R.drawable.slidemenu_icon_visitor,  "Visitors", null));
		// Type 2 is a group header: no icon resource, no fragment, not clickable.
		_adapter.add(new MainMenuItem(2, getResources().getString(R.string.spring_board_radar), 0,  null, null));
		
	
		_adapter.add(new MainMenuItem(1, getResources().getString(R.string.current_position), R.drawable.slidemenu_icon_mypositions,  "MyProfilePositions", null));
		
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.activities_news), R.drawable.slidemenu_icon_news,  "PublicWall", null));

        _adapter.add(new MainMenuItem(0, getResources().getString(R.string.community_title), R.drawable.slidemenu_icon_all, "CommunityUsers", "REFERENCE:SlideMenu"));

        _adapter.add(new MainMenuItem(0, getResources().getString(R.string.nearby_rankme), R.drawable.slidemenu_icon_newpicture,  "RankMe", null));
		
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.public_wall_channels_title), R.drawable.slidemenu_icon_channels, "Channels", "REFERENCE:SlideMenu"));
		
		
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.nearby_events), R.drawable.slidemenu_icon_events,  "Events", "REFERENCE:SlideMenu"));
 
        // The locations entry is left out in the MyEnergy environment.
        if (CommonBase.ENVIRONMENT != CommonBase.AppEnvironment.MyEnergy) {
            _adapter.add(new MainMenuItem(0, getResources().getString(R.string.nearby_locations), R.drawable.slidemenu_icon_locations, "Locations", "REFERENCE:SlideMenu"));
        }
		
		_adapter.add(new MainMenuItem(2, getResources().getString(R.string.community), 0,  null, null));

        _adapter.add(new MainMenuItem(0, getResources().getString(R.string.springboard_highlights_title), R.drawable.slidemenu_icon_topuser,  "CommunityHighlights", null));
		
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.radio_list), R.drawable.slidemenu_icon_radio,  "Radio", null));
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.adding_event_location), R.drawable.slidemenu_icon_addevent,  "CreatePoi", null));
		
		_adapter.add(new MainMenuItem(2, getResources().getString(R.string.settings), 0,  null, null));

		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.spring_board_profile), R.drawable.slidemenu_icon_profilesettings,  "MyProfile", null));
		_adapter.add(new MainMenuItem(1, getResources().getString(R.string.current_status), R.drawable.slidemenu_icon_status,  "MyStatus", null));

		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.springboard_profile_pictures), R.drawable.slidemenu_icon_myphotos,  "MyProfileImagesGrid", null));
		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.springboard_profile_interests), R.drawable.slidemenu_icon_myinterests,  "MyProfileInterests", null));

		_adapter.add(new MainMenuItem(0, getResources().getString(R.string.springboard_profile_mydata), R.drawable.slidemenu_icon_mydata,  "MyProfileSettings", null));
        // Tells the list that the full entry set is in place.
        _adapter.notifyDataSetChanged();
		
		
		// Any earlier refresh loop on this handler is cancelled before a new one starts.
		handler.removeCallbacksAndMessages(null);
		doTheAutoRefresh();
	}
	
	@Override
	public void onDestroyView()
	{
		// Stops the refresh loop before the view is torn down, since later ticks would otherwise
		// search a stale _View.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	

}
