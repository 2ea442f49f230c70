package com.sec.android.app.calculator;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps the history in a private file of the app, so that it outlives the process.
 */
public class Persist
{
	private static final String FILE_NAME = "history";
	private final Context mContext;
	public final History history = new History();

	public Persist(Context context)
	{
		mContext = context;
	}

	public void save()
	{
		try (DataOutputStream out = new DataOutputStream(mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)))
		{
			out.writeInt(history.entries.size());
			for (String[] entry : history.entries)
			{
				out.writeUTF(entry[0]);
				out.writeUTF(entry[1]);
			}
		} catch (IOException e) {
			Log.e("Persist", "save", e);
		}
	}

	/**
	 * Replaces what history holds with the file's entries; with no file yet it stays empty.
	 */
	public void Reload()
	{
		history.clear();
		try (DataInputStream in = new DataInputStream(mContext.openFileInput(FILE_NAME)))
		{
			for (int n = in.readInt(); n > 0; n--)
				history.enter(in.readUTF(), in.readUTF());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("Persist", "Reload", e);
		}
	}
}
