/*
 * Builds, off the UI thread, the list of traffic groups shown for recorded connections, and keeps
 * a static icon cache for the rows. loadInBackground reads every Connection from the database and
 * copies each into a ConnectionStats. It groups them by app uid or by client address into
 * AppConnectionItem objects and sorts them with AppComparator. Each load also fills iconCache
 * through cacheIcon, so getIcon can later answer from memory. onStartLoading forces a load only
 * when no items are held, and onReset drops them, which makes the next start load again.
 */
package org.evvolio.drony.connections;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.database.Connection;
import org.evvolio.drony.database.DronyDatabase;

public class AppConnectionsLoader extends AsyncTaskLoader<List<AppConnectionItem>> {
    /**
     * Shared by all instances: set by the first constructor and used by cacheIcon on the loader
     * thread.
     */
    private static PackageManager packageManager;
    /**
     * Returned by getIcon for unknown names and cached for packages the PackageManager cannot
     * find; it stays null until a loader has been constructed.
     */
    private static Drawable defaultIcon;
    private DronyDatabase store;

    // Synchronized, as loads add entries on their threads while list rows read them.
    public static Map<String, Drawable> iconCache = Collections.synchronizedMap(new HashMap<String, Drawable>());

    /**
     * The last list produced; null after onReset, which makes onStartLoading force a fresh load.
     */
    private List<AppConnectionItem> items = new ArrayList<AppConnectionItem>();
    
    private static String TAG = AppConnectionsLoader.class.getSimpleName();


    public AppConnectionsLoader(Context context) {
        super(context);
        this.store = DronyDatabase.getInstance(context);
        // Only the first construction sets the static icon and package manager; contexts passed to
        // later loaders are not used for them.
        if (defaultIcon == null) {
            defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
    }
    
    /**
     * Reads only iconCache and never queries the PackageManager, so a package shows its real icon
     * only after a load has run cacheIcon for it; blank, null or uncached names all get
     * defaultIcon.
     */
    public static Drawable getIcon(String packageName) {
        if (packageName == null || packageName.trim().length() == 0) {
            return defaultIcon;
        }
        if (iconCache.containsKey(packageName)) {
            return iconCache.get(packageName);
        }
        return defaultIcon;
    }

    /**
     * Called once per connection row, so this check keeps repeated rows of one package from
     * querying the PackageManager again.
     */
    private void cacheIcon(String packageName) {
        if (iconCache.containsKey(packageName)) {
            return;
        }
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                Drawable drawable = appInfo.loadIcon(packageManager);
                // A null icon is not cached, so that package is looked up again on the next row or
                // load.
                if (drawable != null) {
                    iconCache.put(packageName, drawable);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error retrieving namespace app info: " + packageName);
            e.printStackTrace();
            // Caching the fallback marks an unknown package as seen, so later rows and loads skip
            // the failing lookup.
            iconCache.put(packageName, defaultIcon);
        }
    }

    /**
     * A comparator used to sort the connection items: apps first, then by total, descending.
     */
    public static class AppComparator implements Comparator<AppConnectionItem> {
        @Override
        public final int compare(AppConnectionItem a, AppConnectionItem b) {
            // Both rows are apps, or both are client groups: the larger total comes first. For
            // totals 500 and 200, Long.compare(200, 500) is -1, so 500 sorts ahead.
            if ((a.isApp() && b.isApp()) || (!a.isApp() && !b.isApp())) {
                return Long.compare(b.getTotal(), a.getTotal());
            } else if (a.isApp() && !b.isApp()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a running load before the held list is released and dropped.
        this.onStopLoading();
        if (this.items != null) {
            this.releaseItems(this.items);
            this.items = null;
        }
    }
    
    /**
     * Hook with an empty body, called with the list from onReset and with cancelled results from
     * onCanceled.
     */
    protected void releaseItems(Collection<AppConnectionItem> items) {
    }

    @Override
    protected void onStartLoading() {
        // Nothing is redelivered here; a load is forced only when no list is held, such as on the
        // first start, after onReset or after an empty result.
        if (items == null || items.size() == 0) {
            this.forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }

    @Override
    public List<AppConnectionItem> loadInBackground() {
        // A new list each load: the list delivered before stays as the UI has it, and a reset
        // loader (items null) loads again.
        List<AppConnectionItem> items = new ArrayList<AppConnectionItem>();
        Map<Integer, AppConnectionItem> appItems = new HashMap<Integer, AppConnectionItem>();
        Map<String, AppConnectionItem> clientItems = new HashMap<String, AppConnectionItem>();
        // Each row becomes one ConnectionStats merged into its group; row order does not matter
        // because the list is sorted at the end.
        for (Connection connection : this.store.findAllConnections()) {
            ConnectionStats stats = new ConnectionStats();
            stats.setHostname(connection.hostName);
            stats.setUid(connection.appUid);
            stats.setBytesIn(connection.dataReceived);
            stats.setBytesOut(connection.dataSent);
            stats.setPort(connection.port);
            stats.setProtocol(connection.method);
            stats.setState(connection.activeCon);
            stats.setLabel(connection.appName);
            stats.setTimestamp(connection.tsModified);
            stats.setClientIp(connection.clientIp);
            stats.setPackageName(connection.appNamespace);
            // Icons are resolved here on the loader thread, so getIcon on the UI thread needs no
            // PackageManager call.
            cacheIcon(connection.appNamespace);
            stats.setFirstSeen(connection.tsStarted);
            stats.setPacketsIn(connection.packetsIn);
            stats.setPacketsOut(connection.packetsOut);
            stats.setSessionId(connection.uniqueId);
            stats.setMaxCount(connection.maxCount);
            stats.setActive(connection.active);            
            
            // Group by app uid when known, otherwise by client address (the key the details screen filters on)
            AppConnectionItem item;
            // A uid of zero or less counts as unknown and falls through to grouping by client
            // address.
            if (stats.getAppUid() > 0) {
                if (appItems.containsKey(stats.getAppUid())) {
                    item = appItems.get(stats.getAppUid());
                } else {
                    // Label and package name come from the first row seen for this uid; later rows
                    // with the same uid only add their stats.
                    item = new AppConnectionItem(stats.getAppUid(), 
                    		stats.getLabel(), stats.getPackageName(), null);
                    appItems.put(stats.getAppUid(), item);
                }
            } else {
                if (stats.getClientIp() == null) {
                    // Rows with neither a positive uid nor a client address fit no group and are
                    // dropped.
                    continue;
                }
                if (clientItems.containsKey(stats.getClientIp())) {
                    item = clientItems.get(stats.getClientIp());
                } else {
                    // Client groups carry -1 as uid and only the address.
                    item = new AppConnectionItem(-1, null, null, stats.getClientIp());
                    clientItems.put(stats.getClientIp(), item);
                }
            }
            item.addStats(stats);
        }
        
        items.addAll(appItems.values());
        items.addAll(clientItems.values());
        
        Collections.sort(items, new AppComparator());
        // Kept so that a later onStartLoading sees the list and skips reloading; an empty result
        // still has size 0, so the next start loads again.
        this.items = items;
        return items;
    }

    @Override
    public void onCanceled(List<AppConnectionItem> apps) {
        super.onCanceled(apps);
        // A cancelled result goes to releaseItems, just like a list dropped by onReset.
        this.releaseItems(apps);
    }
}
