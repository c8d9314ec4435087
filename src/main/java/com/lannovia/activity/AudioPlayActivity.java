/*
 * Plays one audio lesson and shows images or text at set times during playback. When the screen
 * opens or play is pressed, it either decrypts a cached copy with DecryptAudioTask or, depending
 * on the network type and a saved preference, downloads the section with GetSingleSectionTask.
 * Results come back through the handler: code 2 carries a list of file names whose first entry is
 * the audio and whose later entries are content files, and -1 carries an error text. A one-thread
 * executor posts code 10 about once a second, and each tick updates the elapsed time, the seek bar
 * and the shown content. Leaving by the back button or the back key releases the player and
 * deletes the files in the app's files directory that are named after cache_key.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.entity.AudioFileResource;
import com.lannovia.task.DecryptAudioTask;
import com.lannovia.task.GetSingleSectionTask;
import com.lannovia.util.CommanUtil;
import com.lannovia.util.MSWApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Built with no looper argument, so it delivers messages on the thread that creates the
	 * activity, and views can be touched here even when the timer thread posts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every code except the timer tick closes the progress dialog, so the once-a-second
			// tick never dismisses a download or loading dialog that is still needed.
			if(msg.what != 10){
				closeProgressDialog();
			}
			// Once the activity is finishing, all messages are ignored, so a late message never
			// touches views or a released player.
			if (!isFinishing()) {
				switch (msg.what) {
				// Shows the pause icon and a loading dialog, then decrypts the cached section with
				// the app's key, the same path onCreate takes when the cache exists.
				case 1:
					bt_play.setBackgroundResource(R.drawable.audio_pause_button_press);
					showProgressDialog("教程载入中...");
					new DecryptAudioTask(AudioPlayActivity.this, handler,
							cache_key, mswApplication
									.getDecryptKey()).execute();
					break;
				case 2:
					audioPlayShowContentLayout.removeAllViews();
					// Index 0 is the audio; index n (n ≥ 1) is the content for the n-th scheduled
					// time in ascending order.
					contentStringList = (List<String>) msg.obj;
					// A null result means the audio could not be written out, and that case shows
					// the red failure text instead.
					File tempMp3 = mswApplication.saveAudioAsTmpFileByFilename(contentStringList.get(0));
					if(tempMp3 != null){
						// MediaPlayer lets the caller close the descriptor once setDataSource
						// returns, so closing the stream when this block ends does not stop
						// playback.
						try (FileInputStream fis = new FileInputStream(tempMp3)) {
							mediaPlayer.setDataSource(fis.getFD());
							mediaPlayer.prepare();
							mediaPlayer.start();
							isPlaying = true;
						}catch (Exception e) {
							e.printStackTrace();
							bt_play.setBackgroundResource(R.drawable.audio_play_button_press);
							tv_showContent.setText("音频载入失败！");
							tv_showContent.setTextColor(Color.parseColor("#FF0000"));
							audioPlayShowContentLayout.addView(tv_showContent);
							// Leaves the switch early, so the seek bar is not set up, and
							// isPlaying stays false, which keeps the ticks idle.
							break;
						}
						// Pads the seek bar by 5% of the duration so the thumb starts a little
						// past zero; for 200000 ms the offset is 10000, the max 210000 and the
						// start progress 10000.
						durationOffset = (int) (mediaPlayer.getDuration()*0.05);
						audioSeekbar.setMax(mediaPlayer
								.getDuration() + durationOffset);
						audioSeekbar.setProgress(durationOffset);
					}else{
						bt_play.setBackgroundResource(R.drawable.audio_play_button_press);
						tv_showContent.setText("音频载入失败！");
						tv_showContent.setTextColor(Color.parseColor("#FF0000"));
						audioPlayShowContentLayout.removeAllViews();
						audioPlayShowContentLayout.addView(tv_showContent);
					}
					break;
				case 10:
					// Ticks do nothing until audio is playing, including while paused.
					if (isPlaying) {
						int mediaPosition = mediaPlayer.getCurrentPosition() / 1000;
                        String time_elapse = "";
						// Whole seconds become a zero-padded mm:ss label; 125 s gives minutes 2
						// and seconds 5, so "02:05".
						int minutes = mediaPosition / 60;
                        int seconds = mediaPosition % 60;
                        if(minutes<10)
                                time_elapse += "0"+String.valueOf(minutes)+":";
                        else
                                time_elapse +=String.valueOf(minutes)+":";

                        if(seconds<10)
                                time_elapse +="0"+String.valueOf(seconds);
                        else
                                time_elapse +=String.valueOf(seconds);
                        
						tv_mediaPosition
								.setText(time_elapse);
						// Adds the same offset used for the max, so progress and max stay on one
						// scale.
						audioSeekbar.setProgress(mediaPlayer
								.getCurrentPosition() + durationOffset);
						// Content changes only when the current whole second exactly equals a
						// scheduled time; if two ticks land in the same second, the same content
						// is simply drawn again.
						if(audioFileResourceMap.keySet().contains(mediaPosition)){
							List<Integer> sortedKeys = new ArrayList<Integer>(audioFileResourceMap.keySet());
							Collections.sort(sortedKeys);
							// The rank of the time among the sorted keys, plus one, picks the
							// file; with keys {5, 30, 90} and position 30 the rank is 1, so
							// contentStringList.get(2) is shown. The bound check skips times that
							// have no matching file.
							int index = sortedKeys.indexOf(mediaPosition) + 1;
							if(index >= 1 && index < contentStringList.size()){
								String contentType = audioFileResourceMap.get(mediaPosition);
								// Types are compared case-insensitively, and any type other than
								// image or text leaves the current content in place.
								if(contentType.equalsIgnoreCase("image")){
									// Content files hold Base64 text, which is decoded to raw
									// image bytes here.
									String encodedImgString = mswApplication.getFileContentByFilename(contentStringList.get(index));
									byte[] imgByte = Base64.decode(encodedImgString, Base64.DEFAULT);
									Bitmap bitMap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
									iv_showContent.setImageBitmap(bitMap);
									audioPlayShowContentLayout.removeAllViews();
									audioPlayShowContentLayout.addView(iv_showContent);
								}else if(contentType.equalsIgnoreCase("text")){
									String encodedTxtString = mswApplication.getFileContentByFilename(contentStringList.get(index));
									byte[] txtByte = Base64.decode(encodedTxtString, Base64.DEFAULT);
									// Decodes the bytes with the platform default charset.
									textContent = new String(txtByte);
									tv_showContent.setText(textContent);
									tv_showContent.setTextColor(Color.parseColor("#000000"));
									audioPlayShowContentLayout.removeAllViews();
									audioPlayShowContentLayout.addView(tv_showContent);
								}
							}
						}
					}
					break;
				// On error, the play icon is restored and the message object's text is shown as a
				// toast.
				case -1:
					bt_play.setBackgroundResource(R.drawable.audio_play_button_press);
					toast(msg.obj.toString());
					break;
				}
			}
		}
	};
	/**
	 * MD5 of the "cache_key" extra; used both to look up the cache and as the prefix of the files
	 * deleted on exit.
	 */
	private String cache_key;
	/**
	 * With isPaused, this tracks three states: both false means nothing is loaded yet, so pressing
	 * play starts a load.
	 */
	private boolean isPlaying;
	private MediaPlayer mediaPlayer;
	private Button bt_play;
	private Button bt_play_previous;
	private Button bt_play_next;
	private TextView tv_mediaPosition;
	private TextView tv_totalDuration;
	/**
	 * Milliseconds added to the player position to get seek bar progress, and subtracted when
	 * seeking.
	 */
	private int durationOffset;
	private boolean isPaused;
	private SeekBar audioSeekbar;
	private String textContent;
	private MSWApplication mswApplication;
	private List<String> contentStringList;
	/**
	 * Maps a play time in seconds to its content type; two resources with the same time leave only
	 * the later one.
	 */
	private HashMap<Integer, String> audioFileResourceMap;
	private List<AudioFileResource> audioFileResources;
	private LinearLayout audioPlayShowContentLayout;
	private ImageView iv_showContent;
	private TextView tv_showContent;
	private ProgressDialog progressDialog;
	private String uri;
	/**
	 * Reused for every Wi-Fi prompt; each prompt sets its title, message and buttons again before
	 * show().
	 */
	private AlertDialog.Builder builder;
	private Bundle bundleData;
	private ScheduledExecutorService myScheduledExecutorService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_play);
		mswApplication = (MSWApplication)getApplication();
		// Wraps the activity in the dialog style so the Wi-Fi prompt uses it.
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_Theme));
        bundleData = getIntent().getExtras();
		bt_play = (Button) findViewById(R.id.bt_play_audio);
		bt_play_previous = (Button) findViewById(R.id.bt_play_previous);
		bt_play_next = (Button) findViewById(R.id.bt_play_next);
		mediaPlayer = new MediaPlayer();
		isPlaying = false;
		isPaused = false;
		audioPlayShowContentLayout = (LinearLayout)findViewById(R.id.audio_play_show_content);
		// These views are built in code with the application context and swapped in and out of the
		// content layout as the content changes.
		iv_showContent = new ImageView(mswApplication);
		// The same params object is shared by the image and the text view.
		ViewGroup.MarginLayoutParams viewParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		iv_showContent.setLayoutParams(viewParams);
		tv_showContent = new TextView(mswApplication);
		tv_showContent.setLayoutParams(viewParams);
		tv_showContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv_showContent.setTextColor(Color.parseColor("#000000"));
		tv_showContent.setGravity(Gravity.CENTER);
		tv_mediaPosition = (TextView) findViewById(R.id.tv_mediaposition);
		tv_totalDuration = (TextView) findViewById(R.id.tv_total_duration);
		// The total-duration label shows the extra as passed in; it is not read from the player.
		tv_totalDuration.setText(bundleData.getString("file_duration"));
		durationOffset = 0;
		textContent = "";
		audioSeekbar = (SeekBar) findViewById(R.id.audio_seekbar);
		audioSeekbar.setOnSeekBarChangeListener(this);
		cache_key = CommanUtil.stringToMD5(bundleData.getString("cache_key"));
		uri = bundleData.getString("audio_file_uri");
		LinearLayout titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText(bundleData.getString("file_name"));
		Button  back = (Button) findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Releases the player before the cached files are deleted, then deletes "d_" plus
				// the key and every file whose name starts with the key and an underscore.
				if(mediaPlayer != null){
					mediaPlayer.release();
	            }
				File dir=mswApplication.getFilesDir(); 
                String[] files=dir.list();
                for (String f : files) { 
                    if (f.equals("d_" + cache_key) || f.startsWith(cache_key+"_")) {  
                        new File(dir, f).delete();
                    }  
                }
				finish();
			}
		});
		audioFileResourceMap = new HashMap<Integer, String>();
		audioFileResources = bundleData.getParcelableArrayList("audio_file_resource_list");
		for(AudioFileResource afr:audioFileResources){
			// A play time "01:30" becomes 90 seconds; values without exactly two parts are
			// skipped, and non-numeric parts are logged and skipped.
			String[] times = afr.getPlay_time().split(":");
			if(times.length == 2){
				try {
					int timeInSec = Integer.parseInt(times[0])*60 + Integer.parseInt(times[1]);
					audioFileResourceMap.put(timeInSec, afr.getPlay_type());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// A cached section is decrypted directly, with no network check.
		if (mswApplication.cacheExisted(cache_key)) {
			bt_play.setBackgroundResource(R.drawable.audio_pause_button_press);
			showProgressDialog("教程载入中...");
			new DecryptAudioTask(this, handler, cache_key,
					mswApplication.getDecryptKey()).execute();
		} else {
			// -1 shows a no-network toast, 1 downloads at once, and 2 is the non-Wi-Fi case; any
			// other value starts nothing.
			int netType = mswApplication.getNetType();
			if (netType == -1) {
				toast("无法连接到网络，请稍后再试!");
			} else if (netType == 1) {
				// The dialog cannot be cancelled and is passed to the download task.
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("教程下载中...");
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
				new GetSingleSectionTask(this, handler,
						mswApplication.sharedPreferences, uri, cache_key, progressDialog).execute();
			} else if (netType == 2) {
				// When the "download_without_wifi" preference is unset, it counts as false, so the
				// user is asked before downloading.
				if (mswApplication.sharedPreferences.getBoolean(
						"download_without_wifi", false)) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setMessage("教程下载中...");
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setIndeterminate(false);
					progressDialog.show();
					new GetSingleSectionTask(this, handler,
							mswApplication.sharedPreferences, uri, cache_key, progressDialog)
							.execute();
				}else{
					builder.setTitle("温馨提示");
					builder.setMessage("您当前为非WIFI环境，是否继续下载？");
					builder.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							progressDialog = new ProgressDialog(AudioPlayActivity.this);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setMessage("教程下载中...");
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setIndeterminate(false);
							progressDialog.show();
							new GetSingleSectionTask(AudioPlayActivity.this, handler,
									mswApplication.sharedPreferences, uri, cache_key, progressDialog)
									.execute();
						}
					});
					builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			        builder.create().show();
				}
			}
		}
		// Toggles pause and resume on the loaded player; when nothing is loaded, it repeats the
		// same load-or-download choice as onCreate, so a declined or failed first load can be
		// retried.
		bt_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPlaying) {
					mediaPlayer.pause();
					isPaused = true;
					isPlaying = false;
					bt_play.setBackgroundResource(R.drawable.audio_play_button_press);
				} else if (isPaused) {
					bt_play.setBackgroundResource(R.drawable.audio_pause_button_press);
					mediaPlayer.start();
					isPlaying = true;
					isPaused = false;
				} else {
					if (mswApplication.cacheExisted(cache_key)) {
						bt_play.setBackgroundResource(R.drawable.audio_pause_button_press);
						showProgressDialog("教程载入中...");
						new DecryptAudioTask(AudioPlayActivity.this, handler,
								cache_key, mswApplication
										.getDecryptKey()).execute();
					} else {
						int netType = mswApplication.getNetType();
						if (netType == -1) {
							toast("无法连接到网络，请稍后再试!");
						} else if (netType == 1) {
							progressDialog = new ProgressDialog(AudioPlayActivity.this);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setMessage("教程下载中...");
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setIndeterminate(false);
							progressDialog.show();
							new GetSingleSectionTask(AudioPlayActivity.this, handler,
									mswApplication.sharedPreferences, uri, cache_key,
									progressDialog).execute();
						} else if (netType == 2) {
							if (mswApplication.sharedPreferences.getBoolean(
									"download_without_wifi", false)) {
								progressDialog = new ProgressDialog(AudioPlayActivity.this);
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.setMessage("教程下载中...");
								progressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setIndeterminate(false);
								progressDialog.show();
								new GetSingleSectionTask(AudioPlayActivity.this, handler,
										mswApplication.sharedPreferences, uri, cache_key,
										progressDialog).execute();
							}else{
								builder.setTitle("温馨提示");
								builder.setMessage("您当前为非WIFI环境，是否继续下载？");
								builder.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										progressDialog = new ProgressDialog(AudioPlayActivity.this);
										progressDialog.setCancelable(false);
										progressDialog.setCanceledOnTouchOutside(false);
										progressDialog.setMessage("教程下载中...");
										progressDialog
												.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										progressDialog.setIndeterminate(false);
										progressDialog.show();
										new GetSingleSectionTask(AudioPlayActivity.this, handler,
												mswApplication.sharedPreferences, uri, cache_key, progressDialog)
												.execute();
									}
								});
								builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						        builder.create().show();
							}
						}
					}
				}
			}
		});
		// Posts message 10 once a second to refresh the position, seek bar and shown content
		myScheduledExecutorService = Executors
				.newScheduledThreadPool(1);
		// The first tick comes after 200 ms; each later tick comes 1000 ms after the previous run
		// ends.
		myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = 10;
				handler.sendMessage(msg);
			}
		}, 200, 1000, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onDestroy() {
		// Stops future ticks; a tick already queued is still delivered, but the isFinishing check
		// makes it do nothing.
		myScheduledExecutorService.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Seeks only when the thumb is released during playback; a drag while paused moves the thumb
	 * but not the audio. With offset 10000, releasing at 60000 seeks to 50000 ms.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				int position = seekBar.getProgress();
				mediaPlayer.seekTo(position - durationOffset);
			}
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does the same release-and-delete cleanup as the title-bar back button.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mediaPlayer != null){
				mediaPlayer.release();
            }
			File dir=mswApplication.getFilesDir(); 
            String[] files=dir.list();
            for (String f : files) { 
                if (f.equals("d_" + cache_key) || f.startsWith(cache_key+"_")) {  
                    new File(dir, f).delete();
                }  
            }
			finish();
		}
		// Returns false for every key, including back, so the system's own key handling still
		// runs.
		return false;
	}
}
