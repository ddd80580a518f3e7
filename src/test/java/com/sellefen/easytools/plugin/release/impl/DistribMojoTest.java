/*
 * Checks the distrib goal on a tree released at 2.0. Run with that version, it collects demo-app's
 * installer-classified jar, built by its distrib profile, under
 * target/release/distribution/demo.app.
 */
package com.sellefen.easytools.plugin.release.impl;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DistribMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void collectsTheInstallerOfTheReleasedDistribModule() throws Exception {
		File app = CiTree.release(CiTree.layOut(folder.getRoot()));
		DistribMojo distrib = new DistribMojo();
		distrib.setProject(CiTree.project(app));
		distrib.setBaseDir(app.toURI());
		distrib.setVersion("2.0");
		distrib.setTestSkip(true);
		distrib.execute();
		assertTrue(new File(app, "target/release/distribution/demo.app/demo-app-2.0-installer.jar").exists());

		// No release was made at 3.0, so the same goal must now refuse.
		distrib.setVersion("3.0");
		CiTree.assertRefused(distrib, "Impossible to generate distrib");
	}
}
