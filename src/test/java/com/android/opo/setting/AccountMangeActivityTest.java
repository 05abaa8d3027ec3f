/*
 * Covers account management from the profile tab: binding a phone as a WeChat-only user, setting
 * and changing the password, changing the bound phone, and logging out. Each flow opens a child
 * screen with tap, fills it in, and uses giveResult to hand the child's result back to
 * AccountMangeActivity by hand. Success is checked on screen and again against the server. It does
 * this by signing in afresh with the new phone and password, or by fetching the user info with the
 * old token. The last test checks on its own that the confirm dialog shows its title and hides the
 * button it gets no text for.
 */
package com.android.opo.setting;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.opo.AppTest;
import com.android.opo.BaseActivity;
import com.android.opo.R;
import com.android.opo.login.LoginActivity;
import com.android.opo.login.LoginRH;
import com.android.opo.login.SecretRH;
import com.android.opo.login.UInfo;
import com.android.opo.login.UInfoRH;
import com.android.opo.login.UserMgr;
import com.android.opo.login.WechatLoginRH;
import com.android.opo.ui.dialog.OPOConfirmDialog;
import com.android.opo.util.FileMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.android.opo.setting.MyDetailsActivityTest.confirm;
import static com.android.opo.setting.MyDetailsActivityTest.enterMobileAndCode;
import static com.android.opo.setting.MyDetailsActivityTest.giveResult;
import static com.android.opo.setting.MyDetailsActivityTest.selfTab;
import static com.android.opo.setting.MyDetailsActivityTest.tap;
import static com.android.opo.setting.MyDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountMangeActivityTest extends AppTest {

    /** A new WeChat user (no phone, no password), signed in as LoginActivity stores it. */
    private static UInfo weChatSignIn() {
        // A bare BaseActivity exists only to act as the context for the requests.
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The openid ends with a value from newMobile, so each call asks for a different openid
        // rather than reusing one from an earlier test.
        WechatLoginRH rh = send(new WechatLoginRH(act, "access", "openid_" + newMobile(), ""));
        UInfo info = send(new UInfoRH(act, rh.token)).info;
        // The user-info reply has no tokens of its own. The tokens from the WeChat login are
        // copied in before UserMgr stores the user, so later requests from the app can
        // authenticate.
        info.token = rh.token;
        info.refreshToken = rh.refreshToken;
        UserMgr.get().login(info);
        return info;
    }

    /**
     * The confirm field always gets the same text as the new password. An empty oldPw suits the
     * first-time case, where the old-password row is hidden.
     */
    private static void setPassword(SettingPasswordActivity act, String oldPw, String pw) {
        ((EditText) act.findViewById(R.id.old_pw_edit)).setText(oldPw);
        ((EditText) act.findViewById(R.id.new_pw_edit)).setText(pw);
        ((EditText) act.findViewById(R.id.confirm_pw_edit)).setText(pw);
        act.findViewById(R.id.title_right_txt).performClick();
    }

    private static String signInAs(BaseActivity act, String mobile, String pw) {
        // Fetches the mobile's secret with SecretRH, then logs in with it and the password,
        // returning the user id from the reply. Comparing it with the original user's id shows the
        // phone and password now lead to that same account.
        return send(new LoginRH(act, mobile, pw, send(new SecretRH(act, mobile)).secret, "")).userId;
    }

    @Test
    public void weChatUserBindsAPhoneIsSentToSetAPasswordAndChangesThePhone() {
        UInfo user = weChatSignIn();
        AccountMangeActivity account = tap(selfTab(), R.id.selfview_admin, AccountMangeActivity.class);
        // A WeChat-only user has no phone yet, so the row shows the unbind text instead of a
        // number.
        assertEquals(account.getString(R.string.unbind), text(account, R.id.mobile));
        ChangePhoneActivity bind = tap(account, R.id.mobile_parent, ChangePhoneActivity.class);
        String mobile = newMobile();
        enterMobileAndCode(bind, mobile);
        bind.findViewById(R.id.confirm_btn).performClick();
        giveResult(account, bind);

        // After binding, the app moves on to the password screen by itself. Its old-password row
        // is hidden because there is no password to check yet.
        SettingPasswordActivity pw = follow(SettingPasswordActivity.class);
        assertEquals(View.GONE, pw.findViewById(R.id.old_pw_parent).getVisibility());
        setPassword(pw, "", "abcdef");
        giveResult(account, pw);
        assertEquals(mobile, text(account, R.id.mobile));
        // Once a password exists, the row offers to reset it rather than set it.
        assertEquals(account.getString(R.string.reset_password), text(account, R.id.txtResetOrSetPw));
        assertEquals(user.userId, signInAs(account, mobile, "abcdef"));

        ChangePhoneActivity change = tap(account, R.id.mobile_parent, ChangePhoneActivity.class);
        assertTrue(text(change, R.id.bind_target_content).contains(mobile));
        // With a phone already bound, the screen first shows the current number, and only this
        // button leads to entering a new number and code.
        change.findViewById(R.id.bind_target_change_btn).performClick();
        String other = newMobile();
        enterMobileAndCode(change, other);
        change.findViewById(R.id.confirm_btn).performClick();
        giveResult(account, change);
        assertEquals(other, text(account, R.id.mobile));
        // Checks through the server, not only the screen, that the bound phone changed.
        assertEquals(other, send(new UInfoRH(account, user.token)).info.mobile);
    }

    @Test
    public void changePasswordWithTheOldOne() {
        UInfo user = signIn();
        AccountMangeActivity account = tap(selfTab(), R.id.selfview_admin, AccountMangeActivity.class);
        SettingPasswordActivity pw = tap(account, R.id.resetPassword, SettingPasswordActivity.class);
        // Passes 123456 as the current password of the account from signIn and changes it to
        // 654321. The later sign-in proves the new one works.
        setPassword(pw, "123456", "654321");
        giveResult(account, pw);
        assertEquals(user.userId, signInAs(account, user.mobile, "654321"));
    }

    @Test
    public void logOutWipesTheUserAndOpensLoginInANewTask() {
        UInfo user = signIn();
        File cache = new File(FileMgr.getTopCachPath(RuntimeEnvironment.getApplication(), user.userId));
        // The user's top cache folder must exist before logout, so that its absence afterwards
        // shows logout removed it.
        assertTrue(cache.exists());
        AccountMangeActivity account = tap(selfTab(), R.id.selfview_admin, AccountMangeActivity.class);
        account.findViewById(R.id.exit_parent).performClick();
        confirm();
        LoginActivity login = follow(LoginActivity.class);
        // Login must start with FLAG_ACTIVITY_CLEAR_TASK so no signed-in screen is left below it
        // in the task.
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(account.isFinishing());
        assertFalse(UserMgr.get().isLogin());
        assertFalse(cache.exists());
        // The old token must stop working on the server. The test waits until a user-info request
        // made with it reports a failure reason.
        until(() -> !TextUtils.isEmpty(send(new UInfoRH(login, user.token)).failReason));
    }

    @Test
    public void aConfirmDialogShowsItsTitleAndASingleButton() {
        BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Passing null for the left button text is expected to hide that button, while setting a
        // title makes the title view visible.
        OPOConfirmDialog d = new OPOConfirmDialog(act).setMessage(R.string.is_logout_curr_account);
        d.setTitle(R.string.account_manager);
        d.setButton(null, act.getString(R.string.ensure), null);
        d.show();
        assertEquals(View.VISIBLE, d.findViewById(R.id.sec_commit_title).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.sec_commit_left_btn).getVisibility());
    }
}
