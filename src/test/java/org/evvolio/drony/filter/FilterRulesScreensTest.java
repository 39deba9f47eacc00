/*
 * Drives a network's rule list activity and the add/edit form it launches, checking that a saved
 * rule is listed, loaded into the edit form, replaced on edit and removed by delete-all. A
 * NetFilterManager for the same network is built before any rule exists. The decide and event
 * helpers from NetFilterManagerTest then show that this running manager sees each change. Forms
 * are opened by taking the intent the list activity started and building that activity from it,
 * because Robolectric records started activities instead of launching them.
 */
package org.evvolio.drony.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.evvolio.drony.AddFilterRuleActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.NetFilterActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The rules list of a network, the add/edit form it opens, and the running rule engine seeing the saved rule. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesScreensTest {

	@Test
	public void ruleAddedInTheFormIsListedFoundAgainWhenEditedAndDeleted() throws Exception {
		DronyDatabase db = ScreenSupport.freshDatabase();
		// With an allow-all default, the deny checked below can only come from the saved rule.
		NetFilterManagerTest.addNetwork(db, "office", DronyApplication.RULE_ALLOW_ALL);
		// Built before the rule exists, so a deny after the save shows that saving refreshes this
		// running manager.
		NetFilterManager manager = new NetFilterManager(RuntimeEnvironment.getApplication(), "office");

		Intent open = new Intent(RuntimeEnvironment.getApplication(), NetFilterActivity.class);
		open.putExtra(DronyApplication.NETWORK_ID_KEY, "office");
		ActivityController<NetFilterActivity> list = Robolectric.buildActivity(NetFilterActivity.class, open).setup();
		NetFilterListFragment listFragment = (NetFilterListFragment) list.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The add item only starts the form; openForm then picks up the intent it started.
		ScreenSupport.clickMenuItem(list.get(), menu -> listFragment.onCreateOptionsMenu(menu, null), R.string.menu_add_filter_rule);

		AddFilterRuleActivity form = openForm(list.get());
		assertEquals("office", ((Spinner) form.findViewById(R.id.add_filter_rule_network_id_spinner)).getSelectedItem());
		((EditText) form.findViewById(R.id.add_filter_rule_hostname_value)).setText("blocked.test");
		((EditText) form.findViewById(R.id.add_filter_rule_port_value)).setText("443");
		((CheckBox) form.findViewById(R.id.add_filter_rule_only_active_session_value)).setChecked(true);
		((Spinner) form.findViewById(R.id.add_filter_rule_action_spinner)).setSelection(DronyApplication.RULE_DENY_ALL);
		// Before saving, the action spinner is set to position RULE_DENY_ALL; the edit check below
		// reads the same value back as the selected position.
		save(form);
		// isFinishing shows that saving also closed the form.
		assertTrue(form.isFinishing());
		assertEquals(DronyApplication.RULE_DENY_ALL, NetFilterManagerTest.decide(manager, NetFilterManagerTest.event(10050, "www.blocked.test", 443, "CONNECT")));

		// Pausing and resuming makes the list reload; the adapter fills asynchronously, hence the
		// wait.
		list.pause().resume();
		ListView listView = listFragment.getListView();
		ScreenSupport.waitUntil(() -> listView.getAdapter().getCount() == 1);
		// A null convertView makes the adapter inflate a fresh row to read the hostname from.
		TextView host = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.text_hostname_value);
		assertEquals("blocked.test", host.getText().toString());

		// Edit in the row's context menu is handled here, not passed on to other fragments
		assertTrue(listFragment.onContextItemSelected(contextMenuItem(R.id.edit, 0)));
		// The edit item started a second form intent, which is taken off the queue here.
		AddFilterRuleActivity edit = openForm(list.get());
		assertEquals("blocked.test", ((EditText) edit.findViewById(R.id.add_filter_rule_hostname_value)).getText().toString());
		assertEquals("443", ((EditText) edit.findViewById(R.id.add_filter_rule_port_value)).getText().toString());
		assertEquals(DronyApplication.RULE_DENY_ALL, ((Spinner) edit.findViewById(R.id.add_filter_rule_action_spinner)).getSelectedItemPosition());
		assertTrue(((CheckBox) edit.findViewById(R.id.add_filter_rule_only_active_session_value)).isChecked());
		((EditText) edit.findViewById(R.id.add_filter_rule_hostname_value)).setText("ads.test");
		// Saving the edit replaces the stored row rather than adding one, so the store still holds
		// exactly one rule.
		save(edit);

		List<FilterRule> stored = db.findNetFilters("office");
		assertEquals(1, stored.size());
		assertEquals("ads.test", stored.get(0).hostName);
		// The "only active session" box is stored as activeUntilNetworkUp.
		assertTrue(stored.get(0).activeUntilNetworkUp);

		ScreenSupport.clickMenuItem(list.get(), menu -> listFragment.onCreateOptionsMenu(menu, null), R.string.menu_delete_all);
		// the list clears the rules in the background, then refreshes the running manager
		ScreenSupport.waitUntil(() -> DronyApplication.RULE_ALLOW_ALL == NetFilterManagerTest.decide(manager, NetFilterManagerTest.event(10050, "ads.test", 443, "CONNECT")));
		assertTrue(db.findNetFilters("office").isEmpty());
	}

	/** The item the user picks in the context menu of the row at this position. */
	private static MenuItem contextMenuItem(int id, int position) {
		// No row view is given; the position and the id are both set to the row's position.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// Overriding getMenuInfo hands the fragment the row info, as a real context menu item
		// would.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private static AddFilterRuleActivity openForm(NetFilterActivity list) {
		// Each call takes the next recorded start; if none is queued, getComponent fails on null.
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AddFilterRuleActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AddFilterRuleActivity.class, started).setup().get();
	}

	private static void save(AddFilterRuleActivity form) {
		AddFilterRuleFragment fragment = (AddFilterRuleFragment) form.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ScreenSupport.clickMenuItem(form, menu -> fragment.onCreateOptionsMenu(menu, null), R.string.menu_save);
	}
}
