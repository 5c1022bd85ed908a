package com.talbenia.csv;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.talbenia.library.RawStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Glavna klasa, ki organizira delo s podatkovno bazo, ustvarjeno iz
 * <code>.CSV</code> datoteke. Prva vrstica datoteke poda imena stolpcev, ki se
 * shranijo v tabelo {@code [column]}; podatki se shranijo v tabelo
 * {@code [data]} s stolpci {@code [column_n]} (kjer je {@code n} pozitivno
 * celo število) ter s stolpcema {@code _id} in {@code bookmark}.
 *
 * Novo ustvarjena SQLite datoteka se imenuje:
 * <code>"<b>&lt;ime datoteke&gt;</b>.<b>&lt;velikost datoteke&gt;</b>.db"</code>.
 * Če tako ime obstaja, se baza ponovno ne ustvari.
 * @see #openExisting(Context, String)
 * @see #loadFromFile(Context, File, char, LoadListener)
 * @see #loadFromResource(Context, int, char, LoadListener)
 */

public class DictionaryDatabase {
    /**
     * Only one import runs at a time; a new load cancels the previous task before starting its
     * own.
     */
    private static ImportTask currentTask;

    /**
     * Vmesnik za prenos poteka delovanja nalaganja podatkov.
     */
    public interface LoadListener {
        void onProgress(int percentage);

        void onLoaded(DictionaryDatabase database);

        void onError(Exception e);
    }

    /**
     * Lazily filled by getColumns and then kept for the life of this object; later changes to the
     * column table are not seen.
     */
    private List<String> columns;

    private final String name;
    private final SQLiteDatabase database;

    private DictionaryDatabase(String name, SQLiteDatabase database) {
        this.name = name;
        this.database = database;
    }

    /**
     * Poskuša dobiti obstoječo podatkovno bazo za dano CSV.
     * @param context   uporabni context
     * @param resource  vir
     * @see #openExisting(Context, String)
     * @see #loadFromFile(Context, File, char, LoadListener)
     * @see #loadFromResource(Context, int, char, LoadListener)
     * @return obstoječa podatkovna baza ali <b>null</b>
     */
    public static DictionaryDatabase fromResource(Context context, int resource) {
        String name = context.getResources().getResourceEntryName(resource);
        InputStream stream = new RawStream(context, resource);
        return openSized(context, name, stream);
    }

    /**
     * Poskuša dobiti obstoječo podatkovno bazo iz <code>.CSV</code>
     * datoteke.
     * @param context   uporabni context
     * @param file      prebrana datoteka
     * @see #openExisting(Context, String)
     * @see #loadFromFile(Context, File, char, LoadListener)
     * @see #loadFromResource(Context, int, char, LoadListener)
     * @return obstoječa podatkovna baza ali <b>null</b>
     */
    public static DictionaryDatabase fromFile(Context context, File file) {
        String name = file.getName();
        InputStream stream = null;

        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException ignored) {}

        return openSized(context, name, stream);
    }

    /**
     * Poskuša najti obstoječo podatkovno bazo s podanim imenom. Pri tem se
     * ne doda končnica <code>.db</code>, zato mora biti del podanega imena.
     * @param context   uporabni context
     * @param name      ime podatkovne baze
     * @return obstoječa podatkovna baza ali <b>null</b>
     */
    public static DictionaryDatabase openExisting(Context context, String name) {
        File databasePath = context.getDatabasePath(name);
        DictionaryDatabase result = null;

        try {
            if (!databasePath.exists()) {
                throw new SQLiteException();
            }

            // The existence check above ensures openOrCreateDatabase only opens here and never
            // creates an empty file under the sized name.
            result = new DictionaryDatabase(name, SQLiteDatabase.openOrCreateDatabase(databasePath, null));
        } catch (SQLiteException e) {
        }

        return result;
    }

    /**
     * The cache key is the stream's available() byte count, so a 2048-byte "words.csv" maps to
     * "words.csv.2048.db". A null stream or a failing available() falls back to size 0.
     */
    private static DictionaryDatabase openSized(Context context, String name, InputStream stream) {
        int size = 0;

        try {
            if (stream != null) {
                size = stream.available();
                stream.close();
            }
        } catch (IOException ignored) {}

        String sizedName = name + "." + size + ".db";
        return openExisting(context, sizedName);
    }

    /**
     * Naloži {@link DictionaryDatabase}, tako da najprej poišče že obstoječe,
     * nato pa jih, če obstajajo, vrne, sicer jih ustvari. Ustvarjanje se izvaja v
     * ločeni niti, zato je potrebno uporabiti vmesnik {@link LoadListener},
     * ki ustrezno obvešča o stanju dela.
     * @param context       uporabni context
     * @param resource      vir
     * @param delimiter     razmejevalec stolpcev
     * @param loadListener  vmesnik za opazovanje poteka
     * @see #loadFromFile(Context, File, char, LoadListener)
     */
    public static void loadFromResource(Context context, int resource, char delimiter, LoadListener loadListener) {
        String name = context.getResources().getResourceEntryName(resource);
        InputStream stream = new RawStream(context, resource);
        loadStream(context, name, stream, delimiter, loadListener);
    }

    /**
     * Naloži {@link DictionaryDatabase}, tako da najprej poišče že obstoječe,
     * nato pa jih, če obstajajo, vrne, sicer jih ustvari. Ustvarjanje se izvaja v
     * ločeni niti, zato je potrebno uporabiti vmesnik {@link LoadListener},
     * ki ustrezno obvešča o stanju dela.
     * @param context       uporabni context
     * @param file          prebrana datoteka
     * @param delimiter     razmejevalec stolpcev
     * @param loadListener  vmesnik za opazovanje poteka
     * @see #loadFromResource(Context, int, char, LoadListener)
     */
    public static void loadFromFile(Context context, File file, char delimiter, LoadListener loadListener) {
        String name = file.getName();
        InputStream stream;

        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            /* ne najdem tega filea */
            loadListener.onError(e);
            return;
        }

        loadStream(context, name, stream, delimiter, loadListener);
    }

    private static void loadStream(Context context, String name, InputStream stream, char delimiter, LoadListener loadListener) {
        int available;

        try {
            // The byte count taken here becomes part of the database name, so it must be read
            // before any bytes are consumed.
            available = stream.available();
        } catch (IOException e) {
            loadListener.onError(e);
            return;
        }

        String sizedName = name + "." + available + ".db";
        File dbFile = context.getDatabasePath(sizedName);
        DictionaryDatabase database;

        try {
            // A missing file is turned into SQLiteException so that it and a failed open both take
            // the same import path below.
            if (!dbFile.exists()) {
                throw new SQLiteException();
            }

            database = new DictionaryDatabase(sizedName, SQLiteDatabase.openOrCreateDatabase(dbFile, null));
            try { stream.close(); } catch (IOException ignored) {}
            // A cached database reports 100 and loads synchronously on the caller's thread, while
            // a fresh import reports through the task on the UI thread.
            loadListener.onProgress(100);
            loadListener.onLoaded(database);
        } catch (SQLiteException e) {
            // Cancelling stops the loops in the running task, which then deletes its partly
            // written file.
            if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
            }

            currentTask = new ImportTask(sizedName, stream, delimiter, dbFile, loadListener);
            currentTask.execute();
        }
    }

    /**
     * Pošlje poizvedbo po podatkovni bazi in pri tem privzame, da stolpec v tabeli
     * <code>column</code> ustreza posameznemu stolpcu v tabeli <code>data</code>
     * z imenom v obliki <code>"column_n"</code>. Vrne največ 100 zadetkov.
     * @param keyword       iskano geslo
     * @param columnIndexes vrednosti n stolpcev <code>column_n</code>, v katerih je
     *                      potrebno geslo iskati; <b>null</b> pomeni vse stolpce
     * @param summaryIndex  stolpec, v katerem je vsebovana seznamska različica
     *                      podatkov izpisa (po njem se tudi razvrsti)
     * @param detailIndex   stolpec, v katerem se nahajajo poljubni podatki
     * @return <b>null</b> ali {@link Cursor}
     */
    public Cursor search(String keyword, int[] columnIndexes, int summaryIndex, int detailIndex) {
        Cursor result = null;

        if (keyword != null && keyword.length() != 0) {
            String summaryColumn = "column_" + summaryIndex;
            String[] projection = new String[]{
                    "_id",
                    summaryColumn,
                    "column_" + detailIndex,
                    "bookmark"
            };

            boolean allColumns = columnIndexes == null;
            // With null indexes, every column from column_1 to column_N is searched; the array
            // values stay zero and only its length is used.
            if (allColumns) columnIndexes = new int[getColumnCount()];
            String[] patterns = new String[columnIndexes.length];

            StringBuilder selection = new StringBuilder();
            // Rows with an empty summary or detail value are excluded, because the list shows
            // both.
            selection.append(summaryColumn).append(" <> '' AND ");
            selection.append("column_").append(detailIndex).append(" <> '' AND (");
            // Spaces become wildcards, so "big cat" matches "%big%cat%", meaning both words in
            // that order with anything between them.
            String searchQuery = "%" + keyword.replace(' ', '%') + "%";

            for (int i = 0; i < columnIndexes.length; i++) {
                int index = columnIndexes[i];
                String columnName = "column_" + index;

                if (allColumns) columnName = "column_" + (i + 1);
                selection.append("[").append(columnName).append("] LIKE ?");
                selection.append(" OR ");
                patterns[i] = searchQuery;
            }

            // This removes the trailing " OR ", which is exactly 4 characters. With zero columns,
            // it would instead eat the "AND (" and leave broken SQL.
            selection.delete(selection.length() - 4, selection.length());
            selection.append(")");

            result = database.query(
                    "data",
                    projection,
                    selection.toString(),
                    patterns,
                    null,
                    null,
                    summaryColumn,
                    "100");
        }

        return result;
    }

    /**
     * Vrne vse vnose z vrednostjo <code>bookmark</code> 1, razvrščene po
     * stolpcu seznamske različice.
     * @param summaryIndex  stolpec, v katerem je vsebovana seznamska različica
     *                      podatkov izpisa
     * @param detailIndex   stolpec, v katerem se nahajajo poljubni podatki
     * @return              {@link Cursor}
     */
    public Cursor queryBookmarks(int summaryIndex, int detailIndex) {
        String summaryColumn = "column_" + summaryIndex;
        String[] projection = new String[]{
                "_id",
                summaryColumn,
                "column_" + detailIndex,
                "bookmark"
        };

        return database.query("data",
                projection,
                "bookmark = 1",
                null,
                null,
                null,
                summaryColumn);
    }

    /**
     * @return ime {@link DictionaryDatabase}
     */
    public String getName() {
        return name;
    }

    /**
     * Spremeni bookmark zaznamka na nasprotno vrednost.
     * @param id    _id zaznamka
     */
    public void toggleBookmark(long id) {
        // The id is a long concatenated into SQL, so only digits and a sign can reach the
        // statement.
        database.execSQL("UPDATE [data] SET [bookmark] = CASE WHEN [bookmark] = 1 THEN 0 ELSE 1 END WHERE [" + "_id" + "] = " + id);
    }

    /**
     * Nastavi bookmark zaznamka na dano vrednost.
     * @param id    _id zaznamka
     * @param set   nastavljena vrednost
     */
    public void setBookmark(long id, boolean set) {
        database.execSQL("UPDATE [data] SET [bookmark] = " + (set ? 1 : 0) + " WHERE [" + "_id" + "] = " + id);
    }

    /**
     * @return število stolpcev v podatkovni bazi
     */
    public int getColumnCount() {
        return getColumns().size();
    }

    /**
     * Vrne <b>true</b>, če je zaznamek z podanim ID-jem bookmarkan in <b>false</b>,
     * če ni.
     * @param id    _id zaznamka
     * @return      <b>true</b> ali <b>false</b>
     */
    public boolean isBookmarked(long id) {
        Cursor cursor = database.query("data",
                new String[]{"bookmark"},
                "_id = " + id,
                null,
                null,
                null,
                null);
        // This assumes the id exists; an unknown id leaves the cursor empty and getInt throws.
        cursor.moveToFirst();

        boolean result = cursor.getInt(0) == 1;
        cursor.close();

        return result;
    }

    /**
     * Za vnos z danim id vrne tabelo (v 1. stolpcu id iz tabele {@code column}, v 2. stolpcu ime
     * stolpca in v 3. sam podatek), iz katere so odstranjene vse prazne vrednosti. Prikaže jo
     * {@link EntryDialog}.
     * @param id    id vhoda
     * @return filtrirani podatki
     */
    public Cursor getEntry(long id) {
        Cursor columnCursor = database.query("column",
                null,
                null,
                null,
                null,
                null,
                null);

        Cursor entryCursor = database.query("data",
                null,
                "_id = " + id,
                null,
                null,
                null,
                null);

        entryCursor.moveToFirst();

        // filtriraj prazne stvari
        MatrixCursor matrix = new MatrixCursor(new String[]{
                "_id",
                "column",
                "data"
        });

        for (int n = 0; n < columnCursor.getCount(); n++) {
            columnCursor.moveToPosition(n);
            // This relies on the column table rows following the data table's column order, with
            // column_n at position n in data after _id.
            String data = entryCursor.getString(n + 1); // +1, ker je prvi stolpec _id

            // Null and whitespace-only values are skipped, so matrix rows can be fewer than
            // columns, and positions no longer match n.
            if (data != null && data.trim().length() > 0) {
                matrix.addRow(new Object[]{
                        columnCursor.getInt(0),
                        columnCursor.getString(1),
                        data
                });
            }
        }

        columnCursor.close();
        entryCursor.close();

        return matrix;
    }

    /**
     * Vrne imena vseh stolpcev podatkovne baze.
     * @return stolpci
     */
    public List<String> getColumns() {
        if (columns != null) {
            return columns;
        }

        Cursor cursor = database.query("column",
                new String[]{"column"},
                null, null, null, null, null);

        columns = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            columns.add(cursor.getString(0));
            cursor.moveToNext();
        }

        cursor.close();
        return columns;
    }

    private static class ImportTask extends AsyncTask<Void, Object, DictionaryDatabase> {
        private final String name;
        private final InputStream stream;
        private final char separator;
        private final File file;

        private final LoadListener listener;
        private int progress;

        private ImportTask(String name, InputStream stream, char separator, File file, LoadListener listener) {
            this.name = name;
            this.stream = stream;
            this.separator = separator;
            this.file = file;
            this.listener = listener;
        }

        /**
         * This only publishes when the whole percentage changes, avoiding a UI callback for every
         * row. For example, total 1000 with 250 bytes left gives 75. A total of 0 would divide by
         * zero.
         */
        private void updateProgress(int available, int total) {
            int newProgress = (total - available) * 100 / total;

            if (newProgress != progress) {
                progress = newProgress;
                publishProgress(progress);
            }
        }

        @Override
        protected DictionaryDatabase doInBackground(Void[] params) {
            DictionaryDatabase result;

            try {
                // A RawStream is initialized here, on the background thread, before its size is
                // read.
                if (stream instanceof RawStream) {
                    ((RawStream) stream).initialize();
                }

                // available() is treated as the bytes still to read, so progress is measured as
                // bytes consumed out of this starting count.
                int count = stream.available();
                CsvReader reader = new CsvReader(new InputStreamReader(stream), separator);
                // The first record supplies the column names; an empty input makes row null and
                // fails below, which deletes the file.
                String[] row = reader.readRecord();

                file.getParentFile().mkdirs();
                // Any old file is removed first, so the import starts from an empty database under
                // the sized name.
                file.delete();
                file.createNewFile();

                result = new DictionaryDatabase(name, SQLiteDatabase.openOrCreateDatabase(file, null));

                // ………… korak 1 …………
                // ustvari tabelo za imena stolpcev
                SQLiteDatabase database = result.database;

                try {
                    // All inserts run in one transaction, so a failure or exception leaves nothing
                    // committed before the file is deleted.
                    database.beginTransaction();
                    database.execSQL("CREATE TABLE IF NOT EXISTS [column] ([_id)] INTEGER PRIMARY KEY AUTOINCREMENT, [column] TEXT)");

                    StringBuilder createNewTable = new StringBuilder();
                    StringBuilder insertNewData = new StringBuilder();
                    StringBuilder singleEntry = new StringBuilder();

                    createNewTable.append("CREATE TABLE IF NOT EXISTS [data] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, ");
                    insertNewData.append("INSERT INTO [data] (");
                    singleEntry.append("VALUES (");

                    for (int i = 0; i < row.length && !isCancelled(); i++) {
                        int index = i + 1;

                        // dodaj ime stolpca v tabelo column
                        database.execSQL("INSERT INTO [column] ([column]) VALUES (?)", new Object[]{row[i]});

                        // sestavi definicijo tabele data in poizvedbo za vnos
                        createNewTable.append("[column_").append(index).append("] TEXT, ");
                        insertNewData.append("[column_").append(index).append("], ");
                        singleEntry.append("?, ");

                        // piši progress
                        updateProgress(stream.available(), count);
                    }

                    createNewTable.append("[bookmark] INT)");
                    database.execSQL(createNewTable.toString());

                    // This strips the trailing ", " from the column list and from the placeholder
                    // list.
                    insertNewData.delete(insertNewData.length() - 2, insertNewData.length());
                    singleEntry.delete(singleEntry.length() - 2, singleEntry.length());
                    insertNewData.append(") ").append(singleEntry).append(")");
                    String sql = insertNewData.toString();

                    // ………… korak 2 …………
                    // vnesi vrstice podatkov
                    while (!isCancelled()) {
                        row = reader.readRecord();

                        if (row == null) {
                            break;
                        }

                        // Each record is bound positionally. A record with a different field count
                        // than the header makes execSQL throw and aborts the whole import.
                        database.execSQL(sql, row);
                        updateProgress(stream.available(), count);
                    }

                    // A cancelled import is rolled back and its file deleted like a failed one.
                    if (isCancelled()) {
                        throw new CancellationException();
                    }

                    // piši progress
                    updateProgress(0, count);

                    database.setTransactionSuccessful();
                    database.endTransaction();
                } catch (Exception e) {
                    database.endTransaction();
                    database.close();
                    throw e;
                }
            } catch (Exception e) {
                file.delete();
                // The error is sent through publishProgress so that onError runs on the UI thread.
                // onPostExecute then gets null and does not call onLoaded.
                publishProgress(e);
                result = null;
            }

            try { stream.close(); } catch (IOException ignored) {}
            return result;
        }

        @Override
        protected void onPostExecute(DictionaryDatabase result) {
            super.onPostExecute(result);

            // A cancelled task never reaches onPostExecute, so a superseded import reports nothing
            // more.
            if (result != null) {
                listener.onLoaded(result);
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);

            // Progress values carry either an Integer percentage or an Exception from
            // doInBackground.
            if (values[0] instanceof Exception) {
                listener.onError((Exception) values[0]);
            } else {
                listener.onProgress((int) values[0]);
            }
        }
    }
}
