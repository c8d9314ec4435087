/*
 * Shows a grid of items loaded by GetIphoneItemsTask and routes each tap by its type. Product
 * items fetch a single product in the background, and the resulting message code picks the screen
 * to open. Tag items open TagProductActivity directly. Both tasks report through the one handler,
 * which closes the progress dialog first and drops results once the activity is finishing. The
 * login check in onCreate and onResume sends the user to PreLoginActivity and finishes this screen
 * whenever the application reports no login.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lannovia.R;
import com.lannovia.adapter.IphoneItemAdapter;
import com.lannovia.entity.Audio;
import com.lannovia.entity.Ebook;
import com.lannovia.entity.IphoneItem;
import com.lannovia.entity.ProductProfile;
import com.lannovia.task.GetIphoneItemsTask;
import com.lannovia.task.GetSingleProductTask;
import com.lannovia.util.MSWApplication;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

	private Button titlebar_right_button;

	/**
	 * Backing list shared with iphoneItemAdapter. It is only ever appended to, so a result
	 * delivered twice would show its items twice.
	 */
	private List<IphoneItem> iphoneItemData;

	private GridView coverGrid;
	private IphoneItemAdapter iphoneItemAdapter;

	private AlertDialog.Builder builder;

	private MSWApplication mswApplication;
	
	/**
	 * Message codes: 0 appends a list of items, 1 opens an ebook catalog, 2 opens audio files, 3
	 * opens the product show page, and -1 toasts msg.obj. Any other code only closes the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Closed before the isFinishing check, so the dialog is dismissed even when the result
			// itself is dropped.
			closeProgressDialog();
			if (!isFinishing()) {
				switch (msg.what) {
				case 0:
					List<IphoneItem> iphoneItems = (List<IphoneItem>) msg.obj;
					// The adapter reads this same list object, so addAll followed by
					// notifyDataSetChanged is enough to refresh the grid.
					iphoneItemData.addAll(iphoneItems);
					iphoneItemAdapter.notifyDataSetChanged();
					break;
				case 1:
					Ebook ebook = (Ebook) msg.obj;
					Bundle eBundle = new Bundle();
					eBundle.putString("title", ebook.getTitle());
					// Cases 1 and 2 pass the same two keys, title and nid, and differ only in the
					// target activity.
					eBundle.putInt("nid", ebook.getNid());
					Intent intent = new Intent(MainActivity.this, EbookCatalogActivity.class);
					intent.putExtras(eBundle);
					startActivity(intent);
					break;
				case 2:
					Audio audio = (Audio) msg.obj;
					Bundle aBundle = new Bundle();
					aBundle.putString("title", audio.getTitle());
					aBundle.putInt("nid", audio.getNid());
					Intent audioIntent = new Intent(MainActivity.this, AudioFilesActivity.class);
					audioIntent.putExtras(aBundle);
					startActivity(audioIntent);
					break;
				case 3:
					ProductProfile pp = (ProductProfile) msg.obj;
					Bundle bundle = new Bundle();
					bundle.putString("title", pp.getTitle());
					// A URI string is passed here rather than an id; ProductShowActivity reads it
					// back under product_show_uri.
					bundle.putString("product_show_uri", pp.getProduct_show());
					Intent productShowIntent = new Intent(MainActivity.this, ProductShowActivity.class);
					productShowIntent.putExtras(bundle);
					startActivity(productShowIntent);
					break;
				case -1:
					// For -1, msg.obj must be set, since toString is called on it.
					toast(msg.obj.toString());
					break;
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, not only at creation, so a login state changed while another
		// activity was on top is caught when this one returns.
		if(!mswApplication.isLogin()){
			startActivity(new Intent(MainActivity.this, PreLoginActivity.class));
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mswApplication = (MSWApplication) getApplication();
		
		if(!mswApplication.isLogin()){
			startActivity(new Intent(MainActivity.this, PreLoginActivity.class));
			finish();
			// Returning here leaves builder, the grid and the adapter unset. Because finish was
			// called inside onCreate, the activity goes on to onDestroy without reaching onResume
			// or key handling.
			return;
		}

		LinearLayout titlebar_left = (LinearLayout) findViewById(R.id.titlebar_left_view);
		titlebar_left.setVisibility(View.INVISIBLE);

		// One builder is kept and reconfigured on each back press.
		builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Dialog_Theme));

		iphoneItemData = new ArrayList<IphoneItem>();

		coverGrid = (GridView) findViewById(R.id.prod_cover_grid);
		// The adapter is given the same list object that the handler later fills, so no rebinding
		// is needed.
		iphoneItemAdapter = new IphoneItemAdapter(MainActivity.this, iphoneItemData, mswApplication.getImageLoader(), mswApplication.getDisplayImageOptions());
		coverGrid.setAdapter(iphoneItemAdapter);

		coverGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IphoneItem iphoneItem = (IphoneItem) parent.getItemAtPosition(position);
				// target goes to GetSingleProductTask for products and becomes tag_target for
				// tags. Any other type makes the tap do nothing.
				int target = iphoneItem.getTarget();
				String type = iphoneItem.getType();
				String itemTitle = iphoneItem.getTitle();
				if (type.equals("product")) {
					showProgressDialog("数据载入中...");
					// The result comes back to handler, where codes 1 to 3 open the screen for the
					// returned object.
					new GetSingleProductTask(handler, mswApplication.sharedPreferences, target).execute();
				} else if (type.equals("tag")) {
					Bundle bundleData = new Bundle();
					bundleData.putString("item_title", itemTitle);
					bundleData.putInt("tag_target", target);
					Intent intent = new Intent(MainActivity.this, TagProductActivity.class);
					intent.putExtras(bundleData);
					startActivity(intent);
				}
			}
		});

		titlebar_right_button = (Button) findViewById(R.id.titlebar_right_button);
		titlebar_right_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});

		showProgressDialog("数据载入中...");
		// Initial load: handler code 0 fills the grid and -1 reports an error text.
		new GetIphoneItemsTask(this, handler, mswApplication.sharedPreferences).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back is handled. The positive button kills the whole process instead of finishing
		// the activity, so no further lifecycle callbacks run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			builder.setTitle("温馨提示");
			builder.setMessage("确定退出迷上我吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		// false is returned for every key, so no event is reported as consumed.
		return false;
	}
}
