package org.evvolio.drony.netdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.koushikdutta.widgets.a;
import com.koushikdutta.widgets.b_2;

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

/**
 * Settings screen for one network. Every item reads and writes through DronyDatabase, keyed by
 * netId. Items are grouped under keys built from the network name plus a section string.
 */
public class NetworkDetailsFragment extends a {

    /**
     * Set in the setup method before any item exists. Every click handler and dialog listener
     * re-reads the network or manual proxy through this id instead of using the objects captured
     * at build time.
     */
    String netId;

    /**
     * Runs when any child activity started with startActivityForResult returns. The request code,
     * result code and data are all ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the network again because the child activity may have changed its stored script
        // URL.
        final NetworkEntry net = DronyDatabase.getInstance(getContext()).findNetworkById(netId);
        if (net != null) {
            // Uses the same title resource as the script item built in the setup method.
            b_2 p_script = a(R.string.network_details_item_script_url_title);
            String scriptURL = net.psUrl;
            // A null script URL leaves the script item as it was.
            if (scriptURL != null) {
                p_script.a((Object) scriptURL);
                p_script.a(scriptURL);
            }
        }
    }


    /**
     * Builds every item in display order. Each item is created, added under its group key, then
     * configured.
     */
    @Override
    protected void a(final Bundle savedInstanceState, View view) {
        super.a(savedInstanceState, view);

        // Without an id argument the screen edits the entry stored under the fixed id "NOT LISTED
        // NETWORKS".
        netId = getArguments().getString(DronyApplication.NETWORK_ID_KEY, null);
        if (netId == null) {
            netId = "NOT LISTED NETWORKS";
        }
        final DronyDatabase db = DronyDatabase.getInstance(getContext());
        final NetworkEntry network = db.findNetworkById(netId);
        // With no stored row the activity closes. The return keeps the rest of setup from
        // dereferencing a null network.
        if (network == null) {
            Toast.makeText(getContext(), "Error parsing network info. Try to reinstall app", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // Null when no manual proxy has been saved yet. The proxy items then keep their default
        // summaries, and their listeners create a new ProxyEntry on the first save.
        ProxyEntry proxy = db.findManualProxy(netId);

        // The network name prefixes every group key. For example, the name "Home" gives keys such
        // as "Home-" followed by the manual proxy string.
        String cPrefDomain = network.networkName;

        // The hostname and port items receive this item so they can show "manual" on it after they
        // switch the proxy type.
        final b_2 p_proxy_type = new ProxyTypePref(this, this, getString(R.string.proxy_type), getString(R.string.select_proxy_type), network, db);
        a(cPrefDomain, p_proxy_type);
        p_proxy_type.a(false);

        // Toggle for startOnWifi. The anonymous initializer shows the state of the network row
        // loaded above.
        b_2 startOption = new b_2(this, getString(R.string.network_details_item_start_option), getString(R.string.system_proxy_port_equals_drony_port)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.startAllways) {
                    a(Boolean.valueOf(true));
                    a(" " + NetworkDetailsFragment.this.getString(R.string.when_wifi_goes_on));
                } else {
                    a(NetworkDetailsFragment.this.getString(R.string.system_proxy_port_equals_drony_port));
                }
            }

            @Override
            public void a(android.view.View view) {
                // Reads a fresh row on each click, so repeated clicks flip the stored value and
                // not the copy captured at setup.
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.startAllways = !upNetwork.startAllways;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        a(cPrefDomain, startOption);
        startOption.a(true);
        startOption.b(network.startAllways);

        String cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        final b_2 p_manual_hostname = new HostnamePref(this, this, getString(R.string.network_details_item_hostname_title), getString(R.string.enter_hostname_for_proxy), proxy, db, p_proxy_type);
        a(cPrefManual, p_manual_hostname);
        p_manual_hostname.a(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        final b_2 p_manual_port = new PortPref(this, this, getString(R.string.network_details_item_port_title), getString(R.string.enter_port_for_proxy), proxy, db, p_proxy_type);
        a(cPrefManual, p_manual_port);
        p_manual_port.a(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        b_2 p_username = new UsernamePref(this, this, getString(R.string.username), getString(R.string.enter_username_for_proxy), proxy, db);
        a(cPrefManual, p_username);
        p_username.a(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        b_2 p_password = new PasswordPref(this, this, getString(R.string.password), getString(R.string.enter_password_for_proxy), proxy, db);
        a(cPrefManual, p_password);
        p_password.a(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        b_2 p_domain = new ProxyDomainPref(this, this, getString(R.string.domain_or_realm_1), getString(R.string.enter_domain_or_realm_for_proxy), proxy, db);
        a(cPrefManual, p_domain);
        p_domain.a(false);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        b_2 p_workstation = new WorkstationPref(this, this, getString(R.string.workstation_device_name), getString(R.string.enter_workstation_device_network_name), proxy, db);
        a(cPrefManual, p_workstation);
        p_workstation.a(false);

        // Created before the upper proxy type item because that item's constructor already calls
        // into it. It is added to the screen only after the upper proxy type item.
        b_2 p_ssl_check = new SslCheckPref(this, this, getString(R.string.proxy_type_https_certificate_check), getString(R.string.choose_proxy_ssl_cheking), proxy, db);

        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);
        b_2 p_upper_proxy_type = new UpperProxyTypePref(this, this, getString(R.string.proxy_type), getString(R.string.select_proxy_type), p_ssl_check, proxy, db);
        a(cPrefManual, p_upper_proxy_type);
        p_upper_proxy_type.a(false);


        cPrefManual = cPrefDomain + "-" + getString(R.string.manual_proxy);

        a(cPrefManual, p_ssl_check);
        p_ssl_check.a(false);

        String cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        // Opens AutoProxyScriptActivity with the current domain and script values. Its return is
        // handled in onActivityResult, which refreshes this item.
        b_2 p_script = new b_2(this, getString(R.string.network_details_item_script_url_title), getString(R.string.edit_proxy_script)) {
            {
                initSummary();
            }

            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), AutoProxyScriptActivity.class);
                // Both lookups happen at click time, after every item has been added. The domain
                // title is the one used by p_local_domains.
                b_2 p_domain = NetworkDetailsFragment.this.a(R.string.network_details_item_domain_name_title);
                b_2 p_script = NetworkDetailsFragment.this.a(R.string.network_details_item_script_url_title);
                // A null d() value is passed on as a null extra, not as the text "null".
                String sDomain = p_domain.d() != null ? p_domain.d().toString() : null;
                String sScript = p_script.d() != null ? p_script.d().toString() : null;

                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                intent.putExtra(DronyApplication.NETWORK_DOMAIN_KEY, sDomain);
                intent.putExtra(DronyApplication.NETWORK_SCRIPT_URL_KEY, sScript);

                // Every child activity started for a result uses request code 0, so
                // onActivityResult cannot tell them apart.
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }

            void initSummary() {
                NetworkEntry entry = network;
                if (entry == null) {
                    return;
                }
                String scriptURL = entry.psUrl;
                if (scriptURL != null) {
                    a((Object) scriptURL);
                    a(" " + scriptURL);
                }
            }
        };
        a(cPrefScript, p_script);
        p_script.a(false);


        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        final b_2 image_url_cache_time = new ScriptCacheTimePref(this, this, getString(R.string.script_cache_timeout_1), getString(R.string.enter_script_result_cache), network, db);
        a(cPrefScript, image_url_cache_time);
        image_url_cache_time.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        final b_2 image_url_fetch_interval = new ScriptFetchIntervalPref(this, this, getString(R.string.script_fetch_interval), getString(R.string.enter_time_to_check_for_new_script), network, db);
        a(cPrefScript, image_url_fetch_interval);
        image_url_fetch_interval.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);

        final b_2 p_script_ssl_check = new ScriptSslCheckPref(this, this, getString(R.string.proxy_type_https_certificate_check), getString(R.string.choose_proxy_ssl_cheking), network, db);
        a(cPrefScript, p_script_ssl_check);
        p_script_ssl_check.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.script_proxy);


        // Opens ProxyListActivity with plain startActivity. Its return therefore never reaches
        // onActivityResult and refreshes nothing here.
        b_2 p_script_proxies = new b_2(this, getString(R.string.list_of_proxy_script_credentials), getString(R.string.edit_list_of_script_stored_proxies_credentials)) {
            {
                initSummary();
            }

            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), ProxyListActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.getContext().startActivity(intent);
            }

            void initSummary() {
            }
        };
        a(cPrefScript, p_script_proxies);
        p_script_proxies.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.filter);

        final b_2 p_filter_default_val = new FilterDefaultPref(this, this, getString(R.string.filter_default_value), getString(R.string.select_filter_default_value), network, db);
        a(cPrefScript, p_filter_default_val);
        p_filter_default_val.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.filter);

        b_2 p_filter_rules = new b_2(this, getString(R.string.preferences_title_filter_rules_network), getString(R.string.edit_filter_rules)) {
            {
                initSummary();
            }

            void initSummary() {
                if (network == null) {
                }
            }

            @Override
            public void a(android.view.View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), NetFilterActivity.class);
                b_2 p_domain = NetworkDetailsFragment.this.a(R.string.network_details_item_domain_name_title);
                b_2 p_script = NetworkDetailsFragment.this.a(R.string.network_details_item_script_url_title);
                String sDomain = p_domain.d() != null ? p_domain.d().toString() : null;
                String sScript = p_script.d() != null ? p_script.d().toString() : null;
                // Read at click time, so the child activity gets the value currently stored for
                // this network.
                String sContent = db.findPsContent(netId);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                intent.putExtra(DronyApplication.NETWORK_DOMAIN_KEY, sDomain);
                intent.putExtra(DronyApplication.NETWORK_SCRIPT_URL_KEY, sScript);
                intent.putExtra(DronyApplication.NETWORK_SCRIPT_CONTENT_KEY, sContent);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        a(cPrefScript, p_filter_rules);
        p_filter_rules.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.local_proxy_chain);

        b_2 p_local_proxy_chain = new b_2(this, getString(R.string.preferences_title_local_proxy_network), getString(R.string.edit_local_proxy_chain)) {


            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), LocalProxiesActivity.class); // start activity
                // LocalProxiesActivity receives the id under the literal key "net_id", not under
                // NETWORK_ID_KEY.
                intent.putExtra("net_id", netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        a(cPrefScript, p_local_proxy_chain);
        p_local_proxy_chain.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.local_proxy_chain);
        // Enable flag for the local proxy chain. Each click reads the stored flag, writes its
        // negation and shows the new value.
        b_2 proxy_service_enabled = new b_2(this, getString(R.string.preferences_title_local_proxy_network), getString(R.string.enable_local_chain)) {
            {
                showEnabled(db.isLocalProxyEnabled(netId));
            }

            @Override
            public void a(View view) {
                super.a(view);
                boolean enabled = db.isLocalProxyEnabled(netId);
                db.setLocalProxyEnabled(netId, !enabled);
                showEnabled(!enabled);
            }

            void showEnabled(boolean isEnabled) {
                if (isEnabled) {
                    a(R.string.enabled);
                } else {
                    a(R.string.disabled);
                }
            }
        };
        a(cPrefScript, proxy_service_enabled);
        proxy_service_enabled.a(true);
        proxy_service_enabled.b(db.isLocalProxyEnabled(netId));

        cPrefScript = cPrefDomain + "-" + getString(R.string.domain);

        // Free-text list of local domain names stored on the network row.
        b_2 p_local_domains = new LocalDomainsPref(this, this, getString(R.string.network_details_item_domain_name_title), getString(R.string.enter_domain_names_to_use_to_resolve_local_network), network, db);
        a(cPrefScript, p_local_domains);
        p_local_domains.a(false);

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        // Toggle for dnsCache. It follows the same pattern as the start option: fresh read, flip,
        // save, redraw.
        b_2 p_dns_cache = new b_2(this, getString(R.string.network_details_item_dns_cache_option), getString(R.string.network_details_item_dns_cache_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseCache) {
                    a(Boolean.valueOf(true));
                    a(" " + NetworkDetailsFragment.this.getString(R.string.use_local_cache));
                } else {
                    a(R.string.not_using_local_cache);
                }
            }

            @Override
            public void a(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseCache = !upNetwork.dnsUseCache;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        a(cPrefScript, p_dns_cache);
        p_dns_cache.a(true);
        p_dns_cache.b(network.dnsUseCache);


        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        b_2 p_dns_cache_edit = new b_2(this, getString(R.string.network_details_item_dns_cache_edit_option), getString(R.string.network_details_item_dns_cache_edit_hint)) {

            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), DnsCacheSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        a(cPrefScript, p_dns_cache_edit);
        p_dns_cache_edit.a(false);


        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        // Toggle for dnsCrypt. The separate edit item below opens DnsCryptSettingsActivity for the
        // details.
        b_2 p_dns_dnscrypt = new b_2(this, getString(R.string.network_details_item_dns_dnscrypt_option), getString(R.string.network_details_item_dns_dnscrypt_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseDnscrypt) {
                    a(Boolean.valueOf(true));
                    a(" " + NetworkDetailsFragment.this.getString(R.string.use_dnscrypt_proxy));
                } else {
                    a(R.string.not_using_dnscrypt_proxy);
                }
            }

            @Override
            public void a(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseDnscrypt = !upNetwork.dnsUseDnscrypt;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        a(cPrefScript, p_dns_dnscrypt);
        p_dns_dnscrypt.a(true);
        p_dns_dnscrypt.b(network.dnsUseDnscrypt);

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        b_2 p_dns_dnscrypt_edit = new b_2(this, getString(R.string.network_details_item_dns_dnscrypt_edit_option), getString(R.string.network_details_item_dns_dnscrypt_edit_hint)) {

            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), DnsCryptSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        a(cPrefScript, p_dns_dnscrypt_edit);
        p_dns_dnscrypt_edit.a(false);

        // Built before the entries item because that item's click handler refers to
        // p_dns_local_list. It is still added to the screen after the entries item.
        b_2 p_dns_local_list = new b_2(this, getString(R.string.network_details_item_dns_local_option), getString(R.string.network_details_item_dns_local_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseLocalCommon) {
                    a(Boolean.valueOf(true));
                    a(" " + NetworkDetailsFragment.this.getString(R.string.use_local_dns_common_list));
                } else {
                    a(R.string.not_using_local_dns_common_list);
                }
            }

            @Override
            public void a(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseLocalCommon = !upNetwork.dnsUseLocalCommon;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };

        // Toggle for localDnsList. Each click also passes the new value to c() on the common list
        // item.
        b_2 p_dns_local_entries = new b_2(this, getString(R.string.network_details_item_dns_local_option), getString(R.string.network_details_item_dns_local_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.dnsUseLocal) {
                    a(Boolean.valueOf(true));
                    a(R.string.use_local_dns_list);
                } else {
                    a(R.string.not_using_local_dns_list);
                }
            }

            @Override
            public void a(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.dnsUseLocal = !upNetwork.dnsUseLocal;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
                // keep the common list item in step with this switch
                p_dns_local_list.c(upNetwork.dnsUseLocal);
            }
        };

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);
        // Added before the common list item, so it is shown first even though it was created
        // second.
        a(cPrefScript, p_dns_local_entries);
        p_dns_local_entries.a(true);

        a(cPrefScript, p_dns_local_list);
        p_dns_local_list.a(true);

        // Applied only after both items are added. The last call gives the common list item, at
        // start, the same link the click handler keeps later.
        p_dns_local_entries.b(network.dnsUseLocal);
        p_dns_local_list.b(network.dnsUseLocalCommon);
        p_dns_local_list.c(p_dns_local_entries.a());

        cPrefScript = cPrefDomain + "-" + getString(R.string.dns);

        b_2 p_dns_local_entries_edit = new b_2(this, getString(R.string.network_details_item_dns_local_edit_option), getString(R.string.network_details_item_dns_local_edit_hint)) {

            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), DnsLocalListSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        a(cPrefScript, p_dns_local_entries_edit);
        p_dns_local_entries_edit.a(false);

        p_dns_local_entries.c(true);
        p_dns_local_entries_edit.c(true);

        cPrefScript = cPrefDomain + "-" + getString(R.string.shadowsocks);


        // Toggle for the shadowsocks flag. The edit item below opens ShadowsocksSettingsActivity.
        b_2 p_shadowsocks_dnscrypt = new b_2(this, getString(R.string.network_details_item_shadowsocks_option), getString(R.string.network_details_item_shadowsocks_hint)) {
            {
                showState(network);
            }

            void showState(NetworkEntry network) {
                if (network == null) {
                    return;
                }
                if (network.shadowsocksUse) {
                    a(Boolean.valueOf(true));
                    a(" " + NetworkDetailsFragment.this.getString(R.string.use_shadowsocks_tunnel));
                } else {
                    a(R.string.not_using_shadowsocks_tunnel);
                }
            }

            @Override
            public void a(android.view.View view) {
                NetworkEntry upNetwork = db.findNetworkById(netId);
                upNetwork.shadowsocksUse = !upNetwork.shadowsocksUse;
                db.updateNetwork(upNetwork);
                showState(upNetwork);
            }
        };
        a(cPrefScript, p_shadowsocks_dnscrypt);
        p_shadowsocks_dnscrypt.a(true);
        p_shadowsocks_dnscrypt.b(network.shadowsocksUse);

        cPrefScript = cPrefDomain + "-" + getString(R.string.shadowsocks);

        b_2 p_shadowsocks_dnscrypt_edit = new b_2(this, getString(R.string.network_details_item_shadowsocks_edit_option), getString(R.string.network_details_item_shadowsocks_edit_hint)) {

            @Override
            public void a(View view) {
                super.a(view);
                Intent intent = new Intent(NetworkDetailsFragment.this.getContext(), ShadowsocksSettingsActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
                NetworkDetailsFragment.this.startActivityForResult(intent, 0);
            }
        };
        a(cPrefScript, p_shadowsocks_dnscrypt_edit);
        p_shadowsocks_dnscrypt_edit.a(false);

        p_shadowsocks_dnscrypt_edit.c(true);
    }

    /**
     * Layout resource that holds this screen's list.
     */
    @Override
    protected int a() {
        return R.layout.fragment_network_details_listview;
    }

}
