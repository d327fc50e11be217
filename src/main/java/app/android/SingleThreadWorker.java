/*
 * Base for workers that run submitted tasks one at a time, in submission order, on a single
 * background thread. The executor exists from construction; stop() shuts it down and start()
 * creates a new one, so runTask must not be called between stop() and start().
 */
package app.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SingleThreadWorker
{
	private ExecutorService executor;

	public SingleThreadWorker()
	{
		ensureExecutor();
	}

	private void ensureExecutor()
	{
		if (this.executor == null)
		{
			this.executor = Executors.newSingleThreadExecutor();
		}
	}

	protected void runTask(Runnable runnable)
	{
		this.executor.execute(runnable);
	}

	public void start()
	{
		this.ensureExecutor();
	}

	/**
	 * shutdown() lets tasks that are already queued finish but accepts no new ones.
	 */
	public void stop()
	{
		this.executor.shutdown();
		this.executor = null;
	}
}
