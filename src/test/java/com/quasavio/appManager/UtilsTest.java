/*
 * Checks Utils.copyfile on real temporary files: a copy over a larger file, and a copy from a
 * missing source.
 */
package com.quasavio.appManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class UtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copyfileOverwritesAndSaysOkOrGivesTheErrorText() throws Exception {
		File from = folder.newFile("Maps.apk");
		File to = folder.newFile("copy.apk");
		Files.write(from.toPath(), new byte[3000]);
		// The target starts at 5000 bytes, so ending at 3000 shows it is overwritten, not appended
		// to.
		Files.write(to.toPath(), new byte[5000]);
		assertEquals("OK", Utils.copyfile(from.getPath(), to.getPath()));
		assertEquals(3000, to.length());
		// A missing source returns the exception's text rather than throwing.
		String error = Utils.copyfile(new File(folder.getRoot(), "gone.apk").getPath(), to.getPath());
		assertTrue(error, error.startsWith("java.io.FileNotFoundException: "));
	}
}
