package com.brasara.android.pcmrecorderlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: runs the app in Robolectric, the Android host here, with `mvn test -Dtest=RecorderLauncher`.
 * It does the system's and the device's part and no more: one external storage with free space,
 * a microphone that gives a tone, PCMRecordService created and its binder handed to bindService,
 * then MainActivity launched. The tests use the same setup.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderLauncher {

	/** External storage, one folder for the whole run as on a device. */
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	/** Free blocks of ShadowStatFs.BLOCK_SIZE bytes: about 2.0 GB. */
	static final int FREE_BLOCKS = 488282;

	/** Every byte the microphone has given, in order. */
	static final ByteArrayOutputStream given = new ByteArrayOutputStream();

	/**
	 * Set anew by each call to service(). binder() and state() use the latest one.
	 */
	static ServiceController<PCMRecordService> service;

	/** Sets up the system and the device, then launches MainActivity and waits for the service to connect. */
	static ActivityController<MainActivity> launch() {
		device();
		service();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The record button is enabled once the service has connected.
		waitFor(() -> main.get().findViewById(R.id.btn_rec).isEnabled());
		return main;
	}

	/** The device: external storage with free space, and a microphone that gives a tone. */
	static void device() {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		// Total, free and available blocks. 488282 * 4096 is about 2.0 GB free, out of twice that
		// in total.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), FREE_BLOCKS * 2, FREE_BLOCKS, FREE_BLOCKS);
		// given is also written on the recording thread by tone(), so every use of it holds this
		// lock.
		synchronized (given) {
			given.reset();
		}
		ShadowAudioRecord.setSourceProvider(RecorderLauncher::tone);
	}

	/** The system's part: creates PCMRecordService and hands its binder to bindService. */
	static void service() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PCMRecordService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PCMRecordService.class), service.get().onBind(null));
	}

	/** A 440 Hz tone, paced in real time at the rate the AudioRecord asks for. */
	static ShadowAudioRecord.AudioRecordSource tone(final AudioRecord record) {
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				int rate = record.getSampleRate();
				try {
					// len bytes are len / 2 samples, taking len * 500 / rate ms. For example, 3200
					// bytes at 16000 Hz sleep 100 ms.
					Thread.sleep(len * 500L / rate);
				} catch (InterruptedException e) {
					// An interrupted read gives no bytes.
					return 0;
				}
				synchronized (given) {
					for (int i = 0; i < len - 1; i += 2) {
						// The phase counts samples across every read since device(), so the tone
						// runs on without a jump. An amplitude of 8000 stays within 16-bit range.
						short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (given.size() / 2) / rate));
						// The low byte comes first, the order 16-bit WAV data is stored in.
						buf[off + i] = (byte) s;
						buf[off + i + 1] = (byte) (s >> 8);
						given.write(buf, off + i, 2);
					}
				}
				return len;
			}
		};
	}

	/** Runs the main looper, its clock kept with real time, until the condition holds; fails after 20 s. */
	static void waitFor(BooleanSupplier condition) {
		// Wall-clock deadline of 20 s, independent of the looper's clock.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Advances the looper's clock by the same 10 ms that just passed, so delayed posts
			// come due as they would in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void start() {
		MainActivity main = launch().get();
		System.out.println("PCM Recorder Lite");
		System.out.println("  elapsed time: " + text(main, R.id.text_rec_time));
		System.out.println("  max time:     " + text(main, R.id.text_max_time));
		System.out.println("  sample rate:  " + text(main, R.id.text_sample_rate));
		System.out.println("  free space:   " + text(main, R.id.text_free_sd));
		System.out.println("  record button enabled: " + main.findViewById(R.id.btn_rec).isEnabled());
	}
}
