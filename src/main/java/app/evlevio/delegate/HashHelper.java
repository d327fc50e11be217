/*
 * Combines an array's content hash with a class's hash into one code.
 */
package app.evlevio.delegate;

import java.util.Arrays;

public abstract class HashHelper {

    public static int hashFields(Class<?> clazz, Object[] values) {
        return Arrays.hashCode(values) * 31 + clazz.hashCode();
    }
}
