package com.lorrenex.nscreendoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;



import com.lorrenex.nscreendoc.activity.OfficeListActivity;
import com.lorrenex.nscreendoc.activity.SplashActivity;
import com.lorrenex.nscreendoc.activity.nScreenApplication;
import com.lorrenex.nscreendoc.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void withWifiTheSplashOpensTheListAfterThreeSeconds() throws Exception {
		File storage = Device.mountStorage();
		Device.setWifi(app, "127.0.0.9");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertNotNull(splash.findViewById(R.id.splash_image));
		assertEquals(nScreenApplication.class, app.getClass());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(OfficeListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(storage + "/.nScreenDoc", list.getStringExtra("TEMP_FOLDER"));
		assertNull(list.getStringExtra("CURRENT_PDF"));
	}
}
