/*
 * Chainable wrapper around a raw Map that carries request options, JSON replies and adapter rows.
 * Values are read back either by cast (get) or by parsing their string form (valueOf and the typed
 * value helpers). The map converts to and from JSON through fastjson. A map passed to the
 * constructor is kept as is, so changes show on both sides.
 */
package com.obdelin.istory.util;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于存储临时数据
 */
public class Data implements Serializable{
	private Map __data;
	public Data(){
		this(new HashMap());
	}
	public Data(String k, Object v){
		this(new HashMap());
		append(k,v);
	}
	public Data(Map m){
		__data = m;
	}
	public Data append(String k, Object v){
		__data.put(k, v);
		return this;
	}
	
	public Object get(String k){
		return __data.get(k);
	}

	public <T> T get(String k, Class<T> clazz, Object d) {
		Object v = get(k,clazz);
		// d is returned unchanged when the key is missing; a stored value of the wrong type still
		// throws from the cast.
		return v != null ? (T) v : (T) d;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String k, Class<T> clazz) {
		Object v = __data.get(k);
		// A nested Map read as Data.class is wrapped, which is how HttpUtil reads "prop"; any
		// other type mismatch throws ClassCastException.
		return v == null ? null : (clazz.equals(Data.class) && v instanceof Map ? (T) new Data((Map)v) : clazz.cast(v));
	}

	@SuppressWarnings({"unchecked", "WeakerAccess"})
    public <T> T valueOf(String k, Class<T> clazz) {
		Object v = __data.get(k);
		// Numbers and booleans are parsed from toString, so the string "42" read as Integer gives
		// 42 and "yes" read as Boolean gives false.
		return v == null ? null
				: (clazz.equals(Integer.class) ? (T) Integer.valueOf(v.toString())
				: (clazz.equals(Double.class) ? (T) Double.valueOf(v.toString())
				: (clazz.equals(Long.class) ? (T) Long.valueOf(v.toString())
				: (clazz.equals(Boolean.class) ? (T) Boolean.valueOf(v.toString()) : clazz.cast(v)))));
	}
	
	public double doubleValue(String k){
		Object v = __data.get(k);
		// A value that StringUtil.isEmpty reports empty gives 0; otherwise "3.5" gives 3.5, and
		// non-numeric text throws NumberFormatException.
		return StringUtil.isEmpty(v) ? 0d : Double.valueOf(v.toString());
	}
	
	public int intValue(String k){
		Object v = __data.get(k);
		return StringUtil.isEmpty(v) ? 0 : Integer.valueOf(v.toString());
	}
	
	public long longValue(String k){
		Object v = __data.get(k);
		return StringUtil.isEmpty(v) ? 0L : Long.valueOf(v.toString());
	}
	
	public String stringValue(String k){
		Object v = __data.get(k);
		return StringUtil.isEmpty(v) ? null : v.toString();
	}


	//通用接口判断是否成功
	public boolean isSuccess(){
		// "success" must be stored as a Boolean; a missing key counts as false.
		return this.get("success", Boolean.class, false);
	}
	//通用接口取得消息
	public String msg(){
		return this.get("msg", String.class, "");
	}
	
	
	//用于解析json文本，并生成
	public static Data parse(String json){
		return new Data(JSON.parseObject(json, Map.class));
	}

	public static List<Map> parseArray(String json){
		return JSON.parseArray(json, Map.class);
	}
	//用于将Data转换成json字符串
	public String json(){
		return JSON.toJSONString(__data);
	}

	public Map map(){
		return __data;
	}

	public Set keySet(){
		return __data.keySet();
	}

	public static String json(Object o){
		return JSON.toJSONString(o);
	}
}
