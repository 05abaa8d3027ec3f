/*
 * Accepts any object, including null, and ignores it without side effects.
 */
package app.util.sink.noop;

public class NoOpSink {

    public static void discard(Object value) {}

}
