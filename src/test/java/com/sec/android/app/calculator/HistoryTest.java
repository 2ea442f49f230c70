/*
 * Tests that read the history the way a user does: the history helper clicks the panel handle,
 * closing the panel that a new activity starts with open, and returns the text of the history
 * screen. Each entry appears as its expression and an "=result" line, joined by newlines.
 */
package com.sec.android.app.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The history panel: closing it shows the results entered, and the history outlives the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
	private final ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class).setup();
	private final Calculator calculator = controller.get();

	private static String history(Calculator calculator)
	{
		calculator.findViewById(R.id.panel_handle).performClick();
		return ((EditText) calculator.findViewById(R.id.history)).getText().toString();
	}

	@Test
	public void closingThePanelShowsTheHistoryAndOpeningItTheDisplay()
	{
		Start.tap(calculator, "2 + 3 = 4 × 5 =");
		View display = calculator.findViewById(R.id.edit_op);
		View historyScreen = calculator.findViewById(R.id.history);
		assertEquals("2+3\n=5\n4×5\n=20", history(calculator));
		assertTrue(historyScreen.isShown());
		assertFalse(display.isShown());
		// The keys sit inside the panel content, so closing the panel hides them.
		assertFalse(calculator.findViewById(R.id.bt_7).isShown());
		calculator.findViewById(R.id.panel_handle).performClick();
		assertTrue(display.isShown());
		assertFalse(historyScreen.isShown());
		assertTrue(calculator.findViewById(R.id.bt_7).isShown());
	}

	@Test
	public void historyOutlivesTheActivity()
	{
		Start.tap(calculator, "2 + 3 =");
		controller.pause().stop().destroy();
		// The history is read by a second activity built after the first was destroyed, so it has
		// to come from storage rather than from the first activity's objects.
		assertEquals("2+3\n=5", history(Robolectric.buildActivity(Calculator.class).setup().get()));
	}

	@Test
	public void clearHistoryEmptiesTheHistoryAndItsFile()
	{
		Start.tap(calculator, "2 + 3 =");
		// The clear item empties the display as well, and the rebuilt activity finds no entries.
		shadowOf(calculator).clickMenuItem(Menu.FIRST);
		assertEquals("", ((EditText) calculator.findViewById(R.id.edit_op)).getText().toString());
		controller.pause().stop().destroy();
		assertEquals("", history(Robolectric.buildActivity(Calculator.class).setup().get()));
	}
}
