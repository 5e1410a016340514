package unnamed;

import java.util.Map;

/**
 * The settings of the app and the device that a RequestFactory puts into each request.
 */
interface AppSettings {
	/** Keys of the extra settings. */
	enum Key {
		FONT_TOKEN
	}

	Map<Key, String> getExtras();

	String getDeviceModel();

	String getOsVersion();

	/**
	 * Boxed Boolean, so the value may be null rather than false.
	 */
	Boolean getDebugFlag();

	String getPlatform();

	String getBuildId();
}
