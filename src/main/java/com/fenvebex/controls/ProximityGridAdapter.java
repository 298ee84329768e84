/*
 * Feeds an Android list with rows of profile cells, each showing up to eight profiles side by
 * side, drawn from one of six sources picked by an integer code. Four of the sources are shared
 * lists on CommonBase, one is the SourceData field, and one is a local list handed in through
 * SetLocalList. Each source has the same shape: Rows holds one entry per list row, where an int[]
 * lists indexes into Items for each cell, and an Integer or String entry marks a banner or search
 * row. The list view calls getCount and getItemViewType to size and type its rows, then getView,
 * which builds or recycles a row view, reads the row through GetSourceRow and each cell's profile
 * through GetSourceItem, and fills badges, images and click handlers per cell. Recycled row views
 * are reset before binding, and each holder remembers the profile id last shown in each cell, so
 * an image is requested again only when the profile changes.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.ProximityViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.views.R;

import java.util.HashMap;

public class ProximityGridAdapter extends BaseAdapter {
	public final int ACTIVITY_CREATE = 10;
	/**
	 * Codes for the data source. The constructor's dataSource argument and the DataSource field
	 * hold one of these, and every switch in the adapter branches on them. A value outside 1 to 6
	 * matches no case, so getCount returns 0 and the list stays empty.
	 */
	public static final int PROXIMITY = 1;
	public static final int VISITORS = 2;
	public static final int HIGHLIGHTS = 3;
	public static final int RANKME = 4;
	public static final int GUESTLIST = 5;
	public static final int LOCALLIST = 6;

	private String dummy = "";

	/**
	 * Image variant name passed to CommonBase.GetProfileImageUrl for every cell; the constructor
	 * overwrites this default according to the screen width.
	 */
	private String _ImageType = "image";
	
	/**
	 * Height in pixels given to every profile image through the layout params built in getView;
	 * set once by the constructor and not changed afterwards.
	 */
	private int ROWHEIGHT = 0;
	/**
	 * Stored from the constructor, but getView picks its row layout from
	 * CommonBase.ProximityColumnCount, not from this field.
	 */
	private int COLUMNCOUNT = 3;
	/**
	 * ACTIVITY supplies the layout inflater and the package name used for drawable lookups;
	 * CONTEXT builds the view holders and resolves the activity-state drawables by name.
	 */
	private Activity ACTIVITY;
	private Context CONTEXT;
	/**
	 * Backing list for GUESTLIST, read by getCount, getItemViewType, GetSourceItem and
	 * GetSourceRow. getCount treats a null list or null Rows as zero rows, which keeps the other
	 * three from being reached for it.
	 */
	private ProfileListObject SourceData = null;

	// Types of Rows
	private static final int TYPE_ROW = 0;
	/**
	 * A Rows entry that is an Integer maps to TYPE_BANNER and one that is a String maps to
	 * TYPE_SEARCH; getView builds both from the same banner layout.
	 */
	private static final int TYPE_BANNER = 1;
	private static final int TYPE_SEARCH = 2;
	/**
	 * Equals 3 and is reported by getViewTypeCount. The list view requires every value from
	 * getItemViewType to be below it, so adding a row type means extending this sum as well.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SEARCH + 1;

	/**
	 * Selects which list every lookup reads; set by the constructor and switched to LOCALLIST by
	 * SetLocalList. The click handlers read it at tap time, so a later change also changes the
	 * source extra they send.
	 */
	private int DataSource = 0;

	/**
	 * Stores the host and sizing values and picks the image variant from the screen width: for
	 * example, a DevicePixelWidth of 720 chooses "image", while 480 or anything below it chooses
	 * "imagethumb".
	 */
	public ProximityGridAdapter(Activity activity, Context context, int rowheight, int columncount, int dataSource) {
		ACTIVITY = activity;
		CONTEXT = context;
		COLUMNCOUNT = columncount;
		ROWHEIGHT = rowheight;
		DataSource = dataSource;
		if (CommonBase.DevicePixelWidth > 480) {
			_ImageType = "image";
		} else {
			_ImageType = "imagethumb";
		}
	}

	/**
	 * Backing list for LOCALLIST, set only through SetLocalList; while it is null, getCount
	 * reports no rows for that source.
	 */
	private ProfileListObject _LocalList = null;

	/**
	 * Installs a local list and switches the adapter to it, whatever source the constructor chose.
	 * Nothing here notifies the list view, so the new rows appear when the list next queries the
	 * adapter.
	 */
	public void SetLocalList(final ProfileListObject Data) {
		_LocalList = Data;
		DataSource = LOCALLIST;

	}

	/**
	 * Returns the number of list rows, meaning entries in Rows rather than profiles, for the
	 * current source. For example, if Rows holds four int[] entries and one Integer banner entry,
	 * the count is 5 however many profiles Items holds. PROXIMITY, VISITORS and GUESTLIST check
	 * both the list and its Rows for null before reading the size.
	 */
	@Override
	public int getCount() {
		int iRet = 0;

		switch (DataSource) {
		case PROXIMITY:
			if (CommonBase.ProximityData != null && CommonBase.ProximityData.Rows != null) {
				iRet = CommonBase.ProximityData.Rows.size();
			}
			break;
		case VISITORS:
			if (CommonBase.VisitorData != null && CommonBase.VisitorData.Rows != null) {
				iRet = CommonBase.VisitorData.Rows.size();
			}
			break;
		case HIGHLIGHTS:
			// HIGHLIGHTS and RANKME check only Rows, so the HighlightData and RankMeRankingData
			// objects themselves must exist whenever one of these sources is selected.
			if (CommonBase.HighlightData.Rows != null){
				iRet = CommonBase.HighlightData.Rows.size();
			
			}
			break;
		case RANKME:
			if (CommonBase.RankMeRankingData.Rows != null) {
				iRet = CommonBase.RankMeRankingData.Rows.size();
			}
			break;
		case GUESTLIST:
			if (SourceData != null && SourceData.Rows != null) {
				iRet = SourceData.Rows.size();
			}
			break;
		case LOCALLIST:
			// LOCALLIST checks only the list object, so a local list handed in must carry a
			// non-null Rows.
			if (_LocalList != null) {
				iRet = _LocalList.Rows.size();
			}
			break;
		}
		return iRet;

	}

	/**
	 * Classifies a row by the runtime type of its Rows entry: Integer gives TYPE_BANNER, String
	 * gives TYPE_SEARCH, and anything else, such as the int[] cell rows, stays TYPE_ROW. No null
	 * or range checks are made here, so it depends on getCount having reported more rows than
	 * position for the same source.
	 */
	@Override
	public int getItemViewType(final int position) {
		int iRet = TYPE_ROW;
		switch (DataSource) {
		case PROXIMITY:
			if (CommonBase.ProximityData.Rows.get(position) instanceof java.lang.Integer) {
				iRet = TYPE_BANNER;
			} else if (CommonBase.ProximityData.Rows.get(position) instanceof java.lang.String) {
				iRet = TYPE_SEARCH;
			}
			break;
		case VISITORS:
			if (CommonBase.VisitorData.Rows.get(position) instanceof java.lang.Integer) {
				iRet = TYPE_BANNER;
			} else if (CommonBase.VisitorData.Rows.get(position) instanceof java.lang.String) {
				iRet = TYPE_SEARCH;
			}
			break;
		case HIGHLIGHTS:
			if (CommonBase.HighlightData.Rows.get(position) instanceof java.lang.Integer) {
				iRet = TYPE_BANNER;
			} else if (CommonBase.HighlightData.Rows.get(position) instanceof java.lang.String) {
				iRet = TYPE_SEARCH;
			}
			break;
		case RANKME:
			if (CommonBase.RankMeRankingData.Rows.get(position) instanceof java.lang.Integer) {
				iRet = TYPE_BANNER;
			} else if (CommonBase.RankMeRankingData.Rows.get(position) instanceof java.lang.String) {
				iRet = TYPE_SEARCH;
			}
			break;
		case GUESTLIST:
			if (SourceData.Rows.get(position) instanceof java.lang.Integer) {
				iRet = TYPE_BANNER;
			} else if (SourceData.Rows.get(position) instanceof java.lang.String) {
				iRet = TYPE_SEARCH;
			}
			break;
		case LOCALLIST:
			if (_LocalList.Rows.get(position) instanceof java.lang.Integer) {
				iRet = TYPE_BANNER;
			} else if (_LocalList.Rows.get(position) instanceof java.lang.String) {
				iRet = TYPE_SEARCH;
			}
			break;
		}
		return iRet;
	}

	/**
	 * Tells the list view how many separate recycling pools to keep, so that getView is only
	 * handed a convertView built for the same row type.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Fetches a profile by its index into the current source's Items, where the index comes from
	 * one cell of an int[] row. Any exception, such as an index out of range or a null list, is
	 * logged and yields null, which makes getView stop binding the row at that cell.
	 */
	private FenvebexCustomer GetSourceItem(final int Pos) {
		FenvebexCustomer Ret = null;
		try {
			switch (DataSource) {
			case PROXIMITY:
				Ret = CommonBase.ProximityData.Items.get(Pos);
				break;
			case VISITORS:
				Ret = CommonBase.VisitorData.Items.get(Pos);
				break;
			case HIGHLIGHTS:
				Ret = CommonBase.HighlightData.Items.get(Pos);
				break;
			case RANKME:
				Ret = CommonBase.RankMeRankingData.Items.get(Pos);
				break;
			case GUESTLIST:
				Ret = SourceData.Items.get(Pos);
				break;
			case LOCALLIST:
				Ret = _LocalList.Items.get(Pos);
				break;
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem(" + new Integer(Pos).toString() + ")", e);
		}

		return Ret;
	}

	/**
	 * Returns the Rows entry at Pos cast to int[], one element per cell holding an Items index or
	 * a negative value for an empty cell. A banner or search entry fails the cast; the exception
	 * is logged and null is returned, which is why getView calls this only for TYPE_ROW positions.
	 */
	private int[] GetSourceRow(final int Pos) {
		int[] Ret = null;
		try {

			switch (DataSource) {
			case PROXIMITY:
				Ret = (int[]) CommonBase.ProximityData.Rows.get(Pos);
				break;
			case VISITORS:
				Ret = (int[]) CommonBase.VisitorData.Rows.get(Pos);
				break;
			case HIGHLIGHTS:
				Ret = (int[]) CommonBase.HighlightData.Rows.get(Pos);
				break;
			case RANKME:
				Ret = (int[]) CommonBase.RankMeRankingData.Rows.get(Pos);
				break;
			case GUESTLIST:
				Ret = (int[]) SourceData.Rows.get(Pos);
				break;
			case LOCALLIST:
				Ret = (int[]) _LocalList.Rows.get(Pos);
				break;
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ProximityGridAdapter", "GetSourceItem(" + new Integer(Pos).toString() + ")", e);
		}

		return Ret;
	}

	/**
	 * Builds or recycles the view for one list row and binds it. A null convertView gets a new
	 * holder and an inflated layout; a recycled one has its holder reset. Cell rows then bind each
	 * of up to eight cells from the int[] row, while banner and search rows hand their image view
	 * to the banner manager. Any exception thrown while building or binding is logged, and
	 * whatever convertView holds at that point is returned, which is still null if inflation
	 * itself failed.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflator = ACTIVITY.getLayoutInflater();
		// First let's verify the convertView is not null
		final int type = this.getItemViewType(position);
		ProximityViewHolder holder = null;
		try {
		// New view: inflate the layout and cache every child lookup in a holder stored as the
		// view's tag, so that later rebinds skip findViewById entirely.
		if (convertView == null) {
			holder = new ProximityViewHolder(CONTEXT);
			if (type == TYPE_ROW) {
				// The layout follows CommonBase.ProximityColumnCount as read at inflation time:
				// values 3 to 8 choose the matching proximityrow layout and any other value falls
				// back to three columns. Views already inflated keep their layout if that setting
				// changes later.
				switch (CommonBase.ProximityColumnCount) {
				case 3:
					convertView = inflator.inflate(R.layout.proximityrow_3, null);
					break;
				case 4:
					convertView = inflator.inflate(R.layout.proximityrow_4, null);
					break;
				case 5:
					convertView = inflator.inflate(R.layout.proximityrow_5, null);
					break;
				case 6:
					convertView = inflator.inflate(R.layout.proximityrow_6, null);
					break;
				case 7:
					convertView = inflator.inflate(R.layout.proximityrow_7, null);
					break;
				case 8:
					convertView = inflator.inflate(R.layout.proximityrow_8, null);
					break;
				default:
					convertView = inflator.inflate(R.layout.proximityrow_3, null);
					break;
				}
				// Columns one to three are used later without null checks, so every row layout has
				// to contain their ids. findViewById returns null for ids the chosen layout lacks,
				// which is why columns four to eight are null-checked wherever they are reset or
				// hidden.
				holder.floProfile01 = (FrameLayout) convertView.findViewById(R.id.flo_profile01);
				holder.floBirthday01 = (FrameLayout) convertView.findViewById(R.id.flo_birthday01);
				holder.profileflag01 = (FrameLayout) convertView.findViewById(R.id.profileflag01);
				holder.profileverified01 = (FrameLayout) convertView.findViewById(R.id.profileverified01);
				holder.profilestamp01 = (FrameLayout) convertView.findViewById(R.id.profilestamp01);
				holder.imgViewProfile01 = (ImageView) convertView.findViewById(R.id.profileimage01);
				holder.imgViewState01 = (ImageView) convertView.findViewById(R.id.onlinestateimage01);
				holder.txtViewName01 = (TTFTextView) convertView.findViewById(R.id.profilename01);
				
				holder.pgrProfile01 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar01);
				holder.profilestatus01 = (TTFTextView) convertView.findViewById(R.id.profilestatus01);

				holder.profileBubble01 = (FrameLayout) convertView.findViewById(R.id.profileBubble01);
				holder.profileBubbleTxt01 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt01);
				
				// The stealth overlay exists only for the first column and is found by the
				// flo_stealth id; the reset path null-checks it before hiding it.
				holder.profileStealth01 = (FrameLayout) convertView.findViewById(R.id.flo_stealth);
				
				// Second Column
				holder.floProfile02 = (FrameLayout) convertView.findViewById(R.id.flo_profile02);
				holder.floBirthday02 = (FrameLayout) convertView.findViewById(R.id.flo_birthday02);
				holder.profileflag02 = (FrameLayout) convertView.findViewById(R.id.profileflag02);
				holder.profileverified02 = (FrameLayout) convertView.findViewById(R.id.profileverified02);
				holder.profilestamp02 = (FrameLayout) convertView.findViewById(R.id.profilestamp02);
				holder.imgViewProfile02 = (ImageView) convertView.findViewById(R.id.profileimage02);
				holder.imgViewState02 = (ImageView) convertView.findViewById(R.id.onlinestateimage02);
				holder.txtViewName02 = (TTFTextView) convertView.findViewById(R.id.profilename02);
				holder.pgrProfile02 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar02);
				holder.profilestatus02 = (TTFTextView) convertView.findViewById(R.id.profilestatus02);

				holder.profileBubble02 = (FrameLayout) convertView.findViewById(R.id.profileBubble02);
				holder.profileBubbleTxt02 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt02);

				// Third Column
				holder.floProfile03 = (FrameLayout) convertView.findViewById(R.id.flo_profile03);
				holder.floBirthday03 = (FrameLayout) convertView.findViewById(R.id.flo_birthday03);
				holder.profileflag03 = (FrameLayout) convertView.findViewById(R.id.profileflag03);
				holder.profileverified03 = (FrameLayout) convertView.findViewById(R.id.profileverified03);
				holder.profilestamp03 = (FrameLayout) convertView.findViewById(R.id.profilestamp03);
				holder.imgViewProfile03 = (ImageView) convertView.findViewById(R.id.profileimage03);
				holder.imgViewState03 = (ImageView) convertView.findViewById(R.id.onlinestateimage03);
				holder.txtViewName03 = (TTFTextView) convertView.findViewById(R.id.profilename03);
				holder.pgrProfile03 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar03);
				holder.profilestatus03 = (TTFTextView) convertView.findViewById(R.id.profilestatus03);

				holder.profileBubble03 = (FrameLayout) convertView.findViewById(R.id.profileBubble03);
				holder.profileBubbleTxt03 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt03);

				// Fourth Column
				holder.floProfile04 = (FrameLayout) convertView.findViewById(R.id.flo_profile04);
				holder.floBirthday04 = (FrameLayout) convertView.findViewById(R.id.flo_birthday04);
				holder.profileflag04 = (FrameLayout) convertView.findViewById(R.id.profileflag04);
				holder.profileverified04 = (FrameLayout) convertView.findViewById(R.id.profileverified04);
				holder.profilestamp04 = (FrameLayout) convertView.findViewById(R.id.profilestamp04);
				holder.imgViewProfile04 = (ImageView) convertView.findViewById(R.id.profileimage04);
				holder.imgViewState04 = (ImageView) convertView.findViewById(R.id.onlinestateimage04);
				holder.txtViewName04 = (TTFTextView) convertView.findViewById(R.id.profilename04);
				holder.pgrProfile04 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar04);
				holder.profilestatus04 = (TTFTextView) convertView.findViewById(R.id.profilestatus04);
				
				holder.profileBubble04 = (FrameLayout) convertView.findViewById(R.id.profileBubble04);
				holder.profileBubbleTxt04 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt04);

				// Fifth Column
				holder.floProfile05 = (FrameLayout) convertView.findViewById(R.id.flo_profile05);
				holder.floBirthday05 = (FrameLayout) convertView.findViewById(R.id.flo_birthday05);
				holder.profileflag05 = (FrameLayout) convertView.findViewById(R.id.profileflag05);
				holder.profileverified05 = (FrameLayout) convertView.findViewById(R.id.profileverified05);
				holder.profilestamp05 = (FrameLayout) convertView.findViewById(R.id.profilestamp05);
				holder.imgViewProfile05 = (ImageView) convertView.findViewById(R.id.profileimage05);
				holder.imgViewState05 = (ImageView) convertView.findViewById(R.id.onlinestateimage05);
				holder.txtViewName05 = (TTFTextView) convertView.findViewById(R.id.profilename05);
				holder.pgrProfile05 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar05);
				holder.profilestatus05 = (TTFTextView) convertView.findViewById(R.id.profilestatus05);
				
				holder.profileBubble05 = (FrameLayout) convertView.findViewById(R.id.profileBubble05);
				holder.profileBubbleTxt05 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt05);

				// Sixth Column
				holder.floProfile06 = (FrameLayout) convertView.findViewById(R.id.flo_profile06);
				holder.floBirthday06 = (FrameLayout) convertView.findViewById(R.id.flo_birthday06);
				holder.profileflag06 = (FrameLayout) convertView.findViewById(R.id.profileflag06);
				holder.profileverified06 = (FrameLayout) convertView.findViewById(R.id.profileverified06);
				holder.profilestamp06 = (FrameLayout) convertView.findViewById(R.id.profilestamp06);
				holder.imgViewProfile06 = (ImageView) convertView.findViewById(R.id.profileimage06);
				holder.imgViewState06 = (ImageView) convertView.findViewById(R.id.onlinestateimage06);
				holder.txtViewName06 = (TTFTextView) convertView.findViewById(R.id.profilename06);
				holder.pgrProfile06 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar06);
				holder.profilestatus06 = (TTFTextView) convertView.findViewById(R.id.profilestatus06);
				
				holder.profileBubble06 = (FrameLayout) convertView.findViewById(R.id.profileBubble06);
				holder.profileBubbleTxt06 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt06);

				// Seventh Column
				holder.floProfile07 = (FrameLayout) convertView.findViewById(R.id.flo_profile07);
				holder.floBirthday07 = (FrameLayout) convertView.findViewById(R.id.flo_birthday07);
				holder.profileflag07 = (FrameLayout) convertView.findViewById(R.id.profileflag07);
				holder.profileverified07 = (FrameLayout) convertView.findViewById(R.id.profileverified07);
				holder.profilestamp07 = (FrameLayout) convertView.findViewById(R.id.profilestamp07);
				holder.imgViewProfile07 = (ImageView) convertView.findViewById(R.id.profileimage07);
				holder.imgViewState07 = (ImageView) convertView.findViewById(R.id.onlinestateimage07);
				holder.txtViewName07 = (TTFTextView) convertView.findViewById(R.id.profilename07);
				holder.pgrProfile07 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar07);
				holder.profilestatus07 = (TTFTextView) convertView.findViewById(R.id.profilestatus07);
				
				holder.profileBubble07 = (FrameLayout) convertView.findViewById(R.id.profileBubble07);
				holder.profileBubbleTxt07 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt07);

				// Eighth Column
				holder.floProfile08 = (FrameLayout) convertView.findViewById(R.id.flo_profile08);
				holder.floBirthday08 = (FrameLayout) convertView.findViewById(R.id.flo_birthday08);
				holder.profileflag08 = (FrameLayout) convertView.findViewById(R.id.profileflag08);
				holder.profileverified08 = (FrameLayout) convertView.findViewById(R.id.profileverified08);
				holder.profilestamp08 = (FrameLayout) convertView.findViewById(R.id.profilestamp08);
				holder.imgViewProfile08 = (ImageView) convertView.findViewById(R.id.profileimage08);
				holder.imgViewState08 = (ImageView) convertView.findViewById(R.id.onlinestateimage08);
				holder.txtViewName08 = (TTFTextView) convertView.findViewById(R.id.profilename08);
				holder.pgrProfile08 = (ProgressBar) convertView.findViewById(R.id.profileProgressBar08);
				holder.profilestatus08 = (TTFTextView) convertView.findViewById(R.id.profilestatus08);
				
				holder.profileBubble08 = (FrameLayout) convertView.findViewById(R.id.profileBubble08);
				holder.profileBubbleTxt08 = (TTFTextView) convertView.findViewById(R.id.profileBubbleTxt08);

				// lastPosition records the list position the holder was first built for; it is set
				// only here on creation and not updated on reuse.
				holder.lastPosition = position;
				convertView.setTag(holder);
			} else {
				// Banner and search rows share the bannerrow layout; only its image view is kept
				// in the holder, and the banner is attached at the end of getView.
				convertView = inflator.inflate(R.layout.bannerrow, null);
				holder.imgBannerImage = (ImageView) convertView.findViewById(R.id.bannerimage);
				holder.lastPosition = position;
				convertView.setTag(holder);
			}
		} else {
			// Recycled cell row: clear the per-cell state left by the previous binding, because
			// the binding below only switches on the badges that apply and never hides a flag,
			// verified mark or stealth overlay by itself. The holder's profileId fields are kept,
			// so a cell that shows the same profile again skips its image reload.
			if (type == TYPE_ROW) {
				holder = (ProximityViewHolder) convertView.getTag();
					if (holder.profileStealth01 != null) {
						holder.profileStealth01.setVisibility(View.GONE);
					}
					
					// Image tags are cleared here; the binding sets them again to the new
					// profile's identifier.
					holder.imgViewProfile01.setTag(null);
					holder.imgViewProfile02.setTag(null);
					holder.imgViewProfile03.setTag(null);
					
					if (holder.imgViewProfile04 != null)
						holder.imgViewProfile04.setTag(null);

					if (holder.imgViewProfile05 != null)
						holder.imgViewProfile05.setTag(null);
					if (holder.imgViewProfile06 != null)
						holder.imgViewProfile06.setTag(null);
					if (holder.imgViewProfile07 != null)
						holder.imgViewProfile07.setTag(null);
					if (holder.imgViewProfile08 != null)
						holder.imgViewProfile08.setTag(null);
					
					// Cells hidden as empty in the previous binding are made visible again; the
					// binding hides a cell only when its row entry is negative or missing.
					holder.floProfile01.setVisibility(View.VISIBLE);
					holder.floProfile02.setVisibility(View.VISIBLE);
					holder.floProfile03.setVisibility(View.VISIBLE);
					
					if (holder.floProfile04 != null)
						holder.floProfile04.setVisibility(View.VISIBLE);
					if (holder.floProfile05 != null)
						holder.floProfile05.setVisibility(View.VISIBLE);
					if (holder.floProfile06 != null)
						holder.floProfile06.setVisibility(View.VISIBLE);
					if (holder.floProfile07 != null)
						holder.floProfile07.setVisibility(View.VISIBLE);
					if (holder.floProfile08 != null)
						holder.floProfile08.setVisibility(View.VISIBLE);
					
					// The cell tags held the previously bound profile; they are cleared so a cell
					// left unbound carries no stale profile.
					holder.floProfile01.setTag(null);
					holder.floProfile02.setTag(null);
					holder.floProfile03.setTag(null);
					
					if (holder.floProfile04 != null)
						holder.floProfile04.setTag(null);
					if (holder.floProfile05 != null)
						holder.floProfile05.setTag(null);
					if (holder.floProfile06 != null)
						holder.floProfile06.setTag(null);
					if (holder.floProfile07 != null)
						holder.floProfile07.setTag(null);
					if (holder.floProfile08 != null)
						holder.floProfile08.setTag(null);
					
					// Flag, verified and stamp badges start hidden with GONE; the binding turns on
					// only those the new profile earns.
					holder.profileflag01.setVisibility(View.GONE);
					holder.profileflag02.setVisibility(View.GONE);
					holder.profileflag03.setVisibility(View.GONE);
					
					if (holder.profileflag04 != null)
						holder.profileflag04.setVisibility(View.GONE);
					if (holder.profileflag05 != null)
						holder.profileflag05.setVisibility(View.GONE);
					if (holder.profileflag06 != null)
						holder.profileflag06.setVisibility(View.GONE);
					if (holder.profileflag07 != null)
						holder.profileflag07.setVisibility(View.GONE);
					if (holder.profileflag08 != null)
						holder.profileflag08.setVisibility(View.GONE);
					
					holder.profileverified01.setVisibility(View.GONE);
					holder.profileverified02.setVisibility(View.GONE);
					holder.profileverified03.setVisibility(View.GONE);
					
					if (holder.profileverified04 != null)
						holder.profileverified04.setVisibility(View.GONE);
					if (holder.profileverified05 != null)
						holder.profileverified05.setVisibility(View.GONE);
					if (holder.profileverified06 != null)
						holder.profileverified06.setVisibility(View.GONE);
					if (holder.profileverified07 != null)
						holder.profileverified07.setVisibility(View.GONE);
					if (holder.profileverified08 != null)
						holder.profileverified08.setVisibility(View.GONE);
					
					holder.profilestamp01.setVisibility(View.GONE);
					holder.profilestamp02.setVisibility(View.GONE);					
					holder.profilestamp03.setVisibility(View.GONE);
					
					if (holder.profilestamp04 != null)
						holder.profilestamp04.setVisibility(View.GONE);

					if (holder.profilestamp05 != null)
						holder.profilestamp05.setVisibility(View.GONE);
					if (holder.profilestamp06 != null)
						holder.profilestamp06.setVisibility(View.GONE);
					if (holder.profilestamp07 != null)
						holder.profilestamp07.setVisibility(View.GONE);
					if (holder.profilestamp08 != null)
						holder.profilestamp08.setVisibility(View.GONE);
					
					// Progress bars and status labels use INVISIBLE, which keeps their space in
					// the layout, unlike the badges set to GONE.
					holder.pgrProfile01.setVisibility(View.INVISIBLE);
					holder.pgrProfile02.setVisibility(View.INVISIBLE);
					holder.pgrProfile03.setVisibility(View.INVISIBLE);
					
					if (holder.pgrProfile04 != null)
						holder.pgrProfile04.setVisibility(View.INVISIBLE);

					if (holder.pgrProfile05 != null)
						holder.pgrProfile05.setVisibility(View.INVISIBLE);

					if (holder.pgrProfile06 != null)
						holder.pgrProfile06.setVisibility(View.INVISIBLE);

					if (holder.pgrProfile07 != null)
						holder.pgrProfile07.setVisibility(View.INVISIBLE);

					if (holder.pgrProfile08 != null)
						holder.pgrProfile08.setVisibility(View.INVISIBLE);

					
					holder.profilestatus01.setVisibility(View.INVISIBLE);
					holder.profilestatus02.setVisibility(View.INVISIBLE);
					holder.profilestatus03.setVisibility(View.INVISIBLE);
					
					if (holder.profilestatus04 != null)
						holder.profilestatus04.setVisibility(View.INVISIBLE);

					if (holder.profilestatus05 != null)
						holder.profilestatus05.setVisibility(View.INVISIBLE);

					if (holder.profilestatus06 != null)
						holder.profilestatus06.setVisibility(View.INVISIBLE);

					if (holder.profilestatus07 != null)
						holder.profilestatus07.setVisibility(View.INVISIBLE);

					if (holder.profilestatus08 != null)
						holder.profilestatus08.setVisibility(View.INVISIBLE);
					
					// Rank bubbles are hidden and their text reset to "0"; only the HIGHLIGHTS and
					// RANKME bindings show them again with a rank.
					holder.profileBubble01.setVisibility(View.GONE);
					holder.profileBubble02.setVisibility(View.GONE);
					holder.profileBubble03.setVisibility(View.GONE);
					
					if (holder.profileBubble04 != null)
						holder.profileBubble04.setVisibility(View.GONE);
					
					if (holder.profileBubble05 != null)
						holder.profileBubble05.setVisibility(View.GONE);
					if (holder.profileBubble06 != null)
						holder.profileBubble06.setVisibility(View.GONE);
					if (holder.profileBubble07 != null)
						holder.profileBubble07.setVisibility(View.GONE);
					if (holder.profileBubble08 != null)
						holder.profileBubble08.setVisibility(View.GONE);
					
					holder.profileBubbleTxt01.setText("0");
					holder.profileBubbleTxt02.setText("0");
					holder.profileBubbleTxt03.setText("0");
					
					if (holder.profileBubbleTxt04 != null)
						holder.profileBubbleTxt04.setText("0");

					if (holder.profileBubbleTxt05 != null)
						holder.profileBubbleTxt05.setText("0");
					if (holder.profileBubbleTxt06 != null)
						holder.profileBubbleTxt06.setText("0");
					if (holder.profileBubbleTxt07 != null)
						holder.profileBubbleTxt07.setText("0");
					if (holder.profileBubbleTxt08 != null)
						holder.profileBubbleTxt08.setText("0");
			} else {
				// A recycled banner view may be a bare ImageView rather than the inflated
				// bannerrow. Only an exact ImageView class matches here, and it gets a fresh
				// holder wrapping it; otherwise the holder comes from the tag.
				if (convertView.getClass().equals(android.widget.ImageView.class)) {
					holder = new ProximityViewHolder(CONTEXT);
					holder.imgBannerImage = (ImageView) convertView;
					// The image view is detached from the banner manager, its drawing cache
					// dropped and its tag cleared before it is attached again at the end of
					// getView.
					CommonBase.BannerManager.DetachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
					holder.imgBannerImage.destroyDrawingCache();
					holder.imgBannerImage.setTag(null);
				} else {
					holder = (ProximityViewHolder) convertView.getTag();
					CommonBase.BannerManager.DetachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
					holder.imgBannerImage.destroyDrawingCache();
					holder.imgBannerImage.setTag(null);
				}
			}
		}
		// Cell binding starts by sizing every present profile image to full width and ROWHEIGHT
		// high; one LayoutParams object is shared by all of them.
		if (type == TYPE_ROW) {
			final FrameLayout.LayoutParams llo_img = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,ROWHEIGHT);
			holder.imgViewProfile01.setLayoutParams(llo_img);
			holder.imgViewProfile02.setLayoutParams(llo_img);
			holder.imgViewProfile03.setLayoutParams(llo_img);
			if (holder.imgViewProfile04 != null)
				holder.imgViewProfile04.setLayoutParams(llo_img);
			if (holder.imgViewProfile05 != null)
				holder.imgViewProfile05.setLayoutParams(llo_img);
			if (holder.imgViewProfile06 != null)
				holder.imgViewProfile06.setLayoutParams(llo_img);
			if (holder.imgViewProfile07 != null)
				holder.imgViewProfile07.setLayoutParams(llo_img);
			if (holder.imgViewProfile08 != null)
				holder.imgViewProfile08.setLayoutParams(llo_img);
			
			// row holds one Items index per cell, and a negative value leaves that cell invisible.
			// Example: with three columns, a row of {12, 13, -1} shows items 12 and 13 in the
			// first two cells and hides the third while keeping its space.
			final int[] row = this.GetSourceRow(position);
			FenvebexCustomer profile;

			if (row[0] >= 0) {

				// A failed lookup returns the view at once, leaving the remaining cells as the
				// reset or freshly inflated layout left them.
				profile = GetSourceItem(row[0]);
				if (profile == null) {
					return convertView;
				}
				// Only the first column checks for the user's own profile: when it matches
				// CommonBase.MyProfile and the settingStealth preference is true, the stealth
				// overlay is shown.
				if (profile.identifier.equals(CommonBase.MyProfile.identifier)){
					if (CommonBase.AppSettings.getBoolean("settingStealth",false) == true){
						holder.profileStealth01.setVisibility(View.VISIBLE);
					}
				}
				// The profile rides on the cell's tag, and the listener reads it back from the
				// tapped view, so the handler opens whichever profile the cell carries at tap
				// time.
				holder.floProfile01.setTag(profile);
				holder.floProfile01.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							// Opens ProfileHost with the profile's identifier, nickname, payload
							// and its profileIndex as the position extra; the source extra is
							// added below before the activity starts.
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "0";

							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 0" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

							// Maps the data source to the source extra: PROXIMITY sends
							// "community", VISITORS "visitors", HIGHLIGHTS "highlights", RANKME
							// "rankmeranking", and both GUESTLIST and LOCALLIST send "none". Any
							// other DataSource adds no source extra.
							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;
							}
							v.getContext().startActivity(i);
						} catch (Exception e) {
							// A failure while building or starting the intent is logged, and the
							// tap then has no effect.
							CommonBase.DebugLog(null, e);
						}

					}
				});

				// flagstatus is matched as a substring, so any value containing "follow" shows the
				// flag.
				if (profile.flagstatus.contains("follow")) {
					holder.profileflag01.setVisibility(View.VISIBLE);
				}
				// profileauthenticitylevel is parsed as an integer: "12" shows the verified mark
				// and "9" leaves it hidden. A non-numeric value throws, and the outer catch logs
				// it and stops binding the rest of the row.
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified01.setVisibility(View.VISIBLE);

				// Looks up the last stamp sent to this profile; null means none and hides the
				// stamp.
				final String proximityStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (proximityStamp != null) {
					boolean bFound = false;
					// Linear scan of CommonBase.Stamps, each entry a map with StampId and
					// localuri; the first entry whose id matches has its local file loaded as the
					// stamp background, and the scan stops there.
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(proximityStamp)) {
							bFound = true;
							holder.profilestamp01.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					// The stamp shows only when a matching entry was found; a sent stamp missing
					// from the stamp list is hidden.
					if (bFound)
						holder.profilestamp01.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp01.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp01.setVisibility(View.GONE);
				}
				
				// Ranked sources show a one-based rank from profileIndex: "0" displays 1 and "4"
				// displays 5. A non-numeric index throws into the outer catch.
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble01.setVisibility(View.VISIBLE);
					holder.profileBubbleTxt01.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}

				// The user's own profile gets a blank label in the first column; other profiles
				// show their distance text.
				if (!profile.identifier.equals(CommonBase.MyProfile.identifier)) {
					holder.txtViewName01.setText(profile.distance_text);
				}else{
					holder.txtViewName01.setText("");
				}

				holder.imgViewProfile01.setTag(profile.identifier);

				// profileId01 holds the identifier this cell last displayed and survives
				// recycling, so the birthday marker and the image are updated only when the
				// profile changes. Rebinding the same profile keeps the image already loaded.
				if (!profile.identifier.equals(holder.profileId01)) {
					if (profile.HasBirthday()){
						holder.floBirthday01.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday01.setVisibility(View.GONE);
					}
					// The image URL is built from identifier, payload and the width-based
					// _ImageType, and ImageLoader_2 loads it into this cell's image view.
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile01);
				}

				// A status is shown only when status_id is set and is not "0"; otherwise the label
				// stays INVISIBLE.
				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus01.setText(profile.status_name);
					holder.profilestatus01.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus01.setVisibility(View.INVISIBLE);
				}

				// lastactivity_image names a drawable resource in the activity's package, resolved
				// by name at bind time; the value "-1" hides the state icon.
				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState01.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState01.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState01.setVisibility(View.INVISIBLE);
				}
				// Record which profile this cell now shows, for the change check on the next
				// binding.
				holder.profileId01 = profile.identifier;

			} else {
				// Negative index: hide the cell but keep its space so the cells after it stay in
				// their columns.
				holder.floProfile01.setVisibility(View.INVISIBLE);
			}

			// The second column follows the first column's steps without the own-profile and
			// stealth checks.
			if (row[1] >= 0) {
				profile = GetSourceItem(row[1]);
				if (profile == null) {
					return convertView;
				}

				holder.floProfile02.setTag(profile);
				holder.floProfile02.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "1";
							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 1" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));
							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;

							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				// Same follow flag and verification rules as the first column, applied to the
				// second column's badges.
				if (profile.flagstatus.contains("follow")) {
					holder.profileflag02.setVisibility(View.VISIBLE);
				}
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified02.setVisibility(View.VISIBLE);
				final String favsiteStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (favsiteStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(favsiteStamp)) {
							bFound = true;
							holder.profilestamp02.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp02.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp02.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp02.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble02.setVisibility(View.VISIBLE);
					// Same one-based rank as the first column, shown only for HIGHLIGHTS and
					// RANKME.
					holder.profileBubbleTxt02.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}
				
				
				
				// Unlike the first column, the label always shows distance text, even for the
				// user's own profile.
				holder.txtViewName02.setText(profile.distance_text);
				
				// Same change check as the first column, compared against profileId02.
				if (!profile.identifier.equals(holder.profileId02)) {
					if (profile.HasBirthday()){
						holder.floBirthday02.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday02.setVisibility(View.GONE);
					}
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile02);

				}

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus02.setText(profile.status_name);
					holder.profilestatus02.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus02.setVisibility(View.INVISIBLE);
				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState02.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState02.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState02.setVisibility(View.INVISIBLE);
				}
				holder.profileId02 = profile.identifier;
			} else {
				// An empty second cell is hidden with INVISIBLE so the third cell keeps its
				// column.
				holder.floProfile02.setVisibility(View.INVISIBLE);
			}

			// Third column: same binding as the second, bound when its index is zero or more.
			if (row[2] >= 0) {
				profile = GetSourceItem(row[2]);
				if (profile == null) {
					return convertView;
				}

				holder.floProfile03.setTag(profile);
				holder.floProfile03.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "2";

							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 2" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;
							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				if (profile.flagstatus.contains("follow")) {
					holder.profileflag03.setVisibility(View.VISIBLE);
				}
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified03.setVisibility(View.VISIBLE);
				final String followingStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (followingStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(followingStamp)) {
							bFound = true;
							holder.profilestamp03.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp03.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp03.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp03.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble03.setVisibility(View.VISIBLE);
					holder.profileBubbleTxt03.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}
				
				
				holder.txtViewName03.setText(profile.distance_text);
				
				// The image view tag is set to the identifier after the reset cleared it.
				holder.imgViewProfile03.setTag(profile.identifier);

				if (!profile.identifier.equals(holder.profileId03)) {
					if (profile.HasBirthday()){
						holder.floBirthday03.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday03.setVisibility(View.GONE);
					}
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile03);

				}

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus03.setText(profile.status_name);
					holder.profilestatus03.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus03.setVisibility(View.INVISIBLE);
				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState03.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState03.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState03.setVisibility(View.INVISIBLE);
				}
				holder.profileId03 = profile.identifier;
			} else {
				// Columns one to three are hidden without a null check, since every layout
				// provides them.
				holder.floProfile03.setVisibility(View.INVISIBLE);
			}

			// From the fourth column on, the row length is checked first, so a row built for three
			// columns leaves columns four to eight alone; in the else branch the cell is hidden
			// only if the layout has it.
			if (row.length > 3 && row[3] >= 0) {
				profile = GetSourceItem(row[3]);
				if (profile == null) {
					return convertView;
				}

				// A row with a fourth index must only be bound into a layout of four or more
				// columns, since these holder fields are used here without null checks.
				holder.floProfile04.setTag(profile);
				holder.floProfile04.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "3";
							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 3" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));
							
							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;
							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				if (profile.flagstatus.contains("follow")) {
					holder.profileflag04.setVisibility(View.VISIBLE);
				}
				// Verification rule as in the first column: a parsed level of 10 or more shows the
				// mark.
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified04.setVisibility(View.VISIBLE);

				final String ownStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (ownStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(ownStamp)) {
							bFound = true;
							holder.profilestamp04.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp04.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp04.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp04.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble04.setVisibility(View.VISIBLE);
					// Rank bubble for ranked sources, one-based from profileIndex.
					holder.profileBubbleTxt04.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}
				
				
				holder.txtViewName04.setText(profile.distance_text);
				
				holder.imgViewProfile04.setTag(profile.identifier);

				if (!profile.identifier.equals(holder.profileId04)) {
					if (profile.HasBirthday()){
						holder.floBirthday04.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday04.setVisibility(View.GONE);
					}
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile04);

				}

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus04.setText(profile.status_name);
					holder.profilestatus04.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus04.setVisibility(View.INVISIBLE);
				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState04.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState04.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState04.setVisibility(View.INVISIBLE);
				}
				// Record the fourth cell's profile for the next change check.
				holder.profileId04 = profile.identifier;
			} else {
				if (holder.floProfile04 != null)
					holder.floProfile04.setVisibility(View.INVISIBLE);
			}

			// Fifth column, bound when the row has at least five entries; here the status label is
			// set before the image check, which does not change the result.
			if (row.length > 4 && row[4] >= 0) {
				profile = GetSourceItem(row[4]);
				if (profile == null) {
					return convertView;
				}
				holder.floProfile05.setTag(profile);
				holder.floProfile05.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "4";

							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 4" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;
							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				if (profile.flagstatus.contains("follow")) {
					holder.profileflag05.setVisibility(View.VISIBLE);
				}
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified05.setVisibility(View.VISIBLE);
				
				final String ownStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (ownStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(ownStamp)) {
							bFound = true;
							holder.profilestamp05.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp05.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp05.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp05.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble05.setVisibility(View.VISIBLE);
					// A rank bubble is shown only for the two ranked sources; other sources keep
					// the reset "0" hidden.
					holder.profileBubbleTxt05.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}
				
				holder.txtViewName05.setText(profile.distance_text);

				holder.imgViewProfile05.setTag(profile.identifier);

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus05.setText(profile.status_name);
					holder.profilestatus05.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus05.setVisibility(View.INVISIBLE);
				}

				// The image reload and birthday marker depend on the profile differing from
				// profileId05.
				if (!profile.identifier.equals(holder.profileId05)) {
					if (profile.HasBirthday()){
						holder.floBirthday05.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday05.setVisibility(View.GONE);
					}
					
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile05);

				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState05.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState05.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState05.setVisibility(View.INVISIBLE);
				}
				holder.profileId05 = profile.identifier;
			} else {
				// A missing or negative fifth index hides the cell only where the layout provides
				// it.
				if (holder.floProfile05 != null)
					holder.floProfile05.setVisibility(View.INVISIBLE);
			}

			// Sixth column, bound when the row has at least six entries, with the same steps.
			if (row.length > 5 && row[5] >= 0) {
				profile = GetSourceItem(row[5]);
				if (profile == null) {
					return convertView;
				}
				holder.floProfile06.setTag(profile);
				holder.floProfile06.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "5";

							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 5" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;

							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				if (profile.flagstatus.contains("follow")) {
					holder.profileflag06.setVisibility(View.VISIBLE);
				}
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified06.setVisibility(View.VISIBLE);
				
				final String ownStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (ownStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(ownStamp)) {
							bFound = true;
							holder.profilestamp06.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp06.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp06.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp06.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble06.setVisibility(View.VISIBLE);
					holder.profileBubbleTxt06.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}

				holder.txtViewName06.setText(profile.distance_text);

				// Same change check, against profileId06.
				if (!profile.identifier.equals(holder.profileId06)) {
					if (profile.HasBirthday()){
						holder.floBirthday06.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday06.setVisibility(View.GONE);
					}
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile06);
				}

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus06.setText(profile.status_name);
					holder.profilestatus06.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus06.setVisibility(View.INVISIBLE);
				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState06.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState06.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState06.setVisibility(View.INVISIBLE);
				}
				holder.profileId06 = profile.identifier;
			} else {
				if (holder.floProfile06 != null)
					holder.floProfile06.setVisibility(View.INVISIBLE);
			}

			// Seventh column, bound when the row has at least seven entries, with the same steps.
			if (row.length > 6 && row[6] >= 0) {
				profile = GetSourceItem(row[6]);
				if (profile == null) {
					return convertView;
				}
				holder.floProfile07.setTag(profile);
				holder.floProfile07.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "6";

							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 6" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;

							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				if (profile.flagstatus.contains("follow")) {
					holder.profileflag07.setVisibility(View.VISIBLE);
				}
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified07.setVisibility(View.VISIBLE);
				
				final String ownStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (ownStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(ownStamp)) {
							bFound = true;
							holder.profilestamp07.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp07.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp07.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp07.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble07.setVisibility(View.VISIBLE);
					holder.profileBubbleTxt07.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}
				
				holder.txtViewName07.setText(profile.distance_text);

				holder.imgViewProfile07.setTag(profile.identifier);

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus07.setText(profile.status_name);
					holder.profilestatus07.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus07.setVisibility(View.INVISIBLE);
				}

				// Image reload only when the profile differs from profileId07.
				if (!profile.identifier.equals(holder.profileId07)) {
					if (profile.HasBirthday()){
						holder.floBirthday07.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday07.setVisibility(View.GONE);
					}
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile07);
				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState07.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState07.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState07.setVisibility(View.INVISIBLE);
				}
				holder.profileId07 = profile.identifier;
			} else {
				if (holder.floProfile07 != null)
					holder.floProfile07.setVisibility(View.INVISIBLE);
			}

			// Eighth and last column; entries past the eighth in a row are never read.
			if (row.length > 7 && row[7] >= 0) {
				profile = GetSourceItem(row[7]);
				if (profile == null) {
					return convertView;
				}
				holder.floProfile08.setTag(profile);
				holder.floProfile08.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {

							FenvebexCustomer _profile = (FenvebexCustomer) ((FrameLayout) v).getTag();
							Intent i = new Intent(v.getContext(), ProfileHost.class);
							i.putExtra("REFERENCE", "PublicWall");
							i.putExtra("profileId", _profile.identifier);
							i.putExtra("profileNick", _profile.nickname);
							i.putExtra("profilePayloads", _profile.payload);
							i.putExtra("position", _profile.profileIndex);
							if (_profile.profileIndex.equals("0"))
								dummy = "7";

							CommonBase.DebugLog("CommunityUsers", "OPEN PROFILE - COLUMN 7" + " - ID: " + _profile.identifier + " - INDEX: " + _profile.profileIndex + " - DATASOURCE: " + String.valueOf(DataSource));

							switch (DataSource) {
							case PROXIMITY:
								i.putExtra("source", "community");
								break;
							case VISITORS:
								i.putExtra("source", "visitors");
								break;
							case HIGHLIGHTS:
								i.putExtra("source", "highlights");
								break;
							case RANKME:
								i.putExtra("source", "rankmeranking");
								break;
							case GUESTLIST:
								i.putExtra("source", "none");
								break;
							case LOCALLIST:
								i.putExtra("source", "none");
								break;

							}

							v.getContext().startActivity(i);
						} catch (Exception e) {
							CommonBase.DebugLog(null, e);
						}
					}
				});

				if (profile.flagstatus.contains("follow")) {
					holder.profileflag08.setVisibility(View.VISIBLE);
				}
				if (profile.profileauthenticitylevel != null && Integer.parseInt(profile.profileauthenticitylevel) >= 10)
					holder.profileverified08.setVisibility(View.VISIBLE);
				
				final String ownStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.identifier);
				if (ownStamp != null) {
					boolean bFound = false;
					for (final Object row2 : CommonBase.Stamps) {
						final HashMap<String, Object> obj = (HashMap<String, Object>) row2;
						if (obj.get("StampId").toString().equals(ownStamp)) {
							bFound = true;
							holder.profilestamp08.setBackgroundDrawable(Drawable.createFromPath(obj.get("localuri").toString()));
							break;
						}
					}
					if (bFound)
						holder.profilestamp08.setVisibility(View.VISIBLE);
					else {
						holder.profilestamp08.setVisibility(View.GONE);
					}
				} else {
					holder.profilestamp08.setVisibility(View.GONE);
				}
				
				if(DataSource == HIGHLIGHTS || DataSource == RANKME){
					holder.profileBubble08.setVisibility(View.VISIBLE);
					holder.profileBubbleTxt08.setText(String.valueOf(Integer.parseInt(profile.profileIndex)+1));
				}
				
				holder.txtViewName08.setText(profile.distance_text);

				holder.imgViewProfile08.setTag(profile.identifier);

				if (profile.status_id != null && !profile.status_id.equals("0")) {
					holder.profilestatus08.setText(profile.status_name);
					holder.profilestatus08.setVisibility(View.VISIBLE);
				} else {
					holder.profilestatus08.setVisibility(View.INVISIBLE);
				}

				// Image reload only when the profile differs from profileId08.
				if (!profile.identifier.equals(holder.profileId08)) {
					if (profile.HasBirthday()){
						holder.floBirthday08.setVisibility(View.VISIBLE);
					}else{
						holder.floBirthday08.setVisibility(View.GONE);
					}
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, _ImageType), holder.imgViewProfile08);
				}

				if (!profile.lastactivity_image.equals("-1")) {
					holder.imgViewState08.setImageResource(CONTEXT.getResources().getIdentifier(profile.lastactivity_image, "drawable", ACTIVITY.getPackageName()));
					holder.imgViewState08.setVisibility(View.VISIBLE);
				} else {
					holder.imgViewState08.setVisibility(View.INVISIBLE);
				}
				// Record the eighth cell's profile for the next change check.
				holder.profileId08 = profile.identifier;
			} else {
				if (holder.floProfile08 != null)
					holder.floProfile08.setVisibility(View.INVISIBLE);
			}

			// Stores the holder as the tag again; a new view already had it set at inflation, so
			// this keeps the tag pointing at the holder just bound.
			convertView.setTag(holder);

		} else {
			// Banner and search rows: hand the image view to the banner manager; a recycled one
			// was detached earlier in this call.
			CommonBase.BannerManager.AttachBannerView(holder.imgBannerImage, NearoxBannerManager.ProximityOrigin.USER);
			convertView.setTag(holder);

		}
		} catch (Exception e) {
			// Any failure in building or binding is logged, and the partly bound view is still
			// returned.
			CommonBase.DebugLog(null, e);
		}
		
		return convertView;
	}

	/**
	 * Returns the position itself, boxed, not the Rows entry or a profile.
	 */
	@Override
	public Object getItem(final int position) {
		return position;
	}

	/**
	 * Row ids are positions, so a row's id changes whenever rows are inserted or removed before
	 * it.
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}

}
