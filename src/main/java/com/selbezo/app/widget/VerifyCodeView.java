/*
 * A four-character code entry built from a hidden-cursor EditText that receives the typing and
 * four TextViews that show the collected characters. Each text change is appended to codeBuffer up
 * to the free slots, the EditText is emptied at once, and the slots are redrawn. When the buffer
 * reaches four characters, the OnCodeCompleteListener receives the code. A delete key press goes
 * through deleteLast, and clear empties the buffer and all the slots.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

public class VerifyCodeView extends RelativeLayout {

	private TextView[] codeViews;

	/**
	 * Starts at the slot count, 4, before any input, and otherwise follows the buffer length.
	 */
	private int cursorIndex;

	private EditText mEditText;
	
	private String editContent;
	/**
	 * Holds the characters entered so far and never grows past the four slots.
	 */
	private StringBuffer codeBuffer = new StringBuffer();
	private OnCodeCompleteListener inputListener;

	public VerifyCodeView(Context context) {
		this(context, null);
	}

	public VerifyCodeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		codeViews = new TextView[4];
		cursorIndex = codeViews.length;
		inflate(context, R.layout.veryfy_code_view, this);

		mEditText = (EditText) findViewById(R.id.edittext);
		codeViews[0] = (TextView) findViewById(R.id.code_txt1);
		codeViews[1] = (TextView) findViewById(R.id.code_txt2);
		codeViews[2] = (TextView) findViewById(R.id.code_txt3);
		codeViews[3] = (TextView) findViewById(R.id.code_txt4);
		initListeners();
	}

	private void initListeners() {
		mEditText.setCursorVisible(false);

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Skips the empty text that the setText("") calls below produce when they re-enter
				// this watcher.
				if (!s.toString().equals("")) {
					/* 如果已经输入4个了 */
					if (codeBuffer.length() > 3) {
						mEditText.setText("");
						return;
					} else {
						// Multi-character input is cut to the free slots. For example, with 3
						// characters held and "78" typed, min(2, 1) = 1 appends only "7".
						codeBuffer.append(s, 0, Math.min(s.length(), codeViews.length - codeBuffer.length()));
						mEditText.setText("");
						/* 每输入一个，那么光标就向右移动一步 */
						cursorIndex = codeBuffer.length();
						editContent = codeBuffer.toString();
						// Fires each time a change brings the buffer to exactly four characters.
						if (codeBuffer.length() == 4 && inputListener != null) {
							inputListener.onComplete(editContent);
						}
						for (int i = 0; i < codeBuffer.length(); i++) {
							codeViews[i].setText(String.valueOf(editContent.charAt(i)));
						}
					}
				}
			}
		});
		
		mEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Handling only ACTION_DOWN means one press deletes one character; the matching
				// key-up is not consumed.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					deleteLast();
					return true;
				}
				return false;
			}
		});
	}
	
	/*删除最后一个*/
	public boolean deleteLast() {
		// With cursorIndex at 0, this only resets cursorIndex to the slot count and returns true;
		// every other path returns false.
		if (cursorIndex == 0) {
			cursorIndex = codeViews.length;
			return true;
		}
		if (codeBuffer.length() > 0) {
			// Removes the character before cursorIndex and blanks the slot that held it. For
			// example, "123" with cursorIndex 3 becomes "12" and slot 2 is cleared.
			codeBuffer.delete(cursorIndex - 1, cursorIndex);
			cursorIndex--;
			editContent = codeBuffer.toString();
			codeViews[codeBuffer.length()].setText("");
		}
		return false;
	}
	
	/*清空*/
	public void clear() {
		codeBuffer.delete(0, codeBuffer.length());
		editContent = codeBuffer.toString();
		for (int i = 0; i < codeViews.length; i++) {
			codeViews[i].setText("");
		}
	}
	
	/**
	 * Returns null until the first character is entered or clear is called.
	 */
	public String getEditContent() {
		return editContent;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
	public void setInputListener(OnCodeCompleteListener listener) {
		this.inputListener = listener;
	}

	public interface OnCodeCompleteListener {
		public void onComplete(String content);
	}

}
