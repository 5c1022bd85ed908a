package com.talbenia.example;

import android.app.Activity;
import android.os.Bundle;

import com.talbenia.R;

/**
 * An app's Activity whose layout holds a Dictionary over a small CSV raw resource.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must come before super.onCreate and setContentView, or the layout inflates
        // without it.
        setTheme(R.style.ExampleTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example);
    }
}
