/*
 * Starts ExampleActivity with background tasks run inline, and idles the main looper so its CSV
 * import completes. It then checks the search hint and that searching "red fruit" lists two
 * entries.
 */
package com.talbenia;

import android.app.Activity;
import android.widget.ListView;

import com.talbenia.example.ExampleActivity;
import com.talbenia.view.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

    @Test
    public void exampleImportsItsCsvAndSearchesIt() {
        // Needed here because this test does not use Hosts.activity(), which would set the same
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Hosts.idle();
        Dictionary dictionary = activity.findViewById(R.id.dictionary);
        assertEquals("Find a word", dictionary.view().getSearch().getHint().toString());
        dictionary.view().getSearch().setText("red fruit");
        ListView list = dictionary.view().getListView();
        assertEquals(2, list.getAdapter().getCount());
    }
}
