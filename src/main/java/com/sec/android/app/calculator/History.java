package com.sec.android.app.calculator;

import java.util.ArrayList;

/**
 * The results entered so far, oldest first, each kept as its expression and its result.
 */
public class History
{
	final ArrayList<String[]> entries = new ArrayList<String[]>();

	public void enter(String expression, String result)
	{
		entries.add(new String[] { expression, result });
	}

	public void clear()
	{
		entries.clear();
	}

	public boolean isHistory()
	{
		return !entries.isEmpty();
	}

	/**
	 * The text of the history screen: each entry as its expression and an "=result" line.
	 */
	public String getText()
	{
		StringBuilder text = new StringBuilder();
		for (String[] entry : entries)
			text.append(text.length() == 0 ? "" : "\n").append(entry[0]).append("\n=").append(entry[1]);
		return text.toString();
	}
}
