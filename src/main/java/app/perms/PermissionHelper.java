/*
 * Wraps Android runtime permissions in three steps. hasPermissions checks the current grants,
 * requestPermissions asks through a Request's fragment, and handleResult turns the fragment's
 * answer into calls on a PermissionCallback. The request code given to Request comes back
 * unchanged to both callback methods, so one callback can serve several requests.
 */
package app.perms;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Runtime permissions asked through a fragment, whose onRequestPermissionsResult gets the answer. */
public class PermissionHelper {
	public interface PermissionCallback {
		void onPermissionsGranted(int requestCode, List<String> perms);

		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	/** The fragment that asks, the request code and the permissions. */
	public static class Request {
		private final Fragment fragment;
		private final int requestCode;
		private final String[] permissions;

		public Request(Fragment fragment, int requestCode, String... permissions) {
			this.fragment = fragment;
			this.requestCode = requestCode;
			this.permissions = permissions;
		}
	}

	/**
	 * With no permissions given, the loop never runs and the answer is true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	public static void requestPermissions(Request request) {
		request.fragment.requestPermissions(request.permissions, request.requestCode);
	}

	/** Splits the answer into granted and denied permissions and reports each list that is not empty. */
	public static void handleResult(int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		// Answers are paired by index, so grantResults must be at least as long as permissions.
		// For example, a, b and c answered granted, denied, granted yield granted [a, c] and then
		// denied [b].
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
			else denied.add(permissions[i]);
		}
		if (!granted.isEmpty()) callback.onPermissionsGranted(requestCode, granted);
		if (!denied.isEmpty()) callback.onPermissionsDenied(requestCode, denied);
	}
}
