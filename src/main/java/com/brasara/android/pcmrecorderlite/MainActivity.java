/*
 * Drives the recording screen: it starts a recording service, binds to it, sends record-button
 * taps to the service and updates the UI from the results the service pushes back. A tap locks the
 * button and posts a push message to mHandler, which calls start or stop on the service. The
 * service answers through mListener with a code that goes to the same handler, which unlocks the
 * button and swaps its image. While recording, mTimeCallback polls elapsed time and free space.
 * Binding happens in onStart and unbinding in onStop, so a started service keeps recording after
 * the screen leaves.
 */
package com.brasara.android.pcmrecorderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mediba.ad.sdk.android.MasAdView;

/**
 * Acts as the click listener for the record button only; onClick does not check which view was
 * tapped.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Both settings are stored as strings; the sampling rate is parsed with Integer.parseInt, so a
	 * non-numeric value would throw NumberFormatException.
	 */
	private final static String KEY_SAMPLING_RATE		= "key_sampling_rate";  	// 録音時のサンプリング周波数
	/**
	 * Only the string "1" opens the rename dialog after a stop; any other value, including the
	 * default "0", skips it.
	 */
	private final static String KEY_EDIT_TITLE			= "key_edit_title";  		// 録音時のタイトル編集
	
	/**
	 * The success and error codes arrive as the long code of receiveMessage cast to int, so the
	 * service must send these same values; the push code is sent only by onClick.
	 */
	private final static int PCMRECORDER_REC_PUSH		   	= 0x00a;  // PUSH
	private final static int PCMRECORDER_START_SUCCESS	  	= 0x00c;  // 録音開始成功
	private final static int PCMRECORDER_STOP_SUCCESS	   	= 0x015;  // 録音停止成功
	private final static int PCMRECORDER_START_ERROR	   	= -10;  // 録音開始失敗
	private final static int PCMRECORDER_STOP_ERROR	   		= -20;  // 録音停止失敗
	private final static int PCMRECORDER_SHOW_MENU_ERROR	= -100;  // メニュー表示失敗
	
	/**
	 * Byte cap used once free space reaches Integer.MAX_VALUE, which bounds the maximum-time
	 * estimate.
	 */
	private final static long MAX_TIME_LENGTH = Integer.MAX_VALUE;
	
	// 広告
	MasAdView mAdView = null;
	
	// サービス
	private IPCMRecordService mService;
	
	// コンテキスト
	private Context mContext;
	/**
	 * The service is started, bound and stopped through this application context rather than
	 * through the activity.
	 */
	private Context mAppContext;

	// リソース
	private Resources mRes;
	
	// 設定情報
	private SharedPreferences mPref;

	// 録音ボタン
	Button mBtnRec;
	
	// プログレスバー
	ProgressBar mProgBar;
	
	// 録音時間
	TextView mTextRecTime;
	// 残りSDカード容量
	private TextView mTextViewSD;
	// サンプリングレート
	private TextView mTextViewSampleRate;
	// 最大録音時間
	private TextView mTextMaxTime;
	
	// SDカード
	private final static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	// 容量
	private long MAX_SD_LENGTH = 0;
	/**
	 * Caps the byte budget used for the maximum-time estimate: the free space, at most
	 * Integer.MAX_VALUE.
	 */
	private long MAX_RECORDING_LENGTH = Integer.MAX_VALUE;
	
	// 変数定義
	private boolean mIsBind = false;
	/**
	 * Set by onClick and cleared only by the success and error branches of mHandler, so further
	 * taps are ignored until the service answers.
	 */
	private boolean isClickLocked = false;
	/**
	 * Overwritten by every service message; the rename dialog uses the latest value and is not
	 * shown while it is null.
	 */
	private String mFilePath = null;

	// 録音時間
	private int mTimeOfRecording = 0;
	/**
	 * Set from isRecording() on connection and by the start and stop branches of mHandler; it
	 * chooses start or stop on the next tap and guards the menu and close dialog.
	 */
	private boolean isRecording = false;
	
	// ダイアログ
	AlertDialog mCloseDialog = null;
	AlertDialog mAlertDialog = null;
	private Dialog mDialog = null;

	/**
	 * Scratch values for the elapsed-time display, recomputed on each tick.
	 */
	private int mSeconds;
    private int mMinutes;
    private int mHours;

	// タイマー
	private Handler mTimeHandler = new Handler();
	/**
	 * Each tick reads elapsed seconds from the service, moves the progress bar, shows hh:mm:ss and
	 * refreshes free space, then reposts itself after 990 ms. The chain ends when mService is null
	 * or the time is negative, because neither path posts again.
	 */
	private Runnable mTimeCallback = new Runnable(){
		public void run() {
			
			if (mService != null) {
				try {
					// On RemoteException the previous value is kept and the tick carries on.
					mTimeOfRecording = (int)mService.getTime();
				} catch (RemoteException e) {
				}
				// A negative time ends polling without rescheduling.
				if (mTimeOfRecording < 0) {
					return;
				}
				
				// The bar's maximum comes from getMAX() in the start branch, in the same seconds.
				mProgBar.setProgress(mTimeOfRecording);
				
				// Example: 3725 s gives 62 min and 1 h, then the remainders 5 s and 2 min, shown
				// as 01:02:05.
				mSeconds = mTimeOfRecording;
	            mMinutes = mSeconds / 60;
	            mHours = mMinutes / 60;
	            mSeconds %= 60;
	            mMinutes %= 60;
	            mTextRecTime.setText(String.format("%02d:%02d:%02d", mHours, mMinutes, mSeconds));
				
				// 容量
				long length = 0;
	        	StatFs fs = new StatFs(SD_PATH);
	        	// Casting before multiplying keeps the product in long, so large free space does
	        	// not overflow int.
	        	length = ((long)fs.getFreeBlocks() * (long)fs.getBlockSize());

	        	// 単位変換
	    		String sFileSize = "";
	    		double iFileSize = Double.valueOf(length);
	    		int i = 0;
	    		// Divides by 1000 while the value stays above 1000, at most three times: 1,500,000
	    		// bytes becomes 1.5 with i = 2, shown as 1.5 MB. Exactly 1000 bytes stays 1000.0 B
	    		// because the test is strict, and 2,000,000,000,000 bytes stays in GB as 2000.0
	    		// GB.
	    		while (iFileSize / 1000 > 1) {
	    		  iFileSize /= 1000;
	    		  i++;
	    		  if (i == 3) {
	    			  break;
	    		  }
	    		}
	    		switch (i) {
	    		case 0:
	    			sFileSize = String.format("%.1f B", iFileSize);
	    			break;
	    		case 1:
	    			sFileSize = String.format("%.1f KB", iFileSize);
	    			break;
	    		case 2:
	    			sFileSize = String.format("%.1f MB", iFileSize);
	    			break;
	    		case 3:
	    			sFileSize = String.format("%.1f GB", iFileSize);
	    			break;
	    		}
	    		// 残り容量表示
				mTextViewSD.setText(sFileSize);
				
				// タイマー待ち受け
				mTimeHandler.postDelayed(mTimeCallback, 990);
			}
		}
	};
	
	// ハンドラ
	private Handler mHandler = new Handler() {
		// Runs on the main thread, so codes sent from the binder thread that calls mListener
		// update the UI here.
		public void handleMessage(Message msg){
			
			if (msg.what == PCMRECORDER_REC_PUSH) {
				
				// With no service bound, a tap closes the screen instead of recording.
				if (mService == null) {
					finish();
				} else {
					// Only issues the request; the button and timer change when the service
					// reports back through mListener.
					if (!isRecording) {
						try {
							mService.start();
						} catch (RemoteException e) {
							finish();
						}
					} else {
						try {
							mService.stop();
						} catch (RemoteException e) {
							finish();
						}
					}
				}
			} else if (msg.what == PCMRECORDER_SHOW_MENU_ERROR) {
				Toast.makeText(MainActivity.this, mRes.getString(R.string.error_recording_not_menu), Toast.LENGTH_SHORT).show();
			} else if (msg.what == PCMRECORDER_START_SUCCESS) {	
				// 音声記録
				int sec = 0;
				try {
					// On failure sec stays 0, giving an empty bar range and a maximum of 00:00:00.
					sec = (int)mService.getMAX();
				} catch (RemoteException e1) {
				}
			    mProgBar.setMax(sec);
			    
				// Removing before posting keeps a single timer chain when this branch runs again,
				// such as after reconnecting mid-recording.
				mTimeHandler.removeCallbacks(mTimeCallback);
				mTimeHandler.post(mTimeCallback);
				
				// Same split as the timer: 7200 s shows 02:00:00.
				int min = sec / 60;
				int hor = min / 60;
				sec %= 60;
				min %= 60;
	            mTextMaxTime.setText(String.format("%02d:%02d:%02d", hor, min, sec));
			    
				isRecording = true;
				isClickLocked = false;
				// ボタンを停止画像に
				mBtnRec.setBackgroundResource(R.drawable.btn_stop);
				mBtnRec.setEnabled(true);
			} else if (msg.what == PCMRECORDER_STOP_SUCCESS) {
				// 音声記録停止
				isRecording = false;
				// Stops polling the service once recording has ended.
				mTimeHandler.removeCallbacks(mTimeCallback);
				mProgBar.setProgress(0);
				// ボタンを録音画像に
				mBtnRec.setBackgroundResource(R.drawable.btn_rec);
				mBtnRec.setEnabled(true);
				
				 // タイトル編集
            	if ("1".equals(mPref.getString(KEY_EDIT_TITLE, "0"))) {
            		// mFilePath was set by the same listener call that delivered this stop code,
            		// just before the message was sent.
            		showRecAfterDialog();
            	}
				isClickLocked = false;
			} else if (msg.what == PCMRECORDER_START_ERROR){  
				// A failed start restores the idle button and accepts taps again.
				isRecording = false;
				isClickLocked = false;
				// ボタンを録音画像に
				mBtnRec.setBackgroundResource(R.drawable.btn_rec);
				mBtnRec.setEnabled(true);
			} else if (msg.what == PCMRECORDER_STOP_ERROR){
				isRecording = false;
				mTimeHandler.removeCallbacks(mTimeCallback);
				isClickLocked = false;
				// ボタンを録音画像に
				mBtnRec.setBackgroundResource(R.drawable.btn_rec_normal);
				mBtnRec.setEnabled(true);
			}
		}
	};
	
	// リスナー
	private IPCMRecordServiceListener mListener = new IPCMRecordServiceListener.Stub() {
		@Override
		public void receiveMessage(String path, long code)
				throws RemoteException {
			// Stored before the message is sent, so the handler sees the path that came with this
			// code.
			mFilePath = path;
			// Narrowed to int to match the message constants.
			mHandler.sendEmptyMessage((int)code);
		}
	};
	
	// サービスコネクション
	private ServiceConnection mConn = new ServiceConnection() {
		/**
		 * サービス接続
		 */
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// mService is null on a fresh bind, including each onStart after onStop, because
			// unbind clears it.
			if (mService == null) {
				mService = IPCMRecordService.Stub.asInterface(binder);
				if (mService == null) {
					finish();
					return;
				}
				
				try {
	            	// From here on, start and stop results reach mHandler.
	            	mService.addListener(mListener);

	                isRecording = mService.isRecording();
	            	// レコード中の場合
		            if (isRecording) {
		            	// Reuses the start-success branch to restore the stop image, progress bar
		            	// and timer for a recording already under way.
		            	mHandler.sendEmptyMessage(PCMRECORDER_START_SUCCESS);
	                } else {
	                	// ボタンを録音画像に
						mBtnRec.setBackgroundResource(R.drawable.btn_rec);
		            	// SDカード空き容量取得
		            	long length = 0;
		            	StatFs fs = new StatFs(SD_PATH);
		            	// Free bytes minus 2048 form the byte budget for the maximum-time
		            	// estimate.
		            	MAX_SD_LENGTH = (((long)fs.getFreeBlocks() * (long)fs.getBlockSize()) - 2048);
		            	
		            	// チェック
		            	if (MAX_SD_LENGTH < Integer.MAX_VALUE) {
		            		MAX_RECORDING_LENGTH = MAX_SD_LENGTH;
		            	} else {
		            		// Example: at 16000 Hz the cap gives 2,147,483,647 / 32000 = 67108 s,
		            		// shown as 18:38:28.
		            		MAX_RECORDING_LENGTH = MAX_TIME_LENGTH;
		            	}
		            	length = MAX_RECORDING_LENGTH;
		            	
		            	int sec = 0;
		        		// サンプルレートの取得
		        	    int mSampleRate = Integer.parseInt(mPref.getString(KEY_SAMPLING_RATE, "16000"));
		            	// 最大録音時間(秒)
		        	    sec = (int) (length / (mSampleRate * 2));
		        	    // A budget under one second, or a negative one when free space is below
		        	    // 2048 bytes, shows 00:00:00.
		        	    if (sec < 1) {
		        	    	sec = 0;
		        	    }
		        	    
		        	    int min = sec / 60;
		        	    int hor = min / 60;
		        	    sec %= 60;
		        	    min %= 60;
	            		mTextMaxTime.setText(String.format("%02d:%02d:%02d", hor, min, sec));
	                }
				} catch (RemoteException e) {
					finish();
					return;
				}
			} else {
				// アクティビティが返ってきた時の処理を記述
				try {
					// Reached when a connection arrives while mService is still set; the listener
					// is not registered again on this path.
					isRecording = mService.isRecording();
					// レコード中の場合
					if (isRecording) {
		            	mHandler.sendEmptyMessage(PCMRECORDER_START_SUCCESS);
	                } else {
	                	// ボタンを録音画像に
						mBtnRec.setBackgroundResource(R.drawable.btn_rec);
	                	// SDカード空き容量取得
		            	long length = 0;
		            	StatFs fs = new StatFs(SD_PATH);
		            	MAX_SD_LENGTH = (((long)fs.getFreeBlocks() * (long)fs.getBlockSize()) - 2048);
		            	
		            	// チェック
		            	if (MAX_SD_LENGTH < Integer.MAX_VALUE) {
		            		MAX_RECORDING_LENGTH = MAX_SD_LENGTH;
		            	} else {
		            		MAX_RECORDING_LENGTH = MAX_TIME_LENGTH;
		            	}
		            	length = MAX_RECORDING_LENGTH;
		            	
		            	int sec = 0;
		        		// サンプルレートの取得
		        	    int mSampleRate = Integer.parseInt(mPref.getString(KEY_SAMPLING_RATE, "16000"));
		            	// 最大録音時間(秒)
		        	    sec = (int) (length / (mSampleRate * 2));
		        	    if (sec < 1) {
		        	    	sec = 0;
		        	    }
		        	    
		        	    int min = sec / 60;
		        	    int hor = min / 60;
		        	    sec %= 60;
		        	    min %= 60;
	            		mTextMaxTime.setText(String.format("%02d:%02d:%02d", hor, min, sec));
	                }
				} catch (RemoteException e) {
					finish();
					return;
				}
			}
			// Only a handled connection enables the button, which onCreate and onStop disable; the
			// early finish paths leave it disabled.
			if (mBtnRec != null) {
				mBtnRec.setEnabled(true);
			}
		}
		// Only drops the proxy; the bind request stays, and the timer stops at its next tick
		// because it checks mService.
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	
	/**
	 * Binds with an intent whose action is the interface name, limited to this package. mIsBind
	 * records the request so unbind only unbinds after a bind.
	 */
	private synchronized void bind() {
		Intent intent = new Intent(IPCMRecordService.class.getName());
		intent.setPackage(mAppContext.getPackageName());
		mAppContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
		mIsBind = true;
	}
	
	/**
	 * Detaches the listener before dropping the proxy so no further codes reach mHandler; failures
	 * are swallowed so unbinding still runs.
	 */
	private synchronized void unbind() {
		if (mService != null) {
			try {
				mService.removeListener(mListener);
				
			} catch (RemoteException e) {
			} catch (Exception e) {
			}
			mService = null;
		}
		// アンバインド
		if(mIsBind) {
			try {
				// An IllegalArgumentException for a connection the system no longer holds is
				// ignored, and the flag is still cleared.
				mAppContext.unbindService(mConn);
			} catch (IllegalArgumentException e) {
			}
				
			mIsBind = false;
		}
	}
	
	/**
	 * Starting the service, besides binding it, keeps it running after onStop unbinds, so a
	 * recording can go on with the screen closed; the intent carries the boolean extra Activity =
	 * true.
	 */
	private synchronized void exeStartService() {
		Intent intent = new Intent(this, PCMRecordService.class);
		intent.putExtra("Activity", true);
		mAppContext.startService(intent);
	}
	
	/**
	 * Unbinds, then stops the service; called only from the idle branch of the close dialog.
	 */
	private void exeStopService() {
		unbind();
		Intent intent = new Intent(this, PCMRecordService.class);
		mAppContext.stopService(intent);
	}

	/**
	 * 残り容量とサンプリングレートの表示
	 */
	private void setParams() {
		
		// 容量
		long length = 0;
    	StatFs fs = new StatFs(SD_PATH);
    	length = ((long)fs.getFreeBlocks() * (long)fs.getBlockSize());

    	// 単位変換
		String sFileSize = "";
		// Same unit conversion as the timer: divide by 1000 up to three times.
		double iFileSize = Double.valueOf(length);
		int i = 0;
		while (iFileSize / 1000 > 1) {
		  iFileSize /= 1000;
		  i++;
		  if (i == 3) {
			  break;
		  }
		}
		switch (i) {
		case 0:
			sFileSize = String.format("%.1f B", iFileSize);
			break;
		case 1:
			sFileSize = String.format("%.1f KB", iFileSize);
			break;
		case 2:
			sFileSize = String.format("%.1f MB", iFileSize);
			break;
		case 3:
			sFileSize = String.format("%.1f GB", iFileSize);
			break;
		}
		// 残り容量表示
		mTextViewSD.setText(sFileSize);
		
		// サンプルレートの取得
	    int mSampleRate = Integer.parseInt(mPref.getString(KEY_SAMPLING_RATE, "16000"));
	    // Only the six listed rates are shown; any other stored value leaves the previous text.
	    switch (mSampleRate) {
		case 8000:
			mTextViewSampleRate.setText("8,000 Hz");
			break;
		case 11025:
			mTextViewSampleRate.setText("11,025 Hz");
			break;
		case 16000:
			mTextViewSampleRate.setText("16,000 Hz");
			break;
		case 22050:
			mTextViewSampleRate.setText("22,050 Hz");
			break;
		case 44100:
			mTextViewSampleRate.setText("44,100 Hz");
			break;
		case 48000:
			mTextViewSampleRate.setText("48,000 Hz");
			break;
	    }
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// コンテキストの取得
		mContext = this;
		mAppContext = getApplicationContext();
		
		// サービス開始
		exeStartService();
        // The service is started before the layout is set, while binding waits for onStart.
        setContentView(R.layout.recorder_activity);
        
        // リソースの取得
		mRes = getResources();
        
        // 設定の取得と初期化
 		mPref = PreferenceManager.getDefaultSharedPreferences(this);
 		// Writes the defaults once, guarded by the INIT flag: sampling rate 16000 and title
 		// editing off.
 		if (!mPref.getBoolean("INIT", false)) {
 			SharedPreferences.Editor editor = mPref.edit();
 			editor.putBoolean("INIT", true);
 			editor.putString(KEY_SAMPLING_RATE, "16000");
 			editor.putString(KEY_EDIT_TITLE, "0");
 			editor.commit();
		}
 		
 		// プログレスバー
        mProgBar = (ProgressBar)findViewById(R.id.progress_rec_time);
        // ボタン
        mBtnRec = (Button)findViewById(R.id.btn_rec);
		mBtnRec.setOnClickListener(this);
		// Stays disabled until onServiceConnected enables it.
		mBtnRec.setEnabled(false);
		// テキストビュー
		mTextRecTime = (TextView)findViewById(R.id.text_rec_time);
		mTextViewSD = (TextView)findViewById(R.id.text_free_sd);
		mTextViewSampleRate = (TextView)findViewById(R.id.text_sample_rate);
		mTextMaxTime = (TextView)findViewById(R.id.text_max_time);
        
        // 広告
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.layout_ads);
        adLayout.setGravity(Gravity.BOTTOM);
        mAdView = new MasAdView(this);
        adLayout.addView(mAdView);
        
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Pairs with unbind in onStop, so each return to the screen makes a fresh connection and
    	// syncs the recording state again.
    	bind();
    	// Refreshes free space and the rate text, picking up changes made in the settings screen.
    	setParams();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onStop() {
    	// Stops the tick chain only; the recording itself continues in the service.
    	if (isRecording) {
			mTimeHandler.removeCallbacks(mTimeCallback);
		}
    	// アンバインド
    	unbind();
    	// Disabled until onServiceConnected enables it again.
    	mBtnRec.setEnabled(false);
    	super.onStop();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }

    @Override
	protected void onDestroy() {
    	// ダイアログ
		if (mCloseDialog != null && mCloseDialog.isShowing()) {
			mCloseDialog.dismiss();
			mCloseDialog = null;
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		// ボタンの背景を解除
		mBtnRec.setBackgroundResource(0);
		mBtnRec = null;
		mProgBar = null;
		
		mRes = null;
		mPref = null;
		mAppContext = null;
		mContext = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// The superclass result is returned on every path, including when the menu is refused.
		boolean ret = super.onMenuItemSelected(featureId, item);
		
		switch (item.getItemId()) {
		// IDs 0 and 1 match the items added in onCreateOptionsMenu.
		case 0:
			if (isRecording) {
				Toast.makeText(mContext, mRes.getString(R.string.error_recording_not_menu), Toast.LENGTH_SHORT).show();
				return ret;
			}
			Intent intent = new Intent(this,PlaylistActivity.class);
	        startActivity(intent); 
			break;
		case 1:
			if (isRecording) {
				Toast.makeText(mContext, mRes.getString(R.string.error_recording_not_menu), Toast.LENGTH_SHORT).show();
				return ret;
			}
			Intent intent_settings = new Intent(this,SettingsActivity.class);
	        startActivity(intent_settings); 
			break;
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, mRes.getString(R.string.text_playlist)).setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(0, 1, 1, mRes.getString(R.string.text_settings)).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Back is consumed on key-down and replaced by the confirm dialog; other keys take the
		// normal path.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showCloseDialog();
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		
		return ret;
	}
	
	/**
	 * While recording, OK only finishes the screen and the started service keeps recording; while
	 * idle, OK stops the service and then finishes.
	 */
	public void showCloseDialog() {
		if (mCloseDialog != null) {
			mCloseDialog = null;
		}
		if (isRecording) {
			mCloseDialog = new AlertDialog.Builder(this)
				.setTitle(mRes.getString(R.string.message_confirm_title))
				.setMessage(mRes.getString(R.string.message_record_background))
				.setPositiveButton(mRes.getString(R.string.text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Finish
							finish();
						}
					}
				)
				.setNegativeButton(mRes.getString(R.string.text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// キャンセル
						}
					}
				)
				.create();
			mCloseDialog.show();
		} else {
			mCloseDialog = new AlertDialog.Builder(this)
				.setTitle(mRes.getString(R.string.message_confirm_title))
				.setMessage(mRes.getString(R.string.message_confirm_quit))
				.setPositiveButton(mRes.getString(R.string.text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// サービスを停止
							exeStopService();
							// Finish
							finish();
						}
					}
				)
				.setNegativeButton(mRes.getString(R.string.text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// キャンセル
						}
					}
				)
				.create();
			mCloseDialog.show();
		}
	}
	
	/**
	 * Offers to rename the last recorded file; nothing is shown when mFilePath is null.
	 */
	private void showRecAfterDialog() {
        if (mDialog != null) {
        	mDialog = null;
        }
		
        final EditText editTitle;
		mDialog = new Dialog(this);
		mDialog.setContentView(R.layout.dialog_edit_title);
		mDialog.setTitle(mRes.getString(R.string.dialog_rename));
        // テキストボックス
        editTitle = (EditText)mDialog.findViewById(R.id.edit_dialog_edit_tile);
        
        if (mFilePath != null) {
			// パスからファイル名を取得
			File file_buf = new File(mFilePath);
			String pre_title = file_buf.getName();
			// Every ".wav" in the name is removed, so "a.wav.wav" prefills as "a".
			pre_title = pre_title.replace(".wav", "");
			// 現在のファイル名を登録
			editTitle.setText(pre_title);
			
			// OK
			Button buttonOK = (Button)mDialog.findViewById(R.id.button_dialog_edit_title_ok);
			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ファイルの設定
		            String title = editTitle.getText().toString();
		            if (title != null && !title.equals("")) {
			            
		            	// ファイルパスの名前を更新
						// ファイル生成
		            	String regex = "^.*[.]|.*[\\/:*?<>\"|]|^ ";  
		            	Pattern p = Pattern.compile(regex);  
		            	Matcher m = p.matcher(title);  
		            	
		            	if (m.find()) {  
		            		Toast.makeText(mContext, "\\/:*?\"<>|" + mRes.getString(R.string.error_text_used) , Toast.LENGTH_SHORT).show();
		        		} else {  
		        			
		        			 
		        			 File file = new File(mFilePath);
		        			 String path = file.getParent();
		        			 // The new name stays in the same directory with .wav appended: "my
		        			 // memo" becomes <dir>/my memo.wav.
		        			 File file2 = new File(path + "/" + title + ".wav");
							 // ファイルが存在する場合
							 if (file2.exists()) {
								 // 違うファイルの場合
								 if (!file2.getPath().equals(mFilePath)) {
									 Toast.makeText(mContext, mRes.getString(R.string.error_same_filename), Toast.LENGTH_SHORT).show();
								 } else {
									 // 名前の変更はなし
									 mDialog.dismiss();
								 }
							 // ファイルが存在しない場合
							 } else {
								 try {
									// A failed rename keeps the dialog open.
									if (!file.renameTo(file2)) {
										return;
									}
								} catch (Exception e) {
									return;
								}
								mDialog.dismiss();
							 }
		        		}
		            } else {
		            	Toast.makeText(mContext, mRes.getString(R.string.text_record_title_message), Toast.LENGTH_SHORT).show();
		            }
				}
			});
			
			// Cancel
			Button buttonCancel = (Button)mDialog.findViewById(R.id.button_dialog_edit_title_cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// なにもせず閉じる
					mDialog.dismiss();
				}
			});
			
			mDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		
		// Accepts one tap per service round trip; the lock is released in mHandler.
		if (!isClickLocked) {
			// クリックをロック
			isClickLocked = true;
			
			mBtnRec.setEnabled(false);
			// 録音の開始/停止
			mHandler.sendEmptyMessage(PCMRECORDER_REC_PUSH);
		}
	}
}
