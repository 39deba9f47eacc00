package org.evvolio.drony.filter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;

/**
 * Loads the filter rules of one profile off the UI thread and caches the last result.
 */
public class NetFilterLoader extends AsyncTaskLoader<List<FilterRule>> {

	List<FilterRule> results;

	private String profile;

	public NetFilterLoader(Context context, String profile) {
		super(context);
		this.profile = profile;
	}

	/* Runs on the UI thread */
	@Override
	public void deliverResult(List<FilterRule> data) {
		if (isReset() && data != null) {
			releaseResults(data);
		}

		// Cached so onStartLoading can hand it back without querying again.
		results = data;

		// Results are only passed on while started; a stopped loader just keeps them.
		if (isStarted()) {
			super.deliverResult(data);
		}

		if (data != null) {
			releaseResults(data);
		}

	}

	@Override
	public void onCanceled(List<FilterRule> data) {
		super.onCanceled(data);
		releaseResults(data);
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'results'
		// if needed.
		if (results != null) {
			releaseResults(results);
			results = null;
		}

	}

	@Override
	protected void onStartLoading() {
		// Shows cached rules at once. A fresh query runs only when content changed or nothing is
		// cached yet.
		if (results != null) {
			deliverResult(results);
		}

		if (takeContentChanged() || results == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * For a List nothing needs releasing, so every call here has no effect.
	 */
	protected void releaseResults(List<FilterRule> data) {
		// For a simple List, there is nothing to do. For something like a
		// Cursor,
		// we would close it here.
	}

	/* Runs on a separate thread */
	@Override
	public List<FilterRule> loadInBackground() {
		return DronyDatabase.getInstance(getContext()).findNetFilters(profile);
	}

}
