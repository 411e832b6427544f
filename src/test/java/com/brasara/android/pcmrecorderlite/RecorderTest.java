/*
 * Tests the recorder screen bound to PCMRecordService and holds the helpers the other test classes
 * import. The helpers clear the recording folder, write and read WAV files little-endian, check a
 * recording against every byte the microphone gave, type into the title dialog and reach the
 * service through its binder. Each test launches the app through RecorderLauncher, drives it with
 * taps, menu items and the back key, and waits on the main looper until the button or the wake
 * lock shows the step is done. The free space registered with ShadowStatFs sets the max time and
 * the size limit, and several tests change it partway through.
 */
package com.brasara.android.pcmrecorderlite;

import static com.brasara.android.pcmrecorderlite.RecorderLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The recorder screen bound to PCMRecordService. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	/**
	 * The recorder's folder under the shared external storage, read by only() and by the playlist.
	 */
	static final File FOLDER = new File(SDCARD, "PCM_RECORDER_LITE");

	@Before
	public void emptyFolder() {
		clear();
	}

	/**
	 * Creates the folder when it is absent and deletes each file in it, so a test starts with
	 * none.
	 */
	static void clear() {
		FOLDER.mkdirs();
		for (File f : FOLDER.listFiles()) {
			f.delete();
		}
	}

	/** Taps record, waits for the elapsed time to advance, taps again and waits for the stop. */
	static File record(MainActivity main) {
		Button rec = main.findViewById(R.id.btn_rec);
		rec.performClick();
		// The elapsed time leaving 00:00:00 shows that the recording has run.
		waitFor(() -> !text(main, R.id.text_rec_time).equals("00:00:00"));
		rec.performClick();
		// An enabled button marks the stop as finished.
		waitFor(rec::isEnabled);
		return only();
	}

	static File only() {
		File[] files = FOLDER.listFiles();
		// Fails unless the folder holds exactly one file.
		assertEquals(1, files.length);
		return files[0];
	}

	static ByteBuffer bytes(File file) throws IOException {
		// WAV fields are little-endian, so getInt and getShort read them directly at their byte
		// offsets.
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Checks the 44-byte header and that the data is exactly what the microphone gave. */
	static void assertWave(File file, int rate) throws IOException {
		ByteBuffer b = bytes(file);
		int length = b.capacity();
		// Offsets: 4 is the RIFF size, 22 channels, 24 rate, 28 byte rate, 32 block align, 34 bits
		// and 40 data size; at 16000 Hz the byte rate is 32000.
		assertEquals(length - 8, b.getInt(4));
		assertEquals(1, b.getShort(22));
		assertEquals(rate, b.getInt(24));
		assertEquals(rate * 2, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals(length - 44, b.getInt(40));
		synchronized (given) {
			// Locks on given because the microphone source writes to it under the same lock.
			assertArrayEquals(given.toByteArray(), Arrays.copyOfRange(b.array(), 44, length));
		}
	}

	/** Writes a 16-bit mono WAV file; without sizes its RIFF and data sizes stay 0. */
	static File wave(String name, int rate, byte[] data, boolean sizes, long modified) throws IOException {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF, a size of 36 plus the data, WAVE, a 16-byte fmt chunk with format 1, one channel,
		// rate, byte rate, block align 2 and 16 bits, then the data chunk and its size.
		h.put("RIFF".getBytes()).putInt(sizes ? 36 + data.length : 0).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(sizes ? data.length : 0);
		File file = new File(FOLDER, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(h.array());
			out.write(data);
		}
		// The playlist orders its rows by this time.
		file.setLastModified(modified);
		return file;
	}

	/** Types a title into the title dialog and taps OK; returns the toast it showed, or null. */
	static String ok(Dialog dialog, String title) {
		// Clears the last toast, so a title accepted without a toast returns null.
		ShadowToast.reset();
		((EditText) dialog.findViewById(R.id.edit_dialog_edit_tile)).setText(title);
		dialog.findViewById(R.id.button_dialog_edit_title_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	static IPCMRecordService binder() {
		// Wraps the service's binder in its AIDL interface, so tests call the service directly.
		return IPCMRecordService.Stub.asInterface(service.get().onBind(null));
	}

	static AlertDialog back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenShowsFreeSpaceRateAndMaxTime() {
		ActivityController<MainActivity> screen = launch();
		MainActivity main = screen.get();
		// FREE_BLOCKS blocks free shows as 2.0 GB.
		assertEquals("2.0 GB", text(main, R.id.text_free_sd));
		assertEquals("16,000 Hz", text(main, R.id.text_sample_rate));
		// (488282 blocks * 4096 - 2048) bytes / 32000 bytes a second = 62500 s
		assertEquals("17:21:40", text(main, R.id.text_max_time));
		assertTrue(main.findViewById(R.id.btn_rec).isEnabled());

		// back on the screen with 40960 bytes free, then with more than the 0x7FFFFFFF cap
		for (int blocks : new int[] {10, FREE_BLOCKS * 2}) {
			// Each pass registers new free space and sends the screen through stop and restart, so
			// it reads the space again.
			ShadowStatFs.registerStats(SDCARD, FREE_BLOCKS * 4, blocks, blocks);
			screen.pause().stop().restart().resume();
			waitFor(() -> main.findViewById(R.id.btn_rec).isEnabled());
		}
		// The last pass is over the cap: 2147483647 / 32000 = 67108 s, which is 18:38:28.
		assertEquals("18:38:28", text(main, R.id.text_max_time));
	}

	@Test
	public void recordsTheMicrophoneToAWaveFile() throws Exception {
		MainActivity main = launch().get();
		Button rec = main.findViewById(R.id.btn_rec);
		rec.performClick();
		waitFor(() -> !text(main, R.id.text_rec_time).equals("00:00:00"));
		// The progress bar moves while recording runs.
		assertTrue(((ProgressBar) main.findViewById(R.id.progress_rec_time)).getProgress() > 0);
		// The service runs in the foreground with a notification whose tap opens MainActivity.
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(main.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(main.getString(R.string.notify_recording), n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		rec.performClick();
		waitFor(rec::isEnabled);
		// The stop also ends the foreground state, and with the title setting at its default no
		// dialog shows.
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertNull(ShadowDialog.getLatestDialog());
		File file = only();
		assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}\\.wav"));
		assertWave(file, 16000);
	}

	@Test
	public void storageLimitsTheRecording() throws Exception {
		MainActivity main = launch().get();
		Button rec = main.findViewById(R.id.btn_rec);
		// 40960 bytes free: the recording stops by itself one frame before 40960 - 2048 bytes
		ShadowStatFs.registerStats(SDCARD, 20, 10, 10);
		rec.performClick();
		waitFor(() -> shadowOf(service.get()).isForegroundStopped() && rec.isEnabled());
		// 38400 data bytes is 1.2 s at 32000 bytes a second, 512 bytes short of 40960 - 2048 =
		// 38912.
		assertEquals(44 + 38400, only().length());
		assertWave(only(), 16000);

		// no free space: the start is refused and the microphone is not read
		ShadowStatFs.registerStats(SDCARD, 20, 0, 0);
		int read = given.size();
		rec.performClick();
		waitFor(rec::isEnabled);
		assertFalse(binder().isRecording());
		// An unchanged given shows the microphone was not read.
		assertEquals(read, given.size());

		// more space than the 0x7FFFFFFF cap: the next recording gets the whole cap back
		ShadowStatFs.registerStats(SDCARD, FREE_BLOCKS * 4, FREE_BLOCKS * 2, FREE_BLOCKS * 2);
		rec.performClick();
		waitFor(rec::isEnabled);
		// After this recording the max is the whole cap again: 67108 s.
		assertEquals("18:38:28", text(main, R.id.text_max_time));
		rec.performClick();
		waitFor(rec::isEnabled);
	}

	@Test
	public void titleDialogRenamesOnlyToAnAllowedNewName() throws Exception {
		MainActivity main = launch().get();
		// The value 1 turns the title dialog on after each stop; the settings show it as ON.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_edit_title", "1").commit();
		File file = record(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(file.getName().replace(".wav", ""),
				((EditText) dialog.findViewById(R.id.edit_dialog_edit_tile)).getText().toString());

		// An existing other.wav for the duplicate-name check.
		wave("other.wav", 16000, new byte[0], true, 0);
		// An empty title gets the prompt message, and the dialog stays open.
		assertEquals(main.getString(R.string.text_record_title_message), ok(dialog, ""));
		for (String title : new String[] {"a.b", " a", "a/b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"}) {
			// Each title with a dot, a leading space or one of the listed characters is refused
			// with the same toast.
			assertEquals(title, "\\/:*?\"<>|" + main.getString(R.string.error_text_used), ok(dialog, title));
		}
		assertEquals(main.getString(R.string.error_same_filename), ok(dialog, "other"));
		assertTrue(dialog.isShowing());
		assertTrue(file.exists());

		// A space inside a title is allowed, and the file becomes take 1.wav.
		assertNull(ok(dialog, "take 1"));
		assertFalse(dialog.isShowing());
		assertFalse(file.exists());
		assertTrue(new File(FOLDER, "take 1.wav").exists());
	}

	@Test
	public void titleDialogCancelKeepsTheName() {
		MainActivity main = launch().get();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_edit_title", "1").commit();
		File file = record(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog without a rename, so the recorded file keeps its name.
		dialog.findViewById(R.id.button_dialog_edit_title_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(file, only());
	}

	@Test
	public void menuOpensPlaylistAndSettingsButNotWhileRecording() {
		MainActivity main = launch().get();
		ShadowActivity screen = shadowOf(main);
		// Menu item 0 opens the playlist and item 1 the settings.
		screen.clickMenuItem(0);
		assertEquals(PlaylistActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		screen.clickMenuItem(1);
		assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

		Button rec = main.findViewById(R.id.btn_rec);
		rec.performClick();
		// Recording is running here, so every menu item is refused with a toast and starts
		// nothing.
		waitFor(rec::isEnabled);
		for (int item = 0; item < 2; item++) {
			ShadowToast.reset();
			screen.clickMenuItem(item);
			assertEquals(main.getString(R.string.error_recording_not_menu), ShadowToast.getTextOfLatestToast());
			assertNull(screen.getNextStartedActivity());
		}
		// Stops the recording so the test leaves none running.
		rec.performClick();
		waitFor(rec::isEnabled);
	}

	@Test
	public void backWhenIdleAsksThenStopsTheService() {
		MainActivity main = launch().get();
		Application app = RuntimeEnvironment.getApplication();
		AlertDialog dialog = back(main);
		assertEquals(main.getString(R.string.message_confirm_quit), shadowOf(dialog).getMessage());
		// Negative keeps both the activity and the service.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertNull(shadowOf(app).getNextStoppedService());

		// Positive finishes the screen and stops the service.
		click(back(main), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertEquals(PCMRecordService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void backWhileRecordingFinishesAndTheRecordingGoesOn() throws Exception {
		MainActivity main = launch().get();
		Button rec = main.findViewById(R.id.btn_rec);
		rec.performClick();
		waitFor(rec::isEnabled);
		AlertDialog dialog = back(main);
		assertEquals(main.getString(R.string.message_record_background), shadowOf(dialog).getMessage());
		// While recording, positive finishes the screen but leaves the service recording.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

		int read = given.size();
		// New bytes show the microphone is still read after the screen closed.
		waitFor(() -> given.size() > read);
		IPCMRecordService recorder = binder();
		assertTrue(recorder.isRecording());
		recorder.stop();
		// Waits for the wake lock release, so the stop has finished before the test ends.
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
