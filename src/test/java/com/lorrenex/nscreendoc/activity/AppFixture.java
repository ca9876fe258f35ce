package com.lorrenex.nscreendoc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrenex.nscreendoc.host.Device;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared by the tests: documents written on the app's storage, the start, and waiting. */
final class AppFixture {
	static final String PHONE_ADDRESS = "127.0.0.9";

	private AppFixture() {
	}

	/**
	 * Storage first, then the application: the tests run with a lazy application, so that
	 * nScreenApplication.onCreate sees the storage as a phone's start would.
	 */
	static File storage() throws IOException {
		File storage = Device.mountStorage();
		app();
		return storage;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the app's threads run while the main looper keeps serving them, its clock going on. */
	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Device.serveMainLooper(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		Device.serveMainLooper(20);
	}

	/** Lets the app run for that long. */
	static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("nothing", millis + 1000, () -> System.currentTimeMillis() >= end);
	}

	/** Dialog buttons answer through the main looper. */
	static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Device.serveMainLooper(20);
	}

	/** The message of the dialog shown last. */
	static String dialogMessage() {
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: ((org.robolectric.shadows.ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(
						org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())).getMessage().toString();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The intent of the activity that the app started last, which must be of that class. */
	static Intent nextStarted(Class<? extends Activity> expected) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

	static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
		launched.add(controller);
		return controller.setup();
	}

	/** Ends what the test started, as leaving the app would: each screen's threads stop. */
	static void closeAll() {
		for (ActivityController<?> controller : launched) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		launched.clear();
		((nScreenApplication) app()).stopUpnp();
	}

	/** Wi-Fi up, then the launcher's start: the splash, whose timer opens the document list. */
	static ActivityController<OfficeListActivity> openList(Intent launch) throws IOException {
		Device.setWifi(app(), PHONE_ADDRESS);
		launch(SplashActivity.class, launch);
		idleFor(3000);
		return launch(OfficeListActivity.class, nextStarted(OfficeListActivity.class));
	}

	static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	static int[] imageSize(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		return new int[] {image.getWidth(), image.getHeight()};
	}

	/** A PDF of that many 400x300 pt pages; with a user password when one is given. */
	static File pdf(File file, int pages, String password) throws IOException {
		file.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				doc.addPage(new PDPage(new PDRectangle(400, 300)));
			}
			if (password != null) {
				doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
			}
			doc.save(file);
		}
		return file;
	}

	/** Pads a document with trailing bytes to that length, which the parsers don't read. */
	static File pad(File file, long length) throws IOException {
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw")) {
			raf.setLength(length);
		}
		return file;
	}

	static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/**
	 * An HTD document in the layout that HTDSHeader, HTDSDocument and HTDSEntryInfo read: little-
	 * endian ints, UTF-16LE name and description, then one 64-byte entry per page pointing at its
	 * thumbnail (160x120) and page JPEG (width x height).
	 */
	static File htd(File file, String name, int pages, int width, int height) throws IOException {
		byte[] thumb = jpeg(160, 120);
		byte[] page = jpeg(width, height);
		byte[] title = name.getBytes(StandardCharsets.UTF_16LE);
		byte[] description = "test".getBytes(StandardCharsets.UTF_16LE);
		int headerSize = 4 + 4 * 6 + 4 * 5 + 8 + title.length + 8 + description.length + 4 * 4 + 4;
		int dataStart = headerSize + 64 * pages;
		ByteBuffer b = ByteBuffer.allocate(dataStart + pages * (thumb.length + page.length)).order(ByteOrder.LITTLE_ENDIAN);
		b.put("HTDS".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putInt(b.capacity()).putInt(0);
		b.put("JPEG".getBytes(StandardCharsets.US_ASCII)).putInt(pages);
		b.put(new byte[20]).putInt(title.length).putInt(2).put(title);
		b.putInt(description.length).putInt(2).put(description).put(new byte[16 + 4]);
		for (int i = 0; i < pages; i++) {
			int thumbStart = dataStart + i * (thumb.length + page.length);
			b.putInt(i).putInt(thumbStart).putInt(thumb.length).putInt(160).putInt(120);
			b.put("JPEG".getBytes(StandardCharsets.US_ASCII)).putInt(0);
			b.putInt(thumbStart + thumb.length).putInt(page.length).putInt(width).putInt(height).putInt(0).putInt(0);
			b.putInt(0).putInt(2).putInt(0);
		}
		for (int i = 0; i < pages; i++) {
			b.put(thumb).put(page);
		}
		return write(file, b.array());
	}
}
