/*
 * Base for the single-fragment screens: a subclass only returns its fragment from newFragment.
 * onCreate turns on up navigation, and on first creation adds that fragment to the content view
 * with a copy of the intent extras as its arguments. Subclasses that need the window or the extras
 * prepared do so before calling super.onCreate.
 */
package org.evvolio.drony;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A screen that hosts one fragment in android.R.id.content, with up navigation in its action bar.
 * The intent's extras become the fragment's arguments.
 */
public abstract class FragmentHostActivity extends AppCompatActivity {

    /** The fragment this screen shows. */
    protected abstract Fragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // When the activity is recreated, the fragment manager has already restored the fragment,
        // so newFragment is called only when the content view holds none.
        if (fm.findFragmentById(android.R.id.content) == null) {
            Fragment fragment = newFragment();
            // The fragment gets its own Bundle, an empty one when the intent had no extras, so its
            // getArguments() is never null.
            fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, returning to the screen that started this one.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
