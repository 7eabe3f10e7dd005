/*
 * Runs queued sync, refresh and fetch tasks one at a time by handing each to the newest listener
 * on the main thread, and dispatches the next task only after that listener calls onDone. The
 * queue, listener list, running flag and last fetch target are static state shared under one lock.
 * Tasks wait while no listener exists and start when a first listener is added while idle. A fetch
 * for the same target as the previous fetch is dropped.
 */
package tv.tok.taskqueue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tv.tok.util.HashUtils;
import tv.tok.util.StringUtils;

public class TaskDispatcher
{
	private static final Handler mainHandler =
		new Handler(Looper.getMainLooper());
	private static final Object lock = new Object();
	private static final List<TaskListener> listeners =
		new ArrayList<TaskListener>();
	private static final List<Task> queue = new ArrayList<Task>();
	/**
	 * Set by a dispatch and cleared only when onDone finds the queue empty; while true, new tasks
	 * just wait in the queue.
	 */
	private static boolean running = false;
	
	/**
	 * Hash of the last enqueued fetch target; it is never reset, so fetching A, A, B, A enqueues
	 * A, B, A.
	 */
	private static String lastTarget = null;
	
	//==================================================================//
	
	private static abstract class Task
	{
	}
	
	private static class SyncTask extends Task
	{
	}
	
	private static class RefreshTask extends Task
	{
	}
	
	private static class FetchTask extends Task
	{
		public String target;
	}
	
	//==================================================================//
	
	public interface TaskListener
	{
		public interface Callback
		{
			public void onDone();
		}
		
		public void refreshData(final Callback callback);
		public void syncData(final Callback callback);
		public void loadTarget(final String target, final Callback callback);
	}
	
	//==================================================================//
	
	public static void addListener(final TaskListener listener)
	{
		synchronized (lock)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(0, listener);
				// If a chain is already running, the new listener does not start another one.
				if (listeners.size() == 1 && !running)
				{
					dispatchNext(listener);
				}
			}
		}
	}
	
	public static void removeListener(final TaskListener listener)
	{
		synchronized (lock)
		{
			listeners.remove(listener);
		}
	}
	
	public static void enqueueSync()
	{
		synchronized (lock)
		{
			queue.add(new SyncTask());
			// Dispatches right away only when a listener exists and no task is running.
			if (!running && listeners.size() > 0)
			{
				// Dispatches right away when a listener exists and no task is still running.
				dispatchNext(listeners.get(0));
			}
		}
	}
	
	public static void enqueueRefresh()
	{
		synchronized (lock)
		{
			queue.add(new RefreshTask());
			if (!running && listeners.size() > 0)
			{
				dispatchNext(listeners.get(0));
			}
		}
	}
	
	public static void enqueueFetch(final String target)
	{
		synchronized (lock)
		{
			if (!StringUtils.isEmpty(target))
			{
				final String targetHash = HashUtils.hash(target);
				if (!targetHash.equals(lastTarget))
				{
					lastTarget = targetHash;
					final FetchTask task = new FetchTask();
					task.target = target;
					queue.add(task);
					if (!running && listeners.size() > 0)
					{
						dispatchNext(listeners.get(0));
					}
				}
			}
		}
	}
	
	/**
	 * Each call takes the head of the queue; the callback keeps this listener, so a running chain
	 * continues with it even if listeners are added or removed later.
	 */
	private static void dispatchNext(final TaskListener listener)
	{
		synchronized (lock)
		{
			if (queue.size() == 0)
			{
				// Clearing running here lets the next enqueue start a new chain.
				running = false;
				return;
			}
			else
			{
				final Task task = queue.remove(0);
				running = true;
				// onDone should be called once per task, because each call dispatches another
				// task.
				final TaskListener.Callback callback = new TaskListener.Callback()
				{
					@Override
					public void onDone()
					{
						dispatchNext(listener);
					}
				};
				if (task instanceof SyncTask)
				{
					dispatchSync(listener, callback);
				}
				else if (task instanceof RefreshTask)
				{
					dispatchRefresh(listener, callback);
				}
				else if (task instanceof FetchTask)
				{
					dispatchFetch(((FetchTask)task).target, listener, callback);
				}
			}
		}
	}
	
	//--------------------------------------------------------------------//
	
	private static void dispatchSync(final TaskListener listener,
		final TaskListener.Callback callback)
	{
		// On the main thread this runs inside the lock, so an onDone called synchronously
		// dispatches the next task recursively; from other threads it is posted.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			listener.syncData(callback);
		}
		else
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.syncData(callback);
				}
			});
		}
	}
	
	private static void dispatchRefresh(final TaskListener listener,
		final TaskListener.Callback callback)
	{
		// Same threading as dispatchSync: direct on the main thread, posted otherwise.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			listener.refreshData(callback);
		}
		else
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.refreshData(callback);
				}
			});
		}
	}
	
	private static void dispatchFetch(final String target,
		final TaskListener listener, final TaskListener.Callback callback)
	{
		// The target string captured here is the original, not its hash.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
		{
			listener.loadTarget(target, callback);
		}
		else
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.loadTarget(target, callback);
				}
			});
		}
	}
}
