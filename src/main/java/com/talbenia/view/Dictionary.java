package com.talbenia.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenia.R;
import com.talbenia.ads.AppKey;
import com.talbenia.csv.BookmarkAdapter;
import com.talbenia.csv.DictionaryDatabase;
import com.talbenia.csv.EntryDialog;
import com.talbenia.library.GoogleSpeech;
import com.talbenia.library.Helper;
import com.talbenia.library.Theme;

import java.io.File;

/**
 * <b>Styleable properties :</b>
 * <ul>
 * <li><b>{@code csv}</b> &ndash; The CSV resource to read as dictionary.</li>
 * <li><b>{@code detailClass}</b> &ndash; The class which will be called to
 * 		show details of entries on a new activity.</li>
 * <li><b>{@code hint}</b> &ndash; The search hint.</li>
 * <li><b>{@code searchColumns}</b> &ndash; A list of columns wanted in
 * 		the search field.</li>
 * <li><b>{@code separator}</b> &ndash; The character that separates the columns.</li>
 * <li><b>{@code subtitleColumn}</b> &ndash; Which column to read in order to get
 * 		entry's subtitle.</li>
 * <li><b>{@code titleColumn}</b> &ndash; Which column to read in order to get
 * 		entry's title.</li>
 * </ul>
 * You can also issue the loading of a CSV file without specifying at its creation :
 * <ul>
 * <li>{@code {@link TalbeniaData#setCsvResource(int)}}</li>
 * <li>{@code {@link TalbeniaData#setCsvFile(File)}}</li>
 * </ul>
 * You can change the search hint at runtime by {@code {@link TalbeniaData#setHint(String) setHint(String hint)}}
 * The {@code detailClass} is started as a new activity to show an entry.
 * If the {@code detailClass} is {@code null} (default) a simple dialog showing
 * the content of the entry will be displayed.
 */
public class Dictionary extends LayoutAd
{
	private TalbeniaHandler handler;
	private TalbeniaData data;
	private TalbeniaView views;

	/**
	 * Create a Dictionary (Ready to use) programmatically.
	 * @param context The context for this view.
	 */
	public Dictionary(Context context)
	{
		super(context);
	}

	/**
	 * Create a Dictionary (Ready to use) by XML layout inflater.
	 * @param context The context for this view.
	 * @param attrs A collection of attributes, as found associated with a tag in an XML document.
	 */
	public Dictionary(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Create a Dictionary (Ready to use) with a particular theme.
	 * @param context The context for the view.
	 * @param defStyle An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
	 */
	public Dictionary(Context context, int defStyle)
	{
		super(context, defStyle);
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void onAttach()
	{
		super.onAttach();

		// Views added by an earlier attach leave their containers first, as they are added again
		// below, and the search field loses that attach's watcher.
		if (views.searchWrapper.getParent() != null)
		{
			((ViewGroup) views.searchWrapper.getParent()).removeAllViews();
			views.searchWrapper.removeAllViews();
			views.searchBox.removeAllViews();
			views.listWrapper.removeAllViews();
			views.search.removeTextChangedListener(handler);
		}

		LinearLayout mainLayout = new LinearLayout(getContext());
		getFrame().addView(mainLayout);

		mainLayout.addView(views.searchWrapper, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = Helper.dpToPx(getContext(), 10);
		RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, margin, margin, margin);
		views.searchWrapper.addView(views.searchBox, params);
		Helper.assignId(views.voice);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(ALIGN_PARENT_END);
		views.searchBox.addView(views.voice, params);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(LEFT_OF, views.voice.getId());
		params.addRule(START_OF, views.voice.getId());
		views.searchBox.addView(views.search, params);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, Helper.dpToPx(getContext(), 2));
		params.addRule(ALIGN_PARENT_TOP);
		views.searchWrapper.addView(views.progress, params);

		mainLayout.addView(views.listWrapper, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		views.listWrapper.addView(views.listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		views.listWrapper.addView(views.errorMessage, params);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, Helper.dpToPx(getContext(), 1));
		params.addRule(ALIGN_PARENT_TOP);
		views.listWrapper.addView(views.separator, params);

		mainLayout.setOrientation(LinearLayout.VERTICAL);

		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(Helper.dpToPx(getContext(), 2));
		background.setColor(Theme.getColorTheme(getContext()));

		views.searchWrapper.setClipToPadding(false);

		ViewCompat.setBackground(views.searchBox, background);
		ViewCompat.setElevation(views.searchBox, Helper.dpToPx(getContext(), 2));
		views.searchBox.setGravity(Gravity.CENTER_VERTICAL);

		views.voice.setPadding(margin, margin, margin, margin);
		views.voice.setBackgroundResource(Theme.getAttribute(getContext(), R.attr.selectableItemBackground).resourceId);
		views.voice.setImageResource(R.drawable.dictionary_voice);
		views.voice.setColorFilter(Theme.getColorText(getContext()));
		views.voice.setOnClickListener(handler);

		views.search.setLines(1);
		ViewCompat.setBackground(views.search, null);
		views.search.setPadding(margin, margin, margin, margin);
		views.search.addTextChangedListener(handler);
		views.search.setMaxLines(1);
		views.search.setInputType(InputType.TYPE_CLASS_TEXT);

		views.progress.setVisibility(GONE);
		views.progress.setBackgroundColor(Theme.getColorAccent(getContext()));

		views.listWrapper.setGravity(Gravity.CENTER);

		views.listView.setAdapter(data.adapter);
		views.listView.setOnItemClickListener(handler);
		views.listView.setOnScrollListener(handler);

		views.errorMessage.setPadding(margin, margin, margin, margin);
		views.errorMessage.setGravity(Gravity.CENTER);
		views.errorMessage.setVisibility(GONE);

		views.separator.setVisibility(GONE);
		ViewCompat.setBackground(views.separator, Theme.getDrawable(getContext(), android.R.attr.listDivider));

		if (data.csvFile != null)
		{
			DictionaryDatabase.loadFromFile(getContext(), data.csvFile, data.separator, handler);
		}
		else if (data.csvResource != 0)
		{
			DictionaryDatabase.loadFromResource(getContext(), data.csvResource, data.separator, handler);
		}
	}

	@Override
	protected void init(AttributeSet attrs, int defStyle)
	{
		setAd(new TalbeniaAd(this, attrs, defStyle, new AppKey(new char[]{}), 3));

		views = new TalbeniaView(this);
		handler = new TalbeniaHandler(this);
		data = new TalbeniaData(this, attrs, defStyle);
	}

	@Override
	protected void onFocusGained()
	{
		super.onFocusGained();
		handler.refresh();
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
	 * Stores references to the dictionary's view components for future reference
	 */
	public static class TalbeniaView
	{
		private Context context;

		/**
		 * The search header
		 */
		private RelativeLayout searchWrapper;

		/**
		 * Inside {@link #searchWrapper}, the box containing the {@link #search} field and the {@link #voice} button
		 */
		private RelativeLayout searchBox;

		/**
		 * @see #getSearch()
		 */
		private EditText search;

		/**
		 * @see #getVoice()
		 */
		private ImageButton voice;

		/**
		 * @see #getProgress()
		 */
		private View progress;

		/**
		 * The list container
		 */
		private RelativeLayout listWrapper;

		/**
		 * @see #getListView()
		 */
		private ListView listView;

		/**
		 * @see #getErrorMessage()
		 */
		private TextView errorMessage;

		/**
		 * @see #getSeparator()
		 */
		private View separator;

		private TalbeniaView(Dictionary creator)
		{
			this.context = creator.getContext();

			searchWrapper = new RelativeLayout(context);
			searchBox = new RelativeLayout(context);
			search = new EditText(context);
			voice = new ImageButton(context);
			progress = new View(context);
			listWrapper = new RelativeLayout(context);
			listView = new ListView(context);
			errorMessage = new TextView(context);
			separator = new View(context);
		}

		/**
		 * The error message.
		 */
		public TextView getErrorMessage()
		{
			return errorMessage;
		}

		/**
		 * The list view.
		 */
		public ListView getListView()
		{
			return listView;
		}

		/**
		 * The container for the {@link #getListView()
		 * list view}, {@link #getErrorMessage() error message} and {@link
		 * #getSeparator() separator}
		 */
		public RelativeLayout getListWrapper()
		{
			return listWrapper;
		}

		/**
		 * The progress bar showing the loading events of the dictionary.
		 */
		public View getProgress()
		{
			return progress;
		}

		/**
		 * The search field.
		 */
		public EditText getSearch()
		{
			return search;
		}

		/**
		 * The box containing the {@link #getSearch() search} field and the
		 * {@link #getVoice() voice button}.
		 */
		public RelativeLayout getSearchBox()
		{
			return searchBox;
		}

		/**
		 * A container for the {@link #getSearchBox() search box} and the
		 * {@link #getProgress() progress bar}
		 */
		public RelativeLayout getSearchWrapper()
		{
			return searchWrapper;
		}

		/**
		 * The separator shadow. Shown when the {@link #getListView() list view}
		 * is scrolled.
		 */
		public View getSeparator()
		{
			return separator;
		}

		/**
		 * The voice button.
		 */
		public ImageButton getVoice()
		{
			return voice;
		}
	}

	/**
	 * Manages the data of the dictionary.
	 */
	public static class TalbeniaData
	{
		private Context context;

		private Dictionary dictionary;

		private DictionaryDatabase database;

		/**
		 * @see #getAdapter()
		 */
		private BookmarkAdapter adapter;

		private File csvFile;

		private int csvResource;

		/**
		 * The class which will be called to show details of entries on a new
		 * activity.<br>
		 * If {@code null} (default) a dialog is shown on click.
		 */
		private Class<?> detailClass;

		private char separator = ',';

		private int titleColumn = 1;
		private int subtitleColumn = 2;
		private int[] searchColumns;

		private TalbeniaData(Dictionary dictionary, AttributeSet attrs, int defStyle)
		{
			this.dictionary = dictionary;
			this.context = dictionary.getContext();
			this.adapter = new BookmarkAdapter(context);

			if (Theme.available(attrs, defStyle))
			{
				Theme cfg = new Theme(context, attrs, defStyle, R.styleable.Dictionary, R.styleable.Dictionary_dictionary);

				setHint(cfg.getString(R.styleable.Dictionary_hint, "Search here"));

				setTitleColumn(cfg.getInt(R.styleable.Dictionary_titleColumn, 1));
				setSubtitleColumn(cfg.getInt(R.styleable.Dictionary_subtitleColumn, 2));

				String field = cfg.getString(R.styleable.Dictionary_searchColumns);
				if (field != null)
				{
					// The column numbers are separated by a literal '|'.
					String[] parts = field.split("\\|");
					int[] numbers = new int[parts.length];

					for (int k = 0; k < parts.length; k++)
					{
						try
						{
							numbers[k] = Integer.parseInt(parts[k].trim());
						}
						catch (NumberFormatException exc)
						{
						}
					}
					setSearchColumns(numbers);
				}

				field = cfg.getString(R.styleable.Dictionary_separator, null);
				if (field != null && field.length() > 0)
				{
					setSeparator(field.charAt(0));
				}

				setCsvResource(cfg.getResourceId(R.styleable.Dictionary_csv, 0));

				if (cfg.hasValue(R.styleable.Dictionary_detailClass))
				{
					try
					{
						setDetailClass(Class.forName(cfg.getString(R.styleable.Dictionary_detailClass)));
					}
					catch (ClassNotFoundException exc)
					{
						exc.printStackTrace();
					}
				}

				cfg.recycle();
			}
		}

		/**
		 * The adapter for display entries in the main {@link
		 * TalbeniaView#getListView() list view}.
		 */
		public CursorAdapter getAdapter()
		{
			return adapter;
		}

		/**
		 * Issue loading of the given CSV file.
		 * @param csvFile
		 */
		public void setCsvFile(File csvFile)
		{
			this.csvFile = csvFile;
		}

		/**
		 * Issue loading of the specified CSV resource. Used only if no
		 * {@link #setCsvFile(File) CSV file} is set.
		 * @param csvResource
		 */
		public void setCsvResource(int csvResource)
		{
			this.csvResource = csvResource;
		}

		/**
		 * The class which will be called to show details of entries on a new
		 * activity.<br>
		 * If {@code null} (default) a dialog will be shown.
		 * @param detailClass
		 */
		public void setDetailClass(Class<?> detailClass)
		{
			this.detailClass = detailClass;
		}

		/**
		 * The search hint.
		 * @param hint
		 */
		public void setHint(String hint)
		{
			dictionary.views.search.setHint(hint);
		}

		/**
		 * A list of columns wanted in the {@link TalbeniaView#getSearch()
		 * search} field.
		 * @param searchColumns
		 */
		public void setSearchColumns(int[] searchColumns)
		{
			this.searchColumns = searchColumns;
		}

		/**
		 * The column separator of the CSV. The default is a comma (<b>,</b>).
		 * @param separator
		 */
		public void setSeparator(char separator)
		{
			this.separator = separator;
		}

		/**
		 * Which column to read in order to get entry's subtitle.
		 * @param subtitleColumn
		 */
		public void setSubtitleColumn(int subtitleColumn)
		{
			this.subtitleColumn = subtitleColumn;
		}

		/**
		 * Which column to read in order to get entry's title.
		 * @param titleColumn
		 */
		public void setTitleColumn(int titleColumn)
		{
			this.titleColumn = titleColumn;
		}
	}

	private static class TalbeniaHandler implements View.OnClickListener, TextWatcher,
			AdapterView.OnItemClickListener, AbsListView.OnScrollListener, DictionaryDatabase.LoadListener,
			GoogleSpeech.Callback
	{
		private Dictionary dictionary;

		private Context context;

		private TalbeniaHandler(Dictionary dictionary)
		{
			this.dictionary = dictionary;
			this.context = dictionary.getContext();
		}

		private void refresh()
		{
			onTextChanged(dictionary.views.search.getText().toString(), 0, 0, 0);
		}

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onClick(View v)
		{
			EditText field = dictionary.views.search;
			if (field.getText().length() == 0)
			{
				GoogleSpeech.input(v.getContext(), this);
			}
			else
			{
				field.setText("");
			}
		}

		@Override
		public void onError(Exception exc)
		{
			exc.printStackTrace();
			dictionary.views.listView.setVisibility(GONE);
			dictionary.views.progress.setVisibility(GONE);
			dictionary.views.errorMessage.setVisibility(VISIBLE);
			dictionary.views.errorMessage.setText("ERROR\n" + exc.getMessage());
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			TalbeniaData data = dictionary.data;
			String query = dictionary.views.search.getText().toString();

			if (data.detailClass == null)
			{
				// View the entry by dialog.
				EntryDialog dialog = new EntryDialog(context, data.database, id, data.titleColumn, query)
				{
					@Override
					public void refresh()
					{
						dictionary.showInterstitial();
					}
				};
				dialog.show().getListView().setDivider(dictionary.views.listView.getDivider());

			}
			else
			{
				// Put the entry into a new activity.
				Intent intent = new Intent(context, data.detailClass);
				intent.putExtra("db_name", data.database.getName());
				intent.putExtra("title", data.titleColumn);
				intent.putExtra("subtitle", data.subtitleColumn);
				intent.putExtra("", id);
				intent.putExtra("search", query);
				context.startActivity(intent);
			}

		}

		@Override
		public void onLoaded(DictionaryDatabase database)
		{
			dictionary.data.database = database;
			refresh();
			dictionary.views.progress.setVisibility(GONE);
			dictionary.showInterstitial();
		}

		@Override
		public void onProgress(int value)
		{
			dictionary.views.progress.setVisibility(VISIBLE);

			if (dictionary.getWidth() != 0)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dictionary.views.progress.getLayoutParams();
				params.width = dictionary.getWidth() * value / 100;
				dictionary.views.progress.setLayoutParams(params);
			}
		}

		@Override
		public void onScroll(AbsListView listView, int firstPos, int visibleCount, int totalCount)
		{
			View firstVisibleView = listView.getChildAt(0);
			boolean isUncovered = firstPos == 0 &&
					(firstVisibleView == null || firstVisibleView.getTop() == 0);

			dictionary.views.separator.setVisibility(isUncovered ? GONE : VISIBLE);
		}

		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState)
		{
		}

		@Override
		public void onSuccess(String result)
		{
			dictionary.views.search.setText(result);

			if (result != null)
			{
				dictionary.views.search.setSelection(result.length());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String query = s == null ? null : s.toString();

			dictionary.views.voice.setImageResource((query == null || query.length() == 0)
					? R.drawable.dictionary_voice
					: R.drawable.dictionary_close);

			TalbeniaData data = dictionary.data;
			if (data.database != null)
			{
				Cursor cursor;

				if (query == null || query.length() == 0)
				{
					cursor = data.database.queryBookmarks(data.titleColumn, data.subtitleColumn);
				}
				else
				{
					cursor = data.database.search(query, data.searchColumns, data.titleColumn, data.subtitleColumn);
				}

				dictionary.data.adapter.changeQuery(cursor, query);
			}
		}
	}
}
