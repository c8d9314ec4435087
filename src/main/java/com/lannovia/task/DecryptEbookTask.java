/*
 * Decrypts a stored file with AES in CBC mode and reads the plaintext back as a list of lines. The
 * list is posted to the handler with what = 3, and any failure is posted as -1 with a text.
 */
package com.lannovia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptEbookTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;
	private String cache_key;
	private String decrypt_key;

	public DecryptEbookTask(Context context, Handler handler, String cache_key,
			String decrypt_key) {
		this.context = context;
		this.handler = handler;
		this.cache_key = cache_key;
		this.decrypt_key = decrypt_key;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message message = handler.obtainMessage();
		try {
			List<String> result = new ArrayList<String>();
			byte[] iv = new byte[16];
			IvParameterSpec ips = new IvParameterSpec(iv); // all-zero IV
			// The key bytes come from the string in the platform default charset; AES accepts only
			// 16, 24 or 32 bytes, so any other length makes init throw and the task posts -1.
			Key key = new SecretKeySpec(decrypt_key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ips);
			// cache_key names a file in the app's private files directory; if it is absent,
			// openFileInput throws and the catch handles it.
			CipherInputStream cis = new CipherInputStream(
					context.openFileInput(cache_key), cipher);
			// Closing the reader also closes the cipher stream and the underlying file, even when
			// reading fails.
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(cis))) {
				String line;
				// readLine drops the line terminators, so each entry is the text of one line
				// without "\n" or "\r\n".
				while ((line = reader.readLine()) != null) {
					result.add(line);
				}
			}

			message.what = 3;
			// obj carries a List<String>, unlike the error case where it is a String.
			message.obj = result;
		} catch (Exception e) {
			e.printStackTrace();
			message.what = -1;
			message.obj = "网络异常!";
		}

		handler.sendMessage(message);

		return null;
	}
}
