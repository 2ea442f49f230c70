package com.sec.android.app.calculator;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sec.android.widgetapp.calculator.Panel;

/**
 * Turns key clicks, keyboard keys, the long click of the delete key and the history panel's
 * opening and closing into EventHandler calls.
 */
public class EventListener implements View.OnKeyListener, View.OnLongClickListener, Panel.OnPanelListener
{
	private EventHandler mHandler;
	private Panel mPanel;
	private EditText mDisplay;
	private EditText mHistoryScreen;
	private History mHistory;
	// EventHandler deletes by sending DEL to the display, which comes back through onKey.
	private boolean mDeleting = false;

	void setHandler(EventHandler handler, Panel panel, EditText display, EditText historyScreen, History history)
	{
		mHandler = handler;
		mPanel = panel;
		mDisplay = display;
		mHistoryScreen = historyScreen;
		mHistory = history;
	}

	private void insert(String text)
	{
		mHandler.insert(new StringBuilder(text));
	}

	public void onClick(View v)
	{
		String label = ((Button) v).getText().toString();
		switch (v.getId())
		{
			case R.id.bt_dot: mHandler.onDecimal(); break;
			case R.id.bt_sign: mHandler.onPlusMinus(); break;
			case R.id.bt_equal: mHandler.onEnter(); break;
			case R.id.bt_clear: mHandler.onClear(); break;
			case R.id.sqrt: mHandler.onBackspace(); break;
			case R.id.bt_fraction: mHandler.onFraction(); break;
			case R.id.bt_abs: mHandler.onAbs(); break;
			case R.id.bt_lparen: mHandler.onParenthesis("("); break;
			case R.id.bt_rparen: mHandler.onParenthesis(")"); break;
			case R.id.bt_minus: insert("-"); break;
			case R.id.bt_square: insert("^(2)"); break;
			case R.id.bt_power: insert("^("); break;
			case R.id.bt_factorial: insert("!"); break;
			case R.id.bt_sin:
			case R.id.bt_cos:
			case R.id.bt_tan:
			case R.id.bt_ln:
			case R.id.bt_log:
			case R.id.bt_root: insert(label + "("); break;
			// Digits, × ÷ + %, π and e insert their label.
			default: insert(label); break;
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		char c = (char) event.getUnicodeChar();
		if (keyCode == KeyEvent.KEYCODE_DEL ? mDeleting
				: keyCode != KeyEvent.KEYCODE_ENTER && "0123456789+-*/.()%=".indexOf(c) < 0)
			return false;
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return true;
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			mDeleting = true;
			mHandler.onBackspace();
			mDeleting = false;
		} else if (keyCode == KeyEvent.KEYCODE_ENTER || c == '=')
			mHandler.onEnter();
		else if (c == '.')
			mHandler.onDecimal();
		else if (c == '(' || c == ')')
			mHandler.onParenthesis(String.valueOf(c));
		else
			insert(c == '*' ? "\u00D7" : c == '/' ? "\u00F7" : String.valueOf(c));
		return true;
	}

	/**
	 * Holding the delete key deletes repeatedly until Calculator.onTouch sees the finger go up.
	 */
	public boolean onLongClick(View v)
	{
		mHandler.handler.sendEmptyMessage(0);
		return true;
	}

	public void onPanelClosed(Panel panel)
	{
		mDisplay.setVisibility(View.GONE);
		mHistoryScreen.setVisibility(View.VISIBLE);
		mHistoryScreen.setText(mHandler.changeColor(mHistory.getText()));
	}

	public void onPanelOpened(Panel panel)
	{
		mHistoryScreen.setVisibility(View.GONE);
		mDisplay.setVisibility(View.VISIBLE);
	}

	/**
	 * onCreate has already closed a panel that was saved closed; the screens follow it here.
	 */
	public void onPanelClosedForConfig()
	{
		onPanelClosed(mPanel);
	}
}
