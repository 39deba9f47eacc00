/*
 * Loads the credentials of every script proxy stored for one network, on a background thread. It
 * keeps the last result so that a restarted loader can hand it back without going to the database.
 * onStartLoading delivers the cached map and forces a new load when nothing is cached or the
 * content has changed. loadInBackground builds the map, deliverResult caches it and passes it on
 * while the loader is started, and onReset drops the cache.
 */
package org.evvolio.drony.credentialui;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.proxy.ProxyCredential;

public class CredentialLoader  extends AsyncTaskLoader<Map<String,ProxyCredential>> {
	/**
	 * Last delivered map. A null value means nothing is cached, which makes onStartLoading force a
	 * load.
	 */
	Map<String, ProxyCredential> cachedResults;
	private String connectionId;

	public CredentialLoader(Context context, String connectionId) {
		super(context);
		this.connectionId = connectionId;
	}

	public void deliverResult(Map<String, ProxyCredential> data) {
		if (isReset()) {
			// An async query came in while the loader is stopped
			if (data != null) {
				releaseData(data);
			}
		}
		cachedResults = data;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.

			super.deliverResult(data);
		}
		if (data != null) {
			releaseData(data);
		}
	}
	
	@Override
	public void onCanceled(Map<String, ProxyCredential> data) {
		super.onCanceled(data);

		// Release the resources associated with 'data'.
		releaseData(data);
	}
	
	@Override
	protected void onReset() {
		// Ensure the loader has been stopped.
		super.onReset();
		onStopLoading();
		if (cachedResults != null) {
			releaseData(cachedResults);
			cachedResults = null;
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (cachedResults != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(cachedResults);
		}
		// takeContentChanged also clears the change flag, so one change triggers one load. For
		// example, on the first start cachedResults is null and a load begins; on a later start
		// with a cache and no change, only the cached map is delivered.
		if (takeContentChanged() || cachedResults == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}
	
	@Override
	public Map<String, ProxyCredential> loadInBackground() {
		Map<String,ProxyCredential> result = new HashMap<String, ProxyCredential>();
		
		// Runs off the main thread. Only entries whose type equals "script", ignoring case, become
		// credentials.
		List<ProxyEntry> allProxy = DronyDatabase.getInstance(getContext()).findScriptProxies(connectionId);
		if(allProxy != null){
			for (ProxyEntry pe :allProxy){
				if(pe.type.equalsIgnoreCase("script")){
					ProxyCredential pc = new ProxyCredential();
					pc.setName(pe.proxyId);
					pc.setHost(pe.host);
					pc.setPort(pe.port);
					pc.setUsername(pe.username);
					pc.setPassword(pe.password);
					pc.setConnectionId(connectionId);
					pc.setAuthType(pe.authType);
					// domain could be null!!
					pc.setDomain(pe.domainRealm);
					pc.setWorkstation(pe.workstation);

					// Keyed by proxy id, so a later entry with the same id replaces an earlier
					// one. A null or empty database result gives an empty map, never null.
					result.put(pe.proxyId, pc);
				}
			}
		}
		return result;
	}

	/**
	 * Hook for releasing resources tied to a result; a plain map holds none.
	 */
	protected void releaseData(Map<String, ProxyCredential> data) {
		// For a simple Map, there is nothing to do. For something
		// like a Cursor, we would close it in this method. All resources
		// associated with the Loader should be released here.
	}
}
