package app.text;

public final class StringUtils {
	public static String join(String[] parts, String separator) {
		return String.join(separator, parts);
	}
}
