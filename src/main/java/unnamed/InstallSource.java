/*
 * Maps an installer name to one of four install kinds, and each kind carries a fixed integer code.
 */
package unnamed;

/** How the application was installed. */
public enum InstallSource {
    DEVELOPER(1),
    USER_SIDELOAD(2),
    TEST_DISTRIBUTION(3),
    APP_STORE(4);

    private final int code;

    InstallSource(int code) {
        this.code = code;
    }

    /**
     * The single matching name maps to TEST_DISTRIBUTION, any other non-null name to APP_STORE,
     * and null to DEVELOPER, so USER_SIDELOAD never comes from here.
     */
    public static InstallSource fromInstaller(String installer) {
        if ("io.crash.air".equals(installer)) {
            return TEST_DISTRIBUTION;
        }
        if (installer != null) {
            return APP_STORE;
        }
        return DEVELOPER;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }
}
