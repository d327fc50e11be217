package versioning;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process-wide list of libraries registered at run time. LibraryVersionComponent reads it on
 * every getUserAgent call, in registration order.
 */
public class GlobalLibraryVersionRegistrar {

    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    private final Set<Library> libraries = new LinkedHashSet<>();

    GlobalLibraryVersionRegistrar() {
    }

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public void register(String name, String version) {
        libraries.add(new Library(name, version));
    }

    public Set<Library> getRegisteredLibraries() {
        return libraries;
    }
}
