/*
 * Base screen that keeps itself as its context and gives subclasses shortcuts: typed view lookup,
 * preference access, drawables sized to their own bounds, and Glide loading into an ImageView with
 * one resource as both placeholder and error image. Login state is the "cookie" entry in the
 * "user" preferences. isLogin only reads that entry, while checkLogin sends it to the server on a
 * worker thread and removes it when the reply is not a success.
 */
package com.obdelin.istory.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set in onCreate, so getContext and the Glide loaders see null until onCreate has run.
	 */
	private Activity context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context =  this;
	}
	public Context getContext(){
		return context;
	}
    /**
     * clazz.cast throws ClassCastException when the found view is not of the requested type; a
     * missing view comes back as null.
     */
    public <T> T findViewById(View v,int id, Class<T> clazz) {
		return clazz.cast(v.findViewById(id));
	}
	public <T> T findViewById(int id, Class<T> clazz) {
		return clazz.cast(this.findViewById(id));
	}
	public SharedPreferences getShared(String shared, int mode){
	    return getContext().getSharedPreferences(shared,mode) ;
	}
	public SharedPreferences.Editor getSharedEdit(String shared, int mode){
	    return getContext().getSharedPreferences(shared,mode).edit();
	}
    /**
     * 将资源图片缩放设置到组件中
     * @param i 资源图片id
     */
    public Drawable drawable(int i){
        Drawable d = ContextCompat.getDrawable(getContext(), i);
        d.setBounds(0,0, d.getIntrinsicWidth(),d.getIntrinsicHeight());
        return d;
    }
	
	public void imageLoad(Object url, ImageView v, int defaultv) {
		Glide.with(context)
	    .load(url)
		.apply(new RequestOptions()
				.placeholder(defaultv)
				.error(defaultv)
				)
	    .into(v);
	}
	
	
	public void gifLoad(Object path, ImageView v, int defaultv) {
		Glide.with(context)
	    .load(path)
		.apply(new RequestOptions()
				.placeholder(defaultv)
				.error(defaultv))
	    .into(v);
	}
	
	public boolean isLogin(){
		return StringUtil.isNotEmpty(SharedHelper.getShared(getContext(), "user").get("cookie", String.class));
	}
	
	//如果cookie失效则清除
	public void checkLogin(){
		String cookie = SharedHelper.getShared(this.getContext(), "user").get("cookie", String.class);
		Data req = new Data("url", "http://www.appserver.example/app/login").append("method", "get").append("prop", new Data("cookie", cookie));
		// The Handler is bound to the calling thread's Looper, so call this from the main thread;
		// the reply arrives as what 1, matching the last argument to HttpUtil.json.
		new Thread(HttpUtil.json(req, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					Data rsp = (Data) msg.obj;
					// A network error also arrives here as a Data with success false, so it clears
					// the cookie too.
					if(!rsp.isSuccess()){
						SharedHelper.getShared(getContext(), "user").edit().remove("cookie").commit();
					}
				}
			}
		}, 1)).start();
	}
}
