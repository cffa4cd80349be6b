package dalbetia.mobile.adapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread runs tasks one at a time in the order they were posted. Callbacks run on that
 * worker thread, not on the caller's.
 */
public class BackgroundThreadQueue<T> {
  private BlockingQueue<TaskAndCallbackStruct> _queue;
  private Thread _thread;
 
  public interface Callback<Result> {
    public void callback(Result code);
  }
 
  public interface Task<Result> extends Runnable {
    public Result getResult();
  }
 
  private class TaskAndCallbackStruct {
    public Task<T> t;
    public Callback<T> cb;
 
    public TaskAndCallbackStruct(Task<T> t, Callback<T> cb) {
      this.t = t;
      this.cb = cb;
    }
  }
 
  public BackgroundThreadQueue() {
    _queue = new LinkedBlockingQueue<TaskAndCallbackStruct>();
    _thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!Thread.currentThread().isInterrupted()) {
          try {
            TaskAndCallbackStruct c = _queue.take();
            c.t.run();
            // The callback is optional and receives the task's result right after run().
            if (c.cb != null) {
              c.cb.callback(c.t.getResult());
            }
          } catch (InterruptedException e) {
            // Interrupting ends the loop, and tasks still queued are never run.
            break;
          } catch (RuntimeException e) {
            // A failing task or callback ends only itself; the worker goes on with the next one.
          }
        }
      }
    });
    // A daemon thread, so a pending take() does not keep the process alive.
    _thread.setDaemon(true);
    _thread.start();
  }
 
  public void interrupt() {
    _thread.interrupt();
  }
 
  public void post(Task<T> t) {
    post(t, null);
  }
 
  public void post(Task<T> t, Callback<T> cb) {
    try {
      _queue.put(new TaskAndCallbackStruct(t, cb));
    } catch (InterruptedException e) {
      // The queue has no bound, so the task is queued anyway and the caller keeps its interrupt.
      _queue.offer(new TaskAndCallbackStruct(t, cb));
      Thread.currentThread().interrupt();
    }
  }
}
