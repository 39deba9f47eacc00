/*
 * Edits and saves the Shadowsocks proxy settings stored for one network profile. onCreate reads
 * profileId from the arguments and looks up the network's name. onResume fills both spinners and,
 * when DronyDatabase holds ProxyOptions for the profile, copies them into the inputs. The Save
 * menu item reads the inputs back into the existing options or a new record, then writes them with
 * a delete followed by an insert. Spinner choices are stored as positions in
 * DronyApplication.BYPASS_MODES and CIPHER_METHODS, so the order of those lists fixes what a saved
 * number means.
 */
package org.evvolio.drony.shadowsocks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.ProxyOptions;
import org.evvolio.drony.database.DronyDatabase;

public class ShadowsocksSettingsFragment extends Fragment {
    private String profileId;
    /**
     * Set once in onCreate and shown in the header text on every populateViews.
     */
    private String networkName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.profileId = getArguments().getString(DronyApplication.NETWORK_ID_KEY, null);

        // The network's fields are read directly, so a profileId with no matching network throws
        // during onCreate.
        this.networkName = DronyDatabase.getInstance(getActivity()).findNetworkById(this.profileId).networkName;

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item;

        // Save settings
        item = menu.add(R.string.menu_save);
        item.setIcon(android.R.drawable.ic_menu_save);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem mi) {
                try {
                    DronyDatabase database = DronyDatabase.getInstance(getActivity());

                    boolean insert = false;
                    // A null result means nothing has been saved for this profile yet, so a new
                    // record with fresh ids and timestamps is built and inserted.
                    ProxyOptions options = database.findShadowsocks(profileId);
                    if (options == null) {
                        options = new ProxyOptions();
                        options.tsModified = System.currentTimeMillis();
                        options.tsCreated = System.currentTimeMillis();
                        options.uniqueId = UUID.randomUUID().toString();
                        options.networkId = profileId;

                        insert = true;
                    }

                    // Integer.valueOf throws NumberFormatException for empty or non-numeric text,
                    // for example "" or "80a". Every input is read before any database write, so
                    // such a failure shows the exception message and leaves the stored settings
                    // unchanged.
                    options.serverPort = Integer.valueOf(((EditText) getActivity().findViewById(R.id.editTextSeverPort)).getText().toString());
                    options.localPort = Integer.valueOf(((EditText) getActivity().findViewById(R.id.editTextLocalPort)).getText().toString());
                    options.serverAddress = ((EditText) getActivity().findViewById(R.id.editTextSeverAddress)).getText().toString();
                    options.password = ((EditText) getActivity().findViewById(R.id.editTextSeverPassword)).getText().toString();
                    options.logging = ((CheckBox) getActivity().findViewById(R.id.checkBoxLogging)).isChecked();
                    options.dnsServer = ((EditText) getActivity().findViewById(R.id.editTextSeverDns)).getText().toString();
                    // Both spinner fields store the selected position, not the text, matching the
                    // setSelection calls in populateViews.
                    options.routeType = ((Spinner) getActivity().findViewById(R.id.spinnerRouteTypeSelection)).getSelectedItemPosition();
                    options.cipher = ((Spinner) getActivity().findViewById(R.id.spinnerServerChipperSelection)).getSelectedItemPosition();

                    if (insert) {
                        database.insertShadowsocks(options);
                    } else {
                        // An existing record is replaced by deleting and reinserting the same
                        // object, so it keeps its uniqueId and creation time.
                        database.deleteShadowsocks(options);
                        database.insertShadowsocks(options);
                    }

                    Toast.makeText(getActivity(), R.string.data_saved, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    // Returning false reports the click as not handled after the error toast.
                    return false;
                }
                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shadowsocks_settings, container, false);

        DronyApplication.sendScreenView(this.getActivity().getBaseContext(), "ShadowsocksSettingsFragment");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Running this on every resume rebuilds the spinner adapters and resets the inputs to the
        // stored values, so unsaved edits are lost when the fragment resumes.
        populateViews();
    }

    /**
     * Fills the spinners and puts the saved values in the input controls
     */
    private void populateViews() {
        // Views are found through the activity, so this must run after the fragment's layout is
        // inflated and attached, which onResume guarantees.
        TextView tv = (TextView) getActivity().findViewById(R.id.textViewNetworkId);
        tv.setText(networkName);

        DronyDatabase database = DronyDatabase.getInstance(getActivity());
        ProxyOptions options = database.findShadowsocks(profileId);

        final Spinner bypassSpinner = ((Spinner) getActivity().findViewById(R.id.spinnerRouteTypeSelection));
        ArrayAdapter<String> bypassSpinnerAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        bypassSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bypassSpinnerAdapter.addAll(DronyApplication.BYPASS_MODES);
        bypassSpinner.setAdapter(bypassSpinnerAdapter);

        final Spinner serverChipper = ((Spinner) getActivity().findViewById(R.id.spinnerServerChipperSelection));
        ArrayAdapter<String> serverChipperAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, android.R.id.text1);
        serverChipperAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverChipperAdapter.addAll(DronyApplication.CIPHER_METHODS);
        serverChipper.setAdapter(serverChipperAdapter);

        // Without saved options, the inputs keep their layout defaults and both spinners start at
        // their first entry.
        if (options != null) {
            // load saved settings
            EditText seraddress = (EditText) getActivity().findViewById(R.id.editTextSeverAddress);
            EditText serport = (EditText) getActivity().findViewById(R.id.editTextSeverPort);
            EditText serpass = (EditText) getActivity().findViewById(R.id.editTextSeverPassword);
            EditText localport = (EditText) getActivity().findViewById(R.id.editTextLocalPort);
            EditText serverDns = (EditText) getActivity().findViewById(R.id.editTextSeverDns);
            CheckBox loggingCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBoxLogging);

            seraddress.setText(options.serverAddress);
            serport.setText(String.valueOf(options.serverPort));
            serpass.setText(options.password);
            // The stored cipher position is applied to the freshly filled adapter and must fall
            // within CIPHER_METHODS.
            serverChipper.setSelection(options.cipher);
            localport.setText(String.valueOf(options.localPort));
            // A record without a DNS server shows an empty field rather than the text "null".
            serverDns.setText(options.dnsServer != null ? options.dnsServer : "");
            bypassSpinner.setSelection(options.routeType);
            loggingCheckBox.setChecked(options.logging);
        }
    }
}
