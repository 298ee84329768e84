/*
 * Shows the conversation list held in the static CommonBase.Conversations, which this fragment
 * both fills and reads. Refresh starts an AsyncListItemLoader that calls
 * CommonBase.CurrentSync.GetConversations off the main thread. On the main thread it then swaps
 * the result into CommonBase.Conversations and notifies ChatMenuAdapter, which reads rows straight
 * from that list by position. SectionItem entries become disabled header rows, and HashMap entries
 * become chat rows whose tap hands the profile keys to the SlidingWrapper host. The _Loading flag
 * keeps loads from overlapping, and a Handler chain started in onActivityCreated drives the timed
 * reload.
 */
package com.fenvebex.slider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ConversationViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.SectionItem;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Slide-out conversations menu on the right. It lists CommonBase.Conversations with the rows of
 * ChatOverview; a tap opens the chat and closes the menu. While the menu is open the list is
 * reloaded every three seconds.
 */
public class ChatMenuFragment extends ListFragment {

	/**
	 * Stays null until onActivityCreated, so Refresh does nothing if it is called before then.
	 */
	private ChatMenuAdapter _Adapter = null;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so at most one
	 * loader runs at a time.
	 */
	private boolean _Loading = false;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the auto-refresh runnables
	 * run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set from outside the fragment; it gates only the timed reload, not direct calls to Refresh.
	 */
	public boolean MenuVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ListFragment finds its list through the ListView with id android.R.id.list, so this
		// layout must contain one.
		return inflater.inflate(R.layout.slidemenu_chatlist, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created here because getActivity is available by now; Refresh depends on this being set.
		_Adapter = new ChatMenuAdapter(getActivity());
		setListAdapter(_Adapter);

		// Loads once at once, whether or not the menu is visible; each call of onActivityCreated
		// also starts its own timer chain.
		Refresh();
		doTheAutoRefresh();
	}

	/**
	 * Reloads the conversations from the local database. A call while a load runs is dropped.
	 */
	public void Refresh() {
		try {
			if (!_Loading && _Adapter != null) {
				CommonBase.DebugLog("ChatMenuFragment", "Refresh");

				// An AsyncTask can execute only once, so each refresh needs a new loader.
				AsyncListItemLoader loader = new AsyncListItemLoader();
				loader.execute();
			}
		} catch (Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
	}

	private void doTheAutoRefresh() {
		// Each run posts the next one only after it finishes, so the gap is three seconds plus the
		// time that run takes.
		handler.postDelayed(new Runnable() {
			public void run() {
				// Stops once the fragment is detached
				if (getActivity() == null) return;
				if (MenuVisible) Refresh();
				// Reschedules even while the menu is hidden, so polling continues and only the
				// load is skipped.
				doTheAutoRefresh();
			}
		}, 3000);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Indexes the shared list directly, the same list the adapter shows; SectionItem
			// headers are disabled, and the instanceof check skips them anyway.
			Object item = CommonBase.Conversations.get(position);
			if (item instanceof HashMap) {
				HashMap<String, Object> profile = (HashMap<String, Object>) item;

				HashMap<String, Object> arguments = new HashMap<String, Object>();
				arguments.put("REFERENCE", "ChatMenu");
				// A missing key makes toString throw; the exception is caught and logged, so the
				// tap then does nothing.
				arguments.put("profileId", profile.get("identifier").toString());
				arguments.put("profilePosition", String.valueOf(position));
				arguments.put("profileNick", profile.get("nickname").toString());
				arguments.put("profilePayloads", profile.get("payload").toString());

				// The host activity must be a SlidingWrapper; any other host throws
				// ClassCastException, which is logged.
				SlidingWrapper wrapper = (SlidingWrapper) getActivity();
				wrapper.LoadContent("Chat", arguments);
				wrapper.HideChatMenu();
			}
		} catch (Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
	}

	public class ChatMenuAdapter extends BaseAdapter {

		private Context mContext = null;
		/**
		 * ListView uses these values as indices into its recycle bins, so they must stay within
		 * 0..getViewTypeCount()-1.
		 */
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;

		public ChatMenuAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getItemViewType(int position) {
			try {
				// Any failure, such as an index beyond a list that has just been replaced, falls
				// back to TYPE_ITEM.
				if (CommonBase.Conversations.get(position) instanceof SectionItem) return TYPE_SEPARATOR;
			} catch (Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
			return TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are disabled, so they ignore taps and selection.
			return getItemViewType(position) == TYPE_ITEM;
		}

		@Override
		public int getCount() {
			// Null before the first load finishes, and the menu is then empty.
			return CommonBase.Conversations == null ? 0 : CommonBase.Conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return CommonBase.Conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row positions serve as ids, so an id names a different conversation after a reload
			// reorders the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			ConversationViewHolder viewHolder = null;
			int rowType = getItemViewType(position);

			try {
				// ListView passes back only views of the same row type, so a recycled view's tag
				// always holds a holder built for that type.
				if (convertView == null) {
					viewHolder = new ConversationViewHolder(mContext);

					if (rowType == TYPE_ITEM) {
						convertView = inflater.inflate(R.layout.slidemenu_row_chat, null);
						viewHolder.imgViewProfile = (ImageView) convertView.findViewById(R.id.profileimage);
						viewHolder.txtLastMessageDate = (TextView) convertView.findViewById(R.id.lastmessagedate);
						viewHolder.txtLastMessage = (TextView) convertView.findViewById(R.id.lastmessage);
						viewHolder.txtViewName = (TextView) convertView.findViewById(R.id.profilename);
						viewHolder.txtLastMessageStatus = (TextView) convertView.findViewById(R.id.lastmessagestatus);
						viewHolder.floBubble = (FrameLayout) convertView.findViewById(R.id.flo_newmessagebubble);
						viewHolder.txtNewMessageCount = (TextView) convertView.findViewById(R.id.txv_newmessagecount);
						viewHolder.imvFollow = (ImageView) convertView.findViewById(R.id.imv_follow);
						viewHolder.imvLastStamp = (ImageView) convertView.findViewById(R.id.imv_laststamp);
						viewHolder.imvOnline = (ImageView) convertView.findViewById(R.id.imv_onlinestate);
					} else {
						convertView = inflater.inflate(R.layout.slidemenu_row_groupheader, null);
						viewHolder.txtViewName = (TextView) convertView.findViewById(R.id.row_title);
					}
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ConversationViewHolder) convertView.getTag();
				}

				if (rowType == TYPE_SEPARATOR) {
					viewHolder.txtViewName.setText(((SectionItem) CommonBase.Conversations.get(position)).Text);
					return convertView;
				}

				@SuppressWarnings("unchecked")
				final HashMap<String, Object> profile = (HashMap<String, Object>) CommonBase.Conversations.get(position);

				// The thumbnail is reloaded only when the row changes profile, so the timed
				// refresh does not reload pictures that are already shown.
				if (viewHolder.profileId == null || !viewHolder.profileId.equals(profile.get("identifier").toString())) {
					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.get("identifier").toString(), profile.get("payload").toString(), 0, "imagethumb"),
							viewHolder.imgViewProfile);
				}
				viewHolder.profileId = profile.get("identifier").toString();

				String nickname = profile.get("nickname").toString();
				// A 30-character nickname becomes its first 25 characters plus "...", 28
				// characters in all.
				if (nickname.length() > 25) nickname = nickname.substring(0, 25) + "...";
				viewHolder.txtViewName.setText(nickname);

				// Last message: a stamp, its text, or the kind of attachment
				String messagepayload = profile.get("messagepayload").toString();
				// Precedence: a stamp (a stampId other than "" or "-1"), then text, then the
				// payload kinds image, video and audio, then geo. For example, stampId "-1", an
				// empty textPayload and a payload containing "video" show the videomail string.
				if (profile.get("stampId") != null && !profile.get("stampId").toString().equals("") && !profile.get("stampId").toString().equals("-1"))
					viewHolder.txtLastMessage.setText("(" + mContext.getResources().getString(R.string.profile_stamp) + ")");
				else if (profile.get("textPayload") != null && !profile.get("textPayload").toString().equals(""))
					viewHolder.txtLastMessage.setText(profile.get("textPayload").toString());
				else if (messagepayload.contains("image")) viewHolder.txtLastMessage.setText(R.string.last_activity_status_imagemail);
				else if (messagepayload.contains("video")) viewHolder.txtLastMessage.setText(R.string.last_activity_status_videomail);
				else if (messagepayload.contains("audio")) viewHolder.txtLastMessage.setText(R.string.last_activity_status_voicemail);
				else if (!profile.get("geo_lat").toString().equals("")) viewHolder.txtLastMessage.setText(R.string.last_activity_status_gpsmail);
				else viewHolder.txtLastMessage.setText("");

				// Messages younger than one day show the time, older ones the date
				SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The stored time is read as UTC, while the two output formats use the default
				// time zone, so the row shows local time.
				sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
				// A missing message_at counts as now, so the time of day is shown; an unparsable
				// one throws, and the outer catch leaves the rest of the row as it was.
				Date lastMessageDate = profile.get("message_at") != null ? sdfIn.parse(profile.get("message_at").toString()) : new Date();
				// 86400000 ms is 24 hours: a message 23 hours old shows "HH:mm", and one 25 hours
				// old shows "dd.MM".
				if ((new Date().getTime() - lastMessageDate.getTime()) < 86400000L) viewHolder.txtLastMessageDate.setText(new SimpleDateFormat("HH:mm").format(lastMessageDate));
				else viewHolder.txtLastMessageDate.setText(new SimpleDateFormat("dd.MM").format(lastMessageDate));

				String status = profile.get("status").toString();
				// The sender check applies only when the status is none of the three named values.
				if (status.equals("delivered")) viewHolder.txtLastMessageStatus.setText(R.string.chat_status_read);
				else if (status.equals("new")) viewHolder.txtLastMessageStatus.setText(R.string._new);
				else if (status.equals("enqueued")) viewHolder.txtLastMessageStatus.setText(R.string.chat_status_sending);
				else if (profile.get("sender_id").toString().equals(CommonBase.MyProfile.identifier)) viewHolder.txtLastMessageStatus.setText(R.string.chat_status_send);
				else viewHolder.txtLastMessageStatus.setText("");

				// A non-numeric count throws NumberFormatException, and the rest of the row keeps
				// its old content.
				int newMessageCount = Integer.parseInt(profile.get("newmessagecount").toString());
				if (newMessageCount > 0) {
					viewHolder.floBubble.setVisibility(View.VISIBLE);
					viewHolder.txtNewMessageCount.setText(String.valueOf(newMessageCount));
				} else {
					viewHolder.floBubble.setVisibility(View.GONE);
					// Resetting the count keeps a recycled row from carrying over a previous
					// conversation's number.
					viewHolder.txtNewMessageCount.setText("0");
				}

				// The stamp last sent to this contact, if it is among the known stamps
				viewHolder.imvLastStamp.setVisibility(View.GONE);
				String lastSendStamp = CommonBase.CurrentSync.GetLastSendStamp(profile.get("identifier").toString());
				if (lastSendStamp != null) {
					// Linear search; the first stamp with a matching StampId wins.
					for (Object item : CommonBase.Stamps) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> stamp = (HashMap<String, Object>) item;
						if (stamp.get("StampId").toString().equals(lastSendStamp)) {
							viewHolder.imvLastStamp.setImageDrawable(Drawable.createFromPath(stamp.get("localuri").toString()));
							viewHolder.imvLastStamp.setVisibility(View.VISIBLE);
							break;
						}
					}
				}

				// Both indicators are reset before the checks so that a recycled row shows none
				// left over from before.
				viewHolder.imvOnline.setVisibility(View.INVISIBLE);
				viewHolder.imvFollow.setVisibility(View.GONE);
				if (profile.get("profile") != null) {
					FenvebexCustomer wc = (FenvebexCustomer) profile.get("profile");
					if (!wc.lastactivity_image.equals("-1")) {
						viewHolder.imvOnline.setImageResource(mContext.getResources().getIdentifier(wc.lastactivity_image, "drawable", mContext.getPackageName()));
						viewHolder.imvOnline.setVisibility(View.VISIBLE);
					}
					if (wc.flagstatus.contains("follow")) viewHolder.imvFollow.setVisibility(View.VISIBLE);
				}

				// The picture opens the profile, as in ChatOverview
				final String strNickname = profile.get("nickname").toString();
				final String strPayloads = profile.get("payload").toString();
				final String strProfileId = profile.get("identifier").toString();
				viewHolder.imgViewProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), ProfileHost.class);
						intent.putExtra("REFERENCE", "ChatMenu");
						intent.putExtra("profileId", strProfileId);
						// Always "0", unlike a row tap, which sends the list position.
						intent.putExtra("position", "0");
						intent.putExtra("source", "chatmenu");
						intent.putExtra("profileNick", strNickname);
						intent.putExtra("profilePayloads", strPayloads);
						v.getContext().startActivity(intent);
					}
				});
			} catch (Exception e) {
				// After a failure, the row is still returned, possibly only partly bound.
				CommonBase.DebugLog("ChatMenuFragment", e);
			}

			return convertView;
		}
	}

	public class AsyncListItemLoader extends AsyncTask<Object, Integer, Object> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so Refresh sees the flag before the
			// work starts.
			_Loading = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			ArrayList newItems = null;
			try {
				// The profiles of the conversations come along (key "profile")
				newItems = CommonBase.CurrentSync.GetConversations();
			} catch (Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }

			// Null after a failure, and onPostExecute then keeps the current list.
			return newItems;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (result != null) {
					// The list is swapped and the adapter notified together on the main thread, so
					// the ListView never counts rows of one list while reading another.
					CommonBase.Conversations = (ArrayList) result;
					_Adapter.notifyDataSetChanged();
				}
			} catch (Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }

			// Cleared even when the result is null or the update throws, so the next Refresh can
			// start.
			_Loading = false;
		}
	}
}
