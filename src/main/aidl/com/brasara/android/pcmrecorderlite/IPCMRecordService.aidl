package com.brasara.android.pcmrecorderlite;

import com.brasara.android.pcmrecorderlite.IPCMRecordServiceListener;

interface IPCMRecordService {
	void addListener(IPCMRecordServiceListener listener);
	void removeListener(IPCMRecordServiceListener listener);
	void start();
	void stop();
	long getTime();
	boolean isRecording();
	long getMAX();
}
