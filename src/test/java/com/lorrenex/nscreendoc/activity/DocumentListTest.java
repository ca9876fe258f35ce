/*
 * Robolectric tests of the document list screen. Each test writes documents into the mounted
 * storage with AppFixture, starts the app through the splash, and waits for the list to fill. It
 * then checks the rows' names, sizes and thumbnails, which files the crawler skips, the exit
 * dialog and long-press delete. The application is lazy, so storage() mounts storage before
 * nScreenApplication is created. closeAll in @After ends the activities and UPnP, so no thread
 * from one test runs into the next.
 */
package com.lorrenex.nscreendoc.activity;

import static com.lorrenex.nscreendoc.activity.AppFixture.closeAll;
import static com.lorrenex.nscreendoc.activity.AppFixture.htd;
import static com.lorrenex.nscreendoc.activity.AppFixture.openList;
import static com.lorrenex.nscreendoc.activity.AppFixture.pad;
import static com.lorrenex.nscreendoc.activity.AppFixture.click;
import static com.lorrenex.nscreendoc.activity.AppFixture.dialogMessage;
import static com.lorrenex.nscreendoc.activity.AppFixture.pdf;
import static com.lorrenex.nscreendoc.activity.AppFixture.storage;
import static com.lorrenex.nscreendoc.activity.AppFixture.waitFor;
import static com.lorrenex.nscreendoc.activity.AppFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrenex.nscreendoc.OfficeFile;
import com.lorrenex.nscreendoc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DocumentListTest {
	/**
	 * Set by listOf, or directly by a test; row, position and names read it, so it must be
	 * assigned before they are called.
	 */
	private ListView listView;

	@After
	public void tearDown() {
		// Activities and their thumbnail threads would otherwise outlive the test and still be
		// writing into the next test's storage.
		closeAll();
	}

	/**
	 * A row's thumbnail is finished when a marker file, the thumbnail path plus ".end", exists.
	 * This waits for the row count and then for every marker, so later size checks read complete
	 * images. A row that never gets a marker makes this time out after 20 s.
	 */
	private ActivityController<OfficeListActivity> listOf(int rows) throws Exception {
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_MAIN));
		listView = list.get().findViewById(R.id.list_view);
		waitFor(rows + " rows", 20000, () -> listView.getCount() == rows);
		waitFor("every thumbnail", 20000, () -> {
			for (int i = 0; i < rows; i++) {
				if (!new File(row(i).getThumbPath() + ".end").exists()) {
					return false;
				}
			}
			return true;
		});
		return list;
	}

	/**
	 * The adapter's items are OfficeFile objects, and the row's name comes from getFirstLine.
	 */
	private OfficeFile row(int position) {
		return (OfficeFile) listView.getItemAtPosition(position);
	}

	/**
	 * Returns the first row whose name matches, or -1 when none does; -1 passed on to getView
	 * fails the test.
	 */
	private int position(String name) {
		for (int i = 0; i < listView.getCount(); i++) {
			if (row(i).getFirstLine().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sorted so the assertions don't depend on the order the crawler finds files in. Arrays.sort
	 * compares Strings by char value, so "locked.pdf" sorts before "report.pdf".
	 */
	private String[] names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			names.add(row(i).getFirstLine());
		}
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		return sorted;
	}

	@Test
	public void theListShowsEachDocumentWithItsSizeAndThumbnail() throws Exception {
		File storage = storage();
		pdf(new File(storage, "docs/report.pdf"), 2, null);
		pdf(new File(storage, "locked.pdf"), 1, "secret");
		write(new File(storage, "docs/broken.pdf"), "not a PDF".getBytes());
		htd(new File(storage, "slides.htd"), "Slides", 3, 800, 600);
		// Padding to 1536 bytes makes the size label 1536 / 1024 = 1.5, shown below as "1.5 KB".
		pad(htd(new File(storage, "notes.htd"), "Notes", 1, 16, 12), 1536);
		write(new File(storage, "notes.txt"), new byte[10]);

		// Six files are written but four rows are expected. broken.pdf, which isn't a PDF, and
		// notes.txt are left out. The password-protected PDF stays in the list.
		ActivityController<OfficeListActivity> list = listOf(4);
		assertArrayEquals(new String[] {"locked.pdf", "notes.htd", "report.pdf", "slides.htd"}, names());
		// A null convertView makes the adapter build a fresh row view for the checks.
		View notes = listView.getAdapter().getView(position("notes.htd"), null, listView);
		assertEquals("1.5 KB", ((TextView) notes.findViewById(R.id.filesize)).getText().toString());
		View slides = listView.getAdapter().getView(position("slides.htd"), null, listView);
		assertEquals("slides.htd", ((TextView) slides.findViewById(R.id.filename)).getText().toString());
		assertNotNull(((ImageView) slides.findViewById(R.id.ImageView01)).getDrawable());

		String tempFolder = list.getIntent().getStringExtra("TEMP_FOLDER");
		// The thumbnail folder is the temp folder plus the document's full path with every '/' and
		// '.' turned into '_'. For example, storage "/sdcard" gives "_sdcard_slides_htd", then
		// "/thumb/thumb0000.jpg" for the first page.
		File slidesThumb = new File(tempFolder, (storage + "/slides.htd").replace("/", "_").replace(".", "_") + "/thumb/thumb0000.jpg");
		assertEquals(slidesThumb.getPath(), row(position("slides.htd")).getThumbPath());
		// 160x120 is the size of the thumbnail JPEG that htd stores in each entry.
		assertArrayEquals(new int[] {160, 120}, AppFixture.imageSize(slidesThumb));
		// the protected PDF's thumbnail is the password image
		assertTrue(row(position("locked.pdf")).getPasswordProtected());
		assertArrayEquals(new int[] {160, 120}, AppFixture.imageSize(new File(row(position("locked.pdf")).getThumbPath())));
		// The report's thumbnail is drawn from a 400x300 pt page, so only its width is bounded.
		assertTrue(AppFixture.imageSize(new File(row(position("report.pdf")).getThumbPath()))[0] <= 160);
	}

	@Test
	public void aDocumentWithoutAThumbnailHoldsUpNoOtherRow() throws Exception {
		File storage = storage();
		write(new File(storage, "broken.htd"), "not an HTD document".getBytes());
		pdf(new File(storage, "a.pdf"), 1, null);
		pdf(new File(storage, "b.pdf"), 1, null);
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_MAIN));
		listView = list.get().findViewById(R.id.list_view);
		// Unlike listOf, this waits only for the rows: the broken document never gets its marker,
		// so waiting for all markers would time out.
		waitFor("3 rows", 20000, () -> listView.getCount() == 3);
		// whatever the broken row's place, the others get thumbnails and the thumbnail thread ends
		waitFor("the other thumbnails", 20000, () -> new File(row(position("a.pdf")).getThumbPath() + ".end").exists()
				&& new File(row(position("b.pdf")).getThumbPath() + ".end").exists()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(
						thread -> thread.getClass().getName().equals(OfficeListActivity.class.getName() + "$ExtractService")));
		// The broken row still has a thumbnail path, but the marker file was never written for it.
		assertFalse(new File(row(position("broken.htd")).getThumbPath() + ".end").exists());
	}

	@Test
	public void theCrawlerSkipsHiddenEmptyCacheAndAppFolders() throws Exception {
		File storage = storage();
		pdf(new File(storage, "kept.pdf"), 1, null);
		pdf(new File(storage, ".hidden.pdf"), 1, null);
		pdf(new File(storage, ".private/inside.pdf"), 1, null);
		write(new File(storage, "empty.htd"), new byte[0]);
		pdf(new File(storage, "Android/data/app.pdf"), 1, null);
		pdf(new File(storage, "webcache/cached.pdf"), 1, null);
		pdf(new File(storage, ".nScreenDoc/temp.pdf"), 1, null);
		pdf(new File(storage, "Music/Android/deeper.pdf"), 1, null);

		// Of eight documents, two are listed. Dot-files, dot-folders, the empty file, Android and
		// webcache at the top level, and the app's own .nScreenDoc folder are skipped.
		// Music/Android/deeper.pdf is listed, so the Android rule applies at the storage root.
		listOf(2);
		assertArrayEquals(new String[] {"deeper.pdf", "kept.pdf"}, names());
	}

	@Test
	public void backAsksToExitAndLeavingDeletesTheTempFolder() throws Exception {
		File storage = storage();
		htd(new File(storage, "slides.htd"), "Slides", 1, 800, 600);
		ActivityController<OfficeListActivity> list = listOf(1);
		// The list received the temp folder as an extra; the thumbnails live under it.
		File tempFolder = new File(list.getIntent().getStringExtra("TEMP_FOLDER"));
		assertTrue(new File(row(0).getThumbPath()).exists());

		list.get().onBackPressed();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit nScreenDoc?", dialogMessage());
		// The negative button leaves the activity running; the second back press below confirms
		// instead.
		click(cancelled, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(list.get().isFinishing());

		list.get().onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.get().isFinishing());
		// The temp folder is checked after destroy, so the assertion covers the whole lifecycle
		// run, not just the finishing.
		list.pause().stop().destroy();
		assertFalse(tempFolder.exists());
	}

	@Test
	public void aLongPressDeletesTheDocumentOnlyOnOk() throws Exception {
		File storage = storage();
		File kept = pdf(new File(storage, "kept.pdf"), 1, null);
		File gone = pdf(new File(storage, "gone.pdf"), 1, null);
		listOf(2);

		longPress(position("kept.pdf"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this document - kept.pdf?", dialogMessage());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Cancelling leaves both the row and the file in place.
		assertEquals(2, listView.getCount());
		assertTrue(kept.exists());

		longPress(position("gone.pdf"));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {"kept.pdf"}, names());
		assertFalse(gone.exists());
		assertTrue(kept.exists());
	}

	/**
	 * Builds the row view and calls the long-click listener directly, as a long press would.
	 */
	private void longPress(int position) {
		View row = listView.getAdapter().getView(position, null, listView);
		// handled, so the list doesn't also take it as a tap that opens the document
		assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, position));
	}
}
