/*
 * Changes the password on a background thread by posting the old and new password with the device
 * uuid. The request carries the CSRF token and session cookie stored at login, and the result goes
 * to the caller's Handler as one Message. A 200 with a body stores the new password and leaves
 * what at 0; every failure sets what to 1 with a text in obj.
 */
package com.lannovia.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lannovia.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class UpdatePwdTask extends AsyncTask<Void, Void, Void>{
	private Context context;
	private Handler handler; 
	private SharedPreferences sharedPreferences;
	private String oldpwd;
	private String newpwd;
	private String uuid;
	private String csrf_token;
	private String cookie;


	public UpdatePwdTask(Context context,Handler handler,SharedPreferences sharedPreferences,String oldpwd,String newpwd){
		this.context = context;
		this.handler = handler;
		this.sharedPreferences=sharedPreferences;
		this.oldpwd=oldpwd;
		this.newpwd=newpwd;
		this.uuid=sharedPreferences.getString("uuid", "");
		this.csrf_token=sharedPreferences.getString("csrf_token","");
		// Token and cookie are captured here, so a login that finishes after construction is not
		// seen by this task.
		this.cookie=sharedPreferences.getString("session_name", "")+"="+sharedPreferences.getString("session_id", "");
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			Map<String,String> values = new HashMap<String, String>();
			values.put("password", oldpwd);
			values.put("new_password", newpwd);
			values.put("uuid", this.uuid);
			HttpHelper httpHelper = new HttpHelper();
			HttpResponse httpResponse=httpHelper.httpPostWithApiKeyAndTokenAndCookie("https://backend.example/rest/user/app_update_password.json",values,this.csrf_token,this.cookie);
			int status=httpResponse.getStatusLine().getStatusCode();
			if(status==HttpStatus.SC_OK){
				HttpEntity entity =httpResponse.getEntity();
				if(entity==null){
					message.what=1;
					message.obj="修改密码失败，请稍后再试！";
				}else{
					EntityUtils.toString(entity, "UTF-8");

					// The body is read, but its content does not decide success; only a 200 status
					// and a non-null entity do.
					this.saveNewPwd();
				}

			}else if(status==HttpStatus.SC_NOT_ACCEPTABLE){
				HttpEntity entity =httpResponse.getEntity();
				if(entity==null){
					message.what=1;
					message.obj="修改密码失败，请稍后再试！";
				}else{
					String results= EntityUtils.toString(entity, "UTF-8");
					// A 406 body is parsed as a JSON array, and its first element becomes the
					// message text. An empty array or a non-array body throws instead and is
					// reported as the network error.
					JSONArray json=new JSONArray(results);
					message.what=1;
					message.obj=json.getString(0);		
				}

			}else{
				message.what=1;
				message.obj="修改密码失败，请稍后再试!";
			}			
		} catch (Exception e) {
			e.printStackTrace();
			message.what=1;
			message.obj="网络异常!";
		}
		handler.sendMessage(message);
		return null;
	}
	
	private void saveNewPwd(){
		sharedPreferences.edit().putString("password", newpwd).commit();
	}

}
