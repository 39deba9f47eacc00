/*
 * Shows the proxy log and an on/off toggle that starts or stops either DronyVPNService or
 * DronyService, and hosts a banner ad while resumed. Log state is static, so it survives the
 * fragment being rebuilt. The log handler and LogInstaller are created once per process. Log
 * batches flow from LogPumpHandler to logHandler, are prepended to logText, and reach logView only
 * while logVisible is set. The toggle is synced to the static running flags of both services on
 * every resume.
 */
package org.evvolio.drony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainFragment extends Fragment {

    /**
     * Caps for the stored log and for a single incoming batch; handleMessage applies both.
     */
    private static int maxLogLength = 30000;
    private static int trimLogLength = 3000;
    private static String logText = "";
    private static TextView logView;
    private static ToggleButton toggleButton;
    /**
     * False from onCreateView until onResume; while it is false, batches are stored in logText but
     * not shown.
     */
    public static boolean logVisible = false;
    private static Handler logHandler;
    private static LogInstaller logInstaller;
    private AdView adView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity != null && requestCode == DronyVPNService.startCmdCode) {
            Intent intent = VpnService.prepare(getActivity());
            if (intent == null) {
                // should just start vpn proxy service
                Context appContext = activity.getApplicationContext();
                Intent serviceIntent = new Intent(appContext, DronyVPNService.class);
                serviceIntent.putExtra("VPNCMD", 1);
                appContext.startService(serviceIntent);
                DronyVPNService.proxyStarted = true;
            } else {
                Context appContext = activity.getApplicationContext();
                Intent serviceIntent = new Intent(appContext, DronyService.class);
                appContext.startService(serviceIntent);
                DronyService.running = true;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_all:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                // Copies the whole stored log, including text trimmed from nothing but the view.
                clipboard.setText(logText);
                Toast.makeText(getActivity(), R.string.log_copied, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.clear_all:
                // Exceptions are swallowed, so clearing the stored text still takes effect even if
                // the view can't be found.
                try {
                    logText = "";
                    TextView tv = (TextView) getActivity().findViewById(R.id.logView);
                    tv.setText(logText);
                } catch (Exception e) {
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu,
                                    android.view.View v,
                                    android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // These items appear on the log view, which onCreateView registers for the context menu.
        menu.add(0, R.id.copy_all, 0, R.string.menu_copy);
        menu.add(0, R.id.clear_all, 0, R.string.menu_clear);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logVisible = false;
        View mainView = inflater
                .inflate(R.layout.fragment_drony_main, container, false);

        Activity activity = getActivity();
        DronyApplication.sendScreenView(activity.getBaseContext(), "fragmentMain");

        logView = (TextView) mainView.findViewById(R.id.logView);

        toggleButton = (ToggleButton) mainView.findViewById(R.id.toggleButtonOnOff);

        // Created only once and kept static. It uses the static logView and toggleButton, which
        // each onCreateView reassigns, so output goes to the current view.
        if (logHandler == null) {
            logHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    String updatedLog = logText;
                    String newLog = (String) msg.obj;
                    // Only the start of a batch is tested, which is its newest line, so status
                    // lines buried deeper in a batch don't move the toggle.
                    if (newLog != null && newLog.startsWith("Not listening on")) {
                        if (toggleButton != null && toggleButton.isChecked())
                            toggleButton.setChecked(false);
                    }
                    if (newLog != null && newLog.startsWith("Proxy listening on ")) {
                        if (toggleButton != null && !toggleButton.isChecked())
                            toggleButton.setChecked(true);
                    }

                    // A batch longer than 3000 characters keeps only its first, newest 3000.
                    if (newLog.length() > trimLogLength) {
                        newLog = newLog.substring(0, trimLogLength);
                    }
                    updatedLog = newLog + updatedLog;

                    // Past 30000 characters the log is cut to its first 22500 (30000 minus a
                    // quarter), dropping the oldest text; 31000 characters become 22500.
                    if (updatedLog.length() > maxLogLength)
                        updatedLog = updatedLog.substring(0, maxLogLength - (maxLogLength / 4));

                    logText = updatedLog;
                    if (logVisible) {
                        logView.setText(logText);
                    }
                }
            };
        }
        // Created once, so this fragment adds only one pump handler to the root logger per
        // process.
        if (logInstaller == null)
            logInstaller = new LogInstaller(logHandler);

        // Shows the log stored before this view existed.
        logView.setText(logText);
        registerForContextMenu(logView);

        getActivity().setProgressBarIndeterminateVisibility(false);

        return mainView;
    }

    @Override
    public void onDestroy() {
        // Same teardown as onPause; since onPause clears adView, this usually finds it null.
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
            adView.removeAllViews();
            adView.destroy();
            RelativeLayout viewGroup = (RelativeLayout) getActivity().findViewById(R.id.adView);
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
            adView.removeAllViews();
            adView.destroy();
            RelativeLayout viewGroup = (RelativeLayout) getActivity().findViewById(R.id.adView);
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
            adView = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DronyApplication.adsEnabled) {
            // A new ad view is built on every resume and kept hidden until an ad has loaded.
            adView = new AdView(getActivity());
            adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            };
            adView.setAdListener(adListener);
            adView.setVisibility(View.GONE);
            ViewGroup viewGroup = (RelativeLayout) getActivity().findViewById(R.id.adView);
            viewGroup.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            DronyApplication.releaseGroupView(adView);
        }

        // From here on, incoming batches are also written to the view.
        logVisible = true;

        // The state sync below runs with a no-op click listener in place; the real listener
        // replaces it afterwards.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Syncs the toggle with the services: on if either service flag is set, off if neither is.
        if (DronyVPNService.proxyStarted || DronyService.running) {
            if (!toggleButton.isChecked())
                toggleButton.setChecked(true);
        }
        if (!DronyVPNService.proxyStarted && !DronyService.running) {
            if (toggleButton.isChecked())
                toggleButton.setChecked(false);
        }

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its state before onClick runs, so this is the state the
                // user just chose.
                ToggleButton toggle = (ToggleButton) v;
                boolean toggleButtonState = toggle.isChecked();
                try {
                    // Starting: if VPN consent is still needed, the consent screen opens and
                    // onActivityResult finishes the start; otherwise the VPN service starts here
                    // with VPNCMD 1.
                    if (toggleButtonState && !DronyVPNService.proxyStarted && !DronyService.running) {
                        Intent vpnIntent = VpnService.prepare(DronyApplication.appContext);
                        if (vpnIntent != null) {
                            startActivityForResult(vpnIntent, DronyVPNService.startCmdCode);
                        } else {
                            Intent intent = new Intent(v.getContext(),
                                    DronyVPNService.class);
                            intent.putExtra("VPNCMD", 1);
                            getActivity().startService(intent);
                        }
                    } else {
                        // Stopping: the VPN service takes precedence and is told VPNCMD 0 through
                        // startService; DronyService is stopped only when the VPN flag is clear.
                        if (DronyVPNService.proxyStarted || DronyService.running) {
                            if (DronyVPNService.proxyStarted) {
                                Intent intent = new Intent(
                                        getActivity().getApplicationContext(),
                                        DronyVPNService.class);
                                intent.putExtra("VPNCMD", 0);
                                getActivity().startService(intent);
                                DronyVPNService.proxyStarted = false;
                            } else if (DronyService.running) {
                                Intent intent = new Intent(
                                        getActivity().getApplicationContext(),
                                        DronyService.class);
                                getActivity().stopService(intent);
                                DronyService.running = false;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while starting or stopping is shown as a long toast with the
                    // exception message.
                    Toast toast = Toast.makeText(getActivity(),
                            getString(R.string.error_starting)
                                    + ex.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentMain");
                }

            }

        });
    }
}
