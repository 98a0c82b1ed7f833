/*
 * Produces a user-agent string from library versions. The versions collected from the container
 * are serialized once, at construction. The versions held in the VersionStore are serialized again
 * on every getUserAgent call and appended after a space.
 */
package injection;

import components.ComponentBuilder;
import components.Dependency;
import components.DependencyContainer;

import java.util.Iterator;
import java.util.Set;

public class UserAgentProvider implements InfoProvider {
    private final String dependencyInfo;
    private final VersionStore store;

    /**
     * Joins the entries as name/version, separated by single spaces with no trailing space, in the
     * set's iteration order; for example, a/1 and b/2 give "a/1 b/2", and an empty set gives an
     * empty string.
     */
    private static String serialize(Set<LibraryVersion> libraries) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> iterator = libraries.iterator();
        while (iterator.hasNext()) {
            LibraryVersion libraryVersion = iterator.next();
            sb.append(libraryVersion.getName());
            sb.append('/');
            sb.append(libraryVersion.getVersion());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    private static InfoProvider create(DependencyContainer container) {
        return new UserAgentProvider(container.getAll(LibraryVersion.class), VersionStore.getInstance());
    }

    @Override // injection.InfoProvider
    public String getUserAgent() {
        // With no stored versions, only the container part is returned, with no trailing space.
        if (!this.store.getVersions().isEmpty()) {
            return dependencyInfo + " " + serialize(this.store.getVersions());
        }
        return dependencyInfo;
    }

    public static ComponentBuilder<InfoProvider> component() {
        return ComponentBuilder.builder(InfoProvider.class).add(Dependency.setOf(LibraryVersion.class)).factory(container -> create(container)).build();
    }

    UserAgentProvider(Set<LibraryVersion> libraries, VersionStore versionStore) {
        this.dependencyInfo = serialize(libraries);
        this.store = versionStore;
    }
}
