/*
 * Parses an HTDS container and copies each entry's image or thumbnail out by byte offset. The
 * constructor reads the header, skips four bytes, then reads one entry record per declared entry,
 * in file order. The extract methods seek to absolute offsets, so they don't depend on where the
 * table left the pointer.
 */
package com.lorrenex.htdsDocmument;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class HTDSDocument {
	RandomAccessFile file;
	HTDSHeader header;
	public HTDSDocument(RandomAccessFile file) throws IOException {
		this.file = file;
		header = new HTDSHeader(file);
		file.skipBytes(4);
		// entryInfos is already non-null here, because field initializers run before the
		// constructor body even though its declaration comes below.
		for(int i = 0; i < header.numberOfEntries; i++) {
			entryInfos.add(new HTDSEntryInfo(file));
		}
	}
	List<HTDSEntryInfo> entryInfos = new ArrayList<HTDSEntryInfo>();
	
	public void extractJpeg(int idx, String output) throws IOException {
		extractData(entryInfos.get(idx).ImageStartPosition, entryInfos.get(idx).ImageDataSize, output);
	}
	
	public void extractThumb(int idx, String output) throws IOException {
		extractData(entryInfos.get(idx).thumbImageStartPosition, entryInfos.get(idx).thumbImageDataLength, output);
	}
	
	/**
	 * Copies in 256-byte blocks plus a remainder, e.g. 600 bytes is two blocks then 88. A negative
	 * length makes new byte[remain] throw, and that RuntimeException is rewrapped as an
	 * IOException.
	 */
	private void extractData(int startPos, int length, String fileName) throws IOException {
		int BUFFER_SIZE = 256;
		file.seek(startPos);
		int i = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		int blockNum = length / BUFFER_SIZE;
		int remain = length % BUFFER_SIZE;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			for(i = 0; i < blockNum; i++) {
				file.readFully(buffer);
				fos.write(buffer);
			}
			byte[] remainder = new byte[remain];
			file.readFully(remainder);
			fos.write(remainder);
		}
		catch (RuntimeException e) {
			throw new IOException("Invalid image data length: " + length, e);
		} 
		finally {
			if(fos != null)
				fos.close();
		}
	}
	
	public void extractResizeJpeg(int idx, String output, int width, int height) throws IOException {
		extractResizeData(entryInfos.get(idx).ImageStartPosition, entryInfos.get(idx).ImageDataSize, output, width, height);
	}
	
	/**
	 * The output file is opened before decoding, so it is created even when decoding fails or
	 * memory runs out; an OutOfMemoryError is printed and swallowed, and the method returns
	 * normally.
	 */
	private void extractResizeData(int startPos, int length, String fileName, int outWidth, int outHeight) throws IOException {
		file.seek(startPos);
		if (length < 0 || length > file.length() - file.getFilePointer())
			throw new IOException("Invalid image data length: " + length);
		byte[] buffer = new byte[length];
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			file.read(buffer);
		} catch (IOException e) {
			if (fos != null)
				fos.close();
			throw e;
		}
		try {
			Bitmap srcBmp = BitmapFactory.decodeByteArray( buffer, 0, length);
			if (srcBmp == null) {
				fos.close();
				throw new IOException("Image data can't be decoded");
			}
			int srcwidth = srcBmp.getWidth();
			int srcheight = srcBmp.getHeight();
			
			// resize
			int newwidth, newheight;
			// Compares aspect ratios by cross-multiplying, so the limiting side fits exactly and
			// the other scales in thousandths. For example, 4000x3000 into 800x800 takes the else
			// branch: scale 200, giving 800x600.
			if (outHeight * srcwidth < srcheight * outWidth) {
				newheight = outHeight;
				int scale = outHeight * 1000 / srcheight;
				newwidth = (srcwidth * scale / 1000);
			} else {
				newwidth = outWidth;
				int scale  = outWidth * 1000 / srcwidth;
				newheight = (srcheight * scale / 1000);
			}
			Bitmap dstBmp = Bitmap.createScaledBitmap(srcBmp, newwidth, newheight, true);
			srcBmp.recycle();
			dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			dstBmp.recycle();
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			fos.close();
			return;
		}
		fos.close();
	}
}
