package com.quasavio.appManager;

import static com.quasavio.appManager.Device.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
	@Test
	public void installedTabListsInstalledAppsButThisOne() throws Exception {
		mountStorage();
		install("Maps", 1, 0);
		install("Notes", 1, 0);
		AppManager a = Robolectric.setupActivity(AppManager.class);
		settle();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(Arrays.asList("Maps | " + today, "Notes | " + today), rows((ListView) a.findViewById(R.id.ListView01)));
	}
}
