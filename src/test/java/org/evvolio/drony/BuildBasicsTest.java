/*
 * Checks that the crypto helper round-trips a string under one key, and that the native library
 * reports the ABI matching the JVM's architecture.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import org.evvolio.drony.crypto.LicenseChecker;
import org.junit.Test;
import org.zennorel.vpn.lib.SystemUtils;

/** The crypto helper and the project's own JNI libraries, as built by the pom. */
public class BuildBasicsTest {

    @Test
    public void encryptDecryptRoundTrip() throws Exception {
        String secret = LicenseChecker.encrypt("network-key", "p@ss word");
        assertNotEquals("p@ss word", secret);
        assertEquals("p@ss word", LicenseChecker.decrypt("network-key", secret));
    }

    @Test
    public void nativeAbiMatchesThisMachine() {
        String arch = System.getProperty("os.arch");
        // Any architecture name without aarch64, for example amd64, is expected to report x86_64.
        String expected = arch.contains("aarch64") ? "arm64-v8a" : "x86_64";
        assertEquals(expected, SystemUtils.getAbi());
    }
}
