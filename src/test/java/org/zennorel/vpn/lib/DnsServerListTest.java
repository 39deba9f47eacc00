/*
 * Checks DnsServerList.nextActive, which steps through the list and returns only entries built
 * with a false first argument, in list order.
 */
package org.zennorel.vpn.lib;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;

public class DnsServerListTest {

    /** A local proxy chain entry that is switched off is never handed out as the next server. */
    @Test
    public void nextActiveSkipsInactiveServers() {
        DnsServer off = new DnsServer(false, "off", "org.example.off", false, 8001, 0, 1, 0);
        DnsServer browser = new DnsServer(true, "browser", "org.example.browser", false, 8002, 0, 2, 0);
        DnsServer offHigher = new DnsServer(false, "off2", "org.example.off2", false, 8003, 0, 3, 0);
        DnsServer mail = new DnsServer(true, "mail", "org.example.mail", false, 8004, 0, 4, 0);
        // List order is off, browser, offHigher, mail. An unlisted package gets the first active
        // entry, and the browser's package gets the next active entry after browser, passing over
        // offHigher.
        DnsServerList list = new DnsServerList(true, Arrays.asList(off, browser, offHigher, mail));
        assertSame(browser, list.nextActive("org.example.unlisted"));
        assertSame(mail, list.nextActive("org.example.browser"));
    }
}
