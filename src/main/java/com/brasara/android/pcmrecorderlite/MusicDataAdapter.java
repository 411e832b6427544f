/*
 * Builds list rows for MusicData items. getView inflates the music_list layout only when no
 * recycled row is passed in, then fills four text views with an item's title, time, sampling rate
 * and size. Each value is joined to an empty string, so a null field shows as the text null. The
 * inflater is fetched once in the constructor from the given context.
 */
package com.brasara.android.pcmrecorderlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MusicDataAdapter extends ArrayAdapter<MusicData> {
	
	private LayoutInflater layoutInflater;

    public MusicDataAdapter(Context context, int textViewResourceId, List<MusicData> objects) {
        super(context, textViewResourceId, objects);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 特定の行(position)のデータを得る
        MusicData item = getItem(position);
         
        // convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
        if (null == convertView) {
            // attachToRoot is false, so the list view itself adds the returned row.
            convertView = layoutInflater.inflate(R.layout.music_list, parent, false);
        }
         
        // TextView
        TextView title 		= (TextView)convertView.findViewById(R.id.list_music_title);
        TextView size 		= (TextView)convertView.findViewById(R.id.list_music_size);
        TextView sample 	= (TextView)convertView.findViewById(R.id.list_music_sample);
        TextView time 		= (TextView)convertView.findViewById(R.id.list_music_time);
        
        title.setText("" + item.title);
        time.setText("" + item.time);
        sample.setText("" + item.samples);
        size.setText("" + item.size);
        
        return convertView;
    }

}
