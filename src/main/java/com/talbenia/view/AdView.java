package com.talbenia.view;

import android.content.Context;
import android.util.AttributeSet;

import com.talbenia.ads.AdLayout;

/**
 * An {@code AdView} can show an ad to the user.
 */
public class AdView extends AdLayout
{
	static LayoutAd.TalbeniaAd sharedAd;

	/**
	 * Create an AdView programmatically.
	 * 
	 * @param context The context for this view.
	 */
	public AdView(Context context)
	{
		super(context);
	}

	/**
	 * Create an AdView by XML layout inflater.
	 * 
	 * @param context The context for this view.
	 * @param attrs A collection of attributes, as found associated with a tag in an XML document.
	 */
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Create an AdView with a particular theme.
	 * 
	 * @param context The context for the view.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
	 */
	public AdView(Context context, int defStyle)
	{
		super(context, defStyle);
	}

	@Override
	protected void onAttach()
	{
		if (sharedAd != null)
		{
			setConfig(sharedAd);
		}

		super.onAttach();
	}
}
