/*
 * Sends three kinds of usage statistics to the server and acts on success. Each static method
 * builds a request handler for its kind of stat, wraps it in an OPORequest with a success and an
 * error listener, and hands it to GlobalXUtil for sending. Success is judged by the handler's
 * failReason being empty after the response arrives, not by the response argument. Errors reported
 * by Volley are dropped without logging or retry.
 */
package com.android.opo.stat;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.opo.BaseActivity;
import com.android.opo.GlobalXUtil;
import com.android.opo.net.OPORequest;
import com.android.opo.net.RequestHandler;
import com.android.opo.util.OPOTools;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActionStat {

    private static final String TAG = ActionStat.class.getSimpleName();

    /**
     * Reports one user action of the given type with an extra parameter; on success it only writes
     * a log line.
     */
    public static void statUserAct(final BaseActivity act, final int statType, String param) {
        final UserActionStat rh = new UserActionStat(act, statType, param);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                if (TextUtils.isEmpty(rh.failReason)) {
                    Log.i(TAG, "用户行为统计， stateType:" + statType + " 统计成功");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        GlobalXUtil.get().sendRequest(request);
    }



    public static void stat(final BaseActivity act, final int statType) {
        final ActionStatRH rh = new ActionStatRH(act, statType);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                if (TextUtils.isEmpty(rh.failReason)) {
                    // Only type 1 has a side effect: once the server accepts it, "is_fst_run" in
                    // the "device_data" preferences is written as false. Any other type only logs.
                    switch (statType) {
                        case 1:
                            SharedPreferences.Editor editor = OPOTools.getEditor(act, "device_data");
                            editor.putBoolean("is_fst_run", false);
                            editor.commit();
                            break;
                    }
                    Log.i(TAG, "系统行为统计，stateType:" + statType + " 统计成功");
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
     * Reports use of the templates whose ids are in gids; the success log prints the handler's
     * pack field.
     */
    public static void statTplUse(final BaseActivity act, String[] gids) {
        final TplUseStatRH rh = new TplUseStatRH(act, gids);
        OPORequest request = new OPORequest(rh, new Response.Listener<RequestHandler>() {
            @Override
            public void onResponse(RequestHandler response) {
                if (TextUtils.isEmpty(rh.failReason)) {
                    Log.d(TAG, "gid:" + rh.pack +"模版引用统计成功");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        GlobalXUtil.get().sendRequest(request);
    }
}
