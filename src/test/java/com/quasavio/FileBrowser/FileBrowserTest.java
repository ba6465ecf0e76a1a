/*
 * Drives the FileBrowser activity under Robolectric over a fake external storage root that holds a
 * visible folder tree, a hidden folder and a plain file. Each test opens the browser only after
 * its files and settings are in place. It then reads the list rows as text, taps rows and the
 * dialog button that follows, and checks the files, the saved settings, the toasts and whether the
 * activity is finishing.
 */
package com.quasavio.FileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavio.appManager.R;
import com.quasavio.appManager.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	File root;
	FileBrowser browser;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		// Only Apps is expected at the top level: .hidden and notes.txt are made to show that
		// hidden folders and plain files are left out, and Games appears one level down.
		new File(root, "Apps/Games").mkdirs();
		new File(root, ".hidden").mkdirs();
		new File(root, "notes.txt").createNewFile();
	}

	void open() {
		// Kept apart from start so a test can store a backup folder in Settings before the
		// activity reads it.
		browser = Robolectric.setupActivity(FileBrowser.class);
	}

	List<String> rows() {
		// Idles the main looper for 20 ms first, so rows posted after a folder change are on
		// screen; only children the ListView has laid out are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ListView list = (ListView) browser.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		return rows;
	}

	/** Taps the folder row and then the dialog's button. */
	void tapFolder(String name, int button) {
		ListView list = (ListView) browser.findViewById(R.id.listView1);
		// indexOf gives -1 for a name that is not on screen, and the click then goes to a null
		// view, so the name must be a shown row.
		int position = rows().indexOf(name);
		list.performItemClick(list.getChildAt(position), position, position);
		// Tapping a folder opens a dialog; the tests use its neutral button to enter the folder
		// and its positive button to choose it as the backup folder.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheVisibleFoldersAndUpStopsAtTheRoot() {
		open();
		assertEquals(Collections.singletonList("Apps"), rows());
		tapFolder("Apps", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Collections.singletonList("Games"), rows());
		// Two presses of up from Games: the first returns to the root and the second stays there,
		// so the rows are Apps again rather than the root's parent.
		browser.findViewById(R.id.imageButton1).performClick();
		browser.findViewById(R.id.imageButton1).performClick();
		assertEquals(Collections.singletonList("Apps"), rows());
	}

	@Test
	public void selectMakesTheFolderTheBackupFolderAndMovesTheApksOfTheOldOne() throws Exception {
		File old = new File(root, "Old");
		old.mkdirs();
		new File(old, "Maps.apk").createNewFile();
		new Settings(RuntimeEnvironment.getApplication()).setBackupFolder(old.getPath());
		open();
		tapFolder("Apps", AlertDialog.BUTTON_POSITIVE);
		File apps = new File(root, "Apps");
		assertEquals(apps.getPath(), new Settings(browser).getBackupFolder());
		assertTrue(new File(apps, "Maps.apk").exists());
		// Old held only Maps.apk, so once that moved it was empty and was removed.
		assertFalse(old.exists());
		assertEquals("New backup folder: " + apps.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void theOldFolderStaysWhileItHoldsOtherFiles() throws Exception {
		File old = new File(root, "Old");
		old.mkdirs();
		// The upper-case extension still counts as an APK and moves, while notes.txt stays behind
		// and keeps Old alive.
		new File(old, "Maps.APK").createNewFile();
		new File(old, "notes.txt").createNewFile();
		new Settings(RuntimeEnvironment.getApplication()).setBackupFolder(old.getPath());
		open();
		tapFolder("Apps", AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(root, "Apps/Maps.APK").exists());
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(old.list()));
	}

	@Test
	public void createFolderAddsTheRowAndToastsAnEmptyOrTakenName() {
		open();
		EditText name = (EditText) browser.findViewById(R.id.editText1);
		// First an empty field and then the existing name Apps each give a toast and create
		// nothing; only Music is made.
		browser.findViewById(R.id.button1).performClick();
		assertEquals("Enter a folder name", ShadowToast.getTextOfLatestToast());
		name.setText("Apps");
		browser.findViewById(R.id.button1).performClick();
		assertEquals("The folder could not be created", ShadowToast.getTextOfLatestToast());
		name.setText("Music");
		browser.findViewById(R.id.button1).performClick();
		assertTrue(new File(root, "Music").isDirectory());
		assertEquals(Arrays.asList("Apps", "Music"), rows());
		// A successful create clears the field, and the new row joins Apps in the list.
		assertEquals("", name.getText().toString());
	}

	@Test
	public void ejectingTheCardClosesTheBrowser() {
		open();
		// An eject broadcast for the root while browsing shows a toast and finishes the activity.
		browser.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please insert an SD card", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
	}
}
