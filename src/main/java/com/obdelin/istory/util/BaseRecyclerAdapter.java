/*
 * RecyclerView version of the list adapter: rows are maps, extra settings sit in a Data, and
 * subclasses create and bind holders with itemView and getItemData.
 */
package com.obdelin.istory.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Data prop = new Data();
	private List<Map> list = new ArrayList<Map>();
	
	//设置自定义属性
	public Data getProp(){
		return prop;
	}
	public void setList(List<Map> list){
		this.list = list;
	}
	public void addList(List<Map> list){
		this.getList().addAll(list);
	}
	/**
	 * Puts the type under "__type" in each incoming map before adding it, so the caller's maps are
	 * changed; subclasses can read that key to choose a view type.
	 */
	public void addList(List<Map> list,int __type) {
		for(Map m : list){
			m.put("__type", __type);
			getList().add(m);
		}
	}
	public void add(Map data){
		this.getList().add(data);
	}
	public List<Map> getList(){
		return list;
	}
	
	@Override
	public int getItemCount() {
		return list.size();
	}
	
	public Data getItemData(int position){
		return new Data(list.get(position));
	}
	
	public View itemView(ViewGroup ctx,int id){
		// Passing the parent with attachToRoot false gives the view the parent's layout params and
		// leaves attaching it to RecyclerView.
		return LayoutInflater.from(ctx.getContext()).inflate(id,ctx, false);
	}
}
