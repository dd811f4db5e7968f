// Stand-in for the host platform's extension lookup: a java.util.ServiceLoader provider of a type, by name.
package kd.bos.extension;

import java.util.ServiceLoader;

public class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    // The provider whose class's simple name is name, else null.
    public T getExtension(String name) {
        for (T provider : ServiceLoader.load(type)) {
            if (provider.getClass().getSimpleName().equals(name)) {
                return provider;
            }
        }
        return null;
    }
}
