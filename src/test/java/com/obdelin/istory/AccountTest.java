/*
 * Drives the registration, login, profile, password and logout screens under Robolectric against
 * the HTTP server, checking both the local validation toasts and the server's answers. fill builds
 * a screen, types into its fields and clicks its button; register and login wrap it for their
 * screens, and loggedIn chains them to get a fresh signed-in user. Requests are answered on other
 * threads, so most checks wait with Host.until for a toast or for the screen to finish. The
 * signed-in state is read from the cookie in the "user" preferences, and each test makes its own
 * user name.
 */
package com.obdelin.istory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.SharedHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static String newName() {
        // nanoTime in base 36 after a "u" gives a different name on each call, so registering it
        // is not refused as an existing user.
        return "u" + Long.toString(System.nanoTime(), 36);
    }

    /** Types each text into the field with that id, in order, and taps the button. */
    private static <T extends Activity> T fill(Class<T> screen, int button, int[] ids, String... texts) {
        T a = Robolectric.buildActivity(screen).setup().get();
        // ids and texts pair by position: fewer texts than ids throws
        // ArrayIndexOutOfBoundsException, and extra texts are ignored.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(texts[i]);
        }
        // The click only starts the work; any server answer comes later, so callers wait on its
        // effect.
        a.findViewById(button).performClick();
        return a;
    }

    private static RegActivity register(String... texts) {
        return fill(RegActivity.class, R.id.reg, new int[] {R.id.name, R.id.pwd, R.id.pwd2}, texts);
    }

    private static LoginActivity login(String name, String pwd) {
        return fill(LoginActivity.class, R.id.login, new int[] {R.id.name, R.id.pwd}, name, pwd);
    }

    private static String cookie() {
        return SharedHelper.getShared(RuntimeEnvironment.getApplication(), "user").get("cookie", String.class);
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so a later toast with other text keeps this waiting
        // until Host.until's 10 s timeout fails the test.
        Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String loggedIn() {
        String name = newName();
        // Waiting for each screen to finish means the name is registered before the login, and the
        // cookie is stored before the caller goes on.
        Host.until(register(name, "abc123", "abc123")::isFinishing);
        Host.until(login(name, "abc123")::isFinishing);
        return name;
    }

    @Test
    public void registerAndPasswordChecksComeBeforeAnyRequest() {
        String[][] reg = {
                {"", "abc123", "abc123", "用户名不能为空!"},
                {"abcde", "abc123", "abc123", "用户名请输入6-16位英文或数字!"},
                {"abcdef", "abc12", "abc12", "密码请输入6-16位英文或数字!"},
                {"abcdef", "abc123", "abc124", "两次密码输入不一致!"},
        };
        for (String[] c : reg) {
            RegActivity a = register(c[0], c[1], c[2]);
            // No request is sent for these cases, so running the main looper once is enough for
            // the toast to appear.
            ShadowLooper.idleMainLooper();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
        // Rows give the new password, its confirmation and the expected toast.
        String[][] pass = {{"", "", "密码不能为空!"}, {"abc123", "", "确认密码不能为空!"}, {"abc123", "abc12", "两次密码输入不一致!"}};
        for (String[] c : pass) {
            PassActivity a = fill(PassActivity.class, R.id.save, new int[] {R.id.pwd, R.id.pwd2}, c[0], c[1]);
            ShadowLooper.idleMainLooper();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void registerThenLogin() {
        String name = newName();
        Host.until(register(name, "abc123", "abc123")::isFinishing);
        // The same name a second time is refused by the server, not by the screen.
        register(name, "abc123", "abc123");
        toast("用户名已存在");
        Host.until(login(name, "abc123")::isFinishing);
        assertTrue(cookie().startsWith("sid="));
        // Only the cookie is kept after login, never the password.
        assertNull(SharedHelper.getShared(RuntimeEnvironment.getApplication(), "user").get("pwd", String.class));
    }

    @Test
    public void loginSendsTheMd5AndRefusesWrongPasswords() throws Exception {
        login("", "123456");
        toast("用户名不能为空!");
        login("someone", "");
        toast("密码不能为空!");
        String name = newName();
        // Registers straight through HttpUtil with the fixed hex string as the stored password,
        // bypassing the screen, so only a login whose screen sends exactly that string can
        // succeed.
        HttpUtil.http(new Data("url", "http://www.api-host.example/app/reg").append("method", "post")
                .append("data", new Data("name", name).append("pwd", "e10adc3949ba59abbe56e057f20f883e").json()), false);
        login(name, "654321");
        toast("用户名或密码错误");
        assertNull(cookie());
        Host.until(login(name, "123456")::isFinishing);
    }

    @Test
    public void meShowsTheNameAndLogsOut() {
        // With no cookie, the screen sends the user to login and finishes at once.
        MeActivity out = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());

        String name = loggedIn();
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        Host.until(() -> ("登录名 " + name).equals(Host.text(me, R.id.name)));
        // Logout clears the cookie before returning, with no wait.
        me.findViewById(R.id.logout).performClick();
        assertNull(cookie());
        assertTrue(me.isFinishing());

        // A cookie with no session on the server: the screen finishes once the server refuses it,
        // and the cookie is removed.
        SharedHelper.getShared(me, "user").edit().putString("cookie", "sid=gone").commit();
        Host.until(Robolectric.buildActivity(MeActivity.class).setup().get()::isFinishing);
        assertNull(cookie());
    }

    @Test
    public void memberInfoIsSavedAndReadBack() {
        String name = loggedIn();
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class).setup().get();
        Host.until(() -> name.equals(Host.text(member, R.id.name)));
        // Item 1 of the sex list and item 2 of the age list read back as 女 and 80后 on a fresh
        // screen, so the server stored them.
        member.findViewById(R.id.s_sex).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        member.findViewById(R.id.s_age).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        member.findViewById(R.id.save).performClick();
        Host.until(member::isFinishing);

        MemberActivity again = Robolectric.buildActivity(MemberActivity.class).setup().get();
        Host.until(() -> "女".equals(Host.text(again, R.id.sex)));
        assertEquals("80后", Host.text(again, R.id.age));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        String name = loggedIn();
        Host.until(fill(PassActivity.class, R.id.save, new int[] {R.id.pwd, R.id.pwd2}, "new456", "new456")::isFinishing);
        // After the change, the old password is refused and the new one logs in.
        login(name, "abc123");
        toast("用户名或密码错误");
        Host.until(login(name, "new456")::isFinishing);
    }
}
