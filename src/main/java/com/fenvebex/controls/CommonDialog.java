package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

/**
 * Title-less dialog built from the commondialog layout. It has a header, a message, and either one
 * center button or a left and right pair. An optional delay dismisses it after it is shown.
 */
public class CommonDialog {

    //Interface used for handling button clicks
    public interface ButtonListener {
        /**
         * button is the CommonDialogButton stored as the clicked view's tag. Once a listener is
         * set, clicks no longer dismiss the dialog, so the listener must dismiss it itself.
         */
        public void onClicked(Dialog dialog, CommonDialogButton button);
    }

    private Context _Context = null;
    private Dialog _DialogInstance = null;
    private String _HeaderText = null;
    private String _Message = null;
    private CommonDialogButton _ButtonLeft = null;
    private CommonDialogButton _ButtonRight = null;
    private CommonDialogButton _ButtonCenter = null;
    /**
     * Delay in milliseconds, passed to Thread.sleep. Null means the dialog stays open until
     * something dismisses it.
     */
    private Integer _AutoClose = null;

    /*
     * Object property for passing data
     */
    public Object TagObject = null;
    
    //Store the event that needs to be triggered for the call back
    //-----------------------------------------------------------
    private ButtonListener _ButtonListener = null;

    //Button Listener for handling Call Backs
    //--------------------------------------------------------------------------
    private View.OnClickListener _OnButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Without a listener a click only dismisses the dialog. Exceptions thrown by the
            // callback are logged and never reach the click dispatch.
            try {
                //Check to see if we have a call back set
                if (_ButtonListener == null) {
                    
                    //No Callback, just close the dialog
                    _DialogInstance.dismiss();
                }
                else {
                
                    //Execute call back with the parameter set to the type of button clicked
                    _ButtonListener.onClicked(_DialogInstance, ((CommonDialogButton)view.getTag()));
                    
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
    public CommonDialog(Context context) {

        this._Context = context;

    }

    //Instance created
    //--------------------------------------------------------------------------
    public CommonDialog(Context context, String header, String message) {

        this._Context = context;
        this._HeaderText = header;
        this._Message = message;

    }

    //Instance created
    //--------------------------------------------------------------------------
    public CommonDialog(Context context, String header, String message, Integer autoclose) {

        this._Context = context;
        this._HeaderText = header;
        this._Message = message;
        this._AutoClose = autoclose;

    }

    //Attach a Listener to the Button Click
    //--------------------------------------------------------------------------
    public void setOnButtonListener(final ButtonListener callback) {
        
        //Store reference to the call back
        this._ButtonListener = callback;
    }

    //Set the left, right and center dialog buttons
    //--------------------------------------------------------------------------
    public void SetButtons(CommonDialogButton left, CommonDialogButton right, CommonDialogButton center) {
        // Any slot may be null. A non-null center button wins and left and right are ignored. Left
        // and right are shown only when both are non-null, otherwise the dialog has no buttons.
        this._ButtonLeft = left;
        this._ButtonRight = right;
        this._ButtonCenter = center;
    }
    
    /**
     * Each call builds a new Dialog and replaces the stored instance, so clicks and auto-close act
     * on the latest one. If building fails, the error is logged and nothing is shown.
     */
    public void Show() {
        
        try {
            //Build the Dialog
            //----------------------------------------------------------------------
            this._DialogInstance = new Dialog(_Context);
            // Must come before setContentView, because window features can't be requested once
            // content is set.
            this._DialogInstance.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this._DialogInstance.setContentView(R.layout.commondialog);
            // Transparent window, so only the layout's own background frames the dialog.
            this._DialogInstance.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            LinearLayout header = (LinearLayout) this._DialogInstance.findViewById(R.id.llo_header);

            ImageView imv_header_icon = (ImageView) this._DialogInstance.findViewById(R.id.imv_header_icon);
            // This dialog always hides the header icon.
            imv_header_icon.setVisibility(View.GONE);
            
            TextView txv_header_text = (TextView) this._DialogInstance.findViewById(R.id.txv_header_text);
            txv_header_text.setText(_HeaderText);
            
            TextView txv_message = (TextView) this._DialogInstance.findViewById(R.id.txv_message);
            txv_message.setText(_Message);
            
            //llo_buttons
            LinearLayout llo_buttons = (LinearLayout) this._DialogInstance.findViewById(R.id.llo_buttons);
            // Clears any buttons defined in the layout, so only the ones built below appear.
            llo_buttons.removeAllViews();
            
            //Check to see if we have a center button
            //--------------------------------------------------------------------------
            if (this._ButtonCenter != null) {
                
                // Width 0 with a weight lets LinearLayout hand out the row by weight. A lone
                // center button takes the whole row minus its margins.
                LinearLayout.LayoutParams llp_flo_button_center = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp_flo_button_center.weight = 2;
                llp_flo_button_center.leftMargin = CommonBase.DisplayPixel(10);
                llp_flo_button_center.rightMargin = CommonBase.DisplayPixel(10);
                
                //Create the Button
                FrameLayout flo_button_center = new FrameLayout(this._Context);

                //Assign a reference to the button being pressed
                flo_button_center.setTag(this._ButtonCenter);

                //Button Click Listener
                flo_button_center.setOnClickListener(this._OnButtonListener);

                //Assign the button layout params
                flo_button_center.setLayoutParams(llp_flo_button_center);
                
                //Background color
                flo_button_center.setBackgroundResource(R.drawable.button_light);
                
                //Create the button text layout
                FrameLayout.LayoutParams llp_txv_button_center = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp_txv_button_center.gravity = Gravity.CENTER;

                // The tag set on the frame, not this text view, carries the button back to
                // _OnButtonListener. A tap on the text reaches the frame's click handling.
                TTFTextView txv_button_center = new TTFTextView(this._Context);
                txv_button_center.setLayoutParams(llp_txv_button_center);
                txv_button_center.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
                txv_button_center.setGravity(Gravity.CENTER);
                txv_button_center.setTextColor(Color.parseColor("#ffffff"));
                txv_button_center.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                txv_button_center.setText(this._ButtonCenter.Text);

                flo_button_center.addView(txv_button_center);
                llo_buttons.addView(flo_button_center);
            }
            else if (_ButtonLeft != null &&
                    _ButtonRight != null) {
                //If no center button, then provide a left and right button
                
                
                //Left Button
                //--------------------------------------------------------------------------
                LinearLayout.LayoutParams llp_flo_button_left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Left and right both weigh 1, so each gets half the row.
                llp_flo_button_left.weight = 1;
                llp_flo_button_left.leftMargin = CommonBase.DisplayPixel(10);
                llp_flo_button_left.rightMargin = CommonBase.DisplayPixel(10);

                //Create the Button
                FrameLayout flo_button_left = new FrameLayout(this._Context);

                //Assign a reference to the button being pressed
                flo_button_left.setTag(this._ButtonLeft);

                //Button Click Listener
                flo_button_left.setOnClickListener(this._OnButtonListener);

                //Assign the button layout params
                flo_button_left.setLayoutParams(llp_flo_button_left);

                //Background color
                flo_button_left.setBackgroundResource(R.drawable.button_light);

                //Create the button text layout
                FrameLayout.LayoutParams llp_txv_button_left = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp_txv_button_left.gravity = Gravity.CENTER;

                TTFTextView txv_button_left = new TTFTextView(this._Context);
                txv_button_left.setLayoutParams(llp_txv_button_left);
                txv_button_left.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
                txv_button_left.setGravity(Gravity.CENTER);
                txv_button_left.setTextColor(Color.parseColor("#ffffff"));
                txv_button_left.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                txv_button_left.setText(this._ButtonLeft.Text);

                flo_button_left.addView(txv_button_left);
                llo_buttons.addView(flo_button_left);
            
                //Right Button
                //--------------------------------------------------------------------------

                LinearLayout.LayoutParams llp_flo_button_right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Same size rules as the left button. The right button differs only in using the
                // button_default background.
                llp_flo_button_right.weight = 1;
                llp_flo_button_right.leftMargin = CommonBase.DisplayPixel(10);
                llp_flo_button_right.rightMargin = CommonBase.DisplayPixel(10);

                //Create the Button
                FrameLayout flo_button_right = new FrameLayout(this._Context);

                //Assign a reference to the button being pressed
                flo_button_right.setTag(this._ButtonRight);

                //Button Click Listener
                flo_button_right.setOnClickListener(this._OnButtonListener);

                //Assign the button layout params
                flo_button_right.setLayoutParams(llp_flo_button_right);

                //Background color
                flo_button_right.setBackgroundResource(R.drawable.button_default);

                //Create the button text layout
                FrameLayout.LayoutParams llp_txv_button_right = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp_txv_button_right.gravity = Gravity.CENTER;

                TTFTextView txv_button_right = new TTFTextView(this._Context);
                txv_button_right.setLayoutParams(llp_txv_button_right);
                txv_button_right.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
                txv_button_right.setGravity(Gravity.CENTER);
                txv_button_right.setTextColor(Color.parseColor("#ffffff"));
                txv_button_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                txv_button_right.setText(this._ButtonRight.Text);

                flo_button_right.addView(txv_button_right);
                llo_buttons.addView(flo_button_right);
                
            }
            
            // The dialog is shown before the timer starts, so the delay counts from when it is on
            // screen.
            this._DialogInstance.show();

            //Check to see if the dialog is to auto close
            if (this._AutoClose != null) {
                // The timer runs on its own thread, so Show returns at once. The dialog is
                // dismissed after _AutoClose milliseconds whether or not a button was pressed.
                CloseThread my_thread = new CloseThread(this);
                my_thread.start();
            }
            
        }
        catch(Exception e) {
            
            //Write the error to the error log
            CommonBase.DebugLog("CommonDialog", e);
        }
    }
    
    
    //Class used for auto close of dialog
    //--------------------------------------------------------------------------
    private class CloseThread extends Thread {

        /**
         * The owning CommonDialog. Its _DialogInstance is read only after the sleep, so a later
         * Show call changes which dialog gets closed.
         */
        private CommonDialog dialog;

        public CloseThread(CommonDialog class_dialog) {

            dialog = class_dialog;
        }

        @Override
        public void run() {

            // If the sleep is interrupted or dismiss fails, the error is logged and the dialog
            // stays open.
            try {
                
                //Wait for the auto close period
                sleep(_AutoClose.intValue());

                //Close the dialog
                dialog._DialogInstance.dismiss();
            }
            catch (Exception e) {
                //Write the error to the error log
                CommonBase.DebugLog("CommonDialog", e);
            }
        }
    }
}
