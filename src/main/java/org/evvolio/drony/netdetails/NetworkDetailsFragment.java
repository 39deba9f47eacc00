/*
 * Builds the settings screen for one network, identified by the netId argument. onCreate loads the
 * network and its manual proxy once, then adds rows in groups named by the network name plus a
 * section title: proxy type and start option, manual proxy fields, proxy script, filter, local
 * proxy chain, domain, DNS and shadowsocks. The on/off rows are anonymous ListItems that reread
 * the network by netId, flip one flag, save and repaint. Editors live in the sibling Pref classes,
 * and other rows open settings activities with netId as an extra. onActivityResult refreshes the
 * script URL row after those activities return.
 */
package org.evvolio.drony.netdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.AutoProxyScriptActivity;
import org.evvolio.drony.DnsCacheSettingsActivity;
import org.evvolio.drony.DnsCryptSettingsActivity;
import org.evvolio.drony.DnsLocalListSettingsActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.LocalProxiesActivity;
import org.evvolio.drony.NetFilterActivity;
import org.evvolio.drony.ProxyListActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.ShadowsocksSettingsActivity;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyEntry;

public class NetworkDetailsFragment extends BetterListFragment {

    /**
     * Key of the network shown here. It is set in onCreate before any row is built, and every row
     * and listener reads it to reload the network or the proxy from the database.
     */
    String netId;

    /**
     * Ignores requestCode and resultCode. Every activity started for a result from this screen
     * uses request code 0, and psUrl is reread in every case, so the row reflects whatever URL is
     * stored when control comes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final NetworkEntry net = DronyDatabase.getInstance(getContext()).findNetworkById(netId);
        if (net != null) {
            ListItem p_script = findItem(R.string.network_details_item_script_url_title);
            String scriptURL = net.psUrl;
            // A null URL leaves the row's previous value and summary as they were.
            if (scriptURL != null) {
                p_script.setValue(scriptURL);
                p_script.setSummary(scriptURL);
            }
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState, View view) {
        super.onCreate(savedInstanceState, view);

        // A missing argument falls back to a fixed id. If no network row has that id, the lookup
        // below returns null and the activity is closed.
        netId = getArguments().getString(DronyApplication.NETWORK_ID_KEY, null);
        if (netId == null) {
            netId = "NOT LISTED NETWORKS";
        }
        final DronyDatabase db = DronyDatabase.getInstance(getContext());
        final NetworkEntry network = db.findNetworkById(netId);
        // Every row below dereferences network, so the screen cannot be built without it. The
        // activity is finished and onCreate returns before any item is added.
        if (network == null) {
            Toast.makeText(getContext(), "Error parsing network info. Try to reinstall app", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // Null when no manual proxy has been saved yet. The proxy items then keep their default
        // summaries, and their listeners create a new ProxyEntry on the first save.
        ProxyEntry proxy = db.findManualProxy(netId);

        // The network name starts every group string passed to addItem below. For example, the
        // hostname through SSL rows all share the name, a dash and the manual proxy title.
        String cPrefDomain = network.networkName;

        // Kept as a local and handed to HostnamePref and PortPref, which update this row directly
        // when a save makes the network manual.
        final ListItem p_proxy_type = new ProxyTypePref(this, this, getString(R.string.proxy_type), getString(R.string.select_proxy_type), network, db);
        addItem(cPrefDomain, p_proxy_type);
        // Rows that open a dialog or an activity hide the checkbox. Only the on/off toggles show
        // one.
        p_proxy_type.setCheckboxVisible(false);

        // Toggle for startAllways. The instance initializer paints the row from the network loaded
        // above. Each click rereads the network, flips the flag, saves it and repaints from the
        // saved copy.
        ListItem startOption = new ListItem(this, getString(R.string.network_details_item_start_option), getString(R.string.system_proxy_port_equals_drony_port)) {
            {
                showState(network);
            }

            // Shared by the initializer and onClick. With startAllways on, the value becomes true
            // and the summary names the wifi trigger. With it off, the summary goes back to the
            // description text.
            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.startAllways) {
                    setValue(Boolean.valueOf(true));
                    setSummary(" " + NetworkDetailsFragment.this.getString(R.string.when_wifi_goes_on));
                } else {
                    setSummary(NetworkDetailsFragment.this.getString(R.string.system_proxy_port_equals_drony_port));
                }
            }

            @Override
            public void onClick(android.view.View view) {
                // The network is reloaded here so the flip works on the stored flag, not on the
                // copy captured when the screen was built.
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.startAllways = !upNetwork.startAllways;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        addItem(cPrefDomain, startOption);
        startOption.setCheckboxVisible(true);
        // The checkbox is set from the flag as loaded at build time.
        startOption.setChecked(network.startAllways);

        // Every manual proxy row goes in this group. The repeated assignments below recompute the
        // same string.
        String cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        // All manual proxy rows receive the same proxy loaded above, which may be null. Each of
        // their dialogs rereads the proxy from the database when it opens.
        final ListItem p_manual_hostname = new HostnamePref(this, this, getString(R.string.network_details_item_hostname_title), getString(R.string.enter_hostname_for_proxy), proxy, db, p_proxy_type);
        addItem(cPrefManual, p_manual_hostname);
        p_manual_hostname.setCheckboxVisible(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        final ListItem p_manual_port = new PortPref(this, this, getString(R.string.network_details_item_port_title), getString(R.string.enter_port_for_proxy), proxy, db, p_proxy_type);
        addItem(cPrefManual, p_manual_port);
        p_manual_port.setCheckboxVisible(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        ListItem p_username = new UsernamePref(this, this, getString(R.string.username), getString(R.string.enter_username_for_proxy), proxy, db);
        addItem(cPrefManual, p_username);
        p_username.setCheckboxVisible(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        ListItem p_password = new PasswordPref(this, this, getString(R.string.password), getString(R.string.enter_password_for_proxy), proxy, db);
        addItem(cPrefManual, p_password);
        p_password.setCheckboxVisible(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        ListItem p_domain = new ProxyDomainPref(this, this, getString(R.string.domain_or_realm_1), getString(R.string.enter_domain_or_realm_for_proxy), proxy, db);
        addItem(cPrefManual, p_domain);
        p_domain.setCheckboxVisible(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        ListItem p_workstation = new WorkstationPref(this, this, getString(R.string.workstation_device_name), getString(R.string.enter_workstation_device_network_name), proxy, db);
        addItem(cPrefManual, p_workstation);
        p_workstation.setCheckboxVisible(false);

        // Created before the handshake type row, because UpperProxyTypePref's constructor enables
        // or disables it, but added to the list after that row.
        ListItem p_ssl_check = new SslCheckPref(this, this, getString(R.string.proxy_type_https_certificate_check), getString(R.string.choose_proxy_ssl_cheking), proxy, db);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);
        // Receives the SSL row so that choosing a handshake type enables it only for type 1 and
        // disables it for every other type.
        ListItem p_upper_proxy_type = new UpperProxyTypePref(this, this, getString(R.string.proxy_type), getString(R.string.select_proxy_type), p_ssl_check, proxy, db);
        addItem(cPrefManual, p_upper_proxy_type);
        p_upper_proxy_type.setCheckboxVisible(false);


        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        addItem(cPrefManual, p_ssl_check);
        p_ssl_check.setCheckboxVisible(false);

        String cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        // Row for the proxy script URL. Its value, psUrl, is what ProxyTypeListener checks before
        // it allows the script type. A click opens AutoProxyScriptActivity with the network id,
        // the local domains value and the URL.
        ListItem p_script = new ListItem(this, getString(R.string.network_details_item_script_url_title), getString(R.string.edit_proxy_script)) {
            {
                initSummary();
            }

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), AutoProxyScriptActivity.class);
                ListItem p_domain = NetworkDetailsFragment.this.findItem(R.string.network_details_item_domain_name_title);
                ListItem p_script = NetworkDetailsFragment.this.findItem(R.string.network_details_item_script_url_title);
                // A null getValue() is passed on as a null extra, not as the text "null".
                String sDomain = p_domain.getValue() != null ? p_domain.getValue().toString() : null;
                String sScript = p_script.getValue() != null ? p_script.getValue().toString() : null;

                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                intent.putExtra(DronyApplication.NETWORK_DOMAIN_KEY, sDomain);
                intent.putExtra(DronyApplication.NETWORK_SCRIPT_URL_KEY, sScript);

                // Started for a result, so onActivityResult refreshes this row's URL when the
                // activity closes.
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }

            // Only a non-null psUrl is shown. Otherwise the row keeps its edit-script description.
            void initSummary() {
                NetworkEntry entry = network;
                if (entry == null) {
                    return;
                }
                String scriptURL = entry.psUrl;
                if (scriptURL != null) {
                    setValue(scriptURL);
                    setSummary(" " + scriptURL);
                }
            }
        };
        addItem(cPrefScript, p_script);
        p_script.setCheckboxVisible(false);


        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        // The script cache timeout and fetch interval rows show their network fields with an s
        // suffix and edit them through number dialogs.
        final ListItem image_url_cache_time = new ScriptCacheTimePref(this, this, getString(R.string.script_cache_timeout_1), getString(R.string.enter_script_result_cache), network, db);
        addItem(cPrefScript, image_url_cache_time);
        image_url_cache_time.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        final ListItem image_url_fetch_interval = new ScriptFetchIntervalPref(this, this, getString(R.string.script_fetch_interval), getString(R.string.enter_time_to_check_for_new_script), network, db);
        addItem(cPrefScript, image_url_fetch_interval);
        image_url_fetch_interval.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        // Certificate checking for the script source is a network field, psTypeHttpsTrustAll. It
        // is separate from the manual proxy's handTypeHttpsTrustAll, which p_ssl_check edits.
        final ListItem p_script_ssl_check = new ScriptSslCheckPref(this, this, getString(R.string.proxy_type_https_certificate_check), getString(R.string.choose_proxy_ssl_cheking), network, db);
        addItem(cPrefScript, p_script_ssl_check);
        p_script_ssl_check.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);


        // Opens ProxyListActivity for this network. Unlike the other launchers, it starts through
        // the context without asking for a result, so onActivityResult does not run when that
        // activity closes.
        ListItem p_script_proxies = new ListItem(this, getString(R.string.list_of_proxy_script_credentials), getString(R.string.edit_list_of_script_stored_proxies_credentials)) {
            {
                initSummary();
            }

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), ProxyListActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.getContext().startActivity(intent);
            }

            void initSummary() {
            }
        };
        addItem(cPrefScript, p_script_proxies);
        p_script_proxies.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.filter);

        final ListItem p_filter_default_val = new FilterDefaultPref(this, this, getString(R.string.filter_default_value), getString(R.string.select_filter_default_value), network, db);
        addItem(cPrefScript, p_filter_default_val);
        p_filter_default_val.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.filter);

        // Opens NetFilterActivity with the network id, the local domains value, the script URL
        // value and the stored script content.
        ListItem p_filter_rules = new ListItem(this, getString(R.string.preferences_title_filter_rules_network), getString(R.string.edit_filter_rules)) {
            {
                initSummary();
            }

            void initSummary() {
                if (network == null) {
                }
            }

            @Override
            public void onClick(android.view.View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), NetFilterActivity.class);
                ListItem p_domain = NetworkDetailsFragment.this.findItem(R.string.network_details_item_domain_name_title);
                ListItem p_script = NetworkDetailsFragment.this.findItem(R.string.network_details_item_script_url_title);
                String sDomain = p_domain.getValue() != null ? p_domain.getValue().toString() : null;
                String sScript = p_script.getValue() != null ? p_script.getValue().toString() : null;
                // The script content is fetched at click time, so the filter activity gets the
                // latest stored content rather than a value cached on this screen.
                String sContent = db.findPsContent(netId);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                intent.putExtra(DronyApplication.NETWORK_DOMAIN_KEY, sDomain);
                intent.putExtra(DronyApplication.NETWORK_SCRIPT_URL_KEY, sScript);
                intent.putExtra(DronyApplication.NETWORK_SCRIPT_CONTENT_KEY, sContent);
                // Started for a result like the script row. On return, only the script URL row is
                // refreshed.
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        addItem(cPrefScript, p_filter_rules);
        p_filter_rules.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.local_proxy_chain);

        ListItem p_local_proxy_chain = new ListItem(this, getString(R.string.preferences_title_local_proxy_network), getString(R.string.edit_local_proxy_chain)) {


            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), LocalProxiesActivity.class); // start activity
                intent.putExtra("net_id", netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        addItem(cPrefScript, p_local_proxy_chain);
        p_local_proxy_chain.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.local_proxy_chain);
        // Toggle for the local proxy chain. Its flag is read and written through
        // isLocalProxyEnabled and setLocalProxyEnabled rather than through a NetworkEntry field.
        ListItem proxy_service_enabled = new ListItem(this, getString(R.string.preferences_title_local_proxy_network), getString(R.string.enable_local_chain)) {
            {
                // The initializer and the checkbox set below each query the database, so both
                // reflect the stored flag at build time.
                showEnabled(db.isLocalProxyEnabled(netId));
            }

            @Override
            public void onClick(View view) {
                super.onClick(view);
                // Reads the stored flag at click time, then writes and shows its negation. For
                // example, a stored true becomes false and the summary becomes the disabled text.
                boolean enabled = db.isLocalProxyEnabled(netId);
                db.setLocalProxyEnabled(netId, !enabled);
                showEnabled(!enabled);
            }

            void showEnabled(boolean isEnabled) {
                if (isEnabled) {
                    setSummary(R.string.enabled);
                } else {
                    setSummary(R.string.disabled);
                }
            }
        };
        addItem(cPrefScript, proxy_service_enabled);
        proxy_service_enabled.setCheckboxVisible(true);
        proxy_service_enabled.setChecked(db.isLocalProxyEnabled(netId));

        cPrefScript = cPrefDomain + "-" + getString(R.string.domain);

        // Its value is read through findItem by the script and filter rows' click handlers and
        // sent on as the domain extra.
        ListItem p_local_domains = new LocalDomainsPref(this, this, getString(R.string.network_details_item_domain_name_title), getString(R.string.enter_domain_names_to_use_to_resolve_local_network), network, db);
        addItem(cPrefScript, p_local_domains);
        p_local_domains.setCheckboxVisible(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        // Toggle for dnsUseCache, built like the start option: reload by netId, flip, save,
        // repaint.
        ListItem p_dns_cache = new ListItem(this, getString(R.string.network_details_item_dns_cache_option), getString(R.string.network_details_item_dns_cache_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseCache) {
                    setValue(Boolean.valueOf(true));
                    setSummary(" " + NetworkDetailsFragment.this.getString(R.string.use_local_cache));
                } else {
                    setSummary(R.string.not_using_local_cache);
                }
            }

            @Override
            public void onClick(android.view.View view) {
                // Like the start option, the DNS toggles do not call super.onClick. They go
                // straight to the reload, flip and save.
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseCache = !upNetwork.dnsUseCache;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        addItem(cPrefScript, p_dns_cache);
        p_dns_cache.setCheckboxVisible(true);
        p_dns_cache.setChecked(network.dnsUseCache);


        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        // Opens DnsCacheSettingsActivity for this network. On return, onActivityResult refreshes
        // only the script URL row.
        ListItem p_dns_cache_edit = new ListItem(this, getString(R.string.network_details_item_dns_cache_edit_option), getString(R.string.network_details_item_dns_cache_edit_hint)) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), DnsCacheSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        addItem(cPrefScript, p_dns_cache_edit);
        p_dns_cache_edit.setCheckboxVisible(false);


        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        // Toggle for dnsUseDnscrypt, following the same reload, flip, save and repaint pattern.
        ListItem p_dns_dnscrypt = new ListItem(this, getString(R.string.network_details_item_dns_dnscrypt_option), getString(R.string.network_details_item_dns_dnscrypt_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseDnscrypt) {
                    setValue(Boolean.valueOf(true));
                    setSummary(" " + NetworkDetailsFragment.this.getString(R.string.use_dnscrypt_proxy));
                } else {
                    setSummary(R.string.not_using_dnscrypt_proxy);
                }
            }

            @Override
            public void onClick(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseDnscrypt = !upNetwork.dnsUseDnscrypt;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        addItem(cPrefScript, p_dns_dnscrypt);
        p_dns_dnscrypt.setCheckboxVisible(true);
        p_dns_dnscrypt.setChecked(network.dnsUseDnscrypt);

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        ListItem p_dns_dnscrypt_edit = new ListItem(this, getString(R.string.network_details_item_dns_dnscrypt_edit_option), getString(R.string.network_details_item_dns_dnscrypt_edit_hint)) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), DnsCryptSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        addItem(cPrefScript, p_dns_dnscrypt_edit);
        p_dns_dnscrypt_edit.setCheckboxVisible(false);

        // Toggle for dnsUseLocalCommon. It is created here, before the local entries toggle, so
        // that toggle's click handler can reference it, but it is added to the list after that
        // toggle.
        ListItem p_dns_local_list = new ListItem(this, getString(R.string.network_details_item_dns_local_option), getString(R.string.network_details_item_dns_local_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseLocalCommon) {
                    setValue(Boolean.valueOf(true));
                    setSummary(" " + NetworkDetailsFragment.this.getString(R.string.use_local_dns_common_list));
                } else {
                    setSummary(R.string.not_using_local_dns_common_list);
                }
            }

            @Override
            public void onClick(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseLocalCommon = !upNetwork.dnsUseLocalCommon;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };

        // Toggle for localDnsList. Each click also passes the new value to setEnabled() on the common
        // list item.
        ListItem p_dns_local_entries = new ListItem(this, getString(R.string.network_details_item_dns_local_option), getString(R.string.network_details_item_dns_local_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseLocal) {
                    setValue(Boolean.valueOf(true));
                    setSummary(R.string.use_local_dns_list);
                } else {
                    setSummary(R.string.not_using_local_dns_list);
                }
            }

            @Override
            public void onClick(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseLocal = !upNetwork.dnsUseLocal;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
                // keep the common list item in step with this switch
                p_dns_local_list.setEnabled(upNetwork.dnsUseLocal);
            }
        };

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);
        addItem(cPrefScript, p_dns_local_entries);
        p_dns_local_entries.setCheckboxVisible(true);

        addItem(cPrefScript, p_dns_local_list);
        p_dns_local_list.setCheckboxVisible(true);

        // Checkbox states are set only after both rows are added. The common list row is then
        // enabled only when the local list toggle is checked.
        p_dns_local_entries.setChecked(network.dnsUseLocal);
        p_dns_local_list.setChecked(network.dnsUseLocalCommon);
        p_dns_local_list.setEnabled(p_dns_local_entries.isChecked());

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        ListItem p_dns_local_entries_edit = new ListItem(this, getString(R.string.network_details_item_dns_local_edit_option), getString(R.string.network_details_item_dns_local_edit_hint)) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), DnsLocalListSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        addItem(cPrefScript, p_dns_local_entries_edit);
        p_dns_local_entries_edit.setCheckboxVisible(false);

        // Enabled explicitly once the dependent rows are wired. The common list row keeps the
        // state set just above, since nothing below changes it.
        p_dns_local_entries.setEnabled(true);
        p_dns_local_entries_edit.setEnabled(true);

        cPrefScript = cPrefDomain + "-" + getString(R.string.shadowsocks);


        // Toggle for shadowsocksUse, using the same reload, flip, save and repaint pattern as the
        // DNS toggles.
        ListItem p_shadowsocks_dnscrypt = new ListItem(this, getString(R.string.network_details_item_shadowsocks_option), getString(R.string.network_details_item_shadowsocks_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.shadowsocksUse) {
                    setValue(Boolean.valueOf(true));
                    setSummary(" " + NetworkDetailsFragment.this.getString(R.string.use_shadowsocks_tunnel));
                } else {
                    setSummary(R.string.not_using_shadowsocks_tunnel);
                }
            }

            @Override
            public void onClick(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.shadowsocksUse = !upNetwork.shadowsocksUse;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        addItem(cPrefScript, p_shadowsocks_dnscrypt);
        p_shadowsocks_dnscrypt.setCheckboxVisible(true);
        p_shadowsocks_dnscrypt.setChecked(network.shadowsocksUse);

        cPrefScript = cPrefDomain + "-" + getString(R.string.shadowsocks);

        ListItem p_shadowsocks_dnscrypt_edit = new ListItem(this, getString(R.string.network_details_item_shadowsocks_edit_option), getString(R.string.network_details_item_shadowsocks_edit_hint)) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), ShadowsocksSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        addItem(cPrefScript, p_shadowsocks_dnscrypt_edit);
        p_shadowsocks_dnscrypt_edit.setCheckboxVisible(false);

        // Like the DNS editor rows, the shadowsocks editor is enabled whatever the toggle's state.
        p_shadowsocks_dnscrypt_edit.setEnabled(true);
    }

    /**
     * Layout resource handed to BetterListFragment for this list.
     */
    @Override
    protected int getListFragmentResource() {
        return R.layout.fragment_network_details_listview;
    }

}
