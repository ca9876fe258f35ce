/*
 * Contract for list rows: title, subtitle, container flag, and an icon as resource id or drawable.
 */
package com.ht.dmc.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public interface ListItem extends Serializable {	
	public String getTitle();
	public String getSubString();
	public boolean isContainer();
	public int getBitmapId();
	public Drawable getBitmap(Context context);
}
