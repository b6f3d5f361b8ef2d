package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in: the short name under which SettingsFragment extends PreferenceFragmentCompat. Each
 * lifecycle callback of the real class calls its short name, whose body calls the real one, and
 * each short call hands on to the real member.
 */
public abstract class i_2 extends PreferenceFragmentCompat {
	@Override
	public void onAttach(Context context) { x0(context); }
	public void x0(Context context) { super.onAttach(context); }

	@Override
	public void onCreate(Bundle savedInstanceState) { A0(savedInstanceState); }
	public void A0(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { j2(savedInstanceState, rootKey); }
	public abstract void j2(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { D0(menu, inflater); }
	public void D0(Menu menu, MenuInflater inflater) { super.onCreateOptionsMenu(menu, inflater); }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return O0(item); }
	public boolean O0(MenuItem item) { return super.onOptionsItemSelected(item); }

	@Override
	public void onResume() { U0(); }
	public void U0() { super.onResume(); }

	@Override
	public void onPause() { Q0(); }
	public void Q0() { super.onPause(); }

	@Override
	public void onStop() { X0(); }
	public void X0() { super.onStop(); }

	@Override
	public void onDestroyView() { H0(); }
	public void H0() { super.onDestroyView(); }

	@Override
	public void onDestroy() { F0(); }
	public void F0() { super.onDestroy(); }

	@Override
	public void onDetach() { I0(); }
	public void I0() { super.onDetach(); }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { v0(requestCode, resultCode, data); }
	public void v0(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

	public FragmentActivity s() { return getActivity(); }
	public Context z() { return getContext(); }
	public Resources U() { return getResources(); }
	public String b0(int resId) { return getString(resId); }
	public void X1(Intent intent) { startActivity(intent); }
	public void L1(boolean hasMenu) { setHasOptionsMenu(hasMenu); }
	public void b2(int preferencesResId) { addPreferencesFromResource(preferencesResId); }
	public Preference d(String key) { return findPreference(key); }
}
