/*
 * Wraps a local file as both a list row and a media item. Listings pass LocalFileFilter and are
 * sorted directories first. The subtitle is an entry count for a directory or a binary-unit size
 * for a file. getUrl maps the path to an HTTP URL on the Wi-Fi address and the Controller's port.
 * Media type and icon come from the lower-cased extension, checked against the application's
 * preference lists.
 */
package com.ht.dmc.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorrenex.nscreendoc.R;
import com.lorrenex.nscreendoc.activity.nScreenApplication;
import com.ht.dmc.services.Controller;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

public class LocalFile extends File implements ListItem, MediaItem, Serializable {
	private static final long serialVersionUID = 5398553072683222045L;
	
	static {
		// Loads the native library before any instance can call the native getMetadata.
		System.loadLibrary("htmediaparser");
	}
	
	private LocalFileFilter localFileFilter = new LocalFileFilter();  
	private boolean isRoot;
	
	public LocalFile(String path) {
		super(path);
	}
	
	public File[] listFiles(FileFilter fileFilter) {

		File[] dir = super.listFiles(fileFilter);
		
		// Sorts in place, putting directories first and then names compared without case, so
		// "b.txt" comes before "C.txt".
		Arrays.sort(dir, new Comparator<File>() {
			public int compare(File object1, File object2) {
				if(object1.isDirectory() ^ object2.isDirectory()) {	// if only one is directory
					return object1.isDirectory() ? -1 : 1;  // directories come first
				}
				return object1.getName().compareToIgnoreCase(object2.getName());	// compare only name
			}
		});
		
		return dir;
	}

	@Override
	public String getTitle() {
		return isRoot ? "[Local]" : this.getName();
	}	
	
	/**
	 * Returns false for directories too; getBitmap tells them apart through isDirectory.
	 */
	@Override
	public boolean isContainer() {
		return false;
	}
	
	@Override
	public String getSubString() {
		if(isDirectory())	{
			String result = "RETRIEVING INFORMATION FAILED";
			// Counts with the same filter used for listings; any exception while listing leaves
			// the fallback text.
			try {
				result = listFiles(localFileFilter).length + " subitems";
			} catch(Exception e)	{
			}
			return result;
		}
		else	{
			return longToBytes(length());
		}
	}

	/**
	 * Each unit step is 1024 and shows one decimal place, so 1536 gives "1.5 KiB" and 5767168
	 * gives "5.5 MiB"; values of 1024 TiB or more fall back to plain bytes.
	 */
	private String longToBytes(long value)	{
		DecimalFormat formatter = new DecimalFormat("#.#");
		
		if(value < 1024) {
			return value + " B";
		}
		else if(value < 1024 * 1024)	{
			return formatter.format((double)value / 1024) + " KiB";
		}			
		else if(value < 1024 * 1024 * 1024) {
			return formatter.format(value / 1024 / 1024.0) + " MiB";
		}
		else if(value < 1024L * 1024 * 1024 * 1024) {
			return formatter.format(value / 1024 / 1024 / 1024.0) + " GiB";
		}
		else if(value < 1024L * 1024 * 1024 * 1024 * 1024) {
			return formatter.format(value / 1024 / 1024 / 1024 / 1024.0) + " TiB";
		}
		
		return value + " B";
	}
	/**
	 * Drops the first character as the leading slash and URL-encodes each segment. The form-style
	 * "+" for a space becomes "%20", so "/sdcard/My Song.mp3" ends in "/sdcard/My%20Song.mp3".
	 */
	public String getUrl()	{
		String path = getPath();
		
		path = path.substring(1);
		String tokens[] = path.split("/");
		StringBuffer buffer = new StringBuffer();
		
		for(String string : tokens) {
			buffer.append("/");
			buffer.append(URLEncoder.encode(string).replace("+", "%20"));
		}

		return "http://" + nScreenApplication.getWifiIpAddress() + ":" + Controller.getPortNumber() + buffer.toString();
	}
	
	/**
	 * Same mapping as getUrl(), applied to the given path.
	 */
	public String getUrl(String file)	{
		String path = file;
		
		path = path.substring(1);
		String tokens[] = path.split("/");
		StringBuffer buffer = new StringBuffer();
		
		for(String string : tokens) {
			buffer.append("/");
			buffer.append(URLEncoder.encode(string).replace("+", "%20"));
		}

		return "http://" + nScreenApplication.getWifiIpAddress() + ":" + Controller.getPortNumber() + buffer.toString();
	}
	/**
	 * Returns the lower-cased text after the last dot, so "Movie.MP4" gives "mp4". An empty name,
	 * a leading dot or no dot gives null, and a trailing dot gives an empty string.
	 */
	private String getExtension()	{
		String extension = null;
		
		if(getName() == null || getName().equals(""))	{
			
		}
		else	{
			String filename = getName();

			if(filename.charAt(0) == '.')	{
				
			}
			else if(filename.lastIndexOf(".") < 1)	{
				
			}
			else	{
				extension = filename.substring(filename.lastIndexOf(".") + 1);
				extension = extension.toLowerCase();
			}
		}

		return extension;
	}
	
	public boolean isAudioFile() {
		String extension = getExtension();
		if(extension == null) return false;
		return nScreenApplication.getPreference().extensionIsAudio(extension);
	}
	
	public boolean isImageFile() {
		String extension = getExtension();
		if(extension == null) return false;
		return nScreenApplication.getPreference().extensionIsImage(extension);
		
	}
	
	public boolean isVideoFile() {
		String extension = getExtension();
		if(extension == null) return false;
		return nScreenApplication.getPreference().extensionIsVideo(extension);
	}
	
	private native String getMetadata(String filename, String url);
	
	/**
	 * Passes both the path and the HTTP URL to the native parser; a null result becomes an empty
	 * string.
	 */
	public String getMetadata() {
		String metadata = getMetadata(getPath(), getUrl());
		if(metadata==null || "".equals(metadata)) metadata = "";
		return metadata;
	}
	
	/**
	 * Checks video, then audio, then image, so an extension found in more than one preference list
	 * takes the first match.
	 */
	public int getBitmapId() {
		if(isVideoFile()) return R.drawable.video;
		else if(isAudioFile()) return R.drawable.music;
		else if(isImageFile()) return R.drawable.photo;
		else return R.drawable.others;
	}

	public void setRoot() {
		this.isRoot = true;
	}
	
	public boolean isRoot() {
		return this.isRoot;
	}

	public Drawable getBitmap(Context context) {
		if(isRoot()) 
			return context.getResources().getDrawable(R.drawable.renderer);
		else if(isDirectory())
			return context.getResources().getDrawable(R.drawable.folder);
		else
			return context.getResources().getDrawable(getBitmapId());
	}
}
