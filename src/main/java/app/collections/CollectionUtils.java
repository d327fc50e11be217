package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CollectionUtils {
	/** An unmodifiable copy of the collection, in its order. */
	public static List toList(Collection collection) {
		return Collections.unmodifiableList(new ArrayList(collection));
	}
}
