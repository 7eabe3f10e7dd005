/*
 * Base for chat message jobs: subclasses implement doSend and end each run by calling finish or
 * retry, which lead to onSuccess or onFailure. execute wraps doSend with a progress listener
 * acquired under "cm-" plus the message id and always releases it afterwards.
 */
package tv.tok.chat;

import android.content.Context;

import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;

abstract class MessageTask {
  protected Context context;
  private int taskId;

  protected Chat chat;
  protected Message message;

  private int retryCount;

  MessageTask(Context context, Chat chat, Message message)
  {
    // The task id is the message id, which is the value ChatTaskQueue.cancelTask compares against.
    this.taskId = message.getId();

    this.context = context;
    this.chat = chat;
    this.message = message;

    retryCount = 0;
  }

  public final int getTaskId() {
    return taskId;
  }

  protected abstract void doSend(ProgressListener progressListener) throws InterruptedException;
  protected abstract void onSuccess();
  protected abstract void onFailure();

  public final void execute() throws InterruptedException {
    ProgressListener progressListener = ProgressRegistry.acquire("cm-" + message.getId());
    try {
      doSend(progressListener);
    } finally {
      ProgressRegistry.release("cm-" + message.getId(), progressListener);
    }
  }

  void finish() throws InterruptedException {
    onSuccess();
  }

  // re-executes the task after an increasing delay, at most 4 times
  void retry(boolean forced) throws InterruptedException {
    ++retryCount;
    // retryCount counts calls, so the sleeps are 1, 2, 3 and 4 seconds and the fifth call fails,
    // while retry(false) fails at once.
    if (!forced || retryCount >= 5) {
      onFailure();
    } else {
      try {
        Thread.sleep(retryCount * 1000);
      } catch (InterruptedException ex) {
        throw ex;
      } catch (Throwable ignored) {
      }
      // execute is re-entered recursively on the same thread and acquires a new listener inside
      // the outer one.
      execute();
    }
  }
}
