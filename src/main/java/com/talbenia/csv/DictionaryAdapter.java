/*
 * Lists an entry's column name and value pairs, such as the rows from DictionaryDatabase.getEntry,
 * reading the name from cursor column 1 and the value from column 2. The name is shown plainly,
 * and the value is coloured by the search string. newView builds a vertical pair of selectable
 * texts, and bindView fills them through the stored ViewHolder.
 */
package com.talbenia.csv;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbenia.library.Helper;
import com.talbenia.library.Theme;

/**
 * Z uporabo ViewHolder modela prikazuje pare ime stolpca – podatek posameznega
 * vnosa (npr. iz {@link DictionaryDatabase#getEntry(long)}), pri čemer podatek
 * obarva glede na niz iskanja.
 */
public class DictionaryAdapter extends CursorAdapter {
    private String query;

    public DictionaryAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    public DictionaryAdapter(Context context, Cursor c, String query) {
        super(context, c, 0);
        // The query is set before any row is bound, so the first binding already colours it.
        setQuery(query);
    }

    /**
     * Nastavi niz iskanja za barvanje teksta.
     */
    public void setQuery(String query) {
        // % and _ become spaces, as in BookmarkAdapter. This method does not notify the list, so a
        // later change shows only on rows bound afterwards.
        this.query = query != null ? query.replace('%', ' ').replace('_', ' ') : query;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.setTitle(cursor.getString(1));
        holder.setDetail(cursor.getString(2), query);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself enabled, whatever the cursor holds.
        return true;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(context);

        TextView title = new TextView(context);
        layout.addView(title);

        TextView detail = new TextView(context);
        layout.addView(detail);

        int spacing = Helper.dpToPx(context, 8);
        int side = Helper.dpToPx(context, 16);
        layout.setPadding(side, spacing, side, spacing);
        layout.setOrientation(LinearLayout.VERTICAL);

        title.setTextSize(16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // Both texts are selectable, so parts of a name or value can be copied by hand.
        title.setTextIsSelectable(true);

        detail.setTextSize(14);
        detail.setTextIsSelectable(true);

        // The TextView links the text that bindView sets later, keeping its search colours.
        detail.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.EMAIL_ADDRESSES);

        layout.setTag(new ViewHolder(title, detail));
        return layout;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView detail;

        ViewHolder(TextView title, TextView detail) {
            this.title = title;
            this.detail = detail;
        }

        void setTitle(String value) {
            title.setText(value);
        }

        void setDetail(String value, String query) {
            detail.setText(Theme.colorTextSearch(detail.getContext(), value, query));
        }
    }
}
