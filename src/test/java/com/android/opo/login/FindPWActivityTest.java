/*
 * Checks the forgotten-password flow. A registered user logs out and resets the password from the
 * login screen using an SMS code. They land on home signed in as the same user, and the new
 * password then works in a direct LoginRH request made with a fresh secret.
 */
package com.android.opo.login;

import android.widget.EditText;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FindPWActivityTest extends AppTest {

    @Test
    public void resetPasswordSignsIn() {
        UInfo user = signIn();
        UserMgr.get().logout();
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.forget_pw_btn).performClick();
        FindPWActivity find = follow(FindPWActivity.class);
        RegisterActivityTest.enterMobileAndCode(find, user.mobile);
        ((EditText) find.findViewById(R.id.password_edit)).setText("newpass");
        find.findViewById(R.id.confirm_btn).performClick();
        // The login screen moves on to home only after it receives the find screen's result.
        RegisterActivityTest.giveResult(login, find);

        follow(HomeActivity.class);
        assertTrue(UserMgr.get().isLogin());
        assertEquals(user.userId, UserMgr.get().uInfo.userId);
        SecretRH secret = send(new SecretRH(login, user.mobile));
        LoginRH rh = send(new LoginRH(login, user.mobile, "newpass", secret.secret, ""));
        assertEquals(user.userId, rh.userId);
    }
}
