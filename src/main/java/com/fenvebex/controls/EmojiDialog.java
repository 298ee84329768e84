package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

/**
 * Title-less dialog using the emojidialog layout. It reports clicks together with the channel id
 * given to the constructor.
 */
public class EmojiDialog {
    
    //Interface used for handling button clicks
    public interface ButtonListener {
        /**
         * yes_clicked is true only when the clicked view's tag reads "Y". id is the constructor's
         * channel id, and it is null when the one-argument constructor was used.
         */
        public void onClicked(Dialog dialog, boolean yes_clicked, String id);
    }

    private Context _Context = null;
    private Dialog _DialogInstance = null;
    private String _ChannelId = null;
    private String _ChannelName = null;
    private String _ChannelInfo = null;

    /*
     * Object property for passing data
     */
    public Object TagObject = null;
    
    //Store the event that needs to be triggered for the call back
    //-----------------------------------------------------------
    private EmojiDialog.ButtonListener _ButtonListener = null;

    //Button Listener for handling Call Backs
    //--------------------------------------------------------------------------
    private android.view.View.OnClickListener _OnButtonListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A clicked view with no tag makes toString throw. The click is then logged under the
            // "CommonDialog" tag and otherwise ignored.
            try {
                //Check to see if we have a call back set
                if (_ButtonListener == null) {
                    
                    //No Callback, just close the dialog
                    _DialogInstance.dismiss();
                }
                else {
                
                    //Execute call back with the parameter set to whether the "Y" button was clicked
                    _ButtonListener.onClicked(_DialogInstance, view.getTag().toString().equals("Y"), _ChannelId);
                    
                }

            }
            catch (Exception e) {
                //Write the error to the error log
                CommonBase.DebugLog("CommonDialog", e);
            }
        }
    };

    //Instance created
    //--------------------------------------------------------------------------
    public EmojiDialog(Context context) {

        this._Context = context;

    }
    
    //Instance created
    //--------------------------------------------------------------------------
    public EmojiDialog(Context context, String id, String name, String info) {

        // The argument order is id, name, info, but the fields are assigned id, info, name.
        this._Context = context;
        this._ChannelId = id;
        this._ChannelInfo = info;
        this._ChannelName = name;
    }

    //Attach a Listener to the Button Click
    //--------------------------------------------------------------------------
    public void setOnButtonListener(final ButtonListener callback) {
        
        //Store reference to the call back
        this._ButtonListener = callback;
    }

    
    /**
     * Each call builds a fresh Dialog and replaces the stored instance. If building fails, the
     * error is logged and nothing is shown.
     */
    public void Show() {
        
        try {
            //Build the Dialog
            //----------------------------------------------------------------------
            this._DialogInstance = new Dialog(_Context);
            // Must come before setContentView, because window features can't be requested once
            // content is set.
            this._DialogInstance.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this._DialogInstance.setContentView(R.layout.emojidialog);
            // Transparent window, so only the layout's own background shows.
            this._DialogInstance.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            
            this._DialogInstance.show();
            
        }
        catch(Exception e) {
            
            //Write the error to the error log
            CommonBase.DebugLog("CommonDialog", e);
        }
    }
}
