// Stand-in for dcm4che2 2.0.x (org.dcm4che2.net.NewThreadExecutor): runs each task on a new
// (daemon) thread named after the executor.
package org.dcm4che2.net;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class NewThreadExecutor implements Executor {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public NewThreadExecutor(String name) {
		this.name = name;
	}

	public void execute(Runnable r) {
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		t.start();
	}
}
