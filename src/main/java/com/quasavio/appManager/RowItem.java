/*
 * Holds the data for one app row, which is its name, package, date text, check state, version name
 * and code, new-version and backed-up flags, and file size, each read and written through a plain
 * getter and setter.
 */
package com.quasavio.appManager;

public class RowItem {

	/**
	 * String fields start empty rather than null, except versionName, which stays null until set.
	 */
	private String appName = "";
	private String packageName = "";
	private String dateTime = "";
	private boolean isChecked;
	private String versionName;
	private int versionCode;
	private boolean isNewVersion;
	private boolean isBackedUp;
	private long fileSize;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setPakageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPakageName() {
		return packageName;
	}

	public void setDateTime(String t) {
		dateTime = t;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isNewVersion() {
		return isNewVersion;
	}

	public void setNewVersion(boolean isNewVersion) {
		this.isNewVersion = isNewVersion;
	}

	public boolean isBackedUp() {
		return isBackedUp;
	}

	public void setBackedUp(boolean isBackedUp) {
		this.isBackedUp = isBackedUp;
	}

	/**
	 * Sets the three flags to false, the same values Java already gives unset booleans.
	 */
	public RowItem() {
		this.setBackedUp(false);
		this.setChecked(false);
		this.setNewVersion(false);
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
