/*
 * Tests that click the landscape keys by their labels through Start.tap, so every key, the
 * advanced ones included, is shown. Each test gets a fresh Calculator, and taps within one test
 * build on the same display, so a later assertion starts from the text an earlier one left.
 */
package com.sec.android.app.calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each key of the landscape keypad, clicked on the running Calculator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class KeypadTest
{
	private final Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
	private final EditText display = calculator.findViewById(R.id.edit_op);

	private String tap(String keys)
	{
		return Start.tap(calculator, keys);
	}

	@Test
	public void digitsAreGrouped()
	{
		assertEquals("1,234,567", tap("1 2 3 4 5 6 7"));
	}

	@Test
	public void leadingZeroIsReplaced()
	{
		assertEquals("5", tap("0 5"));
		// The zero after "+" starts a number of its own, whatever came before; past 20 operators the
		// error line stays, and the digits with it.
		assertEquals("1+".repeat(21) + "5\n=Up to 20 operators", tap("C " + "1 + ".repeat(21) + "0 5"));
	}

	@Test
	public void secondDecimalPointInANumberIsRefused()
	{
		assertEquals("1.5", tap("1 . 5 ."));
		// The second call continues "1.5": "+" then "." starts a new number, and a point with no
		// digit before it gets a leading zero.
		assertEquals("1.5+0.", tap("+ ."));
	}

	@Test
	public void secondOperatorReplacesTheFirst()
	{
		assertEquals("2×", tap("2 + ×"));
	}

	@Test
	public void equalsShowsTheResultLine()
	{
		assertEquals("7×6\n=42", tap("7 × 6 ="));
	}

	@Test
	public void equalsAgainRepeatsTheLastOperation()
	{
		// The second "=" applies the last operation "+3" again, now to the result 5.
		assertEquals("5+3\n=8", tap("2 + 3 = ="));
	}

	@Test
	public void clearEmptiesTheDisplay()
	{
		assertEquals("", tap("1 + 2 C"));
	}

	@Test
	public void backspaceDeletesACharacterOrAWholeFunction()
	{
		assertEquals("1", tap("1 2 ⌫"));
		// Continuing from "1", sin inserts "×sin(" and one backspace removes "sin(" whole.
		assertEquals("1×", tap("sin ⌫"));
	}

	@Test
	public void holdingBackspaceDeletesUntilReleased()
	{
		tap("1 2 3 4");
		View key = calculator.findViewById(R.id.sqrt);
		key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Running main-looper tasks one at a time lets the long press fire and its repeated
		// deletes run; the loop stops once two characters remain, and after ACTION_UP fifty more
		// tasks must leave them untouched.
		for (int i = 0; i < 50 && display.length() > 2; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("12", display.getText().toString());
		key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		for (int i = 0; i < 50; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("12", display.getText().toString());
	}

	@Test
	public void parentheses()
	{
		assertEquals("(2+3)×2\n=10", tap("( 2 + 3 ) × 2 ="));
	}

	@Test
	public void plusMinusNegatesTheNumber()
	{
		assertEquals("-5", tap("5 ±"));
		// The second ± works on "-5" and gives "5" back.
		assertEquals("5", tap("±"));
	}

	@Test
	public void percent()
	{
		assertEquals("50%\n=0.5", tap("5 0 % ="));
	}

	@Test
	public void reciprocal()
	{
		// 1/x after a number inserts a multiplication first; the open "(1÷" is completed by the
		// next taps.
		assertEquals("4×(1÷", tap("4 1/x"));
		assertEquals("4×(1÷2)\n=2", tap("2 ="));
	}

	@Test
	public void absoluteValue()
	{
		assertEquals("abs(-3)\n=3", tap("abs − 3 ="));
	}

	@Test
	public void functionKey()
	{
		// 2×sin(30) is 2×0.5, so the degrees rule holds on the keypad too.
		assertEquals("2×sin(30)\n=1", tap("2 sin 3 0 ="));
	}

	@Test
	public void pi()
	{
		assertEquals("2×π\n=6.2831853072", tap("2 π ="));
	}

	@Test
	public void hardwareKeysTypeIntoTheDisplay()
	{
		// 1, 7 and delete leave "1"; '*' arrives as "×", and Enter evaluates 1×6.
		for (int code : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_STAR,
				KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER })
		{
			display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		assertEquals("1×6\n=6", display.getText().toString());
	}

	@Test
	public void emptyEqualsDoesNothing()
	{
		assertEquals("", tap("="));
	}

	@Test
	public void misplacedClosingParenthesis()
	{
		// A ")" with no open parenthesis gives the error line at once, without "=".
		assertEquals("2\n=Invalid input", tap("2 )"));
	}

	@Test
	public void divisionByZero()
	{
		assertEquals("1÷0\n=Division by zero", tap("1 ÷ 0 ="));
	}
}
