/*
 * Robolectric tests of DeviceListActivity browsing local media. media() writes a small storage
 * tree, and each opened folder or search result is a new DeviceListActivity, launched from the
 * intent the previous one started. Rows are compared as "title | subtitle" strings.
 */
package com.lorrenex.nscreendoc.activity;

import static com.lorrenex.nscreendoc.activity.AppFixture.app;
import static com.lorrenex.nscreendoc.activity.AppFixture.closeAll;
import static com.lorrenex.nscreendoc.activity.AppFixture.launch;
import static com.lorrenex.nscreendoc.activity.AppFixture.nextStarted;
import static com.lorrenex.nscreendoc.activity.AppFixture.storage;
import static com.lorrenex.nscreendoc.activity.AppFixture.waitFor;
import static com.lorrenex.nscreendoc.activity.AppFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ht.dmc.devices.ListItem;
import com.lorrenex.nscreendoc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocalBrowsingTest {
	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * The root holds alpha (empty), Movies, Music, Pictures, readme.txt, Zeta.mp3 and .hidden.
	 * Music holds a.mp3 (1536 bytes), live/b.WAV (2048), cover.jpg and a zero-length empty.mp3.
	 */
	private static File media() throws IOException {
		File storage = storage();
		write(new File(storage, "Music/a.mp3"), new byte[1536]);
		write(new File(storage, "Music/live/b.WAV"), new byte[2048]);
		write(new File(storage, "Music/cover.jpg"), new byte[10]);
		write(new File(storage, "Music/empty.mp3"), new byte[0]);
		write(new File(storage, "Pictures/c.png"), new byte[10]);
		write(new File(storage, "Movies/d.mp4"), new byte[10]);
		write(new File(storage, "readme.txt"), new byte[10]);
		write(new File(storage, "Zeta.mp3"), new byte[100]);
		write(new File(storage, ".hidden/e.mp3"), new byte[10]);
		new File(storage, "alpha").mkdirs();
		return storage;
	}

	private static ListView rootList() {
		return launch(DeviceListActivity.class, new Intent(Intent.ACTION_MAIN)).get().findViewById(R.id.list_view);
	}

	private static String[] rows(ListView listView) {
		String[] rows = new String[listView.getCount()];
		for (int i = 0; i < rows.length; i++) {
			ListItem item = (ListItem) listView.getItemAtPosition(i);
			rows[i] = item.getTitle() + " | " + item.getSubString();
		}
		return rows;
	}

	/**
	 * Robolectric records the started activity without running it, so the next list is launched
	 * from that intent.
	 */
	private static ListView open(ListView listView, int position) {
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
		return launch(DeviceListActivity.class, nextStarted(DeviceListActivity.class)).get().findViewById(R.id.list_view);
	}

	/** The long press on [Local] and one entry of its menu. */
	private static ListView search(ListView root, int item) {
		// Opens the context menu of the first child, [Local], as a long press would; the menu is
		// shown as an AlertDialog whose items are clicked by index.
		root.showContextMenuForChild(root.getChildAt(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return launch(DeviceListActivity.class, nextStarted(DeviceListActivity.class)).get().findViewById(R.id.list_view);
	}

	@Test
	public void theRootListShowsTheLocalStorage() throws Exception {
		media();
		ListView root = rootList();
		assertEquals("Tip: Try long-touch on [Local]", ShadowToast.getTextOfLatestToast());
		// 5 subitems: alpha, Movies, Music, Pictures and Zeta.mp3. With the media filter on,
		// readme.txt doesn't count, and .hidden is skipped.
		assertArrayEquals(new String[] {"[Local] | 5 subitems"}, rows(root));
	}

	@Test
	public void aFolderListsFoldersFirstThenMediaFilesByName() throws Exception {
		media();
		ListView root = rootList();
		// Folders come first, then files, both ordered by name ignoring case, so alpha precedes
		// Movies. Only the first five rows are compared.
		assertArrayEquals(new String[] {"alpha | 0 subitems", "Movies | 1 subitems", "Music | 3 subitems",
				"Pictures | 1 subitems", "Zeta.mp3 | 100 B"}, Arrays.copyOfRange(rows(open(root, 0)), 0, 5));
		ListView music = open(open(root, 0), 2);
		// Filtered, Music shows 3 entries: the zero-length empty.mp3 is left out, while cover.jpg
		// stays. 1536 bytes show as 1.5 KiB.
		assertArrayEquals(new String[] {"live | 1 subitems", "a.mp3 | 1.5 KiB", "cover.jpg | 10 B"}, rows(music));

		// commit writes synchronously, so the list launched next reads the filter as off; Music
		// then counts 4 subitems, empty.mp3 included.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("filter_media_files", false).commit();
		assertArrayEquals(new String[] {"alpha | 0 subitems", "Movies | 1 subitems", "Music | 4 subitems",
				"Pictures | 1 subitems", "readme.txt | 10 B", "Zeta.mp3 | 100 B"}, rows(open(rootList(), 0)));
	}

	@Test
	public void theLongPressSearchesStorageForAudioOrAllMedia() throws Exception {
		media();
		ListView root = rootList();
		ListView audio = search(root, 2);
		waitFor("the audio files", 5000, () -> audio.getCount() == 3);
		String[] found = rows(audio);
		// Search order isn't fixed, so the rows are sorted; uppercase "Zeta" sorts before "a" by
		// char value.
		Arrays.sort(found);
		assertArrayEquals(new String[] {"Zeta.mp3 | 100 B", "a.mp3 | 1.5 KiB", "b.WAV | 2 KiB"}, found);

		ListView all = search(root, 1);
		// 6 media files: a.mp3, b.WAV, cover.jpg, c.png, d.mp4 and Zeta.mp3. The file under
		// .hidden and empty.mp3 are not among them.
		waitFor("all media files", 5000, () -> all.getCount() == 6);
	}
}
