/*
 * Shows the recorder's settings screen from a preference XML resource and keeps each list's
 * summary text in step with its stored value. onCreate finds the sampling-rate and title-editing
 * lists, fills their summaries once through setSettings, and registers the activity as a
 * preference-change listener. onSharedPreferenceChanged then rewrites a summary whenever one of
 * the two keys changes. A banner ad is layered over the content, aligned to the bottom.
 */
package com.brasara.android.pcmrecorderlite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import mediba.ad.sdk.android.MasAdView;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Sampling-rate preference key; its stored value is a plain number string such as "16000",
	 * which is matched literally below.
	 */
	private static final String KEY_SAMPLING_RATE = "key_sampling_rate";
	/**
	 * Title-editing preference key; only the stored value "1" is shown as ON, and anything else is
	 * shown as OFF.
	 */
	private static final String KEY_EDIT_TITLE = "key_edit_title";
	/**
	 * The ad container fills the whole content area.
	 */
	private static final int FP = ViewGroup.LayoutParams.MATCH_PARENT;

	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	@SuppressWarnings("deprecation")
	private SharedPreferences mPref;
	private ListPreference mListSamplingRate;
	private ListPreference mListEditTitle;


	MasAdView mAdView = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preference_activity);
		// Paired with the unregister call in onDestroy; without it, summaries would not follow
		// edits made while this screen is open.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);

		mListSamplingRate = (ListPreference) getPreferenceScreen().findPreference(KEY_SAMPLING_RATE);
		mListEditTitle = (ListPreference) getPreferenceScreen().findPreference(KEY_EDIT_TITLE);

		// Must run after both ListPreferences are looked up, since setSettings dereferences them.
		setSettings();


		// バナー設定
		mAdView = new MasAdView(this);
		// 画面の下部に配置
		final LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.BOTTOM);
		layout.addView(mAdView);
		// Full-size layout with bottom gravity puts the ad at the foot of the screen, drawn over
		// the preference list.
		addContentView(layout, new ViewGroup.LayoutParams(FP, FP));

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops callbacks from reaching a destroyed activity.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();

	}

	public void setSettings(){
		// With no stored value the default "16000" gives "16,000 Hz"; an unlisted value such as
		// "32000" leaves the summary unchanged.
		String StrSamplingRate = mPref.getString(KEY_SAMPLING_RATE, "16000");

		if("8000".equals(StrSamplingRate) == true){
			mListSamplingRate.setSummary("8,000 Hz");
		}else if("11025".equals(StrSamplingRate) == true){
			mListSamplingRate.setSummary("11,025 Hz");
		}else if("16000".equals(StrSamplingRate) == true){
			mListSamplingRate.setSummary("16,000 Hz");
		}else if("22050".equals(StrSamplingRate) == true){
			mListSamplingRate.setSummary("22,050 Hz");
		}else if("44100".equals(StrSamplingRate) == true){
			mListSamplingRate.setSummary("44,100 Hz");
		}else if("48000".equals(StrSamplingRate) == true){
			mListSamplingRate.setSummary("48,000 Hz");
		}

		String StrEditTitle = mPref.getString(KEY_EDIT_TITLE, "1");

		if("1".equals(StrEditTitle) == true){
			mListEditTitle.setSummary("ON");
		}else{
			mListEditTitle.setSummary("OFF");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// If the key was removed, the fallback "null" matches no rate, so the rate summary stays
		// unchanged and the title summary becomes OFF.
		String strKey = pref.getString(key, "null");

		// Changes to any other key are ignored.
		if(key.equals(KEY_SAMPLING_RATE) == true ){
			if("8000".equals(strKey) == true){
				mListSamplingRate.setSummary("8,000 Hz");
			}else if("11025".equals(strKey) == true){
				mListSamplingRate.setSummary("11,025 Hz");
			}else if("16000".equals(strKey) == true){
				mListSamplingRate.setSummary("16,000 Hz");
			}else if("22050".equals(strKey) == true){
				mListSamplingRate.setSummary("22,050 Hz");
			}else if("44100".equals(strKey) == true){
				mListSamplingRate.setSummary("44,100 Hz");
			}else if("48000".equals(strKey) == true){
				mListSamplingRate.setSummary("48,000 Hz");
			}
		}else if(key.equals(KEY_EDIT_TITLE) == true ){
			if("1".equals(strKey) == true){
				mListEditTitle.setSummary("ON");
			}else{
				mListEditTitle.setSummary("OFF");
			}
		}
	}
}
