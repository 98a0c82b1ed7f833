/*
 * Builds components that add LibraryVersion entries to a set. Each entry is either a fixed name
 * and version, or a version that an Extractor computes from the Context the container supplies
 * when the component is created.
 */
package injection;

import android.content.Context;

import components.ComponentBuilder;
import components.Dependency;
import components.DependencyContainer;

public class DependencyFactory {
    public static ComponentBuilder<?> createVersionDependency(String libraryName, String version) {
        return ComponentBuilder.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    private static LibraryVersion createVersionInfo(String libraryName, Extractor<Context> extractor, DependencyContainer container) {
        return LibraryVersion.create(libraryName, extractor.extract((Context)container.get(Context.class)));
    }

    /**
     * Declares Context as required, so the container can hand it to createVersionInfo when the
     * factory runs.
     */
    public static ComponentBuilder<?> createDependency(String libraryName, Extractor<Context> extractor) {
        return ComponentBuilder.setBuilder(LibraryVersion.class).add(Dependency.required(Context.class)).factory(container -> createVersionInfo(libraryName, extractor, container)).build();
    }

    public interface Extractor<T> {
        String extract(T t);
    }
}
