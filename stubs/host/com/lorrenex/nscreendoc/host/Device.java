/*
 * The device's part, which Android does for the app on a phone, done under Robolectric: storage
 * mounted in a folder named as on a phone, time passing on the main looper, Wi-Fi reported
 * connected on an address of this machine's loopback (not 127.0.0.1, which the splash takes as
 * "no Wi-Fi") or lost, and the CONNECTIVITY_ACTION broadcast that starts UPnP discovery. The start
 * command and the tests use it; it is no part of the app.
 */
package com.lorrenex.nscreendoc.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.time.Duration;

public final class Device {
	private Device() {
	}

	/**
	 * Robolectric's own external storage folder is named "external-cache", which the document
	 * crawler skips as a cache folder, so the storage gets a folder named as on a phone.
	 */
	public static File mountStorage() throws IOException {
		File sdcard = new File(Files.createTempDirectory("nscreendoc").toFile(), "sdcard");
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The main looper's clock moves on by that much and what is due runs, as time passing on a
	 * phone. A gallery fling posts itself again at the same time until its scroll ends, so the
	 * tasks run one by one, boundedly, as frames would.
	 */
	public static void serveMainLooper(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 200 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Wi-Fi on that address, or lost when it is null; either way the broadcast goes out. */
	public static void setWifi(Context context, String address) throws UnknownHostException {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (address != null) {
			shadowOf(info).setInetAddress(InetAddress.getByName(address));
		}
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkInfo.State state = address != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = address != null ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
