/*
 * Checks the update flow: the dialog offering a newer version, the download to istory/istory.apk
 * on external storage, the refusal to install when the package's check fails, a failed download,
 * and no offer when the version is not newer. UpdataApp.check takes the server's answer as Data
 * with success, version and url.
 */
package com.obdelin.istory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.UpdataApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void anOfferedUpdateIsDownloadedAndRefusedUnlessSignedLikeTheApp() throws Exception {
        MainActivity main = Host.launch();
        // Start-up asks for the update itself, and the dialog shows the note for the offered
        // version.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.1版：修正了播放列表，加快了列表加载。", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(Environment.getExternalStorageDirectory(), "istory/istory.apk");
        // The class-path resource the server sends, so a complete download has the same length.
        long size = new File(getClass().getClassLoader().getResource("apk/istory.apk").toURI()).length();
        // One log under the tag 安装包校验失败 marks the refused package, and no install screen is
        // started.
        Host.until(() -> ShadowLog.getLogsForTag("安装包校验失败").size() == 1);
        assertEquals(size, apk.length());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadClosesItsProgressAndSaysSo() {
        // A url the server answers with 404: the progress dialog closes and the toast carries the
        // HTTP error.
        new UpdataApp(Robolectric.buildActivity(LoginActivity.class).setup().get()).check(new Data("success", true)
                .append("version", "1.1").append("url", "http://www.appserver.example/apk/none.apk"));
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("下载失败：Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noDialogWhenTheOfferIsNotAboveTheApp() {
        // Version 1.0 is not above the app's own, so no dialog appears even after 100 ms of clock
        // time.
        new UpdataApp(RuntimeEnvironment.getApplication()).check(new Data("success", true).append("version", "1.0")
                .append("url", "http://www.api-host.example/apk/istory.apk"));
        Host.play(100);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
