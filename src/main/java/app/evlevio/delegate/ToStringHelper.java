/*
 * Builds a string like Name[a=1, b=2] from a class's simple name, a semicolon-separated list of
 * field names and values matched to them by position.
 */
package app.evlevio.delegate;

public abstract class ToStringHelper {

    public static String buildToString(Object[] values, Class clazz, String mappings) {
        int index = 0;
        // An empty mapping gives no names, so the result is just Name[]; values past the last name
        // are not printed.
        String[] fieldNames = mappings.length() == 0 ? new String[]{} : mappings.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getSimpleName());
        builder.append("[");
        while (index < fieldNames.length) {
            builder.append(fieldNames[index]);
            builder.append("=");
            builder.append(values[index]);
            if (index != fieldNames.length - 1) {
                builder.append(", ");
            }
            ++index;
        }
        builder.append("]");
        return builder.toString();
    }
}
