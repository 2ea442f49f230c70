/*
 * Static helpers sort expression characters into tokens, operators, two-operand operators, digits
 * and the accepted character set. Two static strings, mTrans and mOrigin, are shared across the
 * process through getters and setters.
 */
package com.sec.android.app.calculator;

class Cmyfunc
{
	private static String mTrans = "";
	private static String mOrigin = "";
	/**
	 * Accepts the letters l, g, s, c, t and a, and char 0, as well as the operator and bracket
	 * symbols.
	 */
	static boolean isToken(char a)
	{
		switch (a)
		{
		case '\u221a':
		case '\u00d7':
		case '\u00f7':
		case (char) 0:
		case '+':
		case '-':
		case '^':
		case '(':
		case ')':
		case '%':
		case '!':
		case 'l':
		case 'g':
		case 's':
		case 'c':
		case 't':
		case 'a':
			return true;
		default:
			return false;
		}
	}
	static boolean isOprator(char a)
	{
		return (a == '+' || a == '-' || a == '\u00d7' || a == '\u00f7');
	}
	static boolean isOpByTwo(char a)
	{
		return (a == '+' || a == '-' || a == '\u00d7' || a == '\u00f7' ||
				a == '^' || a == '%');
	}
	static boolean isSpace(char a)
	{
		return (a == ' ');
	}	
	/**
	 * Leaves out 'e' because isDigit counts it as part of a number, together with 'E', 'π' and
	 * ','.
	 */
	static boolean isChar(char c)
	{
		return (('a' <= c && c <= 'z') && c != 'e');
	}
	static boolean isDigit(char c)
	{
		return (((('0' <= c) && (c <= '9')) || (c == 'e') || (c == 'π') || (c=='E')) || ( c == ',' ));
	}
	static boolean isOnlyDigit(char c)
	{
		return ((('0' <= c) && (c <= '9')) || ( c == ',' ));
	}
	static boolean isCharSet(char c)
	{
		return (isChar(c) || isToken(c) || isSpace(c) || isDigit(c) || 
				(c == '.') || (c == '-') || (c == 'E') || (c=='=') || 
				(c=='\n') || (c == ','));
	}

	public static String getmTrans()
	{
		return mTrans;
	}
	public static void setmTrans(String mTrans)
	{
		Cmyfunc.mTrans = mTrans;
	}
	public static String getmOrigin()
	{
		return mOrigin;
	}
	public static void setmOrigin(String mOrigin)
	{
		Cmyfunc.mOrigin = mOrigin;
	}
	public static void clearmOrigin()
	{
		Cmyfunc.mOrigin = "";
	}
};
