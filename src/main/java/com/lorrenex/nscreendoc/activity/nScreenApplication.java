/*
 * Application object holding process-wide state. It keeps the renderer and server lists and
 * reports each change as a message to the MyHandler given through setHandler. A Controller
 * subclass starts or stops UPnP discovery as Wi-Fi connects and disconnects. The static Wi-Fi
 * address, preference and temp-folder getters read values set in onCreate, so onCreate must have
 * run first. The class also owns a full wake lock, the mirroring settings and helpers that convert
 * between "h:mm:ss" text and seconds.
 */
package com.lorrenex.nscreendoc.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.ht.dmc.devices.ListItem;
import com.ht.dmc.devices.LocalFile;
import com.ht.dmc.devices.RendererDevice;
import com.ht.dmc.devices.ServerDevice;
import com.ht.dmc.services.Controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class nScreenApplication extends Application {
	private static final String LOG_TAG = "HT_DMC";
	
	private static DmcPreference preference;
	private static String tempFolder;
	
	/**
	 * While this is false, addDMS keeps only LocalFile entries and drops remote servers.
	 */
	private final boolean TEMP_SHOW_REMOTE_DMS = false;

	private Controller controller;
	private ArrayList<ListItem> listDMR;
	private ArrayList<ListItem> listDMS;
	private MyHandler updateHandler;
	
	private WifiBroadcastReceiver receiverWifi = new WifiBroadcastReceiver();
	
	private PowerManager.WakeLock wakelock;
	private boolean first;
	private boolean exit;
	private static Application instance;

	public void onCreate() {
		super.onCreate();
		instance = this;
		listDMR = new ArrayList<ListItem>();
		listDMS = new ArrayList<ListItem>();
		
		PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
		wakelock = power.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
		
		this.registerReceiver(receiverWifi, receiverWifi.getIntentFilter());
		
		// HANDLE_SCREEN_OFF is posted on screen off. Nothing is sent while no handler has been set.
		powerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
			
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					
					if(updateHandler != null) {
						updateHandler.sendEmptyMessage(MyHandler.HANDLE_SCREEN_OFF);
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(powerReceiver, intentFilter);
		
		// A repeat startUpnp with the same IP is ignored. Otherwise the restart runs on a new
		// thread so the caller is not blocked: startUpnp takes no lock, since only the main thread
		// calls it. The restart stops a running stack and empties both lists before starting on
		// the new address.
		controller = new Controller(this) {
			// Whether a stack is running, so a restart stops it first.
			private boolean started = false;
			
			// Address of the last start request; stopUpnp clears it so the same address can start
			// again.
			private String mIp;
			
			public void startUpnp(final String ip) {
				if(mIp != null && mIp.equals(ip)) {
					return;
				}
				mIp = ip;
				
				new Thread() {
					public void run() {
						restartUpnp(ip);
					}
				}.start();
			}
			
			// Synchronized so restarts from quick address changes, and stopUpnp, run one at a time
			// instead of interleaving their stop, clear and start steps.
			private synchronized void restartUpnp(String ip) {
				// The base stopUpnp, since the override would clear mIp, and a repeat of this
				// address would then restart the stack again.
				if(started) {
					super.stopUpnp();
				}
				nScreenApplication.this.clearDeviceLists();
				_startUpnp(ip);
				started = true;
			}
			
			private void _startUpnp(String ip) {
				super.startUpnp(ip);
			}
			
			public synchronized void stopUpnp() {
				nScreenApplication.this.clearDeviceLists();
				started = false;
				super.stopUpnp();
				mIp = null;
			}
		};
		
		preference = new DmcPreference(this);
		// The folder name starts with a dot, which LocalFileFilter treats as hidden, so the folder
		// never appears in local listings.
		tempFolder = Environment.getExternalStorageDirectory().toString() + "/.nScreenDoc"; 
		
	}

	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(receiverWifi);
		controller.stopUpnp();
	}

	class WifiBroadcastReceiver extends BroadcastReceiver {
		
	    public IntentFilter getIntentFilter() {
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			return ifilter;
	    }
	    
	    public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo ni_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    	
		    	// Every connectivity change passes on the latest IP before the Wi-Fi state is
		    	// examined.
		    	controller.updateLatestIP(getWifiIpAddress());
		    		
		    	if (ni_wifi.getState() == NetworkInfo.State.CONNECTED) {
		    		Toast.makeText(nScreenApplication.this, "WiFi connected", Toast.LENGTH_SHORT).show();
		    		startUpnp();
		    	}
		    	else if (ni_wifi.getState() == NetworkInfo.State.DISCONNECTED) {
		    		Toast.makeText(nScreenApplication.this, "WiFi disconnected", Toast.LENGTH_SHORT).show();
		    		stopUpnp();
		    		if(updateHandler != null) updateHandler.sendEmptyMessage(MyHandler.HANDLE_NO_WIFI);
		    	}
		    	else if (ni_wifi.getState() == NetworkInfo.State.CONNECTING) {
		    		// clear all dmr, dms variables
		    		clearDeviceLists();
		    	}
			}
	    }
	}
	
	public static String getWifiIpAddress() {
		String result = null;
		
		WifiManager wifiManager = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				int ipAddress = wifiInfo.getIpAddress();
				if(ipAddress == 0) {
					result = "127.0.0.1";
				} else {
					StringBuffer address = new StringBuffer();
					address.append(ipAddress & 0xFF).append(".").append((ipAddress >> 8) & 0xFF).append(".").append((ipAddress >> 16) & 0xFF).append(".").append((ipAddress >> 24) & 0xFF);	
					result = address.toString();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads up to three colon-separated fields, with the last one as seconds, so "1:02:03.5" gives
	 * 3723 and "05:30" gives 330. Null, empty text, more than three fields or any non-number gives
	 * 0.
	 */
	public static int parseTime(String timeString) {
		if(timeString!=null) {
			try {
				// the time may carry a fractional part, e.g. 0:30:05.333
				if(timeString.indexOf(".")>0) {
					timeString = timeString.substring(0, timeString.indexOf("."));
				}
				
				String[] timeArray = timeString.split(":");
				if(timeArray.length==0 || timeArray.length>3) {
					return 0;
				}
				int time = 0;
				for(int i=0; i<timeArray.length; i++) {
					time *= 60;
					time += Integer.parseInt(timeArray[i]);
				}
				return time;
			} catch(Exception e) {
			}
		}
		return 0;
	}
	
	/**
	 * Minutes and seconds are always two digits, and hours are padded only from 1 to 9, so 3723
	 * gives "01:02:03" and 65 gives "0:01:05".
	 */
	public static String toTime(int time) {
		StringBuffer sb = new StringBuffer();
		
		int temp = time / 3600;
		if(temp > 0 && temp < 10) {
			sb.append("0");
		}
		sb.append(temp);
		sb.append(":");
		time = time % 3600;
		
		temp = time / 60;
		if(temp >= 0 && temp < 10) {
			sb.append("0");
		}
		sb.append(temp);
		sb.append(":");
		time = time % 60;
		
		temp = time;
		if(temp >= 0 && temp < 10) {
			sb.append("0");
		}
		sb.append(temp);
		
		return sb.toString();
	}
	
	public void setExit(boolean exit) {
		this.exit = exit;
	}
	
	public boolean getExit() {
		return exit;
	}

	/**
	 * Android wake locks count acquires by default, so each acquireWakeLock needs a matching
	 * releaseWakeLock.
	 */
	public void acquireWakeLock() {
		if(wakelock != null) wakelock.acquire();
	}

	public void releaseWakeLock() {
		if(wakelock != null) wakelock.release();
	}

	/**
	 * Returns the flag and clears it, so a true value reaches one caller only.
	 */
	public boolean isFirst() {
		boolean first = false;
		
		if(this.first)	{
			first = true;
			this.first = false;
		}
		
		return first;
	}
	
	private void notifyDataSetChanged() {
		if(updateHandler != null) updateHandler.sendMessage(updateHandler.obtainMessage(MyHandler.HANDLE_DATA_SET_CHANGED));
	}

	/**
	 * Replaces any entry with the same udn by the new one, appended at the end, so each renderer
	 * appears once. Every listed entry and the argument must be RendererDevice instances, and the
	 * listed udns must be non-null.
	 */
	public void addDMR(ListItem device) {
		
		ListItem temp = null;
		for(ListItem tempDevice : listDMR) {
			RendererDevice dmr = (RendererDevice)tempDevice;
			if(dmr.getUdn().equals(((RendererDevice)device).getUdn())) {
				temp = dmr;
				break;
			}
		}
		if(temp != null) {
				listDMR.remove(temp);
		}
		
		listDMR.add(device);
		notifyDataSetChanged();
	}

	public void addDMS(ListItem device) {
		/* temporary code to disable remote dms */
		if(device instanceof LocalFile) listDMS.add(device);
		else {
			if(this.TEMP_SHOW_REMOTE_DMS) {
				listDMS.add(device);
				notifyDataSetChanged();
			}
			else return;
		}		

		notifyDataSetChanged();
		
		// local file is always on the top of device list
		Collections.sort(listDMS, new Comparator<ListItem>() {
			// Collections.sort is stable, so apart from LocalFile entries moving ahead of
			// ServerDevice entries, insertion order is kept.
			public int compare(ListItem object1, ListItem object2) {
				if(object1 instanceof LocalFile && object2 instanceof ServerDevice) return -1;
				else if(object2 instanceof LocalFile && object1 instanceof ServerDevice) return 1;
				else return 0;
			}
		});
	}

	/**
	 * List.remove uses equals, which compares udn for the device classes, so any instance with a
	 * matching udn removes the listed one.
	 */
	public void removeDMR(ListItem device) {
		listDMR.remove(device);
		notifyDataSetChanged();
	}

	public void removeDMS(ListItem device) {
		listDMS.remove(device);
		notifyDataSetChanged();
	}
	
	BroadcastReceiver powerReceiver = null;
	public String curRendererUdn = null;

	/**
	 * Only TransportState changes from the renderer in curRendererUdn are forwarded, as
	 * HANDLE_STATE_CHANGED carrying the new value.
	 */
	public void updateState(String key, String newValue, String udn) {
		if(curRendererUdn != null && curRendererUdn.equals(udn) && key.contains("TransportState")) {
			Log.e("STATE", newValue);
			if(updateHandler != null) 
				updateHandler.sendMessage(updateHandler.obtainMessage(MyHandler.HANDLE_STATE_CHANGED, newValue));
			else
				Log.e("STATE", "updatehandler null");
		}
	}

	/**
	 * Empties both lists first, so devices the controller finds again are added to empty lists.
	 */
	public void refresh() {
		clearDeviceLists();
		controller.refreshDevices();
	}

	/**
	 * Returns the live list itself, so changes made by callers and by the add and remove methods
	 * are seen on both sides.
	 */
	public ArrayList<ListItem> getListDMR() {
		return listDMR;
	}

	public ArrayList<ListItem> getListDMS() {
		return listDMS;
	}

	public static DmcPreference getPreference() {
		return preference;
	}

	public void setHandler(MyHandler updateHandler) {
		this.updateHandler = updateHandler;
	}

	public void clearDeviceLists() {
		if(listDMR != null) listDMR.clear();
		if(listDMS != null) listDMS.clear();
		notifyDataSetChanged();
	}

	/**
	 * Passes the current Wi-Fi address; the controller ignores a repeat of the address it last
	 * started with.
	 */
	public void startUpnp() {
		String wifiadd = getWifiIpAddress();
		controller.startUpnp(wifiadd);
	}

	public void stopUpnp() {
		controller.stopUpnp();
	}

	/**
	 * Defaults to 1024 by 768 until setMirroringResolution is called, which applies no range
	 * check.
	 */
	private int mirroringWidth = 1024;
	private int mirroringHeight = 768;
	
	public void setMirroringResolution(int width, int height) {
		this.mirroringWidth = width;
		this.mirroringHeight = height;
	}
	
	public int getMirroringWidth() {
		return mirroringWidth;
	}
	
	public int getMirroringHeight() {
		return mirroringHeight;
	}
	
	private int mirroringQuality = 95;
	
	/**
	 * Clamps into 0 to 100, so 120 is stored as 100 and -5 as 0; the default is 95.
	 */
	public void setMirroringQuality(int quality) {
		if(quality < 0) mirroringQuality = 0;
		else if(quality > 100) mirroringQuality = 100;
		else mirroringQuality = quality;
	}
	
	public int getMirroringQuality() {
		return mirroringQuality;
	}

	public static String getTempFolder() {
		return tempFolder;
	}	
}
