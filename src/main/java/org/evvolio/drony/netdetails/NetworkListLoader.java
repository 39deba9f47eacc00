package org.evvolio.drony.netdetails;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;

/**
 * Loads wifi network entries from DronyDatabase on a worker thread. It keeps the last result so a
 * restarted loader can hand it back without querying again.
 */
public class NetworkListLoader extends AsyncTaskLoader<List<NetworkEntry>> {

    List<NetworkEntry> cachedData;

    public NetworkListLoader(Context c) {
        super(c);
    }

    @Override
    public void deliverResult(List<NetworkEntry> data) {
        if (isReset()) {
            // An async query came in while the loader is reset. We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
            }
        }
        List<NetworkEntry> oldData = data;
        // onStartLoading redelivers this cached list before deciding whether to query again.
        cachedData = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // Release the resources associated with the delivered data.
        if (oldData != null) {
            releaseResources(oldData);
        }
    }

    @Override
    public void onCanceled(List<NetworkEntry> data) {
        super.onCanceled(data);

        // The load has been canceled, so we should release the resources
        // associated with 'data'.
        releaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data'
        // if needed.
        if (cachedData != null) {
            releaseResources(cachedData);
            cachedData = null;
        }
    }

    @Override
    protected void onStartLoading() {

        if (cachedData != null) {
            // If we already have data, deliver it right away so the UI is responsive
            // while searching for updates.
            deliverResult(cachedData);
        }

        // takeContentChanged also clears the pending change flag, so each content change causes
        // one reload.
        if (takeContentChanged() || cachedData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    public List<NetworkEntry> loadInBackground() {
        // Runs on the loader's worker thread. A null or empty result is fine, because the adapter
        // shows an empty list for both. The "NOT LISTED NETWORKS" entry follows the Wi-Fi ones.
        DronyDatabase db = DronyDatabase.getInstance(getContext());
        List<NetworkEntry> networks = db.findWifiNetworks();
        networks.addAll(db.findUnlistedNetworks());
        return networks;
    }

    /**
     * The list holds nothing to close, so every release call in this class has no effect.
     */
    protected void releaseResources(List<NetworkEntry> data) {
    }
}
