/*
 * Loads one profile's local DNS rule cursor off the UI thread and reloads it whenever that cursor
 * reports a change. loadInBackground asks DronyDatabase for the rules of profileId. When a cursor
 * comes back, it registers the loader's ChangeObserver on it. The observer's onChange calls
 * onContentChanged, which makes the Loader framework deliver a fresh cursor.
 */
package org.evvolio.drony.dnslocal;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import androidx.loader.content.CursorLoader;

import org.evvolio.drony.database.DronyDatabase;

public class DnsLocalCursorLoader extends CursorLoader {
    private String profileId;

    public DnsLocalCursorLoader(Context context, String profileId) {
        super(context);
        this.profileId = profileId;

        observer = new ChangeObserver();
    }

    /**
     * Registers an observer to get notifications from the content provider
     * when the cursor needs to be refreshed.
     */
    void registerObserver(Cursor cursor, ContentObserver observer) {
        // The observer registered here is always the loader's own field, created in the
        // constructor, whatever is passed as the second argument.
        cursor.registerContentObserver(this.observer);
    }

    /* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = DronyDatabase.getInstance(getContext()).getDnsLocalRulesCursor(profileId);

        if (cursor != null) {
            registerObserver(cursor, observer);
        }
        return cursor;
    }

    ChangeObserver observer;

    public final class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // The no-argument Handler binds to the looper of the thread that constructs the
            // loader, so onChange runs there rather than on the loading worker thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }
}
