/*
 * Wraps an Android SharedPreferences file so stored values can be read back as a requested class
 * with an optional fallback, and hands out its editor for writes.
 */
package com.obdelin.istory.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedHelper{
	private SharedPreferences sharedPreferences;
	private SharedHelper(SharedPreferences sharedPreferences){
		this.sharedPreferences = sharedPreferences;
	}

	public static SharedHelper getShared(Context ctx, String name, int mode) {
		SharedPreferences sp = ctx.getSharedPreferences(name, mode);
		return new SharedHelper(sp);
	}

	public static SharedHelper getShared(Context ctx, String name) {
		// Falls back to MODE_PRIVATE when no mode is given.
		return getShared(ctx, name, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor edit(){
		return sharedPreferences.edit();
	}
	
	public <T> T get(String k, Class<T> clazz) {
		// With a null fallback, a null lookup result comes back as null.
		return this.get(k, clazz, null);
	}
	
	public SharedHelper get(String k, Object v) {
		return this;  
	}
	
	public <T> T get(String k, Class<T> clazz, Object d) {
		Map m = sharedPreferences.getAll();
		//防止类型转换出错
		Object v = new Data(m).get(k);
		// A null lookup returns the fallback, so get("age", Integer.class, 0) gives 0 then;
		// clazz.cast throws ClassCastException if the value or fallback is not of that class.
		return v == null ? (d == null ? null : clazz.cast(d)) : clazz.cast(v);
	}
}
