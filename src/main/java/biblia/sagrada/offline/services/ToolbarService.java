/*
 * A started service only: onBind returns null, so binding to it gives no interface.
 */
package biblia.sagrada.offline.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Stand-in: the toolbar service of the larger program, which the settings screen only starts and stops. */
public class ToolbarService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
