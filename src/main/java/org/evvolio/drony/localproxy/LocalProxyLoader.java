/*
 * Loads the local proxy entries stored for one network id on a background thread and fills in each
 * entry's current app uid from the package manager. The last list is cached in results.
 * onStartLoading delivers it at once and loads again only when content changed or nothing is
 * cached, and onReset clears it. releaseResult is called when a list is delivered, canceled or
 * reset, and it does nothing here.
 */
package org.evvolio.drony.localproxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkSettings;

public class LocalProxyLoader extends AsyncTaskLoader<List<NetworkSettings>> {

    /**
     * Last delivered list; null before the first load and after reset.
     */
    List<NetworkSettings> results;
    private String netId;
    private Context context;

    public LocalProxyLoader(Context context, String netId) {
        super(context);
        this.netId = netId;
        this.context = context;
    }

    @Override
    public void deliverResult(List<NetworkSettings> results) {
        if (isReset()) {
            if (results != null) {
                releaseResult(results);
            }
        }
        this.results = results;
        if (isStarted()) {
            super.deliverResult(results);
        }
        if (results != null) {
            releaseResult(results);
        }
    }

    @Override
    public void onCanceled(List<NetworkSettings> results) {
        super.onCanceled(results);
        releaseResult(results);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (results != null) {
            releaseResult(results);
            this.results = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (results != null) {
            deliverResult(results);
        }
        // Example: the first start has no cache and loads; a later start with a cache and no
        // content change only redelivers it.
        if (takeContentChanged() || results == null) {
            forceLoad();
        }
    }

    @Override
    public List<NetworkSettings> loadInBackground() {
        // Each entry's appUid is overwritten with the uid of its package. Entries whose package
        // is missing keep their stored appUid, and the
        // exception is only printed.
        List<NetworkSettings> localProxies = DronyDatabase.getInstance(getContext()).findLocalProxies(netId);

        PackageManager pm = context.getPackageManager();
        for (NetworkSettings app : localProxies) {
            try {
                // store the uid of the installed package for this entry
                PackageInfo pi = pm.getPackageInfo(app.packageName, PackageManager.GET_META_DATA);

                // Example: a package with uid 10123 sets appUid to 10123, which the fragment's
                // context menu treats as installed.
                app.appUid = pi.applicationInfo.uid;

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return localProxies;
    }

    protected void releaseResult(List<NetworkSettings> results) {
    }

}
