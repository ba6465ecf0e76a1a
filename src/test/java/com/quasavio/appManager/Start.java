/*
 * Uses Device's start, which waits for loading, so the printed rows are the loaded list; the tab
 * labels are read from the parent of the first tab.
 */
package com.quasavio.appManager;

import static com.quasavio.appManager.Device.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: AppManager on a simulated device with external storage mounted and one
 * installed app for each name in -Dapps, printing what the screen shows once the list has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void show() throws Exception {
		mountStorage();
		// The property is split on commas and empty entries are skipped, so -Dapps=Maps,Notes
		// installs two apps and no property installs none.
		for (String app : System.getProperty("apps", "").split(","))
			if (!app.isEmpty())
				install(app, 1, 0);
		AppManager a = Device.start();
		System.out.println("Tabs: " + texts((View) a.findViewById(R.id.fl_allapps).getParent()));
		for (String row : rows(list(a)))
			System.out.println("Row: " + row);
	}
}
