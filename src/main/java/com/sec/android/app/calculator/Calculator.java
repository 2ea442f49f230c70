/*
 * Runs the calculator screen by wiring two text fields, a sliding history panel and a fixed set of
 * buttons to one EventListener and one EventHandler (mLogic). Button touches are handled here
 * first for feedback and pressed images, and clicks then pass to the listener. Cursor, selection
 * and panel state are written to the saved-instance state and copied into the bundle field, which
 * onCreate and onResume read back to restore the selection and the button image. A settings
 * observer keeps the requested orientation in line with auto-rotate, and a context menu offers
 * select, cut, copy and paste through the clipboard.
 */
package com.sec.android.app.calculator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Selection;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sec.android.widgetapp.calculator.Panel;

import java.util.Hashtable;

public class Calculator extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
	/**
	 * Text last cut or copied by this activity. It is static, so it survives activity recreation.
	 * Paste is offered only while the clipboard still holds exactly this text.
	 */
	private static String local_clip = "";

	private EditText mDisplay;
	private EditText mHistoryScreen;
	private Panel mPanel;

	/**
	 * Last button touched or clicked. Its id is saved so onResume can put its normal image back.
	 */
	private View review;

	private EventListener mListener;
	/**
	 * Shared by the listener, the context menu and the lifecycle code; this class reads and sets
	 * its cursor, selection, result and paste flags directly.
	 */
	private EventHandler mLogic;
	private History mHistory;
	private Persist mPersist;
	/**
	 * Passes values from onSaveInstanceState or onCreate to onResume: mReview, mOrientation,
	 * mStart, mEnd and isSelecting. Each onCreate makes a new empty one, so mReview and
	 * mOrientation are present only when this same instance saved state.
	 */
	private Bundle bundle;

	private AudioManager mAudioManager;
	/**
	 * Read in onResume from the dial-pad tone setting, which defaults to 1 (on), and checked on
	 * each button press.
	 */
	boolean mDTMFToneEnabled;

	private ClipboardManager clipboard;
	/**
	 * Option menu ids. onPrepareOptionsMenu looks the items up by these values, so the values must
	 * stay distinct.
	 */
	private final int CMD_CLEAR_HISTORY = Menu.FIRST;
	private final int CMD_BASIC_PANEL = Menu.FIRST+1;
	private final int CMD_ADVANCED_PANEL = Menu.FIRST+2;
	
	/**
	 * Static and created only while null, so the font is loaded from assets once per process and
	 * shared by every instance.
	 */
	static Typeface	mType = null;
	/**
	 * Button ids in a fixed order. button_image_change gives each index the drawable at the same
	 * index, so the drawable arrays must follow this order. The portrait arrays cover only the
	 * first 20 entries, up to bt_plus, and the rest have drawables only in the landscape arrays.
	 */
	private int[] bt_id = {R.id.bt_0,
			R.id.bt_1,
			R.id.bt_2,
			R.id.bt_3,
			R.id.bt_4,
			R.id.bt_5,
			R.id.bt_6,
			R.id.bt_7,
			R.id.bt_8,
			R.id.bt_9,
			R.id.bt_dot,
			R.id.bt_sign,
			R.id.bt_equal,
			R.id.bt_minus,
			R.id.bt_mul,
			R.id.bt_percent,
			R.id.sqrt,
			R.id.bt_clear,
			R.id.bt_div,
			R.id.bt_plus,
			R.id.bt_cos,
			R.id.bt_sin,
			R.id.bt_tan,
			R.id.bt_ln,
			R.id.bt_log,
			R.id.bt_fraction,
			R.id.bt_square,
			R.id.bt_power,
			R.id.bt_root,
			R.id.bt_factorial,
			R.id.bt_abs,
			R.id.bt_pi,
			R.id.bt_e,
			R.id.bt_lparen,
			R.id.bt_rparen	};
		
	/**
	 * Re-runs checkOrientation on any change under the settings it is registered for. The Handler
	 * is made in the constructor, so callbacks are posted to the thread that builds the observer.
	 */
	public  class CustomContentObserver extends ContentObserver
	{
	    public CustomContentObserver()
	    {
	        super(new Handler());
	    }

	    @Override
	    public void onChange(boolean selfChange)
	    {
	    	checkOrientation();
	        super.onChange(selfChange);
	    }
	}
	
	private CustomContentObserver customObserver ;
	
    /**
     * Order matters here. The observer is fired once by hand to apply the orientation before it is
     * registered. The layout must be set before initControls looks up views, and mLogic must exist
     * before saved state is restored into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		Uri settingsUri = Settings.System.CONTENT_URI;
		customObserver = new CustomContentObserver();
		customObserver.onChange(true);
		getContentResolver().registerContentObserver(settingsUri, true, customObserver);

        if(mType == null)
			mType = Typeface.createFromAsset(getAssets(),"fonts/GS45_EU_TouchWiz.ttf");

        mPersist = new Persist(this);
        bundle = new Bundle();
        mHistory = mPersist.history;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setContentView(R.layout.main);

		initControls();

        // Restores the field that was active at save time: the display if the panel was open,
        // otherwise the history screen. Saved selection bounds are clamped to the restored text
        // length. An empty selection just hides the cursor, while a real one is stored in bundle
        // for onResume to reapply. For example, s=8 and e=12 with a text length of 10 become s=8
        // and e=10.
        if (savedInstanceState != null)
        {
			int basicLen;
			int s = savedInstanceState.getInt("mStart");
			int e = savedInstanceState.getInt("mEnd");
			mLogic.mEnterEnd = savedInstanceState.getBoolean("mEnterEnd");
			boolean panelOpen = savedInstanceState.getBoolean("mPanelState");
			EditText mEdit = panelOpen?mDisplay:mHistoryScreen;
			if (!panelOpen)
			{
				mPanel.getContent().setVisibility(View.GONE);
				mPanel.getHandle().setBackgroundDrawable(
						            mPanel.getClosedHandle());
				mListener.onPanelClosedForConfig();
			}
			mLogic.setmCursorState(savedInstanceState.getBoolean("mCursorState"));
			mEdit.setCursorVisible(savedInstanceState.getBoolean("mCursorState"));
			// The plain string saved by onSaveInstanceState is passed through mLogic.changeColor
			// before it is shown, as the other places that set this text do.
			mEdit.setText(mLogic.changeColor(savedInstanceState.getString("String")));
			basicLen = mEdit.getText().toString().length();
			s=s>basicLen?basicLen:s;
			e=e>basicLen?basicLen:e;
			if (s == e)
				mLogic.goneCursor();
			else {
				bundle.putInt("mStart", s);
				bundle.putInt("mEnd", e);
				bundle.putBoolean("isSelecting", savedInstanceState.getBoolean("isSelecting"));
			}
        }
    }

    /**
     * When auto-rotate is on (setting value 1), the sensor decides. Otherwise the activity is
     * locked to the orientation it has now. Orientation values other than portrait or landscape
     * leave the request unchanged.
     */
    public void checkOrientation()
    {
    	int rotation = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 0);
		if(rotation == 1)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else 
		{
			int currentOrientation = getResources().getConfiguration().orientation;
			switch (currentOrientation) 
			{
			case Configuration.ORIENTATION_PORTRAIT:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
		}		
		
    }
    /**
     * Saves the panel, result, cursor and selection flags, plus the active field's text and
     * selection bounds, into outState for recreation. It also copies the bounds, the last button
     * id and the current orientation into bundle, for onResume of this same instance.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("mPanelState", mPanel.isOpen());
		outState.putBoolean("mEnterEnd", mLogic.isCheckResult());
		outState.putBoolean("mCursorState", mLogic.getmCursorState());
		outState.putBoolean("isSelecting", mLogic.isSelecting());
		bundle.putInt("mReview", review != null ? review.getId() : 0);
		bundle.putInt("mOrientation", getResources().getConfiguration().orientation);
		bundle.putBoolean("isSelecting", mLogic.isSelecting());
        // The active field is the display while the panel is open and the history screen
        // otherwise. Restoring uses the same choice.
        int start = mLogic.getCursor(mPanel.isOpen()?mDisplay:mHistoryScreen, true);
        int end = mLogic.getCursor(mPanel.isOpen()?mDisplay:mHistoryScreen, false);
        bundle.putInt("mStart", start);
        bundle.putInt("mEnd", end);
        outState.putInt("mStart", start);
        outState.putInt("mEnd", end);
		outState.putString("String", mPanel.isOpen()?mDisplay.getText().toString():mHistoryScreen.getText().toString());
		super.onSaveInstanceState(outState);
	}

    /**
     * Must run after setContentView, because every view here, including each id in bt_id, is
     * looked up in the inflated layout. mLogic is built before mListener.setHandler so the
     * listener receives it.
     */
    private void initControls()
    {
 		mDisplay = (EditText) findViewById(R.id.edit_op);
		mHistoryScreen = (EditText) findViewById(R.id.history);
		mPanel = (Panel) findViewById(R.id.panel_history);
		mDisplay.requestFocus();

		mListener = new EventListener();
		mLogic = new EventHandler(this, mDisplay, mHistoryScreen, mHistory);
		
		// Register context menus
		registerForContextMenu(mDisplay);
		registerForContextMenu(mHistoryScreen);

		// Clipboard
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		mListener.setHandler(mLogic, mPanel, mDisplay, mHistoryScreen, mHistory);
		mPanel.setOnPanelListener(mListener);
		mDisplay.setOnKeyListener(mListener);
		mDisplay.setOnTouchListener(this);
		mDisplay.setOnLongClickListener(this);
		mHistoryScreen.setOnTouchListener(this);
		mHistoryScreen.setOnLongClickListener(this);

		for (int i = 0; i < bt_id.length; i++)
		{
			View vw = findViewById(bt_id[i]);
			vw.setOnTouchListener(this);
			vw.setOnClickListener(this);
			// View sound effects are turned off because onTouch plays the key sound itself on
			// ACTION_DOWN when mDTMFToneEnabled is set.
			vw.setSoundEffectsEnabled(false);
			// Only the delete key (id sqrt) takes long clicks, and the listener handles them.
			if(vw == findViewById(R.id.sqrt))
				vw.setOnLongClickListener(mListener);
		}
		initTrueFont();
    }

	private void initTrueFont() {
		mDisplay.setTypeface(mType);
		mHistoryScreen.setTypeface(mType);
	}
    
	/**
	 * A long-pressed or repeating Menu key closes the options menu. Every key is still passed to
	 * the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			if (event.isLongPress() || event.getRepeatCount() > 0) {
				closeOptionsMenu();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Buttons and the two text fields are handled differently. For a button, any touch hides the
	 * text cursor. ACTION_DOWN gives haptic feedback, plays a key sound unless the ringer is
	 * silent, shows the pressed image and sets mLogic.delst; ACTION_UP restores the image and
	 * clears delst. For a text field, lifting the finger hides the cursor unless a selection is in
	 * progress or a multi-character selection came from a long click, and it then resets the
	 * long-click flag. Returning false leaves the event unconsumed, so click and long-click
	 * listeners still fire.
	 */
	@SuppressWarnings("deprecation")
	public boolean onTouch(View v, MotionEvent e)
	{
		if (v.getId() != R.id.edit_op && v.getId() != R.id.history)
			mLogic.goneCursor();
		if (v.getId() != R.id.edit_op && v.getId() != R.id.history)
		{
			switch (e.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					onVibrator(v);
					if(mDTMFToneEnabled)
					{
						int ringerMode = mAudioManager.getRingerMode();
						if ((ringerMode != AudioManager.RINGER_MODE_SILENT) ||
								(ringerMode == AudioManager.RINGER_MODE_VIBRATE))
							mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
					}
					button_image_change(v, 1);
					mLogic.delst = true;
					review = v;
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					button_image_change(v, 2);
					mLogic.delst = false;
					break;
				}
			}
		} else 
		{
			if (e.getAction() == MotionEvent.ACTION_UP) 
			{
				EditText mEdit = v.getId() == R.id.history?mHistoryScreen:mDisplay;
				if (!mLogic.isSelecting() && (!mLogic.isMultiSelection(mEdit) || !mLogic.isLongClick()))
					mLogic.goneCursor();
				if(mLogic.isLongClick()) mLogic.setLongClick(false);
			}
		}
		return false;
	}

	/**
	 * Turns haptic feedback on for the view first, because performHapticFeedback does nothing on a
	 * view that has it disabled.
	 */
	public void onVibrator(View v) {
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(9);
	}

	/**
	 * Mode 1 means pressed and mode 2 means normal. Landscape adds 2, giving 3 and 4 for the
	 * landscape sets, and any other result returns with no change. For example, a press in
	 * landscape gives orientedMode 3 and uses the land pressed array.
	 */
	public void button_image_change(View v, int mode) {
		
		int[] bt_resource;
		
		boolean isLand = getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_LANDSCAPE;		
		int orientedMode = isLand?(mode+2):mode;
		switch(orientedMode)
		{
		case 1:
			bt_resource = new int[] {R.drawable.port_bt_0_pressed,
				R.drawable.port_bt_1_pressed,
				R.drawable.port_bt_2_pressed,
				R.drawable.port_bt_3_pressed,
				R.drawable.port_bt_4_pressed,
				R.drawable.port_bt_5_pressed,
				R.drawable.port_bt_6_pressed,
				R.drawable.port_bt_7_pressed,
				R.drawable.port_bt_8_pressed,
				R.drawable.port_bt_9_pressed,
				R.drawable.port_bt_dot_pressed,
				R.drawable.port_bt_sign_pressed,
				R.drawable.port_bt_equal_pressed,
				R.drawable.port_bt_minus_pressed,
				R.drawable.port_bt_mul_pressed,
				R.drawable.port_bt_percent_pressed,
				R.drawable.port_sqrt_pressed,
				R.drawable.port_bt_clear_pressed,
				R.drawable.port_bt_div_pressed,
				R.drawable.port_bt_plus_pressed};
			break;
		case 2:
			bt_resource = new int[] {R.drawable.port_bt_0,
				R.drawable.port_bt_1,
				R.drawable.port_bt_2,
				R.drawable.port_bt_3,
				R.drawable.port_bt_4,
				R.drawable.port_bt_5,
				R.drawable.port_bt_6,
				R.drawable.port_bt_7,
				R.drawable.port_bt_8,
				R.drawable.port_bt_9,
				R.drawable.port_bt_dot,
				R.drawable.port_bt_sign,
				R.drawable.port_bt_equal,
				R.drawable.port_bt_minus,
				R.drawable.port_bt_mul,
				R.drawable.port_bt_percent,
				R.drawable.port_sqrt,
				R.drawable.port_bt_clear,
				R.drawable.port_bt_div,
				R.drawable.port_bt_plus};
			break;
		case 3:
			bt_resource = new int[] {R.drawable.land_bt_0_pressed,
				R.drawable.land_bt_1_pressed,
				R.drawable.land_bt_2_pressed,
				R.drawable.land_bt_3_pressed,
				R.drawable.land_bt_4_pressed,
				R.drawable.land_bt_5_pressed,
				R.drawable.land_bt_6_pressed,
				R.drawable.land_bt_7_pressed,
				R.drawable.land_bt_8_pressed,
				R.drawable.land_bt_9_pressed,
				R.drawable.land_bt_dot_pressed,
				R.drawable.land_bt_sign_pressed,
				R.drawable.land_bt_equal_pressed,
				R.drawable.land_bt_minus_pressed,
				R.drawable.land_bt_mul_pressed,
				R.drawable.land_bt_percent_pressed,
				R.drawable.land_sqrt_pressed,
				R.drawable.land_bt_clear_pressed,
				R.drawable.land_bt_div_pressed,
				R.drawable.land_bt_plus_pressed,
				R.drawable.land_bt_cos_pressed,
				R.drawable.land_bt_sin_pressed,
				R.drawable.land_bt_tan_pressed,
				R.drawable.land_bt_ln_pressed,
				R.drawable.land_bt_log_pressed,
				R.drawable.land_bt_fraction_pressed,
				R.drawable.land_bt_square_pressed,
				R.drawable.land_bt_power_pressed,
				R.drawable.land_bt_root_pressed,
				R.drawable.land_bt_factorial_pressed,
				R.drawable.land_bt_abs_pressed,
				R.drawable.land_bt_pi_pressed,
				R.drawable.land_bt_e_pressed,
				R.drawable.land_bt_lparen_pressed,
				R.drawable.land_bt_rparen_pressed};
			break;
		case 4:
			bt_resource = new int[] {R.drawable.land_bt_0,
				R.drawable.land_bt_1,
				R.drawable.land_bt_2,
				R.drawable.land_bt_3,
				R.drawable.land_bt_4,
				R.drawable.land_bt_5,
				R.drawable.land_bt_6,
				R.drawable.land_bt_7,
				R.drawable.land_bt_8,
				R.drawable.land_bt_9,
				R.drawable.land_bt_dot,
				R.drawable.land_bt_sign,
				R.drawable.land_bt_equal,
				R.drawable.land_bt_minus,
				R.drawable.land_bt_mul,
				R.drawable.land_bt_percent,
				R.drawable.land_sqrt,
				R.drawable.land_bt_clear,
				R.drawable.land_bt_div,
				R.drawable.land_bt_plus,
				R.drawable.land_bt_cos,
				R.drawable.land_bt_sin,
				R.drawable.land_bt_tan,
				R.drawable.land_bt_ln,
				R.drawable.land_bt_log,
				R.drawable.land_bt_fraction,
				R.drawable.land_bt_square,
				R.drawable.land_bt_power,
				R.drawable.land_bt_root,
				R.drawable.land_bt_factorial,
				R.drawable.land_bt_abs,
				R.drawable.land_bt_pi,
				R.drawable.land_bt_e,
				R.drawable.land_bt_lparen,
				R.drawable.land_bt_rparen};
			break;
		default:
			return;
		}
		
		// Maps each button id to its index in bt_id, but only for as many ids as the chosen array
		// has drawables. In portrait that is 20, so a view with id bt_cos (index 20) finds no
		// entry and keeps its background.
		Hashtable<Integer, Integer> mHashtable = new Hashtable<Integer, Integer>();

		for(int idx = 0; idx<bt_resource.length;idx++)
			mHashtable.put(bt_id[idx], idx);
				
		Integer mHashValue = mHashtable.get(v.getId());
		
		if(mHashValue != null)
			v.setBackgroundResource(bt_resource[mHashValue]);
	}
	
	/**
	 * Saves history through mPersist when the activity pauses; onResume calls Reload to read it
	 * back.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		mPersist.save();
		if(clipboard.hasText())
		{
			clipboard.setText(clipboard.getText().toString());			
		}
	}

	/**
	 * Reads the tone setting on every resume, restores the last button's normal image, reloads
	 * history and re-evaluates a finished expression. It then reapplies the saved selection or
	 * collapses the cursor.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		
		int mReviewId = bundle.getInt("mReview");
		int mReviewStart = bundle.getInt("mStart", 0);
		int mReviewEnd = bundle.getInt("mEnd", 0);
		boolean mselecting = bundle.getBoolean("isSelecting", false);
		
		// Runs only when this instance saved a button id and the orientation has not changed.
		// Clearing bundle stops later resumes from repeating this; the selection values were
		// already copied into locals above.
		if (mReviewId != 0 && bundle.getInt("mOrientation") == getResources().getConfiguration().orientation)
		{
			review = findViewById(mReviewId);
			button_image_change(review, 2);
			bundle.clear();
		}
		mPersist.Reload();

		// If the display holds a finished expression, it keeps the part before the first '=' plus
		// '=', then calls mLogic.onEnter(false). For example, "12+3=15" splits into "12+3" and
		// "15", so the text becomes "12+3=". "12+3=" on its own splits into one part, because
		// trailing empty strings are dropped, so it is left as it is.
		if(mDisplay != null && mDisplay.length() != 0)
		{
			String[] mString = mDisplay.getText().toString().split("=");
			if(mString.length > 1)
			{
				mDisplay.setText(mLogic.changeColor(mString[0].trim() + "="));
				mLogic.onEnter(false);
			}
		}
		
		// A saved selection is reapplied with shift on only if start is below the text length and
		// end does not exceed it; if it no longer fits, nothing is done. With no saved selection,
		// shift is turned off on the visible field and its selection collapses to its end.
		if(mselecting)
		{
			EditText mEdit = mPanel.isOpen()?mDisplay:mHistoryScreen;
			int length = mEdit.getText().length();
			if(length > mReviewStart && length>=mReviewEnd)
			{
				Selection.setSelection(mEdit.getText(), mReviewStart, mReviewEnd);
				mLogic.onShift(mEdit , true);
			}
		} else {
			// The history screen is used when the display is hidden.
			EditText mEdit = View.VISIBLE == mDisplay.getVisibility()?mDisplay:mHistoryScreen;
			mLogic.onShift(mEdit, false);
			mEdit.setSelection(mEdit.getSelectionEnd());
			mLogic.goneCursor();		
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Unregisters the observer added in onCreate so it no longer calls back into this activity.
	 */
	@Override
	public void onDestroy()
	{
		getContentResolver().unregisterContentObserver(customObserver);
		super.onDestroy();
	}
	
	/**
	 * Only the two text fields get a menu. The default text items are removed and added back with
	 * this app's labels. Select all and start/stop selecting appear when there is text. Cut
	 * appears only for the display. Copy uses a selection label or a whole-text label depending on
	 * whether a range is selected.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		if (v.getId() == R.id.edit_op || v.getId() == R.id.history)
		{
			EditText mEdit = v.getId() == R.id.history?mHistoryScreen:mDisplay;
			if (mLogic.isSelecting() || mLogic.isMultiSelection(mEdit))
				mLogic.showCursor();

			menu.removeItem(android.R.id.paste);
			menu.removeItem(android.R.id.switchInputMethod);
			menu.removeItem(android.R.id.addToDictionary);
			menu.removeItem(android.R.id.copy);
			menu.removeItem(android.R.id.cut);
			menu.removeItem(android.R.id.selectAll);
			menu.removeItem(android.R.id.startSelectingText);
			menu.removeItem(android.R.id.stopSelectingText);

			// The clipboard may be empty
			CharSequence clipText = clipboard.getText();
			String clip = clipText == null ? "" : clipText.toString();

			if (mEdit.length() > 0)
			{
				menu.add(0, android.R.id.selectAll, 0, R.string.menu_select_all);
					menu.add(0, mLogic.isSelecting()?android.R.id.stopSelectingText:android.R.id.startSelectingText, 0,
					mLogic.isSelecting()?R.string.custom_menu_stop_selecting_text:R.string.custom_menu_start_selecting_text);
			}
			if (v.getId() == R.id.edit_op && mEdit.length() > 0)
			{
				menu.add(0, android.R.id.cut, 0,
				mEdit.getSelectionStart() != mEdit.getSelectionEnd()?
				R.string.menu_cut:R.string.menu_cut_all);
			}
			
			if (mEdit.length() > 0)
			{
				menu.add(0, android.R.id.copy, 0,
				mEdit.getSelectionStart() != mEdit.getSelectionEnd()?
				R.string.menu_copy:R.string.menu_copy_all);
			}
			
			// Paste appears only if the clipboard equals local_clip and both are non-empty. Text
			// placed on the clipboard elsewhere, or before this process set local_clip, is
			// therefore not offered.
			if (v.getId() == R.id.edit_op && local_clip.length() > 0 && clip.length() > 0 && local_clip.equals(clip))
			{
				menu.add(0, android.R.id.paste, 0, R.string.menu_paste);
			}
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Acts on the focused view rather than the view that owns the menu, and returns false when
	 * nothing has focus. Any item other than start or stop selecting ends selecting mode first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handle = false;
		View vw = getCurrentFocus();

		if(null == vw)
			return handle;

		if (vw.getId() == R.id.edit_op || vw.getId() == R.id.history)
		{
			mLogic.showCursor();
			EditText mEdit = vw.getId() == R.id.history?mHistoryScreen:mDisplay;
			int start = mLogic.getCursor(mEdit, true);
			int end = mLogic.getCursor(mEdit, false);
			int id = item.getItemId();
			if(id != android.R.id.startSelectingText && id != android.R.id.stopSelectingText)
				mLogic.setSelecting(false);

			switch (item.getItemId())
			{
				case android.R.id.selectAll:
					Selection.setSelection(mEdit.getText(), 0, mEdit.getText().length());
					handle = true;
					mLogic.setSelecting(true);
					break;
				// With no selection (start == end), the whole text is cut and the field is
				// cleared; otherwise only the range is removed. For example, with text "123+45",
				// start 4 and end 6, "45" is cut and "123+" is left.
				case android.R.id.cut:
					local_clip = start == end?
					mEdit.getText().toString():
					mEdit.getText().toString().substring(start, end);
					if(start == end)
					{
						mEdit.setText("");
					} else {
						mEdit.getText().replace(start, end, "");
					}
					clipboard.setText(local_clip);
					mLogic.goneCursor();
					mLogic.mEnterEnd = false;
					handle = true;
					break;
				case android.R.id.copy:
					local_clip = start == end?
					mEdit.getText().toString():
					mEdit.getText().toString().substring(start, end);
					clipboard.setText(local_clip);
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_SHIFT_LEFT);
					mEdit.dispatchKeyEvent(event);
					mEdit.setSelected(false);
					mLogic.goneCursor();
					handle = true;
					break;
				// Paste always goes to the display. Its current text is passed to setFrontText,
				// mPaste is set, and the clipboard text is handed to mLogic.insert.
				case android.R.id.paste:
					mLogic.setFrontText(mDisplay.getText().toString());
					StringBuilder text = new StringBuilder().append(clipboard.getText());
					mLogic.mPaste = true;
					mLogic.insert(text);
					mLogic.goneCursor();
					mLogic.mEnterEnd = false;

					handle = true;
					break;
				// Collapses a multi-character selection to its end, then calls onShift with true,
				// false and true, which leaves shift mode on.
				case android.R.id.startSelectingText:
					mLogic.setSelecting(false);
					if(mLogic.isMultiSelection(mEdit))
						mEdit.setSelection(mEdit.getSelectionEnd());
					mLogic.onShift(mEdit, true);
					mLogic.onShift(mEdit, false);
					mLogic.onShift(mEdit, true);
					handle = true;
					break;
				case android.R.id.stopSelectingText:
					mLogic.onShift(mEdit, false);
					mEdit.setSelection(mEdit.getSelectionEnd());
					mLogic.goneCursor();
					handle = true;
					break;
			}
		}
		return handle;
	}
	
    /**
     * Hides the cursor, then adds the clear-history item and both panel items;
     * onPrepareOptionsMenu decides which of them are visible.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	mLogic.goneCursor();
		MenuItem item = menu.add(0, CMD_CLEAR_HISTORY, 0, R.string.menu_del_history);
		item.setIcon(R.drawable.menu_del_history);
		item = menu.add(0, CMD_ADVANCED_PANEL, 0, R.string.menu_adv_panel);
		item.setIcon(R.drawable.menu_advanced_panel);
		item = menu.add(0, CMD_BASIC_PANEL, 0, R.string.menu_basic_panel);
		item.setIcon(R.drawable.menu_basic_panel);
        return super.onCreateOptionsMenu(menu);

    }
    
	/**
	 * Runs before each menu display. Clear history shows only on the display or history screen.
	 * With auto-rotate off, only the item for the other orientation shows: portrait offers the
	 * advanced panel, while landscape or any other value offers the basic one. With auto-rotate
	 * on, both panel items are hidden.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int rotation = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 0);
		int currentOrientation = getResources().getConfiguration().orientation;

		if(mLogic.isSelecting())
			mLogic.setSelecting(false);

		menu.findItem(CMD_CLEAR_HISTORY).setVisible(
				mLogic.isDisplayScreen() || mLogic.isHistoryScreen());
		
		if(rotation == 0){
			int view = 0;
			int unView = 0;
			
			switch (currentOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				view = CMD_ADVANCED_PANEL;
				unView = CMD_BASIC_PANEL;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
			default:
				view = CMD_BASIC_PANEL;
				unView = CMD_ADVANCED_PANEL;
			}
			menu.findItem(view).setVisible(true);
			menu.findItem(unView).setVisible(false);
			
		} else {
			menu.findItem(CMD_ADVANCED_PANEL).setVisible(false);
			menu.findItem(CMD_BASIC_PANEL).setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The panel items switch panels by locking the orientation. Any item id, known or not, returns
	 * true.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		switch (item.getItemId())
		{
			case CMD_CLEAR_HISTORY:
				mLogic.onHisClear();
				mLogic.goneCursor();			
				break;
			case CMD_ADVANCED_PANEL:
 				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case CMD_BASIC_PANEL:
 				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
		return true;
	}

	/**
	 * Collapses the selection to its end when mLogic's cursor state is off, and sets a long-click
	 * flag that onTouch clears on ACTION_UP. Returning false lets the view continue with its
	 * default long-click handling, such as the context menu.
	 */
	public boolean onLongClick(View v)
	{
		EditText mEdit = (v.getId() == R.id.history)?mHistoryScreen:mDisplay;
		if (!mLogic.getmCursorState())
		{
			mEdit.setSelection(mEdit.getSelectionEnd());
		}
		mLogic.setLongClick(true);
		return false;
	}

	/**
	 * Records the button so its image can be restored later, then passes the key action to
	 * mListener.
	 */
	public void onClick(View v) {
		review = v;
		mListener.onClick(v);
	}
}
