/*
 * Decides which entries a local listing shows. Hidden and unreadable entries are always rejected.
 * With media filtering off, everything else passes. With it on, directories pass, and a file needs
 * a non-zero size and an extension that is in the preference's media list. The extension is
 * compared lower-cased, so "clip.MKV" is tested as "mkv".
 */
package com.ht.dmc.devices;

import com.lorrenex.nscreendoc.activity.nScreenApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

public class LocalFileFilter implements FileFilter, Serializable {
	private static final long serialVersionUID = 6988742021279149790L;

	@Override
	public boolean accept(File pathname) {
		String filename = pathname.getName();
		boolean accept = false;
		
		if(filename == null || filename.equals(""))	{
			accept = false;
		}
		else {
			if(filename.charAt(0)  == '.')	{
				accept = false;
			} 
			else if(pathname.canRead() == false) {
					accept = false;
			}
			else if(nScreenApplication.getPreference().filterMediaFiles() == false)	{
				accept = true;
			}
			else if(pathname.isDirectory() == true) {
				accept = true;
			}
			else if(pathname.length() == 0)	{
				accept = false;
			}
			else if(filename.lastIndexOf(".") <= 0)	{
				accept = false;
			}
			else	{
				filename = filename.substring(filename.lastIndexOf(".") + 1);
				if(filename == null || filename.equals(""))	{
					accept = false;
				}
				else	{
					filename = filename.toLowerCase();
					accept = nScreenApplication.getPreference().extensionIsMedia(filename);
				}
			}
		}
		
		return accept;
	}
}
