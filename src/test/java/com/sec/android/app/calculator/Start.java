package com.sec.android.app.calculator;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric stands in for the device, builds the real Calculator, taps the keys
 * named in -Dkeys by their labels and prints the display after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run()
	{
		Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
		for (String label : System.getProperty("keys", "").trim().split("\\s+"))
			System.out.println(label + "\t" + tap(calculator, label).replace('\n', ' '));
	}

	/** Clicks the keys whose labels the words of keys name, and returns the display's text. */
	static String tap(Activity calculator, String keys)
	{
		for (String label : keys.split(" "))
			key(calculator.findViewById(R.id.panel_content), label).performClick();
		return ((EditText) calculator.findViewById(R.id.edit_op)).getText().toString();
	}

	static View key(View view, String label)
	{
		if (view instanceof Button && ((Button) view).getText().toString().equals(label))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View key = key(((ViewGroup) view).getChildAt(i), label);
			if (key != null)
				return key;
		}
		return null;
	}
}
