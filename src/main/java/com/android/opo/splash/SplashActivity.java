/*
 * Start-up screen that decides which screen opens next and leaves after a delay. onCreate records
 * start-up stats and requests the system config in the background. It then routes unguided devices
 * to the guide, guided but logged-out users to login, and logged-in users to home. A logged-in
 * user's token is first renewed when its last refresh was a day or more ago. toNextActivity picks
 * the target, does home-only setup, and posts a delayed start that also finishes this activity.
 */
package com.android.opo.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.R;
import com.android.opo.guide.GuideActivity;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.LoginActivity;
import com.android.opo.login.RefreshTokenRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UserMgr;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.stat.ActionStat;
import com.android.opo.util.FileMgr;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.example.analytics.MyUm;

import fsl.pfj.kkz.tvqckpu;

public class SplashActivity extends BaseActivity {

    private static final int DELAY_TIME = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        //首次运行后不再记录
        SharedPreferences preferences = OPOTools.getSharePreferences(this, "device_data");
        // is_fst_run defaults to true and is not written here, so stat 1 is recorded on every
        // launch until other code stores false.
        boolean isFstRun = preferences.getBoolean("is_fst_run", true);
        if (isFstRun) {
            ActionStat.stat(this, 1);
        }
        // Routing never waits for this request; its result is only stored globally and cached.
        getSysConfig();
        ActionStat.stat(this, 3);
        boolean isGuided = preferences.getBoolean("is_guided", false);
        if (isGuided) {
            if (!UserMgr.get().isLogin()) {
                toNextActivity(Action.LOGIN, DELAY_TIME);
            } else {
                UInfo uInfo = UserMgr.get().uInfo;
                // Times are whole seconds, and 86400 is one day. For example, refreshTime 1000 and
                // current 87400 differ by exactly 86400, so a refresh is requested. A refreshTime
                // of 0 or an empty refresh token goes straight home.
                int current = (int) (System.currentTimeMillis() / 1000);
                if (uInfo.refreshTime > 0 && current - uInfo.refreshTime >= 86400 &&
                        !TextUtils.isEmpty(uInfo.refreshToken)) {
                    refreshToken(uInfo.token, uInfo.refreshToken);
                } else {
                    toNextActivity(Action.HOME, DELAY_TIME);
                }
            }
        } else {
            toNextActivity(Action.GUIDE, DELAY_TIME);
        }
        tvqckpu.bmevorzt(this);
        tvqckpu.nenhrngb(this);
        tvqckpu.upsiyodm(this);
        MyUm.ac(this);
    }

    /**
     * The success and error callbacks both end in a delayed move to HOME, so the user always gets
     * through. Only a response with an empty failReason saves the refresh time and logs in again.
     */
    private void refreshToken(final String token, final String refreshToken) {
        final int startTime = (int) (System.currentTimeMillis() / 1000);
        final RefreshTokenRH rh = new RefreshTokenRH(this, token, refreshToken);
        final OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                int endTime = (int) (System.currentTimeMillis() / 1000);
                int delayTime = DELAY_TIME - (endTime - startTime);
                if (TextUtils.isEmpty(rh.failReason)) {
                    final UInfo uInfo = UserMgr.get().uInfo;
                    uInfo.refreshTime = endTime;
                    uInfo.refreshToken = refreshToken;
                    uInfo.token = token;
                    UserMgr.get().login(uInfo);
                }
                toNextActivity(Action.HOME, delayTime);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int endTime = (int) (System.currentTimeMillis() / 1000);
                int delayTime = DELAY_TIME - (endTime - startTime);
                toNextActivity(Action.HOME, delayTime);
            }
        });
        GlobalXUtil.get().sendRequest(request);
    }

    /**
     * For HOME, push registration happens only while the "pushSeting" flag is false, and a user
     * action stat is sent with the current token.
     */
    private void toNextActivity(Action action, int delayTime) {
        Class<?> aClass = null;
        switch (action) {
            case LOGIN:
                aClass = LoginActivity.class;
                break;
            case HOME:
                aClass = HomeActivity.class;
                SharedPreferences preferences = OPOTools.getSharePreferences(this, "device_data");
                boolean isSeted = preferences.getBoolean("pushSeting", false);
                if (!isSeted) {
                    GlobalXUtil.registerXGPush(this);
                }
                String token = UserMgr.get().uInfo.token; // 没系用户id，使用token
                ActionStat.statUserAct(this, 1, token);
                break;
            case GUIDE:
                aClass = GuideActivity.class;
                break;
            default:
                break;
        }
        final Intent i = new Intent(this, aClass);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Finishing right after the start keeps the splash off the back stack, and the
                // slide animation is applied to this transition.
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }, delayTime > 0 ? delayTime : 0);

    }

    private void getSysConfig() {
        final OPOConfigRH rh = new OPOConfigRH(this);
        final OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                // Only a response without failReason replaces the global config and writes it to
                // the disk cache. Network errors are ignored.
                if (TextUtils.isEmpty(rh.failReason)) {
                    GlobalXUtil.get().config = rh.config;
                    OPOTools.writeOPONodeToDiskCache(FileMgr.getSystemConfigFile(getApplicationContext()), rh.config);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        GlobalXUtil.get().sendRequest(request);
    }

    /**
     * Left empty so the back action does nothing while the splash is shown.
     */
    @Override
    public void onClickBack() {
    }

    enum Action {
        LOGIN, HOME, GUIDE
    }


}
