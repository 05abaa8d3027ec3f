/*
 * Request handler for logging out that only sets the token header and the address; it gives no
 * body and no method override.
 */
package com.android.opo.setting;

import com.android.opo.BaseActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.net.RequestHandler;

/**
 * 退出登录。token 在构造时读取, 因为随后本地就会注销
 */
public class LogoutRH extends RequestHandler {

	public LogoutRH(BaseActivity act) {
		super(act);
		mapHeader.put("token", UserMgr.get().uInfo.token);
	}

	@Override
	protected String getURL() {
		return "http://opo.example/opoAPI/self/logout";
	}
}
