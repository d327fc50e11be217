package versioning;

import runtime.RuntimeVersion;

public abstract class AppVersionProvider {

    /**
     * Returns null when RuntimeVersion cannot be loaded at run time.
     */
    public static String getAppVersion() {
        try {
            return RuntimeVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }

    }

}
