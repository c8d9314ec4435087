/*
 * Lists the products for one tag and opens whichever one the user picks. onCreate reads the title
 * and tag from the intent extras, attaches an adapter over tagProductData and starts
 * GetProductByTagTask. A row tap starts GetSingleProductTask for that product's nid. Both tasks
 * report to one handler, which closes the progress dialog and then either appends the tag list or
 * routes the single product to an ebook, audio or product-show screen by message code.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.adapter.TagProductAdapter;
import com.lannovia.entity.Audio;
import com.lannovia.entity.Ebook;
import com.lannovia.entity.ProductProfile;
import com.lannovia.task.GetProductByTagTask;
import com.lannovia.task.GetSingleProductTask;
import com.lannovia.util.MSWApplication;

import java.util.ArrayList;
import java.util.List;

public class TagProductActivity extends BaseActivity {

	/**
	 * Passed to the adapter at construction; the handler appends to it and then calls
	 * notifyDataSetChanged().
	 */
	private List<ProductProfile> tagProductData;
	private TagProductAdapter tagProductAdapter;

	private MSWApplication mswApplication;
	private ListView tagProductList;
	private Bundle bundleData;

	private AlertDialog.Builder builder;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tag_product_list);
		mswApplication = (MSWApplication) getApplication();

		// The extras must carry item_title for the title bar and tag_target for the query; getInt
		// yields 0 when tag_target is absent.
		bundleData = this.getIntent().getExtras();

		builder = new AlertDialog.Builder(new ContextThemeWrapper(
				this, R.style.Dialog_Theme));

		tagProductData = new ArrayList<ProductProfile>();

		tagProductList = (ListView) findViewById(R.id.tag_product_list);

		LinearLayout titlebar_right_view = (LinearLayout) findViewById(R.id.titlebar_right_view);
		titlebar_right_view.setVisibility(View.INVISIBLE);

		TextView title = (TextView) findViewById(R.id.titlebar_title);
		title.setText(bundleData.getString("item_title"));

		Button back = (Button) findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TagProductActivity.this.finish();
			}
		});

		tagProductAdapter = new TagProductAdapter(TagProductActivity.this,
				tagProductData, mswApplication.getImageLoader(),
				mswApplication.getDisplayImageOptions());
		tagProductList.setAdapter(tagProductAdapter);

		tagProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getItemAtPosition returns the adapter's item, so the nid comes from the tapped
				// row.
				ProductProfile productProfile = (ProductProfile) parent.getItemAtPosition(position);
				showProgressDialog("数据载入中...");
				new GetSingleProductTask(handler, mswApplication.sharedPreferences, productProfile.getNid()).execute();

			}
		});

		int target = bundleData.getInt("tag_target");

		// One tag request per screen creation; its results arrive as code 4.
		showProgressDialog("数据载入中...");
		new GetProductByTagTask(handler, mswApplication.sharedPreferences,
				target).execute();
	}

	private Handler handler = new Handler() {

		// 消息处理
		public void handleMessage(Message msg) {

			// Closed for every message, whether it answers the list request or a row tap.
			closeProgressDialog();
			if (!TagProductActivity.this.isFinishing()) {
				// Codes 1, 2 and 3 answer a row tap and carry an Ebook, Audio or ProductProfile; 4
				// carries the tag's list; -1 carries an error text.
				switch (msg.what) {
				case 1:
					Ebook ebook = (Ebook) msg.obj;
					Bundle bundleEbook = new Bundle();
					bundleEbook.putString("title", ebook.getTitle());
					bundleEbook.putInt("nid", ebook.getNid());
					Intent intentEbook = new Intent(TagProductActivity.this,EbookCatalogActivity.class);
					intentEbook.putExtras(bundleEbook);
					startActivity(intentEbook);
					break;
				case 2:
					Audio audio = (Audio) msg.obj;
					Bundle bundleAudio = new Bundle();
					bundleAudio.putString("title", audio.getTitle());
					bundleAudio.putInt("nid", audio.getNid());
					Intent intentAudio = new Intent(TagProductActivity.this,AudioFilesActivity.class);
					intentAudio.putExtras(bundleAudio);
					startActivity(intentAudio);
					break;
				case 3:
					ProductProfile pp = (ProductProfile) msg.obj;
					Bundle bundleProduct = new Bundle();
					bundleProduct.putString("title", pp.getTitle());
					// The product screen receives the display URI rather than the nid.
					bundleProduct.putString("product_show_uri",pp.getProduct_show());
					Intent intentProduct = new Intent(TagProductActivity.this,ProductShowActivity.class);
					intentProduct.putExtras(bundleProduct);
					startActivity(intentProduct);
					break;
				case 4:
					List<ProductProfile> tagProducts = (List<ProductProfile>) msg.obj;
					// Appends rather than replaces, so a second code-4 message would add its
					// products after the first batch.
					tagProductData.addAll(tagProducts);
					tagProductAdapter.notifyDataSetChanged();
					break;
				case -1:
					toast(msg.obj.toString());
					break;
				}
			}
		};
	};
}
