/*
 * Opens SettingsActivity with the intent the recorder's menu started and checks that the rate and
 * title summaries follow new values. It then restarts the recorder screen and records at the new
 * rate. The recorder is stopped while the settings are open and restarted afterwards, so it reads
 * the preferences again.
 */
package com.brasara.android.pcmrecorderlite;

import static com.brasara.android.pcmrecorderlite.RecorderLauncher.*;
import static com.brasara.android.pcmrecorderlite.RecorderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, opened from the recorder's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void emptyFolder() {
		clear();
	}

	@Test
	public void summariesFollowTheValuesAndTheNextRecordingUsesTheNewRate() throws Exception {
		ActivityController<MainActivity> recorder = launch();
		MainActivity main = recorder.get();
		shadowOf(main).clickMenuItem(1);
		recorder.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListPreference rate = (ListPreference) settings.findPreference("key_sampling_rate");
		ListPreference title = (ListPreference) settings.findPreference("key_edit_title");
		assertEquals("16,000 Hz", rate.getSummary());
		assertEquals("OFF", title.getSummary());

		// Values are stored as strings, and the summary shows the rate with a thousands separator.
		rate.setValue("44100");
		title.setValue("1");
		assertEquals("44,100 Hz", rate.getSummary());
		assertEquals("ON", title.getSummary());

		recorder.restart().resume();
		waitFor(() -> main.findViewById(R.id.btn_rec).isEnabled());
		assertEquals("44,100 Hz", text(main, R.id.text_sample_rate));
		// The recording's header and data are checked at 44100 Hz, so the byte rate must be 88200.
		assertWave(record(main), 44100);
	}
}
