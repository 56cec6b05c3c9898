package app.task;

/**
 * A unit of work handed to a Handler, a Thread or runOnUiThread; subclasses say what it does in execute().
 */
public abstract class BackgroundTask implements Runnable {

    @Override
    public final void run() {
        execute();
    }

    protected abstract void execute();
}
