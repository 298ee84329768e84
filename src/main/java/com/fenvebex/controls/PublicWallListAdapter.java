/*
 * Backs the public wall list: a ListView adapter that turns a list of FenvebexMessage rows into
 * one of several row layouts chosen by each message's WallType, and wires taps on those rows to
 * profile screens, chat, comments, web pages and share dialogs. getView inflates or reuses a row,
 * fills it, then calls queueJob. queueJob runs on a five-thread pool to fetch missing POI profiles
 * and recommendation lists into the same message objects. It then posts back to the UI thread,
 * which calls notifyDataSetChanged so the rows are drawn again. The inner AsyncTasks toggle like,
 * follow, match, push and report flags through NearoxApi and refresh the list when they finish.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatAttachmentVStream;
import com.fenvebex.activities.ProfileGuestList;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.common.Version;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows are FenvebexMessage objects held in _Items; the row layout is chosen from WallType, which
 * must fall in 0..24 to match getViewTypeCount. Views are cached in a PublicWallListViewHolder
 * stored as the row's tag. Click listeners capture no message: they store the row position in the
 * clicked view's tag and look the item up in _Items when tapped, so a tap acts on whatever sits at
 * that index at tap time.
 */
public class PublicWallListAdapter extends BaseAdapter
{
	public int _PageSize = 28;

	/**
	 * Untyped list; every reader casts entries to FenvebexMessage, so anything else in it makes
	 * getView, getItemId and removeItem fail for that index. setList swaps this reference for the
	 * caller's list without copying it.
	 */
	private ArrayList			_Items;

	private Activity            _Activity;
	private Context				_Context;
	/**
	 * Created on the thread that builds the adapter and bound to that thread's looper; the
	 * auto-scroll runnable is posted here, so the adapter must be built on the UI thread for its
	 * scroll calls to run there.
	 */
	private final Handler		handler				= new Handler ();

	/**
	 * Position of the last row passed to getView. AutoScrollRecommendations keeps rescheduling
	 * itself only while this stays below 8, so scrolling further down the list stops the carousel
	 * loop.
	 */
	private int					_CurrentPosition	= 0;

	/**
	 * Fixed pool of five worker threads; queueJob submits one task per bound row, and tasks beyond
	 * five wait in the pool's queue.
	 */
	private ExecutorService		_Pool;

	/**
	 * Defaults describe a 640x100 banner; the constructor overwrites both from the device width.
	 */
	private int                 _BannerHeight		= 100;
	private int                 _BannerWidth		= 640;

	/**
	 * Latest and previous horizontal offsets reported by the POI recommendation scroller's
	 * listener. On finger-up the touch handler compares them to tell a forward swipe (old < new)
	 * from a backward one.
	 */
	private int                 _RecommendationsScrollX	= 0;
	private int                 _RecommendationsScrollXOld	= 0;

	/**
	 * Self reference read by the AsyncTask onPostExecute methods to refresh the list.
	 */
	private PublicWallListAdapter	_This;

	/**
	 * Image size keys passed to the CommonBase URL builders; ProfileImageType switches both
	 * between "image" and "imagethumb" together.
	 */
	private String _MessageImageType	= "image";
	private String _ProfileImageType	= "image";

	/**
	 * True while a delayed auto-scroll runnable is pending. It stops a second runnable being
	 * queued each time getView binds a POI recommendation row.
	 */
	private boolean _AutoScrollWait		= false;

	/**
	 * Holder the pending auto-scroll runnable acts on. It is only set when no runnable is waiting,
	 * so later calls made during the wait leave it unchanged.
	 */
	private PublicWallListViewHolder _AutoScrollView = null;

	/**
	 * Pages the POI recommendation scroller one screen width every 5 seconds and wraps back to the
	 * start after the third page. Each run clears the wait flag and, while _CurrentPosition < 8,
	 * calls itself again, so the loop keeps running without further getView calls.
	 */
	private void AutoScrollRecommendations (final PublicWallListViewHolder view)
	{
		try
		{
			if (!_AutoScrollWait)
			{
				// Set before posting so re-entrant calls from getView during the 5-second delay
				// return without posting a duplicate runnable.
				_AutoScrollWait = true;
				_AutoScrollView = view;
				handler.postDelayed (new Runnable ()
				{
					@Override
					public void run () {
						try
						{
							_AutoScrollView.setHorizontalScrollBarEnabled (false);
							// Three pages of width W sit at offsets 0, W and 2W. With W = 1080:
							// scrollX 0 moves to 1080, 1080 moves to 2160, and at 2160 the test
							// fails and it jumps back to 0.
							if (_AutoScrollView.PoiRecommendationScroller.getScrollX () < CommonBase.DevicePixelWidth * 2)
							{
								_AutoScrollView.PoiRecommendationScroller.smoothScrollTo (_AutoScrollView.PoiRecommendationScroller.getScrollX () + CommonBase.DevicePixelWidth, 0);
							}
							else
							{
								_AutoScrollView.PoiRecommendationScroller.smoothScrollTo (0, 0);
							}
							_AutoScrollView.setHorizontalScrollBarEnabled (true);
						}
						catch (Exception e)
						{
							CommonBase.DebugLog ("PublicWallListAdapter", e);
						}
						// Cleared after the scroll, even when it threw, so that the recursive call
						// below can post the next step.
						_AutoScrollWait = false;
						if (_CurrentPosition < 8)
						{
							AutoScrollRecommendations (_AutoScrollView);
						}
					}
				}, 5000);
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog ("PublicWallListAdapter", e);
		}
	}

	/**
	 * Sets up the item list, the worker pool and the banner size. The Activity is kept for
	 * inflating, starting activities and casting to SlidingWrapper; the Context is kept for
	 * resources.
	 */
	public PublicWallListAdapter (Activity activity, Context c)
	{
		this._Items = new ArrayList ();
		this._Context = c;
		this._Activity = activity;
		// Pool threads are not shut down anywhere in this class; they live as long as the adapter.
		_Pool = Executors.newFixedThreadPool (5);
		_This = this;

		// Memory Status
		if (CommonBase.AppMaximalMemory () > 40)
		{
			CommonBase.AppFreeMemory ().longValue ();
		}

		// Banner keeps the 640x100 aspect ratio across the device width
		_BannerWidth = CommonBase.DevicePixelWidth;
		// Integer arithmetic keeps the 640:100 shape: a 1080-px wide device gives 1080 * 100 / 640
		// = 168 (168.75 truncated).
		_BannerHeight = _BannerWidth * 100 / 640;
	}

	// Falls back to thumbnails on slow connections or low memory
	private String ProfileImageType ()
	{
		// && binds tighter than ||, so the test is (fast connection and at least 5 free) or
		// (already on thumbnails). Once on thumbnails the first branch is always entered again,
		// and full images come back only when max memory > 40 and free > 10. Otherwise the value
		// stays "imagethumb". Example: slow connection, type "image": first test false, so it
		// falls to the else and switches to thumbnails.
		if (CommonBase.FastConnectionSpeed && CommonBase.AppFreeMemory () >= 5 || !_ProfileImageType.equals ("image"))
		{
			if (CommonBase.AppMaximalMemory () > 40 && CommonBase.AppFreeMemory () > 10)
			{
				_ProfileImageType = "image";
				_MessageImageType = "image";
			}
		}
		else
		{
			// Message attachments follow the same downgrade as profile images, so the two are kept
			// in step.
			_ProfileImageType = "imagethumb";
			_MessageImageType = "imagethumb";
		}
		return _ProfileImageType;
	}

	@Override
	public int getCount ()
	{
		// A null list counts as empty; setList can store null.
		return this._Items == null ? 0 : this._Items.size ();
	}

	public void addItem (HashMap<String, Object> item)
	{
		this._Items.add (item);
		this.notifyDataSetChanged ();
	}

	public void addList (ArrayList newlist)
	{
		// Inserting at index size() appends after the existing rows, so rows already on screen
		// keep their positions while the next page is added.
		this._Items.addAll (this._Items.size (), newlist);
		this.notifyDataSetChanged ();
	}

	public void clear ()
	{
		if (CommonBase.AppMaximalMemory () > 40)
		{
			CommonBase.AppFreeMemory ().longValue ();
		}
		// Empties the same list object in place, so a caller that handed it over through setList
		// sees it emptied too.
		this._Items.clear ();
		this.notifyDataSetChanged ();
	}

	public void setList (ArrayList newlist)
	{
		if (CommonBase.AppMaximalMemory () > 40)
		{
			CommonBase.AppFreeMemory ().longValue ();
		}
		// Stores the caller's list itself, not a copy; later changes the caller makes to it show
		// up after the next notifyDataSetChanged.
		this._Items = newlist;
		this.notifyDataSetChanged ();
	}

	/**
	 * Removes the first row whose identifier equals the given one, then refreshes. The list is
	 * scanned in order and the loop stops at the first match, so duplicates after it stay.
	 */
	public void removeItem (String identifier)
	{
		try
		{
			for (int i = 0; i < this._Items.size (); i++)
			{
				// identifier.equals is called on the argument, so a null identifier throws at
				// once. The catch below then logs it, and the refresh is skipped.
				if (this._Items != null && identifier.equals (((FenvebexMessage) this._Items.get (i)).identifier))
				{
					this._Items.remove (i);
					break;
				}
			}
			// Runs even when nothing matched, which only costs a redraw.
			this.notifyDataSetChanged ();
		}
		catch (Exception e)
		{
			CommonBase.DebugLog (null, e);
		}
	}

	@Override
	public int getViewTypeCount ()
	{
		// ListView keeps one recycle pool per type, and getItemViewType must return a value below
		// this count. That is why WallType values are expected in 0..24.
		return 25;
	}

	@Override
	public Object getItem (int arg0)
	{
		// An index at or beyond the end returns null instead of throwing; positions are assumed
		// non-negative.
		return this._Items != null && this._Items.size () > arg0 ? this._Items.get (arg0) : null;
	}

	@Override
	public long getItemId (int arg0)
	{
		// The id is the message identifier parsed as an int, and 0 when the row or identifier is
		// missing. Identifiers must be decimal strings within int range, otherwise parseInt throws
		// out of this method.
		if (this._Items != null && this._Items.size () > arg0)
		{
			FenvebexMessage item = (FenvebexMessage) this._Items.get (arg0);
			if (item != null && item.identifier != null)
			{
				return Integer.parseInt (item.identifier);
			}
		}
		return 0;
	}

	@Override
	public int getItemViewType (int position)
	{
		try
		{
			if (this._Items != null && this._Items.size () > position)
			{
				// The message's WallType doubles as the ListView view type. Any failure, such as a
				// non-message entry, is logged and falls back to type 0.
				return ((FenvebexMessage) this._Items.get (position)).WallType;
			}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog ("PublicWallListAdapter", e);
		}
		return 0;
	}

	/**
	 * Passes the distance text through unchanged.
	 */
	private String GetDistanceString (String distance)
	{
		return distance;
	}

	/**
	 * Builds a relative age label from localized format strings ("%s minutes ago" style). Null
	 * yields an empty string, and formatting errors are logged and also yield an empty string.
	 */
	private String GetCreationString (Date createdAt)
	{
		String result = "";
		if (createdAt == null)
		{
			result = "";
		}
		else
		{

			try
			{
				String days = _Context.getResources ().getString (R.string.interval_days_ago);
				String hours = _Context.getResources ().getString (R.string.interval_hours_ago);
				String minutes = _Context.getResources ().getString (R.string.interval_minutes_ago);
				// Elapsed whole seconds between now and the creation time; a future date gives a
				// negative value, which lands in the minutes branch.
				Long created = (new Date ().getTime () - createdAt.getTime ()) / 1000;

				// Integer division runs before Math.round, so values are truncated. Examples: 150
				// s gives minutes "2"; 7,200 s gives hours "2"; 200,000 s is at least 86,400 and
				// not above 360,000, so it gives days "2".
				if (created < 3600)
				{
					result = String.format (minutes, String.valueOf (Math.round (created / 60)));
				}
				else if (created < 86400)
				{
					result = String.format (hours, String.valueOf (Math.round (created / 3600)));
				}
				else if (created > 360000)
				{
					// Anything older than 360,000 s (100 hours) shows the more_than_hrs text with
					// the number 100 instead of a day count.
					result = String.format (_Context.getResources ().getString (R.string.more_than_hrs), 100);
				}
				else
				{
					result = String.format (days, String.valueOf (Math.round (created / 86400)));
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog ("PublicWallListAdapter", e);
			}
		}
		return result;
	}

	@Override
	public View getView (final int position, View convertView, ViewGroup parent)
	{
		try
		{
			PublicWallListViewHolder view;

			LayoutInflater inflator = _Activity.getLayoutInflater ();

			int type = getItemViewType (position);

			// Recorded before binding so that the auto-scroll loop sees how far down the list the
			// user is.
			_CurrentPosition = position;

			final FenvebexMessage message = (FenvebexMessage) this._Items.get (position);

			// A tagged convertView comes from the same type's recycle pool, so its holder already
			// has the fields of this layout.
			if (convertView != null && convertView.getTag () != null)
			{
				view = (PublicWallListViewHolder) convertView.getTag ();
				// Banner rows are reset to the computed banner size with a black placeholder, so a
				// reused row does not show the previous ad image.
				if (type == 7 && view.ProfileImage01 != null)
				{
					CommonBase.DebugLog ("PublicWallListAdapter", "REUSED BANNER ROW AT " + String.valueOf (position));
					RelativeLayout.LayoutParams rlo = (RelativeLayout.LayoutParams) view.ProfileImage01.getLayoutParams ();
					rlo.width = _BannerWidth;
					rlo.height = _BannerHeight;
					view.ProfileImage01.setLayoutParams (rlo);
					view.ProfileImage01.setImageResource (R.drawable.black);
				}
				// Clears the previous message's like bar, attachments and texts only when the
				// holder is about to show a different message. Rebinding the same message skips
				// the reset and avoids flicker.
				if (view.LastMessageId == null || view.LastMessageId != null && !view.LastMessageId.equals (message.identifier))
				{
					if (view.Like != null)
					{
						view.Like.setVisibility (View.GONE);
					}
					if (view.Attachments != null)
					{
						view.Attachments.setVisibility (View.GONE);
					}
					if (view.Attachments != null)
					{
						view.Attachments.setOnClickListener (null);
					}
					if (view.AttachmentImage != null)
					{
						view.AttachmentImage.destroyDrawingCache ();
						view.AttachmentImage.setImageDrawable (null);
					}
					if (view.AttachmentText != null)
					{
						view.AttachmentText.setText ("");
					}
					if (view.Headline != null)
					{
						view.Headline.setText ("");
					}
					if (view.Subline != null)
					{
						view.Subline.setText ("");
					}
				}
				view.LastPosition = position;
				// Dropped until binding finishes; it is set again near the end once the message is
				// fully bound.
				view.Message = null;
				view.Type = type;
			}
			else
			{
				// First use of this row: inflate the layout for its type and cache child views in
				// a new holder. Fields that a layout lacks stay null, which is why much of the
				// code below checks for null or depends on type.
				view = new PublicWallListViewHolder (_Context);
				view.Type = type;

				// Types that share the default post layout, with header, footer, attachment text,
				// image and web view, like bar and action button.
				if (type == 0 || type == 1 || type == 16 || type == 20 || type == 17 || type == 2 || type == 3 || type == 14 || type == 15 || type == 6 || type == 22 || type == 23 || type == 24 || type == 11 || type == 10)
				{
					convertView = inflator.inflate (R.layout.publicwallrow_default, null);
					view.Row = (RelativeLayout) convertView.findViewById (R.id.rlo_row);
					view.RowTop = (RelativeLayout) convertView.findViewById (R.id.rlo_top);
					view.ProfileImage01 = (ImageView) convertView.findViewById (R.id.imv_profileimage);
					view.HeaderText = (TTFTextView) convertView.findViewById (R.id.txv_header);
					view.Footer = (RelativeLayout) convertView.findViewById (R.id.rlo_footer);
					view.FooterText = (TTFTextView) convertView.findViewById (R.id.txv_footer);
					view.Headline = (EmojiconTextView) convertView.findViewById (R.id.txv_headline);
					view.Subline = (TTFTextView) convertView.findViewById (R.id.txv_bottomline);
					view.ButtonAction = (FrameLayout) convertView.findViewById (R.id.flo_action);
					view.ButtonActionText = (TTFTextView) convertView.findViewById (R.id.txv_action);
					view.Attachments = (RelativeLayout) convertView.findViewById (R.id.rlo_attachments);
					view.AttachmentImage = (ImageView) convertView.findViewById (R.id.imv_attachment);
					view.AttachmentText = (EmojiconTextView) convertView.findViewById (R.id.txv_attachment);
					view.AttachmentWeb = (WebView) convertView.findViewById (R.id.web_attachment);
					view.Like = (RelativeLayout) convertView.findViewById (R.id.rlo_like);
					view.ButtonLikeIcon = (ImageView) convertView.findViewById (R.id.imv_like);
					view.ButtonFollowIcon = (ImageView) convertView.findViewById (R.id.imv_follow);
					view.ButtonCommentText = (TTFTextView) convertView.findViewById (R.id.txv_comments);
				}
				else if (type == 4 || type == 5)
				{
					convertView = inflator.inflate (R.layout.publicwallrow_checkin, null);
					view.Row = (RelativeLayout) convertView.findViewById (R.id.rlo_row);
					view.RowTop = (RelativeLayout) convertView.findViewById (R.id.rlo_top);
					view.ProfileImage01 = (ImageView) convertView.findViewById (R.id.imv_profileimage);
					view.Headline = (TTFTextView) convertView.findViewById (R.id.txv_headline);
					view.Subline = (TTFTextView) convertView.findViewById (R.id.txv_bottomline);
					view.ButtonAction = (FrameLayout) convertView.findViewById (R.id.flo_action);
					view.ButtonActionText = (TTFTextView) convertView.findViewById (R.id.txv_action);
					view.Attachments = (RelativeLayout) convertView.findViewById (R.id.rlo_attachments);
					view.AttachmentImage = (ImageView) convertView.findViewById (R.id.imv_attachment);
					view.AttachmentText = (EmojiconTextView) convertView.findViewById (R.id.txv_attachment);
					view.Like = (RelativeLayout) convertView.findViewById (R.id.rlo_like);
					view.ButtonLikeIcon = (ImageView) convertView.findViewById (R.id.imv_like);
					view.ButtonFollowIcon = (ImageView) convertView.findViewById (R.id.imv_follow);
					view.ButtonCommentText = (TTFTextView) convertView.findViewById (R.id.txv_comments);
					view.CheckinPoiImage = (ImageView) convertView.findViewById (R.id.imv_poiimage);
					view.CheckinPoiName = (TTFTextView) convertView.findViewById (R.id.txv_poiname);
					view.CheckinPoiInfo = (TTFTextView) convertView.findViewById (R.id.txv_poiinfo);
					view.CheckinCalendar = (RelativeLayout) convertView.findViewById (R.id.rlo_calendar);
					view.CheckinCalendarDayname = (TTFTextView) convertView.findViewById (R.id.txv_calendar_dayname);
					view.CheckinCalendarDate = (TTFTextView) convertView.findViewById (R.id.txv_calendar_date);
					view.CheckinCalendarMonthname = (TTFTextView) convertView.findViewById (R.id.txv_calendar_monthname);
				}
				else if (type == 8)
				{
					convertView = inflator.inflate (R.layout.publicwallrow_recommendation_user, null);
					view.Row = (RelativeLayout) convertView.findViewById (R.id.rlo_row);
					view.ProfileImage01 = (ImageView) convertView.findViewById (R.id.imv_profileimage1);
					view.ProfileImage02 = (ImageView) convertView.findViewById (R.id.imv_profileimage2);
					view.ProfileImage03 = (ImageView) convertView.findViewById (R.id.imv_profileimage3);
					view.ProfileImage04 = (ImageView) convertView.findViewById (R.id.imv_profileimage4);
					view.ProfileImage05 = (ImageView) convertView.findViewById (R.id.imv_profileimage5);
					view.ProfileImage06 = (ImageView) convertView.findViewById (R.id.imv_profileimage6);
					view.ProfileImage07 = (ImageView) convertView.findViewById (R.id.imv_profileimage7);
					view.ButtonAction = (FrameLayout) convertView.findViewById (R.id.flo_action);
					view.ButtonActionText = (TTFTextView) convertView.findViewById (R.id.txv_action);
					view.EmptyMessage = (RelativeLayout) convertView.findViewById (R.id.rlo_no_profiles);
				}
				else if (type == 9)
				{
					convertView = inflator.inflate (R.layout.publicwallrow_recommendation_poi, null);
					view.Row = (RelativeLayout) convertView.findViewById (R.id.rlo_row);
					view.PoiRecommendationScroller = (ObservableHoizontalScrollView) convertView.findViewById (R.id.hsv_scroller);
					view.EmptyMessage = (RelativeLayout) convertView.findViewById (R.id.rlo_no_profiles);

					view.rlo_profile01 = (RelativeLayout) convertView.findViewById (R.id.rlo_profile01);
					view.imv_profileimage01 = (ImageView) convertView.findViewById (R.id.imv_profileimage01);
					view.txv_headline01 = (TextView) convertView.findViewById (R.id.txv_headline01);
					view.txv_bottomline01 = (TextView) convertView.findViewById (R.id.txv_bottomline01);
					view.flo_action01 = (FrameLayout) convertView.findViewById (R.id.flo_action01);
					view.txv_action01 = (TextView) convertView.findViewById (R.id.txv_action01);

					view.rlo_profile02 = (RelativeLayout) convertView.findViewById (R.id.rlo_profile02);
					view.imv_profileimage02 = (ImageView) convertView.findViewById (R.id.imv_profileimage02);
					view.txv_headline02 = (TextView) convertView.findViewById (R.id.txv_headline02);
					view.txv_bottomline02 = (TextView) convertView.findViewById (R.id.txv_bottomline02);
					view.flo_action02 = (FrameLayout) convertView.findViewById (R.id.flo_action02);
					view.txv_action02 = (TextView) convertView.findViewById (R.id.txv_action02);

					view.rlo_profile03 = (RelativeLayout) convertView.findViewById (R.id.rlo_profile03);
					view.imv_profileimage03 = (ImageView) convertView.findViewById (R.id.imv_profileimage03);
					view.txv_headline03 = (TextView) convertView.findViewById (R.id.txv_headline03);
					view.txv_bottomline03 = (TextView) convertView.findViewById (R.id.txv_bottomline03);
					view.flo_action03 = (FrameLayout) convertView.findViewById (R.id.flo_action03);
					view.txv_action03 = (TextView) convertView.findViewById (R.id.txv_action03);
				}
				else if (type == 7)
				{
					CommonBase.DebugLog ("PublicWallListAdapter", "CREATED BANNER ROW AT " + String.valueOf (position));
					convertView = inflator.inflate (R.layout.publicwallrow_banner, null);
					view.Row = (RelativeLayout) convertView.findViewById (R.id.rlo_row);
					view.Headline = (TTFTextView) convertView.findViewById (R.id.txv_headline);
					view.ProfileImage01 = (ImageView) convertView.findViewById (R.id.imv_profileimage);

				}
				else if (type == 19)
				{
					convertView = inflator.inflate (R.layout.publicwallrow_spacer, null);
				}
				else if (type == 21)
				{
					convertView = inflator.inflate (R.layout.channelcategoryscroller, null);
				}
				// Tagging here ties the holder to the new view so the next recycle takes the reuse
				// branch above.
				view.LastPosition = position;
				convertView.setTag (view);
			}

			// Scrolling for CategoryScroller
			if (type == 21)
			{
				// On every bind of a category-scroller row a new thread starts. It loops forever,
				// moving the scroller 200 px further every 2 seconds, and stops only when an
				// exception ends the loop.
				final HorizontalScrollView hsv_category = (HorizontalScrollView) convertView.findViewById (R.id.hsv_category);
				new Thread (new Runnable ()

				{
					public void run () {
						try
						{
							while (true)
							{
								hsv_category.smoothScrollTo (hsv_category.getScrollX () + 200, 0);
								Thread.sleep (2000);
							}
						}
						catch (Exception e)
						{
						}
					}

				}).start ();
			}

			// Every branch below depends on the row's message, so a null entry leaves the view as
			// inflated or reused.
			if (message != null)
			{
				// Post types with a sender header; all of them use layouts that have
				// ProfileImage01, RowTop and Subline.
				if (type == 0 || type == 1 || type == 16 || type == 20 || type == 17 || type == 2 || type == 3 || type == 4 || type == 5 || type == 14 || type == 15 || type == 6 || type == 23 || type == 24 || type == 22 || type == 11 || type == 10)
				{
					// Profile Image
					if (view.ProfileImage01 != null && (view.LastSenderId == null || view.LastSenderId != null && !view.LastSenderId.equals (message.sender_id)))
					{
						view.ProfileImage01.setTag (null);
						view.ProfileImage01.destroyDrawingCache ();
						view.ProfileImage01.setImageDrawable (null);

						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (
								message.sender_id,
								message.sender_payload,
								0, _ProfileImageType),
								view.ProfileImage01);
					}
					// The position tag is what the click listener reads back; it is set on every
					// bind because a recycled view may belong to another index.
					view.ProfileImage01.setTag (position);
					view.ProfileImage01.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							// Looks up the message by the stored position at tap time and opens
							// the sender's profile, attaching the cached profile object when the
							// message has one.
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});

					// Sender
					view.RowTop.setTag (position);
					// The whole header opens the sender's profile the same way as the avatar;
					// types 23 and 24 replace this listener further down.
					view.RowTop.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});

					// Topline
					view.Subline.setText (GetCreationString (message.created_at_date) + " " + (message.Profile != null ? GetDistanceString (message.Profile.distance_text) : ""));
				}

				// Banner
				if (type == 7)
				{
					CommonBase.DebugLog ("PublicWallListAdapter", "FILLED BANNER ROW AT " + String.valueOf (position));
					view.Headline.setText (_Context.getResources ().getString (R.string.Advertisement));

					// The banner manager owns the banner image view from here on;
					// NearoxBannerManager.ProximityOrigin.PUBLICWALL tells it which placement is
					// asking.
					CommonBase.BannerManager.AttachBannerView (view.ProfileImage01, (NearoxBannerManager.ProximityOrigin.PUBLICWALL));
				}

				// TextView Headline
				if (type == 2 && view.HeaderText != null)
				{
					if (message.Profile != null && message.Profile.premiumLevel != null && !message.Profile.premiumLevel.equals (""))
					{
						int level = Integer.parseInt (message.Profile.premiumLevel);
						if (level >= 1)
						{
							view.HeaderText.setVisibility (View.VISIBLE);
							view.HeaderText.setText (_Activity.getResources ().getString (R.string.public_wall_body_sponsored_post));
						}
						else
						{
							if (view.HeaderText != null)
							{
								view.HeaderText.setVisibility (View.GONE);
							}
						}
					}
					else
					{
						if (view.HeaderText != null)
						{
							view.HeaderText.setVisibility (View.GONE);
						}
					}
				}
				else
				{
					if (view.HeaderText != null)
					{
						view.HeaderText.setVisibility (View.GONE);
					}
				}

				// Footer
				if (type == 20)
				{
					view.Footer.setVisibility (View.VISIBLE);
				}

				/*****************************************************************************************************/
				/* Actions Buttons                                                                                   */
				/*****************************************************************************************************/

				if (type == 4 || type == 5)
				{
					view.ButtonActionText.setText (R.string.wall_guests);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());

							Intent intent = new Intent (_Activity, ProfileGuestList.class);

							// Passes the message's poi_id as the profile id, so the guest list is
							// that of the checked-in place, not the sender.
							intent.putExtra ("profileId", message.poi_id);
							_Activity.startActivity (intent);
						}
					});

					// Headline
					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_checkin_posting));
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});
				}

				else if (type == 1 || type == 6 || type == 14 || type == 15 || type == 20 || type == 16)
				{
					view.ButtonActionText.setText (R.string.chat);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							// Types 16 and 20 open chat with the comments reference and pass the
							// message itself; the other chat types pass only the plain reference.
							if (message.WallType != 16 && message.WallType != 20)
							{
								arguments.put ("REFERENCE", "PublicWall");
							}
							else
							{
								arguments.put ("REFERENCE", "PublicWallComments");
								arguments.put ("messageId", message.identifier);
								arguments.put ("originalSenderId", message.sender_id);
								arguments.put ("FenvebexMessage", message);
							}
							arguments.put ("profileId", message.sender_id);
							arguments.put ("profilePosition", "0");
							arguments.put ("profileNick", message.sender_name);
							arguments.put ("profilePayloads", "");
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Chat", arguments);
						}
					});

					// Headline
					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name);
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});

				}

				else if (type == 22)
				{
					view.ButtonActionText.setText (R.string.chat);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("REFERENCE", "PublicWall");
							arguments.put ("profileId", message.sender_id);
							arguments.put ("profilePosition", "0");
							arguments.put ("profileNick", message.sender_name);
							arguments.put ("profilePayloads", "");
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Chat", arguments);
						}
					});

					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_profile_posting));
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});

				}

				else if (type == 23)
				{
					view.ButtonActionText.setText (R.string.chat);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("REFERENCE", "PublicWall");
							arguments.put ("profileId", message.sender_id);
							arguments.put ("profilePosition", "0");
							arguments.put ("profileNick", message.sender_name);
							arguments.put ("profilePayloads", "");
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Chat", arguments);
						}
					});

					// Headline
					view.Headline.setTag (position);
					// Quotes at most 20 characters of the liked text. A 25-character payload shows
					// its first 20 characters followed by "...", and 20 or fewer are shown whole.
					view.Headline.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_like_posting) + ": \"" +
						(message.textPayload != null && message.textPayload.length () > 20 ? message.textPayload.substring (0, 20) + "..." : message.textPayload) + "\"");
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("messageId", message.child_id);
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("PublicWallComments", arguments);
						}
					});
					// For like notices the header opens the liked message's comments through
					// child_id instead of the sender profile. It relies on RowTop's position tag
					// set above.
					view.RowTop.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("messageId", message.child_id);
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("PublicWallComments", arguments);
						}
					});

				}

				else if (type == 24)
				{
					view.ButtonActionText.setText (R.string.chat);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("REFERENCE", "PublicWall");
							arguments.put ("profileId", message.sender_id);
							arguments.put ("profilePosition", "0");
							arguments.put ("profileNick", message.sender_name);
							arguments.put ("profilePayloads", "");
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Chat", arguments);
						}
					});

					// Headline
					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_comment_posting) + ": \"" +
						(message.textPayload != null && message.textPayload.length () > 20 ? message.textPayload.substring (0, 20) + "..." : message.textPayload) + "\"");
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("messageId", message.child_id);
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("PublicWallComments", arguments);
						}
					});
					view.RowTop.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("messageId", message.child_id);
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("PublicWallComments", arguments);
						}
					});

				}

				else if (type == 2)
				{
					// Type 2 posts share their additionalinfo link through the Facebook share
					// dialog, and the pending call is registered with CommonBase.FacebookUiHelper.
					view.ButtonActionText.setText (R.string.share);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							try
							{
								FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());

								// The installed Facebook app version must compare above 3.6.0: a
								// compareTo result below 1, including equal, shows the
								// outdated-version toast. If the app is not installed,
								// getPackageInfo throws NameNotFoundException, which the catch
								// below logs.
								Version minVersion = new Version ("3.6.0");
								Version insVersion = new Version (_Activity.getPackageManager ().getPackageInfo ("com.facebook.katana", PackageManager.GET_SIGNATURES).versionName);
								if (insVersion.compareTo (minVersion) < 1)
								{
									Toast.makeText (_Activity, _Activity.getResources ().getString (R.string.facebook_old_version), Toast.LENGTH_LONG).show ();
								}
								else
								{
									FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder (_Activity).setLink (message.additionalinfo).build ();
									CommonBase.FacebookUiHelper.trackPendingDialogCall (shareDialog.present ());
								}
							}
							catch (Exception e)
							{
								CommonBase.DebugLog ("PublicWallListAdapter - Click Action NEWSPOSTING", e);
							}
						}

					});

					// Headline
					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name);
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});
				}

				else if (type == 3)
				{
					view.ButtonActionText.setText (R.string.wall_visitors);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							// The visitors screen is loaded through the Activity cast to
							// SlidingWrapper; the looked-up message is not used.
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							((SlidingWrapper) _Activity).LoadContent ("Visitors");
						}
					});

					// Headline
					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_visit_posting));
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});
				}

				else if (type == 11 || type == 10)
				{
					view.ButtonActionText.setText (R.string.wall_recommendation_like);
					view.ButtonAction.setTag (position);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							// Toggles the match flag for the sender in the background; see
							// AsyncProfileMatchMe.
							AsyncProfileMatchMe a = new AsyncProfileMatchMe ();
							a.execute (message.sender_id);
						}
					});

					// Headline
					view.Headline.setTag (position);
					view.Headline.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_user_recommend_posting));
					view.Headline.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							Intent intent = new Intent (_Activity, ProfileHost.class);
							intent.putExtra ("REFERENCE", "PublicWall");
							intent.putExtra ("profileId", message.sender_id);
							intent.putExtra ("profileNick", message.sender_name);
							intent.putExtra ("profilePayloads", "");
							intent.putExtra ("position", "0");
							intent.putExtra ("source", "none");
							if (message.Profile != null)
							{
								intent.putExtra ("FenvebexCustomer", message.Profile);
							}
							_Activity.startActivity (intent);
						}
					});

				}

				// Comments / Like
				if (type == 1 || type == 2 || type == 15 || type == 22 || type == 4 || type == 5 || type == 6)
				{
					view.Like.setVisibility (View.VISIBLE);

					String commentString = "";

					// Counters are numeric strings; "" and "0" both count as none. If either is
					// non-zero, two lines are built with non-zero values in the highlight colour.
					// Example: comment_count "3" and topcount "0" give a coloured "3 comments"
					// line, then a plain "0" likes line. If both are none, the empty-info text is
					// used instead.
					if ((message.topcount != null && !message.topcount.equals ("") && !message.topcount.equals ("0")) || (message.comment_count != null && !message.comment_count.equals ("") && !message.comment_count.equals ("0")))
					{
						if (message.comment_count != null && !message.comment_count.equals ("") && !message.comment_count.equals ("0") && Integer.parseInt (message.comment_count) > 0)
						{
							commentString +=
								"<font color=\"#ca0551\">" + String.format (_Context.getResources ().getString (R.string.public_wall_commented), message.comment_count != null ? message.comment_count : "0") +
									"</font>";
						}
						else
						{
							commentString += String.format (_Context.getResources ().getString (R.string.public_wall_commented), message.comment_count != null ? message.comment_count : "0");
						}

						commentString += "<br/>";
						if (message.topcount != null && !message.topcount.equals ("") && !message.topcount.equals ("0") && Integer.parseInt (message.topcount) > 0)
						{
							commentString += "<font color=\"#ca0551\">" +
								String.format (_Context.getResources ().getString (R.string.public_wall_liked), message.topcount.equals ("") ? "0" : message.topcount) + "</font>";
						}
						else
						{
							commentString += String.format (_Context.getResources ().getString (R.string.public_wall_liked), message.topcount.equals ("") ? "0" : message.topcount);
						}
					}
					else
					{
						commentString += _Context.getResources ().getString (R.string.public_wall_comment_info_empty);
					}

					// The counter string carries font and br tags, so it is parsed as HTML instead
					// of set as plain text.
					view.ButtonCommentText.setText (Html.fromHtml (commentString));

					view.ButtonCommentText.setTag (position);
					view.ButtonCommentText.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							HashMap<String, Object> arguments = new HashMap<String, Object> ();
							arguments.put ("messageId", message.identifier);
							arguments.put ("originalSenderId", message.sender_id);
							// Passes a serialized copy of the message to the comments screen, so
							// changes made there do not touch the row's object.
							arguments.put ("FenvebexMessage", CommonBase.CloneSerializeableObject (message));
							((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("PublicWallComments", arguments);
						}
					});

					// ilike and ifollow are compared as the string "true". A null here throws, and
					// the outer catch stops binding the rest of the row.
					if (message.ilike.equals ("true"))
					{
						view.ButtonLikeIcon.setImageResource (R.drawable.publicwall_like_active);
					}
					else
					{
						view.ButtonLikeIcon.setImageResource (R.drawable.publicwall_like);
					}
					view.ButtonLikeIcon.setTag (position);
					view.ButtonLikeIcon.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							// Runs the like toggle on the message at the tapped position;
							// AsyncLike changes topcount and ilike on that object and then
							// refreshes the list.
							AsyncLike a = new AsyncLike ();
							a.execute (message);
						}
					});

					view.ButtonFollowIcon.setImageResource (message.ifollow.equals ("true") ? R.drawable.profile_v3_follower_active : R.drawable.profile_v3_follower_grey);

					view.ButtonFollowIcon.setTag (position);
					view.ButtonFollowIcon.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
							AsyncFollow a = new AsyncFollow ();
							a.execute (message);
						}
					});
				}

				// Attachments
				if (type == 1 || type == 16 || type == 22 || type == 20 || type == 2)
				{
					// Attachment image
					if (!message.payload.contains ("image"))
					{
						view.HasAttachmentImage = false;
						view.AttachmentImage.setVisibility (View.GONE);
					}
					else
					{
						view.HasAttachmentImage = true;
						view.AttachmentImage.setVisibility (View.VISIBLE);

						// Loads the attachment at the size set in _MessageImageType.
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetMessagePayloadUrl (message.identifier, message.publicUser, _MessageImageType), view.AttachmentImage, CommonBase.MessageImageLoaderOptions);

						view.AttachmentImage.setTag (position);
						view.AttachmentImage.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View v)
							{
								try
								{
									FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());

									// Sponsored (type 2) posts from a level "2" profile open only
									// when the current user is subscribed to that profile; other
									// levels are always allowed. When not allowed, the premium
									// channel dialog offers to open the channel in Goodies.
									if (message.WallType == 2)
									{
										boolean allowAccess = false;

										if (message.Profile != null)
										{
											if (message.Profile.premiumLevel.equals ("2"))
											{
												allowAccess = CommonBase.CurrentSync.IsSubscriptedTo (null, message.Profile.identifier, null);
											}
											else
											{
												allowAccess = true;
											}
										}
										if (allowAccess)
										{
											// Inside the allowed branch, content opens only for
											// senders whose level is not "2".
											if (message.Profile != null && !message.Profile.premiumLevel.equals ("2"))
											{

												// Target order: a text post with a link opens its
												// first link in WebViewer. A text post without one
												// opens the image viewer. A post with additionalinfo
												// that does not start with the fixed message-page
												// prefix opens that URL. Everything else opens the
												// full image.
												if (message.payload.contains ("text"))
												{
													ArrayList links = CommonBase.PullLinks (message.textPayload);
													if (links != null && links.size () > 0)
													{
														Intent intent = new Intent (_Activity, WebViewer.class);
														intent.putExtra ("url", links.get (0).toString ());
														_Activity.startActivity (intent);
													}
													else
													{
														Intent intent = new Intent (_Activity, ChatAttachmentImage.class);
														intent.putExtra ("REFERENCE", "PublicWall");
														intent.putExtra ("message_id", message.identifier);
														_Activity.startActivity (intent);
													}
												}
												else if (message.additionalinfo != null && !message.additionalinfo.equals ("") && !message.additionalinfo.startsWith ("http://www.social-app.example/mobile/PublicWallMessage/"))
												{
													Intent intent = new Intent (_Activity, WebViewer.class);
													intent.putExtra ("url", message.additionalinfo);
													_Activity.startActivity (intent);
												}
												else
												{
													Intent intent = new Intent (_Activity, ChatAttachmentImage.class);
													intent.putExtra ("REFERENCE", "PublicWall");
													intent.putExtra ("message_id", message.identifier);
													_Activity.startActivity (intent);
												}
											}
										}
										else
										{
											PremiumChannelDialog dialog = new PremiumChannelDialog (_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
											dialog.setOnButtonListener (
												new PremiumChannelDialog.ButtonListener ()
												{
													@Override
													public void onClicked (Dialog d, boolean yes, String channelId)
													{
														d.dismiss ();
														if (yes)
														{
															HashMap<String, Object> args = new HashMap<String, Object> ();
															args.put ("MODE", "CHANNELS");
															args.put ("CHANNEL", channelId);
															((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Goodies", args);
														}
													}
												});
											dialog.Show ();
										}

									}
									else
									{
										if (message.payload.contains ("text"))
										{
											ArrayList links = CommonBase.PullLinks (message.textPayload);
											if (links != null && links.size () > 0)
											{
												Intent intent = new Intent (_Activity, WebViewer.class);
												intent.putExtra ("url", links.get (0).toString ());
												_Activity.startActivity (intent);
											}
											else
											{
												Intent intent = new Intent (_Activity, ChatAttachmentImage.class);
												intent.putExtra ("REFERENCE", "PublicWall");
												intent.putExtra ("message_id", message.identifier);
												_Activity.startActivity (intent);
											}
										}
										else if (message.additionalinfo != null && message.additionalinfo != null && !message.additionalinfo.equals ("") && !message.additionalinfo.startsWith ("http://www.social-app.example/mobile/PublicWallMessage/"))
										{
											Intent intent = new Intent (_Activity, WebViewer.class);
											intent.putExtra ("url", message.additionalinfo);
											_Activity.startActivity (intent);
										}
										else
										{
											Intent intent = new Intent (_Activity, ChatAttachmentImage.class);
											intent.putExtra ("REFERENCE", "PublicWall");
											intent.putExtra ("message_id", message.identifier);
											_Activity.startActivity (intent);
										}
									}
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
					}

					// VSTREAM CAMERA
					if (message.payload.contains ("vstream"))
					{
						view.AttachmentImage.setVisibility (View.VISIBLE);

						CommonBase.ImageLoader_2.displayImage (CommonBase.GetMessagePayloadUrl (message.identifier, message.publicUser, "poster_pic"), view.AttachmentImage, CommonBase.MessageImageLoaderOptions);

						view.AttachmentImage.setTag (position);
						view.AttachmentImage.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View v)
							{
								try
								{
									FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());

									boolean allowAccess = false;

									if (message.Profile != null)
									{
										if (message.Profile.premiumLevel.equals ("2"))
										{
											allowAccess = CommonBase.CurrentSync.IsSubscriptedTo (null, message.Profile.identifier, null);
										}
										else
										{
											allowAccess = true;
										}
									}
									if (allowAccess)
									{
										Intent intent = new Intent (_Activity, ChatAttachmentVStream.class);
										intent.putExtra ("REFERENCE", "PublicWall");
										intent.putExtra ("message_id", message.identifier);
										_Activity.startActivity (intent);
									}
									else
									{
										PremiumChannelDialog dialog = new PremiumChannelDialog (_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
										dialog.setOnButtonListener (
											new PremiumChannelDialog.ButtonListener ()
											{
												@Override
												public void onClicked (Dialog d, boolean yes, String channelId)
												{
													d.dismiss ();
													if (yes)
													{
														HashMap<String, Object> args = new HashMap<String, Object> ();
														args.put ("MODE", "CHANNELS");
														args.put ("CHANNEL", channelId);
														((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Goodies", args);
													}
												}
											});
										dialog.Show ();
									}

								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
					}

					// Set Attachments Text
					if (!message.payload.contains ("text"))
					{
						view.HasAttachmentText = false;
						view.AttachmentText.setVisibility (View.GONE);
						view.AttachmentText.setText ("");
						view.AttachmentWeb.setVisibility (View.GONE);
					}
					else
					{
						view.HasAttachmentText = true;

						// HTML payloads render in the WebView with JavaScript and plugins on; the
						// plain text view is hidden.
						if (message.payload.contains ("html"))
						{
							view.HasAttachmentText = true;
							view.AttachmentWeb.setVisibility (View.VISIBLE);
							view.AttachmentText.setVisibility (View.GONE);

							// My settings
							view.AttachmentWeb.getSettings ().setJavaScriptEnabled (true);
							view.AttachmentWeb.getSettings ().setPluginState (WebSettings.PluginState.ON);
							view.AttachmentWeb.setWebChromeClient (new WebChromeClient ());

							// The WebView's tag holds the last loaded content, so rebinding with
							// identical HTML skips a reload. The same tag slot also holds the
							// video link in the plain-text branch below.
							if (view.AttachmentWeb.getTag () == null || !view.AttachmentWeb.getTag ().toString ().equals (message.textPayload))
							{
								view.AttachmentWeb.loadData (message.textPayload, "text/html", "UTF8");
								view.AttachmentWeb.setTag (message.textPayload);
							}

							if (message.additionalinfo != null && !message.additionalinfo.equals (""))
							{
								view.AttachmentWeb.setOnTouchListener (new View.OnTouchListener ()
								{
									@Override
									public boolean onTouch (View v, MotionEvent event)
									{
										// Acts only on ACTION_UP and returns true only when it
										// opened something, so other touch events still reach the
										// WebView.
										if (event.getAction () == MotionEvent.ACTION_UP)
										{
											try
											{
												FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());

												if (message.WallType == 2)
												{
													boolean allowAccess = false;

													if (message.Profile != null)
													{
														if (message.Profile.premiumLevel.equals ("2"))
														{
															allowAccess = CommonBase.CurrentSync.IsSubscriptedTo (null, message.Profile.identifier, null);
														}
														else
														{
															allowAccess = true;
														}
													}
													if (allowAccess)
													{
														Intent intent = new Intent (_Activity, WebViewer.class);
														intent.putExtra ("url", message.additionalinfo);
														_Activity.startActivity (intent);
														return true;
													}
													else
													{
														PremiumChannelDialog dialog =
															new PremiumChannelDialog (_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
														dialog.setOnButtonListener (
															new PremiumChannelDialog.ButtonListener ()
															{
																@Override
																public void onClicked (Dialog d, boolean yes, String channelId)
																{
																	d.dismiss ();
																	if (yes)
																	{
																		HashMap<String, Object> args = new HashMap<String, Object> ();
																		args.put ("MODE", "CHANNELS");
																		args.put ("CHANNEL", channelId);
																		((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Goodies", args);
																	}
																}
															});
														dialog.Show ();
														return true;
													}

												}
												else
												{
													ArrayList links = CommonBase.PullLinks (message.textPayload);
													if (links != null && links.size () > 0)
													{
														Intent intent = new Intent (_Activity, WebViewer.class);
														intent.putExtra ("url", links.get (0).toString ());
														_Activity.startActivity (intent);
														return true;
													}
												}
											}
											catch (Exception e)
											{
												CommonBase.DebugLog ("PublicWallListAdapter", e);
											}
										}
										return false;
									}
								});
							}
						}
						else
						{
							// Plain text path: the text view shows the payload, and the first
							// extracted link decides whether a video cover is shown in the
							// WebView.
							view.AttachmentText.setVisibility (View.VISIBLE);
							view.AttachmentText.setLinkTextColor (_Context.getResources ().getColor (R.color.defaultText));

							ArrayList links = CommonBase.PullLinks (message.textPayload);

							// Type 2 posts are rendered as HTML and get a highlighted "read more"
							// line when they carry additionalinfo or contain a link. Other types
							// show the raw text.
							if (type == 2)
							{
								if ((message.additionalinfo != null && !message.additionalinfo.equals ("")) || links.size () > 0)
								{
									view.AttachmentText.setText (Html.fromHtml (message.textPayload + "<br/><font color=\"" + view.getResources ().getString (R.string.highlightcolor) + "\">" +
										_Context.getResources ().getString (R.string.read_more) + "</font>"));
								}
								else
								{
									view.AttachmentText.setText (Html.fromHtml (message.textPayload));
								}
							}
							else
							{
								view.AttachmentText.setText (message.textPayload);
							}

							// setLinksClickable(false) must come before Linkify.addLinks, which
							// installs a LinkMovementMethod only when links are clickable. URLs
							// therefore get link styling, while taps go to the text view's own
							// click listener below.
							view.AttachmentText.setLinksClickable (false);
							view.AttachmentText.setMovementMethod (null);
							Linkify.addLinks (view.AttachmentText, Linkify.ALL);

							// Youtube Video
							if (links != null && links.size () > 0)
							{
								// If the first link yields a video id, the WebView shows a cover
								// image page for it and opens that link in WebViewer on tap.
								// Otherwise the WebView is hidden.
								String youtubeId = CommonBase.GetYoutubeVideoId (links.get (0).toString ());
								if (youtubeId == null || youtubeId.equals (""))
								{
									view.AttachmentWeb.setVisibility (View.GONE);
								}
								else
								{
									int height = CommonBase.DevicePixelWidth / 4;

									String data = "<div style=\"width: 100%;\"><img width=\"100%\" src=\"http://www.social-app.example/youtubecover?videoid=" + youtubeId + "\" /></div>";

									// My settings
									view.AttachmentWeb.getSettings ().setJavaScriptEnabled (true);
									view.AttachmentWeb.getSettings ().setPluginState (WebSettings.PluginState.ON);
									view.AttachmentWeb.setWebChromeClient (new WebChromeClient ());

									// Reloads only when the WebView's tag differs from the link.
									// The tag is then set to the link, which the touch handler
									// reads as the URL to open.
									if (view.AttachmentWeb.getTag () == null || !view.AttachmentWeb.getTag ().toString ().equals (links.get (0).toString ()))
									{
										view.AttachmentWeb.loadData (data, "text/html", "UTF8");
									}
									view.AttachmentWeb.setVisibility (View.VISIBLE);
									view.AttachmentWeb.setTag (links.get (0).toString ());
									view.AttachmentWeb.setClickable (true);
									view.AttachmentWeb.setOnTouchListener (new View.OnTouchListener ()
									{
										@Override
										public boolean onTouch (View v, MotionEvent event)
										{
											if (event.getAction () == MotionEvent.ACTION_UP)
											{
												Intent intent = new Intent (_Activity, WebViewer.class);
												intent.putExtra ("url", v.getTag ().toString ());
												_Activity.startActivity (intent);
												return true;
											}
											return false;
										}
									});
								}
							}
							else
							{
								view.AttachmentWeb.setVisibility (View.GONE);
							}
							view.AttachmentText.setTag (position);
							view.AttachmentText.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View v)
								{

									try
									{
										String url = null;
										FenvebexMessage message = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
										// Wall types 2 and 20 follow the level "2" subscription
										// rule. When allowed, they prefer additionalinfo over the
										// first link in the text and do nothing if neither exists.
										// Other types open the first link only.
										if (message.WallType == 2 || message.WallType == 20)
										{
											boolean allowAccess = false;

											if (message.Profile != null)
											{
												if (message.Profile.premiumLevel.equals ("2"))
												{
													allowAccess = CommonBase.CurrentSync.IsSubscriptedTo (null, message.Profile.identifier, null);
												}
												else
												{
													allowAccess = true;
												}
											}
											if (allowAccess)
											{
												if (message.additionalinfo != null && !message.additionalinfo.equals (""))
												{
													url = message.additionalinfo;
												}

												if (url == null)
												{
													ArrayList links = CommonBase.PullLinks (message.textPayload);
													if (links != null && links.size () > 0)
													{
														url = links.get (0).toString ();
													}
												}

												if (url != null)
												{
													Intent intent = new Intent (_Activity, WebViewer.class);
													intent.putExtra ("url", url);
													_Activity.startActivity (intent);
												}
											}
											else
											{
												PremiumChannelDialog dialog = new PremiumChannelDialog (_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
												dialog.setOnButtonListener (
													new PremiumChannelDialog.ButtonListener ()
													{
														@Override
														public void onClicked (Dialog d, boolean yes, String channelId)
														{
															d.dismiss ();
															if (yes)
															{
																HashMap<String, Object> args = new HashMap<String, Object> ();
																args.put ("MODE", "CHANNELS");
																args.put ("CHANNEL", channelId);
																((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Goodies", args);
															}
														}
													});
												dialog.Show ();
											}

										}
										else
										{
											ArrayList links = CommonBase.PullLinks (message.textPayload);
											if (links != null && links.size () > 0)
											{
												Intent intent = new Intent (_Activity, WebViewer.class);
												intent.putExtra ("url", links.get (0).toString ());
												_Activity.startActivity (intent);
											}
										}
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}

								}
							});
						}
					}

					// The container is only shown here, never hidden; the reuse reset at the top
					// hides it when the holder gets a different message.
					if (view.HasAttachmentImage || view.HasAttachmentText)
					{
						view.Attachments.setVisibility (View.VISIBLE);
					}
				}

				// STATUS
				if (type == 6)
				{
					// Status rows always show the text attachment. The text is the sender name
					// plus the status label looked up by i_customerstatus, and it is left
					// unchanged when the lookup finds nothing.
					view.HasAttachmentText = true;
					view.Attachments.setVisibility (View.VISIBLE);
					view.AttachmentText.setVisibility (View.VISIBLE);

					try
					{
						String status = CommonBase.CurrentSync.GetStatusDictionary ().get (message.i_customerstatus);
						if (status != null)
						{
							view.AttachmentText.setText (message.sender_name + " " + _Context.getResources ().getString (R.string.public_wall_body_status_posting) + " " + status);
						}
					}
					catch (Exception e)
					{
						CommonBase.DebugLog ("PublicWallListAdapter", e);
					}
				}

				// RECOMMENDATIONS_USER
				else if (type == 8)
				{
					// Fewer than six loaded profiles shows the empty-state panel unless the
					// holder's StartUp flag is set. Six or more hides it.
					if (message.Profiles != null && message.Profiles.size () >= 6)
					{
						view.EmptyMessage.setVisibility (View.GONE);
					}
					else
					{
						if (!view.StartUp)
						{
							view.EmptyMessage.setVisibility (View.VISIBLE);
						}
					}

					view.ButtonActionText.setText (R.string.public_wall_all_users);
					view.ButtonAction.setOnClickListener (new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							HashMap<String, Object> params = new HashMap<String, Object> ();
							params.put ("REFERENCE", "PublicWall");
							((SlidingWrapper) _Activity).LoadContent ("CommunityUsers", params);
						}
					});

					// Animation
					Animation animation = new TranslateAnimation (-480, 0, 0, 0);
					animation.setDuration (500);

					// Each of the seven slots is filled only when the list reaches that index and
					// the entry is not null; otherwise it shows the noimage drawable. queueJob
					// pads the list to seven entries with nulls, so missing users show as
					// placeholders.
					if (message.Profiles.size () >= 1 && message.Profiles.get (0) != null)
					{
						CommonBase.DebugLog ("PublicWallListAdapter", "Loading Recommendation User Image 01");
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (0).identifier, message.Profiles.get (0).payload, 0, "imagethumb"), view.ProfileImage01,
							CommonBase.NoPreloadImageLoaderOptions);
						// The slot's tag holds the profile object itself, so its click opens that
						// profile without looking anything up in _Items.
						view.ProfileImage01.setTag (message.Profiles.get (0));
						view.ProfileImage01.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage01.startAnimation (animation);
						}
					}
					else
					{
						CommonBase.DebugLog ("PublicWallListAdapter", "NOT loading Recommendation User Image 01");
						view.ProfileImage01.destroyDrawingCache ();
						view.ProfileImage01.setImageResource (R.drawable.noimage);
					}

					if (message.Profiles.size () >= 2 && message.Profiles.get (1) != null)
					{
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (1).identifier, message.Profiles.get (1).payload, 0, "imagethumb"), view.ProfileImage02,
							CommonBase.NoPreloadImageLoaderOptions);
						view.ProfileImage02.setTag (message.Profiles.get (1));
						view.ProfileImage02.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage02.startAnimation (animation);
						}
					}
					else
					{
						view.ProfileImage02.destroyDrawingCache ();
						view.ProfileImage02.setImageResource (R.drawable.noimage);
					}

					if (message.Profiles.size () >= 3 && message.Profiles.get (2) != null)
					{
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (2).identifier, message.Profiles.get (2).payload, 0, "imagethumb"), view.ProfileImage03,
							CommonBase.NoPreloadImageLoaderOptions);
						view.ProfileImage03.setTag (message.Profiles.get (2));
						view.ProfileImage03.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage03.startAnimation (animation);
						}
					}
					else
					{
						view.ProfileImage03.destroyDrawingCache ();
						view.ProfileImage03.setImageResource (R.drawable.noimage);
					}

					if (message.Profiles.size () >= 4 && message.Profiles.get (3) != null)
					{
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (3).identifier, message.Profiles.get (3).payload, 0, "imagethumb"), view.ProfileImage04,
							CommonBase.NoPreloadImageLoaderOptions);
						view.ProfileImage04.setTag (message.Profiles.get (3));
						view.ProfileImage04.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage04.startAnimation (animation);
						}
					}
					else
					{
						view.ProfileImage04.destroyDrawingCache ();
						view.ProfileImage04.setImageResource (R.drawable.noimage);
					}

					if (message.Profiles.size () >= 5 && message.Profiles.get (4) != null)
					{
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (4).identifier, message.Profiles.get (4).payload, 0, "imagethumb"), view.ProfileImage05,
							CommonBase.NoPreloadImageLoaderOptions);
						view.ProfileImage05.setTag (message.Profiles.get (4));
						view.ProfileImage05.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage05.startAnimation (animation);
						}
					}
					else
					{
						view.ProfileImage05.destroyDrawingCache ();
						view.ProfileImage05.setImageResource (R.drawable.noimage);
					}

					if (message.Profiles.size () >= 6 && message.Profiles.get (5) != null)
					{
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (5).identifier, message.Profiles.get (5).payload, 0, "imagethumb"), view.ProfileImage06,
							CommonBase.NoPreloadImageLoaderOptions);
						view.ProfileImage06.setTag (message.Profiles.get (5));
						view.ProfileImage06.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage06.startAnimation (animation);
						}
					}
					else
					{
						view.ProfileImage06.destroyDrawingCache ();
						view.ProfileImage06.setImageResource (R.drawable.noimage);
					}

					if (message.Profiles.size () >= 7 && message.Profiles.get (6) != null)
					{
						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.Profiles.get (6).identifier, message.Profiles.get (6).payload, 0, "imagethumb"), view.ProfileImage07,
							CommonBase.NoPreloadImageLoaderOptions);
						view.ProfileImage07.setTag (message.Profiles.get (6));
						view.ProfileImage07.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View arg0)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) arg0.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", profile.payload);
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});
						if (CommonBase.PublicWallRecommendationAnimate)
						{
							view.ProfileImage07.startAnimation (animation);
						}
					}
					else
					{
						view.ProfileImage07.destroyDrawingCache ();
						view.ProfileImage07.setImageResource (R.drawable.noimage);
					}
				}
				else if (type == 9)
				{
					// POI carousel: snap paging on touch release, scroll tracking for swipe
					// direction, then up to three page-wide cards.
					view.EmptyMessage.setVisibility (View.GONE);

					// Snap the scroller to whole pages in the swipe direction
					view.PoiRecommendationScroller.setOnTouchListener (new View.OnTouchListener ()
					{
						@Override
						public boolean onTouch (View arg0, MotionEvent arg1)
						{
							if (arg1.getAction () == MotionEvent.ACTION_UP)
							{
								// Example with W = 1080 (W/3 = 360). Forward swipe: x 1500 > 1440
								// snaps to 2160, x 400 > 360 snaps to 1080, x 300 snaps to 0.
								// Backward swipe: x 700 < 720 snaps to 0, x 1700 < 1800 snaps to
								// 1080, x 1900 snaps to 2160. Returning true consumes the release
								// after the snap is started.
								int x = ((ObservableHoizontalScrollView) arg0).getScrollX ();
								int target = 0;
								if (_RecommendationsScrollXOld < _RecommendationsScrollX)
								{
									if (x > CommonBase.DevicePixelWidth + (CommonBase.DevicePixelWidth / 3))
									{
										target = CommonBase.DevicePixelWidth * 2;
									}
									else if (x > (CommonBase.DevicePixelWidth / 3))
									{
										target = CommonBase.DevicePixelWidth;
									}
								}
								else
								{
									if (x < (CommonBase.DevicePixelWidth / 3) * 2)
									{
										target = 0;
									}
									else if (x < CommonBase.DevicePixelWidth + (CommonBase.DevicePixelWidth / 3) * 2)
									{
										target = CommonBase.DevicePixelWidth;
									}
									else
									{
										target = CommonBase.DevicePixelWidth * 2;
									}
								}
								((ObservableHoizontalScrollView) arg0).smoothScrollTo (target, 0);
								return true;
							}
							else
							{
								return false;
							}
						}
					});

					// Keeps the last two offsets in adapter fields that the release handler reads;
					// the fields are shared by every POI carousel row.
					view.PoiRecommendationScroller.setScrollViewListener (new ObservableHoizontalScrollView.ScrollViewListener ()
					{
						@Override
						public void onScrollChanged (ObservableHoizontalScrollView scrollView, int x, int y, int oldx, int oldy)
						{
							_RecommendationsScrollX = x;
							_RecommendationsScrollXOld = oldx;
						}
					});

					// With no profiles, or a null first profile, an untagged placeholder view is
					// returned at once. It skips queueJob and the final tagging, and since it has
					// no holder tag, a recycle of it inflates a fresh row.
					if (message.Profiles == null || (message.Profiles != null && message.Profiles.size () == 0) || (message.Profiles != null && message.Profiles.size () > 0 && message.Profiles.get (0) == null))
					{
						return inflator.inflate (R.layout.null_item, null);
					}
					else
					{
						view.Row.setVisibility (View.VISIBLE);
						// Starts, or keeps, the 5-second paging loop for this carousel.
						AutoScrollRecommendations (view);
					}

					// Each card is filled only when the list has at least three entries and that
					// slot is not null; otherwise the card is hidden. Its width is set to the
					// device width so each card fills exactly one scroll page.
					if (message.Profiles.size () >= 3 && message.Profiles.get (0) != null)
					{
						final FenvebexCustomer profile01 = message.Profiles.get (0);
						((LinearLayout.LayoutParams) view.rlo_profile01.getLayoutParams ()).width = CommonBase.DevicePixelWidth;

						// The image view's tag holds the profile id last loaded into it, so the
						// image is requested again only when the card now shows another profile.
						if (view.imv_profileimage01.getTag () == null || (view.imv_profileimage01.getTag () != null && !view.imv_profileimage01.getTag ().toString ().equals (profile01.identifier)))
						{
							view.imv_profileimage01.setTag (profile01.identifier);
							CommonBase.ImageLoader_2.displayImage (
								CommonBase.GetProfileImageUrl (profile01.identifier, profile01.payload, 0, "imagethumb"),
								view.imv_profileimage01, CommonBase.NoPreloadImageLoaderOptions);
						}
						view.txv_headline01.setText (profile01.nickname);
						// Two-line address: "street, city" or just city when street is empty, then
						// the distance on the next line. street, customer_type and category_id
						// must be non-null, since equals is called on them.
						view.txv_bottomline01.setText (
							(!profile01.street.equals ("") ? profile01.street + ", " : "") + profile01.city + "\r\n" + profile01.distance_text);
						// POI profiles with category_id "5" or "10" route the card button to
						// Events, other POIs to Locations, and non-POI profiles to Channels.
						if (profile01.customer_type.equals ("poi") && (profile01.category_id.equals ("5") || profile01.category_id.equals ("10")))
						{
							view.txv_action01.setText (view.getResources ().getString (R.string.events_all));
							view.flo_action01.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Events");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						else if (profile01.customer_type.equals ("poi"))
						{
							view.txv_action01.setText (view.getResources ().getString (R.string.locations_all));
							view.flo_action01.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Locations");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						else
						{
							view.txv_action01.setText (view.getResources ().getString (R.string.channels_all));
							view.flo_action01.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Channels");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						view.rlo_profile01.setTag (profile01);
						view.rlo_profile01.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View v)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) v.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", "");
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});

					}
					else
					{
						view.rlo_profile01.setVisibility (View.GONE);
					}

					if (message.Profiles.size () >= 3 && message.Profiles.get (1) != null)
					{
						final FenvebexCustomer profile02 = message.Profiles.get (1);
						((LinearLayout.LayoutParams) view.rlo_profile02.getLayoutParams ()).width = CommonBase.DevicePixelWidth;

						if (view.imv_profileimage02.getTag () == null || (view.imv_profileimage02.getTag () != null && !view.imv_profileimage02.getTag ().toString ().equals (profile02.identifier)))
						{
							view.imv_profileimage02.setTag (profile02.identifier);
							CommonBase.ImageLoader_2.displayImage (
								CommonBase.GetProfileImageUrl (profile02.identifier, profile02.payload, 0, "imagethumb"),
								view.imv_profileimage02);
						}
						view.txv_headline02.setText (profile02.nickname);
						view.txv_bottomline02.setText (
							(!profile02.street.equals ("") ? profile02.street + ", " : "") + profile02.city + "\r\n" + profile02.distance_text);
						if (profile02.customer_type.equals ("poi") && (profile02.category_id.equals ("5") || profile02.category_id.equals ("10")))
						{
							view.txv_action02.setText (view.getResources ().getString (R.string.events_all));
							view.flo_action02.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Events");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						else if (profile02.customer_type.equals ("poi"))
						{
							view.txv_action02.setText (view.getResources ().getString (R.string.locations_all));
							view.flo_action02.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Locations");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						else
						{
							view.txv_action02.setText (view.getResources ().getString (R.string.channels_all));
							view.flo_action02.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Channels");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						view.rlo_profile02.setTag (profile02);
						view.rlo_profile02.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View v)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) v.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", "");
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}

							}
						});

					}
					else
					{
						view.rlo_profile02.setVisibility (View.GONE);
					}

					if (message.Profiles.size () >= 3 && message.Profiles.get (2) != null)
					{
						final FenvebexCustomer profile03 = message.Profiles.get (2);
						((LinearLayout.LayoutParams) view.rlo_profile03.getLayoutParams ()).width = CommonBase.DevicePixelWidth;

						if (view.imv_profileimage03.getTag () == null || (view.imv_profileimage03.getTag () != null && !view.imv_profileimage03.getTag ().toString ().equals (profile03.identifier)))
						{
							view.imv_profileimage03.setTag (profile03.identifier);
							CommonBase.ImageLoader_2.displayImage (
								CommonBase.GetProfileImageUrl (profile03.identifier, profile03.payload, 0, "imagethumb"),
								view.imv_profileimage03);
						}
						view.txv_headline03.setText (profile03.nickname);
						view.txv_bottomline03.setText (
							(!profile03.street.equals ("") ? profile03.street + ", " : "") + profile03.city + "\r\n" + profile03.distance_text);
						if (profile03.customer_type.equals ("poi") && (profile03.category_id.equals ("5") || profile03.category_id.equals ("10")))
						{
							view.txv_action03.setText (view.getResources ().getString (R.string.events_all));
							view.flo_action03.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Events");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						else if (profile03.customer_type.equals ("poi"))
						{
							view.txv_action03.setText (view.getResources ().getString (R.string.locations_all));
							view.flo_action03.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Locations");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						else
						{
							view.txv_action03.setText (view.getResources ().getString (R.string.channels_all));
							view.flo_action03.setOnClickListener (new View.OnClickListener ()
							{
								@Override
								public void onClick (View arg0)
								{
									try
									{
										((SlidingWrapper) CommonBase.SlideWrapper).LoadContent ("Channels");
									}
									catch (Exception e)
									{
										CommonBase.DebugLog ("PublicWallListAdapter", e);
									}
								}
							});
						}
						view.rlo_profile03.setTag (profile03);
						view.rlo_profile03.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View v)
							{
								try
								{
									FenvebexCustomer profile = (FenvebexCustomer) v.getTag ();
									Intent intent = new Intent (_Activity, ProfileHost.class);
									intent.putExtra ("REFERENCE", "PublicWall");
									intent.putExtra ("profileId", profile.identifier);
									intent.putExtra ("profileNick", profile.nickname);
									intent.putExtra ("profilePayloads", "");
									intent.putExtra ("position", "0");
									intent.putExtra ("source", "none");
									intent.putExtra ("FenvebexCustomer", profile);
									_Activity.startActivity (intent);
								}
								catch (Exception e)
								{
									CommonBase.DebugLog ("PublicWallListAdapter", e);
								}
							}
						});

					}
					else
					{
						view.rlo_profile03.setVisibility (View.GONE);
					}
				}
				else if (type == 5 || type == 4)
				{
					if (message.PoiProfile != null)
					{
						// The POI's birthday field is parsed as a UTC timestamp in
						// yyyy-MM-dd'T'HH:mm:ss form. A parse failure throws ParseException into
						// the outer catch, so the rest of the row stays unbound.
						SimpleDateFormat inputFormater = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
						inputFormater.setTimeZone (TimeZone.getTimeZone ("UTC"));
						Date birthday = inputFormater.parse (message.PoiProfile.birthday);
						SimpleDateFormat formaterMonthName = new SimpleDateFormat ("MMMM");
						SimpleDateFormat formaterDayName = new SimpleDateFormat ("EEE");
						SimpleDateFormat formaterDay = new SimpleDateFormat ("dd");

						CommonBase.ImageLoader_2.displayImage (CommonBase.GetProfileImageUrl (message.PoiProfile.identifier, message.PoiProfile.payload, 0, "imagethumb"), view.CheckinPoiImage);
						// Names longer than 17 characters are cut to 17 and get "..." appended.
						view.CheckinPoiName.setText (message.PoiProfile.nickname.length () > 17 ? message.PoiProfile.nickname.substring (0, 17) + "..." : message.PoiProfile.nickname);
						// Joins the non-null parts with ", ". locationName "Hall", street null and
						// city "Town" give "Hall, Town". The info line is left unchanged when all
						// three are null.
						String info = "";
						if (message.PoiProfile.locationName != null)
						{
							info += message.PoiProfile.locationName;
						}
						if (message.PoiProfile.street != null)
						{
							info += (info.equals ("") ? "" : ", ") + message.PoiProfile.street;
						}
						if (message.PoiProfile.city != null)
						{
							info += (info.equals ("") ? "" : ", ") + message.PoiProfile.city;
						}
						if (!info.equals (""))
						{
							view.CheckinPoiInfo.setText (info);
						}

						view.Attachments.setVisibility (View.VISIBLE);

						view.Attachments.setTag (position);
						view.Attachments.setOnClickListener (new View.OnClickListener ()
						{
							@Override
							public void onClick (View v)
							{
								FenvebexMessage msg = (FenvebexMessage) _Items.get ((Integer) v.getTag ());
								Intent intent = new Intent (_Activity, ProfileHost.class);
								intent.putExtra ("REFERENCE", "PublicWall");
								intent.putExtra ("profileId", msg.PoiProfile.identifier);
								intent.putExtra ("profileNick", msg.PoiProfile.nickname);
								intent.putExtra ("profilePayloads", "");
								intent.putExtra ("position", "0");
								intent.putExtra ("source", "none");
								intent.putExtra ("FenvebexCustomer", msg.PoiProfile);
								_Activity.startActivity (intent);
							}
						});

						// POIs with category_id "5", "10" or "11" show a calendar block: short
						// weekday, day of month and full month name taken from the parsed
						// birthday.
						if (message.PoiProfile.category_id.equals ("5") || message.PoiProfile.category_id.equals ("10") || message.PoiProfile.category_id.equals ("11"))
						{
							view.CheckinCalendar.setVisibility (View.VISIBLE);
							view.CheckinCalendarDayname.setText (formaterDayName.format (birthday));
							view.CheckinCalendarDate.setText (formaterDay.format (birthday));
							view.CheckinCalendarMonthname.setText (formaterMonthName.format (birthday));
						}
					}
					else
					{
						// Without a loaded POI profile the attachment card stays hidden. queueJob
						// fetches the profile and the refresh it triggers binds the row again with
						// it.
						view.Attachments.setVisibility (View.GONE);
					}
				}
				// These values drive the reuse checks at the top: LastMessageId decides whether
				// the row is reset, LastSenderId whether the avatar reloads, and LastPosition is
				// what queueJob reads.
				view.LastPosition = position;
				view.Message = message;
				view.LastMessageId = message.identifier;
				view.LastSenderId = message.sender_id;

				// Setup post processor
				queueJob (view, position);
			}
			// Tags the view with its holder again; for a reused row this is the same holder
			// object.
			convertView.setTag (view);
		}
		catch (Exception e)
		{
			// Any failure while binding is logged, and the view as filled so far is still
			// returned.
			CommonBase.DebugLog (null, e);
			CommonBase.DebugLog ("Chat", "getView", e);
		}
		return convertView;

	}

	/**
	 * Submits a background job for the holder's row. The job fills in data the row is missing and,
	 * when it changed something, triggers a list refresh on the thread that called this method.
	 */
	public void queueJob (final PublicWallListViewHolder mHolder, final int mPosition)
	{

		/*
		 handler sends a message back to this adapter and
		 refreshes the list when the background job loaded new data
		 */
		final Handler handler = new Handler () {
			// Created on the caller's thread, normally the UI thread inside getView, so
			// handleMessage and the refresh run there.
			@Override
			public void handleMessage (Message msg) {
				try
				{
					// The job puts a label in obj only when it found missing data, so a row that
					// needs nothing does not cause a refresh.
					if (msg.obj != null)
					{
						PublicWallListAdapter.this.notifyDataSetChanged ();
					}
				}
				catch (Exception e)
				{
					CommonBase.DebugLog ("PublicWallListAdapter", e);
				}
			}
		};

		// submit a job to the thread pool.....
		_Pool.submit (new Runnable () {
			public void run () {

				// Always sent at the end, even after an exception; an empty obj means no refresh.
				Message message = Message.obtain ();
				try
				{
					// Uses the holder's LastPosition at run time, not mPosition. If the holder has
					// been rebound before the job runs, the job works on the row it now shows.
					FenvebexMessage msg = (FenvebexMessage) _Items.get (mHolder.LastPosition);
					FenvebexCustomer customer = msg.Profile;

					// Get Poi Profile
					if (msg.poi_id != null && !msg.poi_id.equals ("0") && msg.PoiProfile == null)
					{
						msg.PoiProfile = ProfileCache.GetProfile (msg.poi_id);
						message.obj = "PoiProfile";
					}

					// Get Recommendations Users
					if (msg.WallType == 8 && msg.Profiles != null && msg.Profiles.size () < 7)
					{
						message.obj = "RECOMMENDATION USER";
					}

					// Get Recommendations POI
					if (msg.WallType == 9 && msg.Profiles != null && msg.Profiles.size () < 3)
					{
						message.obj = "RECOMMENDATION POI";
					}

					// Get / update Recommendations Users
					if (CommonBase.PublicWallMessages.size () < 3 && msg.WallType == 8 && (msg.Profiles == null || (msg.Profiles.size () < 7) || msg.Profiles.get (0) == null))
					{
						ArrayList<FenvebexCustomer> recommendations_user = NearoxApi.Recommendations ("user");
						if (recommendations_user != null)
						{
							msg.Profiles = new ArrayList ();
							msg.Profiles.add (recommendations_user.size () > 0 ? recommendations_user.get (0) : null);
							msg.Profiles.add (recommendations_user.size () > 1 ? recommendations_user.get (1) : null);
							msg.Profiles.add (recommendations_user.size () > 2 ? recommendations_user.get (2) : null);
							msg.Profiles.add (recommendations_user.size () > 3 ? recommendations_user.get (3) : null);
							msg.Profiles.add (recommendations_user.size () > 4 ? recommendations_user.get (4) : null);
							msg.Profiles.add (recommendations_user.size () > 5 ? recommendations_user.get (5) : null);
							msg.Profiles.add (recommendations_user.size () > 6 ? recommendations_user.get (6) : null);
							message.obj = "RECOMMENDATION USER";
						}
					}

					// Get / update Recommendations POI
					if (CommonBase.PublicWallMessages.size () > 3 && msg.WallType == 9 && (msg.Profiles == null || (msg.Profiles.size () < 3) || msg.Profiles.get (0) == null))
					{
						ArrayList<FenvebexCustomer> recommendations_poi = NearoxApi.Recommendations ("poi");
						if (recommendations_poi != null)
						{
							msg.Profiles = new ArrayList ();
							msg.Profiles.add (recommendations_poi.size () > 0 ? recommendations_poi.get (0) : null);
							msg.Profiles.add (recommendations_poi.size () > 1 ? recommendations_poi.get (1) : null);
							msg.Profiles.add (recommendations_poi.size () > 2 ? recommendations_poi.get (2) : null);
							message.obj = "RECOMMENDATION POI";
						}
					}
				}
				catch (Exception e)
				{
					CommonBase.DebugLog ("PublicWallListAdapter", e);
				}
				handler.sendMessage (message);
			}
		});
	}

	/**
	 * Toggles the matching flag on the profile whose id is passed. Values "5", "7" and "9" count
	 * as set and are cleared to "0"; anything else is flagged with "3" and stored locally as "5".
	 * The returned "0" or "5" picks the confirmation dialog.
	 */
	public class AsyncProfileMatchMe extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground (Object... arg0)
		{
			Object result = null;
			try
			{
				FenvebexCustomer profile = ProfileCache.GetProfile (arg0[0].toString (), false, true);
				if (profile != null)
				{
					if (profile.matching.equals ("5") || profile.matching.equals ("7") || profile.matching.equals ("9"))
					{
						NearoxApi.DeleteFlagProfile (profile.identifier, "matching");
						// Assigns the local value and the task result in one step, so the dialog
						// matches the value now cached on the profile.
						result = profile.matching = "0";
					}
					else
					{
						NearoxApi.FlagProfile (profile.identifier, "matching", "3");
						result = profile.matching = "5";
					}
				}
			}
			catch (Exception e)
			{
				Log.e ("Nearox -> Community", "Error: " + e.getMessage ());
			}
			return result;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Activity).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar ();

				// A null result from a failed or missing profile shows no dialog, only hides the
				// progress bar.
				if (result != null && result.toString ().equals ("0"))
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.profile_like_removed_title), 0,
						_Context.getResources ().getString (R.string.profile_like_removed_text), false, 3000);
					dialogFragment.show (fm, "fragment_common");
				}
				else if (result != null && result.toString ().equals ("5"))
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.profile_like_title), 0,
						_Context.getResources ().getString (R.string.profile_like_text), false, 3000);
					dialogFragment.show (fm, "fragment_common");
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	public class QueueResultObject
	{
	}

	/**
	 * Toggles a "top" flag in the profile's comma-separated flagstatus, adding "follow" too when
	 * it is missing. Results: 0 for removed, 1 for added while already following, 2 for added
	 * along with follow. Example: "follow" becomes "follow,top" with result 1; "" becomes
	 * ",top,follow" with result 2. Matching uses contains and replace, so any substring "top"
	 * counts.
	 */
	public class AsyncChannelPush extends AsyncTask<Object, Void, Object>
	{
		private FenvebexMessage _Message = null;

		@Override
		protected Object doInBackground (Object... arg0)
		{
			Object result = null;
			try
			{
				_Message = (FenvebexMessage) arg0[0];

				if (_Message.Profile.flagstatus.contains ("top"))
				{
					_Message.Profile.flagstatus = _Message.Profile.flagstatus.replace ("top", "");
					NearoxApi.DeleteFlagProfile (_Message.Profile.identifier, "top");
					result = 0;
				}
				else
				{
					_Message.Profile.flagstatus += "," + "top";
					if (!_Message.Profile.flagstatus.contains ("follow"))
					{
						_Message.Profile.flagstatus += "," + "follow";
						NearoxApi.FlagProfile (_Message.Profile.identifier, "follow", null);
						result = 2;
					}
					else
					{
						result = 1;
					}

					NearoxApi.FlagProfile (_Message.Profile.identifier, "top", null);

				}
			}
			catch (Exception e)
			{
				Log.e ("Nearox -> Community", "Error: " + e.getMessage ());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Activity).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar ();
				_This.notifyDataSetChanged ();

				// Results 1 and 2 show the same enabled dialog; anything else shows the disabled
				// text.
				if (result.toString ().equals ("1"))
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.channel_push_enabled_title),
						0,
						_Context.getResources ().getString (R.string.channel_push_enabled_text), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}
				else if (result.toString ().equals ("2"))
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.channel_push_enabled_title),
						0,
						_Context.getResources ().getString (R.string.channel_push_enabled_text), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}
				else
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.channel_push_enabled_title),
						0,
						_Context.getResources ().getString (R.string.channel_push_disabled_text), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}

			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	/**
	 * Like toggle that works through a holder's current Message instead of a message. topcount is
	 * a numeric string: ilike "true" with "3" becomes "false" with "2", and the reverse adds 1.
	 * The holder's like icon is then updated directly.
	 */
	public class AsyncMatchMe extends AsyncTask<Object, Void, Object>
	{
		private HashMap<String, Object>	_Profile	= null;
		private PublicWallListViewHolder _Holder = null;

		@Override
		protected Object doInBackground (Object... arg0)
		{
			Object result = null;
			try
			{
				_Holder = (PublicWallListViewHolder) arg0[0];

				if (_Holder.Message.ilike.equals ("true"))
				{
					_Holder.Message.ilike = "false";
					_Holder.Message.topcount = String.valueOf (Integer.valueOf (_Holder.Message.topcount) - 1);
					NearoxApi.DeleteFlagMessage (_Holder.Message.identifier, "top");
				}
				else
				{
					_Holder.Message.ilike = "true";
					_Holder.Message.topcount = String.valueOf (Integer.valueOf (_Holder.Message.topcount) + 1);

					NearoxApi.FlagMessage (_Holder.Message.identifier, "top", null);
				}
				result = _Holder.Message.topcount;
			}
			catch (Exception e)
			{
				Log.e ("Nearox -> Community", "Error: " + e.getMessage ());
			}
			return result;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Activity).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar ();
				_This.notifyDataSetChanged ();

				if (_Holder.Message.ilike.contains ("true"))
				{
					_Holder.ButtonLikeIcon.setImageResource (R.drawable.publicwall_like_active);
				}
				else
				{
					_Holder.ButtonLikeIcon.setImageResource (R.drawable.publicwall_like);
				}

			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	/**
	 * Like toggle for one message. It flips ilike between "true" and "false" and moves the
	 * topcount string by one ("4" becomes "3" when unliking), then flags or unflags the message
	 * remotely. The shared object is changed on the background thread; the refresh in
	 * onPostExecute redraws the counts.
	 */
	public class AsyncLike extends AsyncTask<Object, Void, Object>
	{
		private FenvebexMessage _Message = null;

		@Override
		protected Object doInBackground (Object... arg0)
		{
			Object result = null;
			try
			{
				_Message = (FenvebexMessage) arg0[0];

				if (_Message.ilike.equals ("true"))
				{
					_Message.ilike = "false";
					_Message.topcount = String.valueOf (Integer.valueOf (_Message.topcount) - 1);
					NearoxApi.DeleteFlagMessage (_Message.identifier, "top");
				}
				else
				{
					_Message.ilike = "true";
					_Message.topcount = String.valueOf (Integer.valueOf (_Message.topcount) + 1);

					NearoxApi.FlagMessage (_Message.identifier, "top", null);
				}
				result = _Message.topcount;
			}
			catch (Exception e)
			{
				Log.e ("Nearox -> Community", "Error: " + e.getMessage ());
			}
			return result;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Activity).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar ();
				_This.notifyDataSetChanged ();

				// The dialog follows the message's new ilike state, not the task result, so it is
				// shown even when the result is null.
				if (_Message.ilike.contains ("true"))
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Activity.getResources ().getString (R.string.public_wall_like_title),
						0,
						_Activity.getResources ().getString (R.string.public_wall_like_text), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}
				else
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Activity.getResources ().getString (R.string.public_wall_like_removed_title),
						0,
						_Activity.getResources ().getString (R.string.public_wall_like_removed_text), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	/**
	 * Follows or unfollows the message's sender, loading the profile from ProfileCache first if
	 * the message has none. It updates flagstatus and ifollow to match. The result is 1 for
	 * unfollowed and 2 for followed, and null after an error.
	 */
	public class AsyncFollow extends AsyncTask<Object, Void, Object>
	{
		private FenvebexMessage _Message = null;

		@Override
		protected Object doInBackground (Object... arg0)
		{
			Object result = null;
			try
			{
				_Message = (FenvebexMessage) arg0[0];

				if (_Message.Profile == null)
				{
					_Message.Profile = ProfileCache.GetProfile (_Message.sender_id, false, true);
				}

				if (_Message.Profile.flagstatus.contains ("follow"))
				{
					NearoxApi.DeleteFlagProfile (_Message.Profile.identifier, "follow");
					_Message.Profile.flagstatus = _Message.Profile.flagstatus.replace ("follow", "");
					_Message.ifollow = "false";
					result = 1;
				}
				else
				{
					NearoxApi.FlagProfile (_Message.Profile.identifier, "follow", null);
					_Message.Profile.flagstatus += "," + "follow";
					result = 2;
					_Message.ifollow = "true";
				}
			}
			catch (Exception e)
			{
				Log.e ("Nearox -> Community", "Error: " + e.getMessage ());
				result = null;
			}
			return result;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Activity).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar ();
				_This.notifyDataSetChanged ();

				// The dialog is picked from the profile's flagstatus after the toggle, not from
				// the result value.
				if (_Message.Profile.flagstatus.contains ("follow"))
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.profile_follow), 0,
						_Context.getResources ().getString (R.string.profile_follow_alert), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}
				else
				{
					FragmentManager fm = ((SlidingWrapper) _Activity).getSupportFragmentManager ();
					CommonDialogFragment dialogFragment = new CommonDialogFragment (_Context.getResources ().getString (R.string.profile_unfollow), 0,
						_Context.getResources ().getString (R.string.profile_unfollow_alert), false, 5000);
					dialogFragment.show (fm, "fragment_common");
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	/**
	 * Reports the holder's message when its reported field contains "0", and withdraws the report
	 * otherwise; the local reported value is left unchanged.
	 */
	public class AsyncReport extends AsyncTask<Object, Void, Object>
	{
		private PublicWallListViewHolder _Holder = null;

		@Override
		protected Object doInBackground (Object... arg0)
		{
			try
			{
				_Holder = (PublicWallListViewHolder) arg0[0];

				if (_Holder.Message.reported.contains ("0"))
				{
					NearoxApi.FlagMessage (_Holder.Message.identifier, "report", "");
				}
				else
				{
					NearoxApi.DeleteFlagMessage (_Holder.Message.identifier, "report");
				}
			}
			catch (Exception e)
			{
				Log.e ("Nearox -> Community", "Error: " + e.getMessage ());
			}
			return null;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Activity).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar ();
				_This.notifyDataSetChanged ();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	/**
	 * Deletes the message whose id is passed as the first argument, then removes its row on the UI
	 * thread. On failure the result is null and the list stays as it was. The progress bar is
	 * reached by casting the Context, not the Activity, to SlidingWrapper.
	 */
	public class AsyncDeleteMessage extends AsyncTask<Object, Integer, Object>
	{
		@Override
		protected Object doInBackground (Object... arg0)
		{
			Object result = null;
			try
			{
				result = arg0[0].toString ();
				NearoxApi.DeleteMessage (result.toString ());
			}
			catch (Exception e)
			{
				CommonBase.DebugLog ("PublicWallListAdapter", e);
				result = null;
			}
			return result;
		}

		@Override
		protected void onPreExecute ()
		{
			((SlidingWrapper) _Context).ShowProgressBar ();
		}

		@Override
		protected void onPostExecute (Object result)
		{
			try
			{
				((SlidingWrapper) _Context).HideProgressBar ();
				if (result != null)
				{
					removeItem (result.toString ());
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog (null, e);
			}
		}
	}

	/**
	 * Task that sets its result bitmap on an image view it holds only weakly. As written,
	 * doInBackground yields null, so a completed task sets a null bitmap on the view if that view
	 * still exists.
	 */
	class ProfileImageLoaderTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Weak reference, so a scrolled-away or destroyed view can be collected while the task
		 * runs; it is checked for null before use.
		 */
		private final WeakReference<ImageView>	imageViewReference;
		private String							url;

		public ProfileImageLoaderTask (ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView> (imageView);
		}

		@Override
		protected Bitmap doInBackground (String... params)
		{
			return null;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute (Bitmap bitmap)
		{
			if (isCancelled ())
			{
				bitmap = null;
			}

			if (imageViewReference != null)
			{
				ImageView imageView = imageViewReference.get ();
				if (imageView != null)
				{
					imageView.setImageBitmap (bitmap);
				}
			}
		}

	}

	/**
	 * True when every element of subset is in superset, checked with contains. An empty subset
	 * gives true, and duplicates in the subset are checked each time: {"a","a"} against {"a","b"}
	 * is true, {"a","c"} is false.
	 */
	private boolean isSubsetOf (Collection<String> subset, Collection<String> superset)
	{
		for (String o : subset)
		{
			if (!superset.contains (o)) { return false; }
		}
		return true;
	}
}
