/*
 * Checks NetFilterManager.applyRules on rules written to a fresh database: it sets a status and
 * the matching rule's id on the event it is given. Each test stores its rules first and then
 * builds a manager for one network. The all-networks test inserts a rule after construction and
 * calls NetFilterManager.refresh() before deciding again. The static helpers event, rule, decide
 * and addNetwork are shared with the screen and proxy tests in this package.
 */
package org.evvolio.drony.filter;

import static org.junit.Assert.assertEquals;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.netinfo.NetInfoEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NetFilterManager.applyRules as ProxyManager calls it for each connection, on rules stored in the database. */
@RunWith(RobolectricTestRunner.class)
public class NetFilterManagerTest {

	/**
	 * Two uids, so a per-app rule can be shown to leave the other app alone.
	 */
	static final int APP = 10050;
	static final int OTHER_APP = 10060;

	private DronyDatabase db;

	@Before
	public void setUp() throws Exception {
		db = ScreenSupport.freshDatabase();
		// "office" defaults to allow-all, so any event that no rule matches comes back as
		// RULE_ALLOW_ALL.
		addNetwork(db, "office", DronyApplication.RULE_ALLOW_ALL);
	}

	@Test
	public void hostRuleDeniesOnlyThatAppOnThatHost() {
		FilterRule rule = rule("office", APP, "blocked.test", DronyApplication.RULE_DENY_ALL);
		db.insertNetFilter(rule);
		// The stored id is read back from the database, because the event must carry it as its
		// filter id.
		long id = db.findNetFilters("office").get(0).id;
		NetFilterManager manager = new NetFilterManager(RuntimeEnvironment.getApplication(), "office");

		NetInfoEvent denied = event(APP, "www.blocked.test", 443, "CONNECT");
		manager.applyRules(denied);
		assertEquals(DronyApplication.RULE_DENY_ALL, denied.getStatus());
		assertEquals(id, denied.getFilterId());

		NetInfoEvent otherHost = event(APP, "open.test", 443, "CONNECT");
		manager.applyRules(otherHost);
		assertEquals(DronyApplication.RULE_ALLOW_ALL, otherHost.getStatus());
		// When no rule matches, the filter id is allowAllTarget, not a rule id.
		assertEquals(NetFilterManager.allowAllTarget, otherHost.getFilterId());

		NetInfoEvent otherApp = event(OTHER_APP, "www.blocked.test", 443, "CONNECT");
		manager.applyRules(otherApp);
		assertEquals(DronyApplication.RULE_ALLOW_ALL, otherApp.getStatus());
	}

	@Test
	public void portAndMethodMustBothMatch() {
		// An unset uid and a null host let the rule match any app and any host, so only port and
		// method decide.
		FilterRule rule = rule("office", DronyApplication.UNSET_VALUE, null, DronyApplication.RULE_DIRECT_ALL);
		rule.port = 80;
		// The stored method is lower case while events carry "GET", so the method match ignores
		// case.
		rule.method = "get";
		db.insertNetFilter(rule);
		NetFilterManager manager = new NetFilterManager(RuntimeEnvironment.getApplication(), "office");

		assertEquals(DronyApplication.RULE_DIRECT_ALL, decide(manager, event(APP, "a.test", 80, "GET")));
		assertEquals(DronyApplication.RULE_ALLOW_ALL, decide(manager, event(APP, "a.test", 443, "GET")));
		assertEquals(DronyApplication.RULE_ALLOW_ALL, decide(manager, event(APP, "a.test", 80, "CONNECT")));
	}

	@Test
	public void temporaryAllowRuleStopsAfterItsEnd() {
		addNetwork(db, "cafe", DronyApplication.RULE_DENY_ALL);
		long now = System.currentTimeMillis();
		FilterRule running = rule("cafe", DronyApplication.UNSET_VALUE, "running.test", DronyApplication.RULE_ALLOW_ALL);
		running.activeUntilTsFlag = true;
		// One rule ends 600000 ms (ten minutes) from now, the other ended 1000 ms ago.
		running.activeUntilTs = now + 600000;
		db.insertNetFilter(running);
		FilterRule ended = rule("cafe", DronyApplication.UNSET_VALUE, "ended.test", DronyApplication.RULE_ALLOW_ALL);
		ended.activeUntilTsFlag = true;
		ended.activeUntilTs = now - 1000;
		db.insertNetFilter(ended);
		NetFilterManager manager = new NetFilterManager(RuntimeEnvironment.getApplication(), "cafe");

		assertEquals(DronyApplication.RULE_ALLOW_ALL, decide(manager, event(APP, "running.test", 443, "CONNECT")));
		// The ended rule is skipped, so the network's deny default applies.
		assertEquals(DronyApplication.RULE_DENY_ALL, decide(manager, event(APP, "ended.test", 443, "CONNECT")));
	}

	@Test
	public void allNetworksRuleAppliesUntilTheNetworkHasItsOwn() {
		// netId "ALL" makes the rule apply to every network.
		db.insertNetFilter(rule("ALL", DronyApplication.UNSET_VALUE, "ads.test", DronyApplication.RULE_DENY_ALL));
		NetFilterManager manager = new NetFilterManager(RuntimeEnvironment.getApplication(), "office");
		assertEquals(DronyApplication.RULE_DENY_ALL, decide(manager, event(APP, "ads.test", 443, "CONNECT")));

		db.insertNetFilter(rule("office", DronyApplication.UNSET_VALUE, "ads.test", DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL));
		// The second rule is inserted after the manager was built, so refresh() is called;
		// afterwards the network's own rule wins over the ALL rule for the same host.
		NetFilterManager.refresh();
		assertEquals(DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL, decide(manager, event(APP, "ads.test", 443, "CONNECT")));
	}

	@Test
	public void networkWithoutEntryKeepsTheDefaultRule() {
		// With no network row for this id, the status stays RULE_DEFAULT and the filter id is
		// allowAllTarget.
		NetFilterManager manager = new NetFilterManager(RuntimeEnvironment.getApplication(), "unknown network");
		NetInfoEvent event = event(APP, "a.test", 443, "CONNECT");
		manager.applyRules(event);
		assertEquals(DronyApplication.RULE_DEFAULT, event.getStatus());
		assertEquals(NetFilterManager.allowAllTarget, event.getFilterId());
	}

	/**
	 * Returns only the status; the rule id is still left on the event.
	 */
	static int decide(NetFilterManager manager, NetInfoEvent event) {
		manager.applyRules(event);
		return event.getStatus();
	}

	static NetInfoEvent event(int uid, String host, int port, String method) {
		NetInfoEvent event = new NetInfoEvent();
		event.setUid(uid);
		event.setTarget(host);
		event.setPort(port);
		// The protocol field carries the HTTP method, such as "CONNECT".
		event.setProtocol(method);
		return event;
	}

	static FilterRule rule(String netId, int uid, String host, int action) {
		FilterRule rule = new FilterRule();
		rule.netId = netId;
		rule.appUid = uid;
		rule.hostName = host;
		rule.allow = action;
		rule.tsCreated = System.currentTimeMillis();
		return rule;
	}

	/**
	 * Stores a wifi network whose name equals its id, with the given default action for unmatched
	 * traffic.
	 */
	static void addNetwork(DronyDatabase db, String id, int defaultRule) {
		NetworkEntry network = new NetworkEntry();
		network.networkId = id;
		network.networkName = id;
		network.type = "wifi";
		network.defaultFilterRule = defaultRule;
		db.insertNetwork(network);
	}
}
