/*
 * Walks the registration path from the login screen through SMS code, password and profile editing
 * to home, and checks the user agreement page. The two static helpers are shared with
 * FindPWActivityTest. One types a mobile and the code StandInServer recorded for it; the other
 * hands a finished screen's result to the screen that started it.
 */
package com.android.opo.login;

import android.app.Activity;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.stubserver.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {

    /** Hands the finished screen's result to the screen that started it, as the host does. */
    static void giveResult(Activity caller, Activity callee) {
        // Waiting for isFinishing first means the result code and intent are final before they are
        // replayed on the caller.
        until(callee::isFinishing);
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Types the mobile, asks for the code and types the code the SMS brought. */
    static void enterMobileAndCode(Activity act, String mobile) {
        ((EditText) act.findViewById(R.id.mobile_edit)).setText(mobile);
        act.findViewById(R.id.ver_code_get_btn).performClick();
        // The code is read only after the success toast, so StandInServer has recorded it for this
        // mobile by then.
        until(() -> act.getString(R.string.get_ver_code_success).equals(lastToast()));
        ((EditText) act.findViewById(R.id.ver_code_edit)).setText(StandInServer.lastSmsCode(mobile));
    }

    @Test
    public void registerFillTheProfileAndOpenHome() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.reg_btn).performClick();
        RegisterActivity reg = follow(RegisterActivity.class);
        String mobile = newMobile();
        enterMobileAndCode(reg, mobile);
        ((EditText) reg.findViewById(R.id.password_edit)).setText("secret1");
        reg.findViewById(R.id.reg_btn).performClick();
        // Registration reports to login, which then opens the profile editor.
        giveResult(login, reg);

        BaseUInfoEditActivity edit = follow(BaseUInfoEditActivity.class);
        ((EditText) edit.findViewById(R.id.username_edit)).setText("小明");
        // Selecting female here is what later shows up as sex 2.
        edit.findViewById(R.id.is_female_parent).performClick();
        edit.findViewById(R.id.birthday_parent).performClick();
        // Sets the year wheel of the date picker dialog directly. Confirming writes a birthday
        // text that starts with that year.
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.datepicker_year).setValue(1990);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("1990", ((TextView) edit.findViewById(R.id.birthday_txt)).getText().toString().substring(0, 4));
        edit.findViewById(R.id.title_right_txt).performClick();
        giveResult(login, edit);

        follow(HomeActivity.class);
        UInfo info = UserMgr.get().uInfo;
        assertEquals(mobile, info.mobile);
        assertEquals("小明", info.name);
        assertEquals(2, info.sex);
        // bDay is in seconds, so it is multiplied by 1000L, which keeps the product in long.
        // getYear counts from 1900.
        assertEquals(1990, new java.util.Date(info.bDay * 1000L).getYear() + 1900);
    }

    @Test
    public void userAgreementOpensItsPage() {
        start(RegisterActivity.class).findViewById(R.id.rule_txt).performClick();
        WebActivity web = follow(WebActivity.class);
        assertEquals("http://web-server.example/opoweb/xieyi/index.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.content)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.app_rule), ((TextView) web.findViewById(R.id.title_center_txt)).getText().toString());
    }
}
