/*
 * Answers on-demand connectivity questions through ConnectivityManager and, while listening,
 * tracks connectivity broadcasts and forwards them to registered handlers. All state is static,
 * and getInstance only gives access to the instance methods. setContext must be called first: the
 * instance checks and startListening use that context, and only hasActiveNetwork tolerates a
 * missing one. After startListening registers the receiver, each CONNECTIVITY_ACTION broadcast
 * updates the stored fields and sends every registered Handler a Message whose data holds state
 * and type ordinals.
 */
package com.valdedex.effects_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Used as a singleton, checks and monitors connectivity changes
 * and notifies registered handlers about them.
 *
 */
class NetworkManager
{
	private static NetworkManager instance;
    private static Context mContext;
    private static boolean mListening;
    private static NetworkInfo mNetworkInfo;
    private static NetworkInfo mOtherNetworkInfo;
    private static boolean mIsFailover;
    private static String mReason;
    private static ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();
    /**
     * Maps each Handler to the what code its messages carry. Registering the same handler again
     * replaces its code, so each handler gets one message per broadcast.
     */
    private static HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    /**
     * mState comes from EXTRA_NO_CONNECTIVITY and is returned by getState, while
     * mCurrentNetworkState comes from the NetworkInfo state and is what handlers receive.
     */
    private static NetworkState mState = NetworkState.NOT_CONNECTED;
    private static  NetworkState mCurrentNetworkState = NetworkState.UNKNOWN;
    private static NetworkType mNetworkType = NetworkType.MOBILE;


    private static boolean connectionBroken = false; // has a network drop occurred while kept the app up
    
    public static NetworkManager getInstance(){
    	if(instance == null){
    		instance = new NetworkManager();
    	}
    	return instance;
    }
    /****
     * keep reference to the context used for connectivity checks and monitoring
     * @param currentApp context of the activity/app
     */
    public void setContext(Context currentApp){
    	mContext = currentApp;
    }
	
	private NetworkManager(){}

	 public NetworkInfo getNetworkInfo() {
	        ConnectivityManager cm
	            = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        return cm.getActiveNetworkInfo();
	    }
	 
	 
	    /**
	     * True only with a context, an active network, and that network both available and
	     * connected.
	     */
	    public boolean hasActiveNetwork() {
	    	boolean result = false;
	        if (mContext == null) {
				result = false;
			} else {
				NetworkInfo netInfo = getNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()
						&& netInfo.isConnected()) {
					result = true;
				}
			}
	        return result;
	    }

    /**
     * @return the network type for a ConnectivityManager type, MOBILE for unknown types
     */
    public static NetworkType getNetworkType ( int systemType ) {
        NetworkType type;

        // Any type other than 0 or 1 falls to the default, so for example 7 gives MOBILE.
        switch ( systemType ) {

            case 0: // 0 is ConnectivityManager.TYPE_MOBILE
                type = NetworkType.MOBILE;
                break;

            case 1: // ConnectivityManager.TYPE_WIFI
                type = NetworkType.WIFI;
                break;

            default:
                type = NetworkType.MOBILE;
                break;
        }

        return type;
    }


    public boolean isConnectedWifi() {
        NetworkInfo networkInfo = getNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() 
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

	   public boolean isConnectedMobile() {
	        NetworkInfo networkInfo = getNetworkInfo();
	        return (networkInfo != null && networkInfo.isConnected() 
	                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	    }

	    public boolean isConnectedFast() {
	        NetworkInfo info = getNetworkInfo();
	        
	        return (info != null && info.isConnected() 
	                && isConnectionFast(info.getType(), info.getSubtype()));
	    }

	    /**
	     * Wi-Fi always counts as fast, mobile counts as fast only for the listed subtypes, and
	     * every other type is slow. For example, mobile with subtype 13 returns true and subtype 2
	     * returns false.
	     */
	    public static boolean isConnectionFast(int type, int subType) {
	        if(type==ConnectivityManager.TYPE_WIFI){
	            return true;
	        }else if(type==ConnectivityManager.TYPE_MOBILE){
	            // subtypes are TelephonyManager network types
	            switch(subType){
	            case 3:	//NETWORK_TYPE_UMTS:
	            case 8:	//NETWORK_TYPE_HSDPA:
	            case 9:	//NETWORK_TYPE_HSUPA:
	            case 10:// NETWORK_TYPE_HSPA:
	            case 5:	//NETWORK_TYPE_EVDO_0:
	            case 6:	//NETWORK_TYPE_EVDO_A:
	            case 12://NETWORK_TYPE_EVDO_B:
	            case 14://NETWORK_TYPE_EHRPD:
	            case 13://NETWORK_TYPE_LTE:
	            case 15://NETWORK_TYPE_HSPAP:
	                return true;
	            case 1:	//NETWORK_TYPE_GPRS:
	            case 2:		//NETWORK_TYPE_EDGE
	            case 4:		//NETWORK_TYPE_CDMA:
	            case 7:  	//NETWORK_TYPE_1xRTT:
	            case 11:  	//NETWORK_TYPE_IDEN:
	            default:
	                return false;
	            }
	        }else{
	            return false;
	        }
	    }

        /**
         * States not listed, such as CONNECTING, fall through to CONNECTED, and UNKNOWN is never
         * returned.
         */
        public static NetworkState getNetworkState(NetworkInfo.State state){
            return  state.equals(NetworkInfo.State.CONNECTED)? NetworkState.CONNECTED
                    : state.equals(NetworkInfo.State.DISCONNECTING)? NetworkState.NOT_CONNECTED
                    : state.equals(NetworkInfo.State.DISCONNECTED)? NetworkState.NOT_CONNECTED
                    : state.equals(NetworkInfo.State.UNKNOWN)? NetworkState.NOT_CONNECTED
                    : state.equals(NetworkInfo.State.SUSPENDED)? NetworkState.NOT_CONNECTED
                    : NetworkState.CONNECTED;
        }
        public static void clearConnectionFlag(){

            connectionBroken = false;
        }

        public static boolean connectionBroken(){
            return  connectionBroken;
        }
	    /**
	     * Should be called wherever the network manager is required,
	     * enables network state monitoring and the broadcast/handler system in this class
	     */
	   public static synchronized void startListening() {
	        // Registers at most once, because repeat calls while listening and calls before
	        // setContext do nothing.
	        if (mContext != null && !mListening) {
	            IntentFilter filter = new IntentFilter();
	            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	            mContext.registerReceiver(mReceiver, filter);
	            mListening = true;
	        }
	    }

	    /**
	     * Unregisters the receiver and resets the stored network state
	     */
	    public static synchronized void stopListening() {
	        if (mContext != null && mListening) {
	            try{
	                // The exception is caught so that the stored fields below are still reset.
	                // mState and connectionBroken keep their last values.
	                mContext.unregisterReceiver(mReceiver);
	            }catch (IllegalArgumentException exception){
	                // receiver was not registered
	            }

	            mNetworkInfo = null;
	            mOtherNetworkInfo = null;
	            mIsFailover = false;
	            mReason = null;
	            mListening = false;
	        }
	    }
	    public static void registerHandler(Handler target, int what) {
	        mHandlers.put(target, what);
	    }

	    public static void unregisterHandler(Handler target) {
	       mHandlers.remove(target);
	    }
	    
	    public static NetworkState getState() {
	        return mState;
	    }

	    public static NetworkInfo getOtherNetworkInfo() {
	        return mOtherNetworkInfo;
	    }

	    public static boolean isFailover() {
	        return mIsFailover;
	    }

	    public static String getReason() {
	        return mReason;
	    }
	    private static class ConnectivityBroadcastReceiver extends BroadcastReceiver {
	  
	    	
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
   
	            // Ignores other actions and any broadcast that arrives after stopListening.
	            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || mListening == false) {
	                return;
	            }

	            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

	            if (noConnectivity) {
	                mState = NetworkState.NOT_CONNECTED;
                    // Stays true until clearConnectionFlag is called, even after connectivity
                    // returns.
                    connectionBroken = true;
	            } else {
	                mState = NetworkState.CONNECTED;
	            }

	            mNetworkInfo = (NetworkInfo)
	                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

	            mOtherNetworkInfo = (NetworkInfo)
	                    intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

	            mReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
	            
	            mIsFailover =
	                    intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
	            // One Bundle is shared by every message sent for this broadcast.
	            Bundle b = new Bundle();
	     
	            mNetworkType = getNetworkType(mNetworkInfo.getType());
	            
	            mCurrentNetworkState = getNetworkState(mNetworkInfo.getState());
	            
	            // Enums travel as ordinals, so receivers decode them with values(). For example,
	            // NOT_CONNECTED is sent as 2 and WIFI as 1.
	            b.putInt("state", mCurrentNetworkState.ordinal());
	            b.putInt("type", mNetworkType.ordinal());
	            
	            
	          for(Handler handler: mHandlers.keySet()){
	        	  // Each message carries the what code that its handler registered with.
	        	  Message message = Message.obtain(handler, mHandlers.get(handler));
	        	  message.setData(b);
	        	  handler.sendMessage(message);

	          }

	        }
	    }
	    
	public static enum NetworkType {
		MOBILE, WIFI
	}
	/**
	 * The declaration order sets the ordinals sent to handlers, so reordering these values changes
	 * the numbers they receive.
	 */
	public static enum NetworkState {
		CONNECTED, UNKNOWN, NOT_CONNECTED
	}
	
}
