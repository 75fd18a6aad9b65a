/*
 * Player screen driven by a bound MusicService. onCreate only starts the bind; controls, the
 * episode grid and the change listener are wired in musicServiceConnected once the connection
 * delivers the service. A runnable posted to handler reschedules itself every second to move the
 * seek bar and the elapsed-time label. onDestroy removes it, detaches the listener and unbinds.
 * Positions and durations are milliseconds, shown as mm:ss.
 */
package com.obdelin.istory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.istory.service.MusicService;
import com.obdelin.istory.util.BaseActivity;
import com.obdelin.istory.util.BaseListAdapter;
import com.obdelin.istory.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PlayingActivity extends BaseActivity {
	
	/**
	 * Stays null until onServiceConnected, so everything that calls it is set up only after the
	 * connection arrives.
	 */
	MusicService musicService;
	
	/**
	 * The UTC zone set in onCreate makes a millisecond offset format as elapsed time, e.g. 75000
	 * shows 01:15 rather than being shifted by the local zone offset.
	 */
	private SimpleDateFormat time = new SimpleDateFormat("mm:ss");
	
	/**
	 * Handles no messages; it only schedules mRunnable.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Reposts itself after each run, so updates continue until onDestroy removes it. It is first
	 * posted from musicServiceConnected, after musicService is set.
	 */
	Runnable mRunnable = new Runnable(){
		public void run() {
			findViewById(R.id.seekBar, SeekBar.class).setProgress(musicService.getCurrentPosition());
			findViewById(R.id.c_time, TextView.class).setText(time.format(musicService.getCurrentPosition()));
			handler.postDelayed(mRunnable, 1000);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playing);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		bindService();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void musicServiceConnected(){
		// If a track is already playing, only the labels are refreshed. Otherwise the track at the
		// service's current index is started, and the onPrepared callback fills the labels later.
		if(musicService.isPlaying()){
			loadmusic();
		}else{
			musicService.play(musicService.getIndex());
		}
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hasNext is checked after advancing, so the toast appears when the track just
				// started is the last one.
				musicService.playNext();
				if(!musicService.hasNext()){
					Toast.makeText(getContext(), "这是最后一回！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				musicService.playPrev();
			}
		});
		findViewById(R.id.playOrPause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				musicService.playOrPause();
				// The label reflects the state after the toggle: 暂停 while playing, 播放 while
				// paused.
				if(musicService.isPlaying()){
					findViewById(R.id.playOrPause, TextView.class).setText("暂停");
				}else{
					findViewById(R.id.playOrPause, TextView.class).setText("播放");
				}
			}
		});
		findViewById(R.id.seekBar, SeekBar.class).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks once, when the thumb is released. While dragging, only onProgressChanged
				// updates the time label.
				musicService.seekTo(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for the timer's setProgress calls, so this label follows both
				// playback and dragging.
				findViewById(R.id.c_time, TextView.class).setText(time.format(progress));
			}
		});
		findViewById(R.id.pageList, GridView.class).setAdapter(pageAdapter);
		findViewById(R.id.pageList, GridView.class).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position is used directly as the service's track index, so the
				// adapter's list must keep the order of getMusics.
				musicService.play(position);
			}
		});
		findViewById(R.id.view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "from" = "music" makes StoryViewActivity hide its play button; the id is the
				// current playlist's "_id".
				startActivity(new Intent(getContext(), StoryViewActivity.class)
				.putExtra("from", "music")
				.putExtra("_id", musicService.getPlayList().stringValue("_id")));
			}
		});
		// The grid is filled only when the service already holds a list; otherwise it stays empty.
		if(StringUtil.isNotEmpty(musicService.getMusics())){
			pageAdapter.setList(musicService.getMusics());
			pageAdapter.notifyDataSetChanged();
		}
		// Cleared again in onDestroy so the service stops calling into this activity after it is
		// gone.
		musicService.setOnChangeListener(new MusicService.OnChangeListener() {
			@Override
			public void onPrepared(MediaPlayer mp, Integer count) {
				loadmusic();
			}
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(musicService.isPlaying()){
					findViewById(R.id.playOrPause, TextView.class).setText("暂停");
				}else{
					findViewById(R.id.playOrPause, TextView.class).setText("播放");
				}
			}
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				findViewById(R.id.percent, TextView.class).setText(percent+"%");
				// The percent label is shown only while buffering is below 100.
				if(percent<100){
					findViewById(R.id.percent, TextView.class).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.percent, TextView.class).setVisibility(View.INVISIBLE);
				}
			}
		});
		handler.postDelayed(mRunnable, 1000);
	}
	
	private void loadmusic(){
		findViewById(R.id.c_time, TextView.class).setText(time.format(musicService.getCurrentPosition()));
		findViewById(R.id.m_time, TextView.class).setText(time.format(musicService.getDuration()));
		// The maximum is the duration in milliseconds, so progress values and getCurrentPosition
		// share units.
		findViewById(R.id.seekBar, SeekBar.class).setMax(musicService.getDuration());
		findViewById(R.id.name, TextView.class).setText(musicService.getPlayList().stringValue("name"));
		findViewById(R.id.playOrPause, TextView.class).setText("暂停");
		// Redrawing the grid moves the play icon to the new current index.
		pageAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer and detaches the listener before unbinding. The null check covers a
		// connection that never arrived.
		handler.removeCallbacks(mRunnable);
		if(musicService != null){
			musicService.setOnChangeListener(null);
		}
		unbindService(conn);		
	}
	
	private void bindService() {
		Intent intent = new Intent(getContext(), MusicService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}	
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MusicService.MyBinder binder = (MusicService.MyBinder) service;  
			musicService = binder.getBinderService();
			musicServiceConnected();
		}
	};
	
	private BaseListAdapter pageAdapter = new BaseListAdapter() {
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = itemView(PlayingActivity.this.getContext(), R.layout.playing_item);
			}
			// Example: page 7 gives "00007", whose last two characters make "第07回"; page 123 gives
			// "0000123", whose last three make "第123回". Values of 1000 or more are not trimmed.
			int page = getItemData(position).intValue("page");
			// zero-pad the episode number to two or three digits
			String pageLabel = "0000"+page;
			if(page<100){
				pageLabel = pageLabel.substring(pageLabel.length()-2);
			}else if(page<1000){
				pageLabel = pageLabel.substring(pageLabel.length()-3);
			}
			pageLabel = "第"+pageLabel+"回";
			// Only the row matching the service's current index shows the play icon; other rows
			// clear it, which matters because recycled views may still carry it.
			if(musicService.getIndex()==position){
				PlayingActivity.this.findViewById(convertView, R.id.page, TextView.class).setCompoundDrawables(PlayingActivity.this.drawable(R.drawable.play), null, null, null);
			}else{
				PlayingActivity.this.findViewById(convertView, R.id.page, TextView.class).setCompoundDrawables(null, null, null, null);
			}
			PlayingActivity.this.findViewById(convertView, R.id.page, TextView.class).setText(pageLabel);
			return convertView;		
		}
	};
	
}
