package com.talbenia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenia.R;
import com.talbenia.library.Helper;
import com.talbenia.library.Theme;

/**
 * <b>Styleable properties :</b>
 * <ul>
 * <li><b>{@code splashColor}</b> &ndash; The background color of the activity
 * containing the {@code FlatSplash}.</li>
 * <li><b>{@code splashDelay}</b> &ndash; How much time to show the splash.</li>
 * <li><b>{@code splashImage}</b> &ndash; An image to fill entire screen.</li>
 * </ul>
 * The application name, version and icon are taken directly from the package.
 * <p>
 * <b>To issue showing of other parts of the application after the
 * {@code FlatSplash}, you must use a callback. One may be set by
 * {@link TalbeniaData#setCallback(Callback) setCallback}.</b>
 */
public class FlatSplash extends Layout
{
	/**
	 * Receive notification after the splash has been displayed.
	 */
	public interface Callback
	{
		/**
		 * Called after the splash delay has passed. This is a good
		 * place to show view parts not shown at start.
		 */
		void afterLoading();
	}

	private TalbeniaData data;

	private TalbeniaView views;

	/**
	 * Create a Splash programmatically.
	 * @param context The context for this view.
	 */
	public FlatSplash(Context context)
	{
		super(context);
	}

	/**
	 * Create a Splash by XML layout inflater.
	 * @param context The context for this view.
	 * @param attrs A collection of attributes, as found associated with a tag in an XML document.
	 */
	public FlatSplash(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Create a Splash with a particular theme.
	 * @param context The context for the view.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
	 */
	public FlatSplash(Context context, int defStyle)
	{
		super(context, defStyle);
	}

	@Override
	protected void onAttach()
	{
		super.onAttach();

		// Views added by an earlier attach leave their parents first, as they are added again below.
		removeView(views.splashWrapper);
		removeView(views.splashImage);
		views.splashWrapper.removeAllViews();
		views.appWrapper.removeAllViews();

		RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(views.splashWrapper, params);

		views.splashWrapper.addView(views.appIcon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		views.splashWrapper.addView(views.appWrapper, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		views.appWrapper.addView(views.appName, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		views.appWrapper.addView(views.appVersion, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		addView(views.splashImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		views.splashWrapper.setGravity(Gravity.CENTER);
		views.splashWrapper.setOrientation(LinearLayout.HORIZONTAL);

		int margin = Helper.dpToPx(getContext(), 10);

		views.appIcon.setPadding(margin, margin, margin, margin);
		views.appIcon.setImageDrawable(Helper.getApplicationIcon(getContext()));

		views.appWrapper.setOrientation(LinearLayout.VERTICAL);
		views.appWrapper.setGravity(Gravity.CENTER_VERTICAL);

		views.appName.setTextSize(18f);
		views.appName.setTypeface(views.appName.getTypeface(), Typeface.BOLD);
		views.appName.setTextColor(Color.WHITE);
		views.appName.setText(Helper.getApplicationName(getContext()));

		views.appVersion.setTextSize(14f);
		views.appVersion.setTextColor(Color.WHITE);
		views.appVersion.setText(Helper.getVersionName(getContext()));
	}

	@Override
	protected void init(AttributeSet attrs, int defStyle)
	{
		views = new TalbeniaView(this);
		setBackgroundColor(Theme.getColorPrimaryDark(getContext()));
		data = new TalbeniaData(this, attrs, defStyle);
	}

	/**
	 * Returns the class that deals with the data.
	 */
	public TalbeniaData data()
	{
		return data;
	}

	/**
	 * Returns an object storing references to children views.
	 */
	public TalbeniaView view()
	{
		return views;
	}

	/**
	 * Stores references to the splash's view components for future reference
	 */
	public static class TalbeniaView
	{
		private Context context;
		private LinearLayout splashWrapper;
		private ImageView appIcon;
		private LinearLayout appWrapper;
		private TextView appName, appVersion;
		private ImageView splashImage;

		private TalbeniaView(FlatSplash creator)
		{
			this.context = creator.getContext();

			splashWrapper = new LinearLayout(context);
			appIcon = new ImageView(context);
			appWrapper = new LinearLayout(context);
			appName = new TextView(context);
			appVersion = new TextView(context);
			splashImage = new ImageView(context);
		}

		/**
		 * Returns the icon of the application, if {@link FlatSplash} is not
		 * used with an image.
		 */
		public ImageView getAppIcon()
		{
			return appIcon;
		}

		/**
		 * Returns the name of the application, if {@link FlatSplash} is not
		 * used with an image.
		 */
		public TextView getAppName()
		{
			return appName;
		}

		/**
		 * Returns the version of the application, if {@link FlatSplash} is not
		 * used with an image.
		 */
		public TextView getAppVersion()
		{
			return appVersion;
		}

		/**
		 * A container containing the {@link #getAppName() application name} and
		 * the {@link #getAppVersion() version}, next to the {@link #getAppIcon()
		 * application icon}.
		 */
		public LinearLayout getAppWrapper()
		{
			return appWrapper;
		}

		/**
		 * The image drawn on splash.
		 */
		public ImageView getSplashImage()
		{
			return splashImage;
		}

		/**
		 * A container containing the {@link #getAppIcon() icon} and the two
		 * others contents.
		 */
		public LinearLayout getSplashWrapper()
		{
			return splashWrapper;
		}
	}

	/**
	 * Manages the data of the splash screen.
	 */
	public static class TalbeniaData
	{
		private Context context;

		private FlatSplash splash;

		private long delay = 3000;

		private TalbeniaData(FlatSplash splash, AttributeSet attrs, int defStyle)
		{
			this.splash = splash;
			this.context = splash.getContext();

			splash.views.splashImage.setVisibility(GONE);

			if (Theme.available(attrs, defStyle))
			{
				Theme cfg = new Theme(context, attrs, defStyle, R.styleable.FlatSplash, R.styleable.FlatSplash_flatSplash);

				if (cfg.hasValue(R.styleable.FlatSplash_splashColor))
				{
					setSplashColor(cfg.getColor(R.styleable.FlatSplash_splashColor, Theme.getColorPrimaryDark(context)));
				}

				setSplashDelay(cfg.getInt(R.styleable.FlatSplash_splashDelay, (int) delay));

				if (cfg.hasValue(R.styleable.FlatSplash_splashImage))
				{
					setSplashImage(cfg.getResourceId(R.styleable.FlatSplash_splashImage, 0));
				}

				cfg.recycle();
			}
		}

		/**
		 * Calls the callback after the splash delay.
		 * @param callback An object which will handle this delayed call.
		 */
		public void setCallback(final Callback callback)
		{
			splash.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					callback.afterLoading();
				}
			}, delay);
		}

		/**
		 * The background color of the containing activity.
		 * @param color
		 */
		public void setSplashColor(int color)
		{
			splash.setBackgroundColor(color);
		}

		/**
		 * How much time to show the splash.
		 * @param delay
		 */
		public void setSplashDelay(long delay)
		{
			this.delay = delay;
		}

		/**
		 * An image to fill entire screen.
		 * @param resource Id of the image.
		 */
		public void setSplashImage(int resource)
		{
			splash.views.splashImage.setVisibility(VISIBLE);
			splash.views.splashWrapper.setVisibility(GONE);

			splash.views.splashImage.setImageResource(resource);
		}

		/**
		 * An image to fill entire screen.
		 * @param drawable Content of the image.
		 */
		public void setSplashImage(Drawable drawable)
		{
			splash.views.splashImage.setVisibility(VISIBLE);
			splash.views.splashWrapper.setVisibility(GONE);

			splash.views.splashImage.setImageDrawable(drawable);
		}
	}
}
