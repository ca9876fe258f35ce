/*
 * A playable item on a media server. Its icon type is read from the class name by substring match.
 * Metadata is fetched on demand by browsing the item's id through a new ContentDirectory built for
 * the server's udn.
 */
package com.ht.dmc.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorrenex.nscreendoc.R;
import com.ht.dmc.services.ContentDirectory;

import java.io.Serializable;

public class ServerItem implements ListItem, MediaItem, Serializable {
	private static final long serialVersionUID = -7092346417564007076L;
	
	private String udn, url, id, title, className;
	
	public ServerItem(String udn, String id, String parentId, String title, String className, String url) {
		this.udn = udn;
		this.id = id;
		this.title = title;
		this.className = className;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isContainer() {
		return false;
	}

	/**
	 * Returns 0 for every argument, so all items compare equal.
	 */
	public int compareTo(Object object) {
		return 0;
	}

	public String getTitle() {
		return title;
	}
	
	public String getSubString() {
		return className;
	}
	
	public String getClassName() {
		return className;
	}

	/**
	 * Video is checked before audio and image, so a class name containing more than one marker
	 * gets the video icon; one with none gets the generic icon.
	 */
	@Override
	public int getBitmapId() {
		if(isVideoFile()) return R.drawable.video;
		else if(isAudioFile()) return R.drawable.music;
		else if(isImageFile()) return R.drawable.photo;
		else return R.drawable.others;
	}

	private boolean isImageFile() {
		return className == null ? false : className.contains("imageItem");
	}

	private boolean isAudioFile() {
		return className == null ? false : className.contains("audioItem");
	}

	private boolean isVideoFile() {
		return className == null ? false : className.contains("videoItem");
	}

	@Override
	public Drawable getBitmap(Context context) {
		return context.getResources().getDrawable(getBitmapId());
	}

	@Override
	public String getMetadata() {
		// Each call builds a new ContentDirectory, so nothing is cached between calls; a null
		// result becomes an empty string.
		ContentDirectory contentDirectory = new ContentDirectory(udn, null);
		String metadata = contentDirectory.browseMetadata(id);
		if(metadata == null) metadata = "";
		return metadata;
	}
}
