package org.evvolio.drony;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.filter.AddFilterRuleFragment;

/**
 * Hosts AddFilterRuleFragment; the intent extras (network, rule id and timestamp, or the prefill
 * values) become the fragment arguments.
 */
public class AddFilterRuleActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(android.R.id.content) == null) {
			Bundle b = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
			Fragment fragment = new AddFilterRuleFragment();
			fragment.setArguments(b);
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
