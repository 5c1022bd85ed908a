/*
 * Shows rows of a search or bookmark cursor as a two-line title and detail with a trailing icon
 * row, colouring both texts by the current search string. The adapter starts with no cursor, so
 * changeQuery must supply both the cursor and the query. newView builds each row once and stores a
 * ViewHolder in its tag. bindView reuses that holder and reads columns 1, 2 and 3, which match the
 * projection order (_id, summary, detail, bookmark) of DictionaryDatabase.search and
 * queryBookmarks.
 */
package com.talbenia.csv;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenia.R;
import com.talbenia.library.Helper;
import com.talbenia.library.Theme;

/**
 * Adapter, ki kot {@link DictionaryAdapter} uporablja ViewHolder model. Prikazuje
 * vnose baze in z ikono označi tiste, ki so bili označeni s
 * {@link DictionaryDatabase#toggleBookmark(long)}.
 */
public class BookmarkAdapter extends CursorAdapter {
    /**
     * Search string used only for colouring, with % and _ already turned into spaces; it may be
     * null.
     */
    private String query;

    public BookmarkAdapter(Context context) {
        super(context, null, 0);
    }

    /**
     * Zamenja trenutni kazalec in niz iskane besede.
     */
    public void changeQuery(Cursor cursor, String query) {
        // The query is stored before changeCursor because swapping the cursor rebinds the visible
        // rows, and bindView reads this field. A query such as "a_b%" is stored as "a b ".
        this.query = query != null ? query.replace('%', ' ').replace('_', ' ') : query;
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Columns 1 and 2 are the summary and detail columns from the query projection, and column
        // 3 is the bookmark flag.
        holder.setTitle(cursor.getString(1), query);
        holder.setDetail(cursor.getString(2), query);
        holder.setBookmarked(cursor.getInt(3));
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        RelativeLayout layout = new RelativeLayout(context);

        LinearLayout icons = new LinearLayout(context);
        // The icon row needs an id because the text block's START_OF and LEFT_OF rules point at it
        // by icons.getId().
        Helper.assignId(icons);

        RelativeLayout.LayoutParams iconsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Both relative (START/END) and absolute (LEFT/RIGHT) rules are set, so the icons stay on
        // the trailing edge with either kind of rule resolution.
        iconsParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        iconsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        iconsParams.addRule(RelativeLayout.CENTER_VERTICAL);

        layout.addView(icons, iconsParams);

        ImageView bookmark = new ImageView(context);
        icons.addView(bookmark);

        ImageView detail = new ImageView(context);
        icons.addView(detail);

        LinearLayout texts = new LinearLayout(context);

        RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        textsParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        textsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textsParams.addRule(RelativeLayout.START_OF, icons.getId());
        textsParams.addRule(RelativeLayout.LEFT_OF, icons.getId());
        textsParams.addRule(RelativeLayout.CENTER_VERTICAL);

        layout.addView(texts, textsParams);

        TextView title = new TextView(context);
        texts.addView(title);

        TextView details = new TextView(context);
        texts.addView(details);

        int spacing = Helper.dpToPx(context, 8);
        int start = Helper.dpToPx(context, 16);

        // Padding is 16dp at the start edge and 8dp elsewhere; setPaddingRelative is one reason
        // this method needs API 17.
        layout.setPaddingRelative(start, spacing, spacing, spacing);

        icons.setOrientation(LinearLayout.HORIZONTAL);

        bookmark.setImageResource(R.drawable.dictionary_bookmark);
        bookmark.setColorFilter(Theme.getColorAccent(context));

        detail.setImageResource(R.drawable.dictionary_detail);
        detail.setColorFilter(Theme.getColorText(context));

        // The detail arrow flips in right-to-left layouts, while the bookmark icon keeps its
        // shape.
        DrawableCompat.setAutoMirrored(detail.getDrawable(), true);

        texts.setOrientation(LinearLayout.VERTICAL);

        title.setTextSize(16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);

        details.setTextSize(14);
        details.setSingleLine();
        details.setEllipsize(TextUtils.TruncateAt.END);

        // Only the bookmark icon goes into the holder, because the detail icon never changes per
        // row.
        layout.setTag(new ViewHolder(title, details, bookmark));
        return layout;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView detail;
        private ImageView icon;

        ViewHolder(TextView title, TextView detail, ImageView icon) {
            this.title = title;
            this.detail = detail;
            this.icon = icon;
        }

        /**
         * Only a stored value of exactly 1 shows the icon; 0 or any other value removes it from
         * layout with GONE, so it takes no space.
         */
        void setBookmarked(int value) {
            icon.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
        }

        void setTitle(String value, String query) {
            title.setText(Theme.colorTextSearch(title.getContext(), value, query));
        }

        void setDetail(String value, String query) {
            detail.setText(Theme.colorTextSearch(detail.getContext(), value, query));
        }
    }
}
