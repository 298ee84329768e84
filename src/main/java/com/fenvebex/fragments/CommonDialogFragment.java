/*
 * Shows a modal dialog with a header text, an optional icon, a message and one of three button
 * rows: a No/Yes pair, a single OK button built in code, or none. The constructors only fill
 * fields, and onCreateView reads them to build the view. Clicks call the matching ButtonListener,
 * or dismiss the dialog when none is set. When the auto-close delay is positive, each show call
 * first starts a thread that sleeps for that delay and then dismisses the dialog. onCreate
 * dismisses any instance rebuilt from saved state.
 */
package com.fenvebex.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

public class CommonDialogFragment extends DialogFragment {
	/**
	 * Key under which onSaveInstanceState stores mCurrentPosition.
	 */
	static final String ARG_POSITION = "position";
	int mCurrentPosition = -1;
	
	/**
	 * Leaves every field at its default: empty header and message, no icon, No/Yes buttons shown,
	 * no auto-close.
	 */
	public CommonDialogFragment() {}

	/**
	 * Set in onCreateView; HideButtons reads it, so it stays null until the view exists.
	 */
	private View _View = null;
	private String _HeaderText = "";
	/**
	 * A drawable resource id; 0 means no icon, and onCreateView then hides the icon view.
	 */
	private int _HeaderIcon = 0;
	private String _Message = "";
	/**
	 * This flag is checked before _ButtonOkVisible, so the OK button appears only when it is false
	 * and _ButtonOkVisible is true.
	 */
	private boolean _ButtonsVisible = true;
	private boolean _ButtonOkVisible = false;
	/**
	 * Delay in milliseconds, passed to Thread.sleep; 0 or any negative value turns auto-close off.
	 */
	private int _AutoClose = 0;
	public Object TagObject = null;
	
	/**
	 * While a listener is null, its button simply dismisses the dialog.
	 */
	private ButtonListener _ListenerNo = null;
	private ButtonListener _ListenerYes = null;
	private ButtonListener _ListenerOk = null;

	/**
	 * These values and the listeners are held only in fields, not in the arguments Bundle, so an
	 * instance that the system rebuilds through the no-argument constructor closes itself.
	 */
	public CommonDialogFragment(String HeaderText, int HeaderIcon, String Message) {
		_HeaderText = HeaderText;
		_HeaderIcon = HeaderIcon;
		_Message = Message;	
	}
	
	/**
	 * With ButtonsVisible false and no OK flag, the whole button row is hidden.
	 */
	public CommonDialogFragment(String HeaderText, int HeaderIcon, String Message, boolean ButtonsVisible) {
		_HeaderText = HeaderText;
		_HeaderIcon = HeaderIcon;
		_Message = Message;
		_ButtonsVisible = ButtonsVisible;
	}

	/**
	 * For example, AutoClose 3000 dismisses the dialog about three seconds after show is called.
	 */
	public CommonDialogFragment(String HeaderText, int HeaderIcon, String Message, boolean ButtonsVisible, int AutoClose) {
		_HeaderText = HeaderText;
		_HeaderIcon = HeaderIcon;
		_Message = Message;
		_ButtonsVisible = ButtonsVisible;
		_AutoClose = AutoClose;
	}
	
	/**
	 * ButtonOkVisible only has an effect when ButtonsVisible is false.
	 */
	public CommonDialogFragment(String HeaderText, int HeaderIcon, String Message, boolean ButtonsVisible, boolean ButtonOkVisible, int AutoClose) {
		_HeaderText = HeaderText;
		_HeaderIcon = HeaderIcon;
		_Message = Message;
		_ButtonsVisible = ButtonsVisible;
		_ButtonOkVisible = ButtonOkVisible;
		_AutoClose = AutoClose;
	}
	
	/**
	 * Setting a listener replaces the button's default dismiss, so the handler must dismiss the
	 * passed dialog itself if it should close.
	 */
	public interface ButtonListener {
		public void onClicked(DialogFragment dialog);
	}
	
	/**
	 * Listeners are read when a button is clicked, so they can be set or replaced after show; null
	 * restores the default dismiss.
	 */
	public void setOnButtonNoListener(ButtonListener listener) {
		_ListenerNo = listener;
	}
	
	public void setOnButtonYesListener(ButtonListener listener) {
		_ListenerYes = listener;
	}

	public void setOnButtonOkListener(ButtonListener listener) {
		_ListenerOk = listener;
	}
	
	/**
	 * The timer starts before the fragment is shown, so the delay counts from this call, not from
	 * when the dialog appears.
	 */
	public void show(FragmentManager manager, String tag) {
		if (_AutoClose > 0) {
			new CloseThread(this).start();
		}
		super.show(manager, tag);
	}

	/**
	 * Same auto-close handling; returns the value from the superclass show.
	 */
	public int show(FragmentTransaction transaction, String tag) {
		if (_AutoClose > 0) {
			new CloseThread(this).start();
		}
		return super.show(transaction, tag);
	}
	
	/**
	 * A new thread is started on every show call, and it reads _AutoClose from the outer dialog
	 * when it runs.
	 */
	private class CloseThread extends Thread {
		private CommonDialogFragment dialog;

		public CloseThread(CommonDialogFragment dialog) {
			this.dialog = dialog;
		}

		/**
		 * Any exception from sleep or dismiss is logged and swallowed, so the thread ends quietly.
		 * The dismiss allows state loss, so a delay that ends while the screen is paused still
		 * closes the dialog.
		 */
		public void run() {
			try {
				// sleep is the static Thread.sleep, so it pauses this background thread and not
				// the UI.
				this.sleep(_AutoClose);
				dialog.dismissAllowingStateLoss();
			} catch (Exception e) {
				CommonBase.DebugLog("CommonDialogFragment", e);
			}
		}

	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _View = inflater.inflate(R.layout.commondialog, container, true);

        // The feature request has to come before the dialog's content is set, which DialogFragment
        // does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The layout's text views must be TTFTextView instances, or these casts throw.
        TextView txv_header_text = (TTFTextView)_View.findViewById(R.id.txv_header_text);
        txv_header_text.setText(_HeaderText);
        
        ImageView imv_header_icon = (ImageView)_View.findViewById(R.id.imv_header_icon);
        // GONE removes the icon's space as well, so the header text takes the full width.
        if (_HeaderIcon == 0) {
            imv_header_icon.setVisibility(View.GONE);
        } else {
            imv_header_icon.setImageResource(_HeaderIcon);
        }
        
        TextView txv_message = (TTFTextView)_View.findViewById(R.id.txv_message);
        txv_message.setText(_Message);
        
        if (_ButtonsVisible == true) {
            FrameLayout flo_button_no = (FrameLayout)_View.findViewById(R.id.flo_button_no);
            flo_button_no.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a listener is set, this click does not dismiss; the listener decides.
                    if (_ListenerNo	 != null) {
                    	_ListenerNo.onClicked(CommonDialogFragment.this);	
                    } else {
                    	dismiss();
                    }
                }
            });
            
            FrameLayout flo_button_yes = (FrameLayout)_View.findViewById(R.id.flo_button_yes);
            flo_button_yes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_ListenerYes != null) {
                    	_ListenerYes.onClicked(CommonDialogFragment.this);
                    } else {
                    	dismiss();
                    }    
                }
            });
        } else if (_ButtonOkVisible == true) {
            LinearLayout llo_buttons = (LinearLayout)_View.findViewById(R.id.llo_buttons);
            // The layout's No/Yes buttons are removed and replaced by one OK button built below.
            llo_buttons.removeAllViews();
            
            // Width 0 with weight 2 lets the weight decide the width inside the row.
            LinearLayout.LayoutParams llp_flo_button_center = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            llp_flo_button_center.weight = 2;
            llp_flo_button_center.leftMargin = CommonBase.DisplayPixel(10);
            llp_flo_button_center.rightMargin = CommonBase.DisplayPixel(10);
            
            FrameLayout flo_button_center = new FrameLayout(_View.getContext());
            flo_button_center.setLayoutParams(llp_flo_button_center);
            flo_button_center.setBackgroundResource(R.drawable.button_light);
            flo_button_center.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_ListenerOk != null) {
                    	_ListenerOk.onClicked(CommonDialogFragment.this);	
                    } else {
                    	dismiss();
                    }
                }
            });
                        
            // FrameLayout parameters, so the gravity centres the label inside its frame.
            LayoutParams llp_txv_button_center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp_txv_button_center.gravity = Gravity.CENTER;
            
            TTFTextView txv_button_center = new TTFTextView(_View.getContext());
            txv_button_center.setLayoutParams(llp_txv_button_center);
            txv_button_center.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
            txv_button_center.setGravity(Gravity.CENTER);
            txv_button_center.setTextColor(Color.parseColor("#ffffff"));
            // Text size is in sp, so it follows the user's font scale.
            txv_button_center.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            txv_button_center.setText(getResources().getString(R.string.ok));
            
            flo_button_center.addView(txv_button_center);
            llo_buttons.addView(flo_button_center);
            
        } else {
            // Neither flag is set, so the button row is hidden entirely.
            LinearLayout llo_buttons = (LinearLayout)_View.findViewById(R.id.llo_buttons);
            llo_buttons.setVisibility(View.GONE);
        }
                
        return _View;
    }

    /**
     * Works only after onCreateView; before that _View is null and this throws a
     * NullPointerException.
     */
    public void HideButtons() {
        LinearLayout llo_buttons = (LinearLayout)_View.findViewById(R.id.llo_buttons);
        llo_buttons.setVisibility(View.GONE);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Behaves like a No click, except that dismiss follows even when a listener is set; exceptions
     * from either call are logged.
     */
    private void finish() {
    	try {
	        if (_ListenerNo != null) {
	        	_ListenerNo.onClicked(CommonDialogFragment.this);	
	        }            	
            dismiss();        		
    	} catch (Exception e) {
    		CommonBase.DebugLog("CommonDialogFragment", e);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate dismisses a restored instance rather than reading this value back.
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }
}
