/*
 * Shows a splash image for three seconds, or until it is tapped or back is pressed, then opens the
 * office list screen, but only when Wi-Fi has an address. finish is overridden and guarded by the
 * finished flag, so the timer, a tap and back together start the next screen only once. When the
 * app was opened to view a file, that file's path is passed on as CURRENT_PDF along with the temp
 * folder.
 */
package com.lorrenex.nscreendoc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrenex.nscreendoc.R;

public class SplashActivity extends Activity implements View.OnClickListener {
    private ImageView splashImage;

	private boolean finished;
	private boolean wifiIsAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
        splashImage = (ImageView) findViewById(R.id.splash_image);
        splashImage.setOnClickListener(this);
		checkWifiAvailability();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 3000);
	}

	private void checkWifiAvailability() {
		String ip = nScreenApplication.getWifiIpAddress();
		// A null or loopback address counts as no usable Wi-Fi connection.
		if ((ip == null) || "127.0.0.1".equals(ip)) {
			Toast.makeText(this, R.string.message_wifi_is_not_connected, Toast.LENGTH_SHORT).show();
			wifiIsAvailable = false;
		} else {
			wifiIsAvailable = true;
		}
	}

	@Override
	public void onResume() {
		// The flag is reset on each resume, so after coming back to this screen a later finish
		// starts the next screen again.
		finished = false;
		super.onResume();
	}

	@Override
	public void finish() {
		if (!finished) {
			startDeviceListActivity();
			finished = true;
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
        finish();
        animation();
	}

	public void onClick(View v) {
        finish();
        animation();
	}

	private void animation() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again after a configuration change this activity handles itself,
		// and the listener is bound to the new image view.
		setContentView(R.layout.splash);
		splashImage = (ImageView) findViewById(R.id.splash_image);
		splashImage.setOnClickListener(this);
	}

	private void startDeviceListActivity() {
		// Without Wi-Fi nothing is started and the splash just closes.
		if (wifiIsAvailable) {
			Intent cur_intent = getIntent();
			
			Intent new_intent = new Intent(this, OfficeListActivity.class);
			String filePath = null;
			if (android.content.Intent.ACTION_VIEW.equals(cur_intent.getAction())) {
				// For ACTION_VIEW, getData is used without a null check; any other action sends a
				// null path.
				filePath = cur_intent.getData().getPath();
			}			
			new_intent.putExtra("CURRENT_PDF", filePath);
			new_intent.putExtra("TEMP_FOLDER", nScreenApplication.getTempFolder());
			
			startActivity(new_intent);
		}
	}
}
