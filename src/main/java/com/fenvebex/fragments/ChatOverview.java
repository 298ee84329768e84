package com.fenvebex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ConversationViewHolder;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.SectionItem;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ChatOverview extends BaseFragment {
	
	private View _View = null;
	
	private ChatOverviewAdapter _Adapter = null;
	
	private PullToRefreshListView list_pull = null;
	private ListView list_main = null;
	
	private Date _MyLastSync = null;

	private boolean _Loading = false;
	private boolean _Refreshing = false;
	private boolean _Waiting = false;
	private boolean _RefreshMessageCount = false;

	private final Handler handler = new Handler();

	@Override
	public void onShow() {
		LoadMoreItems();
		doTheAutoRefresh();
	}

	@Override
	public void onHide() {
		handler.removeCallbacksAndMessages(null);
		_Waiting = false;

	}

	@Override
	public void onFirstShow() {
		LoadMoreItems();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		_Waiting = false;
		super.onDestroy();
	}
	
	private void doTheAutoRefresh() {          
        if(!_Waiting) {
            //---run a thread every 3 seconds---
            _Waiting = true;
            handler.postDelayed(new Runnable(){
                public void run() {
                	_Waiting = false;
                	
                    try {
                        //---refresh the activity---
	                    if(_Loading == false) {
	            			CommonBase.DebugLog("ChatMenuFragment", "doTheAutoRefresh");
	            			
	            			RefreshMessageCounter();
	            			LoadMoreItems();
	                    }
                    } catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
                    
                    doTheAutoRefresh();
                }
            }, 3000);
        }
    }
	
	private void RefreshMessageCounter() {
		try {
			if(_Refreshing == false) {
				CommonBase.DebugLog("ChatMenuFragment", "RefreshMessageCounter");
				
				AsyncCounterRefresh refresher = new AsyncCounterRefresh();
				refresher.execute();
			}
		} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
	}
	
	private void LoadMoreItems() {
		try {
			if(_Loading == false) {
				CommonBase.DebugLog("ChatMenuFragment", "LoadMoreItems");

				AsyncListItemLoader loader = new AsyncListItemLoader();
				loader.execute();
			}
		} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		_View = inflater.inflate(R.layout.chatoverview, container, false);
		
		try {
			_Adapter = new ChatOverviewAdapter(getActivity(), _View.getContext());

			list_pull = (PullToRefreshListView)_View.findViewById(R.id.lst_chats);
			list_pull.setShowIndicator(false);
			list_main = list_pull.getRefreshableView();
			
			list_main.setDivider(null);
			list_main.setDividerHeight(0);

			// Lets hide the keyboard on touch
			list_main.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					InputMethodManager imm = (InputMethodManager) _View.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
					return false;
				}
			});
			
			list_main.setAdapter(_Adapter);
			list_main.setClickable(true);
			list_pull.setClickable(true);
			
	        FrameLayout flo_footer = new FrameLayout(_View.getContext());
	        flo_footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30)));
	        flo_footer.setId(8888);
	        flo_footer.setVisibility(View.INVISIBLE);
	        
		        LinearLayout llo_footer = new LinearLayout(_View.getContext());
			        LinearLayout.LayoutParams llp_footer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			        llo_footer.setGravity(Gravity.CENTER);
			        llo_footer.setLayoutParams(llp_footer);
			        llo_footer.setOrientation(LinearLayout.HORIZONTAL);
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
			        	
			        	TextView txv_footer = new TTFTextView(_View.getContext());
			        	txv_footer.setGravity(Gravity.LEFT);
			        	txv_footer.setTextColor(Color.parseColor("#000000"));
			        	txv_footer.setText(R.string.table_footer_loading_more_activities);
			        	txv_footer.setLayoutParams(llp_txv_footer);
			        	txv_footer.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
			        	
			        	llo_footer.addView(txv_footer);
			        
			        flo_footer.addView(llo_footer);
		        
	        list_main.addFooterView(flo_footer);
			
	        list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					LoadMoreItems();
				}
			});
			
			list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The list has a header row, so the conversation index is one lower
						if(_Adapter.getItemViewType(position - 1) == 0) {
							// Check if this is really a delete chat action call!
							final HashMap<String, Object> profile = (HashMap<String, Object>)CommonBase.Conversations.get(position - 1);
							
							FragmentManager fm = getFragmentManager();
							CommonDialogFragment deleteDialog = new CommonDialogFragment(getResources().getString(R.string.should_delete_all_header), 0,
									getResources().getString(R.string.should_delete_all_messages));
							deleteDialog.TagObject = profile;
							deleteDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
							
								@Override
								public void onClicked(DialogFragment dialog) {
									dialog.dismiss();
									
									try {
										HashMap<String, Object> profile = (HashMap<String, Object>)((CommonDialogFragment)dialog).TagObject;
										
										if(profile != null) {
											AsyncDeleteChat deleteTask = new AsyncDeleteChat();
											deleteTask.execute(profile.get("identifier").toString());
										}
									} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
								}
							});
							deleteDialog.setOnButtonNoListener(new CommonDialogFragment.ButtonListener() {
								
								@Override
								public void onClicked(DialogFragment dialog) {
									dialog.dismiss();
								}
							});
			    			deleteDialog.show(fm, "fragment_common");
						}
					} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
					
					return true;
				}
				
			});
			
			list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						if(_Adapter.getItemViewType(position - 1) == 0) {
							final int _Position = position - 1;
							final HashMap<String, Object> profile = (HashMap<String, Object>)CommonBase.Conversations.get(_Position);
							
							HashMap<String, Object> arguments = new HashMap<String, Object>();
							arguments.put("REFERENCE", "ChatMenu");
							arguments.put("profileId", profile.get("identifier").toString());
							arguments.put("profilePosition", String.valueOf(position));
							arguments.put("profileNick", profile.get("nickname").toString());
							arguments.put("profilePayloads", profile.get("payload").toString());
							
							((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat", arguments);
						}
					} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
				}
				
			});
		} catch (Exception e)  {
			CommonBase.DebugLog("ChatOverview", e);
		}
		
		return _View;
	}

	@SuppressWarnings("unused")
	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings aSettings = null;

		try {
			aSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.chats_title), null);
			aSettings.RightButtons.clear();

			// ACTIONBAR CHANGES:
			aSettings.setActionBarTitlePressListener(new ActionBarSettings.ActionBarTitlePressListener() {
				@Override
				public void onActionBarTitlePressed() {
					list_main.setSelectionFromTop(0, 0);
				}
			});
		} catch (Exception err) {
			CommonBase.DebugLog("PublicWall", err);
			aSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.chats_title), null);
		}	

		return aSettings;
	}
	
	public class ChatOverviewAdapter extends BaseAdapter {
		
		private Context mContext = null;
		private Activity mActivity = null;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = 2;
		
		public ChatOverviewAdapter(Activity activity, Context context) {
			mContext = context;
			mActivity = activity;
		}
		
		@Override
		public int getItemViewType(int position) {		
			int result = TYPE_ITEM;
			try {
				if(CommonBase.Conversations == null || CommonBase.Conversations.size() <= position) return result;
				
				Object item = CommonBase.Conversations.get(position);
				if (item.getClass() == SectionItem.class) {
				   result = TYPE_SEPARATOR;
				} // if is SectionItem
			}catch (Exception e) {
				return result;
			}
			return result; 
		}

		@Override
		public int getViewTypeCount() {
		    return TYPE_MAX_COUNT;
		}
		
		@Override
		public int getCount() {
			return CommonBase.Conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}
		
		public void setList(ArrayList newlist) {
			CommonBase.Conversations = newlist;
			// Set the new items to adapter
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unused")
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater =  mActivity.getLayoutInflater();
			ConversationViewHolder viewHolder = null;
			int rowType = getItemViewType(position);

			try
			{
				if (convertView == null) {
					viewHolder = new ConversationViewHolder(mContext);
					
					switch (rowType) {
						case TYPE_ITEM:

							convertView = inflater.inflate(R.layout.slidemenu_row_chat, null);
							viewHolder.imgViewProfile = (ImageView) convertView.findViewById(R.id.profileimage);
							viewHolder.txtLastMessageDate = (TTFTextView) convertView.findViewById(R.id.lastmessagedate);
							viewHolder.txtLastMessage = (TextView)convertView.findViewById(R.id.lastmessage);
							viewHolder.txtViewName = (TTFTextView) convertView.findViewById(R.id.profilename);
							viewHolder.txtLastMessageStatus = (TTFTextView) convertView.findViewById(R.id.lastmessagestatus);
							viewHolder.floBubble = (FrameLayout)convertView.findViewById(R.id.flo_newmessagebubble);
							viewHolder.txtNewMessageCount = (TTFTextView)convertView.findViewById(R.id.txv_newmessagecount);
							viewHolder.imvFollow = (ImageView)convertView.findViewById(R.id.imv_follow);
							viewHolder.imvLastStamp = (ImageView)convertView.findViewById(R.id.imv_laststamp);
							viewHolder.imvOnline = (ImageView)convertView.findViewById(R.id.imv_onlinestate);
							viewHolder.lastPosition = position;
							convertView.setTag(viewHolder);

							break;
						case TYPE_SEPARATOR:

							convertView = inflater.inflate(R.layout.slidemenu_row_groupheader, null);
							viewHolder.txtViewName = (TTFTextView) convertView.findViewById(R.id.row_title);
							convertView.setTag(viewHolder);

							break;
						default:
							break;
					}	
				}
				else {
					if(rowType == TYPE_ITEM) {
						viewHolder = (ConversationViewHolder)convertView.getTag();
						viewHolder.txtViewName.setText("");
						viewHolder.txtLastMessageDate.setText("");
						viewHolder.txtLastMessage.setText("");
						viewHolder.txtLastMessageStatus.setText("");
						viewHolder.txtNewMessageCount.setText("");
					}
					else viewHolder = (ConversationViewHolder)convertView.getTag();
				}
				
				if(rowType == TYPE_ITEM) {
					@SuppressWarnings("unchecked")
					final HashMap<String, Object> profile = (HashMap<String, Object>)CommonBase.Conversations.get(position);
					
					if(viewHolder.profileId == null || !viewHolder.profileId.equals(profile.get("identifier").toString())) {
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.get("identifier").toString(), profile.get("payload").toString(), 0, "imagethumb"),
								viewHolder.imgViewProfile);
					}
					viewHolder.profileId = profile.get("identifier").toString();
					viewHolder.imgViewProfile.setTag(profile.get("identifier").toString());
					
					String nickname = profile.get("nickname").toString();
					if(nickname.length() > 25) nickname = nickname.substring(0, 25) + "...";
					
					viewHolder.txtViewName.setText(nickname);
					
					if(profile.get("stampId") != null 
							&& !profile.get("stampId").toString().equals("") 
							&& !profile.get("stampId").toString().equals("-1")) viewHolder.txtLastMessage.setText("(" + getResources().getString(R.string.profile_stamp) + ")");
					else if(profile.get("textPayload") != null && !profile.get("textPayload").toString().equals(""))
						viewHolder.txtLastMessage.setText(profile.get("textPayload").toString());
					else if(profile.get("messagepayload").toString().equals("") == false && profile.get("messagepayload").toString().contains("image")) viewHolder.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_imagemail));
					else if(profile.get("messagepayload").toString().equals("") == false && profile.get("messagepayload").toString().contains("video")) viewHolder.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_videomail));
					else if(profile.get("messagepayload").toString().equals("") == false && profile.get("messagepayload").toString().contains("audio")) viewHolder.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_voicemail));
					else if(profile.get("geo_lat").toString().equals("") == false) viewHolder.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_gpsmail));

					SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat sdfOutDate = new SimpleDateFormat("dd.MM");
					SimpleDateFormat sdfOutTime = new SimpleDateFormat("HH:mm");

					sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
					sdfOutDate.setTimeZone(TimeZone.getDefault());
					
					Date lastMessageDate = null;
					if(profile.get("message_at") != null) {
						lastMessageDate = sdfIn.parse(profile.get("message_at").toString());
					}
					else {
						lastMessageDate = new Date();
					}

					// Messages younger than one day show the time, older ones the date
					if((new Date().getTime() - lastMessageDate.getTime()) < 86400000L) { viewHolder.txtLastMessageDate.setText(sdfOutTime.format(lastMessageDate)); }
					else { viewHolder.txtLastMessageDate.setText(sdfOutDate.format(lastMessageDate)); }
					if(profile.get("status").equals("delivered")) {
						viewHolder.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_read));
					}
					else if(profile.get("status").equals("new")) {
						viewHolder.txtLastMessageStatus.setText(getResources().getString(R.string._new));
					}
					else if(profile.get("status").equals("enqueued")) {
						viewHolder.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_sending));
					}
					else {
						if(profile.get("sender_id").toString().equals(CommonBase.MyProfile.identifier)) {
							viewHolder.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_send));
						}
						else {
							viewHolder.txtLastMessageStatus.setText("");
						}
					}
					
					int newMessageCount = 0;
					if(_RefreshMessageCount) {
						newMessageCount = CommonBase.CurrentSync.GetConversationNewMessageCount(profile.get("identifier").toString());
					}
					else newMessageCount = Integer.parseInt(profile.get("newmessagecount").toString());

					if(newMessageCount > 0) {
						viewHolder.floBubble.setVisibility(View.VISIBLE);
						viewHolder.txtNewMessageCount.setText(String.valueOf(newMessageCount));
					}
					else {
						viewHolder.floBubble.setVisibility(View.GONE);
						viewHolder.txtNewMessageCount.setText("0");
					}
					
					String lastSendStamp01 = CommonBase.CurrentSync.GetLastSendStamp(profile.get("identifier").toString());
					
					if(lastSendStamp01 != null) {
						Boolean atLeastOneFound = false;
						for(Object item : CommonBase.Stamps) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> stamp = (HashMap<String, Object>)item;
							
							if(stamp.get("StampId").toString().equals(lastSendStamp01)) {
								viewHolder.imvLastStamp.setImageDrawable(Drawable.createFromPath(stamp.get("localuri").toString()));
								atLeastOneFound = true;
								break;
							}
						}
						if(atLeastOneFound) viewHolder.imvLastStamp.setVisibility(View.VISIBLE);
						else viewHolder.imvLastStamp.setVisibility(View.GONE);
					} else viewHolder.imvLastStamp.setVisibility(View.GONE);
					
					viewHolder.imvFollow.setVisibility(View.GONE);
					if(profile.containsKey("profile")) {
						FenvebexCustomer wc = ((FenvebexCustomer)profile.get("profile"));
						
						if(!wc.lastactivity_image.equals("-1")) {
							viewHolder.imvOnline.setImageResource(_View.getResources().getIdentifier(wc.lastactivity_image,"drawable", getActivity().getPackageName()));
							viewHolder.imvOnline.setVisibility(View.VISIBLE);
						} else {
							viewHolder.imvOnline.setVisibility(View.INVISIBLE);
						}
						
						if(wc.flagstatus.contains("follow") == true) viewHolder.imvFollow.setVisibility(View.VISIBLE);
					}
					
					final String strNickname = profile.get("nickname").toString();
					final String strPayloads = profile.get("payload").toString();
					
					viewHolder.imgViewProfile.setOnClickListener(new View.OnClickListener() {
	 
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(v.getContext(), ProfileHost.class);
							intent.putExtra("REFERENCE", "ChatMenu");
							intent.putExtra("profileId", v.getTag().toString());
							intent.putExtra("position", "0");
							intent.putExtra("source", "chatmenu");
							intent.putExtra("profileNick", strNickname);
							intent.putExtra("profilePayloads", strPayloads);
							v.getContext().startActivity(intent);
						}
					});
					
					convertView.setTag(viewHolder);
				}
				else {
					SectionItem separator = (SectionItem) CommonBase.Conversations.get(position);
					viewHolder.txtViewName.setText(separator.Text);
					convertView.setTag(viewHolder);
				}

			} catch (Exception err) {
				CommonBase.DebugLog("ChatMenuFragment", err);
			}

			return convertView;
		}
	}
	
	public class AsyncCounterRefresh extends AsyncTask<Object, Integer, Object> {
		
		@Override
		protected void onPreExecute() {
			_Refreshing = true;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean refresh = false;
			
			try {
				for(Object oconv : CommonBase.Conversations) {
					if(!oconv.getClass().equals(SectionItem.class)) {
						HashMap<String, Object> conv = (HashMap<String, Object>)oconv;
						int newMessageCount = CommonBase.CurrentSync.GetConversationNewMessageCount(conv.get("identifier").toString());
						
						if(!conv.get("newmessagecount").toString().equals(String.valueOf(newMessageCount))) {
							conv.put("newmessagecount", String.valueOf(newMessageCount));
							refresh = true;
						}
					}
				}
			} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
			
			return refresh;
		}
		
	    @Override
	    protected void onPostExecute(Object result) {
	    	try {
	    		if(result != null && (Boolean)result == true) {
	    			_Adapter.notifyDataSetChanged();
	    		}
	    	} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
			
			_Refreshing = false;
	    }
	}
	
	public class AsyncListItemLoader extends AsyncTask<Object, Integer, Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			ArrayList newItems = null;
			
			try {
				_MyLastSync = CommonBase.LastReceivedMessageDate;
				newItems = CommonBase.CurrentSync.GetConversations();
			} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
			
			return newItems;
		}
		
		@Override
		protected void onPreExecute() {
			_Loading = true;
			
			try {
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.VISIBLE);
			} catch (Exception err) {
				CommonBase.DebugLog("PublicWall", err);
			}
		}
		
	    @Override
	    protected void onPostExecute(Object result) {
	    	try {
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.INVISIBLE);
			} catch (Exception err) {
				CommonBase.DebugLog("PublicWall", err);
			}
	    	
	    	try {
		    	list_pull.onRefreshComplete();
		    	if(result != null) {
		    		_Adapter.setList((ArrayList)result);
		    		
		    		list_main.scrollTo(0, 0);
		    		
		    		if(((ArrayList)result).size() <= 0) _View.findViewById(R.id.flo_empty).setVisibility(View.VISIBLE);
		    		else _View.findViewById(R.id.flo_empty).setVisibility(View.GONE);
	    		}
		    	else _View.findViewById(R.id.flo_empty).setVisibility(View.VISIBLE);
		    	
		    	doTheAutoRefresh();
	    	} catch(Exception e) { CommonBase.DebugLog("ChatMenuFragment", e); }
			
			_Loading = false;
			
			AsyncLoadProfiles loadProfiles = new AsyncLoadProfiles();
			loadProfiles.execute();
	    }
	}
	
	public class AsyncLoadProfiles extends AsyncTask<Object, Integer, Object> {
    	ArrayList<Object[]> loaded = new ArrayList<Object[]>();
    	
    	ChatViewHolder viewHolder = null;
    	
    	public AsyncLoadProfiles() {
    		
        }
    	
		@SuppressWarnings("unchecked")
		@Override
        protected Object doInBackground(Object... params) {
			
			try {
				for(Object item : CommonBase.Conversations) {
					if(item != null && item.getClass().equals(HashMap.class)) {
						HashMap<String, Object> profileMap = (HashMap<String, Object>)item;
						loaded.add(new Object[] { profileMap, ProfileCache.GetProfile(profileMap.get("identifier").toString(), false, false) });
					}
				}
			} catch (Exception err) {
				CommonBase.DebugLog("Nearox -> Community", "Error: " + err.getMessage());
			}
            
            return null;
        }
		
		@Override
        protected void onPreExecute() {
			_Loading = true;
        }

        @SuppressWarnings("unused")
        @Override
        protected void onPostExecute(Object result) {
        	try {
        		_Loading = false;
        		for(Object[] entry : loaded) ((HashMap<String, Object>)entry[0]).put("profile", entry[1]);
        		_Adapter.notifyDataSetChanged();
			} catch (Exception err) {
				CommonBase.DebugLog(null, err);
			}
        }
        
    }
	
	public class AsyncDeleteChat extends AsyncTask<Object, Integer, Object> {
    	
    	ChatViewHolder viewHolder = null;
    	
    	public AsyncDeleteChat() {
    		
        }
    	
		@Override
        protected Object doInBackground(Object... params) {
			
			try {
				CommonBase.CurrentSync.DeleteChat(params[0].toString(), false);
				CommonBase.LastReceivedMessageDate = new Date();
			} catch (Exception err) {
				CommonBase.DebugLog("Nearox -> Community", "Error: " + err.getMessage());
			}
            
            return null;
        }
		
		@Override
        protected void onPreExecute() {
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
    			((SlidingWrapper)getActivity()).ShowProgressBar();
    		}
        }

        @SuppressWarnings("unused")
        @Override
        protected void onPostExecute(Object result) {
			try {
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
	    			((SlidingWrapper)getActivity()).HideProgressBar();
	    		}
				
				LoadMoreItems();
			} catch (Exception err) {
				CommonBase.DebugLog(null, err);
			}
        }
        
    }
	
}
