package com.fenvebex.controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvebex.common.CommonBase;

/**
 * Number picker: a "+" button above a number box and a "-" button below it. The buttons step the
 * value by one within the range; the box also takes a typed number, which getDisplayValue reads
 * and holds to the range.
 */
public class NumberPicker extends LinearLayout {
	private int _Current = 0;
	private int _Min = 0;
	private int _Max = Integer.MAX_VALUE;
	private EditText _EditText = null;

	public NumberPicker(Context context) {
		super(context);
		Init(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	private void Init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		Button btnIncrement = new Button(context);
		btnIncrement.setText("+");
		btnIncrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int value = getDisplayValue();
				setCurrent(value < _Max ? value + 1 : value);
			}
		});

		_EditText = new EditText(context);
		_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		_EditText.setGravity(Gravity.CENTER);
		_EditText.setSingleLine(true);

		Button btnDecrement = new Button(context);
		btnDecrement.setText("-");
		btnDecrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int value = getDisplayValue();
				setCurrent(value > _Min ? value - 1 : value);
			}
		});

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(btnIncrement, lp);
		addView(_EditText, lp);
		addView(btnDecrement, lp);

		UpdateView();
	}

	public void setRange(int min, int max) {
		_Min = min;
		_Max = max;
		setCurrent(_Current);
	}

	public void setCurrent(int current) {
		_Current = Math.max(_Min, Math.min(_Max, current));
		UpdateView();
	}

	/**
	 * The number in the box, held to the range; the last set value if the box holds no number.
	 */
	public int getDisplayValue() {
		try {
			String text = _EditText.getText().toString().trim();
			if (text.length() > 0) {
				_Current = Math.max(_Min, Math.min(_Max, Integer.parseInt(text)));
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NumberPicker", e);
		}
		UpdateView();
		return _Current;
	}

	public EditText getEditTextBox() {
		return _EditText;
	}

	private void UpdateView() {
		_EditText.setText(String.valueOf(_Current));
		_EditText.setSelection(_EditText.getText().length());
	}
}
