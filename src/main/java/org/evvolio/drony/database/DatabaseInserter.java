/*
 * Runs as a background worker that moves queued network events and connection updates into the
 * database until stop() is called. Each pass of run() inserts at most one net info event, then
 * merges up to 200 connection updates by unique id and writes one row per id. The pause before the
 * next pass depends on whether the queues were emptied. The constructor seeds the row counters
 * from the database, and each table is trimmed once its counter passes maxBatch.
 */
package org.evvolio.drony.database;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.evvolio.drony.DronyService;
import org.evvolio.drony.connections.ConnectionStats;
import org.evvolio.drony.netinfo.NetInfoEvent;
import org.zennorel.vpn.lib.ConnectionInfo;

public class DatabaseInserter implements Runnable
{
	private static String tag = DatabaseInserter.class.getSimpleName();
	private static boolean debug = false;
	private static int maxBatch = 1500;
	/**
	 * 1500 / 3 = 500 rows are removed on each trim.
	 */
	private static int trimBatch = maxBatch / 3;
	
	private DronyDatabase database;
	private Context context;
	private boolean stopped = false;
	private long netInfoCount = 0;
	private long connectionCount = 0;
	
	ConcurrentLinkedQueue<NetInfoEvent> netInfoQueue;
	ConcurrentLinkedQueue<ConnectionStats> connectionQueue;
	
	public DatabaseInserter(Context context, ConcurrentLinkedQueue<NetInfoEvent> netInfoQueue, ConcurrentLinkedQueue<ConnectionStats> connectionQueue)
	{
		this.netInfoQueue = netInfoQueue;
		this.connectionQueue = connectionQueue;
		this.context = context;
		this.database = DronyDatabase.getInstance(context);
		// Counters start from the rows already stored, so the trim limit also covers rows from
		// earlier runs.
		this.netInfoCount = database.countNetInfos();
		this.connectionCount = database.countInactiveConnections();
		// Deletes active and expired net filters once, when the worker is built.
		database.deleteActiveNetFilters();
		database.deleteExpiredNetFilters();
	}
	
	private void insertNetInfo(NetInfoEvent item)
	{
		if (debug)
			Log.d(tag, "Insert new netInfoItem");
		
		EventRecord row = new EventRecord();
		row.netId = item.getNetwork();
		row.ts = item.getTime();
		// The event count is stored as the denied value.
		row.denied = item.getCount();

		ConnectionInfo connection = item.getConnection();
		if (connection != null)
		{
			row.appUid = connection.getId();
			row.appNamespace = connection.getNamespace();
			row.appName = connection.getLabel();
		}
		
		row.method = item.getProtocol();
		row.hostName = item.getTarget();
		row.port = item.getPort();
		row.scheme = item.getRemoteName();
		row.url = item.getUrl();
		row.ruleId = item.getFilterId();
		row.ruleIdTs = item.getFilterCreatedTs();
		
		database.insertNetInfo(row);
		netInfoCount++;
		// The 1501st row triggers a trim of 500, and the counter is then reread from the database
		// instead of being reduced by 500.
		if (netInfoCount > maxBatch)
		{
			database.trimNetInfos(trimBatch);
			netInfoCount = database.countNetInfos();
		}
	}
	
	private Connection toConnectionRow(ConnectionStats item)
	{
		Connection row = new Connection();
		row.uniqueId = item.getUniqueId();
		row.tsStarted = item.getStartTs();
		row.hostName = item.getHost();
		row.port = item.getPort();
		row.conId = item.getNetworkId();
		
		ConnectionInfo connection = item.getConnectionInfo();
		if (connection != null)
		{
			row.appUid = connection.getId();
			row.appNamespace = connection.getNamespace();
			row.appName = connection.getLabel();
		}
		
		// These two lines overwrite the namespace and uid taken from ConnectionInfo, so only
		// appName keeps its ConnectionInfo value.
		row.appNamespace = item.getPackageName();
		row.appUid = item.getUid();
		row.activeCon = item.getState();
		row.method = item.getProtocol();
		row.hostIp = item.getRemoteHost();
		row.clientIp = item.getClientIp();
		row.dataSent = item.getBytesSent();
		row.dataReceived = item.getBytesReceived();
		row.tsModified = item.getLastActivityTime();
		row.active = item.isActive();
		// A closed connection stores its last activity time as the close time; an open one stores
		// 0.
		row.tsClosed = item.isClosed() ? item.getLastActivityTime() : 0;
		row.url = item.getUrl();
		
		return row;
	}
	
	@Override
	public void run()
	{
		if (debug)
			Log.d(tag, "DatabaseInserter started");
		
		Thread.currentThread().setName(tag);
		
		boolean didNetInfoWork = false;
		// Both flags are replaced by the first drain calls and only carry over when a drain
		// throws.
		boolean didConnectionWork = true;
		
		do
		{
			didNetInfoWork = drainNetInfoQueue(didNetInfoWork);
			didConnectionWork = drainConnectionQueue(didConnectionWork);
			
			try 
			{
				// Sleeps 1 s when no net info event was found and the connection queue was
				// emptied; any other outcome waits 200 ms. Interrupts are swallowed, and only the
				// stopped flag ends the loop.
				if (!didNetInfoWork && didConnectionWork)
					Thread.sleep(1000);
				else
					Thread.sleep(200);
			}
			catch (Exception ex) {}
		}
		while (!stopped);
		
		// The last pass after stop() takes at most one net info event and 200 connection updates.
		drainNetInfoQueue(didNetInfoWork);
		drainConnectionQueue(didConnectionWork);
		
		if (debug)
			Log.d(tag, "DatabaseInserter stoped");
	}
	
	private boolean drainConnectionQueue(boolean didConnectionWork)
	{
		try {
			Map<String, ConnectionStats> connectionMap = new HashMap<>();
			int i;
			for(i=0; i<200; i++)
			{
				ConnectionStats connection = connectionQueue.poll();
				if (connection == null)
				{
					break;
				}
				
				// keep only the latest state of each connection
				String key = connection.getUniqueId();
				// Later updates for the same id replace earlier ones, so three updates for id a
				// and one for id b produce two writes.
				connectionMap.remove(key);
				connectionMap.put(key, connection);
			}
			
			if (connectionMap.size() > 0)
			{
				flushConnections(connectionMap.values());
				// i reaches 200 only when the cap ended the loop, so the queue may still hold
				// items and false is returned; a shorter batch or an empty queue returns true.
				if (i < 200)
					didConnectionWork = true;
				else
					didConnectionWork = false;
			}
			else
				didConnectionWork = true;
		}
		catch(Exception ex)
		{
			// On failure the incoming flag is returned unchanged.
			ex.printStackTrace();
		}
		return didConnectionWork;
	}

	private boolean drainNetInfoQueue(boolean didNetInfoWork)
	{
		try {
			NetInfoEvent netInfoItem = netInfoQueue.poll();
			if (netInfoItem != null)
			{
				insertNetInfo(netInfoItem);
				didNetInfoWork = true;
			}
			else
				didNetInfoWork = false;
			
			// A broadcast goes out only for events whose count is zero. Its data extra holds the
			// app label or Unknown App, the target and a verdict word.
			if (didNetInfoWork && netInfoItem.getCount() == 0)
			{
				Intent intent = new Intent(DronyService.NEW_FILTER_EVENT_ACTION);
				String appString = (netInfoItem.getAppLabel() != null ? netInfoItem.getAppLabel() : "Unknown App");
				intent.putExtra("data", appString + " " + netInfoItem.getTarget() + " " + (netInfoItem.getCount() == 1 ? " ALLOWED" : " DENIED"));
				context.sendBroadcast(intent);
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return didNetInfoWork;
	}
	
	private void flushConnections(Collection<ConnectionStats> connections)
	{
		
		for (ConnectionStats connectionItem : connections)
		{
			if (debug)
				Log.d(tag, "update connection" + connectionItem.getUniqueId());
			database.updateConnection(toConnectionRow(connectionItem));
			// Only inactive connections add to the counter, which matches countInactiveConnections
			// used to reseed it.
			if (!connectionItem.isActive())
			{
				connectionCount++;
				if (connectionCount > maxBatch)
				{
					database.trimConnections(trimBatch);
					connectionCount = database.countInactiveConnections();
				}
			}
		}
	}
	
	/**
	 * Inserts a new row directly on the calling thread. The queued path only updates rows.
	 */
	public void insertConnection(ConnectionStats connectionItem)
	{
		if (debug) { Log.d(tag, " insertConnection"); }
		database.insertConnection(toConnectionRow(connectionItem));
	}

	public void stop()
	{
		// The loop notices this after its current sleep of up to 1 s and then runs its final
		// drains.
		stopped = true;
	}
}
