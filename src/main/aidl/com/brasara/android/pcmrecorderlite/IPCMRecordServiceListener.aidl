package com.brasara.android.pcmrecorderlite;

interface IPCMRecordServiceListener {
	void receiveMessage(String path, long code);
}
