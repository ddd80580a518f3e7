/*
 * Checks the clean goal on a tree already released at 2.0. Run from demo-app, it must remove
 * pom-2.0.xml and the done marker from all four modules and leave every original pom.xml in place.
 */
package com.sellefen.easytools.plugin.release.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CleanMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void removesTheReleasedPomsAndDoneMarkersOnly() throws Exception {
		File root = folder.getRoot();
		// The release runs first so that each module has files for the clean goal to remove.
		File app = CiTree.release(CiTree.layOut(root));
		CleanMojo clean = new CleanMojo();
		clean.setProject(CiTree.project(app));
		clean.setBaseDir(app.toURI());
		clean.execute();

		for (String module : new String[] { "core-parent", "core-util", "core-lib" }) {
			assertCleaned(new File(root, CiTree.STABLE + module));
		}
		assertCleaned(app);
	}

	private void assertCleaned(File module) {
		assertFalse(new File(module, "pom-2.0.xml").exists());
		assertFalse(new File(module, "done").exists());
		assertTrue(new File(module, "pom.xml").exists());
	}
}
