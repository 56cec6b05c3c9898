package b.b.b;

import java.io.IOException;

/**
 * A named service thread whose body is runServer. It wraps a Thread instead of extending it,
 * because Thread.stop() is final; stop() asks the subclass to shut down, which must unblock
 * runServer.
 */
public abstract class ServiceThread {
    private final Thread thread;
    private volatile boolean stopRequested;

    protected ServiceThread(String name) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runServer();
            }
        }, name);
    }

    protected abstract void runServer();

    /**
     * Releases what runServer blocks on, e.g. closes its server socket.
     */
    public abstract void shutdown() throws IOException;

    public void start() {
        thread.start();
    }

    public void stop() throws IOException {
        stopRequested = true;
        shutdown();
    }

    /**
     * @return true while the thread runs and no stop was requested
     */
    public boolean isAlive() {
        return !stopRequested && thread.isAlive();
    }
}
