/*
 * Loads the htdmc native library and holds the request/answer bookkeeping that AVTransport and
 * ContentDirectory build on, plus device discovery callbacks forwarded to nScreenApplication. Each
 * event ID indexes per-instance arrays: events holds the owner of the pending request, result and
 * interrupted its outcome. insertEvent must come before the native request and
 * waitEventForResponse after it, while removeEvent, from the answer callback or after a timeout,
 * frees the slot and wakes the waiter. Discovered devices are kept only when their model number
 * passes the SEARCH_ALLOWANCE filter.
 */
package com.ht.dmc.services;

import android.util.Log;

import com.lorrenex.nscreendoc.activity.nScreenApplication;
import com.ht.dmc.devices.ListItem;
import com.ht.dmc.devices.RendererDevice;
import com.ht.dmc.devices.ServerDevice;

import java.util.ArrayList;
import java.util.Hashtable;

public class Controller {
	protected static final String LOG_TAG = "event";
	
	private static final boolean SEARCH_DELUX = true;
	private static final boolean SEARCH_OFFICE = true;
	private static final boolean SEARCH_TENA = true;

	private static final String MODEL_NUMBER_DELUX = "ht_n002";
	private static final String MODEL_NUMBER_OFFICE = "of_a001";
	private static final String MODEL_NUMBER_TENA = "tena_n001";

	/**
	 * Milliseconds waitEventForResponse blocks for an answer.
	 */
	protected static final int TIMEOUT = 30000;

	private nScreenApplication app;
	/**
	 * Model numbers accepted by FilterByModelNumber, each mapped to whether devices of that model
	 * are kept.
	 */
	private static Hashtable<String, Boolean> SEARCH_ALLOWANCE = new Hashtable<String, Boolean>();

	static {
		SEARCH_ALLOWANCE.put(MODEL_NUMBER_DELUX, SEARCH_DELUX);
		SEARCH_ALLOWANCE.put(MODEL_NUMBER_OFFICE, SEARCH_OFFICE);
		SEARCH_ALLOWANCE.put(MODEL_NUMBER_TENA, SEARCH_TENA);
		 
		System.loadLibrary("htdmc");
	}

	public static native void newNativeThread(int f, int arg);

	public static native int getPortNumber();

	protected Thread thread = new Thread();

	public native void updateLatestIP(String ipAddress);

	public native void startUpnp(String ipAddress);

	public native void stopUpnp();

	public native String upnpGetServerIpAddress();

	public native void refreshDevices();

	public native void getDeviceList(ArrayList<ListItem> al);

	/**
	 * Sized by MAX, which static initialization has already counted up to 23 before any instance
	 * exists, so every EVENT_ constant is a valid index.
	 */
	protected Controller[] events = new Controller[MAX];

	protected Object[] keys = new Object[MAX];

	protected int[] result = new int[MAX];

	protected boolean[] interrupted = new boolean[MAX];

	/**
	 * Incremented once per EVENT_ constant, so the constants run from 0 to 22 in declaration order
	 * and MAX ends at 23.
	 */
	private static int MAX = 0;

	protected static final int EVENT_GET_CURRENT_TRANSPORT_ACTIONS = MAX++;

	protected static final int EVENT_GET_DEVICE_CAPABILITIES = MAX++;

	protected static final int EVENT_GET_MEDIA_INFO = MAX++;

	protected static final int EVENT_GET_POSITION_INFO = MAX++;

	protected static final int EVENT_GET_TRANSPORT_INFO = MAX++;

	protected static final int EVENT_GET_TRANSPORT_SETTINGS = MAX++;

	protected static final int EVENT_NEXT = MAX++;

	protected static final int EVENT_PREVIOUS = MAX++;

	protected static final int EVENT_SEEK = MAX++;

	protected static final int EVENT_SET_PLAY_MODE = MAX++;

	protected static final int EVENT_SET_AVTRANSPORT_URI = MAX++;

	protected static final int EVENT_STOP =  MAX++;

	protected static final int EVENT_PLAY = MAX++;

	protected static final int EVENT_PAUSE = MAX++;

	protected static final int EVENT_AVTRANSPORT = MAX++;

	protected static final int EVENT_LIST_PRESETS = MAX++;

	protected static final int EVENT_SELECT_PRESET = MAX++;

	protected static final int EVENT_SET_MUTE = MAX++;

	protected static final int EVENT_GET_DEVICE_LIST = MAX++;

	protected static final int EVENT_GET_VOLUME = MAX++;

	protected static final int EVENT_SET_VOLUME = MAX++;

	protected static final int EVENT_GET_MUTE = MAX++;

	protected static final int EVENT_BROWSE =  MAX++;

	protected Controller() {
		super();
		this.initKeys();
	}

	public Controller(nScreenApplication app) {
		this.app = app;
		this.initKeys();
	}

	public void initKeys() {
		for(int i = 0; i < this.keys.length; i++) {
			this.keys[i] = new Object();
		}
	}

	public void insertEvent(int event) {
		// Sleep-polls every 10 ms until no other request for the same event on this instance is
		// pending, which makes requests for one event run one at a time.
		while (true) {
			synchronized (events) {
				if (this.events[event] == null) {
					this.events[event] = this;
					// Reset when the slot is claimed, before the request goes out, so an answer
					// that arrives before waitEventForResponse is kept.
					this.interrupted[event] = false;
					this.result[event] = -1;
					break;
				}
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void removeEvent(int event) {
		Log.d(LOG_TAG,"removeEvent " + event);

		synchronized(events) {
			if (this.events[event] == null) {
				Log.d(LOG_TAG,"event is null");
			} else {
				// marks the waiting request as answered
				this.events[event].interrupted[event] = true;
				// notifyAll needs the owner's monitor, which is the one waitEventForResponse waits
				// on.
				synchronized (this.events[event]) {
					this.events[event].notifyAll();
				}
				this.events[event] = null;
			}
		}
	}

	protected void waitEventForResponse(int event) {
		// insertEvent cleared the flag, so a set flag is this request's answer, which may already
		// have come. The wait ends on notify, on TIMEOUT or on interruption.
		long start = System.currentTimeMillis();
		try {
			// The flag is checked under the monitor that notifyAll needs, so an answer is either
			// seen here or wakes the wait once it has started.
			synchronized (this) {
				if (!this.interrupted[event]) {
					wait(TIMEOUT);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void onDeviceAdded(int type, String IpAddress, String UDN, String FriendlyName, String ModelNumber) {
		// Type 0 is added as a server and type 1 as a renderer; any other type is dropped.
		if(UDN != null && !UDN.equals("") && this.FilterByModelNumber(ModelNumber)) {
			if(type == 0) {
				this.app.addDMS(new ServerDevice(UDN, IpAddress, FriendlyName));
			} else if(type == 1) {
				this.app.addDMR(new RendererDevice(UDN, IpAddress, FriendlyName, ModelNumber));
			}
		}
	}

	public void onDeviceRemoved(int type, String UDN) {
		if(UDN != null && !UDN.equals("")) {
			// Every type other than 0 is removed as a renderer, built from the UDN alone.
			if(type == 0) {
				this.app.removeDMS(new ServerDevice(UDN, null, null));
			} else {
				this.app.removeDMR(new RendererDevice(UDN, null, null, null));
			}
		}
	}

	public void onStateUpdate(String an, String value, String UDN) {
		if(UDN != null && !UDN.equals("")) {
			this.app.updateState(an, value, UDN);
		}
	}

	public static void refresh(ListItem device) {
	}
	
	public void getDeviceList() {
		ArrayList<ListItem> al = new ArrayList<ListItem>();
		this.getDeviceList(al);
	}

	public static  void newThread(final int f,final int arg) {
		// Runs the native entry point on a new thread so that the caller does not block.
		new Thread() {
			public void run() {
				newNativeThread(f, arg);
			}
		}.start();
	}

	private boolean FilterByModelNumber(String ModelNumber) {
		// The model follows an "M:" marker: for "X M:of_a001" the text after it is "of_a001",
		// which maps to true. Without the marker, or with an unlisted model, the device is
		// rejected.
		int i = ModelNumber.indexOf("M:");
		if(i >= 0) {
			String mn = ModelNumber.substring(i + "M:".length());
			if(SEARCH_ALLOWANCE.containsKey(mn)) {
				return SEARCH_ALLOWANCE.get(mn);
			}
		}
		return false;
	}
}
