/*
 * Checks handleResult with a callback that records each call as text, so the order and contents of
 * the calls are compared as one list.
 */
package app.perms;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** handleResult splits the answer and reports each list that is not empty. */
public class PermissionHelperTest {
	private final List<String> calls = new ArrayList<String>();
	private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
		@Override
		public void onPermissionsGranted(int requestCode, List<String> perms) {
			calls.add("granted " + requestCode + " " + perms);
		}

		@Override
		public void onPermissionsDenied(int requestCode, List<String> perms) {
			calls.add("denied " + requestCode + " " + perms);
		}
	};

	@Test
	public void splitsGrantedFromDenied() {
		// a and c are granted and b denied, so granted comes first with [a, c], then denied with
		// [b], both with code 25.
		PermissionHelper.handleResult(25, new String[] {"a", "b", "c"}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}, callback);
		assertEquals(Arrays.asList("granted 25 [a, c]", "denied 25 [b]"), calls);
	}

	@Test
	public void reportsOnlyListsThatAreNotEmpty() {
		PermissionHelper.handleResult(35, new String[] {"a"}, new int[] {PackageManager.PERMISSION_DENIED}, callback);
		// Empty arrays produce no call at all, so only the single denial is recorded.
		PermissionHelper.handleResult(35, new String[0], new int[0], callback);
		assertEquals(Arrays.asList("denied 35 [a]"), calls);
	}
}
