/*
 * Drives the proxy script screen for one network end to end. A local HTTP server serves the PAC
 * script, the activity opens with that network and script URL, and the tests press the fragment's
 * Load, Test and Save menu items through a MenuBuilder that the fragment fills itself. Each Test
 * run writes the script's answer for the typed URL into a result view, and Save is enabled only
 * after a run that returned an answer. A saved script is read back from the database by network
 * id.
 */
package org.evvolio.drony.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.evvolio.drony.AutoProxyScriptActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The proxy script editor: load a PAC script from a URL, test it, save it. */
@RunWith(RobolectricTestRunner.class)
public class ProxyScriptFragmentTest {
    static final String PAC = "function FindProxyForURL(url, host) {\n"
            + "  if (dnsDomainIs(host, '.intra.example')) return 'PROXY 127.0.0.1:3128';\n"
            + "  if (shExpMatch(url, 'http://direct.*')) return 'DIRECT';\n"
            + "  if (isInNet('10.1.2.3', '10.0.0.0', '255.0.0.0') && weekdayRange('SUN', 'SAT')) return 'SOCKS 127.0.0.1:1080';\n"
            + "  return 'DIRECT';\n}";

    private HttpServer server;
    private ActivityController<AutoProxyScriptActivity> screen;
    private AutoProxyScriptActivity activity;
    private MenuBuilder menu;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port; the actual port is read back through
        // getAddress when the script URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/proxy.pac", exchange -> {
            byte[] body = PAC.getBytes(StandardCharsets.UTF_8);
            // The declared length equals the exact body size, and the stream is closed after the
            // write, which completes the response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        NetworkEntry network = new NetworkEntry();
        network.networkId = "net-1";
        network.networkName = "Office";
        // The network row must exist before the activity starts, because the intent refers to it
        // by the id net-1 and Save writes the script under that id.
        DronyDatabase.getInstance(RuntimeEnvironment.getApplication()).insertNetwork(network);
        Intent intent = new Intent()
                .putExtra(DronyApplication.NETWORK_ID_KEY, "net-1")
                .putExtra(DronyApplication.NETWORK_SCRIPT_URL_KEY,
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac");
        screen = Robolectric.buildActivity(AutoProxyScriptActivity.class, intent).setup();
        activity = screen.get();
        ProxyScriptFragment fragment = (ProxyScriptFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The fragment fills this MenuBuilder directly, so performItemAction on it runs the
        // fragment's own item handling with no toolbar involved.
        menu = new MenuBuilder(activity);
        // The tests call onCreateOptionsMenu only once, in setUp, so a fragment that builds its
        // items only in this method provides them here.
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
    }

    @After
    public void tearDown() {
        // Stop delay 0 closes the server at once so the next test can bind a new one.
        server.stop(0);
    }

    /**
     * Looked up again by title on each call, so the returned item always shows the current enabled
     * state.
     */
    private MenuItem item(int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about thirty seconds, since loading runs over real HTTP and
        // scripts run in the background.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String test(String url) throws InterruptedException {
        TextView result = activity.findViewById(R.id.textViewResult);
        // The result is cleared first, so the wait below ends only on text written by this run and
        // not on text left by the previous one.
        result.setText("");
        ((EditText) activity.findViewById(R.id.editTextScriptTestUrl)).setText(url);
        menu.performItemAction(item(R.string.menu_test), 0);
        waitFor(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void loadsTestsAndSavesTheScript() throws Exception {
        EditText editor = activity.findViewById(R.id.script_content);
        menu.performItemAction(item(R.string.menu_load), 0);
        // Loading has finished only when the editor holds the served script and Test is enabled
        // again; Save stays off because the loaded script has not been tested yet.
        waitFor(() -> editor.getText().toString().equals(PAC) && item(R.string.menu_test).isEnabled());
        assertFalse(item(R.string.menu_save).isEnabled());

        assertEquals("PROXY 127.0.0.1:3128", test("http://www.intra.example/index.html"));
        assertEquals("DIRECT", test("http://direct.example.org/"));
        assertEquals("SOCKS 127.0.0.1:1080", test("http://other.example.org/"));
        // Save is enabled only now, after a test returned an answer.
        assertTrue(item(R.string.menu_save).isEnabled());

        menu.performItemAction(item(R.string.menu_save), 0);
        // Save writes the editor text under the network id, so reading net-1 gives back the served
        // script unchanged.
        assertEquals(PAC, DronyDatabase.getInstance(activity).findPsContent("net-1"));
    }

    @Test
    public void aScriptEditedAndSavedAfterATestIsTestedAsSaved() throws Exception {
        EditText editor = activity.findViewById(R.id.script_content);
        editor.setText("function FindProxyForURL(url, host) { return 'DIRECT'; }");
        // The first test runs the DIRECT script, so a later test that kept using this script would
        // still answer DIRECT.
        assertEquals("DIRECT", test("http://www.example.org/"));

        editor.setText("function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:3128'; }");
        menu.performItemAction(item(R.string.menu_save), 0);
        // The edited text is saved without being tested first; the answer shows that the next test
        // runs the new text.
        assertEquals("PROXY 127.0.0.1:3128", test("http://www.example.org/"));
    }

    @Test
    public void aScriptWithoutAnAnswerForTheUrlTurnsSaveOff() throws Exception {
        EditText editor = activity.findViewById(R.id.script_content);
        editor.setText("function FindProxyForURL(url, host) { return 'DIRECT'; }");
        test("http://www.example.org/");
        assertTrue(item(R.string.menu_save).isEnabled());

        editor.setText("function FindProxyForURL(url, host) { if (host == 'intra.example') return 'DIRECT'; }");
        // test() is not used here because it waits for non-empty result text; the wait below is
        // instead on the Test item being enabled.
        menu.performItemAction(item(R.string.menu_test), 0);
        waitFor(() -> item(R.string.menu_test).isEnabled());
        assertFalse(item(R.string.menu_save).isEnabled());
    }

    @Test
    public void typedScriptAndTestUrlStayWhenTheUserComesBack() {
        EditText editor = activity.findViewById(R.id.script_content);
        EditText testUrl = activity.findViewById(R.id.editTextScriptTestUrl);
        editor.setText("function FindProxyForURL(url, host) { return 'DIRECT'; }");
        testUrl.setText("http://intra.example/");
        // This runs the stop and restart path only, not a full recreate, so the same views are
        // checked again afterwards.
        screen.pause().stop().restart().resume();
        assertEquals("function FindProxyForURL(url, host) { return 'DIRECT'; }", editor.getText().toString());
        assertEquals("http://intra.example/", testUrl.getText().toString());
    }

    @Test
    public void aScriptErrorIsShownAndSaveStaysOff() throws Exception {
        ((EditText) activity.findViewById(R.id.script_content))
                .setText("function FindProxyForURL(url, host) { return noSuchFunction(host); }");
        String result = test("http://www.example.org/");
        // The result text is passed as the assertion message, so a failure shows what the run
        // wrote.
        assertTrue(result, result.startsWith("ERROR"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error parsing url"));
        // A script that throws leaves Save off even though an answer-producing test came earlier
        // in no way here, since no test succeeded.
        assertFalse(item(R.string.menu_save).isEnabled());
    }
}
