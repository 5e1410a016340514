/*
 * Holds ten immutable, package-private values that the constructor copies one to one from its
 * parameters. The class has no methods, so code in the same package reads the fields directly.
 */
package unnamed;

/**
 * The device and app facts sent with one request, under its own random key.
 */
final class RequestModel {
	final String model;
	final String requestKey;
	final String osVersion;
	/**
	 * A boxed Boolean, so unlike a primitive it may also be null.
	 */
	final Boolean debug;
	final String fontToken;
	final String installId;
	final String platform;
	final String buildId;
	final String appName;
	final String appVersion;

	RequestModel(String model, String requestKey, String osVersion, Boolean debug, String fontToken, String installId,
			String platform, String buildId, String appName, String appVersion) {
		this.model = model;
		this.requestKey = requestKey;
		this.osVersion = osVersion;
		this.debug = debug;
		this.fontToken = fontToken;
		this.installId = installId;
		this.platform = platform;
		this.buildId = buildId;
		this.appName = appName;
		this.appVersion = appVersion;
	}
}
