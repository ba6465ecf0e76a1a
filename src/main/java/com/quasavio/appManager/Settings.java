/*
 * Wraps the default SharedPreferences to save and read the last shown tab and the backup folder,
 * committing each write synchronously with commit().
 */
package com.quasavio.appManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Settings {
	private static final int DISPLAY_INSTALL_APP = 0;
	private static final int DISPLAY_BACKUP_APP = 1;
	private static final int DISPLAY_RUNNING_APP = 2;
	public static final String BACKUP_FOLDER = "backup_folder";
	public static String appPackageName = "com.quasavio.appManager";
	public static String LASTTAB = "last_tab";

	private SharedPreferences prefs;

	/**
	 * Kept only in memory on this instance and never saved, so each new Settings starts false
	 * until setHasSdCard is called.
	 */
	private boolean hasSdCard;

	public Settings(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setLastTab(int lastTab) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt(LASTTAB, lastTab);
		editor.commit();
	}

	public int getLastTab() {
		int lastTab = this.prefs.getInt(LASTTAB, DISPLAY_INSTALL_APP);
		// A saved backup tab falls back to the install tab when no card is flagged.
		if (!hasSdCard() && lastTab == DISPLAY_BACKUP_APP) {
			lastTab = DISPLAY_INSTALL_APP;
		}
		return lastTab;
	}

	public void setBackupFolder(String folder) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(BACKUP_FOLDER, folder);
		editor.commit();
	}


	public String getBackupFolder(String defaultFolder) {
		return this.prefs.getString(BACKUP_FOLDER, defaultFolder);
	}

	/**
	 * Returns null when no folder has been saved yet.
	 */
	public String getBackupFolder() {
		return this.prefs.getString(BACKUP_FOLDER, null);
	}

	public void setHasSdCard(boolean hasSdCard) {
		this.hasSdCard = hasSdCard;		
	}

	public boolean hasSdCard() {
		return this.hasSdCard;
	}
}
