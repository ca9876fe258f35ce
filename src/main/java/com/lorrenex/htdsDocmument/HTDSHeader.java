/*
 * Reads the variable-length header: a fixed 56-byte block through the name char code, then a
 * UTF-16LE name, a description length, code and text, then 16 reserved bytes. Several values are
 * printed to standard output.
 */
package com.lorrenex.htdsDocmument;

import java.io.IOException;
import java.io.RandomAccessFile;

public class HTDSHeader extends HTDElement{
	/**
	 * This default is overwritten by the four bytes read in the initializer.
	 */
	public char[] FCC = {'J','P','E','G'};
	public int MajorVersion;
	public int MinorVersion;
	public int totalBytes;
	public int CRC;
	public int numberOfEntries;
	public int NameLength;
	public int NameCharCode;
	/**
	 * Must stay declared above the initializer block, because its length sets how many reserved
	 * ints are skipped; if it were declared later, it would still be null when the block runs.
	 */
	public int[] Reserved1 = new int[5];
	public String fileName;
	public int DescriptionLength;
	public int DescriptionCharCode;
	public String Description;
	public int[] Reserved2 = new int[4];
	
	{
		header = getNextCharArray(4);
		MajorVersion = getNextInt();
		System.out.println("MajorVersion " + MajorVersion);
		MinorVersion = getNextInt();
		System.out.println("MinorVersion " + MinorVersion);
		totalBytes = getNextInt(); 
		System.out.println("totalBytes " + totalBytes);
		CRC = getNextInt(); 
		FCC = getNextCharArray(4);
		numberOfEntries = getNextInt();
		System.out.println("numberOfEntries " + numberOfEntries);
		
		for(int i:Reserved1) {
			getNextInt();
		}
		
		NameLength = getNextInt();
		NameCharCode = getNextInt();
		
		fileName = getNextCharArrayUnicode(NameLength);
		System.out.println(fileName);
		DescriptionLength = getNextInt();
		DescriptionCharCode = getNextInt();
		
		Description = getNextCharArrayUnicode(DescriptionLength);
		System.out.println(Description);
		
		for(int i:Reserved2) {
			getNextInt();
		}
	}
	
	public char[] header;
	public HTDSHeader(RandomAccessFile file) throws IOException {
		super(file);
	}
}
