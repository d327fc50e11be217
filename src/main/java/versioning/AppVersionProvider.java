package versioning;

import kotlin.KotlinVersion;

public abstract class AppVersionProvider {

    /**
     * Returns null when KotlinVersion cannot be loaded at run time.
     */
    public static String getKotlinVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }

    }

}
