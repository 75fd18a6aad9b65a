/*
 * Checks start-up, the home list, story pages and how HTTP failures reach the app, under
 * Robolectric. Host.launch starts MusicService and registers its binder before MainActivity is
 * built, so start-up can bind it. The home list and story page fill only after the server answers,
 * so checks wait with Host.until. drag scrolls the list to its end and moves a finger upward; the
 * home list loads the next page on that gesture, growing from 12 to 16 items, and a third drag
 * adds nothing.
 */
package com.obdelin.istory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.obdelin.istory.util.BaseRecyclerAdapter;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.SharedHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void startBindsTheServiceAndDropsAnUnknownCookie() {
        // A cookie the server has no session for; start-up must drop it after asking the server.
        SharedHelper.getShared(RuntimeEnvironment.getApplication(), "user").edit().putString("cookie", "sid=gone").commit();
        MainActivity main = Host.launch();
        assertNotNull(main.musicService);
        // Nothing is playing yet, so the playing bar stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.playing).getVisibility());
        Host.until(() -> SharedHelper.getShared(main, "user").get("cookie", String.class) == null);
    }

    @Test
    public void startWithoutNetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: start-up reports it with a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.launch();
        assertEquals("网络连接异常，请检查网络!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeListsHotThenLatestAndPagesAtTheBottom() throws Exception {
        MainActivity main = Host.launch();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) list.getAdapter();
        // Items 0 and 5 are section headings, with hot stories between them, and the latest
        // stories follow from item 6, which has view type 2.
        Host.until(() -> adapter.getItemCount() == 12);
        assertEquals("热门评书", adapter.getItemData(0).stringValue("name"));
        assertEquals("三国演义", adapter.getItemData(1).stringValue("title"));
        assertEquals("最新发布", adapter.getItemData(5).stringValue("name"));
        assertEquals(2, adapter.getItemViewType(6));

        drag(list);
        list.stopScroll();
        Host.until(() -> adapter.getItemCount() == 16);
        drag(list);
        list.stopScroll();
        // A real sleep as well as clock time lets any request for a further page answer; the count
        // staying at 16 shows that nothing more was added.
        Thread.sleep(500);
        Host.play(500);
        assertEquals(16, adapter.getItemCount());

        list.scrollToPosition(1);
        Host.until(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent story = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clicking the first story opens its page for a result, passing its _id.
        assertEquals("s01", story.getStringExtra("_id"));
    }

    /** A finger drawn up the list after it is scrolled to its end. */
    private static void drag(RecyclerView list) {
        // Paging only reacts at the bottom, so the last item must be laid out before the touch.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.until(() -> list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
        long t = SystemClock.uptimeMillis();
        // A press at y=300 and a move to y=100 50 ms later draw the finger up 200 px, past the
        // list's end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }

    @Test
    public void storyPageShowsTheStoryOrTheServersMessage() {
        StoryViewActivity view = Robolectric.buildActivity(StoryViewActivity.class,
                new Intent().putExtra("_id", "s04")).setup().get();
        Host.until(() -> !Host.text(view, R.id.name).isEmpty());
        assertEquals("杨家将", Host.text(view, R.id.name));
        assertEquals("杨业一门忠烈，世代镇守北疆。", Host.text(view, R.id.summery));

        Robolectric.buildActivity(StoryViewActivity.class, new Intent().putExtra("_id", "nope")).setup();
        Host.until(() -> "没有找到该评书".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void httpFailuresComeBackAsAnswers() {
        // A one-element array lets the anonymous Handler hand the answer back to the test.
        Data[] answer = new Data[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = (Data) msg.obj;
            }
        };
        // One path the server does not know and one that returns a package rather than JSON; run()
        // is called on the test thread, but the answer arrives through the main-looper handler,
        // hence the wait.
        for (String url : new String[] {"http://www.api-host.example/app/nothing", "http://www.api-host.example/apk/istory.apk"}) {
            answer[0] = null;
            HttpUtil.json(new Data("url", url), handler, 1).run();
            Host.until(() -> answer[0] != null);
            Data rsp = answer[0];
            // Each failure comes back as a Data with success false and a non-empty message rather
            // than as an exception.
            assertFalse(rsp.isSuccess());
            assertFalse(rsp.msg().isEmpty());
        }
    }
}
