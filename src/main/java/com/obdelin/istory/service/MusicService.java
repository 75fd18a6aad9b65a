/*
 * Plays a playlist of episodes on one MediaPlayer inside a bound service. Clients bind, get the
 * service from MyBinder, set a playlist Data whose "list" holds the episodes, and call play.
 * play(i) resets the player, points it at the playlist's "url" followed by the episode's "page",
 * and prepares asynchronously. The prepared listener then starts playback, and the completion
 * listener moves on to the next episode, so a playlist plays through on its own. The current index
 * lives in the index field and is also saved under "playindex" in the "media" preferences.
 */
package com.obdelin.istory.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.SharedHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 音乐服务：在后台按播放列表播放各回
 */
public class MusicService extends Service {

	public interface OnChangeListener {
		void onPrepared(MediaPlayer mp, Integer count);
		void onCompletion(MediaPlayer mp);
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public class MyBinder extends Binder {
		public MusicService getBinderService() {
			return MusicService.this;
		}
	}

	private final MyBinder binder = new MyBinder();
	private MediaPlayer player;
	private Data playList;
	private int index;
	private OnChangeListener onChangeListener;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				if (onChangeListener != null) {
					onChangeListener.onPrepared(mp, getMusics().size());
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				//播放下一回
				playNext();
				if (onChangeListener != null) {
					onChangeListener.onCompletion(mp);
				}
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (onChangeListener != null) {
					onChangeListener.onBufferingUpdate(mp, percent);
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setPlayList(Data playList) {
		this.playList = playList;
	}

	public Data getPlayList() {
		return playList;
	}

	public List<Map> getMusics() {
		return playList == null ? null : playList.get("list", List.class);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void play() {
		play(index);
	}

	public void play(int i) {
		List<Map> musics = getMusics();
		// A missing list or an out-of-range index returns before anything changes, so the index,
		// the saved value and the current playback all stay as they were.
		if (musics == null || i < 0 || i >= musics.size()) {
			return;
		}
		setIndex(i);
		SharedHelper.getShared(this, "media").edit().putInt("playindex", i).commit();
		try {
			player.reset();
			// The page is appended to the url as text with no separator: url U and page 7 give the
			// source U7.
			player.setDataSource(playList.stringValue("url") + new Data(musics.get(i)).intValue("page"));
			player.prepareAsync();
		} catch (IOException e) {
			Log.e("MusicService", "播放失败", e);
		}
	}

	public boolean hasNext() {
		// With three episodes, indexes 0 and 1 have a next and index 2 does not.
		return getMusics() != null && index < getMusics().size() - 1;
	}

	public void playNext() {
		if (hasNext()) {
			play(index + 1);
		}
	}

	public void playPrev() {
		if (index > 0) {
			play(index - 1);
		}
	}

	public void playOrPause() {
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	@Override
	public void onDestroy() {
		// After release the player must not be used again.
		player.release();
		super.onDestroy();
	}
}
