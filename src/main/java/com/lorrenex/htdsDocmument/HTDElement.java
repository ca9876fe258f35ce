/*
 * Reads little-endian ints, byte strings and UTF-16 text from the current position of a shared
 * RandomAccessFile, and each call moves the pointer past the bytes it consumes. Subclasses call
 * these getters from instance initializers, so the order of the calls defines the record layout.
 */
package com.lorrenex.htdsDocmument;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HTDElement {
	RandomAccessFile file;
	public HTDElement(RandomAccessFile file) {
		this.file = file;
	}
	private int byteArrayToInteger(byte[] byteArray) {
		ByteBuffer buff = ByteBuffer.wrap(byteArray);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		return buff.getInt();
	}

	public static int toInt(byte[] bytes) {
	    int ret = 0;
	    for (int i=0; i<4; i++) {
	        ret <<= 8;
	        ret |= (int)bytes[i] & 0xFF;
	    }
	    return ret;
	}
	
	public byte[] getNextByteArray(int size) throws IOException {
		return ReadBuffer(size);
	}
	
	/**
	 * size counts bytes, and each pair becomes one little-endian UTF-16 unit, so 41 00 42 00 gives
	 * "AB"; an odd last byte is dropped.
	 */
	public String getNextCharArrayUnicode(int size) throws IOException {
		return intArrayToString(byteArrayToIntArray(ReadBuffer(size)));
	}

	private String intArrayToString(int[] converted) {
		char[] x = new char[converted.length];
		for(int i = 0; i < x.length; i++) {
		    x[i] = (char) converted[i];
		}
		return new String(x);
	}

	private int[] byteArrayToIntArray(byte[] bytes) {
		int[] ret = new int[bytes.length/2];
		int retIdx = 0;
		byte[] temp = new byte[2];
		for(int i = 0; i < bytes.length; i++) {
			if((i % 2) == 0) {
				temp[1] = bytes[i];
			}
			else {
				temp[0] = bytes[i];
				ret[retIdx++] = byteArrayToInt(temp);
			}
		}
		return ret;
	}
	
	/**
	 * Pads on the left to four bytes with zeros and reads big-endian; the bytes go in unmasked,
	 * but the zero padding keeps the result positive, so FF FF gives 65535.
	 */
	private static int byteArrayToInt(byte[] bytes) {
        byte[] newBytes = new byte[4];
        for(int i=0; i<4; i++) {
        	if(bytes.length+i < 4)
        		newBytes[i] = 0x00;
        	else
        		newBytes[i] = bytes[bytes.length+i-4];
        }
        ByteBuffer buff = ByteBuffer.wrap(newBytes);
		buff.order(ByteOrder.BIG_ENDIAN);
		return buff.getInt();
    }
	  
	public char[] getNextCharArray(int size) throws IOException {
		return new String(ReadBuffer(size)).toCharArray();
	}
	
	public int getNextInt() throws IOException {
		return byteArrayToInteger(ReadBuffer(4));
	}
	
	/**
	 * Rejects a negative size, or one larger than the bytes left after the pointer, before
	 * allocating.
	 */
	private byte[] ReadBuffer(int size) throws IOException {
		if (size < 0 || size > file.length() - file.getFilePointer())
			throw new IOException("Invalid element length: " + size);
		byte[] ret = new byte[size];
		file.read(ret);
		return ret;
	}
}
