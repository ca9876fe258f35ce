/*
 * Sends AV transport requests (play, stop, pause, seek, set URI, and position, state and media
 * queries) to the one renderer named by udn, and makes each asynchronous native request behave
 * like a blocking call. Every request method claims its event slot with insertEvent, fires the
 * native call, then waits in waitEventForResponse until the matching on* callback frees the slot
 * with removeEvent or TIMEOUT passes. The int it returns says only how that wait ended: 0 when
 * answered, 700 on timeout. The callbacks pass answer data on as messages to h. The public
 * overloads fill in instance 0, speed "1" and unit REL_TIME.
 */
package com.ht.dmc.services;

import android.util.Log;

import com.lorrenex.nscreendoc.activity.MyHandler;
import com.lorrenex.nscreendoc.activity.nScreenApplication;

import java.io.Serializable;

public class AVTransport extends Controller implements Serializable {

	private static final long serialVersionUID = -6870629458800767990L; 
	private static final int DEFAULT_INSTANCE_ID = 0;
	private static final String DEFAULT_SPEED = "1";
	private static final String DEFAULT_UNIT = "REL_TIME";

	/**
	 * Receives the messages the callbacks post, and the HANDLE_TIMEOUT posted when play, stop or
	 * next gets no answer in time.
	 */
	private MyHandler h;

	/**
	 * Device UDN sent as the Source argument of every native request.
	 */
	private String udn;

	public AVTransport(String udn, MyHandler h) {
		super();
		this.udn = udn;
		this.h = h;		
		initialize();
	}

	private void initialize() {
	}
	
	public int stop() {
		return stop(DEFAULT_INSTANCE_ID);
	}
	
	/**
	 * Speed "1" asks for normal-rate playback on instance 0.
	 */
	public int play() {
		return play(DEFAULT_INSTANCE_ID, DEFAULT_SPEED);
	}
	
	public int pause() {
		return pause(DEFAULT_INSTANCE_ID);
	}
	
	/**
	 * Sends an empty metadata string along with the URI.
	 */
	public int setAVTransportURI(String currentURI) {
		return setAVTransportURI(DEFAULT_INSTANCE_ID, currentURI, "");
	}
	
	public int setAVTransportURI(String currentURI, String currentMetaData) {
		return setAVTransportURI(DEFAULT_INSTANCE_ID, currentURI, currentMetaData);
	}

	/**
	 * The position itself arrives as a HANDLE_POSITION message from onGetPositionInfo; the int
	 * only tells whether that answer came within TIMEOUT.
	 */
	public int getPositionInfo() {
		return getPositionInfo(DEFAULT_INSTANCE_ID);
	}
	
	/**
	 * The transport state is delivered by onGetTransportInfo as HANDLE_STATE; the int only reports
	 * whether the answer came in time.
	 */
	public int getTransportInfo() {
		return getTransportInfo(DEFAULT_INSTANCE_ID);
	}

	/**
	 * progress is turned into a time string by nScreenApplication.toTime and sent as a REL_TIME
	 * target for instance 0.
	 */
	public int seek(int progress) {
		return seek(DEFAULT_INSTANCE_ID, DEFAULT_UNIT, nScreenApplication.toTime(progress));
	}

	private String getResultGetCurrentTransportActions() {
		return null;
	}

	/**
	 * @brief gets the current transport actions for this InstanceID.
	 */
	private int getCurrentTransportActions(int InstanceID) {
		// Worked trace of the pattern every request method here follows: insertEvent resets
		// interrupted and result for this event, the native call only sends the request, and the
		// wait ends early when onGetCurrentTransportActions calls removeEvent, which sets
		// interrupted for this event and notifies. So an answer within 30000 ms makes this return
		// 0, and silence makes it return 700.
		this.insertEvent(EVENT_GET_CURRENT_TRANSPORT_ACTIONS);
		getCurrentTransportActions(udn, InstanceID);
		this.waitEventForResponse(EVENT_GET_CURRENT_TRANSPORT_ACTIONS);
		
		// Set only by removeEvent, which the callback has already run, so the slot is free and
		// nothing is left to undo.
		if(this.interrupted[EVENT_GET_CURRENT_TRANSPORT_ACTIONS]) {
			return 0;
		}
		// Timeout path: the request frees its own slot, or every later insertEvent for this event
		// would keep sleep-polling.
		this.removeEvent(EVENT_GET_CURRENT_TRANSPORT_ACTIONS);

		return 700;
	}

	@SuppressWarnings("unused") 
	private void onGetCurrentTransportActions(int result, String actions) {
		// The reported actions are dropped; freeing the slot is what ends the waiting request.
		this.removeEvent(EVENT_GET_CURRENT_TRANSPORT_ACTIONS);
	}

	/**
	 * @brief gets the device capabilities for this InstanceID.
	 */
	private int getDeviceCapabilities(int InstanceID) {
		this.insertEvent(EVENT_GET_DEVICE_CAPABILITIES);
		getDeviceCapabilities(udn, InstanceID);
		this.waitEventForResponse(EVENT_GET_DEVICE_CAPABILITIES);
		
		if(this.interrupted[EVENT_GET_DEVICE_CAPABILITIES]) {
			return 0;
		}
		this.removeEvent(EVENT_GET_DEVICE_CAPABILITIES);

		return 700;
	}

	@SuppressWarnings("unused") 
	private void onGetDeviceCapabilities(int result, String playMedia, String recMedia, String recQualityModes) {
		this.removeEvent(EVENT_GET_DEVICE_CAPABILITIES);
	}
	
	
	/** 
	 * @brief Get information about the current media (URI, Meta-Data, ...)
	 */
	public int getMediaInfo(int InstanceID) {
		this.insertEvent(EVENT_GET_MEDIA_INFO);
		getMediaInfo(udn, InstanceID);
		this.waitEventForResponse(EVENT_GET_MEDIA_INFO);
		
		if(this.interrupted[EVENT_GET_MEDIA_INFO]) {
			return 0;
		}
		this.removeEvent(EVENT_GET_MEDIA_INFO);

		return 700;
	}

	@SuppressWarnings("unused")
	private void onGetMediaInfo(int result, int nrTracks, String mediaDuration, String currentURI, String currentURIMetaData, String nextURI, String nextURIMetaData, String playMedium, String recordMedium, String writeStatus) {	
		// Only a successful result posts HANDLE_GET_MEDIA_INFO with the current URI. Failures post
		// nothing.
		if(result == 0) {
			h.sendMessage(h.obtainMessage(MyHandler.HANDLE_GET_MEDIA_INFO,currentURI));
		}

		this.removeEvent(EVENT_GET_MEDIA_INFO);
	}
 
	private int getPositionInfo(int InstanceID) {
		this.insertEvent(EVENT_GET_POSITION_INFO);
		getPositionInfo(udn, InstanceID);
		this.waitEventForResponse(EVENT_GET_POSITION_INFO);
		
		if(this.interrupted[EVENT_GET_POSITION_INFO]) {
			return 0;
		}
		this.removeEvent(EVENT_GET_POSITION_INFO);

		return 700;
	}
 
	@SuppressWarnings("unused")
	private void onGetPositionInfo(int result,int Track,String TrackDuration,String TrackMetaData,String TrackURI,String RelTime,String AbsTime,int RelCount,int AbsCount) {
		// TrackDuration and RelTime are posted together as a two-element String array, in that
		// order.
		if(result == 0) {
			// h is not null-checked on success, unlike the failure branch, which posts
			// HANDLE_CHECK_DMR_OUT.
			h.sendMessage(h.obtainMessage(MyHandler.HANDLE_POSITION, new String[]{TrackDuration,RelTime}));
		} else {
			if(h != null) {
				h.sendEmptyMessage(MyHandler.HANDLE_CHECK_DMR_OUT);
			}
		}
		this.removeEvent(EVENT_GET_POSITION_INFO);
	}

	private int getTransportInfo(int InstanceID) {
		this.insertEvent(EVENT_GET_TRANSPORT_INFO);
		getTransportInfo(udn, InstanceID);
		this.waitEventForResponse(EVENT_GET_TRANSPORT_INFO);
		
		if(this.interrupted[EVENT_GET_TRANSPORT_INFO]) {
			return 0;
		}
		this.removeEvent(EVENT_GET_TRANSPORT_INFO);

		return 700;
	}

	@SuppressWarnings("unused")
	private void onGetTransportInfo(int result,String currentTransportState,String currentTransportStatus,String currentSpeed) {
		// Handler.dispatchMessage handles the message right away on this callback's thread rather
		// than queuing it, and the state is passed on whatever the result is.
		h.dispatchMessage(h.obtainMessage(MyHandler.HANDLE_STATE, currentTransportState));
		this.removeEvent(EVENT_GET_TRANSPORT_INFO);
	}
 
	/**
	 * @brief get the available transport settings (play modes) for this InstanceID.
	 */
	private int getTransportSettings(int InstanceID) {
		this.insertEvent(EVENT_GET_TRANSPORT_SETTINGS);
		getTransportSettings(udn, InstanceID);
		this.waitEventForResponse(EVENT_GET_TRANSPORT_SETTINGS);
		
		if(this.interrupted[EVENT_GET_TRANSPORT_SETTINGS]) {
			return 0;
		}
		this.removeEvent(EVENT_GET_TRANSPORT_SETTINGS);

		return 700;
	}

	@SuppressWarnings("unused")
	private void onGetTransportSettings(int result,String playMode,String recQualityMode) {
		this.removeEvent(EVENT_GET_TRANSPORT_SETTINGS);
	}

	/**
	 * @brief selects the next track for this InstanceID.
	 */
	private int next(int InstanceID) {
		this.insertEvent(EVENT_NEXT);
		next(udn, InstanceID);
		this.waitEventForResponse(EVENT_NEXT);
		
		if(this.interrupted[EVENT_NEXT]) {
			return 0;
		}
		this.removeEvent(EVENT_NEXT);
		// HANDLE_TIMEOUT is sent only on the timeout path, because an answered request has already
		// returned. play and stop behave the same way.
		h.sendMessage(h.obtainMessage(MyHandler.HANDLE_TIMEOUT));
		return 700;
	}
 
	@SuppressWarnings("unused")
	private void onNext(int result) {
		this.removeEvent(EVENT_NEXT);
	}
 
	/**
	 * @brief Pauses the current playing of the audio/video for InstanceID.
	 */
	private int pause(int InstanceID) {
		this.insertEvent(EVENT_PAUSE);
		pause(udn, InstanceID);
		this.waitEventForResponse(EVENT_PAUSE);
		
		if(this.interrupted[EVENT_PAUSE]) {
			return 0;
		}
		this.removeEvent(EVENT_PAUSE);

		return 700;
	}
 
	@SuppressWarnings("unused")
	private void onPause(int result) {
		this.removeEvent(EVENT_PAUSE);
	}


	private int play(int InstanceID, String Speed) {
		this.insertEvent(EVENT_PLAY);
		play(udn, InstanceID, Speed);
		this.waitEventForResponse(EVENT_PLAY);
		
		if(this.interrupted[EVENT_PLAY]) {
			return 0;
		}
		this.removeEvent(EVENT_PLAY);
		h.sendMessage(h.obtainMessage(MyHandler.HANDLE_TIMEOUT));
		return 700;
	}
	@SuppressWarnings("unused")
	private void onPlay(int result) {
		// Only a negative result posts HANDLE_CHECK_DMR_OUT, and only when h is set; a result of 0
		// or above posts nothing.
		if(result < 0 && h != null) {			
			h.sendEmptyMessage(MyHandler.HANDLE_CHECK_DMR_OUT);	
		}

		// Stored before the slot is freed; insertEvent sets it back to -1 when the next play
		// claims the slot.
		this.result[EVENT_PLAY] = result;
		this.removeEvent(EVENT_PLAY);
	}
 
	/** 
	 * @brief selects the previous track for this InstanceID.
	 */
	private int previous(int InstanceID) {
		this.insertEvent(EVENT_PREVIOUS);
		previous(udn, InstanceID);
		this.waitEventForResponse(EVENT_PREVIOUS);
		
		if(this.interrupted[EVENT_PREVIOUS]) {
			return 0;
		}
		this.removeEvent(EVENT_PREVIOUS);

		return 700;
	}
 
	@SuppressWarnings("unused")
	private void onPrevious(int result) {
		this.removeEvent(EVENT_PREVIOUS);
	}
 
	private int seek(int InstanceID,String Unit,String RelTime) {
		this.insertEvent(EVENT_SEEK);
		// The native return value is ignored; only the callback counts as an answer.
		seek(udn, InstanceID, Unit, RelTime); 
		this.waitEventForResponse(EVENT_SEEK);
		
		if(this.interrupted[EVENT_SEEK]) {
			return 0;
		}
		this.removeEvent(EVENT_SEEK);

		return 700;
	}
 
	@SuppressWarnings("unused")
	private void onSeek(int result) {
		this.removeEvent(EVENT_SEEK);
	}

	private int setAVTransportURI(int InstanceID, String CurrentURI, String CurrentURIMetaData) {
		this.insertEvent(EVENT_SET_AVTRANSPORT_URI);
		Log.d("RETREQ","Setavtransporturi CALLED ");
		// The native return is only logged; whether the URI was set shows up in the result passed
		// to onSetAVTransportURI.
		int reqRet = setAVTransportURI(udn, InstanceID, CurrentURI, CurrentURIMetaData);
		Log.d("RETREQ","native return of setavtransporturi ="+reqRet);
		this.waitEventForResponse(EVENT_SET_AVTRANSPORT_URI);
		
		if(this.interrupted[EVENT_SET_AVTRANSPORT_URI]) {
			return 0;
		}
		this.removeEvent(EVENT_SET_AVTRANSPORT_URI);

		return 700;
	}

	@SuppressWarnings("unused")
	private void onSetAVTransportURI(int result) {
		Log.d("event",EVENT_SET_AVTRANSPORT_URI+" arrived "+" result is ="+result);
		// As in onStop and onPlay, a negative result posts HANDLE_CHECK_DMR_OUT when h is set.
		if(result < 0 && h != null) {			
			h.sendEmptyMessage(MyHandler.HANDLE_CHECK_DMR_OUT);	
		}
		
		this.removeEvent(EVENT_SET_AVTRANSPORT_URI);
	}

	private int setPlayMode(int InstanceID,String NewPlayMode) {
		this.insertEvent(EVENT_SET_PLAY_MODE);
		setPlayMode(udn, InstanceID, NewPlayMode);
		this.waitEventForResponse(EVENT_SET_PLAY_MODE);
		
		if(this.interrupted[EVENT_SET_PLAY_MODE]) {
			return 0;
		}
		this.removeEvent(EVENT_SET_PLAY_MODE);

		return 700;
	}

	@SuppressWarnings("unused")
	private void onSetPlayMode(int result) {
		this.removeEvent(EVENT_SET_PLAY_MODE);
	}

	private int stop(int InstanceID) {
		this.insertEvent(EVENT_STOP);
		Log.d("RETREQ","STOP CALLED ");
		int retreq = stop(udn, InstanceID);
		Log.d("RETREQ","native returon of stop =>"+retreq);
		this.waitEventForResponse(EVENT_STOP);

		if(this.interrupted[EVENT_STOP]) {
			return 0;
		}
		this.removeEvent(EVENT_STOP);
		h.sendMessage(h.obtainMessage(MyHandler.HANDLE_TIMEOUT));
		return 700;
	}

	@SuppressWarnings("unused")
	private void onStop(int result) {
		Log.d("event",EVENT_STOP+" arrived "+"result is "+result);
		if(result < 0 && h != null) {			
			h.sendEmptyMessage(MyHandler.HANDLE_CHECK_DMR_OUT);	
		}
		this.removeEvent(EVENT_STOP);
	}

	/*native function*/
	private native int setAVTransportURI(String Source, int InstanceID,String CurrentURI
			,String CurrentURIMetaData);

	/**
	 * Each native sends one request to the device named by Source and returns without the answer,
	 * which comes later through the matching on* callback.
	 */
	private native int stop(String Source, int InstanceID);
	private native int play(String Source, int InstanceID, String speed);
	private native int pause(String Source, int InstanceID);
	private native int getPositionInfo(String Source, int InstanceID);
	private native int getTransportInfo(String Source, int InstanceID);
	private native int getMediaInfo(String Source, int InstanceID);
	private native void getCurrentTransportActions(String Source, int InstanceID);
	private native void getDeviceCapabilities(String Source, int InstanceID);
	private native void getTransportSettings(String Source, int InstanceID);
	private native void next(String Source, int InstanceID);
	private native void previous(String Source, int InstanceID);
	private native int seek(String Source, int InstanceID, String Unit, String Target);
	private native void setPlayMode(String Source, int InstanceID, String NewPlayMode);
}
