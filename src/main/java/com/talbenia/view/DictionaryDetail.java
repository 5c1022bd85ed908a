package com.talbenia.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.widget.CursorAdapter;
import android.util.AttributeSet;
import android.widget.ListView;

import com.talbenia.R;
import com.talbenia.ads.AppKey;
import com.talbenia.csv.DictionaryAdapter;
import com.talbenia.csv.DictionaryDatabase;
import com.talbenia.csv.EntryDialog;
import com.talbenia.library.Theme;

import java.io.File;

/**
 * A flat and simple layout for showing dictionary's entry detail.<br>
 * <b>Styleable properties :</b>
 * <ul>
 * <li><b>{@code csv}</b> &ndash; The CSV resource to read.</li>
 * <li><b>{@code titleColumn}</b> &ndash; Which column to read as title of the
 * 		entry.</li>
 * <li><b>{@code subtitleColumn}</b> &ndash; Which column to read as subtitle of
 * 		the entry.</li>
 * </ul>
 * The following properties can be issued manually :
 * <ul>
 * <li>{@code {@link TalbeniaData#setIntent(Intent) setIntent(Intent)}}</li>
 * <li>{@code {@link TalbeniaData#setCsvFile(File) setCsvFile(File)}}</li>
 * <li>{@code {@link TalbeniaData#setCsvResource(int) setCsvResource(int)}}</li>
 * </ul>
 * Other available methods :
 * <ul>
 * <li>{@code {@link TalbeniaData#setId(long) setId(long)}}</li>
 * <li>{@code {@link TalbeniaData#switchBookmark() switchBookmark()}}</li>
 * <li>{@code {@link TalbeniaData#setSubtitleColumn(int) setSubtitleColumn(int)}}</li>
 * <li>{@code {@link TalbeniaData#setTitleColumn(int) setTitleColumn(int)}}</li>
 * </ul>
 * This layout can also be shown when clicking on an entry of the
 * {@code {@link Dictionary}} layout, if the {@code detailClass} property
 * is set.
 */
public class DictionaryDetail extends LayoutAd
{
	private TalbeniaView detailView;

	private TalbeniaData detailData;

	/**
	 * Create a new DictionaryDetail (Ready to use) programmatically.
	 * @param context The context for this view.
	 */
	public DictionaryDetail(Context context)
	{
		super(context);
	}

	/**
	 * Create a new DictionaryDetail (Ready to use) by XML layout inflater.
	 * @param context The context for this view.
	 * @param attrs A collection of attributes, as found associated with a tag in an XML document.
	 */
	public DictionaryDetail(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Create a new DictionaryDetail (Ready to use)  with a particular theme.
	 * @param context The context for the view.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
	 */
	public DictionaryDetail(Context context, int defStyle)
	{
		super(context, defStyle);
	}

	@Override
	protected void onAttach()
	{
		super.onAttach();

		getFrame().addView(detailView.listView);

		detailView.listView.setAdapter(detailData.adapter);
	}

	@Override
	protected void init(AttributeSet attrs, int defStyle)
	{
		setAd(new TalbeniaAd(this, attrs, defStyle, new AppKey(new char[]{}), 3));

		detailView = new TalbeniaView(this);
		detailData = new TalbeniaData(this, attrs, defStyle);
	}

	/**
	 * Returns an object handling the data of the layout.
	 */
	public TalbeniaData data()
	{
		return detailData;
	}

	@Override
	public boolean onBackPressed()
	{
		showInterstitial();
		return super.onBackPressed();
	}

	/**
	 * Returns an object storing references to components of the layout.
	 */
	public TalbeniaView view()
	{
		return detailView;
	}

	/**
	 * Stores references to the detail's view components for future reference.
	 */
	public static class TalbeniaView
	{
		private ListView listView;

		private TalbeniaView(DictionaryDetail creator)
		{
			listView = new ListView(creator.getContext());
		}
	}


	/**
	 * Manages the data of the detail.
	 */
	public static class TalbeniaData
	{
		private Context context;
		private DictionaryDetail detail;
		private DictionaryDatabase database;
		private Cursor cursor;
		private long id;
		private final DictionaryAdapter adapter;
		private int subtitleColumn;
		private int titleColumn;

		private TalbeniaData(DictionaryDetail detail, AttributeSet attrs, int defStyle)
		{
			this.subtitleColumn = 2;
			this.titleColumn = 1;
			this.detail = detail;
			this.context = detail.getContext();

			if (Theme.available(attrs, defStyle))
			{
				Theme cfg = new Theme(context, attrs, defStyle, R.styleable.Dictionary, R.styleable.Dictionary_dictionary);

				setTitleColumn(cfg.getInt(R.styleable.Dictionary_titleColumn, 1));

				setSubtitleColumn(cfg.getInt(R.styleable.Dictionary_subtitleColumn, 2));

				if (cfg.hasValue(R.styleable.Dictionary_csv))
				{
					setCsvResource(cfg.getResourceId(R.styleable.Dictionary_csv, 0));
				}

				cfg.recycle();
			}

			adapter = new DictionaryAdapter(this.context, cursor);
		}

		private void setDatabase(DictionaryDatabase database)
		{
			this.database = database;
		}

		/**
		 * Copies the current entry.
		 */
		public void copy()
		{
			if (database != null && cursor != null)
			{
				EntryDialog.copyEntries(detail.getContext(), cursor);
			}
		}

		/**
		 * The adapter for display entries as arrays in the {@link
		 * TalbeniaView list view}.
		 */
		public CursorAdapter getAdapter()
		{
			return adapter;
		}

		/**
		 * The subtitle.
		 */
		public String getSubtitle()
		{
			String text;

			if (cursor == null)
			{
				text = null;
			}
			else
			{
				text = EntryDialog.getValue(cursor, subtitleColumn);
			}

			return text;
		}

		/**
		 * The title.
		 */
		public String getTitle()
		{
			String text;

			if (cursor == null)
			{
				text = null;
			}
			else
			{
				text = EntryDialog.getValue(cursor, titleColumn);
			}

			return text;
		}

		/**
		 * Returns whether the entry is bookmarked or not.
		 */
		public boolean isBookmarked()
		{
			return database != null && cursor != null && database.isBookmarked(id);
		}

		/**
		 * Sets whether the current entry is bookmarked or not.
		 */
		public void setBookmarked(boolean bookmarked)
		{
			if (database != null && cursor != null)
			{
				database.setBookmark(id, bookmarked);
			}
		}

		/**
		 * Which CSV file to read in order to fill the arrays.
		 * @param csvFile The CSV file.
		 */
		public void setCsvFile(File csvFile)
		{
			setDatabase(DictionaryDatabase.fromFile(context, csvFile));
		}
		public void setCsvResource(int csvResource)
		{
			setDatabase(DictionaryDatabase.fromResource(context, csvResource));
		}

		/**
		 * Issue the showing of the array indexed by the given id.<br>
		 * Useful if the id is known at runtime and the object is not created
		 * with an intent (see {@link #setIntent(Intent)}).
		 * @param id
		 */
		public void setId(long id)
		{
			this.id = id;
			if (database != null)
			{
				cursor = database.getEntry(id);
				adapter.changeCursor(cursor);
			}
		}

		/**
		 * Issue the loading of information stored as "extras" in the given
		 * intent by a {@link Dictionary}.
		 * @see #setCsvFile(File)
		 * @see #setCsvResource(int)
		 * @see #setId(long)
		 * @param intent The intent object.
		 */
		public void setIntent(Intent intent)
		{
			setDatabase(DictionaryDatabase.openExisting(context, intent.getStringExtra("db_name")));
			setTitleColumn(intent.getIntExtra("title", titleColumn));
			setSubtitleColumn(intent.getIntExtra("subtitle", subtitleColumn));
			setId(intent.getLongExtra("", 0));
			setSearch(intent.getStringExtra("search"));
		}

		/**
		 * Passes the search query to the adapter.
		 * @param search
		 */
		public void setSearch(String search)
		{
			adapter.setQuery(search);
		}

		/**
		 * Which column to read as subtitle.
		 * @param column Subtitle column.
		 */
		public void setSubtitleColumn(int column)
		{
			subtitleColumn = column;
		}

		/**
		 * Which column to read as title.
		 * @param column Title column.
		 */
		public void setTitleColumn(int column)
		{
			titleColumn = column;
		}

		/**
		 * Switch the bookmark status of actual dictionary entry.
		 */
		public void switchBookmark()
		{
			if (database != null && cursor != null)
			{
				database.toggleBookmark(id);
			}
		}
	}
}
