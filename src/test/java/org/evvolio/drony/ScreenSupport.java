/*
 * Test helpers shared by the screen tests: a database reset so each test's application gets its
 * own handle, a way to click an options-menu item by its title, and a wait that keeps the main
 * looper running until a condition holds. Tests call freshDatabase before creating rows. They use
 * waitUntil after any action whose result arrives from a background loader or task.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.evvolio.drony.database.DronyDatabase;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Test helpers: a database for this test's application, menu clicks, waiting for loaders and tasks. */
public final class ScreenSupport {

	private ScreenSupport() {
	}

	/** DronyDatabase keeps one handle per process, while each test's application has its own files. */
	public static DronyDatabase freshDatabase() throws Exception {
		// The static handle is private, so it is reached by reflection; clearing it before
		// getInstance forces a new handle bound to the current test's application instead of one
		// left over from an earlier test.
		Field instance = DronyDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Builds the options menu a fragment offers (onCreateOptionsMenu) and clicks the item with this title. */
	public static void clickMenuItem(Context context, Consumer<Menu> createMenu, int titleRes) {
		// The menu is filled by the caller's callback, usually the fragment's onCreateOptionsMenu,
		// so the items and their titles are exactly the ones the fragment builds.
		RoboMenu menu = new RoboMenu(context);
		createMenu.accept(menu);
		String title = context.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// getTitle returns a CharSequence, so contentEquals compares the text whatever its
			// type; only the first item with that title is clicked.
			if (title.contentEquals(item.getTitle())) {
				((RoboMenuItem) item).click();
				return;
			}
		}
		// Reached only when no item has the title, so a renamed or missing menu entry fails the
		// test at once.
		throw new AssertionError("no menu item " + title);
	}

	/** Runs the main looper while background loaders and tasks finish, until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms sleep, about five seconds plus idle time; the check runs
		// before each round, so a condition that already holds costs no sleep.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle after the loop lets callbacks posted during the final sleep run before the
		// condition is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}
