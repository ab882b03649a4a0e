/*
 * Turns an EditText into a numeric password field limited to six characters. After every edit a
 * TextWatcher checks the length and, when it is exactly six, passes the text to the listener.
 * Deleting the sixth digit and typing it again calls the listener a second time. PartsTest shows
 * the password popup handing on six typed digits and calling nothing after five.
 */
package com.evvovex.password;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 6位支付密码输入框, 输满6位后回调 onSurePay
 */
public class GridPasswordView extends EditText {

	private static final int PASSWORD_LENGTH = 6;

	/**
	 * Stays null until setListener is called; reaching six digits with no listener does nothing.
	 */
	private OnPayListener listener = null;

	public GridPasswordView(Context context) {
		this(context, null);
	}

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// The length filter drops characters beyond six. The text therefore never grows past six,
		// which is why the equality check in afterTextChanged is enough.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_LENGTH) });
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This runs after each change, including deletions, so it reacts only when the
				// length is exactly six.
				if (s.length() == PASSWORD_LENGTH && listener != null) {
					listener.onSurePay(s.toString());
				}
			}
		});
	}

	public void setListener(OnPayListener listener) {
		this.listener = listener;
	}

	public interface OnPayListener {
		/**
		 * 输满6位密码后回调
		 */
		public void onSurePay(String password);
	}
}
