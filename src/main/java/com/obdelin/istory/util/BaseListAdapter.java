/*
 * Holds ListView rows as a list of maps plus a free-form Data of extra settings; subclasses build
 * rows in getView with itemView and read them through getItemData.
 */
package com.obdelin.istory.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseListAdapter extends BaseAdapter{
	private Data prop = new Data();
	private List<Map> list = new ArrayList<Map>();
	//设置自定义属性
	public Data getProp(){
		return prop;
	}
	/**
	 * Keeps the caller's list itself, so later add and addList calls also change that list.
	 */
	public void setList(List<Map> list){
		this.list = list;
	}
	public void addList(List<Map> list){
		this.getList().addAll(list);
	}
	public void add(Map data){
		this.getList().add(data);
	}
	public List<Map> getList(){
		return list;
	}
	@Override
	public int getCount() {
		return list.size();
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public Data getItemData(int position){
		// Wraps the row's own map, so appends through the returned Data change the row.
		return new Data(list.get(position));
	}
	
	
	public View itemView(Context ctx,int id){
		// With no parent given, the layout root's layout_ attributes are not applied.
		return LayoutInflater.from(ctx).inflate(id, null);
	}
	
}
