/*
 * Robolectric tests for the Dictionary and DictionaryDetail layouts and for DictionaryDatabase,
 * which imports a CSV into a database in the background and searches it. Tests either host a
 * Dictionary in the activity and drive its search field, list and entry dialog, or call
 * DictionaryDatabase directly with a Recorder listener. Between steps, Hosts.idle() delivers
 * whatever the background work posted to the main thread. The bundled R.raw.words resource
 * supplies the apple, banana and cherry rows that most tests search.
 */
package com.talbenia;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbenia.csv.DictionaryDatabase;
import com.talbenia.example.ExampleActivity;
import com.talbenia.view.Dictionary;
import com.talbenia.view.DictionaryDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Hosts.activity();
    }

    /**
     * Sets the dictionary as content, then runs the main looper so that results posted by its load
     * arrive before the test searches.
     */
    private Dictionary host(Dictionary dictionary) {
        activity.setContentView(dictionary);
        Hosts.idle();
        return dictionary;
    }

    private Dictionary example() {
        Dictionary dictionary = new Dictionary(activity);
        dictionary.data().setCsvResource(R.raw.words);
        return host(dictionary);
    }

    /**
     * Writes the text into the app's files directory. FileWriter replaces any earlier file of that
     * name.
     */
    private File csv(String name, String text) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /**
     * Reads column 1 of every row the list adapter holds, which the assertions compare as entry
     * titles.
     */
    private static List<String> titles(Dictionary dictionary) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = dictionary.view().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Cursor) adapter.getItem(i)).getString(1));
        }
        return titles;
    }

    /**
     * Returns the text of the first item of the primary clip, which is where the copy actions put
     * their text.
     */
    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Records listener calls in arrival order: percentages as integers, the string "loaded", and
     * exceptions as they are. It also keeps the loaded database.
     */
    private static class Recorder implements DictionaryDatabase.LoadListener {
        final List<Object> events = new ArrayList<>();
        DictionaryDatabase database;

        @Override
        public void onProgress(int percentage) {
            events.add(percentage);
        }

        @Override
        public void onLoaded(DictionaryDatabase database) {
            this.database = database;
            events.add("loaded");
        }

        @Override
        public void onError(Exception e) {
            events.add(e);
        }
    }

    @Test
    public void loadImportsTheCsvOnceWithProgressAndReopensTheCache() throws IOException {
        // The quoted first field contains the separator, and the quoted meaning contains doubled
        // quotes and a line break.
        File file = csv("semi.csv", "word;meaning\n\"a;b\";\"said \"\"hi\"\"\nthen left\"\nc;d\n");
        Dictionary dictionary = new Dictionary(activity, R.style.SemicolonDictionary);
        dictionary.data().setCsvFile(file);
        host(dictionary);
        // The progress bar is hidden once the load has finished.
        assertEquals(View.GONE, dictionary.view().getProgress().getVisibility());
        dictionary.view().getSearch().setText("a;b");
        assertEquals(Arrays.asList("a;b"), titles(dictionary));
        // Column 2 holds the meaning, with doubled quotes reduced to one and the line break kept.
        Cursor row = (Cursor) dictionary.view().getListView().getAdapter().getItem(0);
        assertEquals("said \"hi\"\nthen left", row.getString(2));

        Recorder fresh = new Recorder();
        // No event arrives before the looper runs, even though the task itself ran inline, so the
        // listener is called from the main thread.
        DictionaryDatabase.loadFromFile(activity, csv("fresh.csv", "a,b\n1,2\n"), ',', fresh);
        assertTrue(fresh.events.isEmpty());
        Hosts.idle();
        // The last progress before "loaded" is 100. The database is named after the file plus its
        // length in bytes: "a,b\n1,2\n" is 8 characters, giving fresh.csv.8.db.
        assertEquals(100, fresh.events.get(fresh.events.size() - 2));
        assertEquals("fresh.csv.8.db", fresh.database.getName());

        // A second load of the same unchanged file finds the existing database. It reports 100 and
        // "loaded" at once, with no idle() needed.
        Recorder cached = new Recorder();
        DictionaryDatabase.loadFromFile(activity, new File(activity.getFilesDir(), "fresh.csv"), ',', cached);
        assertEquals(Arrays.<Object>asList(100, "loaded"), cached.events);
    }

    @Test
    public void importCancelledByANewerLoadLeavesNoDatabase() throws IOException, InterruptedException {
        // With 20000 rows, the first import is still running when the second load starts.
        StringBuilder text = new StringBuilder("word,meaning\n");
        for (int i = 0; i < 20000; i++) {
            text.append("w").append(i).append(",m\n");
        }
        File big = csv("big.csv", text.toString());
        List<Thread> threads = new ArrayList<>();
        // Replaces the inline executor from Hosts: each background task gets its own real thread,
        // kept here so it can be joined.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            threads.add(thread);
            thread.start();
        });
        DictionaryDatabase.loadFromFile(activity, big, ',', new Recorder());
        File database = activity.getDatabasePath("big.csv." + big.length() + ".db");
        // Waits until the first import has created its database file, so the newer load starts
        // mid-import.
        while (!database.exists()) {
            Thread.sleep(1);
        }
        DictionaryDatabase.loadFromFile(activity, csv("small.csv", "a,b\n1,2\n"), ',', new Recorder());
        for (Thread thread : threads) {
            thread.join();
        }
        // After both threads end, the interrupted import's database file is gone, and fromFile
        // finds nothing for the big file.
        assertFalse(database.exists());
        assertNull(DictionaryDatabase.fromFile(activity, big));
    }

    @Test
    public void loadErrorsShowInTheLayoutAndLeaveNoDatabase() throws IOException {
        // A file that does not exist shows the error text, which begins with ERROR and a line
        // break, and hides the list.
        Dictionary dictionary = new Dictionary(activity);
        dictionary.data().setCsvFile(new File(activity.getFilesDir(), "missing.csv"));
        host(dictionary);
        assertEquals(View.VISIBLE, dictionary.view().getErrorMessage().getVisibility());
        assertTrue(dictionary.view().getErrorMessage().getText().toString().startsWith("ERROR\n"));
        assertEquals(View.GONE, dictionary.view().getListView().getVisibility());

        Recorder empty = new Recorder();
        // An empty CSV makes an exception the first event, and no database for its zero length
        // remains.
        DictionaryDatabase.loadFromFile(activity, csv("empty.csv", ""), ',', empty);
        Hosts.idle();
        assertTrue(empty.events.get(0) instanceof Exception);
        assertFalse(activity.getDatabasePath("empty.csv.0.db").exists());

        // A detail view whose file cannot be read gives a null title rather than throwing.
        DictionaryDetail detail = new DictionaryDetail(activity);
        detail.data().setCsvFile(new File(activity.getFilesDir(), "missing.csv"));
        detail.data().setId(1);
        assertNull(detail.data().getTitle());
    }

    @Test
    public void searchListsTitlesWithColouredWordsAndEmptyFieldListsBookmarks() {
        Dictionary dictionary = example();
        // Detaching and reattaching must leave the dictionary with exactly two children.
        activity.setContentView(new View(activity));
        host(dictionary);
        assertEquals(2, dictionary.getChildCount());
        // Searching with two words lists apple and cherry. While the field has text, the voice
        // button shows the close icon.
        dictionary.view().getSearch().setText("red fruit");
        assertEquals(Arrays.asList("apple", "cherry"), titles(dictionary));
        assertEquals(R.drawable.dictionary_close, shadowOf(dictionary.view().getVoice().getDrawable()).getCreatedFromResId());

        ListView list = dictionary.view().getListView();
        View row = list.getAdapter().getView(0, null, list);
        // The subtitle is the second view inside the row's second child, and each matched word in
        // it gets its own colour span.
        TextView subtitle = (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(1);
        Spanned text = (Spanned) subtitle.getText();
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);

        // Clearing the field brings back the voice icon. With nothing bookmarked yet, the list is
        // empty.
        dictionary.view().getSearch().setText("");
        assertEquals(R.drawable.dictionary_voice, shadowOf(dictionary.view().getVoice().getDrawable()).getCreatedFromResId());
        assertTrue(titles(dictionary).isEmpty());
    }

    @Test
    public void entryDialogCopiesAndBookmarksThenTheListShowsTheBookmark() {
        Dictionary dictionary = example();
        dictionary.view().getSearch().setText("apple");
        ListView list = dictionary.view().getListView();
        // Clicking the row opens a dialog listing the entry's three fields.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // The positive button copies each field as "name: value", then a blank line, then the Play
        // Store link built from the package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle();
        assertEquals("word: apple\nmeaning: a red fruit, crisp and sweet\nnote: grows on trees\n\n"
                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName(), clipboard(activity));

        // Reopens the dialog and presses the neutral button to bookmark the entry.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Hosts.idle();
        dictionary.view().getSearch().setText("");
        // With the field empty the list shows bookmarks only, so apple appears with its bookmark
        // marker visible.
        dictionary.onWindowFocusChanged(true);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(".3.inter", 0));
        assertEquals(Arrays.asList("apple"), titles(dictionary));
        View row = list.getAdapter().getView(0, null, list);
        View bookmark = ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
    }

    @Test
    public void entryTitleAndSubtitleAreTheRowsOfTheirColumnsAndValuesLink() throws IOException {
        // Title column 3 and subtitle column 1 move the example text into the title. The search
        // finds the row by a word in that text.
        File file = csv("gears.csv", "term,definition,example\ngear,,see https://example.org/watt\n");
        Dictionary dictionary = new Dictionary(activity);
        dictionary.data().setCsvFile(file);
        dictionary.data().setTitleColumn(3);
        dictionary.data().setSubtitleColumn(1);
        host(dictionary).view().getSearch().setText("watt");
        ListView list = dictionary.view().getListView();
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("see https://example.org/watt", title.getText().toString());
        ListView rows = dialog.getListView();
        // In the example row's value, the URL gets a link span and the matched word gets one
        // colour span.
        View row = rows.getAdapter().getView(1, null, rows);
        Spanned text = (Spanned) ((TextView) ((ViewGroup) row).getChildAt(1)).getText();
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);

        // DictionaryDetail reads row id 1 straight from the file, without a search.
        DictionaryDetail detail = new DictionaryDetail(activity);
        detail.data().setCsvFile(file);
        detail.data().setId(1);
        assertEquals("gear", detail.data().getTitle());
        // Column 2 is the empty definition, so the title becomes null, while the subtitle now
        // comes from column 3.
        detail.data().setTitleColumn(2);
        detail.data().setSubtitleColumn(3);
        assertNull(detail.data().getTitle());
        assertEquals("see https://example.org/watt", detail.data().getSubtitle());
    }

    @Test
    public void detailClassGetsTheEntryThatDictionaryDetailShows() {
        // Under this style an item click starts ExampleActivity instead of showing a dialog.
        Dictionary dictionary = host(new Dictionary(activity, R.style.DetailDictionary));
        dictionary.view().getSearch().setText("yellow");
        ListView list = dictionary.view().getListView();
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExampleActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        DictionaryDetail detail = new DictionaryDetail(activity);
        // The started intent alone lets a fresh DictionaryDetail load the same entry with its
        // three fields.
        detail.data().setIntent(intent);
        activity.setContentView(detail);
        assertEquals(3, detail.data().getAdapter().getCount());
        assertEquals("banana", detail.data().getTitle());
        assertEquals("sold in \"hands\"\nof a dozen", detail.data().getSubtitle());
        detail.data().copy();
        assertTrue(clipboard(activity).startsWith("word: banana\nmeaning: a long yellow fruit\n"));
        assertFalse(detail.data().isBookmarked());
        // switchBookmark toggles the state, while setBookmarked sets it directly.
        detail.data().switchBookmark();
        assertTrue(detail.data().isBookmarked());
        detail.data().setBookmarked(false);
        assertFalse(detail.data().isBookmarked());
    }

    @Test
    public void voiceFillsAnEmptyFieldAndClearsAFullOne() {
        Dictionary dictionary = example();
        // On an empty field the voice button starts recognition, and the first result, banana,
        // fills the field.
        dictionary.view().getVoice().performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("banana", "bandana")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("banana", dictionary.view().getSearch().getText().toString());
        // The cursor sits at the end of the text, position 6 for "banana", and the list searches
        // it at once.
        assertEquals(6, dictionary.view().getSearch().getSelectionStart());
        assertEquals(Arrays.asList("banana"), titles(dictionary));

        // On a field with text, the same button clears it instead of listening.
        dictionary.view().getVoice().performClick();
        assertEquals("", dictionary.view().getSearch().getText().toString());
    }

    /**
     * Reads the given column from every row after the cursor's current position.
     */
    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        return values;
    }

    @Test
    public void searchMatchesWordsInOrderInChosenColumnsAndEntriesSkipEmptyValues() {
        Recorder recorder = new Recorder();
        // Loads the bundled words without any layout so that search can be called directly.
        DictionaryDatabase.loadFromResource(activity, R.raw.words, ',', recorder);
        Hosts.idle();
        DictionaryDatabase database = recorder.database;
        // "red sweet" finds apple but "sweet red" finds nothing, so the words must occur in that
        // order.
        assertEquals(Arrays.asList("apple"), column(database.search("red sweet", null, 1, 2), 1));
        assertTrue(column(database.search("sweet red", null, 1, 2), 1).isEmpty());
        // Limiting the columns to {1} finds no fruit, while the other calls show that the last
        // argument changes which rows match.
        assertTrue(column(database.search("fruit", new int[]{1}, 1, 2), 1).isEmpty());
        assertEquals(Arrays.asList("apple", "banana"), column(database.search("fruit", null, 1, 3), 1));

        Cursor cherry = database.search("cherry", null, 1, 2);
        cherry.moveToFirst();
        // getEntry returns one row per non-empty field, so cherry yields only word and meaning.
        assertEquals(Arrays.asList("word", "meaning"), column(database.getEntry(cherry.getLong(0)), 1));
    }
}
