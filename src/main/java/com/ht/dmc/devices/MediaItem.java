/*
 * Contract for playable entries: URL, title, metadata text and icon resource id.
 */
package com.ht.dmc.devices;

public interface MediaItem {
	public String getUrl();
	public String getTitle();
	public String getMetadata();
	public int getBitmapId();
}
