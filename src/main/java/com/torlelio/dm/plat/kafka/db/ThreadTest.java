/*
 * Runs submitted Tasks one at a time and in submission order, on a single daemon worker thread,
 * with up to 50000 tasks waiting.
 */
package com.torlelio.dm.plat.kafka.db;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadTest
{
	private ExecutorService service  ;
	/**
	 * When all 50000 slots are full, execute throws RejectedExecutionException, because no
	 * rejection handler is given.
	 */
	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(50000);

	public ThreadTest() {
		service = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, queue, new TFactory());
	}

	public void execute(Task task){
		service.execute(task);
	}
	
	class TFactory implements ThreadFactory
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			// Daemon threads do not keep the JVM alive, so tasks still queued when the JVM exits
			// never run.
			t.setDaemon(true);
			return t;
		}
	}

}
