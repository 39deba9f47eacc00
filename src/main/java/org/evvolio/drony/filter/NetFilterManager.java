/*
 * Decides the action for each network request of one profile. applyRules first stamps the event
 * with the profile's default action. The first matching profile rule then overrides it, or,
 * failing that, the first matching rule from the global "ALL" list. Rules and the default come
 * from DronyDatabase in loadRules, run by the constructor and again by the static refresh(), which
 * reloads whichever manager was built last. A rule matches when every criterion it sets (expiry,
 * app uid, host substring, port, method) fits the event; criteria it leaves unset match anything.
 */
package org.evvolio.drony.filter;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.netinfo.NetInfoEvent;

//for client filters - store all rules and check them for every request

//each NetworkProfile - has rules from DB
//plus Global list of rules.
public class NetFilterManager {

	private static String logTag = "e";

	private static boolean debug = false;

	private DronyDatabase database;

	private String profileName;

	/**
	 * Starts as RULE_DEFAULT and is replaced by the profile's stored default once its network
	 * entry is found.
	 */
	private int defaultRule;

	/**
	 * Both lists stay null until a load finds the profile's network entry; applyRules treats null
	 * as no rules.
	 */
	private List<FilterRule> ruleList;
	private List<FilterRule> globalRuleList;

	/**
	 * Overwritten by every constructor call, so refresh() reaches only the most recently created
	 * manager.
	 */
	private static NetFilterManager instance;

	public NetFilterManager(Context ctx, String profileName) {
		database = DronyDatabase.getInstance(ctx);
		this.profileName = profileName;
		defaultRule = DronyApplication.RULE_DEFAULT;
		loadRules();
		instance = this;
	}

	public static void refresh() {
		if (instance != null) {
			if (debug) {
				Log.d(logTag, "refreshing netfilter rules from database");
			}
			// Exceptions are printed and swallowed, so a failed reload keeps the previous rules.
			try {
				instance.loadRules();
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {
			if (debug) {
				Log.d(logTag, "no active netfilter manager, refresh skipped");
			}
		}
	}

	private void loadRules() {
		if (database != null) {
			NetworkEntry entry = database.findNetworkById(profileName);
			// When the profile is unknown, rules and default are left untouched and only the
			// network state update is triggered.
			if (entry != null) {
				this.defaultRule = entry.defaultFilterRule;
				ruleList = database.findNetFilters(profileName);
				// Global rules are stored under the profile name "ALL".
				globalRuleList = database.findNetFilters("ALL");
			} else {
				NetworkUtils.updateNetworkState();
			}
		}
	}

	public void applyRules(NetInfoEvent event) {
		try {
			// The default sets both the action and a sentinel filter id. Any other default, such
			// as RULE_ONLY_ACTIVE_APP, leaves the event's action and filter id as they were.
			if (defaultRule == DronyApplication.RULE_ALLOW_ALL) {
				event.setAction(DronyApplication.RULE_ALLOW_ALL);
				event.setFilterId(allowAllTarget);
			} else if (defaultRule == DronyApplication.RULE_DENY_ALL) {
				event.setAction(DronyApplication.RULE_DENY_ALL);
				event.setFilterId(denyAllTarget);
			} else if (defaultRule == DronyApplication.RULE_DIRECT_ALL) {
				event.setAction(DronyApplication.RULE_DIRECT_ALL);
				event.setFilterId(directAllTarget);
			} else if (defaultRule == DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL) {
				event.setAction(DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL);
				event.setFilterId(localProxyAllTarget);
			}

			if (ruleList != null && ruleList.size() > 0) {
				for (FilterRule row : ruleList) {
					// Rules whose action equals the default are skipped, so only rules that change
					// the outcome are matched.
					if (row.allow != defaultRule) {
						if (debug) {
							Log.d(logTag, "Using fiter " + row);
						}

						boolean hasHostname = row.hostName != null;
						// Negative uid or non-positive port means the rule applies to any app or
						// port.
						boolean hasAppId = row.appUid >= 0;
						boolean hasPort = row.port > 0;
						boolean hasMethod = row.method != null;
						boolean hasTimeSpan = row.activeUntilTsFlag;
						if (hasTimeSpan) {
							long now = System.currentTimeMillis();
							// An expired rule is skipped: with activeUntilTs 1000 and now 2000,
							// 1000 < 2000, so the next rule is tried.
							if (row.activeUntilTs < now) {
								if (debug) {
									Log.d(logTag, "Checking timespam " + row.activeUntilTs + " NO MATCH");
								}
								continue;
							}
						}

						if (hasAppId) {
							if (debug) {
								Log.d(logTag, "Checking appid " + row.appUid);
							}
							if (row.appUid != event.getAppId()) {
								if (debug) {
									Log.d(logTag, "Checking appid " + row.appUid + " NO MATCH");
								}
								continue;
							} else {
								if (debug) {
									Log.d(logTag, "Checking appid " + row.appUid + " MATCH");
								}
							}
						}

						if (hasHostname) {
							if (debug) {
								Log.d(logTag, "Checking hostname with  " + row.hostName);
							}

							// A plain substring test, so host "example.com" matches
							// "cdn.example.com". An event without a hostname counts as a match.
							if (event.getHostname() == null || event.getHostname().contains(row.hostName)) {
								if (debug) {
									Log.d(logTag, "Checking hostname with regexp " + row.hostName + " CONTAIN");
								}
							} else {
								if (debug) {
									Log.d(logTag, "Checking hostname with regexp " + row.hostName + " NOT CONTAIN");
								}
								continue;
							}
						}

						if (hasPort) {
							if (debug) {
								Log.d(logTag, "Checking port with " + row.port);
							}
							if (row.port != event.getPort()) {
								if (debug) {
									Log.d(logTag, "Checking port with " + row.port + " NO MATCH");
								}
								continue;
							} else {
								if (debug) {
									Log.d(logTag, "Checking port with " + row.port + " MATCH");
								}
							}
						}

						if (hasMethod) {
							if (debug) {
								Log.d(logTag, "Checking method with " + row.method);
							}
							// equalsIgnoreCase returns false for a null event method, so a rule
							// with a method never matches such an event.
							if (!row.method.equalsIgnoreCase(event.getMethod())) {
								if (debug) {
									Log.d(logTag, "Checking method with " + row.method + " NO MATCH");
								}
								continue;
							} else {
								if (debug) {
									Log.d(logTag, "Checking method with " + row.method + " MATCH");
								}
							}
						}

						//if we reach this point is safe to use the rule
						event.setAction(row.allow);
						event.setFilterId(row.id);
						event.setFilterCreatedTs(row.tsCreated);
						event.setProxyChain(row.proxyChain);
						// The first matching profile rule wins, and the global list is then not
						// consulted.
						return;
					} else {
						if (debug) {
							Log.d(logTag, "Skipping fiter " + row);
						}
					}
				}
			}

			// Reached only when no profile rule matched; the first matching global rule overrides
			// the default.
			if (globalRuleList != null && globalRuleList.size() > 0) {
				for (FilterRule row : globalRuleList) {
					if (row.allow != defaultRule) {
						if (debug) {
							Log.d(logTag, "Using fiter " + row);
						}

						boolean hasHostname = row.hostName != null;
						boolean hasAppId = row.appUid >= 0;
						boolean hasPort = row.port > 0;
						boolean hasMethod = row.method != null;
						boolean hasTimeSpan = row.activeUntilTsFlag;
						if (hasTimeSpan) {
							long now = System.currentTimeMillis();
							if (row.activeUntilTs < now) {
								if (debug) {
									Log.d(logTag, "Checking timespam " + row.activeUntilTs + " NO MATCH");
								}
								continue;
							}
						}

						if (hasAppId) {
							if (debug) {
								Log.d(logTag, "Checking appid " + row.appUid);
							}
							if (row.appUid != event.getAppId()) {
								if (debug) {
									Log.d(logTag, "Checking appid " + row.appUid + " NO MATCH");
								}
								continue;
							} else {
								if (debug) {
									Log.d(logTag, "Checking appid " + row.appUid + " MATCH");
								}
							}
						}
						if (hasHostname) {
							if (debug) {
								Log.d(logTag, "Checking hostname with  " + row.hostName);
							}

							if (event.getHostname() == null || event.getHostname().contains(row.hostName)) {
								if (debug) {
									Log.d(logTag, "Checking hostname with regexp " + row.hostName + " CONTAIN");
								}
							} else {
								if (debug) {
									Log.d(logTag, "Checking hostname with regexp " + row.hostName + " NOT CONTAIN");
								}
								continue;
							}
						}

						if (hasPort) {
							if (debug) {
								Log.d(logTag, "Checking port with " + row.port);
							}
							if (row.port != event.getPort()) {
								if (debug) {
									Log.d(logTag, "Checking port with " + row.port + " NO MATCH");
								}
								continue;
							} else {
								if (debug) {
									Log.d(logTag, "Checking port with " + row.port + " MATCH");
								}
							}
						}

						if (hasMethod) {
							if (debug) {
								Log.d(logTag, "Checking method with " + row.method);
							}
							if (!row.method.equalsIgnoreCase(event.getMethod())) {
								if (debug) {
									Log.d(logTag, "Checking method with " + row.method + " NO MATCH");
								}
								continue;
							} else {
								if (debug) {
									Log.d(logTag, "Checking method with " + row.method + " MATCH");
								}
							}
						}
						//if we reach this point is safe to use the rule
						event.setAction(row.allow);
						event.setFilterId(row.id);
						event.setFilterCreatedTs(row.tsCreated);
						event.setProxyChain(row.proxyChain);
						break;
					} else {
						if (debug) {
							Log.d(logTag, "Skipping fiter " + row);
						}
					}
				}
			}
		} catch (Exception e) {

			// Any exception leaves the event with whatever action was set before it was thrown.
			e.printStackTrace();
		}

	}

	/**
	 * Filter ids recorded when the default action decides, one distinct negative value per
	 * default.
	 */
	public static int denyAllTarget = -2;
	public static int allowAllTarget = -4;
	public static int directAllTarget = -6;
	public static int localProxyAllTarget = -8;

}
