package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Facts about this installation of the app.
 */
final class DeviceInfo {
	private static final String PREFS = "device_info";
	private static final String KEY_INSTALL_ID = "install_id";

	private DeviceInfo() {
	}

	/**
	 * A random id made on first use and kept in preferences, so it stays the same until the app
	 * is installed again.
	 */
	static synchronized String getInstallId(Context context) {
		// Synchronized so two first calls cannot each create and store a different id. apply
		// updates the in-memory value at once.
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_INSTALL_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL_ID, id).apply();
		}
		return id;
	}
}
