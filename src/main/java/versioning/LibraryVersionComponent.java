/*
 * Publishes a user-agent string listing libraries as name/version pairs within Firebase's
 * component system. component() declares a dependency on the set of Library components and builds
 * instances through create, which also passes the global registrar. The injected libraries are
 * joined once in the constructor, while the registrar is read on every getUserAgent call, so
 * libraries registered later are appended.
 */
package versioning;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

public class LibraryVersionComponent implements UserAgentPublisher {

    private final String libraryInfo;
    private final GlobalLibraryVersionRegistrar registrar;

    LibraryVersionComponent(Set<Library> libraries, GlobalLibraryVersionRegistrar registrar) {
        libraryInfo = buildLibraryInfo(libraries);
        this.registrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(Library.class))
                .factory(container -> create(container))
                .build();
    }

    private static UserAgentPublisher create(ComponentContainer container) {
        return new LibraryVersionComponent(container.setOf(Library.class), GlobalLibraryVersionRegistrar.getInstance());
    }

    /**
     * Joins entries as name/version separated by single spaces in the set's iteration order; e.g.
     * libraries a 1.0 and b 2.0 give "a/1.0 b/2.0", and an empty set gives an empty string.
     */
    private static String buildLibraryInfo(Set<Library> libraries) {
        StringBuilder builder = new StringBuilder();
        for (Iterator<Library> iterator = libraries.iterator(); iterator.hasNext(); ) {
            Library library = iterator.next();
            builder.append(library.getName()).append('/').append(library.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // With no registered libraries the fixed part is returned alone, so no trailing space is
        // added.
        if (registrar.getRegisteredLibraries().isEmpty()) {
            return libraryInfo;
        }
        return libraryInfo + ' ' + buildLibraryInfo(registrar.getRegisteredLibraries());
    }
}
