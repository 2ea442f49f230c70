/*
 * A LinearLayout whose panel_handle child, on each click, flips the panel_content child between
 * VISIBLE and GONE, swaps the handle's background between the two drawables loaded in the
 * constructor, and then tells the listener, if one is set. The open state is never stored: isOpen
 * reads it back from the content's visibility. onFinishInflate looks up both children, so isOpen
 * and the view getters depend on it having run.
 */
package com.sec.android.widgetapp.calculator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sec.android.app.calculator.R;

/**
 * A sliding panel: a tap on its handle shows or hides its content and tells the listener.
 */
public class Panel extends LinearLayout
{
	public interface OnPanelListener
	{
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}

	private View mHandle;
	private View mContent;
	private final Drawable mOpenedHandle;
	private final Drawable mClosedHandle;
	private OnPanelListener mListener;

	public Panel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mOpenedHandle = context.getResources().getDrawable(R.drawable.panel_handle_open);
		mClosedHandle = context.getResources().getDrawable(R.drawable.panel_handle_closed);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mHandle = findViewById(R.id.panel_handle);
		mContent = findViewById(R.id.panel_content);
		mHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				// Any visibility other than VISIBLE, INVISIBLE included, counts as closed, so such
				// a click opens the panel.
				boolean open = !isOpen();
				mContent.setVisibility(open ? VISIBLE : GONE);
				mHandle.setBackgroundDrawable(open ? mOpenedHandle : mClosedHandle);
				if (mListener == null)
					return;
				if (open)
					mListener.onPanelOpened(Panel.this);
				else
					mListener.onPanelClosed(Panel.this);
			}
		});
	}

	public View getHandle()
	{
		return mHandle;
	}

	public View getContent()
	{
		return mContent;
	}

	public Drawable getClosedHandle()
	{
		return mClosedHandle;
	}

	public boolean isOpen()
	{
		return mContent.getVisibility() == VISIBLE;
	}

	public void setOnPanelListener(OnPanelListener listener)
	{
		mListener = listener;
	}
}
