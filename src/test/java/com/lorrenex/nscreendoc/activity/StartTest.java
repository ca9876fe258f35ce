/*
 * Robolectric tests of the splash screen opened by a launcher intent. When Wi-Fi is set to the
 * fixture's phone address, the list activity starts once: after three seconds, or at once on a tap
 * or Back. Without Wi-Fi the splash shows a toast, finishes and starts nothing. AppFixture
 * prepares the storage, launches the activities, moves the clock on and pops the next started
 * intent.
 */
package com.lorrenex.nscreendoc.activity;

import static com.lorrenex.nscreendoc.activity.AppFixture.app;
import static com.lorrenex.nscreendoc.activity.AppFixture.idleFor;
import static com.lorrenex.nscreendoc.activity.AppFixture.launch;
import static com.lorrenex.nscreendoc.activity.AppFixture.nextStarted;
import static com.lorrenex.nscreendoc.activity.AppFixture.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrenex.nscreendoc.R;
import com.lorrenex.nscreendoc.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
	@Test
	public void withWifiTheSplashOpensTheListAfterThreeSeconds() throws Exception {
		File storage = storage();
		// The lazily loaded application is the app's own class, so its startup code has run before
		// the splash is launched.
		assertEquals(nScreenApplication.class, app().getClass());
		Device.setWifi(app(), AppFixture.PHONE_ADDRESS);
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).get();
		assertNotNull(splash.findViewById(R.id.splash_image));

		// At 2900 ms nothing has started; 200 ms more brings the clock to 3100 ms, so the timed
		// start falls between the two checks.
		idleFor(2900);
		assertNull(shadowOf(app()).getNextStartedActivity());
		idleFor(200);
		Intent list = nextStarted(OfficeListActivity.class);
		// The temporary folder is the hidden ".nScreenDoc" folder directly under the storage root
		// that storage() returned.
		assertEquals(storage + "/.nScreenDoc", list.getStringExtra("TEMP_FOLDER"));
		assertNull(list.getStringExtra("CURRENT_PDF"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aTapOrBackOpensTheListAtOnceAndOnlyOnce() throws Exception {
		storage();
		Device.setWifi(app(), AppFixture.PHONE_ADDRESS);
		SplashActivity tapped = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).get();
		tapped.findViewById(R.id.splash_image).performClick();
		nextStarted(OfficeListActivity.class);
		// Once the clock is past the three seconds no second start appears, so the tap takes the
		// place of the timed start rather than adding to it.
		idleFor(3000);
		assertNull(shadowOf(app()).getNextStartedActivity());

		launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).get().onBackPressed();
		nextStarted(OfficeListActivity.class);

		// started by an intent without an action
		launch(SplashActivity.class, new Intent()).get().onBackPressed();
		// Even without an action, the splash passes no document to the list.
		assertNull(nextStarted(OfficeListActivity.class).getStringExtra("CURRENT_PDF"));
	}

	@Test
	public void withoutWifiItSaysSoAndOpensNothing() throws Exception {
		storage();
		// Device.setWifi is not called here, so the splash sees no Wi-Fi.
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("Wi-Fi is not connected", ShadowToast.getTextOfLatestToast());
		idleFor(3000);
		// The splash finishes itself even though it starts nothing.
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
