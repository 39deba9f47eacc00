/*
 * Stores the app's networks, proxies, local proxy chains, DNS settings, traffic records, filter
 * rules, shadowsocks settings, a counter row and task rows in one SQLite file, reached through a
 * lazily created singleton. getInstance opens or recreates drony.db and, when its stored version
 * is not 19, runs upgradeDatabase inside one transaction, which applies every schema step above
 * the stored version in ascending order. All other methods, static or not, work on the one static
 * database handle, so getInstance must have run before any of them. Each row type is written by a
 * to...Values builder and read by a matching read... helper, and the two must agree on column
 * names. The lookup methods catch and print exceptions and return null, -1, false or an empty
 * list, while many insert, update and delete methods let SQLite exceptions reach the caller, who
 * can group writes with beginTransaction and endTransaction.
 */
package org.evvolio.drony.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.crypto.LicenseChecker;

/**
 * Only getInstance constructs this class, and it has no instance fields: every method reads and
 * writes the static database handle, so all callers share the same data.
 */
public class DronyDatabase {
	/**
	 * Created on the first getInstance call and returned by every later call; the Context passed
	 * on later calls is not used.
	 */
	private static DronyDatabase instance;
	/**
	 * Shared handle opened in getInstance and used by every query, write and migration step. It
	 * stays null when the first open throws and deleteDatabase then returns false.
	 */
	private static SQLiteDatabase database;

	/**
	 * Passed as the first argument to LicenseChecker.encrypt and decrypt for proxy usernames and
	 * passwords and for the shadowsocks password; reads pass the same value as the writes that
	 * produced the stored text.
	 */
	private static String ANDROID_ID_KEY = "android_id";
	/**
	 * Shared column names; the counter and task constants below alias several of these strings, so
	 * changing one here renames that column in those tables' DDL and queries as well.
	 */
	public static String ID_COLUMN = "_id";
	public static String UNIQUE_ID_COLUMN = "unique_id";
	public static String STATUS_COLUMN = "status";
	public static String JSON_DETAILS_COLUMN = "json_details";
	public static String TS_CREATED_COLUMN = "ts_created";
	public static String TS_MODIFIED_COLUMN = "ts_modified";
	public static String NETWORK_ID_COLUMN = "network_id";
	public static String SERVER_ADDRESS_COLUMN = "server_address";
	public static String SERVER_PORT_COLUMN = "server_port";
	public static String LOCAL_PORT_COLUMN = "local_port";
	public static String SERVER_PASSWORD_COLUMN = "server_password";
	public static String SERVER_CIPHER_COLUMN = "server_chiper";
	public static String LOGGING_COLUMN = "logging";
	public static String DNS_SERVER_COLUMN = "dns_server";
	public static String ROUTE_TYPE_COLUMN = "route_type";

	/**
	 * Same strings as TS_CREATED_COLUMN and TS_MODIFIED_COLUMN; the shadowsocks DDL, reader and
	 * writer use these names.
	 */
	public static String SHADOWSOCKS_TS_CREATED_COLUMN = "ts_created";
	public static String SHADOWSOCKS_TS_MODIFIED_COLUMN = "ts_modified";
	/**
	 * Counter table columns: _id, unique_id and ts_modified reuse the shared strings, while
	 * counter and counter_max appear only in this table.
	 */
	public static String COUNTER_ID_COLUMN = ID_COLUMN;
	public static String COUNTER_UNIQUE_ID_COLUMN = UNIQUE_ID_COLUMN;
	public static String COUNTER_COLUMN = "counter";
	public static String COUNTER_MAX_COLUMN = "counter_max";
	public static String COUNTER_TS_MODIFIED_COLUMN = TS_MODIFIED_COLUMN;

	/**
	 * Task table columns; type is the key findTasks, saveTask and deleteTasksByType select rows
	 * by.
	 */
	public static String TASK_ID_COLUMN = ID_COLUMN;
	public static String TASK_UNIQUE_ID_COLUMN = UNIQUE_ID_COLUMN;
	public static String TASK_TYPE_COLUMN = "type";
	public static String TASK_PERIOD_COLUMN = "period";

	/**
	 * Private so that getInstance is the single way to obtain the object.
	 */
	private DronyDatabase() {
	}

	/**
	 * Methods address tables by index: 0 network, 1 proxy, 2 netinfo, 3 netfilter, 4
	 * localproxychain, 5 localproxy, 6 connection, 7 dnscache, 8 dnscrypt, 9 dnslocal, 10
	 * dnslocallist, 11 dnscryptlocal, 12 dnslocallisturls, 13 shadowsocks, 14 adsrewards (the
	 * counter row) and 15 adspayments (the task rows). Reordering or inserting names would point
	 * every query at a different table.
	 */
	public static final String[] TABLE_NAMES = { "network", "proxy",
			"netinfo", "netfilter", "localproxychain", "localproxy",
			"connection", "dnscache", "dnscrypt", "dnslocal",
			"dnslocallist", "dnscryptlocal", "dnslocallisturls",
			"shadowsocks", "adsrewards", "adspayments" };

		/**
		 * Step for stored versions below 17. It adds shadowsocks_use to network with default 0, so
		 * existing networks read back false, then creates the shadowsocks table whose columns
		 * toShadowsocksValues and readShadowsocks use. Neither statement is guarded, so a throw
		 * here leaves upgradeDatabase and the upgrade transaction is not marked successful.
		 */
		private static void createShadowsocksTable() {
			String sql = "ALTER TABLE " + TABLE_NAMES[0] + " ADD COLUMN shadowsocks_use INTEGER DEFAULT 0;";
		    database.execSQL(sql);

		    sql = "CREATE TABLE " + TABLE_NAMES[13] + " ("
					+ ID_COLUMN + " INTEGER PRIMARY KEY, "
					+ UNIQUE_ID_COLUMN + " TEXT, "
					+ NETWORK_ID_COLUMN + " TEXT, "
					+ SERVER_ADDRESS_COLUMN + " TEXT, "
					+ SERVER_PASSWORD_COLUMN + " TEXT, "
					+ SERVER_PORT_COLUMN + " INTEGER, "
					+ SERVER_CIPHER_COLUMN + " INTEGER, "
					+ LOCAL_PORT_COLUMN + " INTEGER, "
					+ LOGGING_COLUMN + " INTEGER, "
					+ DNS_SERVER_COLUMN + " TEXT, "
					+ ROUTE_TYPE_COLUMN + " INTEGER, "
					+ SHADOWSOCKS_TS_CREATED_COLUMN + " INTEGER, "
					+ SHADOWSOCKS_TS_MODIFIED_COLUMN + " INTEGER);";
			database.execSQL(sql);

		}

		/**
		 * Step for stored versions below 18. It creates the counter table in adsrewards and seeds
		 * it with counter 5, counter_max 100 and ts_modified 0; getCounter reads the first row and
		 * updateCounter rewrites every row, so both act on this seeded row while it is the only
		 * one.
		 */
		private static void createCounterTable() {
			String sql = "CREATE TABLE " + TABLE_NAMES[14] + " ("
					+ COUNTER_ID_COLUMN + " INTEGER PRIMARY KEY, "
					+ COUNTER_UNIQUE_ID_COLUMN + " TEXT, "
					+ COUNTER_COLUMN + " INTEGER, "
					+ COUNTER_MAX_COLUMN + " INTEGER, "
					+ COUNTER_TS_MODIFIED_COLUMN + " INTEGER );";
			database.execSQL(sql);

			// No _id or unique_id is given, so SQLite assigns the row id and unique_id stays NULL.
			sql = "INSERT INTO "
					+ TABLE_NAMES[14]
					+ " ("
					+ COUNTER_COLUMN + ", " + COUNTER_MAX_COLUMN + ", " + COUNTER_TS_MODIFIED_COLUMN   + " ) VALUES(5, 100, 0);";
			database.execSQL(sql);

		}

		/**
		 * Step for stored versions below 2: adds the nullable workstation column that
		 * toProxyValues and readProxy use.
		 */
		private static void addWorkstationColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[1]
					+ " ADD COLUMN workstation TEXT;";

			database.execSQL(sql);

		}

		/**
		 * Step for stored versions below 3, run right after netinfo and netfilter are created;
		 * existing networks get default_filter_rule 1.
		 */
		private static void addDefaultFilterRuleColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[0]
					+ " ADD COLUMN default_filter_rule INTEGER DEFAULT 1;";

			database.execSQL(sql);

		}
		
		/**
		 * Step for stored versions below 4; existing rows get 0, which readNetwork turns into
		 * false.
		 */
		private static void addStartAllwaysColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[0]
					+ " ADD COLUMN start_allways INTEGER DEFAULT 0;";

			database.execSQL(sql);

		}

		/**
		 * Step for stored versions below 5 that swaps the denied values 0 and 1 in netinfo through
		 * the spare value 2, so the three updates must run in this order. Example: rows holding 0
		 * and 1 become 2 and 1 after the first update, 2 and 0 after the second and 1 and 0 after
		 * the third. Rows already holding 2 also end as 1.
		 */
		private static void migrateDeniedValues() {

			// denied 0 to 2
			String sql = "UPDATE "
					+ TABLE_NAMES[2]
					+ " SET denied=2 WHERE denied=0";

			database.execSQL(sql);

			// denied 1 to 0
			sql = "UPDATE " + TABLE_NAMES[2] + " SET denied=0 WHERE denied=1";

			database.execSQL(sql);

			// denied 2 to 1
			sql = "UPDATE " + TABLE_NAMES[2] + " SET denied=1 WHERE denied=2";

			database.execSQL(sql);

		}
		
		/**
		 * Step for stored versions below 10: adds the expiry flag, the expiry timestamp and the
		 * enabled column to netfilter, all defaulting to 0, so existing rules read back as not
		 * enabled. The three ALTERs share one try, so if the first throws the other two are
		 * skipped; the error is printed and the upgrade goes on.
		 */
		private static void addActiveUntilColumns() {

			String sql = "ALTER TABLE " + TABLE_NAMES[3]
					+ " ADD COLUMN active_until_ts_flag INTEGER DEFAULT 0;";

			String sql2 = "ALTER TABLE " + TABLE_NAMES[3]
					+ " ADD COLUMN active_until_ts INTEGER DEFAULT 0;";

			String sql3 = "ALTER TABLE " + TABLE_NAMES[3]
					+ " ADD COLUMN enabled INTEGER DEFAULT 0;";

			try {
				database.execSQL(sql);
				database.execSQL(sql2);
				database.execSQL(sql3);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Step for stored versions below 8 on the network table; because the error is swallowed,
		 * the later steps still run when this ALTER fails.
		 */
		private static void addPsTypeHttpsTrustAllColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[0]
					+ " ADD COLUMN ps_type_https_trust_all INTEGER DEFAULT 0;";
			try {
				database.execSQL(sql);
			} catch (Exception e) {
				// column may already exist
			}

		}

		/**
		 * Step for stored versions below 6 on proxy. It is not guarded, so a failing ALTER leaves
		 * upgradeDatabase and the whole upgrade is not committed.
		 */
		private static void addHandshakeTypeColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[1]
					+ " ADD COLUMN handshake_type INTEGER DEFAULT 0;";

			database.execSQL(sql);

		}

		/**
		 * Runs together with addPsTypeHttpsTrustAllColumn for stored versions below 8, on the
		 * proxy table instead of network.
		 */
		private static void addHandTypeHttpsTrustAllColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[1]
					+ " ADD COLUMN hand_type_https_trust_all INTEGER DEFAULT 0;";
			try {
				database.execSQL(sql);
			} catch (Exception e) {
				// column may already exist
			}

		}

		/**
		 * Step for stored versions below 19: creates the task table in adspayments. toTaskValues
		 * and readTask put other record fields into these columns, so a column's name does not
		 * tell which field it holds.
		 */
		private static void createTaskTable() {

			String sql = "CREATE TABLE " + TABLE_NAMES[15] + " ("
					+ TASK_ID_COLUMN + " INTEGER PRIMARY KEY, "
					+ TASK_UNIQUE_ID_COLUMN + " TEXT, "
					+ TASK_TYPE_COLUMN + " TEXT, "
					+ TASK_PERIOD_COLUMN + " INTEGER, "
					+ STATUS_COLUMN + " TEXT, "
					+ JSON_DETAILS_COLUMN + " TEXT, " 
					+ TS_CREATED_COLUMN + " INTEGER, " 
					+ TS_MODIFIED_COLUMN + " INTEGER );";

			database.execSQL(sql);


		}
		
		/**
		 * Raises the schema from the stored user version to 19 by running every block whose
		 * threshold is above that version, in ascending order, and must run inside the transaction
		 * getInstance opens. Example: stored version 12 runs dropDnsLocalTables,
		 * addDnsServerColumn, addDnsUseLocalCommonColumn, createShadowsocksTable,
		 * createCounterTable and createTaskTable, then writes 19. There is no block for 7 or 15,
		 * so versions 6 and 7 both start at the below-8 block, and 14 and 15 both start at the
		 * below-16 block.
		 */
		private static void upgradeDatabase() {

			// SQLite's user_version; a newly created file reports 0, so it passes through every
			// block.
			int dbVersion = database.getVersion();

			// new database: create the base tables
			if (dbVersion < 1) {
				// The first number names the step, the second is the version found in the file and
				// the third is the target.
				Log.i("DronyDatabase", "Upgrading database from version " + 0
						+ ":" + dbVersion + " to " + 19);
				// Creates only network and proxy; the other tables come from later blocks, which a
				// new file reaches as well.
				createNetworkAndProxyTables();
			}

			if (dbVersion < 2) {
				Log.i("DronyDatabase", "Upgrading database from version " + 1
						+ ":" + dbVersion + " to " + 19);
				addWorkstationColumn();
			}

			if (dbVersion < 3) {
				Log.i("DronyDatabase", "Upgrading database from version " + 2
						+ ":" + dbVersion + " to " + 19);
				// netinfo must exist before the below-5 block rewrites its denied values, and
				// network already exists from the first block for the new column.
				createNetInfoAndFilterTables();
				addDefaultFilterRuleColumn();
			}

			if (dbVersion < 4) {
				Log.i("DronyDatabase", "Upgrading database from version " + 3
						+ ":" + dbVersion + " to " + 19);
				addStartAllwaysColumn();
			}

			if (dbVersion < 5) {
				Log.i("DronyDatabase", "Upgrading database from version " + 4
						+ ":" + dbVersion + " to " + 19);
				migrateDeniedValues();
			}

			if (dbVersion < 6) {
				Log.i("DronyDatabase", "Upgrading database from version " + 5
						+ ":" + dbVersion + " to " + 19);
				addHandshakeTypeColumn();
			}

			if (dbVersion < 8) {
				Log.i("DronyDatabase", "Upgrading database from version " + 6
						+ ":" + dbVersion + " to " + 19);
				// The two guarded trust-all columns are added together, one on proxy and one on
				// network.
				addHandTypeHttpsTrustAllColumn();
				addPsTypeHttpsTrustAllColumn();
			}

			if (dbVersion < 9) {
				Log.i("DronyDatabase", "Upgrading database from version " + 8
						+ ":" + dbVersion + " to " + 19);
				createLocalProxyTables();
			}

			if (dbVersion < 10) {
				Log.i("DronyDatabase", "Upgrading database from version " + 9
						+ ":" + dbVersion + " to " + 19);
				addActiveUntilColumns();
			}

			if (dbVersion < 11) {
				Log.i("DronyDatabase", "Upgrading database from version " + 10
						+ ":" + dbVersion + " to " + 19);
				createConnectionTable();
			}

			if (dbVersion < 12) {
				Log.i("DronyDatabase", "Upgrading database from version " + 11
						+ ":" + dbVersion + " to " + 19);
				// The DNS flags are added to network before the DNS tables are created; the first
				// of these is unguarded, the second is not an ALTER.
				addDnsUseColumns();
				createDnsCacheTables();
			}

			if (dbVersion < 13) {
				Log.i("DronyDatabase", "Upgrading database from version " + 12
						+ ":" + dbVersion + " to " + 19);
				// Drops and recreates the dns local tables, so any dns local data in a file below
				// version 13 is not carried over.
				dropDnsLocalTables();
			}

			if (dbVersion < 14) {
				Log.i("DronyDatabase", "Upgrading database from version " + 13
						+ ":" + dbVersion + " to " + 19);
				addDnsServerColumn();
			}

			if (dbVersion < 16) {
				Log.i("DronyDatabase", "Upgrading database from version " + 14
						+ ":" + dbVersion + " to " + 19);
				addDnsUseLocalCommonColumn();
			}

			if (dbVersion < 17) {
				Log.i("DronyDatabase", "Upgrading database from version " + 16
						+ ":" + dbVersion + " to " + 19);
				createShadowsocksTable();
			}

			if (dbVersion < 18) {
				Log.i("DronyDatabase", "Upgrading database from version " + 17
						+ ":" + dbVersion + " to " + 19);
				createCounterTable();
			}

			if (dbVersion < 19) {
				Log.i("DronyDatabase", "Upgrading database from version " + 18
						+ ":" + dbVersion + " to " + 19);
				createTaskTable();
			}

			// Reached only after every needed block has returned; a throw in any block leaves the
			// stored version unchanged.
			database.setVersion(19);
		}

		/**
		 * Opens drony.db in private mode on the first call, deleting and recreating the file when
		 * the open throws SQLiteException, and migrates it when its version is not 19. The
		 * migration runs in one transaction: setTransactionSuccessful is reached only when
		 * upgradeDatabase returns, so a throwing step makes endTransaction roll the work back and
		 * the exception leaves this method. synchronized keeps two threads from opening or
		 * upgrading the file at the same time.
		 */
		public static synchronized DronyDatabase getInstance(Context context) {
			if (instance == null) {
				instance = new DronyDatabase();

				try {
					database = context.openOrCreateDatabase("drony.db",
							Context.MODE_PRIVATE, null);
				} catch (SQLiteException sqle) {
					// if open database fails, then delete known old file
					if (context.deleteDatabase("drony.db")) {
						// If this second open also throws, the exception leaves getInstance; if
						// deleteDatabase returned false, the handle stays null and the upgrade
						// below is skipped.
						database = context.openOrCreateDatabase("drony.db",
								Context.MODE_PRIVATE, null);
					}
				}

				// A file already at version 19 is used as it is, with no transaction opened.
				if (database != null && database.getVersion() != 19) {
					database.beginTransaction();
					try {
						upgradeDatabase();
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
			}
			return instance;
		}

		/**
		 * Builds a proxy row, passing username and password through LicenseChecker.encrypt while
		 * nulls stay null. The password is handled first: if its call throws, both credentials are
		 * written as NULL; if only the username call throws, the password result is kept.
		 * readProxy reverses this with the same key, and _id is left out so SQLite assigns it on
		 * insert.
		 */
		private ContentValues toProxyValues(ProxyEntry proxy) {
			ContentValues values = new ContentValues();
			values.put("domain_realm", proxy.domainRealm);
			values.put("host", proxy.host);
			String enc_pass = null;
			String enc_username = null;
			try {
				enc_pass = proxy.password != null ? LicenseChecker.encrypt(
						ANDROID_ID_KEY, proxy.password) : null;
				if (proxy.username != null) {
					enc_username = LicenseChecker.encrypt(ANDROID_ID_KEY,
							proxy.username);
				}
			} catch (Exception e) {
				e.printStackTrace();
				e.printStackTrace();
			}
			values.put("password", enc_pass);
			values.put("port", proxy.port);
			values.put("username", enc_username);
			values.put("workstation", proxy.workstation);
			values.put("type", proxy.type);
			values.put("network_id", proxy.networkId);
			values.put("active", proxy.active);
			values.put("auth_type", proxy.authType);
			values.put("handshake_type", proxy.handshakeType);
			values.put("hand_type_https_trust_all",
					proxy.handTypeHttpsTrustAll);
			values.put("proxy_id", proxy.proxyId);
			return values;
		}

		/**
		 * Full connection row for insertConnection; active is stored as 1 or 0, which
		 * readConnection and the active = 0 filters rely on. updateConnection writes only its own
		 * subset of these columns.
		 */
		private ContentValues toConnectionValues(Connection conn) {
			ContentValues values = new ContentValues();
			values.put("unique_id", conn.uniqueId);
			values.put("app_uid", conn.appUid);
			values.put("con_id", conn.conId);
			values.put("app_namespace", conn.appNamespace);
			values.put("app_name", conn.appName);
			values.put("method", conn.method);
			values.put("host_name", conn.hostName);
			values.put("host_ip", conn.hostIp);
			values.put("client_ip", conn.clientIp);
			values.put("port", conn.port);
			values.put("url", conn.url);
			values.put("scheme", conn.scheme);
			values.put("ts_created", conn.tsCreated);
			values.put("ts_modified", conn.tsModified);
			values.put("active_con", conn.activeCon);
			values.put("use_proxy", conn.useProxy);
			values.put("denied", conn.denied);
			values.put("rule_id", conn.ruleId);
			values.put("rule_id_ts", conn.ruleIdTs);
			values.put("data_received", conn.dataReceived);
			values.put("data_sent", conn.dataSent);
			values.put("active", conn.active ? 1 : 0);
			values.put("ts_started", conn.tsStarted);
			values.put("ts_closed", conn.tsClosed);
			return values;
		}

		/**
		 * Every network column except _id, so updateNetwork overwrites all settings of the matched
		 * row; the boolean flags are stored as 1 or 0 and read back as true when greater than 0.
		 */
		private ContentValues toNetworkValues(NetworkEntry network) {
			ContentValues values = new ContentValues();
			values.put("network_id", network.networkId);
			values.put("network_name", network.networkName);
			values.put("description", network.description);
			values.put("type", network.type);
			values.put("mac_address", network.macAddress);
			values.put("wifi_ssid", network.wifiSsid);
			values.put("wifi_bssid", network.wifiBssid);
			values.put("wifi_network_id", network.wifiNetworkId);
			values.put("domain_name", network.domainName);
			values.put("proxy_type", network.proxyType);
			values.put("proxy_manual_id", network.proxyManualId);
			values.put("ps_type", network.psType);
			values.put("ps_content", network.psContent);
			values.put("ps_content_hash", network.psContentHash);
			values.put("ps_content_ts", network.psContentTs);
			values.put("ps_url", network.psUrl);
			values.put("ps_result_cache_timeout", network.psResultCacheTimeout);
			values.put("ps_fetch_cache", network.psFetchCache);
			values.put("ps_type_https_trust_all", network.psTypeHttpsTrustAll);
			values.put("settings_proxy_type", network.settingsProxyType);
			values.put("settings_proxy_host", network.settingsProxyHost);
			values.put("settings_proxy_port", network.settingsProxyPort);
			values.put("default_filter_rule", network.defaultFilterRule);
			values.put("start_allways", network.startAllways ? 1 : 0);
			values.put("dns_use_cache", network.dnsUseCache ? 1 : 0);
			values.put("dns_use_dnscrypt", network.dnsUseDnscrypt ? 1 : 0);
			values.put("dns_use_local", network.dnsUseLocal ? 1 : 0);
			values.put("dns_use_local_common", network.dnsUseLocalCommon ? 1 : 0);
			values.put("shadowsocks_use", network.shadowsocksUse ? 1 : 0);
			return values;
		}

		/**
		 * Maps a localproxychain row: name and namespace become appName and packageName, type and
		 * port become proxyType and proxyPort, and enabled becomes active. toLocalProxyValues
		 * writes the same pairs back.
		 */
		private NetworkSettings readLocalProxy(Cursor cursor) {
			NetworkSettings lc = new NetworkSettings();
			lc.id = cursor.getLong(cursor.getColumnIndex("_id"));
			lc.netId = cursor.getString(cursor.getColumnIndex("net_id"));
			lc.appUid = cursor.getInt(cursor.getColumnIndex("app_uid"));
			lc.appName = cursor.getString(cursor.getColumnIndex("name"));
			lc.packageName = cursor.getString(cursor.getColumnIndex("namespace"));
			lc.proxyType = cursor.getInt(cursor.getColumnIndex("type"));
			lc.proxyPort = cursor.getInt(cursor.getColumnIndex("port"));
			lc.useDns = cursor.getInt(cursor.getColumnIndex("use_dns")) > 0;
			lc.dnsPort = cursor.getInt(cursor.getColumnIndex("dns_port"));
			lc.orderNr = cursor.getInt(cursor.getColumnIndex("order_nr"));
			lc.active = cursor.getInt(cursor.getColumnIndex("enabled")) > 0;
			return lc;
		}

		/**
		 * Reads a netfilter row; the three flag columns become booleans when greater than 0, and
		 * drop_conn, declared INTEGER, is read as a string.
		 */
		private FilterRule readNetFilter(Cursor cursor) {
			FilterRule nf = new FilterRule();
			nf.netId = cursor.getString(cursor.getColumnIndex("net_id"));
			nf.netType = cursor.getString(cursor.getColumnIndex("net_type"));
			nf.appNamespace = cursor.getString(cursor
					.getColumnIndex("app_namespace"));
			nf.appName = cursor.getString(cursor.getColumnIndex("app_name"));
			nf.appUid = cursor.getInt(cursor.getColumnIndex("app_uid"));
			nf.method = cursor.getString(cursor.getColumnIndex("method"));
			nf.hostName = cursor.getString(cursor.getColumnIndex("host_name"));
			nf.hostIp = cursor.getString(cursor.getColumnIndex("host_ip"));
			nf.port = cursor.getInt(cursor.getColumnIndex("port"));
			nf.id = cursor.getLong(cursor.getColumnIndex("_id"));
			nf.url = cursor.getString(cursor.getColumnIndex("url"));
			nf.scheme = cursor.getString(cursor.getColumnIndex("scheme"));
			nf.allow = cursor.getInt(cursor.getColumnIndex("allow"));
			nf.dropConn = cursor.getString(cursor.getColumnIndex("drop_conn"));
			nf.tsCreated = cursor.getLong(cursor.getColumnIndex("ts_created"));
			nf.tsModified = cursor
					.getLong(cursor.getColumnIndex("ts_modified"));
			nf.activeUntilNetworkUp = cursor.getInt(cursor
					.getColumnIndex("active_until_network_up")) > 0;
			nf.activeUntilTsFlag = cursor.getInt(cursor
					.getColumnIndex("active_until_ts_flag")) > 0;
			nf.activeUntilTs = cursor.getLong(cursor
					.getColumnIndex("active_until_ts"));
			nf.enabled = cursor.getInt(cursor.getColumnIndex("enabled")) > 0;
			return nf;
		}

		/**
		 * Reads a netinfo row; _id is read as a string, which deleteNetInfo takes back as its key,
		 * and denied is returned as stored so callers compare it with the DronyApplication
		 * constants the delete methods use.
		 */
		private EventRecord readNetInfo(Cursor cursor) {
			EventRecord ni = new EventRecord();
			ni.netId = cursor.getString(cursor.getColumnIndex("net_id"));
			ni.appNamespace = cursor.getString(cursor
					.getColumnIndex("app_namespace"));
			ni.appName = cursor.getString(cursor.getColumnIndex("app_name"));
			ni.appUid = cursor.getInt(cursor.getColumnIndex("app_uid"));
			ni.hostName = cursor.getString(cursor.getColumnIndex("host_name"));
			ni.method = cursor.getString(cursor.getColumnIndex("method"));
			ni.hostIp = cursor.getString(cursor.getColumnIndex("host_ip"));
			ni.port = cursor.getInt(cursor.getColumnIndex("port"));
			ni.id = cursor.getString(cursor.getColumnIndex("_id"));
			ni.url = cursor.getString(cursor.getColumnIndex("url"));
			ni.scheme = cursor.getString(cursor.getColumnIndex("scheme"));
			ni.ts = cursor.getLong(cursor.getColumnIndex("ts"));
			ni.activeCon = cursor.getInt(cursor.getColumnIndex("active_con"));
			ni.useProxy = cursor.getString(cursor.getColumnIndex("use_proxy"));
			ni.denied = cursor.getInt(cursor.getColumnIndex("denied"));
			ni.ruleId = cursor.getLong(cursor.getColumnIndex("rule_id"));
			ni.ruleIdTs = cursor.getLong(cursor.getColumnIndex("rule_id_ts"));
			ni.clientIp = cursor.getString(cursor.getColumnIndex("client_ip"));
			return ni;
		}

		/**
		 * Step for stored versions below 11. Indexes cover the columns the connection methods
		 * filter or sort on: unique_id for updateConnection, app_uid for the per-app queries,
		 * ts_modified for the newest-first orderings and trimConnections, plus host_name and
		 * data_received.
		 */
		private static void createConnectionTable() {
			String sql = "CREATE TABLE "
					+ TABLE_NAMES[6]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, con_id TEXT, method TEXT, host_name TEXT, host_ip TEXT, url TEXT, port INTEGER, "
					+ "scheme TEXT, app_namespace TEXT, app_name TEXT, app_uid INTEGER, client_ip TEXT, ts_created INTEGER, ts_modified INTEGER, active_con INTEGER, "
					+ "use_proxy TEXT, denied INTEGER, rule_id INTEGER, rule_id_ts INTEGER, data_received INTEGER, data_sent INTEGER,"
					+ " active INTEGER, ts_started INTEGER, ts_closed INTEGER);";
			database.execSQL(sql);

			sql = "CREATE INDEX idx_4_" + TABLE_NAMES[6] + " ON "
					+ TABLE_NAMES[6] + "(unique_id);";
			database.execSQL(sql);

			sql = "CREATE INDEX idx_0_" + TABLE_NAMES[6] + " ON "
					+ TABLE_NAMES[6] + "(app_uid);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_1_" + TABLE_NAMES[6] + " ON "
					+ TABLE_NAMES[6] + "(ts_modified);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_2_" + TABLE_NAMES[6] + " ON "
					+ TABLE_NAMES[6] + "(host_name);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_3_" + TABLE_NAMES[6] + " ON "
					+ TABLE_NAMES[6] + "(data_received);";
			database.execSQL(sql);
		}

		/**
		 * Creates the three dns local tables: dnslocal holds a row per network, and
		 * dnslocallisturls and dnslocallist hold entries that point to it through dns_local_id,
		 * which the readers fill with the dnslocal _id. The UNIQUE (name, unique_id, dns_local_id)
		 * constraint makes insertDnsLocalRule throw on a repeated rule name for the same ids.
		 */
		private static void createDnsLocalTables() {
			String sql = "CREATE TABLE "
					+ TABLE_NAMES[9]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, network_id TEXT, ts_created INTEGER, ts_modified INTEGER);";

			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[12]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, dns_local_id TEXT, name TEXT, value TEXT, ts_created INTEGER, ts_modified INTEGER );";
			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[10]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, dns_local_id TEXT, name TEXT, value TEXT, action TEXT, description TEXT, ts_created INTEGER, ts_modified INTEGER, UNIQUE (name, unique_id, dns_local_id));";
			database.execSQL(sql);
		}

		/**
		 * Step for stored versions below 12, creating dnscache, dnscrypt and dnscryptlocal;
		 * dnscache gets dns_server later from addDnsServerColumn.
		 */
		private static void createDnsCacheTables() {

			String sql = "CREATE TABLE "
					+ TABLE_NAMES[7]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, network_id TEXT, port INTEGER, tcp_only INTEGER, verbose_mode INTEGER, ts_created INTEGER, ts_modified INTEGER);";

			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[8]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, network_id TEXT, port INTEGER, resolver_address TEXT, resolver_name TEXT, resolver_pkey TEXT, tcp_only INTEGER, verbose_mode INTEGER, ts_created INTEGER, ts_modified INTEGER);";

			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[11]
					+ " (_id INTEGER PRIMARY KEY, unique_id TEXT, network_id TEXT, custom_name TEXT, resolver_address TEXT, resolver_name TEXT, resolver_pkey TEXT, ts_created INTEGER, ts_modified INTEGER);";

			database.execSQL(sql);

		}

		/**
		 * Base schema for a new file. Later blocks add the workstation, handshake and trust-all
		 * columns to proxy and the filter, start, DNS and shadowsocks columns to network, so these
		 * two statements alone hold fewer columns than toNetworkValues and toProxyValues write.
		 */
		private static void createNetworkAndProxyTables() {

			String sql = "CREATE TABLE "
					+ TABLE_NAMES[0]
					+ " (_id INTEGER PRIMARY KEY, network_id TEXT, network_name TEXT, type TEXT, mac_address TEXT, "
					+ "wifi_ssid TEXT, wifi_bssid TEXT, wifi_network_id TEXT, description TEXT, domain_name TEXT, proxy_type INTEGER, proxy_manual_id INTEGER,"
					+ " ps_type INTEGER, ps_content TEXT, ps_content_hash TEXT, ps_content_ts INTEGER, ps_url TEXT, ps_result_cache_timeout INTEGER, ps_fetch_cache INTEGER,"
					+ " settings_proxy_type TEXT, settings_proxy_host TEXT, settings_proxy_port INTEGER);";

			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[1]
					+ " (_id INTEGER PRIMARY KEY, proxy_id TEXT, network_id TEXT, type TEXT, host TEXT, port INTEGER, domain_realm TEXT, username TEXT, password TEXT, active INTEGER, auth_type INTEGER);";

			database.execSQL(sql);

		}

		/**
		 * Step for stored versions below 3: netinfo keeps one record per observed request, indexed
		 * on host_name, app_uid and ts, and netfilter keeps rules, indexed on ts_created for
		 * findNetFilters' ordering. The expiry and enabled columns of netfilter arrive at the
		 * below-10 block.
		 */
		private static void createNetInfoAndFilterTables() {
			String sql = "CREATE TABLE "
					+ TABLE_NAMES[2]
					+ " (_id INTEGER PRIMARY KEY, net_id TEXT, method TEXT, host_name TEXT, host_ip TEXT, url TEXT, port INTEGER, "
					+ "scheme TEXT, app_namespace TEXT, app_name TEXT, app_uid INTEGER, client_ip TEXT, ts INTEGER, active_con INTEGER, "
					+ "use_proxy TEXT, denied INTEGER, rule_id INTEGER, rule_id_ts INTEGER);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_2_" + TABLE_NAMES[2] + " ON "
					+ TABLE_NAMES[2] + "(host_name);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_0_" + TABLE_NAMES[2] + " ON "
					+ TABLE_NAMES[2] + "(app_uid);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_1_" + TABLE_NAMES[2] + " ON "
					+ TABLE_NAMES[2] + "(ts);";
			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[3]
					+ " (_id INTEGER PRIMARY KEY, net_id TEXT, net_type TEXT, host_name TEXT, host_ip TEXT, url TEXT, port INTEGER, "
					+ "scheme TEXT, app_namespace TEXT, app_name TEXT, app_uid INTEGER, method TEXT, client_ip TEXT, drop_conn INTEGER, "
					+ "allow INTEGER, ts_created INTEGER, ts_modified INTEGER, active_until_network_up INTEGER);";
			database.execSQL(sql);
			sql = "CREATE INDEX idx_1_" + TABLE_NAMES[3] + " ON "
					+ TABLE_NAMES[3] + "(ts_created);";
			database.execSQL(sql);

		}

		/**
		 * Step for stored versions below 9: localproxychain holds ordered chain entries per
		 * network, and localproxy holds one enabled flag per net_id for isLocalProxyEnabled and
		 * setLocalProxyEnabled.
		 */
		private static void createLocalProxyTables() {

			String sql = "CREATE TABLE "
					+ TABLE_NAMES[4]
					+ " (_id INTEGER PRIMARY KEY, net_id TEXT, app_uid INTEGER, name TEXT, namespace TEXT, type INTEGER,"
					+ " port INTEGER, use_dns INTEGER, dns_port INTEGER, order_nr INTEGER, enabled INTEGER );";
			database.execSQL(sql);

			sql = "CREATE TABLE "
					+ TABLE_NAMES[5]
					+ " (_id INTEGER PRIMARY KEY, net_id TEXT, enabled INTEGER );";
			database.execSQL(sql);

		}

		/**
		 * IF EXISTS lets the drops succeed when the tables were never created, which is the case
		 * for a file starting below version 13; createDnsLocalTables then creates all three
		 * tables.
		 */
		private static void dropDnsLocalTables() {

			String dropTable1 = "DROP TABLE IF EXISTS " + TABLE_NAMES[9];
			String dropTable2 = "DROP TABLE IF EXISTS " + TABLE_NAMES[10];
			database.execSQL(dropTable1);
			database.execSQL(dropTable2);
			createDnsLocalTables();

		}

		/**
		 * Step for stored versions below 14; a failing ALTER is printed and the later blocks still
		 * run.
		 */
		private static void addDnsServerColumn() {

			String sql = "ALTER TABLE " + TABLE_NAMES[7]
					+ " ADD COLUMN dns_server TEXT ;";
			try {
				database.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		/**
		 * Step for stored versions below 12, run before createDnsCacheTables; the three flags
		 * default to 0 and read back false. These ALTERs are not guarded.
		 */
		private static void addDnsUseColumns() {

			String sql = "ALTER TABLE " + TABLE_NAMES[0]
					+ " ADD COLUMN dns_use_cache INTEGER DEFAULT 0;";
			String sql2 = "ALTER TABLE " + TABLE_NAMES[0]
					+ " ADD COLUMN dns_use_dnscrypt INTEGER DEFAULT 0;";
			String sql3 = "ALTER TABLE " + TABLE_NAMES[0]
					+ " ADD COLUMN dns_use_local INTEGER DEFAULT 0;";
			
			database.execSQL(sql);
			database.execSQL(sql2);
			database.execSQL(sql3);
		

		}
		
		
		
		/**
		 * Step for stored versions below 16. Its default of 1 makes existing networks read back
		 * with dnsUseLocalCommon true, unlike the other DNS flags, which start at 0.
		 */
		private static void addDnsUseLocalCommonColumn() {

			try {
				String sql3 = "ALTER TABLE " + TABLE_NAMES[0]
						+ " ADD COLUMN dns_use_local_common INTEGER DEFAULT 1;";
				
				database.execSQL(sql3);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		

	

		/**
		 * Finds the network's dnslocal row by network_id, then returns its rules whose name starts
		 * with type, sorted by name. Example: type "ads" becomes the pattern "ads%", matching
		 * "ads" and "adserver" but not "myads"; SQLite's LIKE ignores ASCII letter case by
		 * default, and a % or _ in type works as a wildcard. No dnslocal row, or any error, gives
		 * an empty list.
		 */
		public List<DnsEntry> findDnsLocalRules(String uniqueId, String type) {
			List<DnsEntry> names = new ArrayList<DnsEntry>();
			Cursor cursor = null;
			Cursor cursorS = null;
			try {
				cursor = database.query(
						TABLE_NAMES[9],
						null,
						"network_id = ?",
						new String[] { uniqueId },
						null, null, null);


				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();

					// Only the first dnslocal row is used; its _id is the dns_local_id the rules
					// are matched on.
					DnsLocalEntry dnslocal = readDnsLocal(cursor);

					cursorS = database
							.query(TABLE_NAMES[10],
									null,
									"dns_local_id = ? AND name LIKE ? ",
									new String[] { dnslocal.id, type + "%" },
									null, null, "name");


					while (cursorS.moveToNext()) {

						DnsEntry rule = readDnsLocalRule(cursorS);

						names.add(rule);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (cursorS != null) {
					cursorS.close();
				}

			}

			return names;
		}


		/**
		 * Matches a dnslocallisturls row on its own unique_id and name, not on dns_local_id, and
		 * returns the first match or null.
		 */
		public HostEntry findDnsLocalUrl(String uniqueId, String name) {
			Cursor cursor = null;
			HostEntry dlc = null;
			try {
				cursor = database.query(TABLE_NAMES[12], null,
						"name = ? AND unique_id = ?",
						new String[] { name, uniqueId }, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					dlc = readDnsLocalUrl(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return dlc;
		}

		/**
		 * Trims the id before matching. A null id throws inside the try, which is printed and
		 * gives false, as any query error does.
		 */
		public boolean networkExists(String uniqueNetworkId) {
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null, "network_id = ?",
						new String[] { uniqueNetworkId.trim() }, null,
						null, null);

				if (cursor != null && cursor.getCount() > 0) {

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return false;

		}

		/**
		 * Matches the trimmed name exactly, while findNetworkByName does not trim, so a name with
		 * surrounding spaces can be reported here and still not be found there.
		 */
		public boolean networkNameExists(String networkName) {
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null, "network_name = ?",
						new String[] { networkName.trim() }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return false;

		}


		/**
		 * Returns every task row whose type equals the argument, decoded by readTask; saveTask
		 * uses the list's size to choose update over insert.
		 */
		public List<DnsRecord> findTasks(String type) {
			List<DnsRecord> names = new ArrayList<DnsRecord>();
			Cursor cursor = null;
			try {
				cursor = database.query(
						TABLE_NAMES[15],
						null,
						TASK_TYPE_COLUMN + " = ?",
						new String[] { type },
						null, null, null);


				if (cursor != null && cursor.getCount() > 0) {

					while (cursor.moveToNext()) {
						DnsRecord task = readTask(cursor);
						names.add(task);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
			return names;
		}

		/**
		 * Builds an unsaved dns cache setting: port 8054, TCP only, verbose on, a random UUID as
		 * unique id and both timestamps from separate clock reads, so they can differ by a
		 * millisecond. insertDnsCache stores it.
		 */
		public DnsCacheEntry newDnsCacheConfig(String networkId) {
			DnsCacheEntry dnsCacheConfig = new DnsCacheEntry();
			dnsCacheConfig.port = 8054;
			dnsCacheConfig.tcpOnly = true;
			dnsCacheConfig.verbose = true;
			dnsCacheConfig.createdTs = System.currentTimeMillis();
			dnsCacheConfig.modifiedTs = System.currentTimeMillis();
			dnsCacheConfig.networkId = networkId;
			dnsCacheConfig.uniqueId = UUID.randomUUID().toString();
			return dnsCacheConfig;
		}

		/**
		 * Builds an unsaved dnscrypt setting on port 8053 with a fixed resolver address, provider
		 * name and key, TCP only and verbose on; the caller stores it with insertDnscrypt.
		 */
		public DnsCryptConfig newDnscryptResolver(String networkId) {
			DnsCryptConfig dnscryptConfig = new DnsCryptConfig();
			dnscryptConfig.port = 8053;
			dnscryptConfig.providerName = "2.dnscrypt-cert.opendns.com";
			dnscryptConfig.resolverAddress = "208.67.220.220:443";
			dnscryptConfig.resolverPkey = "B735:1140:206F:225D:3E2B:D822:D7FD:691E:A1C3:3CC8:D666:8D0C:BE04:BFAB:CA43:FB79";
			dnscryptConfig.tcpOnly = true;
			dnscryptConfig.verboseMode = true;
			dnscryptConfig.tsCreated = System.currentTimeMillis();
			dnscryptConfig.tsModified = System.currentTimeMillis();
			dnscryptConfig.networkId = networkId;
			dnscryptConfig.uniqueId = UUID.randomUUID().toString();
			return dnscryptConfig;
		}

		/**
		 * First dnscache row for the network, or null when there is none or the query fails.
		 */
		public DnsCacheEntry findDnsCache(String networkId) {
			DnsCacheEntry dcc = null;
			Cursor cursor = null;
			try {
				cursor = database
						.query(TABLE_NAMES[7],
								null,
								"network_id = ?",
								new String[] { networkId }, null, null,
								null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					dcc = readDnsCache(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return dcc;
		}

		/**
		 * Resolvers of the network sorted by ts_created ascending, oldest first; an empty list
		 * when none match or the query fails.
		 */
		public List<CustomResolver> findCustomResolvers(String networkId) {
			List<CustomResolver> crs = new ArrayList<CustomResolver>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[11],
						null,
						"network_id = ?", new String[] { networkId }, null,
						null, "ts_created");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CustomResolver cr = readCustomResolver(cursor);
						crs.add(cr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return crs;
		}

		/**
		 * The network's proxies whose type is script, with credentials passed through readProxy.
		 */
		public List<ProxyEntry> findScriptProxies(String networkId) {
			List<ProxyEntry> entries = new ArrayList<ProxyEntry>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[1], null,
						"network_id = ? AND type = ?", new String[] { networkId,
								"script" }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {

					while (cursor.moveToNext()) {
						ProxyEntry pe = readProxy(cursor);
						entries.add(pe);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return entries;
		}

		/**
		 * First proxy row of the network of any type, or null. Without ORDER BY, SQLite does not
		 * fix which row comes first when a network has several.
		 */
		public ProxyEntry findProxy(String networkId) {
			ProxyEntry pe = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[1], null,
						"network_id = ? ", new String[]{ networkId }, null, null,
						null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					pe = readProxy(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pe;
		}

		/**
		 * First shadowsocks row of the network, or null; the password is decoded in
		 * readShadowsocks.
		 */
		public ProxyOptions findShadowsocks(String networkId) {
			ProxyOptions pe = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[13], null,
						NETWORK_ID_COLUMN + " = ?", new String[]{ networkId }, null, null,
						null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					pe = readShadowsocks(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pe;
		}

		/**
		 * Highest order_nr in the network's chain, or 0 when the query fails. MAX is an aggregate,
		 * so the cursor holds one row even for an empty chain and the count check does not cover
		 * that case; the value read then is the NULL MAX returns for no rows.
		 */
		public int findMaxLocalProxyOrderNr(String networkId) {
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[4],
						new String[] { "MAX(order_nr)" }, "net_id = ? ",
						new String[] { networkId }, null, null, null);

				if (cursor == null || cursor.getCount() <= 0) {
					return 0;
				}
				cursor.moveToFirst();
				return cursor.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * Exact, untrimmed match on network_name; first row or null.
		 */
		public NetworkEntry findNetworkByName(String networkName) {
			NetworkEntry ne = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null, "network_name = ?",
						new String[] { networkName }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					ne = readNetwork(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return ne;
		}

		/**
		 * Reads only ps_content of the first matching network; null when the network is missing,
		 * the column is null or the query fails.
		 */
		public String findPsContent(String networkId) {
			String psContent = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null,
						"network_id = ? ", new String[] { networkId }, null,
						null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					psContent = cursor.getString(cursor
							.getColumnIndex("ps_content"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return psContent;
		}

		/**
		 * Returns -1 when no network matches or the query fails, so callers can tell a missing row
		 * from a stored 0.
		 */
		public long findPsContentTs(String networkId) {
			long psContentTs = -1;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null,
						"network_id = ? ", new String[] { networkId }, null,
						null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					psContentTs = cursor.getLong(cursor
							.getColumnIndex("ps_content_ts"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return psContentTs;
		}

		/**
		 * The network's dnslocal row, whose _id the rule and url tables point to, or null.
		 */
		public DnsLocalEntry findDnsLocal(String networkId) {
			DnsLocalEntry dnslocal = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[9], null, "network_id = ?",
						new String[] { networkId }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					dnslocal = readDnsLocal(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return dnslocal;
		}

		/**
		 * True only when the network's localproxy row holds exactly 1; a missing row or a failed
		 * query gives false. setLocalProxyEnabled puts a boolean, which SQLite stores as 1 or 0.
		 */
		public boolean isLocalProxyEnabled(String netId) {
			boolean enabled = false;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[5], null, "net_id = ? ",
						new String[] { netId }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					if (cursor.getInt(cursor.getColumnIndex("enabled")) == 1) {
						enabled = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return enabled;
		}

		/**
		 * The network's proxy of type manual, as written by upsertManualProxy, or null.
		 */
		public ProxyEntry findManualProxy(String networkId) {
			ProxyEntry pe = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[1], null,
						"network_id = ? AND type = ?", new String[] { networkId,
								"manual" }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					pe = readProxy(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pe;
		}


		/**
		 * Exact match on the type column; findWifiNetworks and findUnlistedNetworks supply the two
		 * type strings.
		 */
		private List<NetworkEntry> findNetworksByType(String type) {
			List<NetworkEntry> nes = new ArrayList<NetworkEntry>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null, "type = ?",
						new String[] { type }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						NetworkEntry ne = readNetwork(cursor);
						nes.add(ne);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return nes;
		}

		/**
		 * Returns an open cursor over the network's dns local rules sorted by name, or null when
		 * the network has no dnslocal row or a query throws. The caller owns the returned cursor
		 * and must close it; only the dnslocal lookup cursor is closed here.
		 */
		public Cursor getDnsLocalRulesCursor(String uniqueId) {
			Cursor cursor = null;
			Cursor cursorS = null;
			try {
				cursor = database.query(TABLE_NAMES[9],
						null,
						"network_id = ?",
						new String[] { uniqueId }, null, null, null);
				
				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();

					DnsLocalEntry dnslocal = readDnsLocal(cursor);

					cursorS = database
							.query(TABLE_NAMES[10],
									null,
									"dns_local_id = ?",
									new String[] { dnslocal.id }, null, null, "name");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return cursorS;
		}

		/**
		 * Host entries linked to the network's dnslocal row through dns_local_id, sorted by name;
		 * empty when there is no dnslocal row or a query fails.
		 */
		public List<HostEntry> findDnsLocalUrls(String uniqueId) {
			List<HostEntry> hosts = new ArrayList<HostEntry>();
			Cursor cursor = null;
			Cursor cursorS = null;
			try {
				cursor = database.query(TABLE_NAMES[9], null, "network_id = ?",
						new String[] { uniqueId }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();

					DnsLocalEntry dnslocal = readDnsLocal(cursor);

					cursorS = database
							.query(TABLE_NAMES[12],
									null,
									"dns_local_id = ?",
									new String[] { dnslocal.id }, null, null, "name");

					while (cursorS.moveToNext()) {
						HostEntry entry = readDnsLocalUrl(cursorS);
						hosts.add(entry);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (cursorS != null) {
					cursorS.close();
				}
			}
			return hosts;
		}

		/**
		 * First network with this id or null; mergeNetworkInto loads both of its networks through
		 * this method.
		 */
		public NetworkEntry findNetworkById(String networkId) {
			NetworkEntry ce = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null, "network_id = ?",
						new String[] { networkId }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					ce = readNetwork(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return ce;
		}

		/**
		 * Maps a dnscryptlocal row. No id is set on the result, so the resolver delete and update
		 * methods match on name, network and resolver columns instead.
		 */
		private CustomResolver readCustomResolver(Cursor cursor) {
			CustomResolver cr = new CustomResolver();
			cursor.getString(cursor.getColumnIndex("_id"));
			cr.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			cr.networkId = cursor.getString(cursor.getColumnIndex("network_id"));
			cr.customName = cursor.getString(cursor.getColumnIndex("custom_name"));
			cr.resolverAddress = cursor.getString(cursor.getColumnIndex("resolver_address"));
			cr.resolverName = cursor.getString(cursor.getColumnIndex("resolver_name"));
			cr.resolverPkey = cursor.getString(cursor.getColumnIndex("resolver_pkey"));
			cr.tsCreated = cursor.getLong(cursor.getColumnIndex("ts_created"));
			cr.tsModified = cursor.getLong(cursor.getColumnIndex("ts_modified"));
			return cr;
		}

		/**
		 * Maps a dnscrypt row; resolver_name fills providerName, matching toDnscryptValues, and
		 * _id is not read.
		 */
		private DnsCryptConfig readDnscrypt(Cursor cursor) {
			DnsCryptConfig lc = new DnsCryptConfig();

			lc.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			lc.networkId = cursor.getString(cursor.getColumnIndex("network_id"));
			lc.port = cursor.getInt(cursor.getColumnIndex("port"));
			lc.resolverAddress = cursor.getString(cursor.getColumnIndex("resolver_address"));
			lc.providerName = cursor.getString(cursor.getColumnIndex("resolver_name"));
			lc.resolverPkey = cursor.getString(cursor.getColumnIndex("resolver_pkey"));
			lc.tcpOnly = cursor.getInt(cursor.getColumnIndex("tcp_only")) > 0;
			lc.verboseMode = cursor.getInt(cursor.getColumnIndex("verbose_mode")) > 0;
			lc.tsCreated = cursor.getLong(cursor.getColumnIndex("ts_created"));
			lc.tsModified = cursor.getLong(cursor.getColumnIndex("ts_modified"));

			return lc;
		}

		/**
		 * The value column holds the url. _id is read as a string and later paired with unique_id
		 * to update or delete this entry.
		 */
		private HostEntry readDnsLocalUrl(Cursor cursor) {
			HostEntry lc = new HostEntry();

			lc.id = cursor.getString(cursor.getColumnIndex("_id"));
			lc.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			lc.dnsLocalId = cursor.getString(cursor.getColumnIndex("dns_local_id"));
			lc.name = cursor.getString(cursor.getColumnIndex("name"));
			lc.url = cursor.getString(cursor.getColumnIndex("value"));
			lc.createdTs = cursor.getLong(cursor.getColumnIndex("ts_created"));
			lc.modifiedTs = cursor.getLong(cursor.getColumnIndex("ts_modified"));

			return lc;
		}

		/**
		 * Maps a shadowsocks row through the column constants. The stored password goes through
		 * LicenseChecker.decrypt; if that throws, the password is null and the other fields still
		 * load.
		 */
		private ProxyOptions readShadowsocks(Cursor cursor) {
			ProxyOptions lc = new ProxyOptions();
			lc.uniqueId = cursor.getString(cursor.getColumnIndex(UNIQUE_ID_COLUMN));
			lc.networkId = cursor.getString(cursor.getColumnIndex(NETWORK_ID_COLUMN));
			lc.serverPort = cursor.getInt(cursor.getColumnIndex(SERVER_PORT_COLUMN));
			lc.serverAddress = cursor.getString(cursor.getColumnIndex(SERVER_ADDRESS_COLUMN));
			lc.cipher = cursor.getInt(cursor.getColumnIndex(SERVER_CIPHER_COLUMN));
			String password = null;
			try {
				password = LicenseChecker.decrypt(ANDROID_ID_KEY, cursor.getString(cursor.getColumnIndex(SERVER_PASSWORD_COLUMN)));
			} catch (Exception e) {
				e.printStackTrace();
				password = null;
			}
			
			lc.password = password;
			lc.localPort = cursor.getInt(cursor.getColumnIndex(LOCAL_PORT_COLUMN));
			lc.routeType = cursor.getInt(cursor.getColumnIndex(ROUTE_TYPE_COLUMN));
			lc.logging = cursor.getInt(cursor.getColumnIndex(LOGGING_COLUMN)) > 0;
			lc.dnsServer = cursor.getString(cursor.getColumnIndex(DNS_SERVER_COLUMN));
			lc.tsCreated = cursor.getLong(cursor.getColumnIndex(SHADOWSOCKS_TS_CREATED_COLUMN));
			lc.tsModified = cursor.getLong(cursor.getColumnIndex(SHADOWSOCKS_TS_MODIFIED_COLUMN));
			
			return lc;
		}

		/**
		 * Networks whose type column holds the literal NOT LISTED.
		 */
		public List<NetworkEntry> findUnlistedNetworks() {
			return findNetworksByType("NOT LISTED");
		}

		/**
		 * COUNT(*) returns exactly one row even for an empty table, so moveToFirst succeeds; 0 is
		 * returned when the query fails.
		 */
		public long countNetInfos() {
			long n = 0;
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
						"SELECT COUNT(*) AS COUNT_TOTAL FROM " + TABLE_NAMES[2],
						null);

				if (cursor != null) {
					cursor.moveToFirst();
					n = cursor.getLong(0);
				}
			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return n;
		}

		/**
		 * Maps every network column. proxy_type and proxy_manual_id are INTEGER in the schema but
		 * read as strings, and the flag columns become true when greater than 0.
		 */
		private NetworkEntry readNetwork(Cursor cursor) {
			NetworkEntry ne = new NetworkEntry();
			ne.networkId = cursor.getString(cursor.getColumnIndex("network_id"));
			ne.networkName = cursor.getString(cursor.getColumnIndex("network_name"));
			ne.description = cursor.getString(cursor.getColumnIndex("description"));
			ne.type = cursor.getString(cursor.getColumnIndex("type"));
			ne.macAddress = cursor.getString(cursor.getColumnIndex("mac_address"));
			ne.wifiSsid = cursor.getString(cursor.getColumnIndex("wifi_ssid"));
			ne.wifiBssid = cursor.getString(cursor.getColumnIndex("wifi_bssid"));
			ne.wifiNetworkId = cursor.getString(cursor
					.getColumnIndex("wifi_network_id"));
			ne.domainName = cursor.getString(cursor.getColumnIndex("domain_name"));
			ne.proxyType = cursor.getString(cursor.getColumnIndex("proxy_type"));
			ne.proxyManualId = cursor.getString(cursor
					.getColumnIndex("proxy_manual_id"));
			ne.psType = cursor.getInt(cursor.getColumnIndex("ps_type"));
			ne.psContent = cursor.getString(cursor.getColumnIndex("ps_content"));
			ne.psContentHash = cursor.getString(cursor
					.getColumnIndex("ps_content_hash"));
			ne.psContentTs = cursor.getLong(cursor.getColumnIndex("ps_content_ts"));
			ne.psUrl = cursor.getString(cursor.getColumnIndex("ps_url"));
			ne.psResultCacheTimeout = cursor.getInt(cursor
					.getColumnIndex("ps_result_cache_timeout"));
			ne.psTypeHttpsTrustAll = cursor.getInt(cursor
					.getColumnIndex("ps_type_https_trust_all"));
			ne.psFetchCache = cursor.getInt(cursor.getColumnIndex("ps_fetch_cache"));
			ne.settingsProxyType = cursor.getString(cursor
					.getColumnIndex("settings_proxy_type"));
			ne.settingsProxyHost = cursor.getString(cursor
					.getColumnIndex("settings_proxy_host"));
			ne.settingsProxyPort = cursor.getInt(cursor
					.getColumnIndex("settings_proxy_port"));
			
			ne.defaultFilterRule = cursor.getInt(cursor
					.getColumnIndex("default_filter_rule"));
			
			ne.startAllways = cursor.getInt(cursor
					.getColumnIndex("start_allways")) > 0;
			
			ne.dnsUseCache = cursor.getInt(cursor
					.getColumnIndex("dns_use_cache")) > 0;
			ne.dnsUseDnscrypt = cursor.getInt(cursor
					.getColumnIndex("dns_use_dnscrypt")) > 0;
			ne.dnsUseLocal = cursor.getInt(cursor
					.getColumnIndex("dns_use_local")) > 0;
			ne.dnsUseLocalCommon = cursor.getInt(cursor
					.getColumnIndex("dns_use_local_common")) > 0;
			
			ne.shadowsocksUse = cursor.getInt(cursor
					.getColumnIndex("shadowsocks_use")) > 0;
			
			return ne;
		}

		/**
		 * Reads the first counter row, the one createCounterTable seeds, or null if the table is
		 * empty or the query fails.
		 */
		public RateWindow getCounter() {
			RateWindow rw = null;
			Cursor cursor = null;
			try {
				cursor = database
						.query(TABLE_NAMES[14],
								null,
								null,
								null, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					rw = readCounter(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return rw;
		}

		/**
		 * Networks whose type column holds wifi.
		 */
		public List<NetworkEntry> findWifiNetworks() {
			return findNetworksByType("wifi");
		}

		/**
		 * Credentials are decoded password first: a throw on the password leaves both null, and a
		 * throw on the username keeps the decoded password. A null column skips decoding and stays
		 * null; the remaining columns are read either way.
		 */
		private ProxyEntry readProxy(Cursor cursor) {
			ProxyEntry pe = new ProxyEntry();
			pe.networkId = cursor.getString(cursor.getColumnIndex("network_id"));
			pe.proxyId = cursor.getString(cursor.getColumnIndex("proxy_id"));
			pe.host = cursor.getString(cursor.getColumnIndex("host"));
			pe.port = cursor.getInt(cursor.getColumnIndex("port"));
			String password = null;
			String username = null;
			try {
				// if pass and user are not encrypted, this could throw
				// exception
				password = cursor.getString(cursor.getColumnIndex("password")) != null ? LicenseChecker
						.decrypt(ANDROID_ID_KEY, cursor.getString(cursor
								.getColumnIndex("password"))) : null;
				if (cursor.getString(cursor.getColumnIndex("username")) != null) {
					username = LicenseChecker.decrypt(ANDROID_ID_KEY,
							cursor.getString(cursor.getColumnIndex("username")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			pe.username = username;
			pe.password = password;

			pe.type = cursor.getString(cursor.getColumnIndex("type"));
			pe.authType = cursor.getInt(cursor.getColumnIndex("auth_type"));
			pe.handshakeType = cursor
					.getInt(cursor.getColumnIndex("handshake_type"));

			pe.handTypeHttpsTrustAll = cursor.getInt(cursor
					.getColumnIndex("hand_type_https_trust_all"));

			pe.domainRealm = cursor
					.getString(cursor.getColumnIndex("domain_realm"));
			pe.workstation = cursor.getString(cursor
					.getColumnIndex("workstation"));

			return pe;
		}

		/**
		 * Opens a transaction on the shared handle; each call needs a matching endTransaction on
		 * the same thread, and nothing happens when the database never opened.
		 */
		public void beginTransaction() {
			if (database != null) {
				database.beginTransaction();
			}

		}

		public List<Connection> findConnectionsByClientIp(String clientIp) {
			List<Connection> cons = new ArrayList<Connection>();
			Cursor cursor = null;
			try {
				// The rows without an app (app_uid <= 0), as the Connections tab groups them, newest
				// first by ts_modified. A null clientIp throws when bound and gives an empty list.
				cursor = database.query(TABLE_NAMES[6], null, "client_ip = ? AND app_uid <= 0",
						new String[] { clientIp }, null, null,
						"ts_modified DESC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						Connection con = readConnection(cursor);

						cons.add(con);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
			return cons;
		}

		/**
		 * First dnscrypt row of the network, or null.
		 */
		public DnsCryptConfig findDnscryptResolver(String networkId) {
			DnsCryptConfig dcc = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[8], null,
						"network_id = ?", new String[] { networkId }, null,
						null, null);
				
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					dcc = readDnscrypt(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return dcc;
		}

		/**
		 * Only chain entries whose enabled column is exactly 1, sorted by ascending order_nr.
		 */
		public List<NetworkSettings> findEnabledLocalProxies(String networkId) {
			List<NetworkSettings> lcs = new ArrayList<NetworkSettings>();
			Cursor cursor = null;
			try {
				cursor = database.query(
						TABLE_NAMES[4], null, "net_id = ? AND enabled= 1",
						new String[] { networkId }, null, null, "order_nr ASC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						NetworkSettings lc = readLocalProxy(cursor);
						lcs.add(lc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return lcs;
		}

		/**
		 * Every dnscryptlocal column except _id, used by both insertCustomResolver and
		 * updateCustomResolver.
		 */
		private ContentValues toCustomResolverValues(CustomResolver cr) {
			ContentValues values = new ContentValues();
			values.put("unique_id", cr.uniqueId);
			values.put("network_id", cr.networkId);
			values.put("custom_name", cr.customName);
			values.put("resolver_address", cr.resolverAddress);
			values.put("resolver_name", cr.resolverName);
			values.put("resolver_pkey", cr.resolverPkey);
			values.put("ts_created", cr.tsCreated);
			values.put("ts_modified", cr.tsModified);
			return values;
		}


		/**
		 * Marks the transaction successful only when success is true, then ends it, so false rolls
		 * the work back. With nested calls, an inner end without success makes the outer
		 * transaction roll back as well.
		 */
		public void endTransaction(boolean success) {
			if (database != null) {
				if (success) {
					database.setTransactionSuccessful();
				}
				database.endTransaction();
			}
		}


		/**
		 * Deletes netinfo rows whose denied value equals DronyApplication.NET_INFO_DENIED, bound
		 * in its string form.
		 */
		public void deleteDeniedNetInfos() {
			database.delete(
					TABLE_NAMES[2],
					"denied = ?",
					new String[]{String.valueOf(DronyApplication.NET_INFO_DENIED)});

		}

		/**
		 * count, limit and startTs go to counter, counter_max and ts_modified; readCounter reads
		 * the same pairs back.
		 */
		public ContentValues toCounterValues(RateWindow rateWindow) {
			ContentValues values = new ContentValues();
			values.put(COUNTER_COLUMN, rateWindow.count);
			values.put(COUNTER_MAX_COLUMN, rateWindow.limit);
			values.put(COUNTER_TS_MODIFIED_COLUMN, rateWindow.startTs);
			return values;
		}


		/**
		 * Deletes the network's proxies, then the network row. These are two separate statements,
		 * so callers wrap them with beginTransaction and endTransaction to make them one unit;
		 * filters, the local proxy chain and the DNS rows of the network are not touched.
		 */
		public void deleteNetworkAndProxies(String networkId) {
			database
					.delete(TABLE_NAMES[1],
							"network_id = ?",
							new String[]{networkId});

			database
					.delete(TABLE_NAMES[0],
							"network_id = ?",
							new String[] { networkId });
		}

		/**
		 * Every netinfo column except _id, used by insertNetInfo.
		 */
		private ContentValues toNetInfoValues(EventRecord ni) {
			ContentValues values = new ContentValues();
			values.put("app_uid", ni.appUid);
			values.put("net_id", ni.netId);

			values.put("app_namespace", ni.appNamespace);
			values.put("app_name", ni.appName);
			values.put("method", ni.method);
			values.put("host_name", ni.hostName);
			values.put("host_ip", ni.hostIp);
			values.put("port", ni.port);
			values.put("url", ni.url);
			values.put("scheme", ni.scheme);
			values.put("ts", ni.ts);

			values.put("active_con", ni.activeCon);
			values.put("use_proxy", ni.useProxy);

			values.put("denied", ni.denied);
			values.put("rule_id", ni.ruleId);
			values.put("rule_id_ts", ni.ruleIdTs);
			values.put("client_ip", ni.clientIp);
			return values;
		}

		/**
		 * _id is read as a string; that string is the dns_local_id value the rule and url lookups
		 * bind.
		 */
		private DnsLocalEntry readDnsLocal(Cursor cursor) {
			DnsLocalEntry dns = new DnsLocalEntry();

			dns.id = cursor.getString(cursor.getColumnIndex("_id"));
			dns.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			dns.networkId = cursor.getString(cursor.getColumnIndex("network_id"));
			dns.createdTs = cursor.getLong(cursor.getColumnIndex("ts_created"));
			dns.modifiedTs = cursor.getLong(cursor.getColumnIndex("ts_modified"));

			return dns;
		}

		/**
		 * Deletes netinfo rows whose denied value equals DronyApplication.NET_INFO_ALLOWED.
		 */
		public void deleteAllowedNetInfos() {
			database.delete(TABLE_NAMES[2], "denied = ?",
					new String[] { String.valueOf(DronyApplication.NET_INFO_ALLOWED) });

		}

		/**
		 * Removes every filter with active_until_network_up = 1, whatever its other flags.
		 */
		public void deleteActiveNetFilters() {
			database.delete(TABLE_NAMES[3], 
					"active_until_network_up = ?", new String[]{"1"});
			
		}

		/**
		 * Loads every netinfo row, newest ts first; trimNetInfos picks its cutoff from this order.
		 */
		public List<EventRecord> findAllNetInfos() {
			List<EventRecord> nis = new ArrayList<EventRecord>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[2], null, null,
						null, null, null, "ts DESC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						EventRecord ni = readNetInfo(cursor);
						nis.add(ni);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return nis;
		}

		/**
		 * Connections of one app uid, newest ts_modified first; the app_uid index serves this
		 * filter.
		 */
		public List<Connection> findConnectionsByApp(int appUid) {
			List<Connection> cons = new ArrayList<Connection>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[6], null, "app_uid = ?",
						new String[] { String.valueOf(appUid) }, null, null,
						"ts_modified DESC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						Connection con = readConnection(cursor);

						cons.add(con);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
			return cons;
		}

		/**
		 * Rows with active = 0, newest ts_modified first; trimConnections picks its cutoff from
		 * this list.
		 */
		public List<Connection> findInactiveConnections() {
			List<Connection> cons = new ArrayList<Connection>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[6], null, "active = ?",
						new String[] { "0" }, null, null, "ts_modified DESC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						Connection con = readConnection(cursor);
						cons.add(con);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return cons;
		}

		/**
		 * Stores a task in the record's fields: host goes to type, createdTs to period, uniqueId
		 * to json_details, networkId to status, modifiedTs to ts_created and expiresTs to
		 * ts_modified. readTask reads the same pairs back, so a change on one side needs the same
		 * change on the other.
		 */
		public ContentValues toTaskValues(DnsRecord dr) {
			ContentValues values = new ContentValues();
			values.put(TASK_TYPE_COLUMN, dr.host);
			values.put(TASK_PERIOD_COLUMN, dr.createdTs);
			values.put(JSON_DETAILS_COLUMN, dr.uniqueId);
			values.put(STATUS_COLUMN, dr.networkId);
			values.put(TS_CREATED_COLUMN, dr.modifiedTs);
			values.put(TS_MODIFIED_COLUMN, dr.expiresTs);
			return values;
		}

		/**
		 * Every connection, active or not, newest ts_modified first.
		 */
		public List<Connection> findAllConnections() {
			List<Connection> cons = new ArrayList<Connection>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[6], null, null, null, null,
						null, "ts_modified DESC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						Connection con = readConnection(cursor);

						cons.add(con);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
			return cons;
		}

		/**
		 * No _id is read, so the returned entry carries no row id; dns_server is null for rows
		 * that existed before that column was added.
		 */
		private DnsCacheEntry readDnsCache(Cursor cursor) {
			DnsCacheEntry dcc = new DnsCacheEntry();

			dcc.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			dcc.networkId = cursor.getString(cursor.getColumnIndex("network_id"));
			dcc.port = cursor.getInt(cursor.getColumnIndex("port"));
			dcc.dnsServer = cursor.getString(cursor.getColumnIndex("dns_server"));
			dcc.tcpOnly = cursor.getInt(cursor.getColumnIndex("tcp_only")) > 0;
			dcc.verbose = cursor.getInt(cursor.getColumnIndex("verbose_mode")) > 0;
			dcc.createdTs = cursor.getLong(cursor.getColumnIndex("ts_created"));
			dcc.modifiedTs = cursor.getLong(cursor.getColumnIndex("ts_modified"));

			return dcc;
		}

		/**
		 * Counts rows with active = 0; COUNT(*) always yields one row, and 0 is returned on a
		 * failed query.
		 */
		public long countInactiveConnections() {
			long n = 0;
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
						"SELECT COUNT(*) AS COUNT_TOTAL FROM "
								+ TABLE_NAMES[6] + " WHERE active = 0", null);

				if (cursor != null) {
					cursor.moveToFirst();
					n = cursor.getLong(0);
				}
			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return n;
		}

		/**
		 * Writes no _id, so each insertLocalProxy gets a new row id, while updateLocalProxy
		 * matches on lc.id separately.
		 */
		private ContentValues toLocalProxyValues(NetworkSettings lc) {
			ContentValues values = new ContentValues();

			values.put("net_id", lc.netId);
			values.put("app_uid", lc.appUid);

			values.put("name", lc.appName);

			values.put("namespace", lc.packageName);

			values.put("type", lc.proxyType);
			values.put("port", lc.proxyPort);

			values.put("use_dns", lc.useDns ? 1 : 0);
			values.put("dns_port", lc.dnsPort);

			values.put("order_nr", lc.orderNr);

			values.put("enabled", lc.active ? 1 : 0);

			return values;
		}

		/**
		 * Filters of the network, newest ts_created first, the order the ts_created index serves.
		 */
		public List<FilterRule> findNetFilters(String networkId) {
			List<FilterRule> nfs = new ArrayList<FilterRule>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[3], null, "net_id = ?",
						new String[] { networkId }, null, null,
						"ts_created DESC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						FilterRule nf = readNetFilter(cursor);
						nfs.add(nf);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return nfs;
		}

		/**
		 * Inverse of toTaskValues: type fills host, period fills createdTs, json_details fills
		 * uniqueId, status fills networkId, ts_created fills modifiedTs and ts_modified fills
		 * expiresTs.
		 */
		public DnsRecord readTask(Cursor cursor) {
			DnsRecord dr = new DnsRecord();
			dr.host = cursor
					.getString(cursor.getColumnIndex(TASK_TYPE_COLUMN));
			dr.createdTs = cursor.getLong(cursor
					.getColumnIndex(TASK_PERIOD_COLUMN));
			dr.uniqueId = cursor.getString(cursor
					.getColumnIndex(JSON_DETAILS_COLUMN));

			dr.networkId = cursor.getString(cursor
					.getColumnIndex(STATUS_COLUMN));

			dr.modifiedTs = cursor.getLong(cursor.getColumnIndex(TS_CREATED_COLUMN));

			dr.expiresTs= cursor.getLong(cursor
					.getColumnIndex(TS_MODIFIED_COLUMN));

			return dr;
		}

		/**
		 * Every chain entry of the network, enabled or not, in ascending order_nr;
		 * mergeNetworkInto copies this list.
		 */
		public List<NetworkSettings> findLocalProxies(String networkId) {
			List<NetworkSettings> lcs = new ArrayList<NetworkSettings>();
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[4], null, "net_id = ?",
						new String[] { networkId }, null, null, "order_nr ASC");

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						NetworkSettings lc = readLocalProxy(cursor);
						lcs.add(lc);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return lcs;
		}

		/**
		 * Like getDnsLocalRulesCursor, but keeps rules whose name contains namePart anywhere:
		 * "ads" becomes "%ads%", and a % or _ inside namePart acts as a wildcard. The caller must
		 * close the returned cursor, which is null when the network has no dnslocal row.
		 */
		public Cursor searchDnsLocalRules(String uniqueId, String namePart) {
			Cursor cursor = null;
			Cursor cursorS = null;
			try {
				cursor = database.query(TABLE_NAMES[9], null,
						"network_id = ?",
						new String[] { uniqueId }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					
					cursor.moveToFirst();
					DnsLocalEntry entry = readDnsLocal(cursor);
					cursorS = database
							.query(TABLE_NAMES[10],
									null,
									"dns_local_id = ? AND name LIKE ? ",
									new String[] { entry.id, "%" + namePart + "%" }, null, null, "name");

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return cursorS;
		}

		/**
		 * The id is the string _id that readNetInfo returns.
		 */
		public void deleteNetInfo(String id) {
			database.delete(
					TABLE_NAMES[2], "_id = ?",
					new String[] { id });
		}

		/**
		 * Removes every netinfo row of the app uid, whatever its denied value.
		 */
		public void deleteNetInfosByApp(int appUid) {
			database.delete(
					TABLE_NAMES[2], "app_uid = ?",
					new String[] { String.valueOf(appUid) });
		}

		/**
		 * Deletes rules whose flag is 1 and whose expiry is strictly before now. Example: at now
		 * 5000, a flagged rule with ts 4999 goes, one with ts 5000 stays, and a rule with flag 0
		 * stays whatever its ts.
		 */
		public void deleteExpiredNetFilters() {
			database.delete(
					TABLE_NAMES[3], 
					"active_until_ts_flag = ? AND active_until_ts < ?",
					new String[] { "1", String.valueOf(System.currentTimeMillis()) });
			
		}

		/**
		 * Returns the number of task rows removed.
		 */
		public long deleteTasksByType(String type) {
			return database.delete(TABLE_NAMES[15], TASK_TYPE_COLUMN + " = ?", new String[]{type});
		}

		/**
		 * Every netfilter column except _id; the three booleans are stored as 1 or 0, the form
		 * readNetFilter tests with greater than 0.
		 */
		private ContentValues toNetFilterValues(FilterRule nf) {
			ContentValues values = new ContentValues();
			values.put("net_id", nf.netId);
			values.put("net_type", nf.netType);
			values.put("app_uid", nf.appUid);
			values.put("app_namespace", nf.appNamespace);
			values.put("app_name", nf.appName);
			values.put("method", nf.method);
			values.put("host_name", nf.hostName);
			values.put("host_ip", nf.hostIp);
			values.put("port", nf.port);
			values.put("url", nf.url);
			values.put("scheme", nf.scheme);
			values.put("allow", nf.allow);
			values.put("drop_conn", nf.dropConn);
			values.put("ts_created", nf.tsCreated);
			values.put("ts_modified", nf.tsModified);
			values.put("active_until_network_up", nf.activeUntilNetworkUp ? 1
					: 0);
			values.put("active_until_ts_flag", nf.activeUntilTsFlag ? 1 : 0);
			values.put("active_until_ts", nf.activeUntilTs);

			values.put("enabled", nf.enabled ? 1 : 0);
			return values;
		}

		/**
		 * Matches on both network_id and network_name, so a NetworkEntry whose name differs from
		 * the stored one updates 0 rows. Returns the number of rows updated, or -1 when building
		 * the values or the update throws.
		 */
		public long updateNetwork(NetworkEntry ne) {
			try {
				String whereString = "network_id = ? AND network_name = ?";
				String[] whereArgs = { ne.networkId, ne.networkName };
				ContentValues values = toNetworkValues(ne);
				return database.update(TABLE_NAMES[0], values, whereString,
						whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

		/**
		 * Copies the second network's settings onto the first. The source row takes the target's
		 * id, name and wifi identity and is written over the target row; then the target's proxy,
		 * local proxy chain, dns cache, custom resolvers, dnslocal row and shadowsocks row are
		 * replaced by copies of the source's. The source's own rows stay. Both networks must
		 * exist, since a null lookup throws on the first field copy; the steps run without a
		 * transaction of their own, and -1 is returned whenever the method completes.
		 */
		public long mergeNetworkInto(String uniqueNetworkId, String secondNetwork) {

			NetworkEntry target = findNetworkById(uniqueNetworkId);
			NetworkEntry source = findNetworkById(secondNetwork);
			source.networkId = target.networkId;
			source.networkName = target.networkName;
			source.wifiBssid = target.wifiBssid;
			source.wifiSsid = target.wifiSsid;
			source.wifiNetworkId = target.wifiNetworkId;

			// Matches the target row, because source now carries the target's id and name.
			updateNetwork(source);

			// manual proxy
			ProxyEntry targetProxy = findProxy(uniqueNetworkId);
			ProxyEntry sourceProxy = findProxy(secondNetwork);

			if (sourceProxy != null) {

				sourceProxy.networkId = uniqueNetworkId;

				if (targetProxy != null) {

					sourceProxy.networkId = uniqueNetworkId;

					// Rewrites every proxy row of the target network with the source proxy's
					// values.
					database.update(
							TABLE_NAMES[1],
							toProxyValues(sourceProxy),
							"network_id = ?",
							new String[] { sourceProxy.networkId });

				} else {

					insertProxy(sourceProxy);

				}

			}

			// local proxy chain
			List<NetworkSettings> localProxies = findLocalProxies(secondNetwork);

			// The target chain is cleared before the copies go in, so entries are not doubled; the
			// copies get new row ids.
			deleteLocalProxies(uniqueNetworkId);

			if (localProxies != null && localProxies.size() > 0) {
				for (NetworkSettings localProxy : localProxies) {
					localProxy.netId = uniqueNetworkId;
					insertLocalProxy(localProxy);
				}
			}

			// dns cache
			DnsCacheEntry sourceCache = findDnsCache(secondNetwork);
			DnsCacheEntry targetCache = findDnsCache(uniqueNetworkId);

			// The target's dns cache is deleted first, so the network ends with the source's
			// setting alone.
			if (targetCache != null) {
				deleteDnsCache(targetCache);
			}
			
			if(sourceCache != null) {
				sourceCache.networkId = uniqueNetworkId;
				insertDnsCache(sourceCache);
			}

			// custom dns resolvers
			List<CustomResolver> sourceResolvers = findCustomResolvers(secondNetwork);
			// Both lists are read before any change, so the deletes below do not affect which
			// source resolvers are copied.
			List<CustomResolver> targetResolvers = findCustomResolvers(uniqueNetworkId);
			if (targetResolvers != null && targetResolvers.size() > 0) {
				for (CustomResolver cr : targetResolvers) {
					deleteCustomResolverExact(cr);
				}
			}
			if (sourceResolvers != null && sourceResolvers.size() > 0) {
				for (CustomResolver cr : sourceResolvers) {
					cr.networkId = uniqueNetworkId;
					insertCustomResolver(cr);
				}
			}

			// dns local
			DnsLocalEntry dnslocal = findDnsLocal(secondNetwork);

			// Removes the target's dnslocal row directly; the copy inserted below gets a new _id
			// from SQLite.
			database.delete(TABLE_NAMES[9], "network_id = ?",
					new String[] { uniqueNetworkId });

			if (dnslocal != null) {
				dnslocal.networkId = uniqueNetworkId;
				insertDnsLocal(dnslocal);
			}

			// shadowsocks
			ProxyOptions sourceShadowsocks = findShadowsocks(secondNetwork);
			ProxyOptions targetShadowsocks = findShadowsocks(uniqueNetworkId);

			// The target's shadowsocks row goes first; the source copy is inserted with its
			// password encoded again by toShadowsocksValues.
			if (targetShadowsocks != null) {
				deleteShadowsocks(targetShadowsocks);
			}
			
			if (sourceShadowsocks != null) {
				sourceShadowsocks.networkId = uniqueNetworkId;
				insertShadowsocks(sourceShadowsocks);
			}

			return -1;
		}

		/**
		 * insertOrThrow raises SQLException on a failed insert instead of returning -1.
		 */
		public void insertCustomResolver(CustomResolver cr) {
			database.insertOrThrow(TABLE_NAMES[11], null,
					toCustomResolverValues(cr));
		}

		/**
		 * Every dnslocallist column except _id, shared by insertDnsLocalRule and
		 * updateDnsLocalRule.
		 */
		private ContentValues toDnsLocalRuleValues(DnsEntry dr) {
			ContentValues values = new ContentValues();
			values.put("unique_id", dr.uniqueId);
			values.put("dns_local_id", dr.dnsLocalId);
			values.put("name", dr.name);
			values.put("value", dr.value);

			values.put("action", dr.action);
			values.put("description", dr.description);
			values.put("ts_created", dr.tsCreated);
			values.put("ts_modified", dr.tsModified);
			return values;
		}

		/**
		 * Matches both the row _id and unique_id; returns the first match or null.
		 */
		public DnsEntry findDnsLocalRuleById(String uniqueId, String id) {
			DnsEntry dlr = null;
			Cursor cursor = null;
			try {

				cursor = database.query(TABLE_NAMES[10], null,
						"_id = ? AND unique_id = ?",
						new String[] { id, uniqueId }, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					dlr = readDnsLocalRule(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return dlr;
		}

		/**
		 * Unlike the other row builders this one puts _id as well; tcpOnly and verbose are stored
		 * as 1 or 0.
		 */
		private ContentValues toDnsCacheValues(DnsCacheEntry dcc) {
			ContentValues values = new ContentValues();
			values.put("_id", dcc.id);
			values.put("unique_id", dcc.uniqueId);
			values.put("network_id", dcc.networkId);
			values.put("port", dcc.port);
			values.put("dns_server", dcc.dnsServer);
			values.put("tcp_only", dcc.tcpOnly);
			values.put("verbose_mode", dcc.verbose);
			values.put("ts_created", dcc.createdTs);
			values.put("ts_modified", dcc.modifiedTs);
			return values;
		}

		/**
		 * The url is stored in the value column, matching readDnsLocalUrl; _id is left out.
		 */
		private ContentValues toDnsLocalUrlValues(HostEntry dlc) {
			ContentValues values = new ContentValues();

			values.put("unique_id", dlc.uniqueId);
			values.put("dns_local_id", dlc.dnsLocalId);

			values.put("name", dlc.name);
			values.put("value", dlc.url);
			
			
			values.put("ts_created", dlc.createdTs);
			values.put("ts_modified", dlc.modifiedTs);

			return values;
		}

		/**
		 * Returns the new row id; insertOrThrow raises SQLException on a failed insert, which
		 * insertNetworkSafe turns into false.
		 */
		public long insertNetwork(NetworkEntry ce) {
			ContentValues values = toNetworkValues(ce);
			return database.insertOrThrow(TABLE_NAMES[0], null, values);
		}

		/**
		 * Maps a connection row; active becomes true when the column is greater than 0.
		 */
		private Connection readConnection(Cursor cursor) {
			Connection con = new Connection();
			con.conId = cursor.getString(cursor.getColumnIndex("con_id"));
			con.appNamespace = cursor.getString(cursor
					.getColumnIndex("app_namespace"));
			con.appName = cursor.getString(cursor.getColumnIndex("app_name"));
			con.appUid = cursor.getInt(cursor.getColumnIndex("app_uid"));
			con.hostName = cursor.getString(cursor.getColumnIndex("host_name"));
			con.method = cursor.getString(cursor.getColumnIndex("method"));
			con.hostIp = cursor.getString(cursor.getColumnIndex("host_ip"));

			con.clientIp = cursor.getString(cursor.getColumnIndex("client_ip"));

			con.port = cursor.getInt(cursor.getColumnIndex("port"));
			con.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			con.url = cursor.getString(cursor.getColumnIndex("url"));
			con.scheme = cursor.getString(cursor.getColumnIndex("scheme"));

			con.tsCreated = cursor.getLong(cursor
					.getColumnIndex("ts_modified"));

			con.activeCon = cursor.getInt(cursor.getColumnIndex("active_con"));
			con.useProxy = cursor.getString(cursor.getColumnIndex("use_proxy"));

			con.denied = cursor.getInt(cursor.getColumnIndex("denied"));
			con.ruleId = cursor.getLong(cursor.getColumnIndex("rule_id"));
			con.ruleIdTs = cursor.getLong(cursor.getColumnIndex("rule_id_ts"));

			con.dataReceived = cursor.getLong(cursor
					.getColumnIndex("data_received"));
			con.dataSent = cursor.getLong(cursor.getColumnIndex("data_sent"));

			con.active = cursor.getInt(cursor.getColumnIndex("active")) > 0;
			con.tsStarted = cursor.getLong(cursor.getColumnIndex("ts_started"));
			con.tsClosed = cursor.getLong(cursor.getColumnIndex("ts_closed"));
			con.tsModified = cursor
					.getLong(cursor.getColumnIndex("ts_modified"));
			con.tsCreated = cursor.getLong(cursor.getColumnIndex("ts_created"));

			return con;
		}

		/**
		 * Inverse of toCounterValues, reading the three counter columns into count, limit and
		 * startTs.
		 */
		public RateWindow readCounter(Cursor cursor) {
			RateWindow lc = new RateWindow();

			lc.count = cursor.getInt(cursor.getColumnIndex(COUNTER_COLUMN));
			lc.limit = cursor.getInt(cursor.getColumnIndex(COUNTER_MAX_COLUMN));
			lc.startTs = cursor.getLong(cursor
					.getColumnIndex(COUNTER_TS_MODIFIED_COLUMN));

			return lc;
		}

		/**
		 * providerName is stored in resolver_name; tcpOnly and verboseMode are stored as 1 or 0.
		 */
		private ContentValues toDnscryptValues(DnsCryptConfig dcc) {
			ContentValues values = new ContentValues();
			values.put("unique_id", dcc.uniqueId);
			values.put("network_id", dcc.networkId);
			values.put("port", dcc.port);

			values.put("resolver_address", dcc.resolverAddress);
			values.put("resolver_name", dcc.providerName);
			values.put("resolver_pkey", dcc.resolverPkey);

			values.put("tcp_only", dcc.tcpOnly);
			values.put("verbose_mode", dcc.verboseMode);
			values.put("ts_created", dcc.tsCreated);
			values.put("ts_modified", dcc.tsModified);
			return values;
		}

		/**
		 * Keeps one row per task type: when findTasks finds rows whose type equals dr.host, all of
		 * them are updated; otherwise a new row is inserted. Returns the updated row count, or the
		 * new row id, which is -1 when the insert fails.
		 */
		public long saveTask(DnsRecord dr) {
			ContentValues values = toTaskValues(dr);
			List<DnsRecord> drs = findTasks(dr.host);
			long noRows = -1;
			if (drs.size() > 0) {
				noRows = database.update(TABLE_NAMES[15], values,
						TASK_TYPE_COLUMN + " = ?", new String[] { dr.host });
			} else {
				noRows = database.insert(TABLE_NAMES[15], null, values);
			}

			return noRows;
		}

		/**
		 * Updates every counter row, since there is no WHERE clause, and returns the count
		 * changed, 1 for the seeded table.
		 */
		public long updateCounter(RateWindow rw) {
			ContentValues values = toCounterValues(rw);
			long noRows = database.update(TABLE_NAMES[14], values, null, null);
			return noRows;
		}

		/**
		 * action is TEXT in the schema but read as an int.
		 */
		public DnsEntry readDnsLocalRule(Cursor cursor) {
			DnsEntry dr = new DnsEntry();

			dr.id = cursor.getString(cursor.getColumnIndex("_id"));
			dr.uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
			dr.dnsLocalId = cursor.getString(cursor.getColumnIndex("dns_local_id"));
			dr.name = cursor.getString(cursor.getColumnIndex("name"));
			dr.value = cursor.getString(cursor.getColumnIndex("value"));
			dr.action = cursor.getInt(cursor.getColumnIndex("action"));

			dr.description = cursor.getString(cursor.getColumnIndex("description"));

			dr.tsCreated = cursor.getLong(cursor.getColumnIndex("ts_created"));
			dr.tsModified = cursor.getLong(cursor.getColumnIndex("ts_modified"));

			return dr;
		}

		/**
		 * Throws SQLException on failure; the values include _id, so a repeated _id fails the
		 * insert.
		 */
		public void insertDnsCache(DnsCacheEntry dcc) {
			database.insertOrThrow(TABLE_NAMES[7], null,
					toDnsCacheValues(dcc));
		}

		/**
		 * Throws SQLException when the insert fails.
		 */
		public void insertDnscrypt(DnsCryptConfig dc) {
			database.insertOrThrow(TABLE_NAMES[8], null,
					toDnscryptValues(dc));
		}

		/**
		 * Throws on a repeated name for the same unique_id and dns_local_id because of the table's
		 * UNIQUE constraint.
		 */
		public void insertDnsLocalRule(DnsEntry dr) {
			database.insertOrThrow(TABLE_NAMES[10], null,
					toDnsLocalRuleValues(dr));
		}

		/**
		 * Throws SQLException when the insert fails.
		 */
		public void insertDnsLocalUrl(HostEntry dlc) {
			database.insertOrThrow(TABLE_NAMES[12], null,
					toDnsLocalUrlValues(dlc));
		}

		/**
		 * Removes every resolver with this custom name in the network, unlike
		 * deleteCustomResolverExact, which also matches address, key and resolver name.
		 */
		public void deleteCustomResolver(CustomResolver cr) {
			database.delete(TABLE_NAMES[11],
					"custom_name = ? AND network_id =? ",
					new String[] {cr.customName, cr.networkId });
		}

		/**
		 * Removes every rule sharing this unique_id.
		 */
		public void deleteDnsLocalRuleByUniqueId(String uniqueID) {
			database.delete(TABLE_NAMES[10], "unique_id =? ",
					new String[] { uniqueID });
		}

		/**
		 * Updates only the traffic counters, the active flag and the timings of the row whose
		 * unique_id equals con.uniqueId, and returns the number of rows changed.
		 */
		public long updateConnection(Connection con) {
			String whereArgs[] = { con.uniqueId };
			ContentValues values = new ContentValues();
			values.put("data_received", con.dataReceived);
			values.put("data_sent", con.dataSent);
			values.put("active", con.active ? 1 : 0);
			values.put("ts_started", con.tsStarted);
			values.put("ts_closed", con.tsClosed);
			values.put("ts_modified", con.tsModified);
			return database.update(TABLE_NAMES[6], values, "unique_id = ?",
					whereArgs);
		}

		/**
		 * If LicenseChecker.encrypt throws, the password column is left out of the values, so an
		 * insert stores NULL there.
		 */
		private ContentValues toShadowsocksValues(ProxyOptions pe) {
			ContentValues values = new ContentValues();
			values.put(UNIQUE_ID_COLUMN, pe.uniqueId);
			
			values.put(NETWORK_ID_COLUMN, pe.networkId);
			
			values.put(SERVER_PORT_COLUMN, pe.serverPort);
			values.put(SERVER_ADDRESS_COLUMN, pe.serverAddress);
			values.put(SERVER_CIPHER_COLUMN, pe.cipher);
			String enc_pass = "";
			try {
				enc_pass = LicenseChecker.encrypt(ANDROID_ID_KEY, pe.password);
				values.put(SERVER_PASSWORD_COLUMN, enc_pass);
			} catch (Exception e) {
				e.printStackTrace();
			}
			values.put(LOCAL_PORT_COLUMN, pe.localPort);
			values.put(LOGGING_COLUMN, pe.logging ? 1 : 0);
			
			values.put(DNS_SERVER_COLUMN, pe.dnsServer);
			values.put(ROUTE_TYPE_COLUMN, pe.routeType);
			values.put(SHADOWSOCKS_TS_CREATED_COLUMN, pe.tsCreated);
			values.put(SHADOWSOCKS_TS_MODIFIED_COLUMN, pe.tsModified);
			return values;
		}

		/**
		 * Wraps insertNetwork, returning true on success and false after printing any exception.
		 */
		public boolean insertNetworkSafe(NetworkEntry ne) {
			try {
				insertNetwork(ne);
				return true;
			} catch (Exception e) {
				e.printStackTrace();

			}

			return false;
		}

		/**
		 * The values carry no _id, so SQLite assigns a new one, which is the dns_local_id later
		 * rules must use.
		 */
		public void insertDnsLocal(DnsLocalEntry dn) {
			database.insertOrThrow(TABLE_NAMES[9], null,
					toDnsLocalValues(dn));
		}

		/**
		 * Deletes by network id only, so every dnscrypt row of that network goes.
		 */
		public void deleteDnscrypt(DnsCryptConfig dcc) {
			database.delete(TABLE_NAMES[8],
					"network_id = ? ",
					new String[] { dcc.networkId });
		}

		/**
		 * Matches on custom name and network, so this cannot rename a resolver: the new name is
		 * also the match key.
		 */
		public void updateCustomResolver(CustomResolver cr) {
			String whereString = "custom_name = ? AND network_id = ? ";
			String[] whereArgs = { cr.customName, cr.networkId };
			database.update(TABLE_NAMES[11],
					toCustomResolverValues(cr),
					whereString,
					whereArgs);

		}

		/**
		 * Deletes by network id only, removing every dnscache row of that network.
		 */
		public void deleteDnsCache(DnsCacheEntry dcc) {
			database.delete(TABLE_NAMES[7],
					"network_id = ? ",
					new String[] { dcc.networkId });
		}

		/**
		 * Removes every connection row, active ones included.
		 */
		public void deleteAllConnections() {
			database.delete(TABLE_NAMES[6], null, null);
		}

		/**
		 * Matches on name and unique_id; returns the first match or null.
		 */
		public DnsEntry findDnsLocalRuleByName(String uniqueId, String name) {
			DnsEntry dlr = null;
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[10], null,
						"name = ? AND unique_id = ?",
						new String[] { name, uniqueId }, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					dlr = readDnsLocalRule(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return dlr;
		}

		/**
		 * Removes every connection of the app uid, active ones included.
		 */
		public void deleteConnectionsByApp(int appUid) {
			database.delete(
					TABLE_NAMES[6], "app_uid = ?",
					new String[] { String.valueOf(appUid) });
		}

		/**
		 * All five columns must be equal for a row to go; a null field throws when it is bound.
		 */
		public void deleteCustomResolverExact(CustomResolver cr) {
			database
					.delete(TABLE_NAMES[11],
							"network_id = ? AND resolver_address = ? AND custom_name = ? AND resolver_pkey = ? AND resolver_name = ?",
							new String[] { cr.networkId, cr.resolverAddress,
									cr.customName, cr.resolverPkey,
									cr.resolverName
									});
		}

		/**
		 * Removes all filters of the network.
		 */
		public void deleteNetFilters(String uniqueId) {
			database.delete(TABLE_NAMES[3], "net_id = ?",
					new String[] { uniqueId });
		}

		/**
		 * Needs both the row _id and the unique_id read by readDnsLocalRule.
		 */
		public void deleteDnsLocalRule(DnsEntry rule) {
			database.delete(TABLE_NAMES[10], "_id = ? AND unique_id =? ",
					new String[] { rule.id, rule.uniqueId });
		}

		/**
		 * Needs both the row _id and the unique_id read by readDnsLocalUrl.
		 */
		public void deleteDnsLocalUrl(HostEntry dlc) {
			database.delete(TABLE_NAMES[12], "_id = ? AND unique_id =? ",
					new String[] { dlc.id, dlc.uniqueId });
		}

		/**
		 * Credentials are encoded by toProxyValues; throws SQLException when the insert fails.
		 */
		public void insertProxy(ProxyEntry pe) {
			database.insertOrThrow(TABLE_NAMES[1], null,
					toProxyValues(pe));
		}

		/**
		 * Writes the script content, its url, the current time and LicenseChecker.hash of the
		 * content, but only when the network row exists; otherwise nothing is written. Errors are
		 * printed, not thrown.
		 */
		public void updatePsContent(String uniqueId, String psContent,
								String psUrl) {
			Cursor cursor = null;
			try {
				cursor = database.query(TABLE_NAMES[0], null,
						"network_id = ? ",
						new String[] { uniqueId }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("ps_url", psUrl);
					values.put("ps_content", psContent);
					values.put("ps_content_ts", System.currentTimeMillis());

					// used for comparision
					values.put("ps_content_hash",
							LicenseChecker.hash(psContent));

					database
							.update(TABLE_NAMES[0],
									values,
									"network_id = ? ",
									new String[]{ uniqueId });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}


		/**
		 * Throws SQLException when the insert fails.
		 */
		public void insertNetInfo(EventRecord ni) {
			database.insertOrThrow(TABLE_NAMES[2], null,
					toNetInfoValues(ni));
		}

		/**
		 * Removes the network's whole chain; mergeNetworkInto calls this before copying entries
		 * in.
		 */
		public void deleteLocalProxies(String networkId) {
			database.delete(TABLE_NAMES[4], "net_id = ?",
					new String[] { networkId });
		}

		/**
		 * Throws SQLException when the insert fails; the row is later found again by unique_id.
		 */
		public void insertConnection(Connection con) {
			database.insertOrThrow(TABLE_NAMES[6], null,
					toConnectionValues(con));
		}

		/**
		 * Matches on _id and unique_id; returns rows updated, or -1 when building the values or
		 * the update throws.
		 */
		public long updateDnsLocalRule(DnsEntry rule) {
			try {
				String whereString = "_id = ? AND unique_id = ?";
				String[] whereArgs = { String.valueOf(rule.id), rule.uniqueId };
				ContentValues values = toDnsLocalRuleValues(rule);
				return database.update(TABLE_NAMES[10], values, whereString,
						whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

		public void insertNetFilter(FilterRule flt) {
			database.insertOrThrow(TABLE_NAMES[3], null,
					toNetFilterValues(flt));
		}

		/**
		 * Throws SQLException when the insert fails; the new row gets its own _id.
		 */
		public void insertLocalProxy(NetworkSettings lc) {
			database.insertOrThrow(TABLE_NAMES[4], null,
					toLocalProxyValues(lc));
		}

		/**
		 * Networks whose system proxy settings equal this host and port; the port is bound as a
		 * string and compared with the INTEGER column.
		 */
		public List<NetworkEntry> findNetworksBySettingsProxy(
				String proxyHost, int proxyPort) {
			List<NetworkEntry> nes = new ArrayList<NetworkEntry>();
			Cursor cursor = null;
			try {
				cursor = database
						.query(TABLE_NAMES[0],
								null,
								"settings_proxy_port = ? AND settings_proxy_host = ?",
								new String[] { String.valueOf(proxyPort), proxyHost },
								null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						NetworkEntry ne = readNetwork(cursor);
						nes.add(ne);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return nes;
		}

		/**
		 * Matches on _id and unique_id; returns rows updated, or -1 on an exception.
		 */
		public long updateDnsLocalUrl(HostEntry dlc) {
			try {
				String whereString = "_id = ? AND unique_id = ?";
				String[] whereArgs = { String.valueOf(dlc.id), dlc.uniqueId };
				ContentValues values = toDnsLocalUrlValues(dlc);
				return database.update(TABLE_NAMES[12], values, whereString,
						whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

		/**
		 * Joins host and port with a colon. Example: "proxy.lan" and 3128 give "proxy.lan:3128"; a
		 * null host is appended as "null".
		 */
		private String formatHostPort(String host, int port) {

			StringBuilder sb = new StringBuilder();

			sb.append(host);
			sb.append(":");
			sb.append(String.valueOf(port));

			return sb.toString();
		}

		/**
		 * Every dnslocal column except _id, so each insert creates a new row id.
		 */
		private ContentValues toDnsLocalValues(DnsLocalEntry dns) {
			ContentValues values = new ContentValues();
			values.put("unique_id", dns.uniqueId);
			values.put("network_id", dns.networkId);
			values.put("ts_created", dns.createdTs);

			values.put("ts_modified", dns.modifiedTs);

			return values;
		}

		/**
		 * Removes all rows with active = 0, leaving active connections in place.
		 */
		public void deleteInactiveConnections() {
			database.delete(TABLE_NAMES[6], "active = ? ",
					new String[] { "0" });

		}

		/**
		 * Same filter as deleteInactiveConnections, limited to one app uid.
		 */
		public void deleteInactiveConnectionsByApp(int appUid) {
			database.delete(TABLE_NAMES[6],
					"active = ? AND app_uid = ?",
					new String[] { "0", String.valueOf(appUid) });

		}

		/**
		 * Uses the same filter as findConnectionsByClientIp, so it removes exactly the rows that
		 * query lists.
		 */
		public void deleteConnectionsByClientIp(String clientIp) {
			database.delete(TABLE_NAMES[6], "client_ip = ? AND app_uid <= 0", new String[] { clientIp });
		}

		/**
		 * Adds active = 0 to the client-ip filter, so connections still open stay.
		 */
		public void deleteInactiveConnectionsByClientIp(String clientIp) {
			database.delete(TABLE_NAMES[6], "active = ? AND client_ip = ? AND app_uid <= 0", new String[] { "0", clientIp });
		}

		/**
		 * First proxy matching network, proxy id and type together, or null.
		 */
		public ProxyEntry findProxyByIds(String networkId, String proxyId, String type) {
			ProxyEntry pe = null;
			Cursor cursor = null;
			try {

				cursor = database.query(TABLE_NAMES[1], null,
						"network_id = ? AND proxy_id = ? AND type = ?",
						new String[] { networkId, proxyId, type }, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					pe = readProxy(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return pe;
		}

		/**
		 * Looks up a chain entry by row id; first match or null.
		 */
		public NetworkSettings findLocalProxyById(long id) {
			NetworkSettings dlc = null;
			Cursor cursor = null;
			try {

				cursor = database.query(TABLE_NAMES[4], null,
						"_id = ? ", new String[] { String.valueOf(id) }, null,
						null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					dlc = readLocalProxy(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return dlc;
		}

		/**
		 * Throws SQLException when the insert fails; the password is encoded in
		 * toShadowsocksValues.
		 */
		public void insertShadowsocks(ProxyOptions pe) {
			database.insertOrThrow(TABLE_NAMES[13], null,
					toShadowsocksValues(pe));
		}

		/**
		 * Matches on lc.id only; returns rows updated, or -1 when an exception is printed.
		 */
		public long updateLocalProxy(NetworkSettings lc) {
			try {
				String whereString = "_id = ?";
				String[] whereArgs = { String.valueOf(lc.id) };
				ContentValues values = toLocalProxyValues(lc);
				return database.update(TABLE_NAMES[4], values, whereString,
						whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1;
		}

		/**
		 * All three of network, proxy id and auth type must match for a row to go.
		 */
		public void deleteProxy(String networkId, String proxyId, int authType) {
			database.delete(TABLE_NAMES[1],
					"network_id = ? AND proxy_id = ? AND auth_type = ?",
					new String[] { networkId, proxyId, String.valueOf(authType) });

		}

		/**
		 * Strictly older only: a row whose ts equals the bound stays.
		 */
		public void deleteNetInfosBefore(long ts) {
			database.delete(TABLE_NAMES[2], "ts < ?",
					new String[] { String.valueOf(ts) });

		}

		/**
		 * Updates the proxy row matching the key, or inserts a new one. A manual proxy is keyed on
		 * network, host, port and type; any other type adds auth_type, so each auth type gets its
		 * own row. An existing row keeps its handshake fields, since only the listed fields are
		 * overwritten. A null type throws on equalsIgnoreCase, which is printed, and nothing is
		 * written.
		 */
		public void upsertProxy(String uniqueNetworkId, String proxyId, String type,
				int authType, String host, String domainRealm, int port, String username,
				String password, String workstation) {
			ProxyEntry pe = null;
			Cursor cursor = null;
			try {

				String whereString;
				String[] whereArgs;
				if (type.equalsIgnoreCase("manual")) {
					whereString = "network_id = ? AND host = ? AND port = ? AND type = ? ";
					whereArgs = new String[] { uniqueNetworkId, host,
							String.valueOf(port), type };
				} else {
					whereString = "network_id = ? AND host = ? AND port = ? AND auth_type = ? AND type = ? ";
					whereArgs = new String[] { uniqueNetworkId, host,
							String.valueOf(port), String.valueOf(authType), type };
				}
				cursor = database.query(TABLE_NAMES[1],
						null, whereString,
						whereArgs, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					pe = readProxy(cursor);
				}
				// new authentication
				if (pe == null) {
					pe = new ProxyEntry();
					pe.networkId = uniqueNetworkId;
					pe.type = type;
				}

				pe.authType = authType;
				pe.host = host;
				pe.port = port;
				pe.proxyId = proxyId;
				pe.username = username;
				pe.password = password;
				pe.domainRealm = domainRealm;
				pe.workstation = workstation;

				// The cursor's count decides between update and insert, and the update reuses the
				// lookup's WHERE clause, so every matching row is rewritten.
				if (cursor != null && cursor.getCount() > 0) {
					database.update(TABLE_NAMES[1],
							toProxyValues(pe),
							whereString, whereArgs);

				} else {
					// new profile, add it to the list
					insertProxy(pe);

				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}


		/**
		 * Removes every netinfo row, whatever its denied value.
		 */
		public void deleteAllNetInfos() {
			database.delete(TABLE_NAMES[2], null, null);

		}

		/**
		 * Keeps roughly the newest count rows by ts and deletes rows strictly older than the
		 * count-th newest. Example: 250 rows, count 100 → pos 99. Rows older than the 100th newest
		 * ts are deleted, and rows tied with it stay, so more than 100 can remain. With fewer rows
		 * than count, the oldest row is the pivot and nothing is deleted. A count of 0 or less
		 * gives pos 0, keeping only rows at the newest ts. An empty table is left as it is.
		 */
		public void trimNetInfos(int count) {
			List<EventRecord> records = findAllNetInfos();
			if (records.isEmpty())
				return;

			EventRecord record = null;
			int index = records.size() < count ? records.size() : count;
			int countw = index - 1;
			int pos = countw < 0 ? 0 : countw;
			record = records.get(pos);

			// Rows are compared with the cutoff ts, bound as a string, against the INTEGER ts
			// column.
			database.delete(TABLE_NAMES[2], "ts < ?",
					new String[] { String.valueOf(record.ts) });

		}

		/**
		 * Both the row id and its creation ts must match; first match or null.
		 */
		public FilterRule findNetFilter(long id, long tsCreated) {
			FilterRule flt = null;
			Cursor cursor = null;
			try {

				cursor = database.query(TABLE_NAMES[3], null,
						"_id = ? AND ts_created = ?", new String[] {
								String.valueOf(id), String.valueOf(tsCreated) },
						null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					flt = readNetFilter(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return flt;
		}

		/**
		 * Writes the network's manual proxy: rows of type manual for the network are updated, or a
		 * new one is inserted when there is none. proxyId is rebuilt from host and port each time,
		 * and type is forced to manual. Errors are printed, not thrown.
		 */
		public void upsertManualProxy(String uniqueNetworkId, String host,
				int handshakeType, int handTypeHttpsTrustAll, int port, String domainRealm,
				String username, String password, String workstation) {
			ProxyEntry pe = null;
			Cursor cursor = null;
			try {
				String whereString = "network_id = ? AND type = ?";

				String[] whereArgs = { uniqueNetworkId, "manual" };

				cursor = database
						.query(TABLE_NAMES[1],
								null,
								whereString, whereArgs, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					pe = readProxy(cursor);

				}

				if (pe == null) {
					pe = new ProxyEntry();
				}

				pe.host = host;
				pe.port = port;

				// Example: host "proxy.lan", port 3128 gives proxy id "proxy.lan:3128".
				pe.proxyId = formatHostPort(host, port);

				pe.domainRealm = domainRealm;
				pe.workstation = workstation;

				pe.username = username;
				pe.password = password;
				pe.networkId = uniqueNetworkId;
				pe.type = "manual";

				pe.handshakeType = handshakeType;
				pe.handTypeHttpsTrustAll = handTypeHttpsTrustAll;

				if (cursor != null && cursor.getCount() > 0) {
					database.update(TABLE_NAMES[1],
							toProxyValues(pe),
							whereString, whereArgs);

				} else {
					// new profile, add it to the list
					insertProxy(pe);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		/**
		 * Deletes by network id only, removing every shadowsocks row of that network.
		 */
		public void deleteShadowsocks(ProxyOptions shadowsocks) {
			database.delete(
					TABLE_NAMES[13], NETWORK_ID_COLUMN + " = ? ",
					new String[] { shadowsocks.networkId });
		}

		/**
		 * Same rule over inactive connections ordered by ts_modified DESC. Example: 40 inactive
		 * rows, count 10 → rows older than the 10th newest ts_modified are deleted. Active rows
		 * are never deleted. With no inactive rows nothing is deleted.
		 */
		public void trimConnections(int count) {
			List<Connection> records = findInactiveConnections();
			if (records.isEmpty())
				return;
			Connection record = null;
			int index = records.size() < count ? records.size() : count;
			int countw = index - 1;
			int pos = countw < 0 ? 0 : countw;
			record = records.get(pos);

			// The active = 0 condition keeps open connections even when their ts_modified is older
			// than the cutoff.
			database.delete(TABLE_NAMES[6],
					"ts_modified < ? AND active = ?",
					new String[] { String.valueOf(record.tsModified), "0" });

		}

		/**
		 * Both the row id and ts_created must match, as in findNetFilter.
		 */
		public void deleteNetFilter(long id, long ts) {
			database.delete(TABLE_NAMES[3],
					"_id = ? AND ts_created = ?", new String[] {
							String.valueOf(id), String
									.valueOf(ts) });
		}

		/**
		 * Removes one chain entry by row id; order_nr of the other entries is left as it is.
		 */
		public void deleteLocalProxy(long id) {
			database.delete(TABLE_NAMES[4],
					"_id = ? ", new String[] {String.valueOf(id) });
		}

		/**
		 * Update-then-insert: the flag is written to the network's existing localproxy row, and a
		 * new row is inserted only when the update changed none. The boolean reaches SQLite as 1
		 * or 0, which isLocalProxyEnabled compares with 1; errors are printed, not thrown.
		 */
		public void setLocalProxyEnabled(String netId, boolean enabled) {
			try {

				ContentValues values = new ContentValues();
				String whereString = "net_id = ? ";
				String[] whereArgs = { String.valueOf(netId) };

				values.put("enabled", enabled);
				int updated = database.update(
						TABLE_NAMES[5], values, whereString,
						whereArgs);

				if (updated == 0) {
					values = new ContentValues();
					values.put("net_id", netId);
					values.put("enabled", enabled);

					database.insert(TABLE_NAMES[5], null,
							values);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	

}
