package com.lannovia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptAudioTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Handler handler;
	private String cache_key;
	private String decrypt_key;

	public DecryptAudioTask(Context context, Handler handler, String cache_key,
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
			Key key = new SecretKeySpec(decrypt_key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ips);

			// 读入流与输出流在复制后或出错时关闭
			try (CipherInputStream cis = new CipherInputStream(
					context.openFileInput(cache_key), cipher);
					FileOutputStream out = context.openFileOutput("d_" + cache_key,
							Context.MODE_PRIVATE)) {
				IoUtils.copyStream(cis, out, null);
			}
			System.gc();

			// Split the decrypted text into one file per line
			BufferedReader br = new BufferedReader(new InputStreamReader(
					context.openFileInput("d_" + cache_key)), 8 * 1024);
			char[] buf = new char[256 * 1024];
			int fileNum = 0;
			int num = 0;
			FileOutputStream fos = context.openFileOutput(
					cache_key + "_" + fileNum, Context.MODE_PRIVATE);
			while ((num = br.read(buf)) > 0) {
				// Only the characters read, and every line break kept, even at the chunk's ends.
				String chunk = new String(buf, 0, num);
				String[] lines = chunk.split("\n", -1);
				if (lines.length == 1) {
					fos.write(chunk.getBytes());
				} else if (lines.length == 2) {
					// 写入解密的文本到该文件中
					fos.write(lines[0].getBytes());
					fos.flush();
					fos.close();
					fileNum++;
					fos = context.openFileOutput(cache_key + "_" + fileNum,
							Context.MODE_PRIVATE);
					fos.write(lines[1].getBytes());
				} else if (lines.length >= 3) {
					int count=lines.length;
					// 写入解密的文本到该文件中
					fos.write(lines[0].getBytes());
					fos.flush();
					fos.close();
					for (int i = 1; i < count - 1; i++) {
						fileNum++;
						fos = context.openFileOutput(cache_key + "_" + fileNum,
								Context.MODE_PRIVATE);
						fos.write(lines[i].getBytes());
						fos.flush();
						fos.close();
					}
					fileNum++;
					fos = context.openFileOutput(cache_key + "_" + fileNum,
							Context.MODE_PRIVATE);
					fos.write(lines[count - 1].getBytes());
				}
				Arrays.fill(buf, '\u0000');
			}
			fos.close();
			br.close();
			for (int i = 0; i <= fileNum; i++) {
				result.add(cache_key + "_" + i);
			}

			message.what = 2;
			message.obj = result;
		} catch (Exception e) {
			e.printStackTrace();
			message.what = -1;
			message.obj = "解码失败，请重新下载教程!";
			try {
				File dir = context.getFilesDir();
				File encrypted_file = new File(dir, cache_key);
				encrypted_file.delete();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		handler.sendMessage(message);

		return null;
	}
}
