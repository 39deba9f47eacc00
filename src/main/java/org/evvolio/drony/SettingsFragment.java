/*
 * Builds the settings screen from the preferences XML, keeps the summaries of several preferences
 * in step with their stored values, and checks or applies new values as the user edits them. Each
 * summary is set once when the preferences are created and again in that preference's change
 * listener, so both paths must be edited together. The fragment also hosts a banner ad while
 * resumed: onResume creates and loads it only when DronyApplication.adsEnabled is set, and onPause
 * and onDestroy tear it down and empty the adViewSettings container in the activity.
 */
package org.evvolio.drony;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Banner ad for the current resume cycle; null when ads are disabled or after onPause has
     * released it.
     */
    private AdView adView;

    /**
     * Every preference lookup below is null-checked, so a key missing from the XML simply skips
     * that preference's setup.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, rootKey);

        Preference visibleOutsidePref = findPreference(getResources().getString(R.string.preferences_key_proxy_common_visible_outside_checkbox));
        if (visibleOutsidePref != null) {
            visibleOutsidePref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // Accepts every change as it is; returning true lets the framework
                            // persist the new value with no extra handling.
                            return true;
                        }
                    });
        }

        CheckBoxPreference persistenceFlagPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.preferences_key_proxy_common_persistence_flag_on_credentials_screen));
        if (persistenceFlagPref != null) {

            // The initial summary reflects the stored checkbox state, because the change listener
            // only fires on later edits.
            if (persistenceFlagPref.isChecked()) {
                persistenceFlagPref.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_on_credentials_screen_on);
            } else {
                persistenceFlagPref.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_on_credentials_screen_off);
            }

            // Set the listener to watch for value changes.
            persistenceFlagPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // newValue is the proposed checkbox state; the summary is updated
                            // before the framework stores it, and returning true lets it be saved.
                            if ((boolean) newValue) {
                                preference.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_on_credentials_screen_on);
                            } else {
                                preference.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_on_credentials_screen_off);
                            }

                            return true;
                        }
                    });
        }

        // The same variable is reused for a second checkbox that follows the same summary pattern
        // with its own on and off strings.
        persistenceFlagPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.preferences_key_proxy_common_persistence_flag_deafult_value));
        if (persistenceFlagPref != null) {

            if (persistenceFlagPref.isChecked()) {
                persistenceFlagPref.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_deafult_value_on);
            } else {
                persistenceFlagPref.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_deafult_value_off);
            }

            // Set the listener to watch for value changes.
            persistenceFlagPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            if ((boolean) newValue) {
                                preference.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_deafult_value_on);
                            } else {
                                preference.setSummary(R.string.preferences_summary_proxy_common_persistence_flag_deafult_value_off);
                            }

                            return true;
                        }
                    });
        }

        EditTextPreference portPref = (EditTextPreference) findPreference(getResources().getString(R.string.preferences_key_proxy_common_port_text));
        if (portPref != null) {

            // Shows the stored port, or the default port string from resources when nothing has
            // been saved yet or the saved text is empty.
            String port = portPref.getText();
            if (port != null && !port.equalsIgnoreCase("")) {
                portPref.setSummary(port);
            } else {
                portPref.setSummary(getResources().getString(R.string.preferences_value_proxy_common_port_text));
            }

            // Set the listener to watch for value changes.
            portPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // Returning false from this listener rejects the edit, leaving the
                            // stored port and its summary as they were.
                            String newPort = (String) newValue;
                            // Blank input such as "  " is rejected without any message.
                            if (newPort == null || newPort.trim().equals("")) {
                                return false;
                            } else {
                                try {
                                    // The untrimmed text is parsed, so input such as "abc" or "
                                    // 8080" throws and lands in the catch below, again rejected
                                    // without a toast.
                                    int portValue = Integer.parseInt((String) newValue);
                                    // Only ports 1024 to 65535 are accepted; for example 80 or
                                    // 70000 show the error toast and are refused, while 8080
                                    // passes on to the summary update.
                                    if (portValue < 1024) {
                                        Toast.makeText(getActivity(), getResources()
                                                .getString(R.string.error_port_number), Toast.LENGTH_SHORT).show();
                                        return false;
                                    } else if (portValue > 65535) {
                                        Toast.makeText(getActivity(), getResources()
                                                .getString(R.string.error_port_number), Toast.LENGTH_SHORT).show();
                                        return false;
                                    }

                                } catch (Exception e) {
                                    return false;
                                }
                                preference.setSummary((String) newValue);
                                return true;
                            }
                        }
                    });
        }

        // Maps the stored default filter rule constant to a readable summary; a value outside the
        // five known ones leaves the summary as it is.
        ListPreference list = (ListPreference) findPreference(getResources().getString(R.string.preferences_key_filter_default_rule));
        if (list != null) {

            String value = list.getValue();
            if (value.equalsIgnoreCase("DENY_ALL")) {
                list.setSummary("Deny all");
            } else if (value.equalsIgnoreCase("ALLOW_ALL")) {
                list.setSummary("Allow all");
            } else if (value.equalsIgnoreCase("DIRECT_ALL")) {
                list.setSummary("Direct all");
            } else if (value.equalsIgnoreCase("LOCAL_PROXY_CHAIN_ALL")) {
                list.setSummary("Local proxy chain all");
            } else if (value.equalsIgnoreCase("ONLY_ACTIVE_APP")) {
                list.setSummary("Only active app");
            }

            list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // String.valueOf turns the new value into comparable text; the matching branch
                    // both updates the summary and copies the rule into
                    // DronyApplication.filterDefaultRule, which the initial summary code above
                    // does not touch.
                    String rule = String.valueOf(newValue);
                    if (rule.equalsIgnoreCase("DENY_ALL")) {
                        preference.setSummary("Deny all");
                        DronyApplication.filterDefaultRule = DronyApplication.RULE_DENY_ALL;
                    } else if (rule.equalsIgnoreCase("ALLOW_ALL")) {
                        preference.setSummary("Allow all");
                        DronyApplication.filterDefaultRule = DronyApplication.RULE_ALLOW_ALL;
                    } else if (rule.equalsIgnoreCase("DIRECT_ALL")) {
                        preference.setSummary("Direct all");
                        DronyApplication.filterDefaultRule = DronyApplication.RULE_DIRECT_ALL;
                    } else if (rule.equalsIgnoreCase("LOCAL_PROXY_CHAIN_ALL")) {
                        preference.setSummary("Local proxy chain all");
                        DronyApplication.filterDefaultRule = DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL;
                    } else if (rule.equalsIgnoreCase("ONLY_ACTIVE_APP")) {
                        preference.setSummary("Only active app");
                        DronyApplication.filterDefaultRule = DronyApplication.RULE_ONLY_ACTIVE_APP;
                    }

                    // The change is always accepted, even for an unknown rule, in which case
                    // neither the summary nor filterDefaultRule changes.
                    return true;
                }
            });
        }

    }

    /**
     * Reports the screen view each time the view is created, then lets the preference framework
     * build its list view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentSettings");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Releases the ad in the same order as onPause: the group-view call, then clearing and
     * destroying the AdView, then emptying the host container.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
            adView.removeAllViews();
            adView.destroy();
            RelativeLayout adContent = (RelativeLayout) getActivity().findViewById(R.id.adViewSettings);
            if (adContent != null) {
                adContent.removeAllViews();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
            adView.removeAllViews();
            adView.destroy();
            RelativeLayout adContent = (RelativeLayout) getActivity().findViewById(R.id.adViewSettings);
            if (adContent != null) {
                adContent.removeAllViews();
            }
            // Clearing the field makes onResume build a new AdView next time instead of reusing
            // the destroyed one.
            adView = null;
        }

        super.onPause();
    }
    @Override
    public void onResume() {
        // adsEnabled is cleared by BillingManager once an in-app purchase or subscription is seen
        // active, so no banner is built for those users.
        if (DronyApplication.adsEnabled) {
            // Create an ad.
            adView = new AdView(getActivity());
            adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);

            // Add the AdView to the view hierarchy. The view stays hidden
            // until the ad is loaded.

            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Reveals the banner only after a successful load, so an ad that fails to load
                    // never takes up space.
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            };

            adView.setAdListener(adListener);
            adView.setVisibility(View.GONE);
            // If the activity layout has no adViewSettings container, the ad is still requested
            // but not attached to any view.
            RelativeLayout adContent = (RelativeLayout) getActivity().findViewById(R.id.adViewSettings);
            if (adContent != null) {
                adContent.addView(adView);
            }

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
            DronyApplication.releaseGroupView(adView);
        }
        super.onResume();
    }
}
