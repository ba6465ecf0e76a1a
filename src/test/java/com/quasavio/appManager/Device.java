/*
 * Sets up the Robolectric device that the AppManager tests run on and gives them the common moves.
 * install registers a package with the shadow package manager, backed by a real APK that apk packs
 * with the external aapt tool, and run sets the process list. start, tap and popup act on the
 * activity and then call settle, which waits for AppManager's loader threads and runs the main
 * looper. rows and texts turn the screen into strings.
 */
package com.quasavio.appManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the phone for the tests and the start: storage, installed apps, running processes, screen. */
final class Device {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Installs an app whose APK, packed by aapt, carries the given versionCode. */
	static PackageInfo install(String label, int versionCode, long cacheSize) throws Exception {
		PackageInfo pi = new PackageInfo();
		// The package name is the lower-cased label after com.example., so Maps becomes
		// com.example.maps, the name the tests look up.
		pi.packageName = "com.example." + label.toLowerCase();
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		pi.applicationInfo.nonLocalizedLabel = label;
		// The APK goes into the app's cache folder under the label, so a second install of the
		// same label overwrites it.
		pi.applicationInfo.sourceDir = apk(new File(context().getCacheDir(), label + ".apk"),
				pi.packageName, versionCode).getPath();
		PackageStats stats = new PackageStats(pi.packageName);
		stats.cacheSize = cacheSize;
		shadowOf(context().getPackageManager()).addPackage(pi, stats);
		// Gives each package an icon the tests can compare with the one a row shows.
		shadowOf(context().getPackageManager()).setApplicationIcon(pi.packageName, new ColorDrawable(versionCode));
		return pi;
	}

	/**
	 * Needs aapt on the PATH and the framework resources at this fixed path. The manifest-only APK
	 * carries just the package name and versionCode, and a non-zero exit from aapt throws.
	 */
	static File apk(File out, String packageName, int versionCode) throws Exception {
		File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
		try (FileWriter w = new FileWriter(manifest)) {
			w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
					+ packageName + "\" android:versionCode=\"" + versionCode + "\"/>");
		}
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
		if (aapt.waitFor() != 0)
			throw new IllegalStateException("aapt failed");
		return out;
	}

	/**
	 * Replaces the whole process list on each call; each process is named for its package, with
	 * pid 0.
	 */
	static void run(String... processNames) {
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		for (String name : processNames)
			processes.add(new RunningAppProcessInfo(name, 0, null));
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	static AppManager start() throws InterruptedException {
		AppManager a = Robolectric.setupActivity(AppManager.class);
		settle();
		return a;
	}

	static ListView list(AppManager a) {
		return (ListView) a.findViewById(R.id.ListView01);
	}

	/**
	 * tap waits for loading after the click; tapRow does not settle, and the tests read the popup
	 * right after it.
	 */
	static void tap(AppManager a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		settle();
	}

	static void tapRow(AppManager a, int position) {
		list(a).performItemClick(list(a).getChildAt(position), position, position);
	}

	static void check(AppManager a, int position) {
		list(a).getChildAt(position).findViewById(R.id.checkBox1).performClick();
	}

	/** The titles in the popup that is shown, and a tap on the one titled so. */
	static String popup(String tap) throws InterruptedException {
		LinearLayout items = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
			if (texts(items.getChildAt(i)).equals(tap))
				items.getChildAt(i).performClick();
		settle();
		return texts(items);
	}

	/** Runs the main looper until no loader thread of AppManager is left and their rows are shown. */
	static void settle() throws InterruptedException {
		boolean loading;
		// The loop ends only after a pass in which no loader thread was seen either before or
		// after the looper ran, so a thread started by a posted message keeps it going.
		do {
			loading = loading();
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (loading || loading());
	}

	static boolean loading() {
		// Loader threads are found by class name: any thread whose class is nested in AppManager,
		// such as AppManager$1, counts.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(AppManager.class.getName() + "$"))
				return true;
		return false;
	}

	/** Each row's texts, as the list shows them. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(texts(list.getChildAt(i)));
		return rows;
	}

	static String texts(View v) {
		// A TextView, Buttons included, counts as one text; groups join their children's non-empty
		// texts depth-first with " | ", so "Maps", "" and "Backed up" give "Maps | Backed up".
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				s += s.isEmpty() || t.isEmpty() ? t : " | " + t;
			}
		return s;
	}
}
