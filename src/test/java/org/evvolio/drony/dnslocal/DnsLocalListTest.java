/*
 * Drives the local DNS list screens under Robolectric and checks what they leave in DronyDatabase
 * and what ProxyManager then answers from it. Static helpers store a network with its DNS flags,
 * open an activity for a network id, build a fragment's options menu and click its items by title.
 * Another helper polls the main looper while background tasks finish. The tests cover the add
 * form, the per-network and common lists, hosts files downloaded plain or zipped from a local
 * HttpServer, editing and filtered deletion, stored download URLs, and tasks that end after their
 * screen is gone.
 */
package org.evvolio.drony.dnslocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.evvolio.drony.AddDnsLocalItemActivity;
import org.evvolio.drony.AddDnsLocalItemsDownloadActivity;
import org.evvolio.drony.AddDnsLocalItemsDownloadUrlActivity;
import org.evvolio.drony.DnsLocalListSettingsActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.listener.ProxyManager;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The local DNS list screens and the lookups ProxyManager answers from them. */
@RunWith(RobolectricTestRunner.class)
public class DnsLocalListTest {

    /** Stores a network with the given DNS flags, as the network settings screen leaves it. */
    static DronyDatabase network(String id, boolean cache, boolean localList, boolean commonList) {
        // Uses the app singleton, so the returned database is the one every screen in the test
        // reads and writes.
        DronyDatabase db = DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
        NetworkEntry ne = new NetworkEntry();
        ne.networkId = id;
        ne.networkName = id;
        ne.type = "wifi";
        ne.proxyType = "none";
        // The three flags are the cache, per-network list and common list switches; each
        // ProxyManager test turns on only the lists it queries.
        ne.dnsUseCache = cache;
        ne.dnsUseLocal = localList;
        ne.dnsUseLocalCommon = commonList;
        db.insertNetwork(ne);
        return db;
    }

    /** Builds the fragment's options menu and returns it; items are found by title. */
    static RoboMenu menu(Fragment fragment) {
        // The inflater argument is null; the fragment adds its items to this RoboMenu itself.
        RoboMenu menu = new RoboMenu(fragment.requireContext());
        fragment.onCreateOptionsMenu(menu, null);
        return menu;
    }

    static MenuItem item(RoboMenu menu, int titleRes) {
        // Titles are compared as text from the app's string resources. The first match wins, and a
        // missing title fails the test.
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void click(MenuItem item) {
        // A disabled item fails the test here instead of being clicked, so tests that expect a
        // disabled item check isEnabled themselves.
        assertTrue(item.getTitle() + " enabled", item.isEnabled());
        ((org.robolectric.fakes.RoboMenuItem) item).click();
    }

    static Fragment fragmentOf(AppCompatActivity activity) {
        // The screens used here host their fragment directly in android.R.id.content.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static <T extends AppCompatActivity> T open(Class<T> type, String networkId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // With a null id the intent carries no network extra at all.
        if (networkId != null) {
            intent.putExtra(DronyApplication.NETWORK_ID_KEY, networkId);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // setup runs the lifecycle up to resumed; idling the main looper then runs the work the
        // screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (tasks run on background threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20000 ms budget with 20 ms sleeps allows about 1000 checks before the timed-out
        // assertion fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers the results that background tasks post to the main thread, which the
            // condition usually waits on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void addInForm(String networkId, String hostname, String address) {
        AddDnsLocalItemActivity form = open(AddDnsLocalItemActivity.class, networkId);
        ((EditText) form.findViewById(R.id.add_dns_list_item_hostname_value)).setText(hostname);
        ((EditText) form.findViewById(R.id.add_dns_list_item_address_value)).setText(address);
        // Saving should finish the form, and the next assertion fails if the form stayed open.
        click(item(menu(fragmentOf(form)), R.string.menu_save));
        assertTrue(form.isFinishing());
    }

    @Test
    public void mappingAddedInFormIsListedAndAnsweredByProxyManager() {
        network("office", false, true, false);
        // Spaces and capitals are entered on purpose: the list below shows intranet.example.com,
        // trimmed and lowercased.
        addInForm("office", " Intranet.Example.COM ", "127.0.0.9");

        DnsLocalListSettingsActivity list = open(DnsLocalListSettingsActivity.class, "office");
        // The list fragment's adapter has one row per stored rule; getView builds a row without a
        // parent so its text views can be read.
        ListAdapter adapter = ((androidx.fragment.app.ListFragment) fragmentOf(list)).getListAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, null);
        assertEquals("intranet.example.com", ((TextView) row.findViewById(R.id.dns_local_list_item_hostname)).getText().toString());
        assertEquals("127.0.0.9", ((TextView) row.findViewById(R.id.dns_local_list_item_address)).getText().toString());

        // Built with the network id office and nulls elsewhere; resolveDns returns the stored
        // address, or null for an unknown name.
        ProxyManager pm = new ProxyManager(RuntimeEnvironment.getApplication(), null, "office", null);
        assertEquals("127.0.0.9", pm.resolveDns("intranet.example.com"));
        assertNull(pm.resolveDns("other.example.com"));
        pm.stopListeners();
    }

    @Test
    public void domainRuleAndCommonListAnswerWhenTheNetworkUsesThem() {
        network("home", false, true, true);
        // a leading dot makes a rule for the domain and its subdomains
        addInForm("home", ".corp.example", "127.0.0.10");
        // the list screen opened without a network edits the common list
        DnsLocalListSettingsActivity common = open(DnsLocalListSettingsActivity.class, null);
        click(item(menu(fragmentOf(common)), R.string.menu_add));
        // The common list's add action passes ALL as the network id, which addInForm then uses to
        // file the next rule.
        assertEquals("ALL", shadowOf(common).getNextStartedActivity().getStringExtra(DronyApplication.NETWORK_ID_KEY));
        addInForm("ALL", "printer.example", "127.0.0.11");

        ProxyManager pm = new ProxyManager(RuntimeEnvironment.getApplication(), null, "home", null);
        // wiki.corp.example is answered by the .corp.example rule. printer.example comes from the
        // common list because this network has dnsUseLocalCommon on.
        assertEquals("127.0.0.10", pm.resolveDns("wiki.corp.example"));
        assertEquals("127.0.0.11", pm.resolveDns("printer.example"));
        pm.stopListeners();
    }

    private static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entries are written in the map's iteration order; closing the stream finishes the
        // archive before its bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Opens the download screen in a window with the progress indicator that its tasks show. */
    private static ActivityController<AddDnsLocalItemsDownloadActivity> downloadScreen(String networkId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDnsLocalItemsDownloadActivity.class);
        intent.putExtra(DronyApplication.NETWORK_ID_KEY, networkId);
        ActivityController<AddDnsLocalItemsDownloadActivity> controller = Robolectric.buildActivity(AddDnsLocalItemsDownloadActivity.class, intent);
        // The progress feature is requested before setup sets the content view, since Android only
        // accepts requestFeature before that.
        controller.get().getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void downloadAndSave(AddDnsLocalItemsDownloadActivity screen, RoboMenu menu, String url) throws Exception {
        final TextView result = screen.findViewById(R.id.add_dns_list_item_result_value);
        ((EditText) screen.findViewById(R.id.add_dns_list_items_url_value)).setText(url);
        MenuItem save = item(menu, R.string.menu_save);
        MenuItem download = item(menu, R.string.download);
        click(download);
        // Waits for the parse result before saving; the save item stays disabled until a download
        // has been parsed.
        waitFor(() -> result.getText().toString().startsWith(screen.getString(R.string.downloaded_and_parsed)));
        click(save);
        // Mappings stored is matched as a literal prefix, and waiting for download to be enabled
        // again covers the end of the save task.
        waitFor(() -> result.getText().toString().startsWith("Mappings stored") && download.isEnabled());
        // the save has ended, and so has its progress indicator
        View progress = screen.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void hostsFileDownloadedPlainAndZippedIsSavedIntoTheList() throws Exception {
        DronyDatabase db = network("lab", false, true, false);
        // Of the five lines, the comment and the blank line yield nothing and the trailing #
        // tracker is dropped, which leaves the three mappings counted below.
        String hosts = "# blocklist\n127.0.0.1 localhost.test\n\n127.0.0.1\tads.example.com  # tracker\n127.0.0.7 printer.lan\n";
        Map<String, byte[]> files = new HashMap<>();
        files.put("/hosts.txt", hosts.getBytes(StandardCharsets.UTF_8));
        Map<String, String> zipped = new java.util.LinkedHashMap<>();
        // LinkedHashMap puts hosts before hosts.md5 in the archive; only the printer address
        // differs from the plain file.
        zipped.put("hosts", hosts.replace("127.0.0.7", "127.0.0.8"));
        zipped.put("hosts.md5", "0123456789abcdef");
        files.put("/hosts.zip", zip(zipped));
        // Loopback with port 0 lets the system pick a free port, which is read back below to build
        // the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404, and length -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // the URL is stored under a name first and picked on the download screen
            AddDnsLocalItemsDownloadUrlActivity urlForm = open(AddDnsLocalItemsDownloadUrlActivity.class, "lab");
            ((EditText) urlForm.findViewById(R.id.add_dns_list_items_url_name_value)).setText("lan list");
            ((EditText) urlForm.findViewById(R.id.add_dns_list_items_url_value_value)).setText(base + "/hosts.txt");
            click(item(menu(fragmentOf(urlForm)), R.string.menu_save));
            assertTrue(urlForm.isFinishing());

            AddDnsLocalItemsDownloadActivity screen = downloadScreen("lab").get();
            assertEquals(base + "/hosts.txt", ((EditText) screen.findViewById(R.id.add_dns_list_items_url_value)).getText().toString());
            RoboMenu menu = menu(fragmentOf(screen));
            // Save starts disabled because nothing has been downloaded yet.
            assertFalse(item(menu, R.string.menu_save).isEnabled());
            downloadAndSave(screen, menu, base + "/hosts.txt");
            List<DnsEntry> rules = db.findDnsLocalRules("lab", "");
            assertEquals(3, rules.size());
            assertEquals("ads.example.com", rules.get(0).name);
            assertEquals("0.0.0.0", rules.get(0).value);
            assertEquals("printer.lan", rules.get(2).name);
            assertEquals("127.0.0.7", rules.get(2).value);

            // the same list zipped, with one address changed: updated, not duplicated
            downloadAndSave(screen, menu, base + "/hosts.zip");
            rules = db.findDnsLocalRules("lab", "");
            assertEquals(3, rules.size());
            // Still three rules, now with the new address, so the printer.lan rule was updated in
            // place.
            assertEquals("127.0.0.8", rules.get(2).value);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aTruncatedArchiveIsAnErrorNotAPartialList() throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            hosts.append("127.0.0.").append(i).append(" host").append(i * 7919).append(".example\n");
        }
        byte[] whole = zip(Map.of("hosts", hosts.toString()));
        File archive = File.createTempFile("hosts", ".zip");
        // Only the first half of the archive bytes is written, so the end of the archive is
        // missing.
        Files.write(archive.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));
        try {
            // Reading the entry from the cut archive must throw IOException; returning normally
            // reaches fail.
            NetworkUtils.extractZipEntry(archive, "hosts");
            fail("a truncated archive was read as complete");
        } catch (IOException expected) {
            // the download reports the error
        } finally {
            archive.delete();
        }
    }

    @Test
    public void editFromTheListRenamesAndDeleteFilteredKeepsTheOtherRules() throws Exception {
        DronyDatabase db = network("shop", false, true, false);
        addInForm("shop", "a.example", "127.0.0.1");
        addInForm("shop", "b.example", "127.0.0.2");
        addInForm("shop", "c.test", "127.0.0.3");
        DnsLocalListSettingsActivity list = open(DnsLocalListSettingsActivity.class, "shop");
        androidx.fragment.app.ListFragment fragment = (androidx.fragment.app.ListFragment) fragmentOf(list);

        // the row's record, as the context menu reads it, opens the form in edit mode
        android.database.Cursor row = (android.database.Cursor) fragment.getListAdapter().getItem(0);
        // readDnsLocalRule turns the adapter's cursor row into a rule, and onEdit starts the form
        // with it; the started intent is then built into a real activity.
        list.onEdit(db.readDnsLocalRule(row));
        AddDnsLocalItemActivity form = Robolectric.buildActivity(AddDnsLocalItemActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        EditText hostname = form.findViewById(R.id.add_dns_list_item_hostname_value);
        assertEquals("a.example", hostname.getText().toString());
        hostname.setText("a2.example");
        click(item(menu(fragmentOf(form)), R.string.menu_save));
        // Renaming removes the old name rather than leaving a copy beside the new one, and the
        // address carries over.
        assertNull(db.findDnsLocalRuleByName("shop", "a.example"));
        assertEquals("127.0.0.1", db.findDnsLocalRuleByName("shop", "a2.example").value);

        ((EditText) list.findViewById(R.id.et_dns_settings_list_filter)).setText("example");
        // The filter matches a2.example and b.example but not c.test; waitFor covers the list
        // being refreshed asynchronously.
        waitFor(() -> fragment.getListAdapter().getCount() == 2);
        // Delete filtered removes only the two rows the filter shows.
        click(item(menu(fragment), R.string.menu_delete_filtered));
        waitFor(() -> db.findDnsLocalRules("shop", "").size() == 1);
        assertEquals("c.test", db.findDnsLocalRules("shop", "").get(0).name);
    }

    @Test
    public void deleteAllEndingAfterTheScreenWasRecreatedLeavesTheOldFragmentAlone() throws Exception {
        DronyDatabase db = network("bar", false, true, false);
        addInForm("bar", "a.example", "127.0.0.1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DnsLocalListSettingsActivity.class);
        intent.putExtra(DronyApplication.NETWORK_ID_KEY, "bar");
        ActivityController<DnsLocalListSettingsActivity> screen = Robolectric.buildActivity(DnsLocalListSettingsActivity.class, intent).setup();
        // the open transaction holds the delete back until the screen has been rotated
        db.beginTransaction();
        click(item(menu(fragmentOf(screen.get())), R.string.menu_delete_all));
        // recreate destroys the first activity and its fragment while the delete task is still
        // blocked.
        screen.recreate();
        // Committing releases the held-back delete, which then runs to its end after the rotation.
        db.endTransaction(true);
        waitFor(() -> db.findDnsLocalRules("bar", "").isEmpty());
        // the task's end reaches the first fragment, detached by the rotation
        Thread.sleep(200);
        // The test passes if delivering the task's end to the detached fragment throws nothing
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void storeUrl(String networkId, String name, String url) {
        AddDnsLocalItemsDownloadUrlActivity urlForm = open(AddDnsLocalItemsDownloadUrlActivity.class, networkId);
        ((EditText) urlForm.findViewById(R.id.add_dns_list_items_url_name_value)).setText(name);
        ((EditText) urlForm.findViewById(R.id.add_dns_list_items_url_value_value)).setText(url);
        click(item(menu(fragmentOf(urlForm)), R.string.menu_save));
    }

    @Test
    public void deletingStoredUrlsRebuildsTheSpinnerAndTheUrlField() throws Exception {
        network("pub", false, true, false);
        // URLs on port 9 are stored but never fetched; the test only selects and deletes them.
        storeUrl("pub", "a list", "http://127.0.0.1:9/a.txt");
        storeUrl("pub", "b list", "http://127.0.0.1:9/b.txt");
        AddDnsLocalItemsDownloadActivity screen = open(AddDnsLocalItemsDownloadActivity.class, "pub");
        Spinner urls = screen.findViewById(R.id.add_dns_list_items_urls_values);
        EditText url = screen.findViewById(R.id.add_dns_list_items_url_value);
        MenuItem delete = item(menu(fragmentOf(screen)), R.string.delete);
        // Selecting the second name fills the URL field with its address.
        urls.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:9/b.txt", url.getText().toString());

        click(delete);
        // After b list is deleted the spinner is rebuilt with one entry, which is selected, and
        // the URL field follows it.
        waitFor(() -> urls.getCount() == 1);
        assertEquals("a list", urls.getSelectedItem());
        assertEquals("http://127.0.0.1:9/a.txt", url.getText().toString());
        click(delete);
        waitFor(() -> urls.getCount() == 0);
        // With no stored URLs left the field is emptied.
        assertEquals("", url.getText().toString());
        // with nothing left to pick, delete does nothing
        click(delete);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep and idle give anything started by the third click time to post before the
        // toast is checked.
        assertEquals(screen.getString(R.string.deleted_stored_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheDownloadScreenWhileItDownloadsEndsTheTaskQuietly() throws Exception {
        network("dock", false, true, false);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler blocks on the latch, holding the download open until the screen has been
        // destroyed.
        server.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "127.0.0.1 a.example\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that no thread handles are collected here instead of ending the run; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool's completed count before the download lets the wait below see when the task has
        // ended.
        long ended = pool.getCompletedTaskCount();
        try {
            ActivityController<AddDnsLocalItemsDownloadActivity> screen = downloadScreen("dock");
            ((EditText) screen.get().findViewById(R.id.add_dns_list_items_url_value))
                    .setText("http://127.0.0.1:" + server.getAddress().getPort() + "/hosts.txt");
            click(item(menu(fragmentOf(screen.get())), R.string.download));
            // The screen goes through pause, stop and destroy while the request is still blocked.
            screen.pause().stop().destroy();
            // Only now does the server answer, so the task finishes after its screen is gone.
            release.countDown();
            waitFor(() -> pool.getCompletedTaskCount() > ended);
            Thread.sleep(200);
            // An empty list means that ending the task on a destroyed screen threw nothing
            // uncaught.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop(0);
        }
    }
}
