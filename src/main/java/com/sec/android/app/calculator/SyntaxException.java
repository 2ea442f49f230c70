package com.sec.android.app.calculator;

/**
 * An evaluation error: message is the string resource id shown, position the place in the input.
 */
public class SyntaxException extends Exception
{
	public int message;
	public int position;

	public SyntaxException set(int message, int position)
	{
		this.message = message;
		this.position = position;
		return this;
	}
}
