/*
 * Puts SettingsFragment into the content view and shows the up arrow in the action bar.
 */
package biblia.sagrada.offline.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.permissions.SettingsFragment;

/** The launcher: shows SettingsFragment under an action bar with the up arrow. */
public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
