/*
 * Drives a listener from a Handler in an alternating pattern: onTick, then after interval
 * onFinish, then after interval onTick again. This continues until the shared runCount reaches
 * maxRuns. start repeats with no practical limit, and stop removes both pending callbacks.
 */
package app.util;

import android.os.Handler;

import app.task.BackgroundTask;

public class RepeatTimer {

  public interface TimerListener {

    void onTick();

    void onFinish();
  }

  /**
   * Bound to the Looper of the thread that builds the timer, so all callbacks run on that thread.
   */
  private final Handler handler = new Handler();
  private final long interval;
  private boolean running;
  private int maxRuns;
  private int runCount;
  private final TimerListener listener;
  private final BackgroundTask firstTick = new BackgroundTask() {
    @Override
    protected void execute() {
      listener.onTick();
      if (++runCount < maxRuns) {
        handler.postDelayed(secondTick, interval);
      }
    }
  };
  private final BackgroundTask secondTick = new BackgroundTask() {
    @Override
    protected void execute() {
      listener.onFinish();
      if (++runCount < maxRuns) {
        handler.postDelayed(firstTick, interval);
      }
    }
  };

  public RepeatTimer(long interval, TimerListener listener) {
    this.interval = interval;
    this.listener = listener;
    this.running = true;
  }

  public void start() {
    startRepeating(Integer.MAX_VALUE);
  }

  public void stop() {
    if (running) {
      handler.removeCallbacks(secondTick);
      handler.removeCallbacks(firstTick);
    }
  }

  /**
   * Trace for times 3: onTick now, then onFinish (count 1), onTick (count 2), onFinish (count 3),
   * where it ends. Pending posts are removed first so a restart does not leave two chains running.
   */
  public void startRepeating(int times) {
    if (running) {
      maxRuns = times;
      runCount = 0;
      stop();
      listener.onTick();
      handler.postDelayed(secondTick, interval);
    }
  }
}
