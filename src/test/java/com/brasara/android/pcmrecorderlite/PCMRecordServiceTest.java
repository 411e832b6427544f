/*
 * Drives PCMRecordService through the shared launcher in four cases: a ringing call pauses the
 * recording, and the call going idle resumes it into the same file. A stop during a call finishes
 * the file, and a start with a null intent resumes what the service's preferences hold. State is
 * read from the service's own SharedPreferences, and each step waits on the main looper through
 * waitFor until microphone bytes, the button or the wake lock show it is done. The folder is
 * emptied before each test, so only() finds the single recording.
 */
package com.brasara.android.pcmrecorderlite;

import static com.brasara.android.pcmrecorderlite.RecorderLauncher.*;
import static com.brasara.android.pcmrecorderlite.RecorderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

/** PCMRecordService's pause for phone calls and its resume after a restart. */
@RunWith(RobolectricTestRunner.class)
public class PCMRecordServiceTest {

	@Before
	public void emptyFolder() {
		clear();
	}

	/**
	 * The service's stored state: ring waits for STATUS 2 after a call rings, and the restart test
	 * seeds STATUS 1 with a file path, rate and max length to resume.
	 */
	static SharedPreferences state() {
		return service.get().getSharedPreferences("SERVICE_PREFERENCES", Context.MODE_PRIVATE);
	}

	/** Taps record, then a call rings and the service pauses. */
	static ShadowTelephonyManager ring(Button rec) {
		rec.performClick();
		// Waits for microphone bytes, so the call arrives while a recording runs.
		waitFor(() -> given.size() > 0);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		waitFor(() -> state().getInt("STATUS", 0) == 2);
		return phone;
	}

	@Test
	public void phoneCallPausesAndIdleResumesTheSameFile() throws Exception {
		MainActivity main = launch().get();
		Button rec = main.findViewById(R.id.btn_rec);
		ShadowTelephonyManager phone = ring(rec);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(binder().isRecording());
		File file = only();
		// The 44-byte header plus every byte read so far, which shows nothing more is read while
		// the call is off-hook.
		assertEquals(44 + given.size(), file.length());

		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		int read = given.size();
		// New microphone bytes and an enabled button show that recording came back after the call
		// ended.
		waitFor(() -> given.size() > read && rec.isEnabled());
		rec.performClick();
		waitFor(rec::isEnabled);
		// The resume appends to the paused file instead of making a second one, so assertWave
		// checks both parts as one stream.
		assertEquals(file, only());
		assertWave(file, 16000);
	}

	@Test
	public void stopDuringACallFinishesTheFileAndTheCallsEndDoesNotResume() throws Exception {
		MainActivity main = launch().get();
		Button rec = main.findViewById(R.id.btn_rec);
		ShadowTelephonyManager phone = ring(rec);
		rec.performClick();
		// The released wake lock marks the stop as finished.
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertWave(only(), 16000);

		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Gives the looper two seconds for any resume the idle call state could post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(binder().isRecording());
	}

	@Test
	public void restartResumesTheStoredRecording() throws Exception {
		device();
		service();
		byte[] before = new byte[3200];
		Arrays.fill(before, (byte) 7);
		// A WAV with 3200 bytes of data and zeroed sizes, so the checks below show the header
		// rewritten after the resume.
		File file = wave("20261212_094400.wav", 16000, before, false, 0);
		state().edit().putInt("STATUS", 1).putString("FILE_PATH", file.getPath())
				.putInt("SAMPLE_RATE", 16000).putLong("MAX_RECORDING_LENGTH", Integer.MAX_VALUE).commit();

		// a start from the activity does not resume
		service.get().onStartCommand(new Intent(service.get(), PCMRecordService.class).putExtra("Activity", true), 0, 1);
		// An idle looper shows that nothing was posted, so no resume began.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

		// the system's restart does
		service.get().onStartCommand(null, 0, 2);
		waitFor(() -> given.size() > 0);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		binder().stop();
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

		ByteBuffer b = bytes(file);
		// The RIFF size is the length minus 8 and the data size is the length minus 44, counting
		// the stored and the new data together.
		assertEquals(file.length() - 8, b.getInt(4));
		assertEquals(file.length() - 44, b.getInt(40));
		byte[] all = b.array();
		assertArrayEquals(before, Arrays.copyOfRange(all, 44, 44 + before.length));
		// The new microphone bytes follow the stored ones with no gap.
		assertArrayEquals(given.toByteArray(), Arrays.copyOfRange(all, 44 + before.length, all.length));
	}

	@Test
	public void idleRestartWithNothingStoredStillRecords() throws Exception {
		device();
		// more free space than the 0x7FFFFFFF cap, as on most phones
		ShadowStatFs.registerStats(SDCARD, FREE_BLOCKS * 4, FREE_BLOCKS * 2, FREE_BLOCKS * 2);
		service();
		service.get().onStartCommand(null, 0, 1);

		binder().start();
		waitFor(() -> given.size() > 0);
		// With free space above the cap, the max is 2147483647 bytes over 32000 bytes a second
		// (16000 Hz at 2 bytes a sample), which gives 67108 s.
		assertEquals(Integer.MAX_VALUE / 32000, binder().getMAX());
		binder().stop();
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
