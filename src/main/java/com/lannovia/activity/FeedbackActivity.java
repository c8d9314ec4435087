/*
 * Collects feedback text and submits it in the background, closing the screen on success. An empty
 * entry shows a dialog and nothing is sent. Otherwise a progress dialog opens and a FeedbackTask
 * is started with the shared preferences, the text and this screen's handler. The task reports
 * back through the handler: code 0 ends the screen with RESULT_OK, and code -1 shows msg.obj as a
 * toast.
 */
package com.lannovia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.R;
import com.lannovia.task.FeedbackTask;
import com.lannovia.util.MSWApplication;

/**
 * 意见反馈界面
 * 
 *
 */
public class FeedbackActivity extends BaseActivity {
	
	private MSWApplication mswApplication;
	/**
	 * Reused for the empty-input dialog; its title, message and button are set again on every use.
	 */
	private AlertDialog.Builder builder;
	
	private LinearLayout titlebar_right;
	private Button bt_submit;
	private EditText et_feedback_content;
	
	/**
	 * Created during construction on the UI thread, so handleMessage runs on the main thread and
	 * may touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is closed before the isFinishing check, so it is dismissed even
			// when the result is discarded.
			FeedbackActivity.this.closeProgressDialog();
			if(FeedbackActivity.this.isFinishing())
			{
				return;
			}
			switch(msg.what) {
			case 0:
				FeedbackActivity.this.setResult(RESULT_OK);
				FeedbackActivity.this.finish();
				break;
				
			case -1:
				// For code -1, msg.obj must be non-null, because toString() is called on it.
				FeedbackActivity.this.toast(msg.obj.toString());
				break;
				
			// Other codes only close the progress dialog and leave the screen as it is.
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		this.mswApplication = (MSWApplication) this.getApplication();
		this.builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Dialog_Theme));
		
		TextView tv = (TextView) this.findViewById(R.id.titlebar_title);
		tv.setText("意见反馈");
		
		Button back = (Button) this.findViewById(R.id.titlebar_left_button);
		back.setText("返 回");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		
		this.titlebar_right = (LinearLayout) this.findViewById(R.id.titlebar_right_view);
		this.titlebar_right.setVisibility(View.INVISIBLE);
		
		this.bt_submit = (Button) this.findViewById(R.id.bt_submit_feedback);
		this.et_feedback_content = (EditText) this.findViewById(R.id.feedback_content);
		this.bt_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard through the currently focused view's window token before
				// validating the input.
				InputMethodManager inputMethodManager = (InputMethodManager)FeedbackActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputMethodManager.hideSoftInputFromWindow(FeedbackActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				String content = FeedbackActivity.this.et_feedback_content.getText().toString();
				// isEmpty is true only for a zero-length string, so text made only of spaces is
				// still submitted.
				if(TextUtils.isEmpty(content))
				{
					FeedbackActivity.this.builder.setTitle("温馨提示");
					FeedbackActivity.this.builder.setMessage("请输入您的意见！");
					FeedbackActivity.this.builder.setPositiveButton("确 定",  new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					FeedbackActivity.this.builder.create().show();
					// Returning here keeps the task from starting and leaves no progress dialog
					// open.
					return;
				}
				FeedbackActivity.this.showProgressDialog("数据提交中...");
				// Each tap starts a new task, and its outcome arrives only through handler.
				new FeedbackTask(FeedbackActivity.this.handler, FeedbackActivity.this.mswApplication.sharedPreferences, content).execute();
			}
		});
	}
}
