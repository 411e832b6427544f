/*
 * Holds one recording's display data: its path and title, size, time and sampling rate as
 * ready-made strings, a date and a playing flag, all public and set by the constructor.
 */
package com.brasara.android.pcmrecorderlite;

import java.util.Date;

public class MusicData {
	
	public String path;      //パス
    public String title;     //タイトル
    public String size;      //サイズ
    public String time;      //時間
    public String samples;   //サンプリングレート
    public Date date;        //日付
    public boolean isPlaying = false;   //再生中
    
    public MusicData(final String path, final String title, final String size, final String time, final String samples, final Date date, boolean isPlaying){
    	this.path     = path;
        this.title    = title;
        this.size     = size;
        this.time     = time;
        this.samples  = samples;
        this.date     = date;
        this.isPlaying= isPlaying;
    }
}
