/*
 * Drives the About Us screen, opened from a signed-in user's profile tab, and checks what it shows
 * and where its rows lead. The version label is compared with AppInfoMgr's version name. The
 * account text is copied to the clipboard. The Weibo and company rows each open a WebActivity, and
 * page reads back the URL it loaded. The feedback tests type into GiveAdviceActivity and check
 * both the toast and what StandInServer recorded for the user, including that a blank entry keeps
 * the screen open and records nothing.
 */
package com.android.opo.setting;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.opo.AppTest;
import com.android.opo.R;
import com.android.opo.login.UInfo;
import com.android.opo.login.WebActivity;
import com.android.opo.stubserver.StandInServer;
import com.android.opo.util.AppInfoMgr;

import org.junit.Test;

import static com.android.opo.setting.MyDetailsActivityTest.selfTab;
import static com.android.opo.setting.MyDetailsActivityTest.tap;
import static com.android.opo.setting.MyDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AboutUsActivityTest extends AppTest {

    private static String page(AboutUsActivity about, int row) {
        // Clicks the row and follows to the WebActivity it starts. The URL is then read from the
        // Robolectric shadow of that screen's content WebView rather than from the row, so a row
        // wired to the wrong address fails here.
        WebActivity web = tap(about, row, WebActivity.class);
        return shadowOf((WebView) web.findViewById(R.id.content)).getLastLoadedUrl();
    }

    @Test
    public void versionWeChatAccountAndPages() {
        signIn();
        AboutUsActivity about = tap(selfTab(), R.id.selfview_about_us, AboutUsActivity.class);
        assertEquals(about.getString(R.string.version_name, AppInfoMgr.get().versionName), text(about, R.id.version_name));
        // The account name appears only after loading, so copying is tried only once the expected
        // text is on screen.
        until(() -> "opo_album_official".equals(text(about, R.id.we_what_tv)));
        about.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("opo_album_official", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("http://web-server.example/opoweb/weibo/index.html", page(about, R.id.sina_rl));
        assertEquals(about.getString(R.string.company_url), page(about, R.id.company_rl));
    }

    @Test
    public void feedbackReachesTheServer() {
        UInfo user = signIn();
        AboutUsActivity about = tap(selfTab(), R.id.selfview_about_us, AboutUsActivity.class);
        GiveAdviceActivity advice = tap(about, R.id.suggest, GiveAdviceActivity.class);
        ((EditText) advice.findViewById(R.id.advice_desc)).setText("希望能按地点浏览照片");
        advice.findViewById(R.id.title_right_txt).performClick();
        // The screen closes only after the submission has gone through, so the toast and
        // StandInServer's record are checked after that.
        until(advice::isFinishing);
        assertEquals(advice.getString(R.string.commit_success), lastToast());
        assertEquals("希望能按地点浏览照片", StandInServer.lastAdvice(user.userId));
    }

    @Test
    public void emptyFeedbackIsRefused() {
        UInfo user = signIn();
        GiveAdviceActivity advice = tap(selfTab(), R.id.selfview_suggestion, GiveAdviceActivity.class);
        ((EditText) advice.findViewById(R.id.advice_desc)).setText("  ");
        advice.findViewById(R.id.title_right_txt).performClick();
        assertEquals(advice.getString(R.string.is_empty_advice), lastToast());
        // Lets pending work run for half a second so that a late close or request would have
        // happened before the negative checks.
        run(500);
        assertFalse(advice.isFinishing());
        assertNull(StandInServer.lastAdvice(user.userId));
    }
}
