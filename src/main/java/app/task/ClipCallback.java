package app.task;

/**
 * A callback that carries its results as arguments; what it returns is up to the caller.
 */
public interface ClipCallback {

    boolean call(Object... params);
}
