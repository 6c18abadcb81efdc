/*
 * Runs a GUIInProgress dialog on the event thread with a listener whose task blocks until
 * released, then checks two stop paths. One is a task that throws the interrupt stop exception;
 * the other is a click on the dialog's visible button. In both cases the listener must see task,
 * interrupt and finish in that order, and the dialog must stop being displayable.
 */
package br.com.sellefen.lyria.dvd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressListener;
import br.com.jalnomex.lyria.gui.custom.GUIInProgressStopException;

/** The progress dialog the long tasks (automatic body, similar tone, export...) run under: its stop paths. */
class GUIInProgressTest {

	@BeforeAll
	static void language() throws Exception {
		LyriaLanguage.loadLanguage();
	}

	/**
	 * Logs the callbacks in order. Its latches tell the test when the task has begun, free the
	 * task, and signal onFinish; stop decides whether the task ends by throwing.
	 */
	private static class Recorder implements GUIInProgressListener {
		final List<String> calls = new CopyOnWriteArrayList<>();
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		final boolean stop;

		Recorder(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void doTask() throws GUIInProgressStopException {
			calls.add("task");
			started.countDown();
			try {
				// The wait is bounded, so a task that is never released still ends after 10 s.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Catching the exception cleared the interrupt flag, so it is set again.
				Thread.currentThread().interrupt();
			}
			if (stop) {
				throw new GUIInProgressStopException(GUIInProgressStopException.INTERRUPT);
			}
		}

		@Override
		public void onInterrupt() {
			calls.add("interrupt");
		}

		@Override
		public void onFinish() {
			calls.add("finish");
			finished.countDown();
		}
	}

	private static GUIInProgress start(Recorder r) throws Exception {
		GUIInProgress[] gui = new GUIInProgress[1];
		SwingUtilities.invokeAndWait(() -> {
			gui[0] = new GUIInProgress("task");
			gui[0].setGUIInProgressListener(r);
			gui[0].start();
		});
		// The started latch confirms that doTask is running before the test acts.
		assertTrue(r.started.await(10, TimeUnit.SECONDS));
		return gui[0];
	}

	private static void waitClosed(GUIInProgress gui) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each empty invokeAndWait lets queued event-thread work, such as the dispose, run before
		// the next check, for up to 10 s.
		while (gui.isDisplayable() && System.currentTimeMillis() < end) {
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertFalse(gui.isDisplayable());
	}

	@Test
	void aTaskThatStopsItselfIsReportedAsInterruptedThenFinished() throws Exception {
		Recorder r = new Recorder(true);
		GUIInProgress gui = start(r);
		assertTrue(gui.isShowing());
		r.release.countDown();
		assertTrue(r.finished.await(10, TimeUnit.SECONDS));
		waitClosed(gui);
		assertEquals(List.of("task", "interrupt", "finish"), r.calls);
	}

	@Test
	void cancelTellsTheListenerAndCloses() throws Exception {
		Recorder r = new Recorder(false);
		GUIInProgress gui = start(r);
		// Cancel fires while doTask is still blocked, so interrupt and finish are expected before
		// the task is released.
		SwingUtilities.invokeAndWait(() -> cancelButton(gui.getContentPane()).doClick());
		waitClosed(gui);
		assertEquals(List.of("task", "interrupt", "finish"), r.calls);
		// Frees the blocked task so its thread does not sit out the 10 s wait.
		r.release.countDown();
	}

	/**
	 * Returns the first visible button found directly in the container; nested panels are not
	 * searched.
	 */
	private static JButton cancelButton(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && child.isVisible()) {
				return (JButton) child;
			}
		}
		throw new AssertionError("no cancel button");
	}
}
