/*
 * Collects upstream proxy credentials for CredentialManager through CredentialsFragment, which
 * gets its prefill values from the provider methods below. Those methods read the extras
 * CredentialManager put on the intent. The answer goes back through CredentialManager's static
 * pending fields. Clearing credentialsPending is the signal the waiting request watches, both on
 * submit and when the screen closes without an answer.
 */
package org.evvolio.drony;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.evvolio.drony.net.auth.CredentialManager;
import org.evvolio.drony.net.http.ChallengeParser;

/**
 * Asks the user for an upstream proxy's credentials on behalf of CredentialManager, whose request
 * thread waits until the answer is in the pending fields: on submit, or empty when the user
 * leaves.
 */
public class CredentialsActivity extends AppCompatActivity
        implements CredentialsFragment.CredentialsListener, CredentialsFragment.CredentialsProvider {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so it is added only on the
        // first creation.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CredentialsFragment()).commit();
    }

    @Override
    public void onCredentialsSubmitted(boolean persist, String realmOrDomain, String username, String password,
                                       String workstationName, String authMode) {
        // Every pending value is written before credentialsPending is cleared below. The waiting
        // thread resumes once the flag drops, so the reverse order could let it read stale or null
        // values.
        CredentialManager.pendingChallenge = authMode;
        CredentialManager.pendingRealm = realmOrDomain;
        CredentialManager.pendingWorkstation = workstationName;
        CredentialManager.pendingUsername = username;
        CredentialManager.pendingPassword = password;
        CredentialManager.rememberCredentials = persist;
        CredentialManager.credentialsPending = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // leaving without submitting lets the waiting request go on without credentials
        if (isFinishing())
            CredentialManager.credentialsPending = false;
        super.onDestroy();
    }

    /** The stored realm or domain, else the realm that the first challenge names. */
    @Override
    public String getRealmOrDomain() {
        // The stored realm wins. Otherwise the loop walks the challenges in order and stops at the
        // first one whose parsed parameters include a realm, skipping null entries. For example,
        // if the first challenge names no realm and the second does, the second's realm is
        // returned. With no stored realm and no challenges, the result is null.
        String realm = getIntent().getStringExtra(CredentialManager.extraRealmDomain);
        String[] challenges = getAuthTypes();
        for (int i = 0; realm == null && challenges != null && i < challenges.length; i++)
            realm = challenges[i] != null ? ChallengeParser.parse(challenges[i]).get("realm") : null;
        return realm;
    }

    @Override
    public String getWorkstationName() {
        // This and the getters below return null when CredentialManager did not put the extra.
        return getIntent().getStringExtra(CredentialManager.extraWorkstation);
    }

    @Override
    public String getUsername() {
        return getIntent().getStringExtra(CredentialManager.extraUsername);
    }

    @Override
    public String getPassword() {
        return getIntent().getStringExtra(CredentialManager.extraPassword);
    }

    @Override
    public String[] getAuthTypes() {
        return getIntent().getStringArrayExtra(CredentialManager.extraChallenges);
    }

    @Override
    public String getProxyId() {
        return getIntent().getStringExtra(CredentialManager.extraProxyId);
    }
}
