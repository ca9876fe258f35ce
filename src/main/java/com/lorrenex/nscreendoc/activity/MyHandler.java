/*
 * Base class for the app's UI message handlers. It fixes the integer codes carried in Message.what
 * and leaves handleMessage abstract, so each subclass chooses which codes to handle. The codes run
 * from 1 to 25 and no value is used twice; a new code must avoid all of them, including the
 * protected HANDLE_SCREEN_OFF (20).
 */
package com.lorrenex.nscreendoc.activity;

import android.os.Handler;
import android.os.Message;

public abstract class MyHandler extends Handler {
	public static final int HANDLE_NO_NETWORK = 18;
	public static final int HANDLE_VOLUME = 1;
	public static final int HANDLE_MUTE = 2;
	public static final int HANDLE_STATE = 3;
	public static final int HANDLE_POSITION = 4;
	public static final int HANDLE_DATA_SET_CHANGED = 5;
	public static final int HANDLE_TIMEOUT = 6;
	public static final int HANDLE_PROGRESS_DIALOG_CANCEL = 7;
	public static final int HANDLE_UI_PLAY = 8;
	public static final int HANDLE_UI_PAUSE = 9;
	public static final int HANDLE_UI_STOP = 10;
	public static final int HANDLE_ADD_DEVICE_LIST = 11;
	public static final int HANDLE_SEEK = 12;
	public static final int HANDLE_TOAST_MESSAGE = 13;
	public static final int HANDLE_GET_MEDIA_INFO = 14;
	public static final int HANDLE_STATE_CHANGED = 15;
	public static final int HANDLE_VOLUME_CHANGED = 16;
	public static final int HANDLE_MUTE_CHANGED = 17;
	public static final int HANDLE_PLAY_TIMEOUT_OCCURED = 19;
	public static final int HANDLE_SEND_TRANSPORTINFO = 21;
	public static final int HANDLE_GET_MEDIA_INFO_REQUEST = 23;
	public static final int HANDLE_RESTORE_UI = 24;
	public static final int HANDLE_NO_WIFI = 25;
	
	public static final int HANDLE_CHECK_DMR_OUT = 22;
	
	protected static final int HANDLE_SCREEN_OFF = 20;

	/**
	 * Redeclaring it abstract makes every subclass write its own dispatch.
	 */
	@Override
	public abstract void handleMessage(Message msg);
}
