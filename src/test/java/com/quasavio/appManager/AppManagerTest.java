/*
 * Runs AppManager under Robolectric on the simulated phone that Device builds: installed apps with
 * real aapt-made APKs, running processes, storage state and statistics. Each test sets up the
 * device, starts the activity and waits for its loader threads. It then drives tabs, row popups,
 * check boxes, menus and broadcasts, and reads the outcome as row text, toasts, started intents,
 * files and visibility. A row reads as its texts joined by " | ", so "Maps | Backed up | " plus a
 * date is the label, the backup status and the date.
 */
package com.quasavio.appManager;

import static com.quasavio.appManager.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.Menu;
import com.quasavio.FileBrowser.FileBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	/**
	 * Every APK is written during the test, so each row's date is today's, in this format.
	 */
	String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	File backups;

	@Before
	public void mount() {
		mountStorage();
		// The default backup folder on the card, used by every test that stores no other folder in
		// Settings.
		backups = new File(Environment.getExternalStorageDirectory(), "Tulu App Manager");
		backups.mkdirs();
	}

	static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Each call takes the next started intent off the shadow's queue, so two calls in a row read
	 * two different starts.
	 */
	static Intent started(AppManager a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Keeps only the first field of each row, the label, so "Maps | Backed up | ..." becomes
	 * "Maps" and sort tests can ignore dates.
	 */
	static String names(AppManager a) {
		String names = "";
		for (String row : rows(list(a)))
			names += (names.isEmpty() ? "" : " | ") + row.split(" \\| ")[0];
		return names;
	}

	/**
	 * The resource id that the ImageView's drawable was created from, which separates a generic
	 * drawable from an app's own icon.
	 */
	static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Builds the options menu the way the action bar library would, by asking the activity to fill
	 * a fresh MenuBuilder, so tests can find and invoke its items.
	 */
	static Menu menu(AppManager a) {
		Menu menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void installedTabListsInstalledAppsButThisOne() throws Exception {
		install("Maps", 1, 0);
		install("Notes", 1, 0);
		AppManager a = start();
		// The two installed apps show a label and a date but no backup status, since the backup
		// folder is empty.
		assertEquals(Arrays.asList("Maps | " + today, "Notes | " + today), rows(list(a)));
		assertEquals(a.getPackageManager().getApplicationIcon("com.example.maps"),
				((ImageView) list(a).getChildAt(0).findViewById(R.id.icon)).getDrawable());
	}

	@Test
	public void backupsInAChosenFolderAreFoundAndAnOutdatedOneGoesFirst() throws Exception {
		File chosen = new File(Environment.getExternalStorageDirectory(), "Chosen");
		chosen.mkdirs();
		new Settings(context()).setBackupFolder(chosen.getPath());
		install("Notes", 3, 0);
		install("Maps", 2, 0);
		// Notes has a backup at its installed version 3, so it reads Backed up. Maps is installed
		// at 2 over a backup at 1, so it is outdated and sorts before Notes. Old.apk belongs to no
		// installed app and gets no row here.
		apk(new File(chosen, "Notes.apk"), "com.example.notes", 3);
		apk(new File(chosen, "Maps.apk"), "com.example.maps", 1);
		apk(new File(chosen, "Old.apk"), "com.example.old", 1);
		AppManager a = start();
		assertEquals(Arrays.asList("Maps | New version, backup outdated | " + today,
				"Notes | Backed up | " + today), rows(list(a)));
		// The new tag marks the outdated row.
		assertEquals(View.VISIBLE, list(a).getChildAt(0).findViewById(R.id.newtag).getVisibility());
		tap(a, R.id.fl_backup);
		// All three files in the backup tab, Old.apk included, show an icon other than the generic
		// package drawable.
		for (int i = 0; i < 3; i++)
			assertTrue(R.drawable.ic_pakage48 != icon(list(a).getChildAt(i), R.id.icon));
	}

	@Test
	public void backupTabListsTheFilesInTheBackupFolder() throws Exception {
		apk(new File(backups, "Maps.apk"), "com.example.maps", 1);
		AppManager a = start();
		tap(a, R.id.fl_backup);
		// Backup tab rows show the file name and the date.
		assertEquals(Collections.singletonList("Maps.apk | " + today), rows(list(a)));
		// A backup folder that can't be listed still ends the loading.
		install("Maps", 1, 0);
		// Points the backup folder at a file, which cannot be listed; the installed tab must still
		// finish loading and show Maps with no status.
		new Settings(context()).setBackupFolder(new File(backups, "Maps.apk").getPath());
		a = start();
		tap(a, R.id.fl_allapps);
		assertEquals(Collections.singletonList("Maps | " + today), rows(list(a)));
	}

	@Test
	public void withoutSdCardTheBackupTabAndFolderChangeAreRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		install("Maps", 1, 0);
		AppManager a = start();
		// The missing card is announced at start.
		assertTrue(ShadowToast.showedToast("No SD card found"));
		tap(a, R.id.fl_backup);
		assertEquals("Please insert an SD card", latestToast());
		// Refusing the backup tab leaves the installed rows on screen.
		assertEquals(Collections.singletonList("Maps | " + today), rows(list(a)));
		// The change-folder item is refused as well, with its own message.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(R.id.change_folder));
		assertEquals("SD card not available", latestToast());
	}

	@Test
	public void runningTabListsRunningAppsAndStopThemAllSparesProtectedOnes() throws Exception {
		install("Maps", 1, 0);
		install("Notes", 1, 0);
		// The phone process and this app run too, but they must get no row.
		run("com.example.maps", "com.example.notes", "com.android.phone", "com.quasavio.appManager");
		AppManager a = start();
		// The list is laid out again after the loader has run but before its rows are shown.
		a.findViewById(R.id.fl_running).performClick();
		// loading() is polled here instead of settle(), so the main looper does not run, and the
		// rows are not shown, before the forced layout.
		while (loading())
			Thread.sleep(5);
		list(a).layout(0, 0, 100, 100);
		settle();
		assertEquals(Arrays.asList("Maps | " + today, "Notes | " + today), rows(list(a)));
		tap(a, R.id.btnStopAll);
		ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow ActivityManager records only the last package it was asked to kill in the
		// background, so this checks that Notes was the last one stopped.
		assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void installedRowPopupBacksUpTheApp() throws Exception {
		install("Maps", 1, 0);
		AppManager a = start();
		tapRow(a, 0);
		// popup returns all titles in order and taps Backup, which writes the APK under the
		// label's name, shows a toast and updates the row's status.
		assertEquals("Backup | Uninstall | Share | Info | Play Store", popup("Backup"));
		assertTrue(new File(backups, "Maps.apk").exists());
		assertEquals("Maps has been backed up", latestToast());
		assertEquals(Collections.singletonList("Maps | Backed up | " + today), rows(list(a)));
	}

	@Test
	public void popupActionsStartTheirScreens() throws Exception {
		// sourceDir is kept to check the APK that the Share action sends.
		String apk = install("Maps", 1, 0).applicationInfo.sourceDir;
		AppManager a = start();
		tapRow(a, 0);
		popup("Uninstall");
		Intent uninstall = started(a);
		// Uninstall opens the system delete screen for the package URI.
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.maps", uninstall.getDataString());
		tapRow(a, 0);
		popup("Info");
		assertEquals("package:com.example.maps", started(a).getDataString());
		tapRow(a, 0);
		popup("Play Store");
		// Play Store opens the market details page for the package name.
		assertEquals("market://details?id=com.example.maps", started(a).getDataString());
		tapRow(a, 0);
		popup("Share");
		// Share starts a chooser; the send intent travels inside it as EXTRA_INTENT, and its
		// stream is the installed APK.
		Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(apk)), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void runningRowPopupStopsTheApp() throws Exception {
		install("Maps", 1, 0);
		run("com.example.maps");
		AppManager a = start();
		tap(a, R.id.fl_running);
		tapRow(a, 0);
		// A running row's popup has Stop instead of Backup and no Play Store item; Stop kills the
		// package and drops its row.
		assertEquals("Stop | Uninstall | Share | Info", popup("Stop"));
		ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
		assertEquals(Collections.emptyList(), rows(list(a)));
	}

	@Test
	public void backupRowPopupInstallsAndDeletesTheFile() throws Exception {
		File maps = apk(new File(backups, "Maps.apk"), "com.example.maps", 1);
		AppManager a = start();
		tap(a, R.id.fl_backup);
		tapRow(a, 0);
		assertEquals("Install | Delete | Share | Play Store", popup("Install"));
		Intent install = started(a);
		// Both sides go through Uri.fromFile, so the comparison ignores how the install intent
		// spells its path.
		assertEquals(Uri.fromFile(maps), Uri.fromFile(new File(install.getData().getPath())));
		// Install opens the APK by the package-archive MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		tapRow(a, 0);
		popup("Delete");
		assertFalse(maps.exists());
		// Delete removes both the file and its row.
		assertEquals(Collections.emptyList(), rows(list(a)));
	}

	@Test
	public void batchButtonActsOnTheCheckedRowsOfEachTab() throws Exception {
		install("Maps", 1, 0);
		install("Notes", 1, 0);
		run("com.example.maps");
		AppManager a = start();
		Button batch = (Button) a.findViewById(R.id.btn_batch_action);
		check(a, 0);
		check(a, 1);
		// With installed rows checked, the batch button offers backup.
		assertEquals("Backup all", batch.getText().toString());
		tap(a, R.id.btn_batch_action);
		// The count is shown in a toast, with the plural wording for 2, and the button is then
		// hidden.
		assertEquals("2 apps backed up", latestToast());
		assertEquals(View.GONE, batch.getVisibility());
		tap(a, R.id.fl_backup);
		// The batch made Maps.apk and Notes.apk, so checking one and deleting it leaves one file
		// and one row: 2 minus 1.
		check(a, 0);
		assertEquals("Delete all", batch.getText().toString());
		tap(a, R.id.btn_batch_action);
		assertEquals("1 backup deleted", latestToast());
		assertEquals(1, backups.list().length);
		assertEquals(1, rows(list(a)).size());
		tap(a, R.id.fl_running);
		check(a, 0);
		tap(a, R.id.btn_batch_action);
		// Only Maps runs, so one app is stopped, with the singular wording, and the tab empties.
		assertEquals("1 app stopped", latestToast());
		assertEquals(Collections.emptyList(), rows(list(a)));
	}

	@Test
	public void backClearsTheChecksFirst() throws Exception {
		install("Maps", 1, 0);
		AppManager a = start();
		check(a, 0);
		// Back with checked rows is consumed, returning true, and clears the checks instead of
		// leaving; the box shows the unchecked drawable again.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		settle();
		assertEquals(View.GONE, a.findViewById(R.id.btn_batch_action).getVisibility());
		assertEquals(R.drawable.btn_check_off, icon(list(a).getChildAt(0), R.id.checkBox1));
	}

	@Test
	public void searchFiltersTheTabAndHighlightsTheMatch() throws Exception {
		install("Maps", 1, 0);
		install("Notes", 1, 0);
		install("Snap", 1, 0);
		AppManager a = start();
		// The search item sits at index 2 of the options menu and sort at index 3.
		MenuItemImpl search = (MenuItemImpl) menu(a).getItem(2);
		search.expandActionView();
		TextView box = (TextView) search.getActionView().findViewById(R.id.search_box);
		// The match ignores case: "AP" keeps Maps and Snap and drops Notes.
		box.setText("AP");
		settle();
		assertEquals(Arrays.asList("Maps | " + today, "Snap | " + today), rows(list(a)));
		Spanned name = (Spanned) ((TextView) list(a).getChildAt(1).findViewById(R.id.toptext)).getText();
		ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		// In "Snap" the highlighted span runs from index 2 to 4, covering "ap".
		assertEquals(2, name.getSpanStart(span));
		assertEquals(4, name.getSpanEnd(span));
		// Collapsing the search view removes the filter and brings back all 3 rows.
		search.collapseActionView();
		settle();
		assertEquals(3, rows(list(a)).size());
	}

	@Test
	public void sortMenuOrdersByDateNameAndSize() throws Exception {
		// Small is made the oldest by a modification time of 0, and big the largest by 5000 NUL
		// characters appended to its APK; Middle is plain.
		new File(install("Small", 1, 0).applicationInfo.sourceDir).setLastModified(0);
		try (FileWriter big = new FileWriter(install("big", 1, 0).applicationInfo.sourceDir, true)) {
			big.write(new char[5000]);
		}
		install("Middle", 1, 0);
		AppManager a = start();
		Menu sort = menu(a).getItem(3).getSubMenu();
		((MenuItemImpl) sort.getItem(1)).invoke();
		settle();
		assertEquals("Middle | Small | big", names(a));
		((MenuItemImpl) sort.getItem(2)).invoke();
		settle();
		assertTrue(names(a).startsWith("big"));
		((MenuItemImpl) sort.getItem(0)).invoke();
		settle();
		assertTrue(names(a).endsWith("Small"));
	}

	@Test
	public void memoryMenuShowsInternalAndSdCardFreeSpace() throws Exception {
		// The arguments are block count, free blocks and available blocks; with the shadow's
		// 4096-byte blocks, the 250 available ones make 1,024,000 bytes, shown as 1.02 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 250);
		// 1,000,000 available blocks make 4,096,000,000 bytes, shown as 4.10 GB, so sizes are
		// counted in thousands, not in 1024s.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
		AppManager a = start();
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(R.id.memory_stats));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1.02 MB", ((TextView) dialog.findViewById(R.id.textView5)).getText().toString());
		assertEquals("4.10 GB", ((TextView) dialog.findViewById(R.id.textView4)).getText().toString());
		// The dialog's button closes it.
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void clearCacheShowsTheCacheSizeAndHidesOnceFreed() throws Exception {
		install("Maps", 1, 2000);
		install("Notes", 1, 1000);
		AppManager a = start();
		View bar = a.findViewById(R.id.lnlStopAll);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// With a cache present, the bottom button clears the cache; 2000 plus 1000 bytes read as
		// 3.00 kB.
		assertEquals("Clear cache (3.00 kB)", ((Button) a.findViewById(R.id.btnStopAll)).getText().toString());
		tap(a, R.id.btnStopAll);
		// Robolectric's freeStorageAndNotify never answers: the test gives the device's answer.
		((IPackageDataObserver) ReflectionHelpers.getField(a, "mDataObserver")).onRemoveCompleted(null, true);
		settle();
		// Once the cache is freed, the bar hides.
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void changeFolderMenuOpensTheFileBrowser() throws Exception {
		AppManager a = start();
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(R.id.change_folder));
		assertEquals(FileBrowser.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void lastTabComesBackOnTheNextStartButTheBackupTabNeedsAnSdCard() throws Exception {
		install("Maps", 1, 0);
		install("Notes", 1, 0);
		run("com.example.maps");
		AppManager a = start();
		tap(a, R.id.fl_running);
		// The tab chosen before finishing is saved, so the next start opens Running, which lists
		// only Maps.
		a.finish();
		assertEquals(Collections.singletonList("Maps | " + today), rows(list(start())));
		// Tab 1 is the backup tab; without a card the next start shows the installed tab's two
		// rows instead.
		new Settings(context()).setLastTab(1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(2, rows(list(start())).size());
	}

	@Test
	public void sdCardBroadcastsAndTabSwitchesWhileLoading() throws Exception {
		apk(new File(backups, "Maps.apk"), "com.example.maps", 1);
		AppManager a = start();
		Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());
		// An eject broadcast shows a toast at once, and while the card is out the backup tab is
		// refused.
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
		settle();
		assertEquals("Please insert an SD card", latestToast());
		// Clears the toast record, so the next assertion sees a new toast and not the one from the
		// broadcast.
		ShadowToast.reset();
		tap(a, R.id.fl_backup);
		assertEquals("Please insert an SD card", latestToast());
		// After a mounted broadcast, the backup tab opens and lists the file again.
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		settle();
		tap(a, R.id.fl_backup);
		assertEquals(Collections.singletonList("Maps.apk | " + today), rows(list(a)));
		// Marks a load in progress by hand; a tab switch is then refused with a toast.
		a.isLoading = true;
		tap(a, R.id.fl_allapps);
		assertEquals("Still loading, please wait", latestToast());
	}
}
