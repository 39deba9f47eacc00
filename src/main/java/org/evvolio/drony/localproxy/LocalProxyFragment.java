/*
 * Lets the user create or edit one per-app local proxy row in DronyDatabase. onCreate fetches the
 * database, package manager and default icon. onCreateView then loads the row named by the "_id"
 * argument, or prefills from other arguments, and fills a spinner with one entry per uid of
 * installed apps that hold the INTERNET permission, sorted by label. The save action in the
 * options menu reads the views back, checks the ports and writes the row, and the delete action
 * removes it; both close the activity. App labels and icons are kept in static caches that every
 * instance of this screen shares.
 */
package org.evvolio.drony.localproxy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkSettings;

/**
 * Screen for adding or editing one per-app local proxy entry. The entry is stored in a
 * NetworkSettings row, one row of the localproxychain table.
 */
public class LocalProxyFragment extends Fragment {

    /**
     * Maps a uid to its index in the sorted spinner list, so that a stored uid can be preselected;
     * onCreateView rebuilds it each time.
     */
    private Map<Integer, Integer> uidToPosition;
    /**
     * Id of the row being edited, set in onCreateView; it stays -1 for a new entry, which hides
     * the delete action and makes save append a row rather than replace one.
     */
    private long selectedProxyId = -1;
    /**
     * Network the row belongs to, taken from the loaded row or from the "net_id" argument, and
     * written back on save.
     */
    private String networkId = null;
    private PackageManager packageManager;
    private Drawable defaultIcon;
    private DronyDatabase proxyDatabase;

    private static String logTag = LocalProxyFragment.class.getSimpleName();
    /**
     * Static, so an icon fetched once stays cached across screens for the life of the process; a
     * uid whose package lookup failed is cached with the default icon.
     */
    private static Map<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();
    /**
     * Spinner labels keyed by the uid as a string; AppSpinnerAdapter fills it and reuses the
     * entries on every later draw.
     */
    private static Map<String, String> labelCache = new HashMap<String, String>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the fragment's save and delete actions are never added to the menu.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment lifecycle runs onCreate before onCreateView, so these fields are ready when
        // the view code reads packageManager and proxyDatabase.
        proxyDatabase = DronyDatabase.getInstance(getActivity());
        defaultIcon = getActivity().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        packageManager = getActivity().getPackageManager();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // when the chain is not new delete button is added
        if (selectedProxyId > -1) {
            // Delete removes the row at once, with no confirmation, and then closes the hosting
            // activity.
            MenuItem deleteItem = menu.add(R.string.menu_delete);
            deleteItem.setIcon(android.R.drawable.ic_menu_delete);
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Activity parent = getActivity();
                    proxyDatabase.deleteLocalProxy(selectedProxyId);
                    Toast.makeText(parent, R.string.proxy_deleted, Toast.LENGTH_SHORT).show();
                    parent.finish();
                    return true;
                }
            });
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem action = menu.add(R.string.menu_save);
        action.setIcon(android.R.drawable.ic_menu_save);
        action.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Views are found through the hosting activity, because this listener keeps no
                // reference to the inflated layout.
                Activity parent = getActivity();

                CheckBox checkEnable = (CheckBox) parent.findViewById(R.id.add_local_proxy_enabled_value);
                Spinner spinner = (Spinner) parent.findViewById(R.id.add_local_proxy_app_spinner);
                Spinner spinnerType = (Spinner) parent.findViewById(R.id.add_local_proxy_type_spinner);
                EditText editPort = (EditText) parent.findViewById(R.id.add_local_proxy_port_value);
                CheckBox checkUseDns = (CheckBox) parent.findViewById(R.id.add_local_proxy_dns_enable_value);
                EditText editDnsPort = (EditText) parent.findViewById(R.id.add_local_proxy_dns_port_value);

                boolean isEnabled = checkEnable.isChecked();

                // Each spinner item is a uid string such as "10057", so the first
                // whitespace-separated token is the uid itself.
                int appUid = Integer.valueOf(((String) spinner.getSelectedItem()).split("\\s")[0]).intValue();
                String appPackage = null;
                String appName = null;

                // For the unset uid, the package name and app name are stored as null.
                if (appUid != DronyApplication.UNSET_VALUE) {
                    // Any failure in this lookup is printed and leaves package and name null; the
                    // save still goes on.
                    try {
                        String[] packagesForUid = packageManager.getPackagesForUid(appUid);
                        if (packagesForUid != null) {
                            // For a uid shared by several packages, only the first package's name
                            // and label are stored.
                            appPackage = packagesForUid[0];
                            PackageInfo appInfo = packageManager.getPackageInfo(appPackage, 0);
                            appName = appInfo.applicationInfo.loadLabel(packageManager).toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Maps the type spinner text to the stored code: HTTP gives 0, SOCKS4 gives 1,
                // SOCKS4A gives 2, and null or any other text also stays 0. These codes match the
                // spinner order set in onCreateView and the text shown by
                // ProxyListAdapter.getView.
                int proxyType = 0;
                String selectedType = (String) spinnerType.getSelectedItem();
                if (selectedType != null && !selectedType.equalsIgnoreCase("HTTP")) {
                    if (selectedType.equalsIgnoreCase("SOCKS4")) {
                        proxyType = 1;
                    } else if (selectedType.equalsIgnoreCase("SOCKS4A")) {
                        proxyType = 2;
                    }
                }

                // Example: "8080" parses and passes. "0", "70000", a blank field or "abc" leave
                // validPort false, and the save is refused with a toast.
                boolean validPort = false;
                int port = 0;
                String strPort = editPort.getText().toString();

                if (strPort != null && strPort.trim().length() > 0) {
                    try {
                        port = Integer.parseInt(strPort);
                        // Accepts 1 to 65535. Text that does not parse is caught and leaves
                        // validPort false.
                        if (port > 0 && port <= 65535) validPort = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!validPort) {
                    Toast.makeText(parent, R.string.port_is_not_a_valid_number, Toast.LENGTH_LONG).show();
                    // Returning false keeps the screen open so the field can be corrected; nothing
                    // is written.
                    return false;
                }

                boolean useDns = checkUseDns.isChecked();

                // The DNS port is checked only when DNS is on. Otherwise dnsPort stays 0 and is
                // stored as 0, even if the field holds text.
                boolean validDnsPort = false;
                int dnsPort = 0;
                String strDnsPort = editDnsPort.getText().toString();

                if (useDns) {
                    if (strDnsPort != null && strDnsPort.trim().length() > 0) {
                        try {
                            dnsPort = Integer.parseInt(strDnsPort);
                            if (dnsPort > 0 && dnsPort <= 65535) validDnsPort = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!validDnsPort) {
                        Toast.makeText(parent, R.string.dns_port_is_not_a_valid_number, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                NetworkSettings proxy = new NetworkSettings();
                proxy.netId = networkId;
                proxy.appUid = appUid;
                proxy.appName = appName;
                proxy.packageName = appPackage;
                proxy.proxyType = proxyType;
                proxy.proxyPort = port;
                proxy.useDns = useDns;
                proxy.dnsPort = dnsPort;
                proxy.active = isEnabled;

                // An edit is done as a delete followed by an insert. The new row keeps the old
                // orderNr, so it holds its place in the network's list. A new row gets one past
                // the network's current maximum and goes last; for example, a maximum of 4 gives
                // 5.
                if (selectedProxyId > -1) {
                    NetworkSettings old = proxyDatabase.findLocalProxyById(selectedProxyId);
                    proxy.orderNr = old.orderNr;
                    proxyDatabase.deleteLocalProxy(selectedProxyId);
                } else {
                    proxy.orderNr = proxyDatabase.findMaxLocalProxyOrderNr(networkId) + 1;
                }

                proxyDatabase.insertLocalProxy(proxy);

                Toast.makeText(parent, R.string.proxy_chain_item_stored, Toast.LENGTH_SHORT).show();
                parent.finish();
                return true;
            }
        });
        action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Save is shown enabled and with its icon fully opaque.
        setMenuItemEnabled(action, true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drony_add_local_proxy, container, false);

        getActivity().setProgressBarIndeterminateVisibility(false);

        DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentAddLocalProxy");

        boolean _enabled = false;
        int _order_nr = -1;

        int _port = 0;
        int _app_uid = -1;
        int _type = -1;
        boolean _use_dns = false;
        int _dns_port = -1;

        // An "_id" that is -1 or absent means a new entry. Every field then comes from the
        // arguments, and the defaults leave the views blank or unchecked.
        long _id = getArguments().getLong("_id", -1);

        if (_id > -1) {
            // If the row no longer exists, the fields keep their defaults, networkId stays null
            // and selectedProxyId stays -1, so a save would add a new row.
            NetworkSettings proxy = proxyDatabase.findLocalProxyById(_id);
            if (proxy != null) {
                this.networkId = proxy.netId;
                _port = proxy.proxyPort;
                _app_uid = proxy.appUid;
                _type = proxy.proxyType;
                _use_dns = proxy.useDns;
                _dns_port = proxy.dnsPort;
                _enabled = proxy.active;
                _order_nr = proxy.orderNr;
                this.selectedProxyId = _id;
                // A row saved without a uid is resolved through its package name. If that package
                // is gone, the uid stays -1 and no spinner entry is preselected.
                if (_app_uid == -1) {
                    try {
                        _app_uid = packageManager.getPackageInfo(proxy.packageName, PackageManager.GET_META_DATA).applicationInfo.uid;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else Toast.makeText(getActivity(), R.string.no_proxy_exist_probably_deleted, Toast.LENGTH_LONG).show();
        } else {
            this.networkId = getArguments().getString("net_id", null);
            _port = getArguments().getInt("port", 0);
            _app_uid = getArguments().getInt("app_uid", -1);
            _type = getArguments().getInt("type", -1);
            _use_dns = getArguments().getBoolean("use_dns", false);
            _dns_port = getArguments().getInt("dns_port", -1);
            _enabled = getArguments().getBoolean("enabled", false);
            _order_nr = getArguments().getInt("order_nr", -1);
        }

        CheckBox checkEnable = (CheckBox) view.findViewById(R.id.add_local_proxy_enabled_value);
        checkEnable.setChecked(_enabled);

        // Groups apps by uid, because several packages can share one uid. Only apps granted
        // INTERNET are kept, and DronyApplication.PACKAGE_NAME is left out. A failure while
        // listing leaves the map partly or fully empty, and the spinner then has fewer entries or
        // none.
        Map<Integer, Map<String, ApplicationInfo>> map = new HashMap<Integer, Map<String, ApplicationInfo>>();
        try {
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (int i = 0; i < packages.size(); i++) {
                ApplicationInfo packageInfo = packages.get(i);
                if (packageManager.checkPermission(android.Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED &&
                        !packageInfo.packageName.equalsIgnoreCase(DronyApplication.PACKAGE_NAME)) {
                    if (map.containsKey(packageInfo.uid)) {
                        map.get(packageInfo.uid).put(packageInfo.packageName, packageInfo);
                    } else {
                        Map<String, ApplicationInfo> appPackages = new HashMap<String, ApplicationInfo>();
                        appPackages.put(packageInfo.packageName, packageInfo);
                        map.put(packageInfo.uid, appPackages);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        List<String> items = new ArrayList<String>();
        HashMap<Integer, String> hashNames = new HashMap<Integer, String>();
        uidToPosition = new HashMap<Integer, Integer>();

        int count = 0;
        // The spinner's item values are uid strings. The labels from getAppLabel are used here
        // only for sorting.
        for (int key : map.keySet()) {
            items.add(String.valueOf(key));
            hashNames.put(key, getAppLabel(key));
        }

        AppNameComparator comp = new AppNameComparator(hashNames);
        // Sorts the uids by label with the locale collator, so the user sees apps in name order
        // rather than uid order.
        Collections.sort(items, comp);

        // The index after sorting is the spinner position, so uidToPosition must be built from the
        // sorted list.
        for (String item : items) {
            uidToPosition.put(Integer.valueOf(item), count);
            count++;
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.add_local_proxy_app_spinner);
        spinner.setAdapter(new AppSpinnerAdapter(getActivity(), R.layout.spinner_image_text_item, items));
        // An unknown uid, or -1, leaves the spinner on its first entry.
        if (uidToPosition.containsKey(_app_uid)) {
            int position = uidToPosition.get(_app_uid);
            spinner.setSelection(position);
        }

        // This order must match the codes used on save: index 0 is HTTP, 1 is SOCKS4 and 2 is
        // SOCKS4A.
        List<String> proxyTypes = new ArrayList<String>();
        proxyTypes.add("HTTP");
        proxyTypes.add("SOCKS4");
        proxyTypes.add("SOCKS4A");

        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_item, proxyTypes);
        Spinner spinnerType = (Spinner) view.findViewById(R.id.add_local_proxy_type_spinner);
        spinnerType.setAdapter(dataAdapter);

        // The codes equal the indexes. A _type of -1 matches none of them, so the spinner keeps
        // its first item, HTTP.
        if (_type == 0) spinnerType.setSelection(0);
        else if (_type == 1) spinnerType.setSelection(1);
        else if (_type == 2) spinnerType.setSelection(2);

        EditText editPort = (EditText) view.findViewById(R.id.add_local_proxy_port_value);
        // A port of 0 means none was given, so the field stays empty.
        if (_port > 0) editPort.setText(String.valueOf(_port));

        CheckBox checkUseDns = (CheckBox) view.findViewById(R.id.add_local_proxy_dns_enable_value);
        checkUseDns.setChecked(_use_dns);

        // The listener reacts only to later clicks. setChecked above ran before the listener
        // existed, so the fields' starting state is set below from _use_dns.
        checkUseDns.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EditText editDns = (EditText) view.findViewById(R.id.add_local_proxy_dns_port_value);
                TextView textDns = (TextView) view.findViewById(R.id.add_local_proxy_dns_port_text);
                editDns.setEnabled(isChecked);
                textDns.setEnabled(isChecked);
            }
        });

        TextView textUseDns = (TextView) view.findViewById(R.id.add_local_proxy_dns_port_text);
        EditText editUseDns = (EditText) view.findViewById(R.id.add_local_proxy_dns_port_value);
        editUseDns.setEnabled(_use_dns);
        textUseDns.setEnabled(_use_dns);
        // A DNS port of -1 or 0 leaves the field empty.
        if (_dns_port > 0) editUseDns.setText(String.valueOf(_dns_port));

        return view;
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
        super.onResume();
    }

    /**
     * Builds a sort label for a uid. A single package gives "Name (uid)", such as "Mail (10057)".
     * Several packages give their names joined with "|" and the uid appended, such as
     * "a.b|c.d|10057". An unknown uid gives "No name", and a single package whose info can't be
     * read gives an empty label. AppSpinnerAdapter.buildItemView applies the same rules.
     */
    private String getAppLabel(int uid) {
        String[] packages = packageManager.getPackagesForUid(uid);
        String label = "No name";
        if (packages != null) {
            label = "";
            if (packages.length == 1) {
                String appPackage = packages[0];
                try {
                    PackageInfo appInfo = packageManager.getPackageInfo(appPackage, 0);
                    String appName = appInfo.applicationInfo.loadLabel(packageManager).toString();
                    label = String.format("%s (%s)", appName, uid);
                } catch (Exception e) {
                    Log.e(logTag, "error retrieving name for app info: " + uid);
                }
            } else {
                for (String pp : packages) {
                    label += pp + "|";
                }
                label += String.valueOf(uid);
            }
        }
        return label;
    }

    public static class AppNameComparator
            implements Comparator<String> {
        /**
         * Collator.getInstance uses the default locale, so the ordering follows that language's
         * rules.
         */
        private final Collator collator = Collator.getInstance();
        private HashMap<Integer, String> labels;

        public AppNameComparator(HashMap<Integer, String> labels) {
            this.labels = labels;
        }

        /**
         * Both strings must be uid numbers present in labels. The comparison is made on their
         * labels, not on the numbers.
         */
        public final int compare(String a, String b) {
            int akey = Integer.valueOf(a);
            int bkey = Integer.valueOf(b);
            return this.collator.compare(this.labels.get(akey), this.labels.get(bkey));
        }
    }

    /**
     * The icon gets full alpha (255) when enabled and 64 when disabled, so a disabled action looks
     * dimmed.
     */
    private void setMenuItemEnabled(MenuItem action, boolean isEnabled) {
        if (action != null) {
            action.setEnabled(isEnabled);
            action.getIcon().setAlpha(isEnabled ? 255 : 64);
        }
    }

    /**
     * Shows each uid string as an icon and a readable name, in both the closed and the
     * dropped-down spinner, while the item value stays the uid.
     */
    private class AppSpinnerAdapter extends ArrayAdapter<String> {

        public AppSpinnerAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView, parent);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return buildItemView(position, convertView, parent);
        }

        public View buildItemView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            String appPackage = null;
            String appName = null;
            Drawable appIcon = defaultIcon;

            String uid = getItem(position);

            // A cached "No name" label marks a uid with no package, so its icon is the default and
            // no lookup is made.
            if (labelCache.containsKey(uid)) {
                appName = labelCache.get(uid);
                if (appName.equalsIgnoreCase("No name")) {
                    appIcon = defaultIcon;
                } else {
                    appIcon = getAppIcon(Integer.valueOf(uid));
                }
            } else {
                String[] packages = packageManager.getPackagesForUid(Integer.valueOf(uid));
                if (packages != null) {
                    appName = "";
                    if (packages.length == 1) {
                        appPackage = packages[0];
                        try {
                            PackageInfo appInfo = packageManager.getPackageInfo(appPackage, 0);
                            appName = appInfo.applicationInfo.loadLabel(packageManager).toString();
                            appName = String.format("%s (%s)", appName, uid);
                        } catch (Exception e) {
                            Log.e(logTag, "error retrieving name for app info: " + uid);
                        }
                    } else {
                        for (String pp : packages) {
                            appName += pp + "|";
                        }
                        appName += uid;
                    }
                    appIcon = getAppIcon(Integer.valueOf(uid));
                } else {
                    appName = "No name";
                    appIcon = defaultIcon;
                }
            }

            // The label is stored even when the lookup failed, so later draws reuse it; the cache
            // is static and shared.
            labelCache.put(uid, appName);

            View row = inflater.inflate(R.layout.spinner_image_text_item, parent, false);
            TextView label = (TextView) row.findViewById(R.id.app_name);
            label.setText(appName);
            ImageView icon = (ImageView) row.findViewById(R.id.app_image);
            icon.setImageDrawable(appIcon);
            return row;
        }
    }

    /**
     * A negative uid gets the default icon. Otherwise the first package of the uid supplies the
     * icon, which is then cached. A uid with no package returns the default without caching it,
     * while a missing package caches the default so later calls skip the lookup.
     */
    private Drawable getAppIcon(int uid) {
        if (uid < 0) {
            return defaultIcon;
        }
        if (iconCache.containsKey(uid)) {
            return iconCache.get(uid);
        }
        try {
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null) {
                String packageName = packages[0];
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                if (appInfo != null) {
                    Drawable appIcon = appInfo.loadIcon(packageManager);
                    if (appIcon != null) {
                        iconCache.put(uid, appIcon);
                        return appIcon;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "error retrieving namespace app info: " + uid);
            e.printStackTrace();
            iconCache.put(uid, defaultIcon);
        }
        return defaultIcon;
    }
}
