/*
 * Checks that a Basic challenge with no realm is answered from the Basic entry stored for the same
 * proxy id with a null realm.
 */
package org.evvolio.drony.net.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialManagerTest {

    @Test
    public void basicChallengeWithoutRealmUsesTheStoredEntry() {
        CredentialManager credentials = new CredentialManager(RuntimeEnvironment.getApplication(), "net", "manual", null);
        credentials.addBasicEntry(new BasicEntry("proxy:3128", null, "user", "pw"));
        // Only Basic is offered as a scheme, so the result must be a Basic header built from the
        // stored user and password.
        assertEquals("Basic dXNlcjpwdw==", credentials.authorize("proxy:3128", new String[] { "Basic" }));
    }
}
