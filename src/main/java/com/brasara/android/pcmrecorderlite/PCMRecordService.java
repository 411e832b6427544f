/*
 * Records mono 16-bit PCM from the microphone into a WAV file on external storage, running as a
 * bound, sticky foreground service. Binder calls and phone-state callbacks only post message codes
 * to one Handler, which starts worker threads and reports results. A prepare thread creates the
 * file, writes a 44-byte header with zeroed sizes and builds the AudioRecord. A recording thread
 * then appends 512-byte reads until the recorder leaves the recording state, and closeWAVE patches
 * the two size fields. Progress goes to registered listeners and to a STATUS entry in
 * SERVICE_PREFERENCES. A call pauses the recorder with the stream left open, and returning to idle
 * resumes into the same file; a restart that finds STATUS 1 reopens the file in append mode.
 */
package com.brasara.android.pcmrecorderlite;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PCMRecordService extends Service {

	/**
	 * Resolved once when the class loads; every new recording goes into the PCM_RECORDER_LITE
	 * folder under this directory.
	 */
	private final static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	// PCMRecorder:
	private static final int PCMRECORDER_START = 10;
	/**
	 * Handler message codes: requests and successes are positive and errors negative, grouped by
	 * tens for start, stop, pause and add.
	 */
	private static final int PCMRECORDER_PREPARED = 11;
	private static final int PCMRECORDER_START_SUCCESS = 12;
	private static final int PCMRECORDER_START_ERROR = -10;

	private static final int PCMRECORDER_STOP = 20;
	private static final int PCMRECORDER_STOP_SUCCESS = 21;
	private static final int PCMRECORDER_STOP_ERROR = -20;

	private static final int PAUSE_RECORD = 30;
	private static final int PAUSE_RECORD_SUCCESS = 31;
	private static final int PAUSE_TO_RECORD = 32;

	private static final int PREPARED_ADD_RECORD = 41;
	private static final int ADD_RECORD = 40;

	/**
	 * Created by the prepare, add and resume paths, and stopped by other threads to end the
	 * reading loop. Binder and phone callbacks read it from their own threads.
	 */
	private AudioRecord mAR;
	private Resources mRes;
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private SharedPreferences mPref = null;

	private TelephonyManager mTelManager = null;
    /**
     * Stays true from the first ringing or off-hook state until idle, so a ring followed by
     * off-hook posts only one pause.
     */
    private boolean isRinging = false;
    /**
     * Set by pausePCMRecorder and cleared by startPCMRecorder; after its loop the recording thread
     * reads it to choose between finishing the file and keeping the stream open.
     */
    private boolean isPausing = false;

	/**
	 * Free bytes in the target folder minus 2048, measured again for each new recording.
	 */
	public long MAX_SD_LENGTH = 0;
	/**
	 * Ceiling for MAX_RECORDING_LENGTH, and the default when onStartCommand restores that value
	 * from preferences.
	 */
	public final static long MAX_TIME_LENGTH = 0x7FFFFFFF;
	public long MAX_RECORDING_LENGTH = MAX_TIME_LENGTH;
	/**
	 * Capacity in whole seconds: the byte limit divided by rate*2 bytes per second; getMAX returns
	 * it.
	 */
	public long MAX_REC_TIME = 0;

	// File/Stream
	private File mFile = null;
	/**
	 * Stays open across a pause so resumed audio is appended; it is closed at the end of the
	 * recording loop or by releaseWAVE.
	 */
	private BufferedOutputStream mAudioData = null;

	private byte[] mByteAudioData;
	/**
	 * Bytes per read: 512 bytes is 256 mono 16-bit samples, 16 ms at 16000 Hz. It is also the
	 * margin kept below the byte limit.
	 */
	private int mFrameSize = 512;

	/**
	 * Named from a yyyyMMdd_HHmmss timestamp and saved as FILE_PATH, so a restarted service and
	 * closeWAVE can reopen the same file by path.
	 */
	private String mFilePath = null;

	// The number of audio bytes saved so far
	private long mRawSamples = 0;

	// RIFF Header
	private short mChannel = 1;
	/**
	 * Comes from key_sampling_rate for a new file and from the saved SAMPLE_RATE when resuming;
	 * the header, the AudioRecord and getTime all use it.
	 */
	private int mSamplingRate = 16000;
	/**
	 * Bytes per sample; with one channel the byte rate is rate*1*2 and the block alignment is 2.
	 */
	private short mQntSize = 2;
	private short mQntBits = 16;

	// RIFF Header Data Array
	byte mHeaderData[] =
	{
			 'R', 'I', 'F', 'F', // ChunkID(RIFF)
			 0,0,0,0, // ChunkSize
			 'W', 'A', 'V', 'E', // WAVE ID
			 'f', 'm', 't', ' ', // PCM ID
			 16, 0, 0, 0, // 16=PCM Header Size
			 1, 0, // 1=PCM ID
			 0, 0, // Channel No
			 0, 0, 0, 0, // Sampling Rate
			 0, 0, 0, 0, // ByteRate
			 0, 0, // BlockAlign
			 0, 0, // QuantizeSize (bit)
			 'd', 'a', 't', 'a', // DATA ID
			 0, 0, 0, 0 // PCM Data Size
	};


// Constructer
	public PCMRecordService() {
		// A Handler built without a looper argument binds to the thread that constructs the
		// service, so every code is handled there in order. Worker threads report back by posting
		// codes instead of touching listeners or preferences directly.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

		    	// Only starts the prepare thread, which answers with PCMRECORDER_PREPARED or
		    	// PCMRECORDER_START_ERROR.
		    	if ((msg.what == PCMRECORDER_START)) {
		    		preparePCMRecorder();

		    	} else if (msg.what == PCMRECORDER_PREPARED) {
		    		// Wake locks count acquisitions, so acquiring only when not held keeps the
		    		// count at one, and the single release in the stop and error branches frees
		    		// it.
		    		if (!mWakeLock.isHeld()) {
			    		mWakeLock.acquire();
			    	}

		    		// Saves the rate and the byte limit so addPCMRecorder and onStartCommand can
		    		// continue a file with the same values after a restart.
		    		SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref_service.edit();
					editor.putInt("SAMPLE_RATE", mSamplingRate);
					editor.putLong("MAX_RECORDING_LENGTH", MAX_RECORDING_LENGTH);
					editor.commit();

					// A fresh file starts counting at zero; the resume and add paths keep their
					// own counts.
					mRawSamples = 0;
			    	startPCMRecorder();

		    	} else if (msg.what == PREPARED_ADD_RECORD) {
		    		// The file was already reopened by addPCMRecorder, which set mRawSamples from
		    		// the file length.
		    		if (!mWakeLock.isHeld()) {
		    			mWakeLock.acquire();
		    		}
		    		startPCMRecorder();
		    		showMessageToStatusBar();

		    	} else if ((msg.what == PAUSE_RECORD)) {
		    		pausePCMRecorder();

		    	} else if ((msg.what == PAUSE_RECORD_SUCCESS)) {
		    		// STATUS 2 marks a pause; onStartCommand resumes only on STATUS 1.
		    		SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
		    		SharedPreferences.Editor editor = pref_service.edit();
		    		editor.putInt("STATUS", 2);
		    		editor.commit();

		    		// beginBroadcast returns how many callbacks it snapshots and must be paired
		    		// with finishBroadcast before the next broadcast.
		    		int N = mListeners.beginBroadcast();
	    			for (int i = 0; i < N; i++) {
	    	            try {
	    	            	mListeners.getBroadcastItem(i).receiveMessage("pause", PAUSE_RECORD_SUCCESS);
	    	            } catch (RemoteException e) {
	    	                // The RemoteCallbackList will take care of removing
	    	                // the dead object for us.
	    	            	e.printStackTrace();
	    	            }
	    	        }
	    	        mListeners.finishBroadcast();

		    	} else if ((msg.what == PAUSE_TO_RECORD)) {
		    		// Resumes only when the recorder is stopped and a pause is still in effect. A
		    		// fresh AudioRecord is built first, and if that fails mAR is null and
		    		// initAudioRecord has already posted PCMRECORDER_STOP_ERROR.
		    		if (mAR == null) {
		    			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
		    		} else if ((mAR.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) && isPausing) {
		    			initAudioRecord();
		    			if (mAR != null) {
		    				startPCMRecorder();
		    			}
		    		} else {
		    			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
		    		}

		    	} else if ((msg.what == ADD_RECORD)) {
		    		// File access and AudioRecord creation in addPCMRecorder run off the Handler
		    		// thread.
		    		Thread th = new Thread() {
		                @Override
		                public void run() {
		                	addPCMRecorder();
		                }
		            };
		            th.start();

		    	} else if (msg.what == PCMRECORDER_START_SUCCESS) {
					// The recording thread posts this after every startRecording, including
					// resumes after a pause, so the notification and the "start" broadcast repeat
					// each time.
					showMessageToStatusBar();

					int N = mListeners.beginBroadcast();
	    			for (int i = 0; i < N; i++) {
	    	            try {
	    	            	mListeners.getBroadcastItem(i).receiveMessage("start", PCMRECORDER_START_SUCCESS);
	    	            } catch (RemoteException e) {
	    	                // The RemoteCallbackList will take care of removing
	    	                // the dead object for us.
	    	            	e.printStackTrace();
	    	            }
	    	        }
	    	        mListeners.finishBroadcast();

	    	        // STATUS 1 and FILE_PATH are what onStartCommand reads to decide whether to
	    	        // resume and which file to append to.
	    	        SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
	    			SharedPreferences.Editor editor = pref_service.edit();
	    			editor.putInt("STATUS", 1);
	    			editor.putString("FILE_PATH", mFilePath);
	    			editor.commit();

	    		} else if (msg.what == PCMRECORDER_START_ERROR) {
	    			cancelMessageToStatusBar();

	    			int N = mListeners.beginBroadcast();
	    			for (int i = 0; i < N; i++) {
	    	            try {
	    	            	mListeners.getBroadcastItem(i).receiveMessage("error", PCMRECORDER_START_ERROR);
	    	            } catch (RemoteException e) {
	    	                // The RemoteCallbackList will take care of removing
	    	                // the dead object for us.
	    	            	e.printStackTrace();
	    	            }
	    	        }
	    	        mListeners.finishBroadcast();

	    	        if (mWakeLock != null && mWakeLock.isHeld()) {
			    		mWakeLock.release();
			    	}

	    		} else if ((msg.what == PCMRECORDER_STOP)) {
	    			// STATUS 0 is written before stopping, so a restart while the file is being
	    			// finished does not post ADD_RECORD. Completion arrives later as
	    			// PCMRECORDER_STOP_SUCCESS from closeWAVE.
	    			SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
	    			SharedPreferences.Editor editor = pref_service.edit();
	    			editor.putInt("STATUS", 0);
	    			editor.commit();
	    			cancelMessageToStatusBar();
					stopPCMRecorder();

				} else if (msg.what == PCMRECORDER_STOP_SUCCESS) {
					cancelMessageToStatusBar();

					int N = mListeners.beginBroadcast();
	    			for (int i = 0; i < N; i++) {
	    	            try {
	    	            	// Unlike the other broadcasts, this one sends the finished file's path
	    	            	// as the message text.
	    	            	mListeners.getBroadcastItem(i).receiveMessage(mFilePath, PCMRECORDER_STOP_SUCCESS);
	    	            } catch (RemoteException e) {
	    	                // The RemoteCallbackList will take care of removing
	    	                // the dead object for us.
	    	            	e.printStackTrace();
	    	            }
	    	        }
	    	        mListeners.finishBroadcast();

	    	        if (mWakeLock != null && mWakeLock.isHeld()) {
			    		mWakeLock.release();
			    	}

	    	        SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
	    			SharedPreferences.Editor editor = pref_service.edit();
	    			editor.putInt("STATUS", 0);
	    			editor.commit();

	    		} else if (msg.what == PCMRECORDER_STOP_ERROR) {
	    			cancelMessageToStatusBar();

	    			int N = mListeners.beginBroadcast();
	    			for (int i = 0; i < N; i++) {
	    	            try {
	    	            	mListeners.getBroadcastItem(i).receiveMessage("error", PCMRECORDER_STOP_ERROR);
	    	            } catch (RemoteException e) {
	    	                // The RemoteCallbackList will take care of removing
	    	                // the dead object for us.
	    	            	e.printStackTrace();
	    	            }
	    	        }
	    	        mListeners.finishBroadcast();

	    	        if (mWakeLock != null && mWakeLock.isHeld()) {
			    		mWakeLock.release();
			    	}

	    	        SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
	    			SharedPreferences.Editor editor = pref_service.edit();
	    			editor.putInt("STATUS", 0);
	    			editor.commit();
	    		}
			}
		};
	}

	// onBind
	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub, so all clients share one recorder and one listener
		// list.
		return mStub;
	 }

	// onStart
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// act is false only when the intent carries Activity=true. A null intent, as delivered on
		// a sticky restart, counts as a restart.
		boolean act = true;
		if (intent == null) {
			act = true;
		} else {
			if (!(intent.getBooleanExtra("Activity", false))) {
				act = true;
			} else {
				act = false;
			}
		}

		if (act) {
			SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
			int status = pref_service.getInt("STATUS", 0);
			// The path and limit are restored before ADD_RECORD, because addPCMRecorder reopens
			// mFilePath and checks MAX_RECORDING_LENGTH.
			mFilePath = pref_service.getString("FILE_PATH", "");
			MAX_RECORDING_LENGTH = pref_service.getLong("MAX_RECORDING_LENGTH", MAX_TIME_LENGTH);

			if (status == 1) {
				mHandler.sendEmptyMessage(ADD_RECORD);
			}
		}

		return START_STICKY;
	}

	// onDestroy
	@Override
	public void onDestroy() {
		// Releasing and nulling the lock here makes the later Handler checks for null skip it.
		if (mWakeLock != null && mWakeLock.isHeld()) {
    		mWakeLock.release();
    		mWakeLock = null;
    	}
		cancelMessageToStatusBar();
		if (mAR != null) {
			mAR.release();
			mAR = null;
		}

		if (mTelManager != null) {
			// Stops call-state callbacks so they no longer post pause or resume codes after
			// destruction.
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mTelManager = null;
		}
		super.onDestroy();
	}

	// onCreate
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mRes = getResources();

	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // A partial wake lock keeps the CPU running with the screen off while the recording thread
	    // reads.
	    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	    mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

	    mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (mTelManager != null) {
	    	// Call-state changes drive the pause and resume logic in mPhoneStateListener.
	    	mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	// onRebind
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	// onUnbind
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	//Notification
	private void showMessageToStatusBar() {

		// Each call builds a new notification and replaces the previous one with the same id. The
		// ongoing flag keeps it from being swiped away, and tapping it opens MainActivity in a new
		// task.
		Notification notification = new Notification(R.drawable.ic_notify_rec,
				mRes.getString(R.string.notify_record_start), System.currentTimeMillis());

		notification.flags = Notification.FLAG_ONGOING_EVENT;

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
						0);

        notification.contentIntent = contentIntent;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, getResources().getString(R.string.app_name));
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, mRes.getString(R.string.notify_recording));

        startForeground(R.string.app_name, notification);
	}

	private void cancelMessageToStatusBar() {
		// Passing true also removes the notification.
		stopForeground(true);
	}

	// RECORDING
	private void preparePCMRecorder() {

		// A start request during recording only stops the recorder. With isPausing false, the loop
		// then closes the stream and finishes the file as a normal stop would.
		if ((mAR != null) && (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
			mAR.stop();

		} else {
			if (mPref != null) {
				mPref = null;
				mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			}

			Date date = new Date();
		 	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		   	String fileName = formatter.format(date);

		   	mFilePath = SD_PATH + "/PCM_RECORDER_LITE/" + fileName + ".wav";

			try {
				// The preference is stored as text; a non-numeric value falls back to 16000.
				mSamplingRate = Integer.parseInt(mPref.getString("key_sampling_rate", "16000"));
			} catch (NumberFormatException e) {
				mSamplingRate = 16000;
			}

			// File and device setup run on this thread. Each failure posts PCMRECORDER_START_ERROR
			// and returns, so PCMRECORDER_PREPARED is posted only after every step succeeds.
			Thread th = new Thread() {
				@Override
		        public void run() {

					if (mFile != null) {
						mFile = null;
					}

					mFile = new File(mFilePath);
					if (mFile == null) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					}

					if (!mFile.getParentFile().exists() && !mFile.getParentFile().mkdirs()) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					}

					try {
						mFile.createNewFile();
					} catch (IOException e) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					}

					// Limit the recording length to the free space on the storage
					StatFs stat = new StatFs(mFile.getParent());
					// The long casts avoid int overflow. For example, 1,000,000 free blocks of
					// 4096 bytes give 4,096,000,000 - 2048 = 4,095,997,952, which exceeds
					// 0x7FFFFFFF, so the limit becomes 2,147,483,647.
					MAX_SD_LENGTH = ((long) (stat.getFreeBlocks()) * (long) (stat.getBlockSize())) - 2048;
					// Each new recording takes the free space, capped at 0x7FFFFFFF. That keeps the
					// byte count within the 32-bit size fields of the header.
					if (MAX_SD_LENGTH < MAX_TIME_LENGTH) {
						MAX_RECORDING_LENGTH = MAX_SD_LENGTH;
					} else {
						MAX_RECORDING_LENGTH = MAX_TIME_LENGTH;
					}

					// With the limit of 2,147,483,647 at 16000 Hz: 2,147,483,647 / 32,000 = 67,108
					// seconds. Less than one second of space aborts the start.
					MAX_REC_TIME = (int) (MAX_RECORDING_LENGTH / (long) (mSamplingRate* 2));
					if (MAX_REC_TIME < 1) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					}

					if (mAudioData != null) {
						mAudioData = null;
					}
					try {
						mAudioData = new BufferedOutputStream(new FileOutputStream(mFile));
					} catch (FileNotFoundException e) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					} catch (Exception e) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					}

					// Fields are little-endian, low byte first. 16000 is 0x3E80, giving bytes
					// 0x80, 0x3E, 0, 0; the byte rate of 32,000 is 0x7D00, giving 0x00, 0x7D, 0,
					// 0.
					mHeaderData[22] = (byte)(mChannel & 0xff);
					mHeaderData[23] = (byte)((mChannel & 0xff00) >>> 8);

					mHeaderData[24] = (byte)(mSamplingRate & 0xff);
					mHeaderData[25] = (byte)((mSamplingRate & 0xff00) >>> 8);
					mHeaderData[26] = (byte)((mSamplingRate & 0xff0000) >>> 16);
					mHeaderData[27] = (byte)((mSamplingRate & 0xff000000) >>> 24);

					int byte_rate = mSamplingRate * mChannel * mQntSize;
					mHeaderData[28] = (byte)(byte_rate & 0xff);
					mHeaderData[29] = (byte)((byte_rate & 0xff00) >>> 8);
					mHeaderData[30] = (byte)((byte_rate & 0xff0000) >>> 16);
					mHeaderData[31] = (byte)((byte_rate & 0xff000000) >>> 24);

					short block_size = (short) (mChannel * mQntSize);
					mHeaderData[32] = (byte)(block_size & 0xff);
					mHeaderData[33] = (byte)((block_size & 0xff00) >>> 8);

					mHeaderData[34] = (byte)(mQntBits & 0xff);
					mHeaderData[35] = (byte)((mQntBits & 0xff00) >>> 8);

					try {
						// The sizes at offsets 4 and 40 are still zero here; closeWAVE fills them
						// once the data length is known.
						mAudioData.write(mHeaderData);
						mAudioData.flush();
					} catch (IOException e) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					} catch (Exception e) {
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					}

					if (mAR != null) {
						mAR.release();
						mAR = null;
					}
					int buf_size = AudioRecord.getMinBufferSize(
							mSamplingRate,
							AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT);

					// Tries buffer multiples of 50, 25, 12, 6, 3 and 1 times the minimum. The
					// first recorder that initializes is kept, and each one that does not is
					// released before the next try.
					for (int k = 50; k >= 1; k /= 2) {
						try {
							mAR = new AudioRecord(MediaRecorder.AudioSource.MIC,
												mSamplingRate,
												AudioFormat.CHANNEL_CONFIGURATION_MONO,
												AudioFormat.ENCODING_PCM_16BIT,
												buf_size * k);
						} catch (IllegalArgumentException e) {
							releaseWAVE();
							mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
							return;
						} catch (Exception e) {
							releaseWAVE();
							mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
							return;
						}

						if (mAR != null) {
							if (mAR.getState() == AudioRecord.STATE_INITIALIZED) {
								break;
							} else if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
								mAR.release();
								mAR = null;
							}
						}
					}

					// Reached with mAR null when every size failed, and the half-open file is
					// dropped.
					if (mAR == null) {
						releaseWAVE();
						mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
						return;
					} else {
						if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
							mAR.release();
							mAR = null;
							mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
							return;
						}
					}

					if (mByteAudioData != null) {
						mByteAudioData = null;
					}
					// Read buffer shared with the recording thread, sized to one frame.
					mByteAudioData = new byte[mFrameSize];

					mHandler.sendEmptyMessage(PCMRECORDER_PREPARED);
				}
			};
			th.start();
		}
	}

	/**
	 * Rebuilds the recorder for a resume after a call, trying multiples of 80, 40, 20, 10, 5, 2
	 * and 1. Failures post PCMRECORDER_STOP_ERROR and drop the open stream through releaseWAVE,
	 * which ends the recording.
	 */
	private void initAudioRecord() {
		if (mAR != null) {
			mAR.release();
			mAR = null;
		}
		int buf_size = AudioRecord.getMinBufferSize(
				mSamplingRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		for (int k = 80; k >= 1; k /= 2) {
			try {
				mAR = new AudioRecord(MediaRecorder.AudioSource.MIC,
										mSamplingRate,
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										buf_size * k);

			} catch (IllegalArgumentException e) {
				releaseWAVE();
				mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
				return;
			} catch (Exception e) {
				releaseWAVE();
				mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
				return;
			}

			if (mAR != null) {
				if (mAR.getState() == AudioRecord.STATE_INITIALIZED) {
					break;
				} else if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
					mAR.release();
					mAR = null;
				}
			}
		}

		if (mAR == null) {
			releaseWAVE();
			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
		} else {
			if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
				mAR.release();
				mAR = null;
				mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
			}
		}
	}

	/**
	 * Used for new, added and resumed recordings alike, and writes into whatever stream and buffer
	 * the caller prepared.
	 */
	private void startPCMRecorder() {

		isPausing = false;

		Thread th = new Thread() {
			@Override
			public void run() {
				// Raised priority helps reads keep pace with the device buffer.
				android.os.Process.setThreadPriority(
						android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				try {
					mAR.startRecording();
					mHandler.sendEmptyMessage(PCMRECORDER_START_SUCCESS);

					// Leaves the loop when another thread calls stop (stop, pause, or a second
					// start or add request) or when the byte limit is reached.
					while(mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
						// ret is the number of bytes actually read, at most mFrameSize; only that
						// many are written and counted.
						int ret = mAR.read(mByteAudioData, 0, mFrameSize);
						mAudioData.write(mByteAudioData, 0, ret);
						mAudioData.flush();

						// Accumulates audio size
						mRawSamples = mRawSamples + ret;

						// Stopping one frame early keeps the total within the limit. With a limit
						// of 2,147,483,647 the loop stops once the total reaches 2,147,483,135,
						// and no single read adds more than 512.
						if (mRawSamples >= MAX_RECORDING_LENGTH - mFrameSize) {
							mAR.stop();
							break;
						}
					}

					// During a pause the stream must stay open so the resumed recording appends to
					// it.
					if (!isPausing) {
						mAudioData.close();
					}
				} catch (IllegalStateException e) {
					releaseWAVE();
					mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
					return;
				} catch (IOException e) {
					releaseWAVE();
					mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
					return;
				}

				// After a normal end the header is patched. A pause is reported 300 ms later as
				// PAUSE_RECORD_SUCCESS.
				if (!isPausing) {
					closeWAVE();
				} else {
					mHandler.sendEmptyMessageDelayed(PAUSE_RECORD_SUCCESS, 300);
				}
			}
		};
		th.start();
	}

	private void pausePCMRecorder() {

		// Set before stop(), so the recording thread sees it when its loop ends.
		isPausing = true;

		if (mAR == null) {
			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
		} else if (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			mAR.stop();
		}
	}

	private void stopPCMRecorder() {
		if (mAR != null) {
			// Only stops the recorder here; the recording thread then closes the stream and calls
			// closeWAVE.
			if (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAR.stop();
				return;
			} else if (isPausing) {
				// Paused for a call, the recording thread has already left its loop with the
				// stream open, so the file is finished here.
				isPausing = false;
				releaseWAVE();
				closeWAVE();
				return;
			} else {
				mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
				return;
			}
		}
		mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
	}

	private void closeWAVE() {
		RandomAccessFile file = null;

		try {
			// Reopens the file by path after the buffered stream is closed, so both sizes come
			// from the length on disk.
			file = new RandomAccessFile(mFilePath, "rw");
		} catch (FileNotFoundException e) {
			releaseWAVE();
			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
			return;
		}

		byte buf[] = new byte[4];
		long file_size;
		long wave_size;

		try {
			// Example: a 32,044-byte file gives 32,036 for the RIFF size at offset 4 and 32,000
			// for the data size at offset 40, both written little-endian.
			file_size = file.length() - 8;
			wave_size = file.length() - 44;

			buf[0] = (byte)(file_size & 0xffL);
			buf[1] = (byte)((file_size & 0xff00L) >>> 8);
			buf[2] = (byte)((file_size & 0xff0000L) >>> 16);
			buf[3] = (byte)((file_size & 0xff000000L) >>> 24);
			file.seek(4);
			file.write(buf);

			buf[0] = (byte)(wave_size & 0xffL);
			buf[1] = (byte)((wave_size & 0xff00L) >>> 8);
			buf[2] = (byte)((wave_size & 0xff0000L) >>> 16);
			buf[3] = (byte)((wave_size & 0xff000000L) >>> 24);
			file.seek(40);
			file.write(buf);

			file.close();
		} catch (IOException e) {
			releaseWAVE();
			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
			return;
		} catch (Exception e) {
			releaseWAVE();
			mHandler.sendEmptyMessage(PCMRECORDER_STOP_ERROR);
			return;
		} finally {
			// Closes the file on the error paths too; a second close does nothing.
			try {
				file.close();
			} catch (IOException e) {
			}
		}

		// Success is reported 200 ms later through the Handler, which broadcasts the path and
		// frees the wake lock.
		mHandler.sendEmptyMessageDelayed(PCMRECORDER_STOP_SUCCESS,200);
	}

	/**
	 * Closes the stream and drops the references, so later use of mAudioData or mAR after this call
	 * meets null.
	 */
	private void releaseWAVE() {
		if (mAR != null) {
			mAR.release();
			mAR = null;
		}
		if (mFile != null) {
			mFile = null;
		}
		if (mAudioData != null) {
			try {
				mAudioData.close();
			} catch (IOException e) {
			}
			mAudioData = null;
		}
	}

    /**
     * Runs on the ADD_RECORD thread after a restart and continues the file at mFilePath. If a
     * recording is already running, it only stops it, as preparePCMRecorder does.
     */
    private void addPCMRecorder() {

		if ((mAR != null) && (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
			mAR.stop();

		} else {
			SharedPreferences pref_service = getSharedPreferences("SERVICE_PREFERENCES", MODE_PRIVATE);
			try {
				// SAMPLE_RATE is stored when a new recording is prepared; 48000 is used if none
				// was saved.
				mSamplingRate = pref_service.getInt("SAMPLE_RATE", 48000);
			} catch (NumberFormatException e) {
				mSamplingRate = 48000;
			}

			File f = new File(mFilePath);
			if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
				mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
				return;
			}

			// Counts the whole file, header included, so the running total and getTime continue
			// from what is already on disk.
			mRawSamples = f.length();

			MAX_REC_TIME = (int) (MAX_RECORDING_LENGTH / (long) (mSamplingRate* 2));
			if (MAX_REC_TIME < 1) {
				// With no capacity left the file is finished instead of resumed.
				closeWAVE();
				return;
			}

			if (mAudioData != null) {
				mAudioData = null;
			}

			try {
				// Append mode places new audio after the existing bytes; the header is left for
				// closeWAVE to patch.
				mAudioData = new BufferedOutputStream(new FileOutputStream(f, true));
			} catch (FileNotFoundException e) {
				mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
				return;
			} catch (Exception e) {
				mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
				return;
			}

			if (mAR != null) {
				mAR.release();
				mAR = null;
			}
			int buf_size = AudioRecord.getMinBufferSize(
					mSamplingRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			for (int k = 80; k >= 1; k /= 2) {
				try {
					mAR = new AudioRecord(MediaRecorder.AudioSource.MIC,
											mSamplingRate,
											AudioFormat.CHANNEL_IN_MONO,
											AudioFormat.ENCODING_PCM_16BIT,
											buf_size * k);

				} catch (IllegalArgumentException e) {
					releaseWAVE();
					mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
					return;
				} catch (Exception e) {
					releaseWAVE();
					mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
					return;
				}

				if (mAR != null) {
					if (mAR.getState() == AudioRecord.STATE_INITIALIZED) {
						break;
					} else if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
						mAR.release();
						mAR = null;
					}
				}
			}

			if (mAR == null) {
				releaseWAVE();
				mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
				return;
			} else {
				if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
					mAR.release();
					mAR = null;
					mHandler.sendEmptyMessage(PCMRECORDER_START_ERROR);
					return;
				}
			}

			if (mByteAudioData != null) {
				mByteAudioData = null;
			}
			mByteAudioData = new byte[mFrameSize];

			// Unlike PCMRECORDER_PREPARED, this path keeps mRawSamples and skips rewriting the
			// saved settings.
			mHandler.sendEmptyMessage(PREPARED_ADD_RECORD);
		}
    }

    // Remote Service method
    private final IPCMRecordService.Stub mStub = new IPCMRecordService.Stub() {

		@Override
		public void addListener(IPCMRecordServiceListener listener)
				throws RemoteException {

			// RemoteCallbackList drops callbacks whose processes die, so removeListener is not
			// needed for those.
			mListeners.register(listener);
		}

		@Override
		public void removeListener(IPCMRecordServiceListener listener)
				throws RemoteException {

			mListeners.unregister(listener);
		}

		@Override
		public void stop() throws RemoteException {

			// Binder calls arrive on binder threads, so they only post codes for the Handler to
			// process in order.
			mHandler.sendEmptyMessage(PCMRECORDER_STOP);
		}

		@Override
		public void start() throws RemoteException {

			// The start request is posted with a 100 ms delay.
			mHandler.sendEmptyMessageDelayed(PCMRECORDER_START, 100);
		}

		@Override
		public long getTime() throws RemoteException {
			// Mono 16-bit audio uses two bytes per sample. Example: 320,000 bytes at 16000 Hz is
			// 320,000 / 32,000 = 10 seconds.
			return mRawSamples / ( (long)mSamplingRate * 2);
		}

		@Override
		public boolean isRecording() throws RemoteException {

			// A paused or finished recorder is not in the recording state, so this returns false
			// for both.
			if (mAR == null) {
				return false;
			} else if (mAR.getState() == AudioRecord.STATE_UNINITIALIZED) {
				return false;
			} else {
				if (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		public long getMAX() throws RemoteException {

			// Seconds of capacity computed by the last prepare or add.
			return MAX_REC_TIME;
		}
	};

	/**
	 * Assigned in the constructor; the stub reads it only when its methods are called.
	 */
	private Handler mHandler;
	private RemoteCallbackList<IPCMRecordServiceListener> mListeners
						= new RemoteCallbackList<IPCMRecordServiceListener>();

	// Phone Listener
	public PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Back to idle after a call: if a pause is in effect, PAUSE_TO_RECORD is posted with a
			// 1 s delay.
			if(state==TelephonyManager.CALL_STATE_IDLE){

				if (isRinging) {
					isRinging = false;

					if ((mAR != null) && (isPausing)) {
						mHandler.sendEmptyMessageDelayed(PAUSE_TO_RECORD, 1000);
					}
				}
			}
			else if(state==TelephonyManager.CALL_STATE_OFFHOOK){

				// Answering, or an outgoing call, pauses an active recording once per call.
				if (!isRinging) {
					isRinging = true;

					if ((mAR != null) && (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
						mHandler.sendEmptyMessage(PAUSE_RECORD);
					}
				}
			}
			else if(state==TelephonyManager.CALL_STATE_RINGING){
				// An incoming ring pauses an active recording; the later off-hook state is ignored
				// because isRinging is already true.
				if (!isRinging) {
					isRinging = true;
					if ((mAR != null) && (mAR.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
						mHandler.sendEmptyMessage(PAUSE_RECORD);
					}
				}
			}

			super.onCallStateChanged(state, incomingNumber);
		}
	};
}
