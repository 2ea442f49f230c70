/*
 * Turns calculator key presses into edits of a display EditText, keeping the expression validated,
 * comma-grouped and colored. Most key handlers first call replaceInput, which turns a shown result
 * into the start of new input; they then edit the text and usually finish with CheckInput and
 * insertComma, and every inserted piece is styled by changeColor. onEnter drops any old result
 * line, closes open parentheses, evaluates the expression through evaluate and CExpression, and
 * formats the double with doubleToString. setResult then appends "\n=" and the result, and on
 * success the result is stored in History and in Cmyfunc. Shared state across calls includes
 * mEnterEnd (a result is showing), mPaste, frontText, errorCursor and the reused builder behind
 * getTextBuilder.
 */
package com.sec.android.app.calculator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class EventHandler {

	/**
	 * One instance is shared: evaluate throws the value returned by its set call, so each failure
	 * overwrites the fields left by the one before.
	 */
	private SyntaxException exception = new SyntaxException();
	private EditText mDisplay;
	private EditText mHistoryScreen;
	private History mHistory;
	private boolean mIsError = false;
	private boolean mCursorState = false;
	private boolean isSelecting = false;
	private boolean isLongClick = false;
	/**
	 * Set true by onEnter only after a successful evaluation. While it is true, onEnter calls
	 * reCalculation, and a single-digit insert or onDecimal clears the display first.
	 */
	public boolean mEnterEnd = false;
	/**
	 * When true, checkError skips trimming earlier expression lines; CheckInput sets it back to
	 * false.
	 */
	public boolean mPaste = false;
	/**
	 * While true, each pass of the handler's message 0 loop deletes one more step.
	 */
	public boolean delst = false;
	/**
	 * Set by clearResult to the expression left after removing a result line; setResult restores
	 * it to the display for three specific error ids.
	 */
	private String frontText = "";
	/**
	 * One past the position a SyntaxException reports, or a length-based fallback when none
	 * applies.
	 */
	public int errorCursor = 0;
	/**
	 * Function prefixes that onBackspace deletes as a whole when the display ends with one. Order
	 * matters, because the first match stops the search.
	 */
	private String check[] = { "sin(", "cos(", "tan(", "ln(", "abs(", "log(",
			"^(", "\u221A(" };
	private Context mContext;
	private Typeface mType;
	/**
	 * Set just before setResult sends a delete key for one specific error id.
	 */
	public boolean mSetErrorParen = false;
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each message 0 deletes once and queues another message 0, so deletion repeats on
			// every looper pass. Checking delst before deleting is the only thing that ends the
			// chain.
			if (msg.what == 0) {
				if (delst) {
					onBackspace();
					handler.sendEmptyMessage(0);
				}
			}
		}

	};

	EventHandler(Context context, EditText display, EditText hisscreen,
			History history) {
		mContext = context;
		mDisplay = display;
		mHistoryScreen = hisscreen;
		mHistory = history;
		// Copied once at construction; changeColor attaches it as a span to every character it
		// does not treat as a plain digit.
		mType = Calculator.mType;
	}

	public boolean getmCursorState() {
		return mCursorState;
	}

	public void setmCursorState(boolean mCursorState) {
		this.mCursorState = mCursorState;
	}

	public void showCursor() {
		mDisplay.setCursorVisible(true);
		mHistoryScreen.setCursorVisible(true);
		setmCursorState(true);
	}

	public void goneCursor() {
		mDisplay.setCursorVisible(false);
		mHistoryScreen.setCursorVisible(false);
		setmCursorState(false);
	}

	public void setSelecting(boolean isSelecting) {
		this.isSelecting = isSelecting;
	}

	public boolean isSelecting() {
		return isSelecting;
	}

	public boolean isLongClick() {
		return isLongClick;
	}

	public void setLongClick(boolean isLongClick) {
		this.isLongClick = isLongClick;
	}

	public String getFrontText() {
		return frontText;
	}

	public void setFrontText(String frontText) {
		this.frontText = frontText;
	}

	public String getText() {
		return mDisplay.getText().toString();
	}

	/**
	 * Reused by getTextBuilder, which empties and refills it. A builder returned earlier therefore
	 * changes whenever getTextBuilder runs again.
	 */
	private StringBuilder sb = new StringBuilder();

	private void clearSB() {
		int len = sb.length();
		if (len != 0)
			sb.delete(0, len);
	}

	/**
	 * Chooses the history view when the id matches, otherwise the display, and reports whether its
	 * selection covers at least one character.
	 */
	public boolean isMultiSelection(EditText v) {
		EditText mV = null;
		int start, end;
		if (v.getId() == R.id.history)
			mV = mHistoryScreen;
		else
			mV = mDisplay;
		start = getCursor(mV, true);
		end = getCursor(mV, false);
		return start != end;
	}

	public StringBuilder getTextBuilder() {
		clearSB();
		return sb.append(mDisplay.getText());
	}

	public int getTextLength() {
		return mDisplay.getText().length();
	}

	/**
	 * Sends a shift key down or up only when the mode actually changes, so repeated calls send no
	 * duplicate events.
	 */
	public void onShift(View mV, boolean onOff) {
		if (onOff != isSelecting) {
			if (onOff) {
				mV.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_SHIFT_LEFT));
			} else {
				mV.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_SHIFT_LEFT));
				mV.setSelected(false);
			}
			setSelecting(onOff);
		}
	}

	/**
	 * Deletes from the first '=' to the end, also removing a '\n' just before it. Example:
	 * "12+3\n=15" has '=' at 5 and '\n' at 4, so the text becomes "12+3", which is saved as
	 * frontText.
	 */
	public void clearResult() {
		StringBuilder text = getTextBuilder();
		int length = text.length();
		int endCursor = getText().indexOf("=");
		if (endCursor != -1) {
			if (endCursor > 0 && text.charAt(endCursor - 1) == '\n')
				endCursor -= 1;
			mDisplay.getText().delete(endCursor, length);
			setFrontText(mDisplay.getText().toString());
		}
	}

	/**
	 * If checkError reports a result line whose value is kept, the display is replaced by the text
	 * after '=' with newlines removed, so the result becomes the start of new input. Example:
	 * "2+3\n=5" with the cursor at 6 gives equal 4, display "5" and a cursor of 6-5=1. The
	 * selection is kept only when it reaches the end of the text; otherwise the cursor moves to
	 * the end.
	 */
	public void replaceInput() {
		mEnterEnd = false;
		int equal = checkError();
		int start = getCursor(mDisplay, true);
		int end = getCursor(mDisplay, false);
		StringBuilder text = new StringBuilder();
		if (equal != -1) {
			text.append(getTextBuilder().substring(equal + 1).replace("\n", ""));
			mDisplay.setText(changeColor(text));
			start = start - equal - 1 > 0 ? start - equal - 1 : 0;
			end = end - equal - 1 > 0 ? end - equal - 1 : 0;
		}
		int transLen = getTextLength();
		if (start > transLen)
			start = transLen;
		if (end > transLen)
			end = transLen;
		if (start != end && end == transLen) {
			mDisplay.setSelection(start, end);
		} else {
			mDisplay.setSelection(transLen);
		}
	}

	/**
	 * When not pasting and the text holds two or more '=', everything up to the last '\n' before
	 * the final result line is deleted. With a single '=', start stays 0 and nothing is deleted.
	 */
	public int checkError() {
		if (!mPaste) {
			int count = checkCharCount(getTextBuilder(), "=");
			if (count == 0)
				return -1;
			int start = 0;
			if (count <= 1)
				start = 0;
			else
				start = getText().lastIndexOf("=");
			if (start > 0 && getText().charAt(start - 1) == '\n')
				start -= 1;
			int end = getText().substring(0, start).lastIndexOf("\n");
			if (end != -1 && end + 1 <= getTextLength()) {
				mDisplay.getText().delete(0, end + 1);
			}
		}
		// Returns the index of '=' only when the character after it is '-' or one that
		// Cmyfunc.isOnlyDigit accepts. In every other case the result is cleared and -1 is
		// returned.
		int start = getText().indexOf("=");
		switch (start) {
		case -1:
			break;
		default:
			char comparison = 0;
			if (start < getTextLength()) {
				// A '=' at the very end gives 0, which the next test treats as no value.
				comparison = getTextLength() == start + 1 ? 0 : getText()
						.charAt(start + 1);
			}
			if ((Cmyfunc.isOnlyDigit(comparison) || comparison == '-')
					&& comparison != 0) {
			} else {
				clearResult();
				start = -1;
			}
			break;
		}
		return start;
	}

	/**
	 * count holds the index of the last '=' on the current line. The sentinel 999999999, restored
	 * at each '\n', makes the check i > count false, so characters count as result text only after
	 * a '='. Letters in the result are narrowed to 0.85 width. Example for "5-2\n=3": '-' at 1
	 * comes before any '=', so it gets the operator color 0xFF81BEFF, while '3' at 5 follows '='
	 * at 4 and gets the '=' color.
	 */
	public SpannableStringBuilder changeColor(StringBuilder text) {
		SpannableStringBuilder output = new SpannableStringBuilder(text);

		int count = 999999999;
		if (text.length() == 0) {
			output = output.append("");
		} else {
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (!Cmyfunc.isOnlyDigit(ch) || ch == ',') {
					output.setSpan(mType, i, i + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				switch (ch) {
				case '=':
					output.setSpan(new ForegroundColorSpan(0xFFFFCC00), i,
							i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					count = i;
					break;
				case '\n':
					count = 999999999;
					output.setSpan(new ForegroundColorSpan(Color.WHITE), i,
							i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				default:
					if (i > count && Character.isLetter(ch))
						output.setSpan(new ScaleXSpan(0.85f), i, i + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (Cmyfunc.isOpByTwo(ch) && ch != '^') {
						if (ch == '-' && i > count) {
							output.setSpan(new ForegroundColorSpan(0xFFFFCC00),
									i, i + 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							output.setSpan(new ForegroundColorSpan(0xFF81BEFF),
									i, i + 1,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else {
						output.setSpan(
								new ForegroundColorSpan(count > i ? Color.WHITE
										: 0xFFFFCC00), i, i + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					break;
				}
			}
		}
		return output;
	}

	public SpannableStringBuilder changeColor(String text) {
		StringBuilder txt = new StringBuilder(text);
		return changeColor(txt);
	}

	/**
	 * min and max make the result independent of which end of a selection was anchored first.
	 */
	public int getCursor(EditText v, boolean start) {
		int x = v.getSelectionStart();
		int y = v.getSelectionEnd();
		return start ? Math.min(x, y) : Math.max(x, y);
	}

	/**
	 * Every insertion goes at the end of the text: a selection that reaches the end is deleted
	 * while selecting, and otherwise the cursor is moved to the end.
	 */
	public void insert(StringBuilder text) {
		char frontchar = 0;
		// text must be non-empty; charAt(0) throws on an empty builder.
		char checkchar = text.charAt(0);
		mIsError = false;
		boolean runcheck;
		int startCursor = getCursor(mDisplay, true);
		int endCursor = getCursor(mDisplay, false);
		if (isSelecting() && endCursor == getTextLength()
				&& startCursor != endCursor)
			mDisplay.getText().delete(startCursor, endCursor);
		else
			mDisplay.setSelection(mDisplay.getText().length());
		if (text.length() == 1 && Cmyfunc.isOnlyDigit(text.charAt(0)))
			onEnterEnd();
		replaceInput();
		Editable currentText = mDisplay.getText();
		int displaycursor = getCursor(mDisplay, false);
		// '%', '!', "^(2)" and "^(" cannot start an expression, so they are ignored on an empty
		// display.
		if ((currentText.length() == 0 || displaycursor == 0)
				&& (text.toString().equals("%") || text.toString().equals("!")
						|| text.toString().equals("^(2)") || text.toString()
						.equals("^(")))
			return;
		// Commas are not counted, so the limit is 100 characters of expression without grouping.
		// Going over shows the invalid-input message instead of inserting.
		if (originCount(getTextBuilder()) + originCount(text) > 100) {
			setResult(getTextBuilder(), "", R.string.IDS_ERR_INVALID_INPUT);
			return;
		}
		if (Cmyfunc.isOprator(checkchar) && displaycursor == 0
				&& checkchar != '-')
			return;
		if (displaycursor > 0)
			frontchar = currentText.charAt(displaycursor - 1);
		// An operator typed after operators replaces the whole run of operators before the cursor.
		// If Cmyfunc.isOprator accepts both signs, "5×" followed by "÷" scans back to substart 1
		// and becomes "5÷". The run is replaced by nothing when it starts the text (unless the key
		// is '-') or follows '(' (unless the key is '-' or '+').
		if (Cmyfunc.isOprator(frontchar) && Cmyfunc.isOprator(checkchar)) {
			runcheck = false;
			int substart = 0;
			if (Cmyfunc.isOprator(frontchar)) {
				if (runcheck)
					displaycursor++;
				for (int i = displaycursor - 1; i > 0; i--) {
					char sub = mDisplay.getText().charAt(i - 1);
					if (!Cmyfunc.isOprator(sub)) {
						substart = i;
						break;
					}
				}
				boolean checkPart = false;
				if (substart > 0
						&& mDisplay.getText().charAt((substart - 1)) == '(')
					checkPart = true;
				currentText
						.replace(
								substart,
								displaycursor,
								(checkPart && checkchar != '-' && checkchar != '+')
										|| (substart == 0 && checkchar != '-') ? changeColor("")
										: changeColor(text));
			}
		} else if (frontchar == '0' && Cmyfunc.isOnlyDigit(checkchar)) {
			// Scans back through the current number. When it holds only zeros (no '.' and no other
			// digit), the trailing '0' is replaced, so "0" then "5" gives "5"; otherwise the digit
			// is appended, as in "10" then "5" giving "105".
			boolean zeroflag = false;
			for (int i = displaycursor - 1; i >= 0; i--) {
				char ch = currentText.charAt(i);
				if ((!Cmyfunc.isOnlyDigit(ch) && ch != '.') || ch == '\u03C0') {
					break;
				}
				if (ch == '.' || (Cmyfunc.isOnlyDigit(ch) && ch != '0')) {
					zeroflag = true;
					break;
				}
			}
			if (!zeroflag) {
				if (checkchar == 0)
					return;
				currentText.replace(displaycursor - 1, displaycursor,
						changeColor(text));
			} else {
				currentText.insert(displaycursor, changeColor(text));
			}
		} else if ((frontchar == ')' || frontchar == 'e' || frontchar == '!'
				|| frontchar == '%' || frontchar == '\u03C0')
				&& Cmyfunc.isOnlyDigit(checkchar)) {
			// A digit after a closing value such as ')', 'e', '!', '%' or π gets an implicit "×",
			// so "(2)" plus "3" becomes "(2)×3".
			currentText.insert(displaycursor,
					changeColor("\u00D7" + text.toString()));
		} else if ((frontchar == ')' || Cmyfunc.isOnlyDigit(frontchar))) {
			// A function or constant after ')' or a digit also gets "×": "2" plus "sin(" becomes
			// "2×sin(".
			if ((checkchar == 's' || checkchar == 'c' || checkchar == 't'
					|| checkchar == 'l' || checkchar == '\u221A'
					|| checkchar == 'e' || checkchar == '\u03C0')) {
				currentText.insert(displaycursor,
						changeColor("\u00D7" + text.toString()));
			} else {
				currentText.insert(displaycursor, changeColor(text));
			}
		} else if ((frontchar == 'e' || frontchar == '!' || frontchar == '%' || frontchar == '\u03C0')) {
			runcheck = false;
			// Every function or constant key after 'e', '!', '%' or π ends up with runcheck true,
			// including a repeat such as 'e' after 'e', which gives "e×e".
			if ((checkchar == 's' || checkchar == 'c' || checkchar == 't'
					|| checkchar == 'l' || checkchar == '\u221A'
					|| checkchar == 'e' || checkchar == '\u03C0')
					&& frontchar != checkchar) {
				runcheck = true;
			} else if ((checkchar == 'e' || checkchar == '\u03C0')
					&& frontchar == checkchar) {
				runcheck = true;
			}
			currentText.insert(displaycursor,
					runcheck ? changeColor("\u00D7" + text.toString())
							: changeColor(text));
		} else if (frontchar != ')' && !Cmyfunc.isOnlyDigit(frontchar)) {
			// '×' or '÷' directly after '(' is refused.
			if (frontchar == '(' && (checkchar == '\u00D7' || checkchar == '\u00F7'))
				return;
			currentText.insert(displaycursor, changeColor(text));
		}
		// Validation runs before regrouping, and insertComma then reformats the number around the
		// new end cursor.
		CheckInput();
		displaycursor = getCursor(mDisplay, false);
		insertComma(text, displaycursor, displaycursor);
	}

	/**
	 * st is where the run of digits and '.' before the inserted text begins; the method returns
	 * early when no such run precedes it. en is the first '.' at or after end, or the text length.
	 * The range's commas are removed, the range is split at other characters, and each numeric
	 * piece is reformatted by changeNumFomat before the range is replaced.
	 */
	private void insertComma(StringBuilder text, int start, int end) {
		StringBuilder s = getTextBuilder();
		StringBuilder output = new StringBuilder();
		char c, next, front = 0;
		int length = s.length();
		int len = text.length();
		int st = 0, en = 0, substart = 0, restart = 0;

		substart = start - len >= 0 ? start - len : 0;
		for (int i = substart - 1; i >= 0; i--) {
			c = s.charAt(i);
			if (Cmyfunc.isOnlyDigit(c) || c == '.')
				continue;
			st = i + 1;
			if (substart == st)
				return;
			else
				break;
		}
		for (int i = end; i <= length; i++) {
			if (i == length) {
				en = length;
				break;
			}
			c = s.charAt(i);
			if (!Cmyfunc.isOnlyDigit(c) && c == '.') {
				en = i;
				break;
			}
		}
		StringBuilder result = removeSub(s, st, en);
		for (int i = 0; i <= result.length(); i++) {
			if (i == result.length()) {
				output.append(changeNumFomat(result.substring(restart, i)));
				break;
			}
			c = result.charAt(i);
			if (i < result.length() - 1) {
				next = result.charAt(i + 1);
			} else
				next = 0;
			if (Cmyfunc.isOnlyDigit(c) || c == '.') {
			} else if ((c == 'E' && (next == '-' || Cmyfunc.isOnlyDigit(next) || next == '+'))
					|| (front == 'E' && (c == '-' || Cmyfunc.isOnlyDigit(c) || c == '+'))) {
				continue;
			} else {
				output.append(changeNumFomat(result.substring(restart, i)));
				output.append(c);
				restart = i + 1;
			}
			front = c;
		}
		if (output.length() != 0)
			mDisplay.getText().replace(st, en, changeColor(output));
	}

	private void insertComma(String text, int start, int end) {
		StringBuilder s = new StringBuilder(text);
		insertComma(s, start, end);
	}

	public int commaCount(StringBuilder s) {
		return checkCharCount(s, ",");
	}

	/**
	 * Length without commas: "1,234" gives 4.
	 */
	public int originCount(StringBuilder s) {
		return s.toString().length() == 0 ? 0 : s.toString().length()
				- commaCount(s);
	}

	/**
	 * Returns a comma-free copy of [start, end). An empty input returns the same builder, not a
	 * copy.
	 */
	public StringBuilder removeSub(StringBuilder s, int start, int end) {
		StringBuilder sub;
		if (s.length() == 0) {
			sub = s;
		} else {
			sub = new StringBuilder();
			for (int i = start; i < end; i++) {
				if (s.charAt(i) != ',')
					sub.append(s.charAt(i));
			}
		}
		return sub;
	}

	/**
	 * Counts occurrences that do not overlap: "aaa" searched for "aa" counts 1, because the search
	 * resumes after each match.
	 */
	public static int checkCharCount(StringBuilder src, String sub) {
		int count = 0;
		int index = 0;
		if (src.length() == 0) {
			count = 0;
		} else {
			while ((index = src.indexOf(sub, index)) >= 0) {
				count++;
				index += sub.length();
			}
		}
		return count;
	}

	/**
	 * Commas are stripped first. Text containing 'E' is returned as stripped. Otherwise the
	 * leading run of '-' and digit characters is parsed, after any leading '-', as a long, given
	 * US grouping, and followed by the rest. Example: "-1234567.5" ends the run at '.' (index 8),
	 * subtext "1234567" becomes "1,234,567", and the result is "-1,234,567.5". If Long.valueOf
	 * fails, the calculation-error string is returned.
	 */
	public String changeNumFomat(String number) {
		String s;
		if (number.length() == 0) {
			s = "";
		} else {
			s = number.replaceAll(",", "");
			if (s.contains("NaN")) {
				s = mContext.getResources().getString(R.string.IDS_ERR_CALCULATION_ERROR);
			} else if (s.length() == 0) {
				s = "";
			} else {
				StringBuilder sBuilder = new StringBuilder();
				int start = 0, end = 0;
				if (s.contains("E")) {
				} else {
					for (int i = 0; i <= s.length(); i++) {
						if (i == s.length()
								|| (s.charAt(i) != '-' && !Cmyfunc
										.isOnlyDigit(s.charAt(i)))) {
							end = i;
							break;
						}
					}
					start = s.charAt(0) == '-' ? 1 : 0;
					if (s.charAt(0) == '-')
						sBuilder.append("-");
					String subtext = s.substring(start, end);
					if (subtext.contains("Infinity") || subtext.contains("NaN")) {
						s = mContext.getResources().getString(R.string.IDS_ERR_CALCULATION_ERROR);
					} else {
						NumberFormat nf = NumberFormat
								.getNumberInstance(Locale.US);
						try {
							nf.format(BigDecimal.valueOf(Long.valueOf(subtext)));
						} catch (Exception e) {
							return mContext.getResources().getString(
									R.string.IDS_ERR_CALCULATION_ERROR);
						}
						String fx = nf
								.format(BigDecimal.valueOf(Long
										.valueOf(subtext)));
						sBuilder.append(fx);
						sBuilder.append(s.substring(end));
						s = sBuilder.toString();
					}
				}
			}
		}
		return s;
	}

	/**
	 * A blank display and lone starters such as "-", "(", "√(", "e^(", "ln(", "sin(", "cos(" or
	 * "tan(" skip validation, so partly typed input shows no error.
	 */
	public void CheckInput() {
		int error = 0;
		String input = getText();
		StringBuilder s = getTextBuilder();
		String mResult = "";
		CExpression exp = new CExpression();
		checkError();
		mPaste = false;
		if (input.trim().length() == 0
				|| (s.length() == 1 && (s.charAt(0) == '-' || s.charAt(0) == '('))
				|| (s.length() == 2 && s.toString().equals("\u221A("))
				|| (s.length() == 3 && (s.toString().equals("e^(") || s.toString().equals("ln(")))
				|| (s.length() == 4 && (s.toString().equals("sin(") || s.toString().equals("cos(") || s
						.toString().equals("tan(")))) {
		} else {
			try {
				exp.checkInputExp(s, false);
			} catch (SyntaxException e) {
				mIsError = true;
				mEnterEnd = false;
				error = e.message;
				errorCursor = e.position + 1;
			}
			// A negative reported position falls back to the text length.
			if (errorCursor < 0)
				errorCursor = getText().length();
			// mResult is always empty here, so an IDS_ERR_EXPRESSION_DELIMITER error is never
			// shown while typing.
			if (mResult.equals("***")
					|| (mResult.length() == 0 && R.string.IDS_ERR_EXPRESSION_DELIMITER == error))
				mIsError = false;
			if (mIsError) {
				setResult(s, mResult, error);
			}
			mIsError = false;
			mEnterEnd = false;
		}
	}

	/**
	 * Three listed error ids put the saved frontText back on the display, and one id sends a
	 * delete key to the display. Any other case appends "\n=" and the message; a message
	 * containing Infinity or NaN becomes the calculation error. Plain results are comma-grouped
	 * before they are shown.
	 */
	public void setResult(StringBuilder text, String result, int error) {
		String msg;
		if (error != 0)
			msg = mContext.getResources().getString(error);
		else
			msg = result;
		switch (error) {
		case 2131034114:
		case 2131034115:
		case 2131034116:
			mDisplay.setText(changeColor(getFrontText()));
			setFrontText("");
			break;
		case 2131034134:
			mSetErrorParen = true;
			mDisplay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
			setFrontText("");
			break;
		default:
			if ((error != 0 || msg.contains("Infinity") || msg.contains("NaN"))
					&& (msg.contains("Infinity") || msg.contains("NaN"))) {
				error = R.string.IDS_ERR_CALCULATION_ERROR;
				msg = mContext.getResources().getString(error);
				errorCursor = mDisplay.getText().length();
			}
			if (error == 0)
				msg = changeNumFomat(msg);
			int cursor = mDisplay.getText().length();
			mDisplay.getText().insert(cursor, changeColor("\n=" + msg));
			setFrontText("");
			mDisplay.setSelection(mDisplay.getText().length());
			break;
		}

	}

	/**
	 * True when the first '=' is followed by a '-' or a character that Cmyfunc.isOnlyDigit
	 * accepts.
	 */
	public boolean isCheckResult() {
		int equal = getTextBuilder().indexOf("=");
		if (equal == -1 || mDisplay.getText().length() - 1 == equal)
			return false;
		char ch = mDisplay.getText().charAt(equal + 1);
		if (Cmyfunc.isOnlyDigit(ch) || ch == '-')
			return true;
		return false;
	}

	public void onClear() {
		mDisplay.setText("");
		mIsError = false;
		mEnterEnd = false;
		Cmyfunc.clearmOrigin();
	}

	/**
	 * Counts '(' minus ')' and appends that many ')': "2×(3+(4" gets two. A negative balance
	 * appends nothing.
	 */
	public void repairDisplay() {
		int par_num = 0;
		StringBuilder txt = getTextBuilder();
		for (int i = txt.length() - 1; i >= 0; i--) {
			if (txt.charAt(i) == ')') {
				par_num--;
			}
			if (txt.charAt(i) == '(') {
				par_num++;
			}
		}
		if (par_num != 0) {
			for (int i = 0; i < par_num; i++) {
				mDisplay.getText().append(")");
			}
		}
	}

	/**
	 * Runs when Enter is pressed again on a result. It re-evaluates the text before the first '=';
	 * with no '=', substring(0, -1) throws, so the result is cleared instead.
	 */
	private void reCalculation() {
		String text = getText();
		StringBuilder tmpinput;
		int equal = 0;
		try {
			equal = text.indexOf("=");
			tmpinput = new StringBuilder(text.substring(0, equal));
		} catch (StringIndexOutOfBoundsException e) {
			Log.e("Calculator : reCalculaton",
					"java.lang.StringIndexOutOfBoundsException"
							+ text.length() + " : " + equal);
			clearResult();
			return;
		}
		if (text.length() < equal + 1) {
			Log.v("Calculator : reCalculaton",
					"java.lang.StringIndexOutOfBoundsException"
							+ text.length() + " : " + equal);
			clearResult();
			return;
		}
		String tmpResult = text.substring(equal + 1);
		tmpResult = tmpResult.replaceAll(",", "");
		String mResult = "";

		try {
			mResult = evaluate(tmpinput, true);
			mResult = doubleToString(Double.parseDouble(mResult), 15);
			// Removes a '.' left at the end by truncation.
			if (mResult.charAt(mResult.length() - 1) == '.') {
				mResult = mResult.substring(0, mResult.length() - 1);
			}
		} catch (SyntaxException e) {
			mIsError = true;
			mEnterEnd = false;
			errorCursor = e.position + 1;
		}
		// When the shown result is still correct and the first line has at most one operator (not
		// at index 0), the tail from that operator, without trailing ')', is appended to the
		// result. Example: "2+3\n=5" gives tail "+3" and display "5+3", which onEnter then
		// evaluates to 8. In every other case only the old result line is removed.
		if (tmpResult.equals(mResult)) {
			int count = 0;
			char rear = 0;
			int start = 0, end = text.length();
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch == '\n' || ch == '=') {
					end = i;
					break;
				} else if ((i == 0 || rear == '(') && (ch == '-' || ch == '+')) {
					rear = ch;
				} else if (Cmyfunc.isOprator(ch)) {
					start = i;
					count++;
				}
				rear = ch;
			}
			if (count <= 1 && start != 0 && start < text.length()) {
				for (int i = text.substring(start, end).length() - 1; i >= 0; i--) {
					char ch = text.substring(start, end).charAt(i);
					if (ch != ')')
						break;
					end--;
				}
				String sub = text.substring(start, end);
				if (sub.length() == 0) {
					clearResult();
					return;
				}
				replaceInput();
				mDisplay.getText().append(changeColor(sub));
			} else {
				clearResult();
			}
		} else {
			clearResult();
		}
	}

	public void onEnter() {
		onEnter(true);
	}

	/**
	 * Order matters: the old result line goes first, then the parentheses are closed, and only
	 * then is the builder read for evaluation. An exception other than SyntaxException is reported
	 * with the divide-by-zero id. Only a clean result is saved to History and Cmyfunc and sets
	 * mEnterEnd.
	 */
	public void onEnter(boolean saveHistory) {
		String input = getText();
		onClearOrigin();
		if (input.trim().length() == 0)
			return;
		if (mEnterEnd)
			reCalculation();
		else
			clearResult();
		repairDisplay();
		String mResult = "";
		String tmpResult = "";
		int error = 0;
		StringBuilder s = getTextBuilder();
		try {
			tmpResult = evaluate(s, true);
			mResult = doubleToString(Double.parseDouble(tmpResult), 15);
			if (mResult.charAt(mResult.length() - 1) == '.') {
				mResult = mResult.substring(0, mResult.length() - 1);
			}
		} catch (SyntaxException e) {
			mIsError = true;
			mEnterEnd = false;
			error = e.message;
			errorCursor = e.position + 1;
		} catch (Exception e) {
			mIsError = true;
			mEnterEnd = false;
			error = R.string.IDS_ERR_DIVIDE_BY_ZERO;
			e.printStackTrace();
		}
		setResult(s, mResult, error);
		if (!mIsError && !mResult.contains("Infinity")
				&& !mResult.contains("NaN")) {
			mResult = changeNumFomat(mResult);
			if (saveHistory) {
				mHistory.enter(s.toString(), mResult);
			}
			Cmyfunc.setmTrans(tmpResult);
			Cmyfunc.setmOrigin(mResult);
			mEnterEnd = true;
		}
		mIsError = false;
	}

	/**
	 * A maxLen of 100 disables truncation. Every '.' and '-' in str adds one to the allowance, and
	 * the exponent suffix is always kept. Example: "0.1234567890123456789" with 15 allows 16
	 * characters and gives "0.12345678901234".
	 */
	public static String sizeTruncate(String str, int maxLen) {
		String s;
		int dataCount = maxLen;
		if (dataCount == 100) {
			s = str;
		} else {
			for (int i = 0; i < str.length(); i++) {
				if (str.charAt(i) == '.' || str.charAt(i) == '-') {
					dataCount++;
				}
			}

			int ePos = str.lastIndexOf('E');
			String s1 = (ePos != -1) ? str.substring(ePos) : "";
			int tailLen = s1.length();
			int maxHeadLen = dataCount - tailLen;
			maxHeadLen = Math.min(str.length() - tailLen, maxHeadLen);
			s = str.substring(0, maxHeadLen) + s1;
		}

		return s;
	}

	/**
	 * After the dot is removed, exp is the position of the decimal point in the digit string. The
	 * digits are rounded to 10 places after that point, or by one digit for long mantissas or tiny
	 * values. Values with exp from -5 to 15 print plainly, and others as d.ddd with an E suffix.
	 * Example: 1e20 becomes digits "10" with exp 21, which gives "1.0", then "1", then "1E20".
	 */
	public static String doubleToString(double v) {
		final double absv = Math.abs(v);

		// JAVA's string conversion
		String str = Double.toString(absv);
		StringBuffer buf = new StringBuffer(str);

		int MANT_DIGITS = 10;
		int ePos = str.lastIndexOf('E');
		int exp = ePos != -1 ? Integer.parseInt(str.substring(ePos + 1)) : 0;
		if (ePos != -1)
			buf.setLength(ePos);

		int len = buf.length();
		int dotPos = 0;
		while (dotPos < len && buf.charAt(dotPos) != '.')
			dotPos++;
		exp += dotPos;
		if (dotPos < len) {
			buf.deleteCharAt(dotPos);
			len--;
		}
		final int exp_upper = 15;
		final int exp_lower = -5;
		int max_length = len - 1;
		// Example: 2.0/3 gives digits "06666666666666666" with len 17 and exp 1. This takes the
		// first branch, so one digit is dropped with rounding, giving "0666666666666667".
		if ((exp < 16 && len >= MANT_DIGITS + 7) || exp < -9) {
			max_length = len - 1;
		} else {
			max_length = MANT_DIGITS + exp;
		}
		if (max_length < len) {
			int i = max_length;
			// Rounds half up at max_length; a carry turns trailing 9s into 0s, and if every digit
			// was 9 a leading '1' is added and exp increases.
			if (buf.charAt(i) >= '5') {
				int p = i - 1;
				while (p >= 0 && buf.charAt(p) == '9') {
					buf.setCharAt(p--, '0');
				}
				if (p >= 0)
					buf.setCharAt(p, (char) (buf.charAt(p) + 1));
				else {
					buf.insert(0, '1');
					max_length += 1;
					exp += 1;
				}
			}
			buf.setLength(max_length);
		}
		// Zeros are padded on the right up to the point, or on the left for exp of 0 or less,
		// before the '.' is inserted.
		if (exp >= exp_lower && exp <= exp_upper) {
			for (int i = len; i < exp; i++)
				buf.append('0');
			for (int i = exp; i <= 0; i++)
				buf.insert(0, '0');
			dotPos = (exp > 0) ? exp : 1;
			buf.insert(dotPos, '.');
			exp = 0;
		} else if (buf.length() > 0) {
			// insert '.' after the first digit
			buf.insert(1, '.');
			exp -= 1;
		}

		len = buf.length();
		dotPos = 0;
		while (dotPos < len && buf.charAt(dotPos) != '.')
			dotPos++;
		int dotlen = len - dotPos - 1;
		// Digits after the 10th decimal place are zeroed so the trim below removes them. For 2.0/3
		// this leaves "0.6666666666".
		if (dotlen > MANT_DIGITS) {
			dotlen -= MANT_DIGITS;
			for (int i = 0; i < dotlen; i++) {
				buf.setCharAt(dotPos + MANT_DIGITS + i + 1, '0');
			}
		}

		// trim trailing 0's
		int tail = len - 1;
		while (tail >= 0 && buf.charAt(tail) == '0') {
			buf.deleteCharAt(tail--);
		}
		if (tail >= 0 && buf.charAt(tail) == '.')
			buf.deleteCharAt(tail--);

		if (exp != 0)
			buf.append('E').append(exp);

		if (v < 0)
			buf.insert(0, '-');

		return buf.toString();
	}

	public static String doubleToString(double x, int maxLen) {
		return sizeTruncate(doubleToString(x), maxLen);
	}

	/**
	 * If checkInputExp returns false, the calculation error is thrown at the text length.
	 * Otherwise evaluation failures are mapped: a message containing "Division by zero" gives the
	 * divide-by-zero id, IDS_ERR_DOMAIN_ERROR and one other listed id are kept, and the rest
	 * become the calculation error. The position is the first "÷0" plus one, or else the last
	 * index.
	 */
	public String evaluate(StringBuilder input, boolean checkEnter)
			throws SyntaxException {
		boolean state;
		CExpression exp = new CExpression();
		state = exp.checkInputExp(input, checkEnter);
		if (!state)
			throw exception.set(R.string.IDS_ERR_CALCULATION_ERROR, getTextLength());

		try {
			return exp.evaluateExp();
		} catch (SyntaxException e) {
			mIsError = true;
			errorCursor = (input.indexOf("÷0") != -1) ? (input.indexOf("÷0") + 1)
					: (input.length() - 1);
			String errorMsg = e.getMessage();
			int error = e.message;
			if (errorMsg == null) {
				errorMsg = "null";
			}
			if (errorMsg.contains("Division by zero"))
				throw exception.set(R.string.IDS_ERR_DIVIDE_BY_ZERO, errorCursor);
			else if (error == R.string.IDS_ERR_DOMAIN_ERROR || error == 2131034119) {
				throw exception.set(error, errorCursor);
			} else {
				throw exception.set(R.string.IDS_ERR_CALCULATION_ERROR, errorCursor);
			}
		} catch (Exception e) {
			mIsError = true;
			errorCursor = (input.indexOf("÷0") != -1) ? (input.indexOf("÷0") + 1)
					: (input.length() - 1);
			String errorMsg = e.getMessage();
			if (errorMsg == null) {
				errorMsg = "null";
			}
			throw exception.set((errorMsg.contains("Division by zero")) ? R.string.IDS_ERR_DIVIDE_BY_ZERO
					: R.string.IDS_ERR_CALCULATION_ERROR, errorCursor);
		}
	}

	public void onEnterEnd() {
		if (mEnterEnd) {
			onClear();
		}
	}

	/**
	 * A '.' is refused after a character that Cmyfunc.isChar accepts, or when the current number
	 * already has one. It is inserted as "×0." after ')', '!', 'e' or π, as "." after a digit, or
	 * otherwise as "0.". The "×0." path returns before validation and regrouping.
	 */
	public void onDecimal() {
		if (mEnterEnd)
			onClear();
		replaceInput();
		StringBuilder input = getTextBuilder();
		StringBuilder inserttxt = new StringBuilder();
		int displaycursor = getTextLength();
		if (displaycursor > 0
				&& Cmyfunc.isChar(input.charAt(displaycursor - 1))) {
			return;
		} else if (displaycursor != 0) {
			boolean inputComma = false;
			char checkChar = input.charAt(displaycursor - 1);
			// inputComma tracks whether the number since the last token character already has a
			// '.'. A second '.' with no token between returns immediately.
			for (int i = 0; i < displaycursor; i++) {
				if (input.charAt(i) == '.' && inputComma)
					return;
				if (Cmyfunc.isToken(input.charAt(i)))
					inputComma = false;
				if (input.charAt(i) == '.')
					inputComma = true;
			}
			if (!inputComma) {
				if (checkChar == ')' || checkChar == '!' || checkChar == 'e'
						|| checkChar == '\u03C0') {
					inserttxt.append("\u00D70.");
					mDisplay.getText().insert(displaycursor,
							changeColor(inserttxt));
					return;
				} else {
					inserttxt.append(Cmyfunc.isOnlyDigit(checkChar) ? "." : "0.");
				}
				mDisplay.getText().insert(displaycursor,
						changeColor(inserttxt));
			}
			CheckInput();
			insertComma(inserttxt, getTextLength(), getTextLength());
		} else {
			mDisplay.getText().insert(displaycursor, changeColor("0."));
			insertComma("0.", 0, 0);
		}
	}

	/**
	 * lp is the number of '(' still unclosed. While it is positive, ')' is accepted after a value
	 * character and '(' elsewhere. When lp is zero, ')' is refused and '(' gets an implicit "×"
	 * after a value character or ','.
	 */
	public void onParenthesis(String s) {
		int lp = 0;
		replaceInput();
		String txt = getText();
		int len = getTextLength();
		for (int i = 0; i < len; i++) {
			if (txt.charAt(i) == '(')
				lp += 1;
			if (txt.charAt(i) == ')')
				lp -= 1;
		}
		StringBuilder input = new StringBuilder();
		char check = 0;
		if (len > 0)
			check = txt.charAt(len - 1);
		if (lp > 0) {
			if ((Cmyfunc.isOnlyDigit(check) || check == '!' || check == '%'
					|| check == ')' || check == 'e' || check == '\u03C0' || check == '.')) {
				if (s.equals("(")) {
					setResult(getTextBuilder(), "", R.string.IDS_ERR_INVALID_INPUT);
				} else {
					input.append(")");
				}
			} else {
				if (s.equals(")")) {
					setResult(getTextBuilder(), "", R.string.IDS_ERR_INVALID_INPUT);
				} else {
					input.append((check == ')' && len > 0) ? "\u00D7(" : "(");
				}
			}
		} else {
			if (s.equals(")")) {
				setResult(getTextBuilder(), "", R.string.IDS_ERR_INVALID_INPUT);
			} else {
				if ((Character.isDigit(check) || check == 'e' || check == '!'
						|| check == '%' || check == '\u03C0' || check == ','
						|| check == '.' || check == ')') && len > 0) {
					input.append("\u00D7(");
				} else {
					input.append("(");
				}
			}
		}
		// A refused bracket keeps its message, which CheckInput would otherwise read as input.
		if (input.length() == 0)
			return;
		mDisplay.getText().insert(len, changeColor(input));
		CheckInput();
		insertComma(input, getTextLength(), getTextLength());
	}

	/**
	 * The stored origin is kept when it is absent from the display, or when it is followed by an
	 * operator that Cmyfunc.isOpByTwo accepts or by '!'. In every other case it is cleared.
	 */
	public void onClearOrigin() {
		int len = Cmyfunc.getmOrigin().length();
		if (len == 0)
			return;
		int index = getText().indexOf(Cmyfunc.getmOrigin());
		if (index != -1) {
			if (len + index < getTextLength()) {
				char ch = getText().charAt(len + index);
				if (Cmyfunc.isOpByTwo(ch) || ch == '!')
					return;
			}
			Cmyfunc.clearmOrigin();
		}
	}

	public void onBackspace() {
		if (mEnterEnd)
			mEnterEnd = false;
		replaceInput();
		onClearOrigin();
		int index = -1;
		String displayText = getText();
		String match = "";
		int len = getTextLength();

		// "2×sin(" loses "sin(" in one step, because the prefix ends the text. When nothing
		// matches, the delete key event lets the EditText remove one character at its cursor.
		for (int i = 0; i < check.length; i++) {
			index = displayText.lastIndexOf(check[i]);
			if (index != -1 && check[i].length() + index == len) {
				Log.e("onBackspace", "check[i] : " + check[i]);
				match = check[i];
				break;
			}
		}
		if (!match.equals("")) {
			mDisplay.getText().delete(index, len);
		} else {
			mDisplay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
		}
		int displayCursor = mDisplay.getSelectionStart();
		// Empty text makes insertComma regroup the number around the cursor after the deletion.
		insertComma("", displayCursor, displayCursor);
	}

	/**
	 * Acts on the last token character, or index 0 when there is none. A '-' at the start or after
	 * '(' is removed; any other '-' gets "(-" after it. Otherwise a leading minus is added when c
	 * is 0, '-' follows a '(', "×(-" follows a ')', and "(-" follows other tokens. Example: "12"
	 * has no token, so it becomes "-12".
	 */
	public void onPlusMinus() {
		replaceInput();
		String txt = getText();
		int size = getTextLength();
		int c = 0, x = 0, cursor;

		if (size == 0) {
			mDisplay.getText().insert(0, changeColor("-"));
			return;
		}
		for (int i = size; i > 0; i--) {
			if (Cmyfunc.isToken(txt.charAt(i - 1))) {
				c = i - 1;
				break;
			} else if (i == 1 && !Cmyfunc.isToken(txt.charAt(i - 1))) {
				c = 0;
			}
		}
		if (txt.charAt(c) == '-') {
			cursor = c;
			if (c == 0 && size == 1) {
				x = 3;
			} else if (c > 0 && txt.charAt(c - 1) == '(') {
				x = 3;
			} else if (c == 0) {
				x = 3;
			} else if (!(txt.charAt(c - 1) == '(')) {
				x = 4;
			}
		} else {
			cursor = c;
			if (c == 0 && !(txt.charAt(c) == '(')) {
				x = 1;
			} else if (txt.charAt(c) == '(') {
				x = 2;
			} else if (txt.charAt(c) == ')') {
				x = 5;
			} else
				x = 4;
		}
		switch (x) {
		case 1:
			mDisplay.getText().insert(0, changeColor("-"));
			break;
		case 2:
			mDisplay.getText().insert(cursor + 1, changeColor("-"));
			break;
		case 3:
			mDisplay.getText().replace(cursor, cursor + 1, "");
			break;
		case 4:
			mDisplay.getText().insert(cursor + 1, changeColor("(-"));
			break;
		case 5:
			mDisplay.getText().insert(cursor + 1, changeColor("\u00D7(-"));
			break;
		}
	}

	/**
	 * An empty display gets "1÷". Otherwise "(1÷" is inserted, with "×" first after a digit, ')',
	 * 'e', '!' or π.
	 */
	public void onFraction() {
		replaceInput();
		int displayCursor = getTextLength();
		String txt = getText();
		StringBuilder input = new StringBuilder();
		if (displayCursor == 0) {
			input.append("1\u00F7");
			mDisplay.getText().insert(displayCursor, changeColor(input));
			insertComma(input, getTextLength(), getTextLength());
		} else {
			if (Cmyfunc.isOnlyDigit(txt.charAt(displayCursor - 1))
					|| txt.charAt(displayCursor - 1) == ')'
					|| txt.charAt(displayCursor - 1) == 'e'
					|| txt.charAt(displayCursor - 1) == '!'
					|| txt.charAt(displayCursor - 1) == '\u03C0') {
				input.append("\u00D7");
			}
			input.append("(1\u00F7");
			mDisplay.getText().insert(displayCursor, changeColor(input));
			insertComma(input, getTextLength(), getTextLength());
		}

	}

	/**
	 * Inserts "abs(" with an implicit "×" after a value character. Here regrouping runs before
	 * validation.
	 */
	public void onAbs() {
		replaceInput();
		StringBuilder txt = getTextBuilder();
		int displayCursor = getTextLength();
		StringBuilder in = new StringBuilder();
		if (displayCursor > 0
				&& (txt.charAt(displayCursor - 1) == ')'
						|| txt.charAt(displayCursor - 1) == 'e'
						|| txt.charAt(displayCursor - 1) == '!'
						|| txt.charAt(displayCursor - 1) == '%'
						|| txt.charAt(displayCursor - 1) == '\u03C0' || Cmyfunc
						.isOnlyDigit(txt.charAt(displayCursor - 1))))
			in.append("\u00D7");
		in.append("abs(");
		mDisplay.getText().insert(displayCursor, changeColor(in));
		displayCursor = getTextLength();
		insertComma(in, displayCursor, displayCursor);
		CheckInput();
	}

	/**
	 * True when the history view has text or History reports stored entries.
	 */
	public boolean isHistoryScreen() {
		return mHistoryScreen.getText().length() > 0 || mHistory.isHistory();
	}

	public boolean isDisplayScreen() {
		return mDisplay.getText().length() > 0;
	}

	/**
	 * Clears stored history, the history view and the display, including the stored origin reset
	 * by onClear.
	 */
	public void onHisClear() {
		mHistory.clear();
		mHistoryScreen.setText("");
		onClear();
	}

}
