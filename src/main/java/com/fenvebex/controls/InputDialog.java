/*
 * Shows a dialog built from the inputdialog layout, with a header, a text box whose hint shows the
 * message, and a row of buttons that Show() creates from the CommonDialogButton values set
 * beforehand. Every button goes through one shared click listener, which passes the dialog, the
 * tapped button's CommonDialogButton (read from the view tag) and the typed text to the caller's
 * ButtonListener. Constructor and setter values must be in place before Show(), because Show()
 * reads them to build a new Dialog each time. When an auto-close delay is given, a background
 * thread dismisses the shown dialog after that many milliseconds.
 */
package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class InputDialog 
{
	public static interface ButtonListener
	{
		void onClicked(Dialog dialog, CommonDialogButton buttonType, String userText);
	}
	
	private Context _Context = null;
	private Dialog _DialogInstance = null;
	private String _HeaderText = null;
	private String _Message = null;
	private CommonDialogButton _ButtonLeft = null;
	private CommonDialogButton _ButtonRight = null;
	private CommonDialogButton _ButtonCenter = null;
	/**
	 * Auto-close delay in milliseconds, handed to Thread.sleep; null means the dialog stays open
	 * until a button or the code closes it.
	 */
	private Integer _AutoClose = null;

	/**
	 * Not read anywhere in this class; callers can attach their own object here.
	 */
	public Object TagObject = null;
	
	private InputDialog.ButtonListener _ButtonListener = null;
	
	/**
	 * Every generated button uses this one listener and is told apart by the CommonDialogButton
	 * stored as its tag.
	 */
	private View.OnClickListener _OnButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				if(_ButtonListener == null)
				{
					// With no ButtonListener set, a tap on any button just closes the dialog.
					_DialogInstance.dismiss();
				}
				else
				{
					// The text is read at click time, and the dialog stays open unless the
					// listener itself calls dismiss on the Dialog it receives.
					EditText etx_input = (EditText)_DialogInstance.findViewById(R.id.etx_input);
					_ButtonListener.onClicked(_DialogInstance, (CommonDialogButton)v.getTag(), etx_input.getText().toString());
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("CommonDialog", ex);
			}
		}
	};
	
	public InputDialog(Context context)
	{
		_Context = context;
	}
	
	public InputDialog(Context context, String header, String message)
	{
		_Context = context;
		_HeaderText = header;
		_Message = message;
	}
	
	public InputDialog(Context context, String header, String message, Integer autoCloseAfter)
	{
		_Context = context;
		_HeaderText = header;
		_Message = message;
		_AutoClose = autoCloseAfter;
	}
	
	public void setOnButtonListener(InputDialog.ButtonListener listener)
	{
		_ButtonListener = listener;
	}
	
	/**
	 * Show() gives the center button priority, and it needs both left and right to draw a
	 * two-button row.
	 */
	public void SetButtons(CommonDialogButton left, CommonDialogButton right, CommonDialogButton center)
	{
		_ButtonLeft = left;
		_ButtonRight = right;
		_ButtonCenter = center;
	}
	
	public void Show()
	{
		try
		{
			// A fresh Dialog is built on every call, so _DialogInstance and the click handler
			// always refer to the most recently shown one.
			_DialogInstance = new Dialog(_Context);
			_DialogInstance.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_DialogInstance.setContentView(R.layout.inputdialog);
			// A transparent window background leaves only the layout's own drawables visible
			// around the content.
			_DialogInstance.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
			LinearLayout llo_header = (LinearLayout)_DialogInstance.findViewById(R.id.llo_header);
			
			TextView txv_header_text = (TextView)_DialogInstance.findViewById(R.id.txv_header_text);
			txv_header_text.setText(_HeaderText);
			
			EditText etx_input = (EditText)_DialogInstance.findViewById(R.id.etx_input);
			etx_input.setHint(_Message);
			// The box is emptied on every Show, so text typed earlier is never carried over.
			etx_input.setText("");
			
			LinearLayout llo_buttons = (LinearLayout)_DialogInstance.findViewById(R.id.llo_buttons);
			// Removes anything the layout puts in the button row before the generated buttons are
			// added.
			llo_buttons.removeAllViews();
			
			if(_ButtonCenter != null)
			{
				// Zero width plus a weight makes the single center button take the whole row
				// width, minus its 10-unit side margins.
				LinearLayout.LayoutParams llp_flo_button_center = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);			
				llp_flo_button_center.weight = 2;
				llp_flo_button_center.leftMargin = CommonBase.DisplayPixel(10);
				llp_flo_button_center.rightMargin = CommonBase.DisplayPixel(10);
				
				FrameLayout flo_button_center = new FrameLayout(_Context);
				flo_button_center.setTag(_ButtonCenter);
				flo_button_center.setOnClickListener(_OnButtonListener);
				flo_button_center.setLayoutParams(llp_flo_button_center);
				flo_button_center.setBackgroundResource(R.drawable.button_light);
				
				FrameLayout.LayoutParams llp_txv_button_center = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The two flags use separate bits, so their sum equals Gravity.CENTER.
				llp_txv_button_center.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL;
				
				TTFTextView txv_button_center = new TTFTextView(_Context);
				txv_button_center.setLayoutParams(llp_txv_button_center);
				txv_button_center.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
				txv_button_center.setGravity(Gravity.CENTER);
				txv_button_center.setTextColor(Color.parseColor("#ffffff"));
				txv_button_center.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txv_button_center.setText(_ButtonCenter.Text);
				
				flo_button_center.addView(txv_button_center);
				llo_buttons.addView(flo_button_center);
			}
			else if(_ButtonLeft != null && _ButtonRight != null)
			{
				// Left and right both have weight 1, so they split the row evenly.
				LinearLayout.LayoutParams llp_flo_button_left = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);			
				llp_flo_button_left.weight = 1;
				llp_flo_button_left.leftMargin = CommonBase.DisplayPixel(10);
				llp_flo_button_left.rightMargin = CommonBase.DisplayPixel(10);
				
				FrameLayout flo_button_left = new FrameLayout(_Context);
				flo_button_left.setTag(_ButtonLeft);
				flo_button_left.setOnClickListener(_OnButtonListener);
				flo_button_left.setLayoutParams(llp_flo_button_left);
				flo_button_left.setBackgroundResource(R.drawable.button_light);
				
				FrameLayout.LayoutParams llp_txv_button_left = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_txv_button_left.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL;
				
				TTFTextView txv_button_left = new TTFTextView(_Context);
				txv_button_left.setLayoutParams(llp_txv_button_left);
				txv_button_left.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
				txv_button_left.setGravity(Gravity.CENTER);
				txv_button_left.setTextColor(Color.parseColor("#ffffff"));
				txv_button_left.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txv_button_left.setText(_ButtonLeft.Text);
				
				flo_button_left.addView(txv_button_left);
				llo_buttons.addView(flo_button_left);
				
				LinearLayout.LayoutParams llp_flo_button_right = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);			
				llp_flo_button_right.weight = 1;
				llp_flo_button_right.leftMargin = CommonBase.DisplayPixel(10);
				llp_flo_button_right.rightMargin = CommonBase.DisplayPixel(10);
				
				FrameLayout flo_button_right = new FrameLayout(_Context);
				flo_button_right.setTag(_ButtonRight);
				flo_button_right.setOnClickListener(_OnButtonListener);
				flo_button_right.setLayoutParams(llp_flo_button_right);
				// The right button uses button_default while the left uses button_light, so the
				// two look different.
				flo_button_right.setBackgroundResource(R.drawable.button_default);
				
				FrameLayout.LayoutParams llp_txv_button_right = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				llp_txv_button_right.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL;
				
				TTFTextView txv_button_right = new TTFTextView(_Context);
				txv_button_right.setLayoutParams(llp_txv_button_right);
				txv_button_right.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
				txv_button_right.setGravity(Gravity.CENTER);
				txv_button_right.setTextColor(Color.parseColor("#ffffff"));
				txv_button_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				txv_button_right.setText(_ButtonRight.Text);
								
				flo_button_right.addView(txv_button_right);
				llo_buttons.addView(flo_button_right);
			}
			
			_DialogInstance.show();
			
			if(_AutoClose != null)
			{
				// Started after show() so that the thread captures the dialog that is now on
				// screen.
				new CloseThread(this).start();
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("CommonDialog", ex);
		}
	}
	
	/**
	 * Keeps the Dialog that existed when the thread was created, so a later Show() that replaces
	 * _DialogInstance does not change which dialog this thread closes.
	 */
	private class CloseThread extends Thread
	{
		private InputDialog dialog = null;
		private Dialog target = null;
		
		public CloseThread(InputDialog outer)
		{
			dialog = outer;
			target = outer._DialogInstance;
		}
		
		@Override
		public void run()
		{
			try
			{				
				// Reads the outer _AutoClose when the thread runs, and waits that many
				// milliseconds, for example 3000 for three seconds.
				sleep(_AutoClose);
				
				target.dismiss();
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("CommonDialog", ex);
			}
		}
	}
}
