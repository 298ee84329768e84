/*
 * Inflates the channelcategoryscroller layout into this FrameLayout and loads channels for a
 * category in the background. Both constructors inflate the same way, and onFinishInflate then
 * leaves the held inflated view as the only child. LoadChannels starts an AsyncLoadChannels task.
 * That task reads the category off the UI thread, then on the UI thread looks up llo_channel
 * inside the held view.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class ChannelCategoryScroller extends FrameLayout {
    
    private Context _Context = null;
    private LayoutInflater _LayoutInflater = null;
    /**
     * Holds what inflate returns. Because a parent is passed, the layout's contents are attached
     * under this control.
     */
    private View _View = null;
    
    public ChannelCategoryScroller(Context context) {
        super(context);
        
        this._Context = context;
        this._LayoutInflater = (LayoutInflater)this._Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._View = _LayoutInflater.inflate(R.layout.channelcategoryscroller, this);
    }
    
    public ChannelCategoryScroller(Context context, String id) {
        super(context);
        
        this._Context = context;
        this._LayoutInflater = (LayoutInflater)this._Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._View = _LayoutInflater.inflate(R.layout.channelcategoryscroller, this);
    }
    
    /*
     * Control has been inflated, so re-add the inflated view
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are cleared before the held view is added back, so it ends up as the only
        // child.
        removeAllViews();

        addView(_View);

        invalidate();
    }
    
    /**
     * Returns at once. doInBackground runs on a worker thread and onPostExecute runs on the UI
     * thread, so this call does no view work itself.
     */
    public void LoadChannels(String category) {
        AsyncLoadChannels task = new AsyncLoadChannels();
        //Start the outgoing task
        task.execute(category);
    }

    /**
     * An inner, non-static class, so it can reach the enclosing control's _View.
     */
    public class AsyncLoadChannels extends AsyncTask {
        @Override
        protected Object doInBackground(Object... arg0) {

            //Object to return
            String ret_val = "0";

            try {
                // The category is the single argument passed to execute. A null argument throws
                // here, and the exception is only logged.
                String category = arg0[0].toString();
            }
            catch (Exception ex) {
                CommonBase.DebugLog("ChannelCategoryScroller", ex);
            }

            // This is always "0", so onPostExecute always receives a non-null result.
            return ret_val;
        }

        @Override
        protected void onPreExecute() {

            
        }

        @Override
        protected void onPostExecute(Object result) {

            //Make sure we have a result before we continue
            if (result != null) {
                try {
                    
                    // The lookup goes through _View so it searches the inflated layout's tree.
                    LinearLayout lloChannel = (LinearLayout)_View.findViewById(R.id.llo_channel);
                }
                catch (Exception ex) {
                    CommonBase.DebugLog("ChannelCategoryScroller", ex);
                }
            }
        }
    }
}
