/*
 * Robolectric tests of the document viewer as a user opens it from the list. The fixture builds a
 * PDF or an htd file, and the viewer turns each of its pages into an image file in playQueue. The
 * tests then check that buttons, the seek bar and a gallery fling move the "n/total" label, that a
 * page that can't be decoded leaves the others to be written, and that strokes are stored per
 * page, apart for the document and the whiteboard. Each test calls openViewer first, because it
 * fills the list and viewer fields that the helpers read. tearDown closes everything after each
 * test.
 */
package com.lorrenex.nscreendoc.activity;

import static com.lorrenex.nscreendoc.activity.AppFixture.closeAll;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorrenex.nscreendoc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ViewerTest {
	/**
	 * Kept so that a test can check that the list is still open after the viewer closes.
	 */
	private ActivityController<OfficeListActivity> list;
	private OfficeShowActivity viewer;

	@After
	public void tearDown() {
		closeAll();
	}

	/** The list's first row tapped, as a user opens a document. */
	private void openViewer() throws Exception {
		list = openList(new Intent(Intent.ACTION_MAIN));
		ListView listView = list.get().findViewById(R.id.list_view);
		// The list fills in the background, so the test waits up to 20 s for the single row of the
		// one document in storage.
		waitFor("the row", 20000, () -> listView.getCount() == 1);
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		// Robolectric only records the intent that the list starts, so the test launches the
		// viewer from that intent itself.
		viewer = launch(OfficeShowActivity.class, nextStarted(OfficeShowActivity.class)).get();
	}

	private void waitForEveryPage() {
		// A page counts as written once a file with ".end" added to its path exists. An empty
		// queue returns false, so the wait can't pass before the queue is filled.
		waitFor("every page", 20000, () -> {
			for (int i = 0; i < viewer.playQueue.size(); i++) {
				if (!new File(viewer.playQueue.get(i).getPath() + ".end").exists()) {
					return false;
				}
			}
			return viewer.playQueue.size() > 0;
		});
	}

	private void showsPage(String text) {
		waitFor("page " + text, 5000, () -> viewer.txtPage.getText().toString().equals(text));
	}

	/**
	 * Searches only the direct children of layoutDraw and fails the test if no child has that
	 * type.
	 */
	private <T extends View> T find(Class<T> type) {
		ViewGroup root = viewer.layoutDraw;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (type.isInstance(root.getChildAt(i))) {
				return type.cast(root.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * A stroke is a down at y 100, two moves and an up at y 140, spread over 30 ms.
	 */
	private void stroke(float fromX, float toX) {
		OfficeShowActivity.DrawView draw = find(OfficeShowActivity.DrawView.class);
		long t = SystemClock.uptimeMillis();
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 120, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 140, 0));
		draw.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 140, 0));
	}

	/** A finger on the seek bar, let go at that fraction of its track. */
	private static void drag(SeekBar seekBar, float fraction) {
		// Keeps x inside the padding. With a width of 200, padding of 10 on each side and a
		// fraction of 1, x is 10 + 1 × 180 = 190, the right end of the track.
		float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
		float y = seekBar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Gives each page once, in the order its first stroke appears.
	 */
	private static List<Integer> pages(List<OfficeShowActivity.DrawInfo> strokes) {
		List<Integer> pages = new ArrayList<Integer>();
		for (OfficeShowActivity.DrawInfo stroke : strokes) {
			if (!pages.contains(stroke.page)) {
				pages.add(stroke.page);
			}
		}
		return pages;
	}

	@Test
	public void aPdfsPagesFillTheGalleryAndMoveOneAtATime() throws Exception {
		pdf(new File(storage(), "report.pdf"), 3, null);
		openViewer();
		waitForEveryPage();
		assertEquals(3, viewer.playQueue.size());
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(new int[] {1024, 768}, imageSize(new File(viewer.playQueue.get(i).getPath())));
		}
		showsPage("1/3");
		waitFor("the preview ready", 5000, () -> viewer.layoutExtract.getVisibility() == View.INVISIBLE);

		viewer.btnNext.performClick();
		showsPage("2/3");
		viewer.btnPrev.performClick();
		showsPage("1/3");
		// Prev on the first page stays at 1/3, and later Next on the last page stays at 3/3: the
		// buttons don't wrap.
		viewer.btnPrev.performClick();
		showsPage("1/3");
		drag(viewer.mSeekBar, 1f);
		showsPage("3/3");
		viewer.btnNext.performClick();
		showsPage("3/3");

		Gallery gallery = find(Gallery.class);
		long t = SystemClock.uptimeMillis();
		// A fling from x 50 to x 250 with a velocity of 2000 goes back one page, from 3/3 to 2/3.
		gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 250, 100, 0), 2000, 0);
		showsPage("2/3");

		viewer.onBackPressed();
		waitFor("the viewer to close", 5000, viewer::isFinishing);
		assertFalse(list.get().isFinishing());
	}

	@Test
	public void anHtdsEntriesArePagesWrittenAtTheMirroringSize() throws Exception {
		htd(new File(storage(), "slides.htd"), "Slides", 10, 1800, 2400);
		openViewer();
		// playQueue holds all ten entries as soon as the viewer opens, before any page is
		// extracted.
		assertEquals(10, viewer.playQueue.size());
		// the last page is shown at once, before it is extracted: the preview waits for it
		drag(viewer.mSeekBar, 1f);
		showsPage("10/10");
		waitFor("the preparing notice", 5000, () -> viewer.layoutExtract.getVisibility() == View.VISIBLE
				&& viewer.txtExtract.getText().toString().equals("Preparing to preview..."));
		waitForEveryPage();
		waitFor("the notice gone", 5000, () -> viewer.layoutExtract.getVisibility() == View.INVISIBLE);
		for (int i = 0; i < 10; i++) {
			// 576 by 768 has the same 3:4 shape as the 1800 and 2400 given to the fixture: 1800 ×
			// 768 / 2400 = 576.
			assertArrayEquals(new int[] {576, 768}, imageSize(new File(viewer.playQueue.get(i).getPath())));
		}
		viewer.btnPrev.performClick();
		showsPage("9/10");
	}

	@Test
	public void aPageThatCantBeDecodedLeavesTheOthersToBeWritten() throws Exception {
		File slides = htd(new File(storage(), "slides.htd"), "Slides", 2, 800, 600);
		// the first page's image data, from the file's second JPEG to its third, is spoilt
		byte[] data = Files.readAllBytes(slides.toPath());
		List<Integer> jpegs = new ArrayList<Integer>();
		// Collects each offset where the bytes FF D8 FF begin a JPEG.
		for (int i = 0; i + 2 < data.length; i++) {
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8 && (data[i + 2] & 0xff) == 0xff) {
				jpegs.add(i);
			}
		}
		// Zeroes everything from the second JPEG up to the third, the image data of the first
		// page.
		Arrays.fill(data, jpegs.get(1), jpegs.get(2), (byte) 0);
		Files.write(slides.toPath(), data);
		// as on a phone, data that isn't an image decodes to no bitmap
		ShadowBitmapFactory.setAllowInvalidImageData(false);

		openViewer();
		waitForEveryPage();
		// The second page is still written in full.
		assertArrayEquals(new int[] {1024, 768}, imageSize(new File(viewer.playQueue.get(1).getPath())));
	}

	@Test
	public void strokesStayOnTheirPageAndTheWhiteboardHasItsOwn() throws Exception {
		htd(new File(storage(), "slides.htd"), "Slides", 3, 800, 600);
		openViewer();
		waitForEveryPage();
		showsPage("1/3");
		View draw = find(OfficeShowActivity.DrawView.class);
		// In flip mode the drawing view is hidden and the gallery takes the touches.
		assertEquals(View.INVISIBLE, draw.getVisibility());

		viewer.btnMode.performClick();
		assertEquals(View.VISIBLE, draw.getVisibility());
		stroke(40, 140);
		// Page numbers in the strokes start at 0, so the page labelled 1/3 is page 0.
		assertEquals(List.of(0), pages(viewer.arDrawInfo));
		viewer.btnNext.performClick();
		showsPage("2/3");
		stroke(60, 160);
		assertEquals(List.of(0, 1), pages(viewer.arDrawInfo));

		// the eraser menu's fourth item clears the shown page only
		viewer.btnClear.performClick();
		// clickOnItem counts from 0, so 3 is the fourth item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(List.of(0), pages(viewer.arDrawInfo));

		// back to flip mode, then a pen switches to drawing with that pen
		viewer.btnMode.performClick();
		assertEquals(View.INVISIBLE, draw.getVisibility());
		viewer.btnBlue.performClick();
		assertEquals(View.VISIBLE, draw.getVisibility());
		assertTrue(viewer.btnBlue.isSelected());
		assertFalse(viewer.btnRed.isSelected());
		// The pen colour sits in the private field mPaint, which the test reads by reflection.
		assertEquals(Color.BLUE, ((android.graphics.Paint) ReflectionHelpers.getField(viewer, "mPaint")).getColor());

		viewer.btnWhiteboard.performClick();
		// The whiteboard has ten pages of its own and opens at the first.
		showsPage("1/10");
		viewer.btnNext.performClick();
		showsPage("2/10");
		stroke(80, 180);
		assertEquals(List.of(1), pages(viewer.arWhiteboardInfo));
		assertEquals(List.of(0), pages(viewer.arDrawInfo));
		viewer.btnWhiteboard.performClick();
		// Leaving the whiteboard goes back to the document page that was shown before, 2/3.
		showsPage("2/3");
	}
}
