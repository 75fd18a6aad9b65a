package com.obdelin.istory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerChecksEachFieldBeforeSending() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        String[][] cases = {
                {"", "abc123", "abc123", "用户名不能为空!"},
                {"abcde", "abc123", "abc123", "用户名请输入6-16位英文或数字!"},
                {"abcdef", "abc123", "abc124", "两次密码输入不一致!"},
        };
        for (String[] c : cases) {
            type(reg, R.id.name, c[0]);
            type(reg, R.id.pwd, c[1]);
            type(reg, R.id.pwd2, c[2]);
            reg.findViewById(R.id.reg).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertFalse(reg.isFinishing());
        }
    }
}
