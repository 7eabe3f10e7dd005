/*
 * Runs queued MessageTasks one at a time on a single background thread and lets a task be
 * cancelled whether it is waiting or running. enqueue appends under the queue lock and either
 * starts a worker, if none exists, or wakes the current one. The worker takes tasks in order,
 * waits up to one second when the queue is empty, and exits if it is still empty. The static
 * fields queue, worker, current and interruptCallbacks are changed only while holding the queue's
 * monitor.
 */
package tv.tok.chat;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTvConfig;
import tv.tok.util.ContextTask;

class ChatTaskQueue {
  private static class QueueWorker extends ContextTask {
    public QueueWorker() {
      super(TokTvConfig.appContext, "TOK.tv-ChatTaskQueue");
    }

    @Override
    public void execute() {
      // aborted becomes true once a task is taken and is cleared only when execute returns or
      // fails with an error other than InterruptedException.
      boolean aborted;
      do {
        aborted = false;
        synchronized (queue) {
          if (queue.size() == 0) {
            try {
              // Waits at most one second for the notify in enqueue, and an interrupt during the
              // wait ends this worker.
              queue.wait(1000);
            } catch (InterruptedException ex) {
              worker = null;
              return;
            }
          }

          // If the queue is still empty after the wait, the worker clears itself and exits, and
          // the next enqueue starts a new thread.
          if (queue.size() == 0) {
            worker = null;
            return;
          }

          current = queue.remove(0);
          aborted = true;
        }

        try {
          current.execute();
          aborted = false;
        } catch (InterruptedException ex) {
        } catch (Throwable ex) {
          Log.e(TokTvConfig.chatLogTag, "unexpected exception while executing chat send task", ex);
          aborted = false;
        }

        synchronized (queue) {
          // Thread.interrupted clears the flag while checking it, so an interrupt that arrived
          // after execute finished still counts as a cancel and runs the callbacks.
          if (Thread.interrupted() || aborted) {
            for (Runnable callback : interruptCallbacks) {
              try {
                callback.run();
              } catch (Throwable ex) {
                Log.e(TokTvConfig.chatLogTag, "unexpected exception while calling interruption callback of send task", ex);
              }
            }
            aborted = true;
          }

          current = null;
          // Callbacks belong only to the task that just ran, so they are cleared whether or not it
          // was cancelled.
          interruptCallbacks.clear();

          // After a cancel this thread exits, and a fresh worker with no pending interrupt takes
          // any remaining tasks.
          if (aborted) {
            worker = null;
            if (queue.size() > 0) {
              worker = new Thread(new QueueWorker());
              worker.start();
            }
            return;
          }
        }
      } while (true);
    }
  }

  private static final List<MessageTask> queue = new ArrayList<>();

  private static Thread worker = null;

  @SuppressLint("StaticFieldLeak")
  private static MessageTask current = null;

  private static final List<Runnable> interruptCallbacks = new ArrayList<>();

  public static void enqueue(MessageTask task) {
    synchronized(queue) {
      queue.add(task);

      if (worker == null) {
        worker = new Thread(new QueueWorker());
        worker.start();
      } else {
        queue.notify();
      }
    }
  }

  public static boolean cancelTask(int taskId, Runnable callback) {
    synchronized (queue) {
      if (current != null && current.getTaskId() == taskId) {
        // the running task is interrupted; the callback runs once the worker notices it
        interruptCallbacks.add(callback);
        worker.interrupt();
        return true;
      }
      // A task that is still waiting is removed, and its callback runs at once on the caller's
      // thread while the lock is held; if no task matches the id, false is returned.
      int index = -1;
      for (int i = 0; i < queue.size(); ++i) {
        if (queue.get(i).getTaskId() == taskId) {
          index = i;
          break;
        }
      }
      if (index != -1) {
        queue.remove(index);

        if (callback != null) {
          callback.run();
        }

        return true;
      } else {
        return false;
      }
    }
  }
}
