/*
 * The start command's host (stubs/start.sh runs it through Maven): what Android does when a person
 * taps the app's icon, done under Robolectric. It copies the documents of the folder that
 * nscreendoc.documents names onto the app's storage, creates the manifest's Application, reports
 * Wi-Fi connected on a loopback address (nscreendoc.phone, 127.0.0.9 by default) with the
 * CONNECTIVITY_ACTION broadcast, launches SplashActivity with ACTION_MAIN and then each activity
 * that the app starts, lets the app's timers and threads run for nscreendoc.seconds seconds, and
 * prints each screen as it changes and the renderers found. It clicks nothing and checks nothing.
 */
package com.lorrenex.nscreendoc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ht.dmc.devices.ListItem;
import com.lorrenex.nscreendoc.R;
import com.lorrenex.nscreendoc.activity.SplashActivity;
import com.lorrenex.nscreendoc.activity.nScreenApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Unlike a phone, where Android launches each activity by itself, this host builds the splash
 * screen and then every activity the app starts, and it drives the main looper's clock itself.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHost {
	private final List<Activity> screens = new ArrayList<Activity>();
	private final List<String> shown = new ArrayList<String>();
	private String renderers = "";

	@Test
	public void start() throws Exception {
		File storage = Device.mountStorage();
		String documents = System.getProperty("nscreendoc.documents");
		if (documents != null) {
			copy(new File(documents).toPath(), storage.toPath());
		}
		nScreenApplication app = (nScreenApplication) RuntimeEnvironment.getApplication();
		Device.setWifi(app, System.getProperty("nscreendoc.phone", "127.0.0.9"));
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class));

		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("nscreendoc.seconds", 15);
		while (System.currentTimeMillis() < end) {
			// the main looper's clock keeps pace with the real one, so the app's timers fire
			Device.serveMainLooper(50);
			Intent started;
			// Robolectric only records the intents of startActivity and launches nothing, so each
			// recorded intent is built here; without this loop the app would stay on its first
			// screen.
			while ((started = shadowOf(app).getNextStartedActivity()) != null) {
				open(started);
			}
			print(app);
			Thread.sleep(50);
		}
		// Activities left open are only finished, not taken through onDestroy as Android would on
		// leaving.
		for (Activity screen : screens) {
			if (!screen.isFinishing()) {
				screen.finish();
			}
		}
		app.stopUpnp();
	}

	private void open(Intent intent) {
		screens.add(Robolectric.buildActivity(classOf(intent), intent).setup().get());
		shown.add("");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void print(nScreenApplication app) {
		for (int i = 0; i < screens.size(); i++) {
			String screen = describe(screens.get(i));
			if (!screen.equals(shown.get(i))) {
				shown.set(i, screen);
				System.out.println(screen);
			}
		}
		StringBuilder found = new StringBuilder();
		for (Object device : new ArrayList<Object>(app.getListDMR())) {
			found.append("  ").append(((ListItem) device).getTitle()).append(" (").append(((ListItem) device).getSubString()).append(")\n");
		}
		if (!found.toString().equals(renderers)) {
			renderers = found.toString();
			System.out.print("== renderers found:\n" + (renderers.isEmpty() ? "  none\n" : renderers));
		}
	}

	private static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName());
		if (activity.isFinishing()) {
			return text.append(" (closed)").toString();
		}
		View header = activity.findViewById(R.id.list_view_header);
		String title = header == null ? String.valueOf(activity.getTitle()) : texts(header);
		text.append(": ").append(title);
		ListView list = activity.findViewById(R.id.list_view);
		if (list != null) {
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				ImageView thumb = row.findViewById(R.id.ImageView01);
				boolean ready = thumb.getDrawable() != null && thumb.getDrawable().getIntrinsicWidth() > 0;
				text.append("\n  ").append(((TextView) row.findViewById(R.id.filename)).getText())
						.append(" | ").append(((TextView) row.findViewById(R.id.filesize)).getText())
						.append(ready ? " | thumbnail ready" : " | no thumbnail yet");
			}
			if (list.getCount() == 0) {
				text.append("\n  (empty)");
			}
		}
		return text.toString();
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = texts(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty()) {
					all.append(all.length() == 0 ? "" : " ").append(child);
				}
			}
		}
		return all.toString();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
