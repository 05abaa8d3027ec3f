/*
 * Tests the profile details screen: sex, birthday, avatar choice and name changes. It also holds
 * the helpers the other settings tests import statically. tap clicks a view and follows to the
 * expected next screen. giveResult waits for a child screen to finish and feeds its result to the
 * caller by hand. confirm clicks the right button of the newest dialog. Changes are checked on
 * screen and then on the server through UInfoRH. The name is checked once more after newProcess,
 * and an all-blank name must leave the stored name unchanged.
 */
package com.android.opo.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.home.HomeActivity;
import com.android.opo.login.UInfo;
import com.android.opo.login.UInfoRH;
import com.android.opo.login.UserHeaderHDActivity;
import com.android.opo.login.UserMgr;
import com.android.opo.selector.LocalPictureSelectorActivity;
import com.android.opo.stubserver.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MyDetailsActivityTest extends AppTest {

    /** The home screen of the signed-in user, on its profile tab. */
    static HomeActivity selfTab() {
        HomeActivity home = start(HomeActivity.class);
        // The home screen opens on another tab, so the profile tab's menu has to be clicked first.
        home.findViewById(R.id.self_menu).performClick();
        return home;
    }

    static <T extends Activity> T tap(Activity act, int id, Class<T> next) {
        // The view must exist in act; otherwise findViewById returns null and the click throws a
        // NullPointerException.
        act.findViewById(id).performClick();
        return follow(next);
    }

    static void giveResult(Activity caller, Activity callee) {
        // Waits for the callee to finish, so that its result is set. It then passes the callee's
        // intent, result code and result data to the caller through the shadow, which matches the
        // intent to the caller's request.
        until(callee::isFinishing);
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static void confirm() {
        // Always clicks the newest dialog, so it has to run after the wanted dialog is shown and
        // before any other opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.sec_commit_right_btn).performClick();
    }

    static void enterMobileAndCode(Activity act, String mobile) {
        ((EditText) act.findViewById(R.id.mobile_edit)).setText(mobile);
        act.findViewById(R.id.ver_code_get_btn).performClick();
        // The code is sent only once the success toast shows, and then the code StandInServer
        // holds for that mobile is typed in.
        until(() -> act.getString(R.string.get_ver_code_success).equals(lastToast()));
        ((EditText) act.findViewById(R.id.ver_code_edit)).setText(StandInServer.lastSmsCode(mobile));
    }

    @Test
    public void sexBirthdayAndAvatarFromMyDetails() {
        UInfo user = signIn();
        HomeActivity home = selfTab();
        MyDetailsActivity details = tap(home, R.id.selfview_user, MyDetailsActivity.class);
        assertEquals(user.name, text(details, R.id.user_name));

        details.findViewById(R.id.sex_parent).performClick();
        // Confirming the sex dialog as it opens sets female here, which the server then stores as
        // 2.
        confirm();
        until(() -> details.getString(R.string.female).equals(text(details, R.id.sex)));
        details.findViewById(R.id.birthday_parent).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Only the year is changed, so only the 1990 prefix and its dot are checked in the shown
        // birthday.
        picker.<NumberPicker>findViewById(R.id.datepicker_year).setValue(1990);
        picker.findViewById(R.id.btn_confirm).performClick();
        until(() -> text(details, R.id.birthday).startsWith("1990."));
        UInfo saved = send(new UInfoRH(details, user.token)).info;
        assertEquals(2, saved.sex);
        // The birthday on the server must equal the one kept locally by UserMgr.
        assertEquals(UserMgr.get().uInfo.bDay, saved.bDay);

        tap(details, R.id.user_header, UserHeaderHDActivity.class);
        details.findViewById(R.id.header_parent).performClick();
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(R.id.more_menu_dialog_ll);
        // The last entry of the header menu starts the local picture selector with the request
        // extra 102.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LocalPictureSelectorActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(102, pick.getIntExtra("request", 0));

        details.onClickBack();
        // Going back has to hand RESULT_OK to the home screen.
        giveResult(home, details);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }

    @Test
    public void newNameShowsOnTheTabAndAfterARestart() throws Exception {
        UInfo user = signIn();
        HomeActivity home = selfTab();
        MyDetailsActivity details = tap(home, R.id.selfview_user, MyDetailsActivity.class);
        ChangeNameActivity change = tap(details, R.id.name_parent, ChangeNameActivity.class);
        ((EditText) change.findViewById(R.id.change_name)).setText("小红");
        change.findViewById(R.id.title_right_txt).performClick();
        giveResult(details, change);
        assertEquals("小红", text(details, R.id.user_name));
        details.onClickBack();
        giveResult(home, details);
        assertEquals("小红", text(home, R.id.selfview_name));
        assertEquals("小红", send(new UInfoRH(home, user.token)).info.name);

        // newProcess and a second call to the application's onCreate stand for a restart. The name
        // on the tab then has to come from what was saved.
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("小红", text(selfTab(), R.id.selfview_name));
    }

    @Test
    public void emptyNameIsRefused() {
        UInfo user = signIn();
        MyDetailsActivity details = tap(selfTab(), R.id.selfview_user, MyDetailsActivity.class);
        ChangeNameActivity change = tap(details, R.id.name_parent, ChangeNameActivity.class);
        ((EditText) change.findViewById(R.id.change_name)).setText("  ");
        // A name of only spaces disables the submit text, and the forced click that follows must
        // still neither close the screen nor change the stored name.
        assertFalse(change.findViewById(R.id.title_right_txt).isEnabled());
        change.findViewById(R.id.title_right_txt).performClick();
        run(500);
        assertFalse(change.isFinishing());
        assertEquals(user.name, UserMgr.get().uInfo.name);
    }
}
