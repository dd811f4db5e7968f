// Stand-in for the host platform's RPC between nodes: every node is in this JVM, so the method is called directly.
package kd.bos.mservice.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EndPointDispatchServiceHelper {

    // Calls the public static method of that name and arity.
    public static Object invoke(String ip, String className, String methodName, Object[] args) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot invoke " + className + "." + methodName + " on " + ip, e);
        }
        throw new RuntimeException("no public static " + className + "." + methodName + " for " + args.length + " arguments");
    }
}
