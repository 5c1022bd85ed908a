package com.talbenia.csv;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.talbenia.R;
import com.talbenia.ads.Reloadable;

/**
 * Dialog, znotraj katerega je pregledan vnos slovarske baze in njegovi
 * podatki. Prikazani so samo tisti stolpci, ki imajo neprazen podatek.
 * Pregled se zgodi na seznamu z istim ViewHolder modelom, kot ga uporablja
 * {@link DictionaryAdapter}.
 */
public abstract class EntryDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, Reloadable {
    private DictionaryDatabase database;
    private Cursor cursor;

    private long entryId;

    /**
     * The title is the value of the entry row whose id is titleColumn; an empty value gives no
     * title.
     */
    protected EntryDialog(@NonNull Context context, DictionaryDatabase database, long id, int titleColumn, String query) {
        super(context);
        this.database = database;
        entryId = id;

        // naloži podatke vnosa
        cursor = database.getEntry(id);

        // The cursor then moves on for the adapter, so copyEntries repositions it itself.
        setTitle(getValue(cursor, titleColumn));
        setAdapter(new DictionaryAdapter(context, cursor, query), null);

        // v funkciji onClick poglej, kaj je kliknjeno
        setPositiveButton(android.R.string.copy, this);
        setNeutralButton(R.string.bookmark, this);
        setNegativeButton(android.R.string.cancel, null);

        setOnDismissListener(this);
    }

    /**
     * Returns the value of the entry row whose id is the given column number, or null when that
     * value is empty and so has no row.
     */
    public static String getValue(Cursor entries, int column) {
        String result = null;

        for (int j = 0; j < entries.getCount(); j++) {
            entries.moveToPosition(j);

            if (entries.getInt(0) == column) {
                result = entries.getString(2);
            }
        }

        return result;
    }

    /**
     * Kopira vsebino podatkov vnosa na odložišče.
     */
    public static void copyEntries(Context context, Cursor entries) {
        StringBuilder textBuilder = new StringBuilder();

        // This writes one "name: value" line per non-empty column, then a blank line and the store
        // link for this package.
        for (int j = 0; j < entries.getCount(); j++) {
            entries.moveToPosition(j);

            textBuilder.append(entries.getString(1)).append(": ").append(entries.getString(2));
            textBuilder.append("\n");
        }

        textBuilder.append("\n");
        textBuilder.append("https://play.google.com/store/apps/details?id=").append(context.getPackageName());

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getPackageName(), textBuilder.toString());

        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: copyEntries(getContext(), cursor); break;
            case DialogInterface.BUTTON_NEGATIVE: break;
            // Bookmark changes are written immediately; lists only see them after refresh() runs
            // on dismiss.
            case DialogInterface.BUTTON_NEUTRAL: database.toggleBookmark(entryId); break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissal always refreshes, whichever button closed the dialog, so bookmark changes show
        // in the owner. The entry's cursor is no longer needed then.
        cursor.close();
        refresh();
    }
}
