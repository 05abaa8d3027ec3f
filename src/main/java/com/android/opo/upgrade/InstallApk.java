/*
 * Builds a VIEW intent for an APK path with the package-archive MIME type, which hands the file to
 * the system installer.
 */
package com.android.opo.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Des： 打开系统安装界面安装下载好的安装包
 */
public class InstallApk {
	private Context context;

	public InstallApk(Context context) {
		this.context = context;
	}

	public void install(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// 从 Service 启动 Activity 需要新任务
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The NEW_TASK flag lets a non-Activity context such as a Service start this.
		context.startActivity(intent);
	}
}
