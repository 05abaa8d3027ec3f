/*
 * Exercises LoginActivity: mobile and password sign-in, refusal of a wrong or empty password, and
 * the wx login path, which creates a user with an uploaded avatar. It also covers push
 * registration under the pushSeting preference and wx login going on when the avatar URL fails.
 * Each test ends by following the screen that home opens or by checking that nothing was started.
 */
package com.android.opo.login;

import android.widget.EditText;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.util.OPOTools;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * Starts a fresh LoginActivity, fills both fields and taps login. Waiting for the outcome is
     * left to the caller.
     */
    private LoginActivity typeAndLogIn(String mobile, String password) {
        LoginActivity act = start(LoginActivity.class);
        ((EditText) act.findViewById(R.id.mobile_edit)).setText(mobile);
        ((EditText) act.findViewById(R.id.password_edit)).setText(password);
        act.findViewById(R.id.login_btn).performClick();
        return act;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void mobileAndPasswordSignInOpensHome() {
        UInfo user = signIn();
        UserMgr.get().logout();
        // Relies on signIn having registered the user with 123456; the wrong-password test uses
        // 654321 against it.
        typeAndLogIn(user.mobile, "123456");
        follow(HomeActivity.class);
        assertTrue(UserMgr.get().isLogin());
        assertEquals(user.userId, UserMgr.get().uInfo.userId);
        // A new sign-in must issue a fresh token rather than reuse the one signIn received.
        assertNotEquals(user.token, UserMgr.get().uInfo.token);
    }

    @Test
    public void wrongPasswordIsRefused() {
        UInfo user = signIn();
        LoginActivity act = typeAndLogIn(user.mobile, "654321");
        until(() -> text(R.string.error_password).equals(lastToast()));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordIsRefused() {
        LoginActivity act = typeAndLogIn(newMobile(), "");
        // The empty check gives its toast right after the click without any wait, and the screen
        // stays open.
        assertEquals(text(R.string.empty_password), lastToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void weChatSignInUploadsTheNewUsersAvatar() {
        LoginActivity act = start(LoginActivity.class);
        act.findViewById(R.id.wx_login_btn).performClick();
        follow(HomeActivity.class);
        UInfo info = UserMgr.get().uInfo;
        // loginType 2 marks the wx path. The server's user info reporting the same avatar file id
        // shows the avatar was stored.
        assertEquals(2, info.loginType);
        assertTrue(info.header.url.endsWith(info.header.fileId));
        assertEquals(info.header.fileId, send(new UInfoRH(act, info.token)).info.header.fileId);
    }

    @Test
    public void signInRegistersForPushUnlessTurnedOff() {
        // Both values run in one test while ShadowLog keeps accumulating. The first pass, with
        // push off, must log no success, so a match in the second pass can only come from its own
        // registration.
        for (boolean off : new boolean[]{true, false}) {
            // The stored value equals off, so true here turns push off.
            OPOTools.getEditor(RuntimeEnvironment.getApplication(), "device_data").putBoolean("pushSeting", off).commit();
            start(LoginActivity.class).findViewById(R.id.wx_login_btn).performClick();
            follow(HomeActivity.class);
            run(1000);
            assertEquals(!off, ShadowLog.getLogsForTag("GlobalXUtil").stream().anyMatch(l -> l.msg.endsWith("GXPush REG SUCCESS")));
        }
    }

    @Test
    public void weChatSignInGoesOnWhenTheAvatarCannotBeHad() throws Exception {
        LoginActivity act = start(LoginActivity.class);
        // Calls the private method directly with an avatar URL that yields no image. The avatar
        // step then fails while the rest of sign-in still has to complete.
        java.lang.reflect.Method withWeChat = LoginActivity.class.getDeclaredMethod("getTokenWithWeChatInfo", String.class, String.class, String.class);
        withWeChat.setAccessible(true);
        withWeChat.invoke(act, "access", "openid_" + newMobile(), "http://api.example/standin/none.jpg");
        follow(HomeActivity.class);
        assertEquals(2, UserMgr.get().uInfo.loginType);
    }
}
