// Stand-in for the host platform's extension lookup: picks among the java.util.ServiceLoader providers of a type.
package kd.bos.extension;

import java.util.ServiceLoader;

public class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    // Only records the type; providers are looked up when an extension is asked for.
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    // The provider whose class simple or full name equals name, else the first provider, else null.
    public T getExtension(String name) {
        T first = null;
        for (T provider : ServiceLoader.load(type)) {
            Class<?> c = provider.getClass();
            if (c.getSimpleName().equals(name) || c.getName().equals(name)) {
                return provider;
            }
            if (first == null) {
                first = provider;
            }
        }
        return first;
    }
}
