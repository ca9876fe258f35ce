/*
 * Robolectric tests of mirroring to renderers. StubRenderer instances stand on loopback addresses
 * that ShadowController picks up from a system property, and discovery runs once the fake Wi-Fi
 * comes up. Renderers record each action and frame they receive, and frames are told apart by
 * image size: 64x64 while idle and 1024x768 while playing, as the tests expect. The viewer
 * controller is kept in a field so that a test can pause and resume it. tearDown closes the
 * activities before the renderers, then clears the property.
 */
package com.lorrenex.nscreendoc.activity;

import static com.lorrenex.nscreendoc.activity.AppFixture.PHONE_ADDRESS;
import static com.lorrenex.nscreendoc.activity.AppFixture.app;
import static com.lorrenex.nscreendoc.activity.AppFixture.click;
import static com.lorrenex.nscreendoc.activity.AppFixture.closeAll;
import static com.lorrenex.nscreendoc.activity.AppFixture.dialogMessage;
import static com.lorrenex.nscreendoc.activity.AppFixture.htd;
import static com.lorrenex.nscreendoc.activity.AppFixture.imageSize;
import static com.lorrenex.nscreendoc.activity.AppFixture.launch;
import static com.lorrenex.nscreendoc.activity.AppFixture.nextStarted;
import static com.lorrenex.nscreendoc.activity.AppFixture.openList;
import static com.lorrenex.nscreendoc.activity.AppFixture.pdf;
import static com.lorrenex.nscreendoc.activity.AppFixture.storage;
import static com.lorrenex.nscreendoc.activity.AppFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ht.dmc.devices.RendererDevice;
import com.ht.dmc.stub.ShadowController;
import com.ht.dmc.stub.StubRenderer;
import com.lorrenex.nscreendoc.R;
import com.lorrenex.nscreendoc.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RendererTest {
	private static final String OFFICE = "127.0.0.2";
	private static final String OTHER = "127.0.0.3";
	private static final String DELUX = "127.0.0.4";

	/**
	 * Every stub made through renderer(); tearDown closes each one.
	 */
	private final List<StubRenderer> renderers = new ArrayList<StubRenderer>();
	/**
	 * A new temporary folder per test; each renderer writes its frames into a subfolder named
	 * after its address.
	 */
	private File frames;
	private ActivityController<OfficeShowActivity> viewer;
	private StubRenderer mirrored;

	@Before
	public void setUp() throws IOException {
		// Lists all three addresses, whether or not a test starts a renderer at each one.
		System.setProperty(ShadowController.RENDERERS_PROPERTY, OFFICE + "," + OTHER + "," + DELUX);
		frames = Files.createTempDirectory("frames").toFile();
	}

	@After
	public void tearDown() throws IOException {
		closeAll();
		for (StubRenderer renderer : renderers) {
			renderer.close();
		}
		System.clearProperty(ShadowController.RENDERERS_PROPERTY);
	}

	private StubRenderer renderer(String address, String name, String model) throws IOException {
		StubRenderer renderer = new StubRenderer(address, name, model, new File(frames, address));
		renderers.add(renderer);
		return renderer;
	}

	private nScreenApplication application() {
		return (nScreenApplication) app();
	}

	/** Wi-Fi comes up and discovery lists that many renderers. */
	private void discover(int count) throws IOException {
		Device.setWifi(app(), PHONE_ADDRESS);
		// Waits for the exact count; discovery updates the list from its own thread.
		waitFor(count + " renderers", 10000, () -> application().getListDMR().size() == count);
	}

	private static String[] titles(List<?> devices) {
		String[] titles = new String[devices.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((RendererDevice) devices.get(i)).getTitle();
		}
		return titles;
	}

	/** The list's settings button opens the renderer list, as the app starts it. */
	private ActivityController<DeviceListActivity> rendererList(Activity from, View settings) {
		// Also checks that the started list is the renderer list, not the local-media list.
		settings.performClick();
		Intent intent = nextStarted(DeviceListActivity.class);
		assertEquals(DeviceListActivity.LIST_TYPE_DMR, intent.getIntExtra(DeviceListActivity.EXTRA_LIST_TYPE, -1));
		return launch(DeviceListActivity.class, intent);
	}

	private static Button settingsOf(OfficeListActivity list) {
		// The settings button is the first Button among the header's children.
		ViewGroup header = list.findViewById(R.id.list_view_header);
		for (int i = 0; i < header.getChildCount(); i++) {
			if (header.getChildAt(i) instanceof Button) {
				return (Button) header.getChildAt(i);
			}
		}
		throw new AssertionError("no settings button");
	}

	private static int rowOf(ListView listView, String title) {
		for (int i = 0; i < listView.getCount(); i++) {
			if (((RendererDevice) listView.getItemAtPosition(i)).getTitle().equals(title)) {
				return i;
			}
		}
		throw new AssertionError(title + " is not listed");
	}

	/** A PDF opened from the list; the viewer connects to the first listed renderer. */
	private OfficeShowActivity openViewer() throws IOException {
		pdf(new File(storage(), "report.pdf"), 2, null);
		return openListed();
	}

	private OfficeShowActivity openListed() throws IOException {
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_MAIN));
		ListView listView = list.get().findViewById(R.id.list_view);
		waitFor("the row", 20000, () -> listView.getCount() == 1);
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		viewer = launch(OfficeShowActivity.class, nextStarted(OfficeShowActivity.class));
		return viewer.get();
	}

	/**
	 * Looks only at frames from index after onward, so frames that came before an action are
	 * ignored. Each frame is read as an image and must match the size exactly. For example, with
	 * before = 12, a 1024x768 frame at index 11 doesn't count.
	 */
	private static void waitForFrame(StubRenderer renderer, int after, int width, int height) {
		waitFor("a " + width + "x" + height + " frame", 10000, () -> {
			List<File> received = renderer.getFrames();
			for (int i = after; i < received.size(); i++) {
				try {
					int[] size = imageSize(received.get(i));
					if (size[0] == width && size[1] == height) {
						return true;
					}
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
			return false;
		});
	}

	/** One renderer of that model, found, and a viewer mirroring to it, paused. */
	private OfficeShowActivity mirroringToOffice(String model) throws IOException {
		storage();
		mirrored = renderer(OFFICE, "Office", model);
		discover(1);
		OfficeShowActivity shown = openViewer();
		// A 64x64 frame shows the viewer is streaming before Play.
		waitForFrame(mirrored, 0, 64, 64);
		return shown;
	}

	@Test
	public void onlyAllowedRenderersAreListedAndOneIsPicked() throws Exception {
		storage();
		StubRenderer office = renderer(OFFICE, "Office", "F:1.0.4.7 H:1 M:of_a001");
		renderer(OTHER, "Other", "F:1.0.0.0 H:1 M:xx_z999");
		discover(1);
		// Gives Other a second to appear if it were allowed; it stays off the list.
		AppFixture.runFor(1000);
		assertArrayEquals(new String[] {"Office"}, titles(application().getListDMR()));

		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_MAIN));
		DeviceListActivity picker = rendererList(list.get(), settingsOf(list.get())).get();
		// The one allowed renderer was connected without being picked, so it is the current one.
		assertEquals(office.getUdn(), picker.getIntent().getStringExtra("CURRENT_RENDERER"));
		ListView rows = picker.findViewById(R.id.list_view);
		View row = rows.getAdapter().getView(rowOf(rows, "Office"), null, rows);
		// The current renderer's row is highlighted in 0xff87cefa, and its size field shows the
		// address.
		assertEquals(0xff87cefa, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(OFFICE, ((TextView) row.findViewById(R.id.filesize)).getText().toString());

		rows.performItemClick(row, 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Picking a row finishes the picker with RESULT_OK and returns the device as EXTRA_DMR.
		assertEquals(office.getUdn(), ((RendererDevice) shadowOf(picker).getResultIntent().getSerializableExtra("EXTRA_DMR")).getUdn());

		DeviceListActivity refreshed = rendererList(list.get(), settingsOf(list.get())).get();
		ListView refreshedRows = refreshed.findViewById(R.id.list_view);
		Object listed = application().getListDMR().get(0);
		// Refresh drops the list and discovers again, so the entry afterwards is a different
		// object with the same count.
		refreshed.findViewById(R.id.btn_refresh).performClick();
		// discovery changes the list from its own thread, so each look takes a copy
		waitFor("the renderer found again", 10000, () -> {
			Object[] now = application().getListDMR().toArray();
			return now.length == 1 && now[0] != listed;
		});
		assertEquals(1, refreshedRows.getAdapter().getCount());

		// Closing the stub's sockets makes it stop answering, and the list drops it.
		office.close();
		waitFor("the stopped renderer to leave", 10000, () -> refreshedRows.getCount() == 0);
	}

	@Test
	public void theShownPageIsMirroredAfterPlayAndFollowsThePickedRenderer() throws Exception {
		storage();
		StubRenderer office = renderer(OFFICE, "Office", "M:of_a001");
		StubRenderer delux = renderer(DELUX, "Delux", "M:ht_n002");
		discover(2);
		String first = titles(application().getListDMR())[0];
		// The viewer connects to whichever renderer is listed first; the other one is picked
		// later.
		StubRenderer connected = first.equals("Office") ? office : delux;
		StubRenderer picked = connected == office ? delux : office;

		OfficeShowActivity shown = openViewer();
		waitForFrame(connected, 0, 64, 64);
		List<String> actions = connected.getActions();
		// The action log expects Stop at index 1, then the stream URI on port 50043, then Play at
		// speed 1; index 0 is not checked.
		assertEquals("Stop", actions.get(1));
		assertEquals("SetAVTransportURI\tstream://" + PHONE_ADDRESS + ":50043/test.mjpeg\t", actions.get(2));
		assertEquals("Play\t1", actions.get(3));
		assertEquals("PLAYING", connected.getTransportState());

		// Play switches to 1024x768 page frames, Next sends a new one, and a second Play returns
		// to 64x64 frames.
		shown.btnPlay.performClick();
		waitForFrame(connected, 0, 1024, 768);
		int before = connected.getFrames().size();
		shown.btnNext.performClick();
		waitForFrame(connected, before, 1024, 768);
		shown.btnPlay.performClick();
		// Using the current count ignores every frame received so far.
		waitForFrame(connected, connected.getFrames().size(), 64, 64);

		// the settings button: the viewer goes to the back while the renderer list is shown
		DeviceListActivity picker = rendererList(shown, shown.btnSetting).get();
		viewer.pause();
		// Pausing closes the stream, which clears curRendererUdn.
		waitFor("the stream closed", 10000, () -> application().curRendererUdn == null);
		ListView rows = picker.findViewById(R.id.list_view);
		int row = rowOf(rows, picked == office ? "Office" : "Delux");
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		// Robolectric doesn't deliver the picker's result, so it is handed to the viewer by hand.
		shadowOf(shown).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// On resume the viewer connects to the picked renderer and plays there.
		viewer.resume();
		waitForFrame(picked, 0, 64, 64);
		assertTrue(picked.getActions().contains("Play\t1"));
		// the first renderer's STOPPED is not this viewer's business any more
		assertEquals("STOPPED", connected.getTransportState());
		AppFixture.runFor(500);
		// Half a second later the viewer is still open, even though the renderer it left reports
		// STOPPED.
		assertFalse(shown.isFinishing());
	}

	@Test
	public void aDocumentWithoutPagesStillStreamsAfterPlay() throws Exception {
		// An HTD with zero page entries.
		htd(new File(storage(), "empty.htd"), "Empty", 0, 800, 600);
		mirrored = renderer(OFFICE, "Office", "M:of_a001");
		discover(1);
		OfficeShowActivity shown = openListed();
		waitForFrame(mirrored, 0, 64, 64);
		shown.btnPlay.performClick();
		AppFixture.runFor(500);
		shown.btnPlay.performClick();
		// After two Play presses the 64x64 stream still arrives, even with no page to show.
		waitForFrame(mirrored, mirrored.getFrames().size(), 64, 64);
	}

	@Test
	public void aRepeatedBroadcastOfTheSameAddressKeepsTheRenderers() throws Exception {
		storage();
		renderer(OFFICE, "Office", "M:of_a001");
		discover(1);
		Object first = application().getListDMR().get(0);
		// a new address restarts discovery, which finds the renderer again
		Device.setWifi(app(), "127.0.0.8");
		waitFor("the renderer found again", 10000, () -> {
			Object[] now = application().getListDMR().toArray();
			return now.length == 1 && now[0] != first;
		});
		Object found = application().getListDMR().get(0);
		// The same address broadcast again must not restart discovery; assertSame checks the very
		// object found before.
		Device.setWifi(app(), "127.0.0.8");
		AppFixture.runFor(1000);
		Object[] now = application().getListDMR().toArray();
		assertEquals(1, now.length);
		assertSame(found, now[0]);
	}

	@Test
	public void theRendererStoppingClosesTheViewer() throws Exception {
		OfficeShowActivity shown = mirroringToOffice("M:of_a001");
		// The renderer reporting a stop finishes the viewer.
		mirrored.stopPlayback();
		waitFor("the viewer to close", 10000, shown::isFinishing);
	}

	@Test
	public void anotherDevicesStreamOnTheRendererClosesTheViewer() throws Exception {
		OfficeShowActivity shown = mirroringToOffice("M:tena_n001");
		// another phone takes the renderer: it goes TRANSITIONING, and GetMediaInfo names that phone
		try (Socket phone = new Socket(OFFICE, StubRenderer.CONTROL_PORT)) {
			new PrintWriter(phone.getOutputStream(), true).println("SetAVTransportURI\tstream://127.0.0.77:50043/test.mjpeg\t");
			// Blocks until the stub answers, so the command is taken before the socket closes.
			phone.getInputStream().read();
		}
		waitFor("the viewer to close", 10000, shown::isFinishing);
		assertTrue(mirrored.getActions().contains("GetMediaInfo"));
	}

	@Test
	public void aFailedConnectClosesTheViewer() throws Exception {
		storage();
		StubRenderer office = renderer(OFFICE, "Office", "M:of_a001");
		// Control still works but the stream can't connect: Play is sent and the viewer then
		// closes, within 15 s.
		office.closeStreamPort();
		discover(1);
		OfficeShowActivity shown = openViewer();
		waitFor("the viewer to close", 15000, shown::isFinishing);
		assertTrue(office.getActions().contains("Play\t1"));
	}

	@Test
	public void losingWifiShowsADialogWhoseOkClosesTheViewer() throws Exception {
		OfficeShowActivity shown = mirroringToOffice("M:of_a001");
		// A null address takes Wi-Fi down.
		Device.setWifi(app(), null);
		waitFor("the dialog", 5000, () -> "WiFi is disconnected. Please check the WiFi connection.".equals(dialogMessage()));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void theScreenGoingOffClosesTheViewer() throws Exception {
		OfficeShowActivity shown = mirroringToOffice("M:of_a001");
		// The screen-off broadcast finishes the viewer.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor("the viewer to close", 5000, shown::isFinishing);
	}
}
