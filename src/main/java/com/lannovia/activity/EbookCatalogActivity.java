/*
 * Shows the chapter list of one ebook and routes taps on it. onCreate reads the ebook id from the
 * launching Intent's extras and asks the application object to build the Ebook from its stored
 * JSON. It then binds that ebook's catalog list to the ListView through EbookCatalogAdapter.
 * Tapping an enabled chapter starts EbookSectionActivity; tapping any other chapter shows a notice
 * dialog built from the shared builder.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.adapter.EbookCatalogAdapter;
import com.lannovia.entity.Ebook;
import com.lannovia.entity.EbookCatalog;
import com.lannovia.util.MSWApplication;

import java.util.ArrayList;
import java.util.List;

public class EbookCatalogActivity extends BaseActivity {
	
	/**
	 * 电子书章节数据
	 */
	private List<EbookCatalog> ebookCatalogData;
	
	/**
	 * ListView数据适配器
	 */
	private EbookCatalogAdapter ebookCatalogAdapter;
	
	/**
	 * 传递的数据包
	 */
	private Bundle bundleData;
	
	/**
	 * 应用程序引用
	 */
	private MSWApplication mswApplication;
	
	/**
	 * 电子书ListView
	 */
	private ListView ebookCatalogList;
	
	/**
	 * 电子书对象引用
	 */
	private Ebook ebook;
	
	/**
	 * AlertDialog
	 */
	private AlertDialog.Builder builder;
	
	/* (non-Javadoc)
	 * @see com.lannovia.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ebook_catalog);
		
		mswApplication = (MSWApplication) getApplication();
		
        // Wrapping the activity in a ContextThemeWrapper makes every dialog this builder creates
        // use the Dialog_Theme style.
        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_Theme));
		
		 // 获取Intent中的Bundle对象
	    bundleData = this.getIntent().getExtras();
	    
	    // 电子书章节数据
	    ebookCatalogData = new ArrayList<EbookCatalog>();
		
	    // 隐藏右边按钮
	    LinearLayout titlebar_right = (LinearLayout)findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		
		// 设置顶部栏标题
		TextView title = (TextView)findViewById(R.id.titlebar_title);
		title.setText(bundleData.getString("title"));
		
		// 返回事件
		Button back = (Button)findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				EbookCatalogActivity.this.finish();
				
			}
		});
		
		// 初始化ListView
		ebookCatalogList = (ListView)findViewById(R.id.ebook_catalog_list);
		
		// 获取列表项nid值,并转换为电子书对象
		int nid = bundleData.getInt("nid");
		// When parseEbookJson returns null, only a toast is shown. The ListView is left with no
		// adapter and no click listener, so the screen shows an empty list.
		this.ebook = mswApplication.parseEbookJson(nid);
		
		if(this.ebook == null) {
			
			toast("获取产品信息出错！");
			
		} else {
			
			// 电子书章节数组
			this.ebookCatalogData = this.ebook.getCatalogs();
	        
	        // 创建Adapter
	        this.ebookCatalogAdapter = new EbookCatalogAdapter(this, this.ebookCatalogData);
	        
	        // 设置Adapter,动态加载数据
	        this.ebookCatalogList.setAdapter(this.ebookCatalogAdapter);
	        
	        // 电子书目录章节列表Item点击事件
	        this.ebookCatalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// 获取选中的章节目录对象
					EbookCatalog ec = (EbookCatalog)parent.getItemAtPosition(position);
					
					// Only the exact string "enabled" opens the chapter; any other status,
					// including a differently cased one, goes to the notice dialog. The section
					// screen receives the ebook id, chapter id and chapter name under the keys
					// nid, ec_id and catalog_name.
					if(ec.getStatus().equals("enabled")) {
						
						Bundle data = new Bundle();
						data.putInt("nid", ebook.getNid());
						data.putInt("ec_id", ec.getEc_id());
						data.putString("catalog_name", ec.getCatalog_name());
						Intent intent = new Intent(EbookCatalogActivity.this,EbookSectionActivity.class);
						intent.putExtras(data);
						startActivity(intent);
						
					} else {
						
						// The same builder is reused on every tap. Each call overwrites the
						// previous title, message and button, and create() yields a new dialog
						// each time.
						builder.setTitle("温馨提示");
						builder.setMessage("该教程还未开放，请稍后再试!");
						builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							
						        dialog.dismiss();
						        
							}
						});
                        builder.create().show();
						
					}
				}
			});
			
		}
		
	}

}
