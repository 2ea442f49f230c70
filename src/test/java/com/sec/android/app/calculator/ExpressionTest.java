/*
 * Tests of evaluation alone: an EventHandler built on two plain EditTexts and an empty History,
 * with no activity. The enter helper puts an expression on the display, calls onEnter and checks
 * that the display now begins with that expression, a newline and "="; it returns what follows the
 * last "=", the result or the error message.
 */
package com.sec.android.app.calculator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules behind "=": EventHandler.onEnter evaluates the display through CExpression and shows
 * the formatted result or the error message on a line of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final EditText display = new EditText(context);
	private final EventHandler handler = new EventHandler(context, display, new EditText(context), new History());

	private String enter(String expression)
	{
		display.setText(expression);
		handler.onEnter();
		String text = display.getText().toString();
		assertEquals(expression + "\n=", text.substring(0, text.lastIndexOf('=') + 1));
		return text.substring(text.lastIndexOf('=') + 1);
	}

	@Test
	public void precedenceAndGrouping()
	{
		assertEquals("14", enter("2+3×4"));
		assertEquals("4", enter("5-2+1"));
		assertEquals("8", enter("8÷2×2"));
		assertEquals("18", enter("2×3^2"));
		// Factorial binds tighter than power: 3! is 6 and 2^6 is 64, while "5-2+1" and "8÷2×2" run
		// left to right.
		assertEquals("64", enter("2^3!"));
		assertEquals("-6", enter("(-3)×2"));
	}

	@Test
	public void anglesAreDegreesWithExactZeros()
	{
		assertEquals("0.5", enter("sin(30)"));
		assertEquals("0", enter("sin(180)"));
		assertEquals("0", enter("cos(90)"));
		assertEquals("0", enter("tan(180)"));
		assertEquals("1", enter("tan(45)"));
		assertEquals("Error", enter("tan(90)"));
	}

	@Test
	public void functionsAndTheirDomains()
	{
		assertEquals("120", enter("5!"));
		// % divides its operand by 100: 10% is 0.1, and 200×0.1 is 20.
		assertEquals("20", enter("200×10%"));
		assertEquals("4", enter("√(16)"));
		assertEquals("2", enter("log(100)"));
		assertEquals("1", enter("ln(e)"));
		assertEquals("7", enter("abs(-7)"));
		assertEquals("Invalid input for function", enter("√(-4)"));
		assertEquals("Invalid input for function", enter("log(-1)"));
		assertEquals("Invalid input for function", enter("log(0)"));
		assertEquals("Invalid input for function", enter("ln(0)+1"));
		assertEquals("Invalid input for function", enter("3.5!"));
	}

	@Test
	public void limitsAndErrors()
	{
		// Sixteen digits break the 15-digit limit, eleven decimals the 10-decimal one, and 21 "+"
		// signs the 20-operator one.
		assertEquals("Up to 15 digits", enter("1234567890123456"));
		assertEquals("Up to 10 decimals", enter("0.12345678901"));
		assertEquals("Up to 20 operators", enter("1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1+1"));
		assertEquals("Syntax error", enter("2+"));
	}

	@Test
	public void resultFormatting()
	{
		assertEquals("1,234,567,000", enter("1234567×1000"));
		// 99999999² is 9999999800000001, 16 digits, so it is shown in E notation; 2÷3 is rounded
		// to 10 decimals, which also hides the binary error of 0.1+0.2.
		assertEquals("9.9999998E15", enter("99999999×99999999"));
		assertEquals("0.6666666667", enter("2÷3"));
		assertEquals("0.3", enter("0.1+0.2"));
		assertEquals("1E-8", enter("0.00001÷1000"));
		assertEquals("1E20", EventHandler.doubleToString(1.0E20));
		assertEquals("-1,234.5", handler.changeNumFomat("-1234.5"));
	}
}
