/*
 * Request handler that adds a theme to, or removes it from, the user's own theme list. The flag
 * picks the HTTP method, while the address is the same for both.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;
import com.android.volley.Request;

/**
 * isDelete 为 true: 从我的主题中移除; false: 下载成功后把主题记为我的主题
 */
public class DeleteThemeRH extends RequestHandler {

	private String versionName;
	private boolean isDelete;

	public DeleteThemeRH(BaseActivity act, String versionName, boolean isDelete) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
		this.versionName = versionName;
		this.isDelete = isDelete;
	}

	@Override
	protected int getHttpMothod() {
		return isDelete ? Request.Method.DELETE : Request.Method.POST;
	}

	@Override
	protected String getURL() {
		// The versionName is URL-encoded with MyDetailsRH.encode before it is appended to the
		// path.
		return "http://opo.example/opoAPI/self/themes/" + MyDetailsRH.encode(versionName);
	}
}
