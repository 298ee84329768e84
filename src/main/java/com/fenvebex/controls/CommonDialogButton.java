/*
 * Holds a dialog button's type, position and label. CommonDialog shows the Text as the label and
 * sets the whole object as the button view's tag, so its click listener reports which one was
 * pressed. Both constructors fill Text from string resources based on the type. The second
 * constructor uses a given label instead whenever it is not null.
 */
package com.fenvebex.controls;

import android.content.Context;

import com.fenvebex.views.R;

public class CommonDialogButton {

    /**
     * NEVER and NONE get no default label from either constructor. PRIME gets one only from the
     * first constructor.
     */
    public enum DialogButton {
        YES,
        NO,
        OKAY,
        CANCEL,
        RATE,
        NEVER,
        PRIME,
        NONE;
    };

    public enum DialogButtonPosition {
        LEFT,
        RIGHT,
        CENTER,
        NONE;
    };
    
    //Store the context
    //----------------------------------------------------------------------
    public Context _Context = null;

    //Public properties
    //----------------------------------------------------------------------
    public DialogButton Type = DialogButton.NONE;
    public DialogButtonPosition Position = DialogButtonPosition.NONE;
    public String Text = null;

    /**
     * Text is looked up through the context's resources for each labelled type, so context must be
     * non-null for those types. For NEVER or NONE the context is not touched and Text stays null.
     */
    public CommonDialogButton(Context context, DialogButton type, DialogButtonPosition position) {

        //Store the context
        this._Context = context;

        this.Position = position;
        this.Type = type;

        if (this.Type == DialogButton.YES) {
            Text = this._Context.getResources().getString(R.string.yes);        
        }
        else if (this.Type == DialogButton.NO) {
            Text = this._Context.getResources().getString(R.string.no);    
        }
        else if (this.Type == DialogButton.NO) {
            Text = this._Context.getResources().getString(R.string.no);    
        }
        else if (this.Type == DialogButton.CANCEL) {
            Text = this._Context.getResources().getString(R.string.cancel);    
        }
        else if (this.Type == DialogButton.OKAY) {
            Text = this._Context.getResources().getString(R.string.ok);    
        }
        else if (this.Type == DialogButton.RATE) {
            Text = this._Context.getResources().getString(R.string.setting_about_rate);
        }
        else if (this.Type == DialogButton.PRIME) {
            Text = this._Context.getResources().getString(R.string.alert_prime_footer);
        }
    }

    /**
     * A non-null text overrides the type's default. For example, OKAY with "Got it" keeps "Got
     * it", while OKAY with null loads R.string.ok.
     */
    public CommonDialogButton(Context context, DialogButton type, DialogButtonPosition position, String text) {

        this._Context = context;

        // Set first, then replaced below only when text is null and the type has a default label.
        this.Text = text;
        this.Position = position;
        this.Type = type;

        if (text == null) {
            if (this.Type == DialogButton.YES) {
                Text = this._Context.getResources().getString(R.string.yes);        
            }
            else if (this.Type == DialogButton.NO) {
                Text = this._Context.getResources().getString(R.string.no);    
            }
            else if (this.Type == DialogButton.CANCEL) {
                Text = this._Context.getResources().getString(R.string.cancel);    
            }
            else if (this.Type == DialogButton.OKAY) {
                Text = this._Context.getResources().getString(R.string.ok);    
            }
            else if (this.Type == DialogButton.RATE) {
                Text = this._Context.getResources().getString(R.string.setting_about_rate);
            }
        }
        else {
           Text = text;
        }

    }
        
}
