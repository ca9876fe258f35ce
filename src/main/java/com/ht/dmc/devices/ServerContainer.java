/*
 * A folder on a media server, shown as a list row with the folder icon. Its subtitle reports the
 * child count passed to the constructor, not a live count.
 */
package com.ht.dmc.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorrenex.nscreendoc.R;
import com.ht.dmc.services.ContentDirectory;

import java.io.Serializable;

public class ServerContainer implements ListItem, Serializable {
	private static final long serialVersionUID = -1750969395890209016L;

	protected ContentDirectory contentDirectory;
	
	/**
	 * Set once in the constructor; within this class only title and id are read.
	 */
	protected String udn, id, parentId, title, className;
	private int childCount;

	public ServerContainer(ContentDirectory contentDirectory, String udn, String id, String parentId, String title,
			String className, int childCount) {
		this.contentDirectory = contentDirectory;
		this.udn = udn;
		this.id = id;
		this.parentId = parentId;
		this.title = title;
		this.className = className;
		this.childCount = childCount;
	}

	public String getTitle() {
		return title == null ? "[NULL]" : title;
	}
	
	public boolean isContainer() {
		return true;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Orders by title, with "[NULL]" standing in for a missing title; other types throw
	 * ClassCastException.
	 */
	public int compareTo(Object obj) {
		return getTitle().compareTo(((ServerContainer)obj).getTitle());
	}

	@Override
	public String getSubString() {
		return childCount + " subitems";
	}

	/**
	 * Returns 0; the icon comes from getBitmap's fixed folder drawable.
	 */
	@Override
	public int getBitmapId() {
		return 0;
	}

	@Override
	public Drawable getBitmap(Context context) {
		return context.getResources().getDrawable(R.drawable.folder);
	}
}
