// Stand-in for the host platform's RPC between nodes: every node is in this JVM, so the static method is called directly.
package kd.bos.mservice.endpoint;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EndPointDispatchServiceHelper {

    // Calls the public static method of that name and arity whose parameters accept the arguments.
    public static Object invoke(String ip, String className, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && accepts(method.getParameterTypes(), actual)) {
                    return method.invoke(null, actual);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot invoke " + className + "." + methodName + " on " + ip, e);
        }
        throw new RuntimeException("no public static " + className + "." + methodName + " for " + actual.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
