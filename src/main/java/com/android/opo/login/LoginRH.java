/*
 * Request handler for the password login step: it posts the mobile, a salted password digest, the
 * push token and a client type. It reads back the user id and tokens, and maps a 401 to the
 * wrong-password message.
 */
package com.android.opo.login;

import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.net.RequestHandler;
import com.android.opo.util.OPOTools;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRH extends RequestHandler {

	private String mobile, pw, secret,pushToken;
	public String token,userId,refreshToken;
	
	public LoginRH(BaseActivity act,String mobile,String pw,String secret,String pushToken) {
		super(act);
		this.mobile = mobile;
		this.pw = pw;
		this.secret = secret;
		this.pushToken = pushToken;
	}

	@Override
	protected String pack() {
		String pack = "";
		try {
			JSONObject jsonObj = new JSONObject();
			// The digest is MD5 of the MD5 of the password joined with the secret, so the plain
			// password is never put in the body. If hashing or JSON building throws, pack stays
			// empty.
			String md5Pw = OPOTools.digestMD5(OPOTools.digestMD5(pw) + secret);
			jsonObj.put("mobile", mobile);
			jsonObj.put("pw", md5Pw);
			jsonObj.put("pushToken", pushToken);
			jsonObj.put("clientType", 0);
			pack = jsonObj.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return pack;
	}

	@Override
	protected String getURL() {
		return "https://api.web-server.example/opoAPI/self/login";
	}

	@Override
	protected void handle401() {
		failReason = act.getString(R.string.error_password);
	}

	@Override
	protected void unpack(String result) throws JSONException {

		JSONObject jsonObj = new JSONObject(result);
		userId = jsonObj.getString("userId");
		token = jsonObj.getString("token");
		// The server's key is spelled refleshToken. getString throws JSONException if any of the
		// three keys is missing.
		refreshToken = jsonObj.getString("refleshToken");
	}

}
