/*
 * Builds a RequestModel from device and app data: createRequest reads the model, OS version, debug
 * flag, platform and build ID from AppSettings, a font token from its extras map and the install
 * ID from DeviceInfo, then adds the app name and version fixed at construction.
 */
package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

class RequestFactory {

    private final Context context;
    private final AppSettings settings;
    private final String appName;
    private final String appVersion;

    public RequestFactory(Context context, AppSettings settings, String appName, String appVersion) {
        this.context = context;
        this.settings = settings;
        this.appName = appName;
        this.appVersion = appVersion;
    }

    public RequestModel createRequest() {
        final Map<AppSettings.Key, String> extras = settings.getExtras();
        final String model = settings.getDeviceModel();
        final String osVersion = settings.getOsVersion();
        final Boolean debug = settings.getDebugFlag();
        // Map.get gives null when the extras hold no FONT_TOKEN entry, so the model can receive a
        // null token.
        final String fontToken = extras.get(AppSettings.Key.FONT_TOKEN);
        final String installId = DeviceInfo.getInstallId(context);
        final String platform = settings.getPlatform();
        final String buildId = settings.getBuildId();

        // A new random UUID per call, so each request built here gets its own key.
        final String requestKey = UUID.randomUUID().toString();

        return new RequestModel(model, requestKey, osVersion, debug, fontToken, installId, platform, buildId, appName, appVersion);
    }
}
