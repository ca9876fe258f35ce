/*
 * Reads settings from the app's default shared preferences and keeps a fixed table from lowercase
 * file extension to media type. Both boolean settings, media-file filtering and local browsing,
 * read as true when they were never set. getMediaType takes a file name's last extension, while
 * the extensionIs checks look up the table with the extension exactly as given.
 */
package com.lorrenex.nscreendoc.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;

public class DmcPreference {
	private SharedPreferences sharedPref;
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_VIDEO = 3;
	/**
	 * Keys are lowercase. getMediaType lowercases the extension, so "PHOTO.JPG" yields TYPE_IMAGE.
	 */
	private static final HashMap<String, Integer> extMap = new HashMap<String, Integer>();
	
	static {
		extMap.put("wav", TYPE_AUDIO);
		extMap.put("mp3", TYPE_AUDIO);
		extMap.put("wma", TYPE_AUDIO);
		extMap.put("bmp", TYPE_IMAGE);
		extMap.put("jpg", TYPE_IMAGE);
		extMap.put("jpeg", TYPE_IMAGE);
		extMap.put("gif", TYPE_IMAGE);
		extMap.put("tif", TYPE_IMAGE);
		extMap.put("tiff", TYPE_IMAGE);
		extMap.put("png", TYPE_IMAGE);
		extMap.put("avi", TYPE_VIDEO);
		extMap.put("mp4", TYPE_VIDEO);
		extMap.put("mov", TYPE_VIDEO);
		extMap.put("mpg", TYPE_VIDEO);
		extMap.put("wmv", TYPE_VIDEO);
		extMap.put("3gp", TYPE_VIDEO);
		extMap.put("rmvb", TYPE_VIDEO);
	}
	
	public DmcPreference(nScreenApplication app) {
		// The application context is used, so the preferences do not hold on to an activity.
		sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
	}
		
	public boolean filterMediaFiles() {
		return sharedPref.getBoolean("filter_media_files", true);
	}
	
	/**
	 * Case-sensitive, with no dot: "mp3" matches but "MP3" or ".mp3" does not.
	 */
	public boolean extensionIsMedia(String ext) {
		return extMap.containsKey(ext);
	}
	
	public boolean extensionIsAudio(String ext) {
		// containsKey is checked first so that unboxing never meets a null from get.
		return (extMap.containsKey(ext) && extMap.get(ext) == TYPE_AUDIO);
	}
	
	public boolean extensionIsImage(String ext) {
		return (extMap.containsKey(ext) && extMap.get(ext) == TYPE_IMAGE);
	}
	
	public boolean extensionIsVideo(String ext) {
		return (extMap.containsKey(ext) && extMap.get(ext) == TYPE_VIDEO);
	}
	
	public boolean isEnabledLocalBrowsing() {
		return sharedPref.getBoolean("enable_local_browsing", true);
	}
	
	public int getMediaType(File file) {
		int type = TYPE_UNKNOWN;
		String fileName = file.getName();
		if (fileName != null) {
			// The last dot decides, so "clip.backup.mp4" gives "mp4" and TYPE_VIDEO. No dot or a
			// trailing dot, as in "notes" or "song.", gives TYPE_UNKNOWN.
			int index = fileName.lastIndexOf('.');
			if (index >= 0 && index != (fileName.length() - 1)) {
				String ext = fileName.substring(index + 1).toLowerCase();
				if (extMap.containsKey(ext)) {
					type = extMap.get(ext);
				}
			}
		}
		return type;
	}
}
