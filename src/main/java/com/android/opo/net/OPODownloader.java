/*
 * Background download of one file: doInBackground creates missing parent folders, opens a GET
 * connection with 20-second connect and read timeouts, and streams the body to the file in 8 KB
 * chunks. Progress is published only when the whole percentage changes. The finally block closes
 * both streams, disconnects, and deletes the file whenever success stays false, including after a
 * cancellation or a non-2xx status.
 */
package com.android.opo.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to filePath (HTTP GET), publishing the progress in percent (0..100).
 * The result is true only for a complete file; on any error the partial file is removed.
 */
public class OPODownloader extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = OPODownloader.class.getSimpleName();
	private static final int TIMEOUT = 20000;

	private String url;
	private String filePath;

	public OPODownloader(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = new File(filePath);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		boolean success = false;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// Integer division maps any 2xx status to 2; for example, 204/100 is 2 and 304/100 is
			// 3.
			if (conn.getResponseCode() / 100 != 2) {
				Log.e(TAG, "下载失败, code:" + conn.getResponseCode() + " url:" + url);
				return false;
			}
			// This is -1 when the server sends no length; then no progress is published until the
			// final 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastProgress = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				if (isCancelled()) {
					return false;
				}
				out.write(buffer, 0, len);
				done += len;
				if (total > 0) {
					// The multiplication is done in long before the division, so done 5,000 of
					// total 20,000 gives 25.
					int progress = (int) (done * 100 / total);
					if (progress != lastProgress) {
						lastProgress = progress;
						publishProgress(progress);
					}
				}
			}
			out.flush();
			// With an unknown length any finished stream counts as success; with a known length, a
			// short read such as 900 of 1,000 bytes fails.
			success = total <= 0 || done == total;
			if (success && lastProgress != 100) {
				publishProgress(100);
			}
			return success;
		} catch (IOException e) {
			Log.e(TAG, "下载失败, url:" + url, e);
			return false;
		} finally {
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
			if (!success) {
				file.delete();
			}
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
