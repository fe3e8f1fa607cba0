package com.zennotec.cp.sys.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the gateway's utilities: queues datapoint telegrams and hands them, in order,
 * to a callback on one worker thread.
 */
public class DPTaskRunner implements Runnable {

	/**
	 * Handles one queued telegram on the worker thread.
	 */
	public interface DPTaskCallback {
		public void handleRequestSync(int id, Object value);
	}

	private DPTaskCallback callback;
	private BlockingQueue tasks;

	public DPTaskRunner(DPTaskCallback callback, int capacity, String threadName) {
		this.callback = callback;
		this.tasks = new ArrayBlockingQueue(capacity);
		Thread worker = new Thread(this, threadName);
		worker.setDaemon(true);
		worker.start();
	}

	public void addDPTask(int id, Object value) {
		if (!tasks.offer(new Object[] { new Integer(id), value })) {
			System.out.println("task queue full, telegram dropped: " + id + " = " + value);
		}
	}

	public void run() {
		while (true) {
			Object[] task;
			try {
				task = (Object[]) tasks.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				callback.handleRequestSync(((Integer) task[0]).intValue(), task[1]);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
