/*
 * Hosts the app's main screen, a ViewPager of four fragment pages, and hands over from the proxy
 * service to the VPN service. onCreate checks Play Services, builds the pager and, on Android 6
 * and later, requests storage and fine-location permissions through EasyPermissions. When the
 * activity resumes with a START_VPN_MODE extra of "true", it asks the system for VPN consent.
 * DronyService's notification sets that extra from its VPN-mode action. Once consent is in place,
 * onActivityResult stops DronyService and starts DronyVPNService. Permission results are forwarded
 * to EasyPermissions, which calls back into this class.
 */
package org.evvolio.drony;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Locale;

import org.evvolio.drony.connections.AppConnectionsFragment;
import org.evvolio.drony.netinfo.NetInfoFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class DronyMainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static String TAG = DronyMainActivity.class.getSimpleName();

	/**
	 * Supplies the four pages; created in onCreate before being attached to the pager.
	 */
	SectionsPagerAdapter pagerAdapter;
	ViewPager pager;
    
    /**
     * EasyPermissions calls this method again once every permission requested under code 99 is
     * granted, so the 99 passed to requestPermissions must match the annotation.
     */
    @AfterPermissionGranted(99)
    private void checkPermissions() {
        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
        // When both permissions are already held nothing is requested, so the call that follows a
        // grant ends here.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "To make it work properly you should allow this permissions", 99, perms);
        }
    }

    /**
     * Returns false and shows a toast when Play Services is unavailable, and also when the check
     * itself throws; onCreate ignores the result, so startup continues either way.
     */
    private boolean checkPlayServices() {
        try {
            GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = gApiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                Toast.makeText(this, R.string.please_consider_upgrading_google_play_services,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error checking for google play services " + e.getMessage());
            return false;
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the consent dialog launched from onResume uses this request code. The resultCode is
        // not read; instead VpnService.prepare is asked again, and a null return means consent is
        // now granted.
        if (requestCode == DronyVPNService.stopCmdCode) {
            Intent i = VpnService.prepare(this);
            if (i == null) {
                // Runs off the main thread because it sleeps: the proxy service is stopped, three
                // seconds pass, and only then is the VPN service started with VPNCMD set to 1.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The application context stays valid even if the activity finishes while
                        // this thread is sleeping.
                        Context context = getApplicationContext();
                        context.stopService(new Intent(context, DronyService.class));
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent service = new Intent(context, DronyVPNService.class);
                        service.putExtra("VPNCMD", 1);
                        context.startService(service);
                    }
                }).start();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        checkPlayServices();
    	// Window features must be requested before setContentView, so this comes before the layout
    	// is set.
    	this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_drony_main);
		
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

        // Runtime permissions exist from Android 6 on; before, the manifest grants them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        // Added in code rather than from a menu resource; always shown in the app bar, and a tap
        // opens HelpActivity.
        MenuItem helpItem = menu.add(R.string.menu_help);
        helpItem.setIcon(android.R.drawable.ic_menu_help);
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                Intent helpIntent = new Intent(DronyMainActivity.this.getApplicationContext(), HelpActivity.class);
                startActivity(helpIntent);
                return true;
            }
        });

		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and, once all are granted, the @AfterPermissionGranted(99) method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {

        Intent intent = this.getIntent();
        if (intent != null) {
            String vpnMode = intent.getStringExtra("START_VPN_MODE");
            // Clearing the extra on the stored intent keeps a later resume, for example the one
            // after the consent dialog closes, from prompting again.
            intent.putExtra("START_VPN_MODE", "");
            if (vpnMode != null && vpnMode.equalsIgnoreCase("true")) {

                Intent i = VpnService.prepare(this);
                // A null from prepare means consent was already given; then no dialog is shown and
                // onActivityResult is not reached.
                if (i != null) {
                    startActivityForResult(i, DronyVPNService.stopCmdCode);
                }

            }
        }
        super.onResume();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }


    /**
     * Maps pager positions 0 to 3 to new fragment instances. FragmentPagerAdapter calls getItem
     * only when it holds no fragment for a position. getCount fixes the range, so the null
     * fallbacks in getItem and getPageTitle are reached only outside it.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new MainFragment();
			case 1:
				return new SettingsFragment();
			case 2:
				return new NetInfoFragment();
			case 3:
				return new AppConnectionsFragment();

			}
			return null;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale so case rules follow the user's
			// language.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_log).toUpperCase(l);
			case 1:
				return getString(R.string.title_settings).toUpperCase(l);
			case 2:
				return getString(R.string.title_filter).toUpperCase(l);
			case 3:
				return getString(R.string.title_conn).toUpperCase(l);
			}
			return null;
		}
	}
}
