/*
 * Robolectric tests of opening a document from the list, checked through the extras of the intent
 * the list starts. Documents are tapped from the list's own launch or come in through an
 * ACTION_VIEW launch that passes through the splash. A password dialog guards protected PDFs. A
 * wrong password, a file that is no PDF, or a cancelled prompt starts no viewer.
 */
package com.lorrenex.nscreendoc.activity;

import static com.lorrenex.nscreendoc.activity.AppFixture.click;
import static com.lorrenex.nscreendoc.activity.AppFixture.closeAll;
import static com.lorrenex.nscreendoc.activity.AppFixture.dialogMessage;
import static com.lorrenex.nscreendoc.activity.AppFixture.htd;
import static com.lorrenex.nscreendoc.activity.AppFixture.nextStarted;
import static com.lorrenex.nscreendoc.activity.AppFixture.openList;
import static com.lorrenex.nscreendoc.activity.AppFixture.pdf;
import static com.lorrenex.nscreendoc.activity.AppFixture.storage;
import static com.lorrenex.nscreendoc.activity.AppFixture.waitFor;
import static com.lorrenex.nscreendoc.activity.AppFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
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

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpenDocumentTest {
	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * Throws AssertionError when no row has that name, so a missing row fails at the tap itself.
	 */
	private static void tap(ListView listView, String name) {
		for (int i = 0; i < listView.getCount(); i++) {
			if (((OfficeFile) listView.getItemAtPosition(i)).getFirstLine().equals(name)) {
				listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	/**
	 * Types into the latest dialog's password field, then presses its positive button.
	 */
	private static void answerPassword(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aTapOpensTheViewerWithTheDocument() throws Exception {
		File storage = storage();
		File report = pdf(new File(storage, "report.pdf"), 2, null);
		File slides = htd(new File(storage, "slides.htd"), "Slides", 2, 800, 600);
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_MAIN));
		ListView listView = list.get().findViewById(R.id.list_view);
		// Only the rows are awaited; a tap doesn't need the thumbnails.
		waitFor("two rows", 20000, () -> listView.getCount() == 2);

		tap(listView, "report.pdf");
		Intent viewer = nextStarted(OfficeShowActivity.class);
		assertEquals(report.getPath(), viewer.getStringExtra("CURRENT_PDF"));
		// The test expects MEDIA_TYPE 6 for a PDF here and 5 for an HTD below.
		assertEquals(6, viewer.getIntExtra("MEDIA_TYPE", 0));
		// The temp folder is .nScreenDoc directly under storage.
		assertEquals(storage + "/.nScreenDoc", viewer.getStringExtra("TEMP_FOLDER"));
		// The viewer is handed a 1024x768 mirroring size.
		assertEquals(1024, viewer.getIntExtra("MIRRORING_WIDTH", 0));
		assertEquals(768, viewer.getIntExtra("MIRRORING_HEIGHT", 0));
		// The default is true, so a false result shows the extra was set.
		assertFalse(viewer.getBooleanExtra("PASSWORD_PROTECTED", true));

		tap(listView, "slides.htd");
		viewer = nextStarted(OfficeShowActivity.class);
		assertEquals(slides.getPath(), viewer.getStringExtra("CURRENT_PDF"));
		assertEquals(5, viewer.getIntExtra("MEDIA_TYPE", 0));
	}

	@Test
	public void aProtectedPdfOpensOnlyWithTheRightPassword() throws Exception {
		File storage = storage();
		File locked = pdf(new File(storage, "locked.pdf"), 1, "secret");
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_MAIN));
		ListView listView = list.get().findViewById(R.id.list_view);
		waitFor("the row", 20000, () -> listView.getCount() == 1);

		tap(listView, "locked.pdf");
		TextView prompt = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_view);
		assertTrue(prompt.getText().toString().startsWith("locked.pdf : "));
		answerPassword("wrong");
		// The list neither starts the viewer nor finishes. getNextStartedActivity takes the intent
		// off the queue, so null means nothing was started.
		assertEquals("password not valid", dialogMessage());
		assertNull(shadowOf(AppFixture.app()).getNextStartedActivity());
		assertFalse(list.get().isFinishing());

		tap(listView, "locked.pdf");
		answerPassword("secret");
		Intent viewer = nextStarted(OfficeShowActivity.class);
		assertEquals(locked.getPath(), viewer.getStringExtra("CURRENT_PDF"));
		// The default is false, so true shows the list marked the document protected and passed
		// the password on.
		assertTrue(viewer.getBooleanExtra("PASSWORD_PROTECTED", false));
		assertEquals("secret", viewer.getStringExtra("PASSWORD"));
	}

	@Test
	public void aViewedPdfGoesThroughTheSplashAndListIntoTheViewer() throws Exception {
		File storage = storage();
		File report = pdf(new File(storage, "report.pdf"), 1, null);
		// An ACTION_VIEW launch: the list that the splash opens starts the viewer without any tap.
		openList(new Intent(Intent.ACTION_VIEW, Uri.fromFile(report)));
		Intent viewer = nextStarted(OfficeShowActivity.class);
		assertEquals(report.getPath(), viewer.getStringExtra("CURRENT_PDF"));
		assertEquals(6, viewer.getIntExtra("MEDIA_TYPE", 0));
	}

	@Test
	public void aViewedFileThatIsNoPdfSaysSoAndCloses() throws Exception {
		File storage = storage();
		File broken = write(new File(storage, "broken.pdf"), "not a PDF".getBytes());
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));
		// The list shows the error itself, and its OK button finishes the list, leaving no viewer
		// started.
		assertEquals("document not valid", dialogMessage());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.get().isFinishing());
		assertNull(shadowOf(AppFixture.app()).getNextStartedActivity());
	}

	@Test
	public void aViewedProtectedPdfAsksForThePasswordAndCancelCloses() throws Exception {
		File storage = storage();
		File locked = pdf(new File(storage, "locked.pdf"), 1, "secret");
		ActivityController<OfficeListActivity> list = openList(new Intent(Intent.ACTION_VIEW, Uri.fromFile(locked)));
		// The negative button of the password prompt finishes the list, and no viewer starts.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(list.get().isFinishing());
		assertNull(shadowOf(AppFixture.app()).getNextStartedActivity());
	}
}
