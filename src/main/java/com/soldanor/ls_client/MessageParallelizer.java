package com.soldanor.ls_client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class MessageParallelizer implements BatchListener {
	
    private static final int EMPTY=1;
    
    private static final int BATCHING=2;
    
    private static final int SENDING=3;
    
	/**
	 * Thread pool to send messages in different threads. 
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool(
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread th = new Thread(r, "SendMessage thread");
					// Daemon threads do not keep the JVM alive.
					th.setDaemon(true);
					return th;
				}					
            });
	
	/**
	 * Queue of messages to process.
	 */
	private ConcurrentLinkedQueue<MessageManager> queue;
	
	/**
	 * Current parallelizer status.
	 */
	private int status;
	
	/**
	 * Number of enqueued messages not yet batched. 
	 */
	private int waitingToBeBatched;
	
	/**
	 * Number of batched messages not yet processed.
	 */
	private int batched;
	
	/**
	 * Monitor of the current message batch.
	 */
	private BatchMonitor monitor;
	
	/**
	 * Object used to send the messages.
	 */
	private ServerManager manager;
	    
    /**
     * Constructor  
     */ 
	public MessageParallelizer(BatchMonitor monitor, ServerManager manager) {
		this.queue = new ConcurrentLinkedQueue<MessageManager>();
		this.status = EMPTY;
		this.waitingToBeBatched = 0;
		this.batched = 0;
		this.monitor = monitor;
		monitor.setListener(this);
		this.manager = manager;
	}

	/**
	 * Add messages to the processing queue.
	 * @param msg
	 * @throws PhaseException 
	 */
	void enqueueMessage(MessageManager msg, int prog) throws PhaseException {
		synchronized (this) {
			if (status == EMPTY) {
				status = BATCHING;
			}
			queue.add(msg);
			waitingToBeBatched++;
			// Only the message that makes the pending count 1 starts the send chain. Later
			// messages are picked up by onMessageBatched, which schedules one more poll per
			// batched message.
			if (waitingToBeBatched == 1) {
				batchMessage();
			}
		}
	}	
	
	/**
	 * Called when a message has been added to the current batch.
	 */
	@Override
	public synchronized void onMessageBatched() {
		waitingToBeBatched--;
		batched++;
		batchMessage();
		// Only the first batched message of a BATCHING phase schedules a batch close; the state
		// then moves to SENDING.
		if (status == BATCHING) {
			prepareCloseBatch();
			status = SENDING;
		}
	}

	/** Called when the sending of a message has completed.
	 */
	synchronized void onProcessed() {
		batched--;
		if (batched == 0 && waitingToBeBatched == 0) {
			// Forwarding has finished
			status = EMPTY;
		} else if (batched > 0){
			// Forwarding has not yet finished.
			prepareCloseBatch();
			status = SENDING;			
		} else {
			status = BATCHING;
		}
	}

	/**
	 * Prepare to close the message batch in a different thread.
	 */
	void prepareCloseBatch() {
		threadPool.submit(new Runnable() {
			@Override
			public void run() {				
				// The emptiness check, the close and the restart are done as one step, as seen by
				// any code that locks the same monitor.
				synchronized (monitor) {
					if (!monitor.isEmpty()) {
						manager.closeMessageBatch();
						// Start new batch
						try {
							// A new batch is opened right after the close so later messages are
							// still batched. Failures here are dropped.
							manager.batchMessageRequests(0);
						} catch (PhaseException e) {
							// ignored
						}
					}
				}
			}
		});
	}
	
	/**
	 * Sends the next queued message in a different thread, so as not to
	 * block the calling thread.
	 */
	synchronized void batchMessage() {
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				MessageManager msg = queue.poll();
				if (msg != null) {
					try {
						manager.sendMessage(msg, msg.getProg());
					} catch (PhaseException|PushConnException |PushServerException |PushUserException |SubscrException e) {
						// ignored
					} finally {
						// Runs even when sending fails, so the batched count still goes down. It
						// does not run when the poll finds the queue empty.
						onProcessed();
					}

				}
			}
		});		
	}
	
}
