package app.text;

import java.util.Arrays;

public final class StringUtils {
	/** A null part counts as empty, so the text "null" never shows up (e.g. a contact without country). */
	public static String join(String[] parts, String separator) {
		return String.join(separator, Arrays.stream(parts).map(part -> part == null ? "" : part).toArray(String[]::new));
	}
}
