/*
 * Covers choosing a story to play, the player screen's controls, moving on when an episode ends,
 * resuming a saved playlist, and quitting. play opens a story page, waits for its name and clicks
 * 播放, which stores the story's playlist JSON under "playlist" and the index under "playindex" in
 * the "media" preferences. chosen starts MusicService through Host and hands it that stored
 * playlist, so tests can drive the service directly. Host gives every source a 60 s duration, and
 * Host.play advances the looper clock, so one duration plus a second ends an episode.
 */
package com.obdelin.istory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obdelin.istory.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obdelin.istory.service.MusicService;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.SharedHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /** On the story page of the story with this _id, 播放. */
    private static StoryViewActivity play(Intent intent) {
        StoryViewActivity view = Robolectric.buildActivity(StoryViewActivity.class, intent).setup().get();
        // The play button acts on the loaded story, so wait until its name is shown.
        Host.until(() -> !text(view, R.id.name).isEmpty());
        view.findViewById(R.id.play).performClick();
        return view;
    }

    /** MusicService as Android starts it, holding the playlist that 播放 stored for the story with this _id. */
    private static MusicService chosen(String id) {
        MusicService service = Host.startMusicService();
        play(new Intent().putExtra("_id", id));
        // MusicService never reads the stored playlist itself, so the test hands it over.
        service.setPlayList(Data.parse(SharedHelper.getShared(service, "media").get("playlist", String.class)));
        return service;
    }

    @Test
    public void playAStoryFromTheHomeList() {
        MainActivity main = Host.launch();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Host.until(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

        StoryViewActivity view = play(request);
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        Data playlist = Data.parse(SharedHelper.getShared(main, "media").get("playlist", String.class));
        assertEquals("三国演义", playlist.stringValue("name"));
        assertEquals("温酒斩华雄", new Data((java.util.Map) playlist.get("list", List.class).get(1)).stringValue("name"));
        // Choosing a story saves index 0 as the place to start.
        assertEquals(0, (int) SharedHelper.getShared(main, "media").get("playindex", Integer.class));

        // Delivers the story page's result to MainActivity, which then plays from index 0 and
        // shows the playing bar with the story's name.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        Host.until(() -> main.musicService.isPlaying());
        assertEquals(0, main.musicService.getIndex());
        assertEquals("三国演义", text(main, R.id.playingnote));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playing).getVisibility());
        main.findViewById(R.id.playing).performClick();
        assertEquals(PlayingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerControlsTheEpisodes() {
        MusicService service = chosen("s04");
        PlayingActivity player = Robolectric.buildActivity(PlayingActivity.class).setup().get();
        Host.until(service::isPlaying);
        GridView grid = player.findViewById(R.id.pageList);
        assertEquals(3, grid.getCount());
        TextView first = (TextView) grid.getAdapter().getView(0, null, grid);
        assertEquals("第01回", first.getText().toString());
        assertNotNull(first.getCompoundDrawables()[0]);
        TextView last = (TextView) grid.getAdapter().getView(2, null, grid);
        // Labels keep two digits at least but allow three, as 第01回 and 第100回 show.
        assertEquals("第100回", last.getText().toString());
        assertNull(last.getCompoundDrawables()[0]);
        assertEquals("杨家将", text(player, R.id.name));
        // 01:00 is the 60000 ms duration that Host gives every source.
        assertEquals("01:00", text(player, R.id.m_time));

        // From index 0, two nexts reach index 2, the last of three, and the player says it is the
        // last episode.
        player.findViewById(R.id.next).performClick();
        player.findViewById(R.id.next).performClick();
        assertEquals(2, service.getIndex());
        assertEquals("这是最后一回！", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.prev).performClick();
        assertEquals(1, service.getIndex());
        Host.until(service::isPlaying);
        // While playing, the button offers 播放 after a pause and 暂停 after resuming.
        player.findViewById(R.id.playOrPause).performClick();
        assertEquals("播放", text(player, R.id.playOrPause));
        player.findViewById(R.id.playOrPause).performClick();
        assertEquals("暂停", text(player, R.id.playOrPause));
        grid.performItemClick(null, 0, 0);
        Host.until(() -> service.isPlaying() && service.getIndex() == 0);

        player.findViewById(R.id.view).performClick();
        Intent story = shadowOf(player).getNextStartedActivity();
        StoryViewActivity view = Robolectric.buildActivity(StoryViewActivity.class, story).setup().get();
        // Opened from the player, the story page hides its play button.
        assertEquals(View.GONE, view.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void anEpisodeThatEndsIsFollowedByTheNext() {
        MusicService service = chosen("s03");
        service.play();
        Host.until(service::isPlaying);
        // 61 s ends episode 0; the completion listener plays index 1 and saves it, and the new
        // episode is already playing.
        Host.play(Host.DURATION + 1000);
        assertEquals(1, service.getIndex());
        assertEquals(1, (int) SharedHelper.getShared(service, "media").get("playindex", Integer.class));
        assertTrue(service.isPlaying());
        Host.play(Host.DURATION + 1000);
        // Ending index 1 leaves the index at 1, since it is the last of this story's episodes and
        // playNext does nothing.
        assertEquals(1, service.getIndex());
    }

    @Test
    public void aNewStartResumesTheSavedPlaylist() {
        play(new Intent().putExtra("_id", "s05"));
        // Overwrites the saved index before launch; the new start restores both the story and
        // index 2.
        SharedHelper.getShared(RuntimeEnvironment.getApplication(), "media").edit().putInt("playindex", 2).commit();
        MainActivity main = Host.launch();
        assertEquals("岳飞传", text(main, R.id.playingnote));
        assertEquals(View.VISIBLE, main.findViewById(R.id.playing).getVisibility());
        assertEquals(2, main.musicService.getIndex());
    }

    @Test
    public void quitStopsTheServiceAndCloses() {
        MainActivity main = Host.launch();
        // Quit stops the service itself and closes the main screen.
        main.findViewById(R.id.quit).performClick();
        assertTrue(shadowOf(main.musicService).isStoppedBySelf());
        assertTrue(main.isFinishing());
    }
}
