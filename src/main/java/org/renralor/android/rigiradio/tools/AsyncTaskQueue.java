package org.renralor.android.rigiradio.tools;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed number of worker threads, at one thread priority, running the queued tasks in the order
 * they were added.
 */
public class AsyncTaskQueue {
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private final Thread[] workers;

	public AsyncTaskQueue(int workerCount, int priority) {
		workers = new Thread[workerCount];
		for (int i = 0; i < workerCount; i++) {
			workers[i] = new Thread() {
				public void run() {
					try {
						while (true) {
							Runnable task = tasks.take();
							try {
								task.run();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (InterruptedException e) {
						// quit()
					}
				}
			};
			workers[i].setPriority(priority);
			workers[i].setDaemon(true);
		}
	}

	public void start() {
		for (Thread worker : workers) worker.start();
	}

	public void addNewTask(Runnable task) {
		tasks.add(task);
	}

	/**
	 * Stops the workers; tasks not yet started are dropped.
	 */
	public void quit() {
		tasks.clear();
		for (Thread worker : workers) worker.interrupt();
	}
}
