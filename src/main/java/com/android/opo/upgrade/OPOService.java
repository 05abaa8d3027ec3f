/*
 * Runs as a started service that downloads an app package, shows progress in an ongoing
 * notification and then hands the file to InstallApk. Work begins only when an "act.upgrade"
 * broadcast arrives with a url and a file path; the broadcast also resets the retry count. A
 * failed download is retried up to DOWN_RECONNET_TIME more times before a warning toast appears
 * and the notification is removed.
 */
package com.android.opo.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.android.opo.R;
import com.android.opo.net.OPODownloader;
import com.android.opo.ui.dialog.OPOToast;
import com.android.opo.util.OPOTools;

/**
 * Des： 用于下载
 */
public class OPOService extends Service {
	// 下载通知的id
	private static final int MODE_NOTIFICATIONS = 1;
	/**
	 * This allows at most eleven attempts in total: the first one plus ten retries.
	 */
	private static final int DOWN_RECONNET_TIME = 10;
	private int curReConnetTime = 0;
	// 通知栏管理
	private NotificationManager notificationMgr;
	// 下载地址
	private String url;
	// 通知栏
	private Notification notification;
	// 下载帮助类
	private OPODownloader downloader;
	private InstallApk installApk;
	private String path;
	private GlobalBroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A single Notification object is reused for every download, and its fields are filled in
		// again by onPreExecute each time.
		notification = new Notification();
		installApk = new InstallApk(this);
		receiver = new GlobalBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("act.upgrade");
		// Only senders holding this app's signature permission (the app itself) reach the receiver.
		registerReceiver(receiver, filter, getPackageName() + ".permission.UPGRADE", null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent is ignored; START_STICKY asks the system to recreate the service if it
		// is killed, so the receiver can register again.
		return START_STICKY;
	}

	private void upgradeAPP() {
		// While a download is running, downloader is non-null. A new broadcast then only updates
		// url, path and the retry count and does not start a second download.
		if (null == downloader) {
			downloader = new OPODownloader(url, path) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// 下载前初始化通知栏
					notification.icon = android.R.drawable.stat_sys_download;
					// FLAG_NO_CLEAR keeps the user from clearing the notification, so it goes away
					// only through the cancel calls below.
					notification.flags = Notification.FLAG_NO_CLEAR;
					// 设置通知栏自定义的view
					notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_down);
					notification.contentIntent = PendingIntent.getActivity(OPOService.this, 0, new Intent(),
							PendingIntent.FLAG_ONE_SHOT);
					// 设置通知栏信息
					String curTime = OPOTools.convertTimeStamp2TimeStr((int) (System.currentTimeMillis() / 1000),
							"HH:mm");
					notification.contentView.setTextViewText(R.id.notification_time, curTime);
					notificationMgr.notify(MODE_NOTIFICATIONS, notification);
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
					// Only the first value is used, as a percentage of 100. For example, 42 fills
					// the bar to 42/100 and shows "42%".
					int progress = values[0];
					notification.contentView.setProgressBar(R.id.notification_progressbar, 100, progress, false);
					notification.contentView.setTextViewText(R.id.notification_progress, progress + "%");
					notificationMgr.notify(MODE_NOTIFICATIONS, notification);
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					// Clearing the field first lets the recursive upgradeAPP call pass its null
					// check and build a new downloader.
					downloader = null;
					if (!success) {
						if (curReConnetTime < DOWN_RECONNET_TIME) {// 检查是否大于重连数
							curReConnetTime++;
							upgradeAPP();// 下载失败
						} else {
							// OPOToast.init must have been called somewhere in the process,
							// otherwise this show call has no toast to use.
							OPOToast.show(R.drawable.ic_warning, R.string.download_error);
							notificationMgr.cancel(MODE_NOTIFICATIONS);// 删除通知栏
						}
					} else {
						notificationMgr.cancel(MODE_NOTIFICATIONS);// 删除通知栏
						installApk.install(path);
					}
				}
			};

			downloader.execute();
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering here matches the registration in onCreate, so no broadcasts reach the
		// receiver after the service is destroyed.
		unregisterReceiver(receiver);
		notificationMgr.cancel(MODE_NOTIFICATIONS);// 删除通知栏
	}

	private class GlobalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			if (pIntent.getAction().equals("act.upgrade")) {// 获得下载地址
				url = pIntent.getStringExtra("url");
				path = pIntent.getStringExtra("filePath");
				curReConnetTime = 0;
				upgradeAPP();
			}
		}
	}
}
