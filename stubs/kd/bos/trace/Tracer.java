// Stand-in for the host platform's tracer: opens spans under the current trace id.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
