/*
 * Displays one encrypted ebook section in a WebView and lets the reader swipe between sections,
 * play embedded audio and open linked videos. onCreate loads an HTML template, finds the section
 * list of the chosen chapter and shows a loading image. It then either decrypts a cached copy or
 * downloads the section first, depending on the cache and the network type. Results come back
 * through the handler: a what of 1 starts decryption, 3 delivers a string list whose first entry
 * becomes the page body, and -1 carries an error text. MSWWebViewClient routes links in the page,
 * and horizontal flings restart this activity on a neighbouring section.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.entity.Ebook;
import com.lannovia.entity.EbookCatalog;
import com.lannovia.entity.EbookSection;
import com.lannovia.task.DecryptEbookTask;
import com.lannovia.task.GetSingleSectionTask;
import com.lannovia.util.CommanUtil;
import com.lannovia.util.MSWApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class EbookDetailActivity extends BaseActivity{
	/**
	 * Assigned only when the ebook is found. It stays null when onCreate returns early or
	 * parseEbookJson returns null.
	 */
	private WebView web;
	
	private GestureDetector gestureDetector;
	
	/**
	 * 传递的数据包
	 */
	private Bundle bundleData;
	
	/**
	 * Ebook id from the extras, kept so a swipe can pass it on to the neighbouring section.
	 */
	private int nid;
	
	/**
	 * Chapter id from the extras, used to pick the section list and passed on by swipes.
	 */
	private int ec_id;
	
	/**
	 * 电子书章节数据
	 */
	private List<EbookSection> ebookSectionData;
	
	/**
	 * ecs_id of the section on screen; the fling handler searches ebookSectionData for it to find
	 * the neighbours.
	 */
	private int currentSectionId;
	
	/**
	 * Page template whose {msw_content} placeholder is replaced first by the loading image and
	 * later by the decoded section HTML.
	 */
	private String htmlTemplate;
	
	private ProgressDialog progressDialog;
	
	private MSWApplication mswApplication;
	
	/**
	 * 缓存Key
	 */
	private String cache_key;
	
	/**
	 * 下载Uri
	 */
	private String uri;
	
	/**
	 * UTF-8 bytes of the section HTML, decoded from the first Base64 entry of contentStringList.
	 */
	private byte[] htmlByte;
	
	/**
	 * Webview DOM
	 */
	private String html;
	
	/**
	 * Strings delivered with handler message 3. Index 0 holds the page HTML and later indexes are
	 * the clips addressed by mp3 links, which lets audio index 0 mean that nothing has been played
	 * yet.
	 */
	private List<String> contentStringList;
	
	/**
	 * 电子书详情内容
	 */
	private String mswContent;
	
	/**
	 * One player shared by all audio links. onDestroy always releases it; back releases it earlier
	 * only while it is playing.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * 播放index(初始为0,表示没有点击播放)
	 */
	private int playAudioIndex;
	
	/**
	 * 播放状态
	 */
	private boolean isPlaying;
	
	private ScrollView sv_ebook_detail;
	
	private AlertDialog.Builder builder;
	
	/**
	 * Kept so a swipe can restart this same activity with the neighbouring section's extras merged
	 * over the original ones.
	 */
	private Intent startIntent;
	
  /**
   * Created on the main thread, so handleMessage runs there and may touch views. The progress
   * dialog is closed for every message before the finishing check, and nothing else runs once the
   * activity is finishing.
   */
  private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			closeProgressDialog();
			
			// 该操作可能需要及时显示在界面上
			if (!EbookDetailActivity.this.isFinishing()) {

				switch (msg.what) {

				case 1:
					// Decrypts the cached section file named by cache_key with the application's
					// decrypt key, and hands this same handler to the task.
					new DecryptEbookTask(EbookDetailActivity.this, handler,
							cache_key, mswApplication.getDecryptKey()).execute();
					break;
					
				case 3:
  					// Only entry 0 is turned into HTML here; the whole list is kept because the
  					// audio links read their clips from it.
  					contentStringList = (List<String>)msg.obj;
  					
    				htmlByte = Base64.decode(contentStringList.get(0), Base64.DEFAULT);
    				try {
						mswContent = new String(htmlByte, "UTF-8");
						
						// 将div替换为图片
						mswContent = mswApplication.relaceDivWithImage(mswContent);
						
						// Fills the template's placeholder with the section body. With the asset
						// base URL, relative references in the page resolve inside
						// assets/ebook_webview/.
						html = htmlTemplate.replace("{msw_content}", mswContent);
						// 输出
						System.out.println(mswContent);
						web.loadDataWithBaseURL("file:///android_asset/ebook_webview/",html, "text/html", "UTF-8", "");
						
  					} catch (Exception e) {
						e.printStackTrace();
					}
    		    	break;
				case -1:
					toast(msg.obj.toString());
					break;
				}
			}
		}

	};
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ebook_detail);

		LinearLayout titlebar_right = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);


		this.sv_ebook_detail = (ScrollView) findViewById(R.id.sv_ebook_detail);
		
		// 获取Intent
		this.startIntent = this.getIntent();
		
		mswApplication = (MSWApplication) getApplication();
		
		// 获取Intent中的Bundle对象
	    bundleData = this.getIntent().getExtras();
	    
	    // 提示窗口
        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_Theme));
	    
	    // 获取HTML模板
	    htmlTemplate = mswApplication.getEbookWebviewTemplate("ebook_webview/webview_template.html");
		
	    // Without a template, only the dialog is shown and onCreate returns, so web, mediaPlayer
	    // and the section data all stay unset.
	    if(htmlTemplate == null) {
	    	
		    builder.setTitle("温馨提示");
			builder.setMessage("载入网页模板出错,请联系管理员!");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
				}
			});
			builder.create().show();
			return;
	    	
	    }
		
		// 当前教程ID
	    currentSectionId = bundleData.getInt("section_id");
	    
	    // 获取当前电子书ID
	    this.nid = bundleData.getInt("nid");
		
		// 获取当前电子书对象
		Ebook ebook = mswApplication.parseEbookJson(nid);
		
		if(ebook != null) {
			
			// 获取该电子书章节信息
			this.ec_id = bundleData.getInt("ec_id");
			List<EbookCatalog> ecl = ebook.getCatalogs();
			EbookCatalog ec;
			// Finds the chapter whose ec_id matches. If none matches, ebookSectionData remains
			// null.
			for(int i=0;i<ecl.size();i++) {
				
				ec = ecl.get(i);
				if(ec.getEc_id() == this.ec_id) {
					
					this.ebookSectionData = ec.getSections();
					break;
					
				}
			}
			
			// 获取缓存key
		    this.cache_key = CommanUtil.stringToMD5(bundleData.getString("cache_key"));
		    
		    
		    // 教程下载URI
		    this.uri = bundleData.getString("uri");
		    
		    
		    // 实例化音频播放器
		    mediaPlayer = new MediaPlayer();
		    
		    // 设定当前播放的音频index
		    playAudioIndex = 0;
		    
		    // 设定播放状态
		    isPlaying = false;
			
			 // 设置顶部栏标题
			TextView title = (TextView)findViewById(R.id.titlebar_title);
			title.setText(bundleData.getString("section_name"));
			
			// 返回事件
			Button back = (Button)findViewById(R.id.titlebar_left_button);
			back.setText("返 回");
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				    // 释放资源
					if(mediaPlayer != null && mediaPlayer.isPlaying()) {
					  mediaPlayer.release();
					}
					
					web.loadUrl("");
					EbookDetailActivity.this.finish();
					
				}
			});
			
			// 初始化WebView
			web = (WebView) findViewById(R.id.wv_ebook_detail);
			
			// 设置字符编码
			web.getSettings().setDefaultTextEncodingName("UTF-8");
			
			// 设置WebView属性，能够执行JavaScript脚本
			web.getSettings().setJavaScriptEnabled(true);
			
			// 内容自适应屏幕宽度
			web.getSettings().setLoadWithOverviewMode(true);
	        web.getSettings().setUseWideViewPort(true);
	        
	        // 滑动手势
	        gestureDetector = new GestureDetector(
	            this,new CustomGestureListener()
	          );
	     
	        // 滑动手势事件
	          View.OnTouchListener gestureListener = new View.OnTouchListener() {
	          
	        	  public boolean onTouch(View v, MotionEvent event) {
		                return gestureDetector.onTouchEvent(event);
		          }
	          };
	         	      
		      sv_ebook_detail.setOnTouchListener(gestureListener);
		      web.setOnTouchListener(gestureListener);
			  
			  // 拦截WebView中的链接
			  web.setWebViewClient(new MSWWebViewClient());
			  // Placeholder page shown until the section content arrives through the handler;
			  // webview_loading.gif resolves against the asset base URL.
			  mswContent = "<img src='webview_loading.gif' style='width:20%;padding:40%' />";
			  this.html = htmlTemplate.replace("{msw_content}", mswContent);
			  
			  web.loadDataWithBaseURL("file:///android_asset/ebook_webview/",this.html, "text/html", "UTF-8", "");
			  
			  // 从当前目录获取缓存的文件
			  if(mswApplication.cacheExisted(cache_key)) {
				  
				  // A cached copy skips the network and goes straight to decryption.
				  new DecryptEbookTask(this, handler,cache_key, mswApplication.getDecryptKey()).execute();
				
			  } else {
				
				// 获取网络类型
				int netType = mswApplication.getNetType();
				
				// netType -1 only shows a toast and 1 downloads at once. 2 downloads at once only
				// when the download_without_wifi preference is true, and otherwise asks first. Any
				// other value starts nothing and leaves the loading image in place.
				if (netType == -1) {
					
					toast("无法连接到网络，请稍后再试!");
					
				} else if (netType == 1) {
					
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage("教程下载中...");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setIndeterminate(false);
					progressDialog.show();
	    			
					// The progress dialog is handed to the download task, and handleMessage calls
					// closeProgressDialog when any message arrives.
					new GetSingleSectionTask(this, handler, mswApplication.sharedPreferences,uri, cache_key, progressDialog).execute();
					
				} else if (netType == 2) {
					
					// wifi设置
					boolean downloadWithoutWifi = mswApplication.sharedPreferences.getBoolean("download_without_wifi", false);
					
					if(downloadWithoutWifi) {
	    				
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage("教程下载中...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setIndeterminate(false);
						progressDialog.show();
		    			
						new GetSingleSectionTask(this, handler, mswApplication.sharedPreferences,uri, cache_key, progressDialog).execute();
	    				
	    			} else {
	    				
	    				builder.setTitle("温馨提示");
	    				builder.setMessage("您当前为非WIFI环境，是否继续下载？");
	    				builder.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
						        dialog.dismiss();
						        
								// The progress dialog is built only after the user confirms, so
								// choosing cancel leaves no dialog open and no download started.
								progressDialog = new ProgressDialog(EbookDetailActivity.this);
								progressDialog.setMessage("教程下载中...");
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setIndeterminate(false);
								progressDialog.show();
				    			
								new GetSingleSectionTask(EbookDetailActivity.this, handler, mswApplication.sharedPreferences,uri, cache_key, progressDialog).execute();
								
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
		}else{
			//获取产品信息出错
			toast("获取产品信息出错！");
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player whether or not it is playing, covering every way out of the screen.
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	      // web is null when the ebook failed to load. The player is released here only while it
	      // is playing; onDestroy releases it in every case.
	      if(keyCode == KeyEvent.KEYCODE_BACK)
	      {
				    // 释放资源
					if(mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.release();
					}
					
					// 电子书加载失败时WebView未初始化
					if(web != null) {
						web.loadUrl("");
					}
					EbookDetailActivity.this.finish();
	       }
	       
	       // Keys other than back also reach this return, so this method reports none of them as
	       // handled.
	       return false;
		  
	  }

	
	
	 /**
	  * A leftward fling of more than 280 px at over 200 px/s with under 100 px of vertical drift
	  * moves forward, and the mirrored rightward fling moves back. An upward fling of over 100 px
	  * at over 800 px/s is consumed only when the WebView is scrolled to its scaled content
	  * bottom. Downward flings of that size are always consumed, and neither vertical case
	  * navigates.
	  */
	 private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener{
		  
		   @Override
		   public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX,
		    float velocityY) {
		    
		      // The first event can be null when the detector never saw the down event. Flings
		      // with more than one pointer return false and are not treated as swipes.
		      if (e1 == null || e2 == null) {
	               return false;
	           }
		      
		      if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
	               return false;
	           } else {
               try {
	     
		      //左滑动
		      if(e1.getX() - e2.getX() > 280 && Math.abs(velocityX) > 200 && Math.abs(e1.getY() - e2.getY()) < 100){
		    	// Counts up to the current section's position. With ids [5, 7, 9] and current 7
		    	// the loop stops at index 1, which is not the last index 2, so section 9 is next.
		    	int currentSectionIndex = 0;
			    EbookSection section = null;
			    
			    // 获取当前section所在List中的索引
			    for(int i=0;i<ebookSectionData.size();i++) {
			    	
			    	if(currentSectionId == ebookSectionData.get(i).getEcs_id()) {
			        	
			        	break;
			        	
			        } 
			    	
			    	currentSectionIndex++;
			    }
			    
			    // 当前section已经是最后一个,则弹出提示
			    if(currentSectionIndex == ebookSectionData.size() - 1) {
			    	
			    	section = null;
			    	
			    } else {
			    	
			    	section = ebookSectionData.get(currentSectionIndex+1);
			    	
			    }
				    
			    // On the last section only a toast is shown, and a disabled next section just
			    // finishes this screen. An enabled one finishes this screen and starts a fresh
			    // instance for that section.
			    if(section == null) {
			    	
			    	toast("已经是最后一篇教程了！");
			    	
			    } else if(!section.getStatus().equals("enabled")){
			    	
			    	// 下一页章节没有开放
			    	EbookDetailActivity.this.finish();
			    	
			    } else {
			    	
			    	EbookDetailActivity.this.finish();
			    	
			    	Bundle extras = new Bundle();
			    	extras.putInt("nid", nid);
			    	extras.putInt("ec_id", ec_id);
					extras.putInt("section_id", section.getEcs_id());
					extras.putString("status", section.getStatus());
					extras.putString("section_name", section.getSection_name());
					extras.putString("cache_key", section.getCache_key());
					extras.putString("uri", section.getUri());
					// putExtras merges into startIntent and overwrites each key set here, so any
					// other extras from the original launch carry over.
					startIntent.putExtras(extras);
					EbookDetailActivity.this.startActivity(startIntent);
					
			    }
		        return true;
		      }else if(e2.getX() - e1.getX() > 280 && Math.abs(velocityX) > 200 && Math.abs(e1.getY() - e2.getY()) < 100){
			      // 右滑动事件（上一页）
			    	EbookSection section = null;
				    
				    // Leaves section as the entry just before the current one. With ids [5, 7, 9]
				    // and current 7 it ends as section 5; when the current section is first it
				    // stays null.
				    for(int i=0;i<ebookSectionData.size();i++) {
				    	
				    	if(currentSectionId == ebookSectionData.get(i).getEcs_id()) {
				        	
				        	break;
				        	
				        } else {
				        	
				        	section = ebookSectionData.get(i);
				        	
				        }
				    }
					    
				    // A missing previous section and a disabled one both just finish this screen.
				    if(section == null || !section.getStatus().equals("enabled")) {
				    	
				    	// 上一页章节没有开放，或者没有数据
				    	EbookDetailActivity.this.finish();
				    	
				    } else {
				    	
				    	EbookDetailActivity.this.finish();
				    	
				    	Bundle extras = new Bundle();
				    	extras.putInt("nid", nid);
				    	extras.putInt("ec_id", ec_id);
						extras.putInt("section_id", section.getEcs_id());
						extras.putString("status", section.getStatus());
						extras.putString("section_name", section.getSection_name());
						extras.putString("cache_key", section.getCache_key());
						extras.putString("uri", section.getUri());
						startIntent.putExtras(extras);
						EbookDetailActivity.this.startActivity(startIntent);
				    	
				    }
				    
			        return true;
			      }else if(e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800 && web.getScrollY() >= web.getScale() * (web.getContentHeight() -web.getHeight())){
			    	  
			    	  // 上滑到底部
			    	  return true;
			    	  
			      }else if(e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800){
			    	
			    	// 下滑
			   	    return true;
			   	    
			      }
           } catch (Exception e) {}
		   }
	       
		   // Reached when no swipe rule matched, and also when the empty catch swallowed an
		   // exception thrown inside the try.
		   return false;
		  }
     }
	 
	/**
	 * 拦截WebView中的链接：音频在当前页播放，视频打开播放器，其他链接交由外部应用处理
	 *
	 */
	 private class MSWWebViewClient extends WebViewClient {
		 
		   /**
		    * Every URL is handled here and true is returned, so the WebView itself never navigates
		    * away from the section page.
		    */
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
			   
			   // 播放音频
			   if(url.startsWith("mp3")) {
				   
				   String[] urlInfo = url.split("\\.");
				   
                   // 解析音频index
				   int audioIndex  = Integer.parseInt(urlInfo[0].substring("mp3://audio".length()));
				   
				   if(audioIndex >= contentStringList.size()) {
					   
					   return true;
					   
				   } else {
					
					   File tempMp3 = null;
					   
					   // While playing, the same index pauses and another index resets and loads
					   // the new clip. When not playing, index 0 means nothing has been loaded, so
					   // the clip loads without a reset. Otherwise the same index resumes and
					   // another index resets and loads.
					   if(isPlaying) {
						   
						   if(audioIndex == playAudioIndex) {
							   
							   // 暂停
							   mediaPlayer.pause();
							   isPlaying = false;
							   
						   } else {
							   
							   // reset() returns the player to the idle state that setDataSource
							   // requires; on a player that already has a source, setDataSource
							   // would throw IllegalStateException.
							   mediaPlayer.reset();
							   
							   // The clip entry is written to a temporary file. When that returns
							   // null, nothing is loaded and the recorded index stays unchanged.
							   tempMp3 = mswApplication.saveAudioAsTmpFile(contentStringList.get(audioIndex));
							   
							   if(tempMp3 != null){
								   
						            // Read the mp3 from the temp file.
						            try (FileInputStream fis = new FileInputStream(tempMp3)) {
										
										// MediaPlayer needs the descriptor open only during
										// setDataSource, so closing the stream at the end of the
										// try block does not stop playback. prepare() runs
										// synchronously on the UI thread.
										mediaPlayer.setDataSource(fis.getFD());
										mediaPlayer.prepare();
										mediaPlayer.start();
										
										// The index and playing flag change only after start()
										// returns, so a failed load leaves the earlier index
										// recorded.
										playAudioIndex = audioIndex;
										isPlaying = true;
						            	
									} catch (Exception e) {
									
										e.printStackTrace();
									
									}
								   
							    }
							   
						   }
						   
					   } else {
						   
						   // No reset is needed here: playAudioIndex is 0 only while no clip has
						   // been loaded, so the player created in onCreate is still idle.
						   if(playAudioIndex == 0) {
							   
							   tempMp3 = mswApplication.saveAudioAsTmpFile(contentStringList.get(audioIndex));
							   
							   if(tempMp3 != null){
								   
						            // Read the mp3 from the temp file.
						            try (FileInputStream fis = new FileInputStream(tempMp3)) {
										
										mediaPlayer.setDataSource(fis.getFD());
										mediaPlayer.prepare();
										mediaPlayer.start();
										
										playAudioIndex = audioIndex;
										isPlaying = true;
						            	
								    } catch (Exception e) {
									          e.printStackTrace();
								    }
							   }
							   						   
						   } else if(audioIndex == playAudioIndex) {
							   
							   // 重新播放
							   mediaPlayer.start();
							   isPlaying = true;
							   
						   } else {
							   
                               mediaPlayer.reset();
						    
							   tempMp3 = mswApplication.saveAudioAsTmpFile(contentStringList.get(audioIndex));
							   
							   if(tempMp3 != null){
								   
						            // Read the mp3 from the temp file.
						            try (FileInputStream fis = new FileInputStream(tempMp3)) {
										
										mediaPlayer.setDataSource(fis.getFD());
										mediaPlayer.prepare();
										mediaPlayer.start();
										
										playAudioIndex = audioIndex;
										isPlaying = true;
						            	
									
								    } catch (Exception e) {
									
								    	e.printStackTrace();
								    
								    }
								   
							    }
							   
						   }
						   
					   }
					   
				   }
				   
			   } else if(url.startsWith("video")) {
				   
				   String[] url_list = url.split("/");
				   String vid = url_list[url_list.length-1];
				   
					// 打开视频播放器
				   Intent intent = new Intent(EbookDetailActivity.this,YKPlayerActivity.class);
				   intent.putExtra("vid",vid);       	 
		           startActivity(intent);
		           
			   } else {
				   
				   // Other links open in an external app through a chooser built by createChooser
				   // around the view intent.
				   Intent intent = new Intent(Intent.ACTION_VIEW);
		           intent.setData(Uri.parse(url));
		           intent = Intent.createChooser(intent, null);
		           startActivity(intent);
				   
			   }

	           return true;
			   
	        }
		   
		}

}
