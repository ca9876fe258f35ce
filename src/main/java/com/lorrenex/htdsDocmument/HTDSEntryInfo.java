/*
 * Reads one 64-byte entry record, made of fifteen little-endian ints and a four-byte thumbnail
 * type tag, in declaration order.
 */
package com.lorrenex.htdsDocmument;

import java.io.IOException;
import java.io.RandomAccessFile;

public class HTDSEntryInfo extends HTDElement{
	public HTDSEntryInfo(RandomAccessFile file) throws IOException {
		super(file);
	}

	public int entryIndex;
	/**
	 * These are the absolute offset and byte length that HTDSDocument.extractThumb seeks to and
	 * copies.
	 */
	public int thumbImageStartPosition;
	public int thumbImageDataLength;
	public int thumbImageWidth ;
	public int thumbImageHeight;
	public char[] thumbImageType ;
	public int Reserved0;
	public int ImageStartPosition;
	public int ImageDataSize;
	public int ImageWidth;
	public int ImageHeight;
	public int ImageType;
	public int Reserved1 ;
	public int descriptionLength;
	public int descriptionCharCode;
	public int Reserved3;

	{
		entryIndex = getNextInt();
		thumbImageStartPosition = getNextInt();
		thumbImageDataLength =  getNextInt();
		thumbImageWidth = getNextInt();
		thumbImageHeight =  getNextInt();
		thumbImageType = getNextCharArray(4);
		Reserved0 = getNextInt();
		ImageStartPosition = getNextInt();
		ImageDataSize = getNextInt();
		ImageWidth = getNextInt();
		ImageHeight = getNextInt();
		ImageType = getNextInt();
		Reserved1 = getNextInt();
		descriptionLength = getNextInt();
		descriptionCharCode = getNextInt();
		Reserved3 = getNextInt();
	}
}
