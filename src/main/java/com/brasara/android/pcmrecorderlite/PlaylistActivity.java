/*
 * Lists the .wav recordings found in the PCM_RECORDER_LITE folder on external storage and offers
 * play, rename, delete and share for each one. A background thread fills mMusicDataList, reading
 * each file's header with checkWaveFile and rewriting its size fields where they disagree with the
 * file's length, then sorts the list newest first. The handler field moves work between threads:
 * START begins a load, END attaches the finished list to the ListView, and the other codes open
 * dialogs or start intents. isLocked allows only one load at a time, and mMusicData holds the
 * tapped item that every dialog and action works on.
 */
package com.brasara.android.pcmrecorderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mediba.ad.sdk.android.MasAdView;

public class PlaylistActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Handler codes that start a load of the recording list and report that the background thread
	 * has finished.
	 */
	private static final int LOAD_MUSIC_DATA_START = 0;
	private static final int LOAD_MUSIC_DATA_END = 1;
	
	private static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * Handler codes for the per-item actions; showMenuDialog maps its four menu rows to 101, 102,
	 * 103 and 105.
	 */
	private static final int PCMRECORDER_SHOW_MENU = 100;
	private static final int PCMRECORDER_PLAY = 101;
	private static final int PCMRECORDER_SHOW_EDIT_TITLE = 102;
	private static final int PCMRECORDER_SHOW_DELETE_FILE = 103;
	private static final int PCMRECORDER_SEND_SHARE = 105;
	private static final int PCMRECORDER_SHOW_MENU_FILE_NOT_EXIST = -101;
	
	MasAdView mAdView = null;
	
	private Resources mRes;
	private Context mContext;
	
	private ListView mListView;
	private List<MusicData> mMusicDataList;
	private MusicDataAdapter mMusicDataAdapter;
	private Thread mMusicDataLoadThread;
	
	/**
	 * Set by loadMusicData and cleared only by the LOAD_MUSIC_DATA_END message, so a load
	 * requested while one is running is dropped, not queued.
	 */
	private boolean isLocked = false;
	
	// ダイアログ.
	private AlertDialog mCloseDialog = null;
	private AlertDialog mAlertDialog = null;
	private Dialog mDialog = null;
	
	/**
	 * The item last tapped in onItemClick; the play, rename, delete and share actions all read its
	 * path or title.
	 */
	private MusicData mMusicData;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_activity);
        
        mRes = this.getResources();
        mContext = this;
        
        mListView = (ListView)findViewById(R.id.listview_music);
        mListView.setOnItemClickListener(this);
        mMusicDataList = new ArrayList<MusicData>();
        
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.layout_play_ads);
        layout.setGravity(Gravity.BOTTOM);
        mAdView = new MasAdView(this);
        layout.addView(mAdView);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }
    
    /**
     * The list is reloaded each time the activity becomes visible, so files changed while it was
     * stopped show up.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
		// ファイルを読み込む.
		mHandler.sendEmptyMessage(LOAD_MUSIC_DATA_START);
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
    /**
     * Dismisses any dialog still showing so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy()
    {
    	// ダイアログが表示されていたら閉じる.
    	if(mCloseDialog != null)
    	{
    		if(mCloseDialog.isShowing() == true)
    		{
    			mCloseDialog.dismiss();
    			mCloseDialog = null;
    		}
    	}
    	if(mAlertDialog != null)
    	{
    		if(mAlertDialog.isShowing() == true)
    		{
    			mAlertDialog.dismiss();
    			mAlertDialog = null;
    		}
    	}
    	if(mDialog != null)
    	{
    		if(mDialog.isShowing() == true)
    		{
    			mDialog.dismiss();
    			mDialog = null;
    		}
    	}
    	
    	mRes = null;
    	mContext = null;
    	
    	super.onDestroy();
    }
    
    // MusicDataを読み込む.
    private void loadMusicData(final String filePath)
    {
		// Starts a load only if none is running; the lock stays set until the handler gets
		// LOAD_MUSIC_DATA_END.
		if(isLocked == false)
		{
			isLocked = true;
			
			// スレッドがあれば削除する.
			try
			{
				// Interrupts any earlier loader and drops the old adapter and list contents, so
				// the new scan starts from an empty list.
				if(mMusicDataLoadThread != null)
				{
					if(mMusicDataLoadThread.isAlive() == true)
					{
						mMusicDataLoadThread.interrupt();
					}
					mMusicDataLoadThread = null;
				}
				// アダプターがあれば削除する.
				if(mMusicDataAdapter != null)
				{
					if(mMusicDataAdapter.isEmpty() == false)
					{
						mMusicDataAdapter.clear();
					}
					mMusicDataAdapter = null;
				}
				// 演奏データリストがあれば削除する.
				if(mMusicDataList != null)
				{
					if(mMusicDataList.isEmpty() == false)
					{
						mMusicDataList.clear();
					}
				}
			}
			catch(IllegalStateException e){}
			
			// 演奏データ取得スレッド作成.
			mMusicDataLoadThread = new Thread()
			{
				// Runs off the UI thread and writes to mMusicDataList directly; the handler
				// detaches the adapter before the load starts, and only END attaches a new adapter
				// over the list.
				public void run()
				{ 
					final File dir = new File(filePath);
					
					FileFilter ff = new FileFilter()
					{
						@Override
						public boolean accept(File pathname)
						{
							if(pathname.isFile() == true)
							{
								if(pathname.getName().endsWith(".wav") == true)
									return true;
								else
									return false;
							}
							else
								return false;
						}
					};
					
					// listFiles returns null when the folder is missing or unreadable. The END
					// message is sent anyway, so isLocked is cleared and the list can reload.
					final File fileList[] = dir.listFiles(ff);
					
					if(fileList != null)
					{
						// Files whose header cannot be read (checkWaveFile returns null) are left
						// out of the list.
						for(int i=fileList.length-1; i >= 0; i--)
						{
							MusicData data = checkWaveFile(fileList[i].getAbsolutePath());
							if(data != null)
								mMusicDataList.add(data);
						}
						Comparator<Object> desc = new Comparator<Object>() 
						{
							@Override
							public int compare(Object obj1,Object obj2)
							{
								Date data1 = ((MusicData)obj1).date;
								Date data2 = ((MusicData)obj2).date;
								// The arguments are compared in reverse order, so the newest
								// recording comes first.
								return data2.compareTo(data1);
							}	
						};
						// Collections.sort is stable, so recordings with the same modification
						// time keep the order in which they were added.
						Collections.sort(mMusicDataList, desc);
					}
					// Sent even when the folder lists as null, so isLocked is always released.
					mHandler.sendEmptyMessage(LOAD_MUSIC_DATA_END);
				}
			};
			mMusicDataLoadThread.start();
    	}
	}
	
	// wavファイルのデータを取得.
	private MusicData checkWaveFile(String filePath)
	{
		// Returns null when the file cannot be opened, a header read fails, or the byte rate is
		// zero (the division throws and the outer catch returns null). Otherwise it builds a
		// MusicData with a size label, an hh:mm:ss duration, the sampling rate and the
		// modification date.
		MusicData data = null;
		
		long fileLen = 0;
		long fileSize = 0;
		long fileSize_r = 0;
		long byteRate = 0;
		long fileTime = 0;
		long waveDataSize = 0;
		long waveDataSize_r = 0;
		String sFileSize = "";
		int samplingRate = 0;
		File mFile;
		
		byte[] buf = new byte[4];

		try
		{
			RandomAccessFile mRandomAccessFile;
			try
			{
				// Opened read-write because the header may be rewritten below; a file that cannot
				// be opened for writing is skipped.
				mRandomAccessFile = new RandomAccessFile(filePath, "rw");
			}
			catch(FileNotFoundException e)
			{
				return data;
			}
			
			try 
			{
				fileLen = mRandomAccessFile.length();
				// Expected values for a plain 44-byte header: the RIFF size is the length minus 8
				// and the data size is the length minus 44. For a 1,000,044-byte file these are
				// 1,000,036 and 1,000,000.
				fileSize = mRandomAccessFile.length() - 8;
				waveDataSize = mRandomAccessFile.length() - 44;
				// ヘッダーのサイズが実際のサイズと違えば書き直す.
				mRandomAccessFile.seek(4);
				mRandomAccessFile.read(buf, 0, 4);
				// The four bytes are little-endian: buf[0] is the lowest byte, and each byte is
				// masked so its sign does not spread into the higher bits.
				fileSize_r = 
						((buf[3] << 24) & 0xff000000) +
						((buf[2] << 16) & 0x00ff0000) +
						((buf[1] << 8) & 0x0000ff00) +
						(buf[0] & 0x000000ff);
				if(fileSize != fileSize_r)
				{
					// Writes the expected size back in little-endian order, one byte per shift of
					// 8 bits.
					buf[0] = (byte)((fileSize & 0x00000000000000ff));
					buf[1] = (byte)((fileSize & 0x000000000000ff00) >>> 8);
					buf[2] = (byte)((fileSize & 0x0000000000ff0000) >>> 16);
					buf[3] = (byte)((fileSize & 0x00000000ff000000) >>> 24);
					mRandomAccessFile.seek(4);
					mRandomAccessFile.write(buf);
				}
	
				// Offset 24 holds the sampling rate and offset 28 the byte rate (bytes per
				// second).
				mRandomAccessFile.seek(24);
				mRandomAccessFile.read(buf, 0, 4);
				samplingRate = 
						((buf[3] << 24) & 0xff000000) +
						((buf[2] << 16) & 0x00ff0000) +
						((buf[1] << 8) & 0x0000ff00) +
						(buf[0] & 0x000000ff);
				
				mRandomAccessFile.seek(28);
				mRandomAccessFile.read(buf, 0, 4);
				byteRate = 
						((buf[3] << 24) & 0xff000000) +
						((buf[2] << 16) & 0x00ff0000) +
						((buf[1] << 8) & 0x0000ff00) +
						(buf[0] & 0x000000ff);
				
				mRandomAccessFile.seek(40);
				mRandomAccessFile.read(buf, 0, 4);
				// Bytes 40..43 hold the data chunk size. It is checked against the length minus a
				// fixed 44-byte header, so it is rewritten only where bytes 36..39 hold the "data" ID
				// of the plain 44-byte layout.
				waveDataSize_r = 
						((buf[3] << 24) & 0xff000000) +
						((buf[2] << 16) & 0x00ff0000) +
						((buf[1] << 8) & 0x0000ff00) +
						(buf[0] & 0x000000ff);
				mRandomAccessFile.seek(36);
				mRandomAccessFile.read(buf, 0, 4);
				if(waveDataSize != waveDataSize_r && "data".equals(new String(buf, "US-ASCII")))
				{
					buf[0] = (byte)((waveDataSize & 0x00000000000000ff));
					buf[1] = (byte)((waveDataSize & 0x000000000000ff00) >>> 8);
					buf[2] = (byte)((waveDataSize & 0x0000000000ff0000) >>> 16);
					buf[3] = (byte)((waveDataSize & 0x00000000ff000000) >>> 24);
					mRandomAccessFile.seek(40);
					mRandomAccessFile.write(buf);
				}
				
				// Whole seconds, rounded down: 1,000,000 data bytes at a byte rate of 88,200 give
				// 11 seconds.
				fileTime = waveDataSize/byteRate;
			}
			catch(IOException e)
			{
				return data;
			}
			finally
			{
				// Closes the file on every path, the early returns included.
				mRandomAccessFile.close();
			}
		}
		catch(Exception e)
		{
			return data;
		}

		double iiFileSize = Double.valueOf(fileLen);
		int loop = 0;
		// Divides by 1000 at most three times; for 1,000,044 bytes the value goes to 1000.044,
		// then to 1.000044, so loop is 2 and the label is "1.0 MB". A file of exactly 1000 bytes
		// stays "1000.0 B", because the test is strict.
		while(iiFileSize/1000.0 > 1.0)
		{
			iiFileSize /= 1000.0;
			loop++;
			if(loop == 3) break;
		}
		switch(loop)
		{
			case 0:
				sFileSize = String.format("%.1f B", iiFileSize);
				break;
			case 1:
				sFileSize = String.format("%.1f KB", iiFileSize);
				break;
			case 2:
				sFileSize = String.format("%.1f MB", iiFileSize);
				break;
			case 3:
				sFileSize = String.format("%.1f GB", iiFileSize);
				break;
		}
		
		// Splits the total seconds into fields, for example 3725 becomes 01:02:05.
		int sec = (int)fileTime;
		int min = sec/60;
		int hour = min/60;
		sec = sec%60;
		min = min%60;
		NumberFormat numFormat = NumberFormat.getNumberInstance();
		
		mFile = new File(filePath);
		Calendar cal=Calendar.getInstance();
	    cal.setTimeInMillis(mFile.lastModified());      
	    // The date comes from the file's last-modified time, and the list is sorted by this value.
	    data = new MusicData(
				filePath,
				mFile.getName(),
				sFileSize,
				String.format("%02d:%02d:%02d", hour, min ,sec),
				numFormat.format(samplingRate)+" Hz",
				cal.getTime(),	
				false);
		
		return data;
	}
    
	// 演奏データメニューダイアログ.
	private void showMenuDialog()
	{
		// The old dialog is only dereferenced, not dismissed, before a new one is built.
		if(mAlertDialog != null)
		{
			mAlertDialog = null;
		}
		
		String[] items = new String[] 
        {
            mRes.getString(R.string.dialog_playback),
            mRes.getString(R.string.dialog_rename),
            mRes.getString(R.string.dialog_delete),
            mRes.getString(R.string.dialog_send_mail)
        };
		
		mAlertDialog = new AlertDialog.Builder(PlaylistActivity.this)
			.setTitle(mRes.getString(R.string.dialog_menu))
			.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Each choice is posted to the handler instead of being run here, so the
					// action runs after this click has been handled.
					switch(which)
					{
						case 0:
							mHandler.sendEmptyMessage(PCMRECORDER_PLAY);
							break;
						case 1:
							mHandler.sendEmptyMessage(PCMRECORDER_SHOW_EDIT_TITLE);
							break;
						case 2:
							mHandler.sendEmptyMessage(PCMRECORDER_SHOW_DELETE_FILE);
							break;
						case 3:
							mHandler.sendEmptyMessage(PCMRECORDER_SEND_SHARE);
							break;
					}
				}
			})
			.create();
			mAlertDialog.show();
	}
	
	// 削除ダイアログ表示.
	private void showDeleteDialog()
	{
		if(mAlertDialog != null)
		{
			mAlertDialog = null;
		}
		
		// Not cancelable, so the dialog closes only through OK or Cancel.
		mAlertDialog = new AlertDialog.Builder(PlaylistActivity.this)
		.setTitle(mRes.getString(R.string.message_confirm_title))
		.setCancelable(false)
		.setMessage(mRes.getString(R.string.message_confirm_delete)+"\n\n"+mMusicData.title)
		.setPositiveButton(
			mRes.getString(R.string.text_ok),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// After the delete, a full reload rebuilds the list from the folder; a file
					// already gone is simply skipped.
					final File file = new File(mMusicData.path);
					if(file.exists() == true)
						file.delete();
					mHandler.sendEmptyMessage(LOAD_MUSIC_DATA_START);
				}
			}
		)
		.setNegativeButton(
			mRes.getString(R.string.text_cancel),
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// 何もしない.
				}
			}
		)
		.create();
		mAlertDialog.show();
	}
	
	// タイトル変更ダイアログ表示.
	private void showTitleDialog()
	{
		if(mDialog != null)
		{
			mDialog = null;
		}
		
		mDialog = new Dialog(PlaylistActivity.this);
		mDialog.setContentView(R.layout.dialog_edit_title);
		mDialog.setTitle(mRes.getString(R.string.dialog_rename));
		
		final EditText editTitle = (EditText)mDialog.findViewById(R.id.edit_dialog_edit_tile);
		// replace removes every ".wav" in the name, not just the suffix.
		String pre_title = mMusicData.title.replace(".wav", "");
		editTitle.setText(pre_title);
		
		Button buttonOK = (Button)mDialog.findViewById(R.id.button_dialog_edit_title_ok);
		buttonOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String title = editTitle.getText().toString();
				
				// An empty title shows the prompt toast and keeps the dialog open.
				if(title != null && title.equals("") == false)
				{
					
					// Rejects any title that contains a dot or one of / : * ? < > " |, or that
					// begins with a space.
					String regex = "^.*[.]|.*[\\/:*?<>\"|]|^ ";
					Pattern p = Pattern.compile(regex);
					Matcher m = p.matcher(title);
					if(m.find())
					{
						Toast.makeText(mContext, "\\/:*?\"<>| "+mRes.getString(R.string.error_text_used), Toast.LENGTH_SHORT).show();
					}
					else
					{
						File file = new File(mMusicData.path);
						String path = file.getParent();
						File file2 = new File(path+"/"+title+".wav");
						
						// A name that matches the current file's own path just closes the dialog
						// without renaming; a name taken by a different file shows an error and
						// keeps the dialog open.
						if(file2.exists() == true)
						{
							if(file2.getPath().equals(mMusicData.path) == false)
								Toast.makeText(mContext, mRes.getString(R.string.error_same_filename), Toast.LENGTH_SHORT).show();
							else
								mDialog.dismiss();
						}
						else
						{
							try
							{
								// A failed rename keeps the dialog open.
								if(file.renameTo(file2) == false)
									return;
							}
							catch(Exception e)
							{
								return;
							}
							
							// The reload runs only after a successful rename; both failure paths
							// return before this point.
							mHandler.sendEmptyMessage(LOAD_MUSIC_DATA_START);
							mDialog.dismiss();
						}
					}
				}
				else
					Toast.makeText(mContext, mRes.getString(R.string.text_record_title_message), Toast.LENGTH_SHORT).show();
			}
		});
		
		Button buttonCancel = (Button)mDialog.findViewById(R.id.button_dialog_edit_title_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mDialog.dismiss();
			}
		});
		
		mDialog.show();
	}
	
	// 送信(Share).
	private void toSendShare()
	{
		// If the file no longer exists, nothing is sent and no message is shown.
		final File file = new File(mMusicData.path);
		if(file.exists() == true)
		{
			String mimeType = "audio/wav";
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.setType(mimeType);
			try 
			{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(this, mRes.getString(R.string.error_activity_not_found), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// ハンドラー.
    private Handler mHandler = new Handler()
    {
        // Runs on the thread that built the activity, which is where the dialogs, toasts and
        // ListView are used.
        public void handleMessage(Message msg)
        {
            if(msg.what == PCMRECORDER_SHOW_MENU)
            {
            	showMenuDialog();
            }
            else if(msg.what == PCMRECORDER_PLAY)
            {
            	// Asks another app to play the file through ACTION_VIEW with the audio/wav type;
            	// if no app handles it, a toast is shown.
            	File file = new File(mMusicData.path);
	    		String mimeType = "audio/wav";
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), mimeType);
				try 
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					Toast.makeText(PlaylistActivity.this, "There is no corresponding application.", Toast.LENGTH_SHORT).show();
				}
            }
            else if(msg.what == PCMRECORDER_SHOW_EDIT_TITLE)
            {
            	showTitleDialog();
            }
            else if(msg.what == PCMRECORDER_SHOW_DELETE_FILE)
            {
            	showDeleteDialog();
            }
            else if(msg.what == PCMRECORDER_SEND_SHARE)
            {
            	toSendShare();
            }
            else if(msg.what == LOAD_MUSIC_DATA_START)
    		{
    			// Detaches the old adapter before the loader clears and refills the shared list.
    			mListView.setAdapter(null);
    			loadMusicData(SD_PATH+"/PCM_RECORDER_LITE");
    		}
    		else if(msg.what == LOAD_MUSIC_DATA_END)
    		{
    			try
    			{
    			// The adapter wraps the same list object that the loader filled.
    			mMusicDataAdapter = new MusicDataAdapter(mContext, 0, mMusicDataList);
    			mListView.setAdapter(mMusicDataAdapter);
    			}
    			catch(IllegalStateException e){}
    			// Frees the lock only after the adapter is attached, so the next load can start.
    			isLocked = false;
    		}
        }
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// position indexes mMusicDataList directly, which matches the adapter built over that
		// list.
		if(mMusicData != null)
			mMusicData = null;
		
		if(mMusicDataList != null)
		{
			mMusicData = mMusicDataList.get(position);
			
			if(mMusicData != null)
			{
				final File file = new File(mMusicData.path);
				// The handler has no case for the file-not-exist code, so tapping an entry whose
				// file is gone shows nothing.
				if(file.exists() == false)
					mHandler.sendEmptyMessage(PCMRECORDER_SHOW_MENU_FILE_NOT_EXIST);
				else
					mHandler.sendEmptyMessage(PCMRECORDER_SHOW_MENU);
			}
		}
	}
}
