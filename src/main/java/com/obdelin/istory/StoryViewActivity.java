/*
 * Shows one story fetched by the "_id" extra. search starts the request on a background thread,
 * and the handler fills the title and summary, then arms the play button. The button builds a
 * playlist from the story's numbered pages and saves it to the "media" preferences with index 0.
 * It then returns RESULT_OK and finishes. When opened from the player ("from" = "music"), the play
 * button is hidden.
 */
package com.obdelin.istory;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.istory.util.BaseActivity;
import com.obdelin.istory.util.Data;
import com.obdelin.istory.util.HttpUtil;
import com.obdelin.istory.util.SharedHelper;
import com.obdelin.istory.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoryViewActivity extends BaseActivity {

	/**
	 * Set only by a successful reply, and the play listener that reads it is attached at the same
	 * point, so taps before loading do nothing.
	 */
	private Data story;
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				Data rsp = (Data) msg.obj;
				if(rsp.isSuccess()){
					// A reply without "data" yields an empty Data, so the text lookups below run
					// on an empty object.
					story = rsp.get("data",Data.class,new Data());
					findViewById(R.id.name, TextView.class).setText(story.stringValue("title"));
					findViewById(R.id.summery, TextView.class).setText(story.stringValue("summery"));
					findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Data playlist = new Data("name", story.stringValue("title"))
							.append("_id", story.stringValue("_id"))
							.append("url", story.stringValue("url"));
							List<Map> list = new ArrayList<Map>();
							int end = story.intValue("end");
							System.out.println(story.json());
							// Pages are looked up by the string keys "1" to end, and empty names
							// are skipped. For example, end = 3 with {"1":"A","3":"C"} gives two
							// entries, for pages 1 and 3. An end of 0 gives an empty list.
							for(int i=1;i<=end;i++){
								Data page = story.get("page", Data.class, new Data());
								String name = page.stringValue(i+"");
								if(StringUtil.isNotEmpty(name)){
									list.add(new Data("name", name).append("page", i).map());
								}
							}
							playlist.append("list", list);
							System.out.println(playlist.json());
							// commit writes synchronously before finish, and playindex 0 points at
							// the first list entry.
							SharedHelper.getShared(getContext(), "media").edit()
							.putString("playlist", playlist.json())
							.putInt("playindex",0)
							.commit();
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				}else{
					Toast.makeText(getContext(), rsp.msg(), Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_view);
		String from = getIntent().getStringExtra("from");
		// isNotEmpty runs first so equals is never called on a missing extra.
		if(StringUtil.isNotEmpty(from)&&from.equals("music")){
			findViewById(R.id.play).setVisibility(View.GONE);
		}
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		search();
	}

	@Override
	public void onClick(View v) {
	}
	
	public void search(){
		String _id = getIntent().getStringExtra("_id");
		// The id from the intent is appended directly to the URL path, and the reply returns to
		// handler with code 1.
		new Thread(HttpUtil.json(new Data("url", "http://www.app-host.example/app/story-"+_id), handler, 1)).start();
	}
}
