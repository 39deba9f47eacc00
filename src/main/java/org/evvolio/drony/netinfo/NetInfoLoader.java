package org.evvolio.drony.netinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.database.EventRecord;
import org.evvolio.drony.database.DronyDatabase;

/**
 * Reads every stored event in the background and caches app icons by package name for the list.
 */
public class NetInfoLoader extends AsyncTaskLoader<List<NetInfoEvent>> {

	private static String TAG = NetInfoLoader.class.getSimpleName();

	/**
	 * Static, so the cache outlives each loader instance. This class only adds entries and never
	 * removes them. Synchronized, as loads add entries on their threads while list rows read them.
	 */
	public static Map<String, Drawable> iconCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	// Used to populate our list.
	private List<NetInfoEvent> events = new ArrayList<NetInfoEvent>();
	/**
	 * Both statics are taken from the first context a loader is created with, then reused by later
	 * loaders.
	 */
	private static PackageManager packageManager;

	private DronyDatabase database;
	private static Drawable defaultIcon;

	public NetInfoLoader(Context context) {
		super(context);
		this.database = DronyDatabase.getInstance(context);
		// App icon
		if (defaultIcon == null) {
			defaultIcon = context.getResources().getDrawable(
					android.R.drawable.sym_def_app_icon);
		}
		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}

	}

	/**
	 * Never queries the PackageManager. A null or blank name, or a package not yet cached, gets
	 * the default icon.
	 */
	public static Drawable getIcon(String packageName) {
		if (packageName == null || packageName.trim().length() == 0)
			return defaultIcon;
		if (iconCache.containsKey(packageName)) {
			return iconCache.get(packageName);
		} else {
			// cache missed
			return defaultIcon;
		}
	}

	/**
	 * Unknown packages are cached with the default icon, so the lookup is not repeated. If
	 * loadIcon returns null, nothing is stored and the next load tries again.
	 */
	private void cacheIcon(String packageName) {
		if (iconCache.containsKey(packageName)) {
			return;
		}

		// get app info from namespace
		try {

			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					packageName, 0);
			if (appInfo != null) {
				Drawable icon = appInfo.loadIcon(packageManager);
				if (icon != null) {
					iconCache.put(packageName, icon);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "error retrieving namespace app info: " + packageName);
			e.printStackTrace();
			iconCache.put(packageName, defaultIcon);
		}

	}

	// Hook for releasing resources held by a list that is no longer used.
	protected void discardEvents(List<NetInfoEvent> events) {
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
		// At this point we can release the resources associated with 'events'
		if (events != null) {
			discardEvents(events);
			events = null;
		}

	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// Loads only when no events are held. A loader fresh from restartLoader holds none, so it
		// always loads.
		if (events == null || events.size() == 0) {
			forceLoad();
		}

	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<NetInfoEvent> loadInBackground() {
		// A new list each load: the list delivered before stays as the UI has it, and a reset
		// loader (events null) loads again.
		List<NetInfoEvent> events = new ArrayList<NetInfoEvent>();
		List<EventRecord> records = database.findAllNetInfos();

		// build event list
		for (EventRecord eRec : records) {
			NetInfoEvent e = new NetInfoEvent();
			e.setNetwork(eRec.netId);
			e.setUuid(eRec.id);
			e.setAppLabel(eRec.appName);
			e.setUid(eRec.appUid);
			e.setTarget(eRec.hostName);
			e.setUrl(eRec.url);
			e.setProtocol(eRec.method);
			e.setTime(eRec.ts);
			e.setPackageName(eRec.appNamespace);
			// Runs on the loader thread, so getIcon can later answer from the cache without
			// querying the PackageManager.
			cacheIcon(eRec.appNamespace);
			e.setFilterId(eRec.ruleId);
			e.setCount(eRec.denied);
			e.setFilterCreatedTs(eRec.ruleIdTs);
			e.setPort(eRec.port);
			events.add(e);

		}

		this.events = events;
		return events;
	}

	/**
	 * Called if the task was canceled before it was completed. Gives the class
	 * a chance to clean up post.
	 */
	@Override
	public void onCanceled(List<NetInfoEvent> events) {
		super.onCanceled(events);

		// At this point we can release the resources associated with 'events'
		// if needed.
		discardEvents(events);
	}
}
