/*
 * Shows the sections of one catalog of an ebook and opens a chosen section. The screen reads
 * catalog_name, nid and ec_id from the launching intent's extras, and asks the application to
 * parse the ebook for nid. It then finds the catalog whose id matches ec_id and hands that
 * catalog's sections to EbookSectionAdapter. Tapping an "enabled" section starts
 * EbookDetailActivity with the section's fields. Any other status shows a notice dialog instead.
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
import com.lannovia.adapter.EbookSectionAdapter;
import com.lannovia.entity.Ebook;
import com.lannovia.entity.EbookCatalog;
import com.lannovia.entity.EbookSection;
import com.lannovia.util.MSWApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子书章节管理界面
 * 
 *
 */
public class EbookSectionActivity extends BaseActivity {
	
	private MSWApplication mswApplication;
	private Bundle bundleData;
	/**
	 * One builder serves every tap on an unavailable section, and each tap sets the title, message
	 * and button again before create().
	 */
	private AlertDialog.Builder builder;
	
	private int nid;
	private int ec_id;
	
	private ListView ebookSectionList;
	private EbookSectionAdapter ebookSectionAdapter;
	/**
	 * Starts as an empty list, so if no catalog matches ec_id the adapter receives an empty list
	 * rather than null.
	 */
	private List<EbookSection> ebookSectionData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebook_section);
		this.mswApplication = (MSWApplication) this.getApplication();
		// The launching intent must carry extras, because catalog_name, nid and ec_id are all read
		// from this bundle.
		this.bundleData = this.getIntent().getExtras();
		this.builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_Theme));
		this.ebookSectionData = new ArrayList<EbookSection>();
		this.ebookSectionList = (ListView) this.findViewById(R.id.ebook_section_list);
		
		LinearLayout titlebar_right = (LinearLayout) this.findViewById(R.id.titlebar_right_view);
		titlebar_right.setVisibility(View.INVISIBLE);
		
		TextView title = (TextView) this.findViewById(R.id.titlebar_title);
		title.setText(this.bundleData.getString("catalog_name"));
		
		Button back = (Button) this.findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EbookSectionActivity.this.finish();
			}
		});
		
		// getInt yields 0 when the key is absent, so a missing nid is parsed as ebook 0.
		this.nid = this.bundleData.getInt("nid");
		Ebook ebook = this.mswApplication.parseEbookJson(this.nid);
		if(ebook != null) {
			this.ec_id = this.bundleData.getInt("ec_id");
			List<EbookCatalog> ecl = ebook.getCatalogs();
			// This is a linear search that stops at the first match: with catalog ids 3, 5, 5 and
			// ec_id 5, the sections of the second catalog are used.
			for(int i = 0; i < ecl.size(); i++) {
				EbookCatalog ec = ecl.get(i);
				if(ec.getEc_id() == this.ec_id) {
					this.ebookSectionData = ec.getSections();
					break;
				}
			}
			this.ebookSectionAdapter = new EbookSectionAdapter(this, this.ebookSectionData);
			this.ebookSectionList.setAdapter(this.ebookSectionAdapter);
			this.ebookSectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item comes through the adapter, so it is the EbookSection at that row of
					// ebookSectionData.
					EbookSection es = (EbookSection) parent.getItemAtPosition(position);
					// The exact, case-sensitive string "enabled" is the only status that opens a
					// section.
					if(es.getStatus().equals("enabled")) {
						// Forwards nid and ec_id together with the section's own id, name, cache
						// key and uri, so the next screen gets the full context of the section.
						Bundle data = new Bundle();
						data.putInt("nid", EbookSectionActivity.this.nid);
						data.putInt("ec_id", EbookSectionActivity.this.ec_id);
						data.putInt("section_id", es.getEcs_id());
						data.putString("status", es.getStatus());
						data.putString("section_name", es.getSection_name());
						data.putString("cache_key", es.getCache_key());
						data.putString("uri", es.getUri());
						Intent intent = new Intent(EbookSectionActivity.this, EbookDetailActivity.class);
						intent.putExtras(data);
						EbookSectionActivity.this.startActivity(intent);
					} else {
						EbookSectionActivity.this.builder.setTitle("温馨提示");
						EbookSectionActivity.this.builder.setMessage("本节暂未开通，请稍后再试！");
						EbookSectionActivity.this.builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						EbookSectionActivity.this.builder.create().show();
					}
				}
			});
		} else {
			// When parsing fails, no adapter or click listener is attached, so the list stays
			// blank and only this toast appears.
			EbookSectionActivity.this.toast("获取产品信息出错！");
		}
	}
}
