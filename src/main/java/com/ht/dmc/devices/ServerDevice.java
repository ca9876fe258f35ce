/*
 * A media server as a list row, identified by its udn, with its IP as subtitle and the server
 * icon. A missing name or IP shows as "[NULL]" and "NULL".
 */
package com.ht.dmc.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorrenex.nscreendoc.R;

import java.io.Serializable;

public class ServerDevice implements ListItem, Serializable {
	private static final long serialVersionUID = 2442003488308780196L;
	
	private String udn;
	private String ip;
	private String friendlyName;
	
	public ServerDevice(String udn, String ip, String friendlyName) {
		this.udn = udn;
		this.ip = ip;
		this.friendlyName = friendlyName;
	}

	public String getUdn() {
		return udn;
	}

	public String getTitle() {
		return friendlyName == null ? "[NULL]" : friendlyName;
	}
	
	/**
	 * Equal when the udn values match, and a null udn equals nothing; List.remove in removeDMS
	 * matches devices by this.
	 */
	public boolean equals(Object o) {
		return o instanceof ServerDevice && udn != null && udn.equals(((ServerDevice)o).udn);
	}
	
	/**
	 * Orders by title; a non-ServerDevice argument throws ClassCastException.
	 */
	public int compareTo(Object object) {
		return getTitle().compareTo(((ServerDevice)object).getTitle());
	}

	@Override
	public String getSubString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(ip == null ? "NULL" : ip);
	
		return sb.toString();
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public int getBitmapId() {
		return 0;
	}

	@Override
	public Drawable getBitmap(Context context) {
		return context.getResources().getDrawable(R.drawable.server);
	}
}
