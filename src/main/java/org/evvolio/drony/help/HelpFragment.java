/*
 * Shows the bundled help page in a WebView after filling its HTML comment placeholders with
 * localized strings and the device id. The page is read from the assets and each marker is
 * replaced by plain string substitution. The result is loaded with the asset file as its base URL,
 * so relative links and images in the page resolve against the help folder.
 */
package org.evvolio.drony.help;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.zennorel.vpn.lib.SystemUtils;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drony_help, container, false);

        WebView webview = rootView.findViewById(R.id.help_webview);

        // Fill the localized texts into the placeholders of the help page
        String sHtmlData = SystemUtils.readAsset(this.getContext(), "help" + File.separator + "index.html");
        // String.replace swaps every occurrence, so a marker used twice is filled in both places,
        // and a marker missing from the page is skipped without error.
        sHtmlData = sHtmlData.replace("<!--help_title-->",      getString(R.string.help_title));
        sHtmlData = sHtmlData.replace("<!--help_howto_title-->",    getString(R.string.help_howto_title));
        sHtmlData = sHtmlData.replace("<!--help_start_go_to_settings_tab-->",    getString(R.string.help_start_go_to_settings_tab));
        sHtmlData = sHtmlData.replace("<!--help_go_to_wifi-->",    getString(R.string.help_go_to_wifi));
        sHtmlData = sHtmlData.replace("<!--help_enter_data_1-->",    getString(R.string.help_enter_data_1));
        sHtmlData = sHtmlData.replace("<!--help_enter_data_2-->",    getString(R.string.help_enter_data_2));
        sHtmlData = sHtmlData.replace("<!--help_enter_data_3-->",    getString(R.string.help_enter_data_3));
        sHtmlData = sHtmlData.replace("<!--help_enter_data_4-->",    getString(R.string.help_enter_data_4));
        sHtmlData = sHtmlData.replace("<!--help_start_drony_from_home_tab-->",    getString(R.string.help_start_drony_from_home_tab));
        sHtmlData = sHtmlData.replace("<!--help_you_are_done-->",    getString(R.string.help_you_are_done));
        sHtmlData = sHtmlData.replace("<!--help_all_apps_system_proxy-->",    getString(R.string.help_all_apps_system_proxy));
        sHtmlData = sHtmlData.replace("<!--help_least_3_0-->",    getString(R.string.help_least_3_0));


        // DronyApplication.deviceId is inserted unescaped; String.replace throws
        // NullPointerException if it is null.
        sHtmlData = sHtmlData.replace("<!--help_device_id-->", DronyApplication.deviceId);
        // A null MIME type makes WebView treat the data as HTML, and a null history URL falls back
        // to about:blank.
        webview.loadDataWithBaseURL("file:///android_asset/help/index.html", sHtmlData, null, null, null);
        return rootView;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Declares that this fragment contributes to the options menu.
		setHasOptionsMenu(true);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

}
