/*
 * Loads connection rows in the background for one filter, which is a client address, an app uid,
 * or all connections. It then maps each database Connection to a ConnectionStats row and fills the
 * static icon cache for that row's package. The default icon and the PackageManager are static and
 * are taken from the first loader constructed. The most recent result list is kept, and
 * onStartLoading uses it to decide whether a new load is needed.
 */
package org.evvolio.drony.connections;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.database.Connection;
import org.evvolio.drony.database.DronyDatabase;

public class ConnectionsLoader extends AsyncTaskLoader<List<ConnectionStats>> {

	/**
	 * This is null after onReset. When it is null or empty, the next start triggers a load.
	 */
	private List<ConnectionStats> results = new ArrayList<ConnectionStats>();
	
	/**
	 * Shared by all loader instances and keyed by package name. Synchronized, as loads add entries
	 * on their threads while list rows read them.
	 */
	public static Map<String, Drawable> iconCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	
	/**
	 * The DronyDatabase instance that every query in loadInBackground runs against.
	 */
	private DronyDatabase store;

	private static String logTag = ConnectionsLoader.class.getSimpleName();
	
	private int uid;
	private String clientIp;

	/**
	 * This is stored in the cache for packages that the PackageManager cannot find.
	 */
	private static Drawable defaultIcon;
	private static PackageManager packageManager;

	public ConnectionsLoader(Context context, int uid, String clientIp) {
		super(context);
		store = DronyDatabase.getInstance(context);
		
		if (defaultIcon == null)
			defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		if (packageManager == null)
			packageManager = context.getPackageManager();
		
		this.uid = uid;
		this.clientIp = clientIp;
	}
	
	/**
	 * Each package is looked up once. A missing package caches the default icon, while a null icon
	 * caches nothing and is looked up again on the next load.
	 */
	private void loadAppIcon(String packageName) {
		if (iconCache.containsKey(packageName))
			return;
		try {
			ApplicationInfo app = ConnectionsLoader.packageManager.getApplicationInfo(packageName, 0);
			if (app != null) {
				Drawable d = app.loadIcon(ConnectionsLoader.packageManager);
				if (d != null)
					iconCache.put(packageName, d);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(logTag, "error retrieving namespace app info: " + packageName);
			e.printStackTrace();
			iconCache.put(packageName, defaultIcon);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		if (results != null) {
			releaseResults(results);
			results = null;
		}
	}

	@Override
	protected void onStartLoading() {
		// A loader whose last result was empty reloads on every start, not only on the first.
		if (results == null || results.size() == 0) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public List<ConnectionStats> loadInBackground() {
		// A new list each load: the list delivered before stays as the UI has it, and a reset
		// loader (results null) loads again.
		List<ConnectionStats> results = new ArrayList<ConnectionStats>();
		
		List<Connection> connections;
		// A non-null clientIp wins over uid. A uid of UNSET_VALUE then means every connection.
		if (clientIp != null) {
			connections = store.findConnectionsByClientIp(clientIp);
		} else if (uid == DronyApplication.UNSET_VALUE) {
			connections = store.findAllConnections();
		} else {
			connections = store.findConnectionsByApp(uid);
		}
		for (Connection connection: connections) {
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
			// The icon is loaded during mapping so that list rows find it already cached.
			loadAppIcon(connection.appNamespace);
			stats.setFirstSeen(connection.tsStarted);
			stats.setPacketsIn(connection.packetsIn);
			stats.setPacketsOut(connection.packetsOut);
			stats.setSessionId(connection.uniqueId);
			stats.setMaxCount(connection.maxCount);
			stats.setActive(connection.active);
			results.add(stats);
		}

		// Kept so that onStartLoading can skip reloading while a non-empty result exists.
		this.results = results;
		return results;
	}

	@Override
	public void onCanceled(List<ConnectionStats> results) {
		super.onCanceled(results);
		releaseResults(results);
	}

	protected void releaseResults(Collection<ConnectionStats> results) {
		;
	}

}
