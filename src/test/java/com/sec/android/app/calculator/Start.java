package com.sec.android.app.calculator;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric stands in for the device, builds the real Calculator, taps the keys
 * named in -Dkeys by their labels (in landscape with -Dland) and prints the display after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run()
	{
		if (Boolean.getBoolean("land"))
			RuntimeEnvironment.setQualifiers("land");
		Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
		for (String label : System.getProperty("keys", "").trim().split("\\s+"))
			System.out.println(label + "\t" + tap(calculator, label).replace('\n', ' '));
	}

	/** Clicks the shown keys whose labels the words of keys name, and returns the display's text. */
	static String tap(Activity calculator, String keys)
	{
		for (String label : keys.split(" "))
			key(calculator, label).performClick();
		return ((EditText) calculator.findViewById(R.id.edit_op)).getText().toString();
	}

	private static View key(Activity calculator, String label)
	{
		for (View key : calculator.findViewById(R.id.panel_content).getTouchables())
			if (((Button) key).getText().toString().equals(label))
				return key;
		throw new IllegalArgumentException("no shown key " + label);
	}
}
