package lib.util.task;

/**
 * Called back when a piece of work is done; the arguments are up to the caller.
 */
public interface Callback {

    void run(Object... args);
}
