/*
 * Lists the files of one audio item and hands a chosen file to AudioPlayActivity. onCreate reads a
 * title and an integer nid from the launching intent, asks the application object to parse the
 * matching Audio, and feeds its file list to an AudioFileAdapter. Tapping an enabled file passes
 * its uri, name, cache key, duration and resource list to the player; tapping any other file shows
 * a notice dialog built from one shared builder.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.adapter.AudioFileAdapter;
import com.lannovia.entity.Audio;
import com.lannovia.entity.AudioFile;
import com.lannovia.util.MSWApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频文件列表
 */
public class AudioFilesActivity extends BaseActivity {
	private Bundle bundleData;
	private ListView audioFileList;
	private Audio audio;
	private List<AudioFile> audioFileData;
	/**
	 * Created once in onCreate and reused by every tap on a closed file; each tap sets the title,
	 * message and button again before building a new dialog.
	 */
	private AlertDialog.Builder builder;
	private AudioFileAdapter audioFileAdapter;
	private MSWApplication mswApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_files);
		
		mswApplication = (MSWApplication) getApplication();
		//创建一个AlertDialog.Builder对象
		builder = new AlertDialog.Builder(new ContextThemeWrapper(AudioFilesActivity.this, R.style.Dialog_Theme));
		
		bundleData = getIntent().getExtras();//取出传递过来的Bundle对象
		// Starts empty so the field is not null even when parsing fails and no adapter is
		// attached.
		audioFileData = new ArrayList<AudioFile>();
		
		//标题栏设置
		LinearLayout right_icon = (LinearLayout) findViewById(R.id.titlebar_right_view);
		right_icon.setVisibility(View.INVISIBLE);//此页面右侧不需要图标
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		//标题栏中心位置设置
		title.setText(bundleData.getString("title"));
		// 标题栏左侧按钮的设置
		Button back = (Button) findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//获取音频文件列表，并显示
		audioFileList = (ListView) findViewById(R.id.audio_files_list);//获取音频文件列表
		int nid = bundleData.getInt("nid");
		// A null result means no Audio could be built for this nid; the list is then left with no
		// adapter and no click listener.
		audio = mswApplication.parseAudioJson(nid);
		if (audio == null) 
		{
			toast("获取产品信息出错！");
		} 
		else 
		{
			audioFileData = audio.getAudio_files();
			audioFileAdapter = new AudioFileAdapter(this, audioFileData);//初始化适配器
			audioFileList.setAdapter(audioFileAdapter);
			
			//为列表项设置点击监听器
			audioFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AudioFile af = (AudioFile)parent.getItemAtPosition(position);
					// Only the exact status string enabled opens the player; every other status
					// falls through to the dialog.
					if(af.getStatus().equals("enabled"))
					{
						Bundle audioBundle = new Bundle();//创建一个Bundle对象，用于本Activity和播放Activity之间传递数据
						audioBundle.putString("audio_file_uri", af.getUri());
						audioBundle.putString("file_name", af.getFile_name());
						audioBundle.putString("cache_key", af.getCache_key());
						audioBundle.putString("file_duration", af.getFile_duration());
						Intent intent = new Intent(AudioFilesActivity.this, AudioPlayActivity.class);
						intent.putExtras(audioBundle);
						// The resources travel as a parcelable list extra, so each element must be
						// Parcelable for the player to read them back.
						intent.putParcelableArrayListExtra("audio_file_resource_list", (ArrayList<? extends Parcelable>) af.getFile_resources());
						startActivity(intent);
					}
					else
					{
						builder.setTitle("温馨提示");
						builder.setMessage("该教程还未开放，请稍后再试!");
						//设置确定按钮
						builder.setPositiveButton("我知道了",new 
								DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						builder.create().show();//创建、显示对话框
					}
				}
			});
			
		}
			
	}

}
