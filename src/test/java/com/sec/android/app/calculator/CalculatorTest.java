/*
 * Robolectric tests that build and set up a Calculator activity and drive it through its menus,
 * views and settings. JUnit makes a new instance for each test, so every test starts from a fresh
 * controller and activity; calculator is reassigned after each recreate because the controller
 * then holds a new activity. The helpers build menus by hand: optionsMenu runs create and prepare
 * on a new menu each call, and contextMenu focuses the view first, so each call reflects the state
 * at that moment.
 */
package com.sec.android.app.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * The activity's own jobs: options and context menus, rotation, orientation and key feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest
{
	private final ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class).setup();
	private Calculator calculator = controller.get();
	private final ContentResolver resolver = calculator.getContentResolver();

	private EditText display()
	{
		return calculator.findViewById(R.id.edit_op);
	}

	private Menu optionsMenu()
	{
		Menu menu = new RoboMenu(calculator);
		calculator.onCreateOptionsMenu(menu);
		calculator.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String visibleItems(Menu menu)
	{
		StringBuilder titles = new StringBuilder();
		// Titles of the visible items, each followed by ';', in menu order, so one assertion
		// checks both which items show and their order.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				titles.append(menu.getItem(i).getTitle()).append(';');
		return titles.toString();
	}

	private Menu contextMenu(int viewId)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(calculator);
		// A long press focuses the view it opens the menu on.
		shadowOf(calculator).setCurrentFocus(calculator.findViewById(viewId));
		calculator.onCreateContextMenu(menu, calculator.findViewById(viewId), null);
		return menu;
	}

	private void select(Menu menu, int itemId)
	{
		calculator.onContextItemSelected(menu.findItem(itemId));
	}

	@Test
	public void clearHistoryShowsOnlyWithSomethingToClear()
	{
		// Menu.FIRST is the clear-history item; a single digit on the display, with no '=' yet, is
		// already enough to show it.
		assertFalse(optionsMenu().findItem(Menu.FIRST).isVisible());
		Start.tap(calculator, "5");
		assertTrue(optionsMenu().findItem(Menu.FIRST).isVisible());
	}

	@Test
	public void panelItemsSwitchOrientationWhileAutoRotateIsOff()
	{
		Menu menu = optionsMenu();
		assertEquals("Advanced panel;", visibleItems(menu));
		// Menu.FIRST + 2 requests landscape; the qualifier change and recreate then play the
		// rotation, after which only the other panel item shows, and Menu.FIRST + 1 requests
		// portrait.
		calculator.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, calculator.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		calculator = controller.recreate().get();
		menu = optionsMenu();
		assertEquals("Basic panel;", visibleItems(menu));
		calculator.onOptionsItemSelected(menu.findItem(Menu.FIRST + 1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, calculator.getRequestedOrientation());
		Settings.System.putInt(resolver, "accelerometer_rotation", 1);
		assertEquals("", visibleItems(optionsMenu()));
	}

	@Test
	public void displayContextMenuCopiesCutsAndPastes()
	{
		Start.tap(calculator, "1 2 + 3");
		Menu menu = contextMenu(R.id.edit_op);
		// With text but no selecting mode, Cut and Copy act on the whole display and no Paste item
		// is offered.
		assertEquals("Select all;Start selecting text;Cut all;Copy all;", visibleItems(menu));
		select(menu, android.R.id.copy);
		ClipboardManager clipboard = (ClipboardManager) calculator.getSystemService(Calculator.CLIPBOARD_SERVICE);
		assertEquals("12+3", clipboard.getText().toString());
		Start.tap(calculator, "C");
		menu = contextMenu(R.id.edit_op);
		assertEquals("Paste;", visibleItems(menu));
		select(menu, android.R.id.paste);
		assertEquals("12+3", display().getText().toString());
		select(contextMenu(R.id.edit_op), android.R.id.selectAll);
		menu = contextMenu(R.id.edit_op);
		// After selectAll the menu is in selecting mode: Cut and Copy drop "all" and Paste joins
		// them.
		assertEquals("Select all;Stop selecting text;Cut;Copy;Paste;", visibleItems(menu));
		// The range 1 to 4 of "12+3" is "2+3", so the cut leaves "1" and puts "2+3" on the
		// clipboard.
		display().setSelection(1, 4);
		select(menu, android.R.id.cut);
		assertEquals("1", display().getText().toString());
		assertEquals("2+3", clipboard.getText().toString());
		clipboard.setText("7");
		// After the cut, the display "1" gets no Paste item at all although the clipboard holds
		// "7"; findItem gives null for an item never added, not for a hidden one.
		assertNull(contextMenu(R.id.edit_op).findItem(android.R.id.paste));
	}

	@Test
	public void historyContextMenuOnlyCopies()
	{
		Start.tap(calculator, "2 + 3 =");
		calculator.findViewById(R.id.panel_handle).performClick();
		EditText history = calculator.findViewById(R.id.history);
		history.setSelection(0, 3);
		Menu menu = contextMenu(R.id.history);
		// The history menu has no Cut or Paste and its Copy has no "all"; opening the menu also
		// makes the history's cursor visible.
		assertEquals("Select all;Start selecting text;Copy;", visibleItems(menu));
		assertTrue(history.isCursorVisible());
		select(menu, android.R.id.copy);
		ClipboardManager clipboard = (ClipboardManager) calculator.getSystemService(Calculator.CLIPBOARD_SERVICE);
		assertEquals("2+3", clipboard.getText().toString());
	}

	@Test
	public void rotationKeepsTheDisplayAndShowsAllKeysInLandscape()
	{
		// Every shown key of the panel counts: 20 in portrait, 35 in landscape.
		assertEquals(20, calculator.findViewById(R.id.panel_content).getTouchables().size());
		// A digit after a result starts a new display "4", whose full selection 0 to 1 must
		// survive the rotation.
		Start.tap(calculator, "2 + 3 = 4");
		select(contextMenu(R.id.edit_op), android.R.id.selectAll);
		RuntimeEnvironment.setQualifiers("+land");
		calculator = controller.recreate().get();
		assertEquals(35, calculator.findViewById(R.id.panel_content).getTouchables().size());
		assertEquals("4", display().getText().toString());
		assertEquals(0, display().getSelectionStart());
		assertEquals(1, display().getSelectionEnd());
	}

	@Test
	public void rotationKeepsAClosedPanel()
	{
		Start.tap(calculator, "2 + 3 =");
		// The closed panel must come back closed after a recreate, and reopening it must bring
		// back the display's text.
		calculator.findViewById(R.id.panel_handle).performClick();
		calculator = controller.recreate().get();
		EditText history = calculator.findViewById(R.id.history);
		assertTrue(history.isShown());
		assertFalse(display().isShown());
		assertEquals("2+3\n=5", history.getText().toString());
		calculator.findViewById(R.id.panel_handle).performClick();
		assertEquals("2+3\n=5", display().getText().toString());
	}

	@Test
	public void orientationFollowsTheAutoRotateSetting()
	{
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, calculator.getRequestedOrientation());
		Settings.System.putInt(resolver, "accelerometer_rotation", 1);
		// The requested orientation follows the notification for the setting's URI, which idling
		// the main looper delivers.
		resolver.notifyChange(Settings.System.getUriFor("accelerometer_rotation"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, calculator.getRequestedOrientation());
	}

	private void touch(View key, int action, int expectedBackground)
	{
		// Touches at 0,0, then checks which drawable resource the key's background was last
		// created from.
		key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
		assertEquals(expectedBackground, shadowOf(key.getBackground()).getCreatedFromResId());
	}

	@Test
	public void touchingAKeyShowsItPressedWithHapticFeedback()
	{
		View key = calculator.findViewById(R.id.bt_7);
		touch(key, MotionEvent.ACTION_DOWN, R.drawable.port_bt_7_pressed);
		assertEquals(9, shadowOf(key).lastHapticFeedbackPerformed());
		touch(key, MotionEvent.ACTION_UP, R.drawable.port_bt_7);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeysUseTheLandscapeImages()
	{
		View key = calculator.findViewById(R.id.bt_sin);
		touch(key, MotionEvent.ACTION_DOWN, R.drawable.land_bt_sin_pressed);
		touch(key, MotionEvent.ACTION_UP, R.drawable.land_bt_sin);
	}

	@Test
	public void keyToneFollowsTheDialPadToneSetting()
	{
		assertTrue(calculator.mDTMFToneEnabled);
		Settings.System.putInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 0);
		// The tone setting is on by default and is picked up again after a pause and resume.
		controller.pause().resume();
		assertFalse(calculator.mDTMFToneEnabled);
	}
}
