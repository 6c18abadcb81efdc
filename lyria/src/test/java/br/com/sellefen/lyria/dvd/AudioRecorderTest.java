/*
 * Drives the dictation dialog GUIAudioRecorder through its buttons, with lyria.sound.capture set
 * to a WAV file written in setup and lyria.sound.playback set to a raw output file. Setup builds 2
 * s of tone, saves it unsigned, opens the dialog on the event thread and finds its window; every
 * read or click of the dialog's private fields goes through onEdt. The first test records two
 * clips, plays and pauses them, then removes one after confirming. The second plays a bare
 * AudioClip, pauses it and checks that stop still ends it.
 */
package br.com.sellefen.lyria.dvd;

import static br.com.sellefen.lyria.dvd.ViewerStudy.await;
import static br.com.sellefen.lyria.dvd.ViewerStudy.closeDialog;
import static br.com.sellefen.lyria.dvd.ViewerStudy.closeMessage;
import static br.com.sellefen.lyria.dvd.ViewerStudy.field;
import static br.com.sellefen.lyria.dvd.ViewerStudy.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.com.jalnomex.lyria.audio.AudioClip;
import br.com.jalnomex.lyria.audio.AudioClipRecorder;
import br.com.jalnomex.lyria.config.LyriaLanguage;

/**
 * Dictation, on the sound device's stand-in (stubs/sound, on the tests' classpath): the
 * microphone says what a WAV file made here holds, the speaker's bytes land in a file.
 */
class AudioRecorderTest {
	/**
	 * JUnit gives each test a fresh folder, so voice.wav and played.raw never carry over between
	 * tests.
	 */
	@TempDir
	Path tmp;
	/**
	 * Receives the bytes sent to playback; its length rising above 0 is the sign that playing has
	 * begun.
	 */
	File played;
	/**
	 * Signed samples the recorder is expected to hand back, compared with the first clip's bytes.
	 */
	byte[] spoken;
	GUIAudioRecorder screen;

	@BeforeEach
	void soundDevice() throws Exception {
		LyriaLanguage.loadLanguage();
		// 2 s of a rising tone, as an 8-bit WAV file holds it (unsigned); the recorder takes it signed
		byte[] pcm = new byte[64000];
		spoken = new byte[64000];
		for (int i = 0; i < 64000; i++) {
			// The phase step 0.05 + i * 1e-6 grows with i, so the pitch rises; scaling by 100
			// keeps each sample within -100..100, inside a byte.
			spoken[i] = (byte) (Math.sin(i * (0.05 + i * 1e-6)) * 100);
			// XOR with 0x80 turns signed into unsigned 8-bit: 0 becomes 128, and -100 (0x9C)
			// becomes 28 (0x1C).
			pcm[i] = (byte) (spoken[i] ^ 0x80);
		}
		// 32000 samples per second, 8-bit, mono and unsigned, so the 64000 samples last 2 s.
		AudioFormat f = new AudioFormat(32000f, 8, 1, false, false);
		File wav = tmp.resolve("voice.wav").toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length), AudioFileFormat.Type.WAVE, wav);
		played = tmp.resolve("played.raw").toFile();
		System.setProperty("lyria.sound.capture", wav.getPath());
		System.setProperty("lyria.sound.playback", played.getPath());
		// the viewer's speech button does this; the dialog is modal
		SwingUtilities.invokeLater(() -> new GUIAudioRecorder(ViewerStudy.STUDY));
		// The modal constructor does not return while the dialog is open, so the window is looked
		// up instead of taken from new.
		screen = ViewerStudy.window(GUIAudioRecorder.class);
	}

	@AfterEach
	void close() throws Exception {
		// Window changes are made on the event thread, where Swing expects them.
		onEdt(() -> {
			screen.dispose();
			return null;
		});
		// Cleared so that later tests do not read or write this test's temporary files.
		System.clearProperty("lyria.sound.capture");
		System.clearProperty("lyria.sound.playback");
	}

	private void click(String button) throws Exception {
		onEdt(() -> {
			((JButton) field(screen, button)).doClick();
			return null;
		});
	}

	private String status() throws Exception {
		return onEdt(() -> ((JLabel) field(screen, "statusLabel")).getText());
	}

	private int rows() throws Exception {
		return onEdt(() -> ((JTable) field(screen, "table")).getRowCount());
	}

	/**
	 * Waiting for the recording status makes Stop land on a running capture. Waiting for the row
	 * count confirms that the new clip arrived as row number clips.
	 */
	private void record(int clips) throws Exception {
		click("btnRecord");
		await("recording", () -> status().equals(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.recording")));
		click("btnStop");
		await("clip listed", () -> rows() == clips);
	}

	@Test
	void clipsAreRecordedPlayedPausedMovedAndRemoved() throws Exception {
		// nothing recorded yet: Play says so
		SwingUtilities.invokeLater(() -> ((JButton) fieldOrNull("btnPlay")).doClick());
		assertEquals(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.messageDialog.noClips"), closeMessage());

		record(1);
		record(2);
		AudioClipRecorder recorder = field(screen, "recorder");
		byte[] first = recorder.getClip(0).getBytes();
		// A clip's length depends on how long recording ran, so only that many leading samples are
		// compared. Equality shows the unsigned WAV came back as signed bytes.
		assertArrayEquals(Arrays.copyOf(spoken, first.length), first);

		JTable table = field(screen, "table");
		// The last recorded clip is selected. Backward goes to row 0, two Forwards stop at row 1,
		// and the final Backward selects row 0, so the clip checked above is the one played.
		assertEquals(1, (int) onEdt(table::getSelectedRow));
		click("btnBackward");
		assertEquals(0, (int) onEdt(table::getSelectedRow));
		click("btnForward");
		click("btnForward");
		assertEquals(1, (int) onEdt(table::getSelectedRow));
		click("btnBackward");

		click("btnPlay");
		await("playing", () -> played.length() > 0);
		click("btnPause");
		// Pause re-enables Play; pressing Play again resumes to the end, after which the output
		// file holds exactly the first clip.
		assertTrue(onEdt(() -> ((JButton) field(screen, "btnPlay")).isEnabled()));
		click("btnPlay");
		await("played to the end", () -> status().equals(LyriaLanguage.getString("lyria.gui.GUIAudioRecorder.status.stopped")));
		assertArrayEquals(first, Files.readAllBytes(played.toPath()));

		// Remove asks first, and leaves nothing thrown on the event thread
		java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
		onEdt(() -> {
			// The handler is installed on the event thread itself, so anything the removal throws
			// there is collected.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
			return null;
		});
		// Also sent later, since the confirmation dialog is modal.
		SwingUtilities.invokeLater(() -> ((JButton) fieldOrNull("btnRemove")).doClick());
		closeDialog(d -> ViewerStudy.find(d) != null, "Yes");
		await("one clip left", () -> rows() == 1);
		assertEquals(1, recorder.getClipCount());
		// An empty event-thread task runs after everything queued before it, so any exception from
		// the removal is already in the list.
		onEdt(() -> null);
		assertEquals(java.util.List.of(), thrown);
	}

	@Test
	void stopWhilePausedEndsThePlayback() throws Exception {
		AudioClip clip = new AudioClip();
		clip.setBytes(new byte[96000]); // 3 s
		java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<String>();
		// Notifications come from playback threads, hence the copy-on-write list.
		clip.addNotificationListener((n, handback) -> heard.add(n.getMessage()));
		clip.play();
		await("playing", () -> heard.contains("clip-playing"));
		clip.pause(true);
		// A PlayAudioClip thread in WAITING shows that the pause really holds playback, so stop is
		// tested against a held thread.
		await("playback held by the pause", () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("PlayAudioClip") && t.getState() == Thread.State.WAITING));
		clip.stop();
		await("clip stopped", () -> heard.contains("clip-stop"));
	}

	/**
	 * Gives null instead of throwing, so lambdas passed to invokeLater need not handle the checked
	 * exception.
	 */
	private Object fieldOrNull(String name) {
		try {
			return field(screen, name);
		} catch (Exception e) {
			return null;
		}
	}
}
