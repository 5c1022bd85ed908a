package com.talbenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * This class is the abstraction of any feature layout class of this library.<br>
 * It should be used as inflated layout or as suggested by subclasses, by a set
 * of library functions.
 */
public abstract class Layout extends RelativeLayout
{
	/**
	 * Create a Layout programmatically.
	 * @param context The context for this view.
	 */
	public Layout(Context context)
	{
		super(context);
		init(null, 0);
	}

	/**
	 * Create a Layout with a particular theme.
	 * @param context The context for the view.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
	 */
	public Layout(Context context, int defStyle)
	{
		super(context);
		init(null, defStyle);
	}

	/**
	 * Create a Layout by XML layout inflater.
	 * @param context The context for this view.
	 * @param attrs A collection of attributes, as found associated with a tag in an XML document.
	 */
	public Layout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs, 0);
	}

	/**
	 * Called after the view is attached to a window.
	 */
	protected void onAttach()
	{

	}

	/**
	 * Called from the constructors to initialize the view.
	 *
	 * @param attrs A collection of attributes, as found associated with a tag in an XML document.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
	 */
	protected abstract void init(AttributeSet attrs, int defStyle);

	/**
	 * Called after the view is detached from a window.
	 */
	protected void onRelease()
	{

	}

	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		onAttach();
	}

	/**
	 * Called when the back button is pressed.<br>
	 * Must return {@code true} to prevent going to previous activity.
	 */
	public boolean onBackPressed()
	{
		return false;
	}

	@Override
	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		onRelease();
	}

	/**
	 * Called when the window gains focus.
	 */
	protected void onFocusGained()
	{

	}

	/**
	 * Called when the window loses focus.
	 */
	protected void onFocusLost()
	{

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return (keyCode == KeyEvent.KEYCODE_BACK && onBackPressed()) || super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus)
		{
			onFocusGained();
		}
		else
		{
			onFocusLost();
		}
	}
}
