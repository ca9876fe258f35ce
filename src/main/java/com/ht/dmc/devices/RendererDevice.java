/*
 * Renderer description used as a list row and identified by its udn. Fields are set only in the
 * constructor. The title and subtitle show "[NULL]" and "NULL" when the name or IP is missing.
 */
package com.ht.dmc.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorrenex.nscreendoc.R;

import java.io.Serializable;

public class RendererDevice implements ListItem, Serializable {
	private static final long serialVersionUID = -3459681315581743054L;
	
	private String udn;
	private String ip;
	private String friendlyName;
	private String modelNumber;
	
	public RendererDevice(String udn, String ip, String friendlyName, String modelNumber) {
		this.udn = udn;
		this.ip = ip;
		this.friendlyName = friendlyName;
		this.modelNumber = modelNumber;
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getUdn() {
		return udn;
	}
	
	public String getTitle() {
		return friendlyName == null ? "[NULL]" : friendlyName;
	}
	
	public String toString() {
		return friendlyName;
	}
	
	/**
	 * Two renderers are equal when their udn values match, and a null udn equals nothing;
	 * List.remove therefore drops any listed instance with the same udn.
	 */
	public boolean equals(Object o) {
		return o instanceof RendererDevice && udn != null && udn.equals(((RendererDevice)o).udn);
	}
	
	/**
	 * Orders by title and throws ClassCastException for anything that is not a RendererDevice.
	 */
	public int compareTo(Object obj) {
		return getTitle().compareTo(((RendererDevice)obj).getTitle());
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

	/**
	 * Returns 0; getBitmap uses a fixed renderer drawable instead.
	 */
	@Override
	public int getBitmapId() {
		return 0;
	}

	@Override
	public Drawable getBitmap(Context context) {
		return context.getResources().getDrawable(R.drawable.renderer);
	}

	public String getModelNumber() {
		return modelNumber;
	}
}
