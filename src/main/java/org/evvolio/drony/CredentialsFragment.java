/*
 * Shows a form for proxy authentication details and hands what the user enters back to the hosting
 * activity. The activity must implement both CredentialsListener and CredentialsProvider: onAttach
 * casts it to each. onResume wires the OK and stop buttons, shows the proxy id, and fills the
 * fields and the auth-type spinner from the provider. submitCredentials later reads those same
 * widgets and passes their values to the listener. A new view is filled only once, so input the
 * user has typed survives later resumes.
 */
package org.evvolio.drony;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class CredentialsFragment extends Fragment {

    /**
     * Both fields point at the same hosting activity; onAttach sets them, and every other method
     * uses them without null checks.
     */
    private CredentialsListener credentialsListener;
    private CredentialsProvider credentialsProvider;

    public interface CredentialsListener {
        void onCredentialsSubmitted(boolean persist, String realmOrDomain,
                                    String username, String password, String workstationName, String authMode);
    }

    /**
     * Looks the widgets up through the activity rather than the fragment's root view, so it only
     * works once this fragment's layout is in the activity's hierarchy. Empty fields are passed on
     * as empty strings.
     */
    public void submitCredentials(View view) {
        Activity activity = this.getActivity();

        EditText editTextRealmOrDomain = activity.findViewById(R.id.editTextRealmOrDomain);
        EditText editTextWorkstationName = activity.findViewById(R.id.editTextWorkstationName);
        EditText editTextUsername = activity.findViewById(R.id.editTextUsername);
        EditText editTextPassword = activity.findViewById(R.id.editTextPassword);
        CheckBox checkBoxPersistCredentials = activity
                .findViewById(R.id.checkBoxPersistCredentials);
        Spinner spinnerAuthType = activity.findViewById(R.id.spinnerAuthType);

        String realmOrDomain = editTextRealmOrDomain.getText().toString();
        String workstationName = editTextWorkstationName.getText().toString();
        String username = editTextUsername.getText().toString();
        String password = editTextPassword.getText().toString();
        // The spinner's adapter holds Strings built in onResume, so the cast holds. If the
        // auth-type list was empty, nothing is selected and authMode is null.
        String authMode = (String) spinnerAuthType.getSelectedItem();

        // The listener's argument order is persist, realm, username, password, workstation,
        // authMode, which differs from the order the values are read above. The checkbox state is
        // passed even when preferences have hidden the checkbox.
        credentialsListener.onCredentialsSubmitted(
                checkBoxPersistCredentials.isChecked(),
                realmOrDomain,
                username,
                password, workstationName, authMode);
    }


    /**
     * Supplies the values shown on screen. It is queried on every resume, but its field values are
     * applied only when the view is new.
     */
    public interface CredentialsProvider {
        public String getRealmOrDomain();
        public String getWorkstationName();
        public String getUsername();
        public String getPassword();
        public String[] getAuthTypes();
        public String getProxyId();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * A single cast per interface: an activity lacking either one fails here with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            credentialsListener = (CredentialsListener) activity;
            credentialsProvider = (CredentialsProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCredentialsOk");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework.
        return inflater
                .inflate(R.layout.fragment_drony_credentials, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Listeners are set again on every resume, replacing the ones from the previous resume.
        super.onResume();

        Activity activity = this.getActivity();

        Button okButton = activity.findViewById(R.id.buttonCredentialsOk);
        okButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitCredentials(v);
            }
        });

        Button stopButton = activity
                .findViewById(R.id.buttonCredentialsStopProxy);
        stopButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment doesn't stop anything itself; it only broadcasts
                // DronyService.STOP_PROXY_ACTION from the activity.
                Intent intent = new Intent(DronyService.STOP_PROXY_ACTION);
                getActivity().sendBroadcast(intent);

            }
        });

        String proxyId = credentialsProvider.getProxyId();
        String[] authTypes = credentialsProvider.getAuthTypes();

        TextView textViewProxyId = activity.findViewById(R.id.textViewProxyId);
        textViewProxyId.setText(proxyId);

        Spinner spinnerAuthType = activity.findViewById(R.id.spinnerAuthType);
        // Only a new view is filled from the provider; on a later resume the fields keep what the
        // user has entered since.
        boolean newView = spinnerAuthType.getAdapter() == null;
        // Null entries are skipped and each entry is cut to at most 128 characters, so a
        // 200-character name shows its first 128. A null array gives an empty spinner.
        List<String> list = new ArrayList<String>();
        int length = 0;
        if (authTypes != null) {
            for (String authType : authTypes) {
                if (authType == null)
                    continue;
                length = authType.length() > 128 ? 128 : authType.length();
                list.add(authType.substring(0, length));

            }
        }
        // The adapter is built on every resume but installed only on a new view, so a later resume
        // keeps the first auth-type list and the user's selection.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (newView)
            spinnerAuthType.setAdapter(dataAdapter);

        EditText editTextRealmOrDomain = activity.findViewById(R.id.editTextRealmOrDomain);
        EditText editTextWorkstationName = activity.findViewById(R.id.editTextWorkstationName);
        EditText editTextUsername = activity.findViewById(R.id.editTextUsername);
        EditText editTextPassword = activity.findViewById(R.id.editTextPassword);

        // Read on every resume, but applied below only when the view is new.
        String realmOrDomain = credentialsProvider.getRealmOrDomain();
        String workstationName = credentialsProvider.getWorkstationName();
        String username = credentialsProvider.getUsername();
        String password = credentialsProvider.getPassword();
        if (newView) {
            editTextRealmOrDomain.setText(realmOrDomain);
            editTextWorkstationName.setText(workstationName);
            editTextUsername.setText(username);
            editTextPassword.setText(password);
        }

        // Enter in the password field submits like the OK button. Only ACTION_DOWN is handled, so
        // one key press sends one submission; returning true consumes the key.
        editTextPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            submitCredentials(v);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Two preferences control the persist checkbox: one decides whether it is shown, the other
        // its initial checked state. Both default to true when unset.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = getResources().getString(R.string.preferences_key_proxy_common_persistence_flag_on_credentials_screen);
        String defaultFlagValueKey = getResources().getString(R.string.preferences_key_proxy_common_persistence_flag_deafult_value);
        boolean showFlag = true;
        boolean defaultValue = true;

        if (key != null)
            showFlag = sharedPreferences.getBoolean(key, true);
        if (defaultFlagValueKey != null)
            defaultValue = sharedPreferences.getBoolean(defaultFlagValueKey, true);

        CheckBox checkBoxPersistCredentials = activity.findViewById(R.id.checkBoxPersistCredentials);
        if (showFlag)
            checkBoxPersistCredentials.setVisibility(View.VISIBLE);
        else
            checkBoxPersistCredentials.setVisibility(View.GONE);
        // The checked state is set only on a new view, so a choice the user made survives a
        // resume.
        if (newView)
            checkBoxPersistCredentials.setChecked(defaultValue);
    }

}
