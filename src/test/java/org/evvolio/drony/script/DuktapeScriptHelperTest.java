/*
 * Runs small PAC scripts through DuktapeScriptHelper to check the native helpers a script can
 * call, and the age check on a helper. run wraps a body in FindProxyForURL and asks for the proxy
 * of a fixed example.org URL, passing null as the second argument.
 */
package org.evvolio.drony.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.evvolio.drony.net.auth.PacUrl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PAC engine: native helpers as the script sees them, and script expiry. */
@RunWith(RobolectricTestRunner.class)
public class DuktapeScriptHelperTest {

    private static String run(String body) {
        DuktapeScriptHelper helper = new DuktapeScriptHelper(
                "function FindProxyForURL(url, host) { " + body + " }", -1L);
        return helper.getProxyFromUrl(new PacUrl("http://www.example.org/"), null);
    }

    @Test
    public void sortIpAddressListSortsWhatDnsResolveExGives() {
        // The input has spaces and a trailing separator. The result is sorted ascending and joined
        // by ';' with no spaces or empty entries.
        assertEquals("10.0.0.1;10.0.0.9;10.0.1.0",
                run("return sortIpAddressList('10.0.1.0; 10.0.0.9; 10.0.0.1; ');"));
    }

    @Test
    public void isInNetExTellsWhetherTheAddressLiesInThePrefix() {
        assertEquals("true false true",
                run("return isInNetEx('10.1.2.3', '10.0.0.0/8') + ' ' + isInNetEx('11.1.2.3', '10.0.0.0/8')"
                        + " + ' ' + isInNetEx('fe80::1', 'fe80::/10');"));
    }

    @Test
    public void helpersSeeTheHostAndTheCallingApp() {
        assertEquals("www.example.org external 2",
                run("return host + ' ' + appName + ' ' + dnsDomainLevels(host);"));
        // A script that returns a number instead of a string gives a result starting with ERROR
        // rather than throwing.
        assertTrue(run("return 42;").startsWith("ERROR"));
    }

    @Test
    public void aScriptExpiresAfterItsAge() {
        // Created 10 s ago, the helper is valid for a maximum age of 60 s but not 5 s. A maximum
        // age of 0 leaves it valid.
        DuktapeScriptHelper helper = new DuktapeScriptHelper("", System.currentTimeMillis() - 10_000);
        assertTrue(helper.isValid(60_000));
        assertFalse(helper.isValid(5_000));
        assertTrue(helper.isValid(0));
    }
}
