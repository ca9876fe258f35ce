/*
 * Wraps HTDSDocument with file naming: images go to tempPath as dataNNNN.jpg and thumbnails to
 * thumbPath as thumbNNNN.jpg. parseFile must run first, because every other call goes through doc.
 * No directories are created here, so FileOutputStream needs them to exist.
 */
package com.lorrenex.htdsDocmument;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class HTDSParser {
	HTDSDocument doc = null;
	RandomAccessFile file;
	String thumbPath = "/mnt/sdcard/thumb";

	/**
	 * thumbPath is derived only here, so tempPath changed any other way would leave thumbPath
	 * pointing at the old folder.
	 */
	public void setPath(String path) {
		this.tempPath = path;
		thumbPath = tempPath + "/thumb";
	}
	
	public String getThumbPath() {
		return thumbPath;
	}
	String tempPath = "/mnt/sdcard/";
	
	/**
	 * Opens the file read-only and keeps it open for later seeks; each call overwrites file and
	 * doc.
	 */
	public HTDSDocument parseFile(String filePath) throws IOException {
		
		file = new RandomAccessFile(new File(filePath), "r");
		doc = new HTDSDocument(file);
		return doc;
	}
	
	public void getAllThumbJpegImage() throws IOException {
		System.out.println(tempPath);
		getRangeThumb(0, getEntryNum());
	}

	public void extractThumbAt(int idx) throws IOException {
		getRangeThumb(idx, idx+1);
	}
	
	/**
	 * Extracts indices start through end-1; only end is clamped to the entry count.
	 */
	public void getRangeThumb(int start, int end) throws IOException {
		
		if(end > getEntryNum())
			end = getEntryNum();
		System.out.println(tempPath);
		for(int i = start; i < end; i++) {
			// Pads to four digits: 7 gives thumb0007.jpg, 42 gives thumb0042.jpg, and 1234 or more
			// is used as is.
			if(i < 10) {
				doc.extractThumb(i,thumbPath+"/thumb000"+i+".jpg");
			}
			else if(i < 100) {
				doc.extractThumb(i,thumbPath+"/thumb00"+i+".jpg");
			}
			else if(i < 1000) {
				doc.extractThumb(i,thumbPath+"/thumb0"+i+".jpg");
			}
			else {
				doc.extractThumb(i,thumbPath+"/thumb"+i+".jpg");
			}
		}
	}
	
	public void getRangeJpegImage(int j, int k) throws IOException {
		if(k > getEntryNum())
			k = getEntryNum();
		for(int i = j; i < k; i++) {
			if(i < 10) {
				doc.extractJpeg(i,tempPath+"/data000"+i+".jpg");
			}
			else if(i < 100) {
				doc.extractJpeg(i,tempPath+"/data00"+i+".jpg");
			}
			else if(i < 1000) {
				doc.extractJpeg(i,tempPath+"/data0"+i+".jpg");
			}
			else {
				doc.extractJpeg(i,tempPath+"/data"+i+".jpg");
			}
		}
	}
	
	/**
	 * Writes a resized copy at the same path getJpegPathAt builds and returns that path.
	 */
	public String getJpegAt(int idx, int width, int height) throws IOException {
		String ret;
		if(idx < 10) {
			ret = tempPath+"/data000"+idx+".jpg";
		}
		else if(idx < 100) {
			ret = tempPath+"/data00"+idx+".jpg";
		}
		else if(idx < 1000) {
			ret = tempPath+"/data0"+idx+".jpg";
		}
		else { 
			ret = tempPath+"/data"+idx+".jpg";
		}
		doc.extractResizeJpeg(idx,ret, width, height);
		return ret;
	}
	
	/**
	 * Extracts just this thumbnail, then rebuilds the name getThumbPathAt would return.
	 */
	public String getThumbAt(int idx) throws IOException {
		getRangeThumb(idx, idx+1);
		
		String ret;
		if(idx < 10) {
			ret = thumbPath+"/thumb000"+idx+".jpg";
		}
		else if(idx < 100) {
			ret = thumbPath+"/thumb00"+idx+".jpg";
		}
		else if(idx < 1000) {
			ret = thumbPath+"/thumb0"+idx+".jpg";
		}
		else { 
			ret = thumbPath+"/thumb"+idx+".jpg";
		}
		return ret;
	}

	public void getAllJpegImage() throws IOException {
		getRangeJpegImage(0, getEntryNum());
	}
	public int getEntryNum() {
		return doc.header.numberOfEntries;
	}
	
	public String getFileName() throws UnsupportedEncodingException {
		return doc.header.fileName;
	}
	public String getJpegPathAt(int idx) throws IOException {
		String ret;
		if(idx < 10) {
			ret = tempPath+"/data000"+idx+".jpg";
		}
		else if(idx < 100) {
			ret = tempPath+"/data00"+idx+".jpg";
		}
		else if(idx < 1000) {
			ret = tempPath+"/data0"+idx+".jpg";
		}
		else { 
			ret = tempPath+"/data"+idx+".jpg";
		}
		return ret;
	}
	public String getThumbPathAt(int idx) throws IOException {
		String ret;
		if(idx < 10) {
			ret = thumbPath+"/thumb000"+idx+".jpg";
		}
		else if(idx < 100) {
			ret = thumbPath+"/thumb00"+idx+".jpg";
		}
		else if(idx < 1000) {
			ret = thumbPath+"/thumb0"+idx+".jpg";
		}
		else { 
			ret = thumbPath+"/thumb"+idx+".jpg";
		}
		return ret;
	}
}
