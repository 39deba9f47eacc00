/*
 * Shows one local DNS entry for a network and saves, renames or deletes it. onCreateView reads the
 * network id and the original hostname from the arguments, fills both text fields from the stored
 * entry and sets isEditing only when that entry exists. onCreateOptionsMenu then builds a save
 * action and, in edit mode only, a delete action; each writes through the shared DronyDatabase
 * instance and finishes the activity on success. When ads are enabled, a banner is created in
 * onResume and torn down in onPause or onDestroy.
 */
package org.evvolio.drony.dnslocal;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.DnsLocalEntry;

/**
 * Screen for adding, editing or deleting one local DNS entry (hostname to address) in the list
 * of one network. It is in edit mode only when the hostname argument matches a stored entry.
 */
public class AddDnsLocalItemFragment extends Fragment {

    /**
     * Defaults to an empty string when absent from the arguments. It is the key for the list and
     * rule lookups and is copied into uniqueId of new entries.
     */
    private String networkId;
    /**
     * Null when adding. Holds the hostname the screen was opened with, so rename and delete still
     * find the stored entry after the hostname field has been edited.
     */
    private String originalHostname;
    private DronyDatabase dnsDatabase;
    private AdView adView;
    /**
     * Set only in onCreateView, and only when a stored entry matches originalHostname. It decides
     * whether save renames and whether the delete action exists.
     */
    private boolean isEditing = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requested here, after onCreateView has set isEditing, so the delete item is added only
        // in edit mode.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        MenuItem save = menu.add(R.string.menu_save);
        save.setIcon(android.R.drawable.ic_menu_save);
        save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Activity activity = AddDnsLocalItemFragment.this.getActivity();
                EditText hostname = (EditText) activity.findViewById(R.id.add_dns_list_item_hostname_value);
                EditText address = (EditText) activity.findViewById(R.id.add_dns_list_item_address_value);
                String hstn = hostname.getText().toString();
                String addr = address.getText().toString();
                // If either field is blank, nothing is saved and the activity stays open, but the
                // click is still reported as handled.
                if (null != hstn && hstn.trim().length() > 0 && null != addr && addr.trim().length() > 0) {
                    // Only the hostname is trimmed and lowercased, so " Host.LAN " is looked up
                    // and stored as "host.lan". The address is stored as entered.
                    hstn = hstn.trim().toLowerCase(Locale.getDefault());
                    DnsLocalEntry dnsLocal = AddDnsLocalItemFragment.this.dnsDatabase.findDnsLocal(AddDnsLocalItemFragment.this.networkId);
                    // The network's local DNS list is created on first use and then read back, so
                    // that its stored id can go into dnsLocalId.
                    if (dnsLocal == null) {
                        dnsLocal = new DnsLocalEntry();
                        dnsLocal.networkId = AddDnsLocalItemFragment.this.networkId;
                        dnsLocal.createdTs = System.currentTimeMillis();
                        AddDnsLocalItemFragment.this.dnsDatabase.insertDnsLocal(dnsLocal);
                        dnsLocal = AddDnsLocalItemFragment.this.dnsDatabase.findDnsLocal(AddDnsLocalItemFragment.this.networkId);
                    }
                    boolean bSaved = false;
                    // An existing entry with the same hostname is overwritten
                    DnsEntry dnsEntry = AddDnsLocalItemFragment.this.dnsDatabase.findDnsLocalRuleByName(AddDnsLocalItemFragment.this.networkId, hstn);
                    // Matching on the new hostname comes first. For example, editing "a.lan" and
                    // renaming it to "b.lan" while "b.lan" already exists gives "b.lan" the new
                    // address and leaves "a.lan" unchanged. This branch also covers an edit that
                    // keeps the same hostname.
                    if (dnsEntry != null) {
                        dnsEntry.value = addr;
                        dnsEntry.tsModified = System.currentTimeMillis();
                        AddDnsLocalItemFragment.this.dnsDatabase.updateDnsLocalRule(dnsEntry);
                        Toast.makeText(activity, R.string.dns_item_with_same_hostname_updated, Toast.LENGTH_SHORT).show();
                        bSaved = true;
                    } else {
                        // In edit mode, the entry found by its original hostname is renamed in
                        // place. If it has disappeared meanwhile, bSaved stays false, so no toast
                        // is shown and the screen stays open.
                        if (AddDnsLocalItemFragment.this.isEditing) {
                            dnsEntry = AddDnsLocalItemFragment.this.dnsDatabase.findDnsLocalRuleByName(AddDnsLocalItemFragment.this.networkId, AddDnsLocalItemFragment.this.originalHostname);
                            if (null != dnsEntry) {
                                dnsEntry.name = hstn;
                                dnsEntry.value = addr;
                                dnsEntry.tsModified = System.currentTimeMillis();
                                AddDnsLocalItemFragment.this.dnsDatabase.updateDnsLocalRule(dnsEntry);
                                Toast.makeText(activity, R.string.dns_item_updated, Toast.LENGTH_SHORT).show();
                                bSaved = true;
                            }
                        } else {
                            // A new rule is tied to the list through dnsLocalId and to the network
                            // through uniqueId.
                            dnsEntry = new DnsEntry();
                            dnsEntry.uniqueId = AddDnsLocalItemFragment.this.networkId;
                            dnsEntry.dnsLocalId = dnsLocal.id;
                            dnsEntry.name = hstn;
                            dnsEntry.value = addr;
                            dnsEntry.tsCreated = System.currentTimeMillis();
                            AddDnsLocalItemFragment.this.dnsDatabase.insertDnsLocalRule(dnsEntry);
                            Toast.makeText(activity, R.string.dns_item_inserted, Toast.LENGTH_SHORT).show();
                            bSaved = true;
                        }
                    }
                    // The activity is closed only after one of the three save paths succeeded.
                    if (bSaved) {
                        AddDnsLocalItemFragment.this.getActivity().finish();
                    }
                }
                return true;
            }
        });
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (isEditing) {
            MenuItem delete = menu.add(R.string.menu_delete);
            delete.setIcon(android.R.drawable.ic_menu_delete);
            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The entry is found by the hostname the screen opened with, not by the
                    // current field text. If it no longer exists, the screen stays open.
                    DnsEntry dnsEntry = AddDnsLocalItemFragment.this.dnsDatabase.findDnsLocalRuleByName(AddDnsLocalItemFragment.this.networkId, AddDnsLocalItemFragment.this.originalHostname);
                    if (null != dnsEntry) {
                        AddDnsLocalItemFragment.this.dnsDatabase.deleteDnsLocalRule(dnsEntry);
                        getActivity().finish();
                    }
                    return true;
                }
            });
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drony_add_dns_local_item, container, false);
        this.getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
        DronyApplication.sendScreenView(this.getActivity().getBaseContext(), "fragmentAddDnsLocalItem");
        // The arguments must be present, or this call throws.
        this.networkId = this.getArguments().getString(DronyApplication.NETWORK_ID_KEY, "");
        this.dnsDatabase = DronyDatabase.getInstance(this.getContext());
        this.originalHostname = this.getArguments().getString(DronyApplication.DNS_ITEM_ID_KEY, null);
        // A hostname argument with no stored match leaves the screen in add mode with empty
        // fields.
        if (null != originalHostname) {
            DnsEntry dnsEntry = this.dnsDatabase.findDnsLocalRuleByName(this.networkId, originalHostname);
            if (null != dnsEntry) {
                EditText hostname = (EditText) view.findViewById(R.id.add_dns_list_item_hostname_value);
                EditText address = (EditText) view.findViewById(R.id.add_dns_list_item_address_value);
                hostname.setText(dnsEntry.name);
                address.setText(dnsEntry.value);
                isEditing = true;
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Does nothing when onPause has already released the banner and cleared adView.
        if (this.adView != null) {
            DronyApplication.prepareGroupView(this.adView);
            this.adView.removeAllViews();
            this.adView.destroy();
            RelativeLayout layout = (RelativeLayout) this.getActivity().findViewById(R.id.adView);
            if (layout != null)
                layout.removeAllViews();
            this.adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is destroyed on every pause and rebuilt in onResume, so it never outlives the
        // visible screen.
        if (this.adView != null) {
            DronyApplication.prepareGroupView(this.adView);
            this.adView.removeAllViews();
            this.adView.destroy();
            RelativeLayout layout = (RelativeLayout) this.getActivity().findViewById(R.id.adView);
            if (layout != null)
                layout.removeAllViews();
            this.adView = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (DronyApplication.adsEnabled) {
            // A fresh AdView is built on each resume. It stays GONE until onAdLoaded makes it
            // visible, so no empty banner space shows before an ad arrives.
            this.adView = new AdView(this.getActivity());
            this.adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
            this.adView.setAdSize(AdSize.SMART_BANNER);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Reads the field at callback time, so this assumes the banner has not been
                    // released before the ad finishes loading.
                    AddDnsLocalItemFragment.this.adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            };
            this.adView.setAdListener(adListener);
            this.adView.setVisibility(View.GONE);
            ((RelativeLayout) this.getActivity().findViewById(R.id.adView)).addView(this.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
            // Paired with prepareGroupView in onPause and onDestroy.
            DronyApplication.releaseGroupView(this.adView);
        }
        super.onResume();
    }
}
