/*
 * Tests the release goal on the CiTree repository. One run from demo-app writes a pom-2.0.xml next
 * to each SNAPSHOT module in its tree, builds the modules in dependency order and installs them in
 * a repository under demo-app's target/release. The tests also cover the goal's refusals and the
 * ordering rules of DependencyComparator.
 */
package com.sellefen.easytools.plugin.release.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.maven.model.Model;
import org.codehaus.plexus.util.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReleaseMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void releasesEachModuleInOrderOnceOnly() throws Exception {
		File root = folder.getRoot();
		File app = CiTree.release(CiTree.layOut(root));
		File parent = new File(root, CiTree.STABLE + "core-parent");
		File lib = new File(root, CiTree.STABLE + "core-lib");
		File util = new File(root, CiTree.STABLE + "core-util");

		Model parentModel = released(parent);
		assertEquals("2.0", parentModel.getVersion());
		assertEquals("2.0", parentModel.getProperties().getProperty("lib.version"));
		// The released parent's repository URL is redirected from file:/nowhere/ to the local
		// repository under demo-app.
		assertEquals(app.toURI() + "target/release/m2/repository/", parentModel.getDistributionManagement().getRepository().getUrl());
		// core-lib's literal SNAPSHOT version becomes 2.0, while demo-app keeps ${lib.version},
		// which the released parent property now sets to 2.0.
		assertEquals("2.0", released(lib).getDependencies().get(0).getVersion());
		assertEquals("${lib.version}", released(app).getDependencies().get(0).getVersion());
		// With previous at 0, the first done marker only needs a positive time, and each later
		// marker must be strictly newer than the one before.
		long previous = 0;
		// built in this order: the parent pom, core-util before core-lib that needs it, then demo-app
		for (File module : new File[] { parent, util, lib, app }) {
			assertEquals("2.0", released(module).getVersion());
			assertTrue(module + " built too early", new File(module, "done").lastModified() > previous);
			previous = new File(module, "done").lastModified();
		}
		assertEquals("2.0", released(app).getParent().getVersion());

		File repository = new File(app, "target/release/m2/repository/com/sellefen/demo");
		assertTrue(new File(repository, "core/core-parent/2.0/core-parent-2.0.pom").exists());
		assertTrue(new File(repository, "core/core-lib/2.0/core-lib-2.0.jar").exists());
		assertTrue(new File(repository, "app/demo-app/2.0/demo-app-2.0.jar").exists());

		// The second release leaves the deleted repository absent, which shows that modules
		// already released are not rebuilt or reinstalled.
		FileUtils.deleteDirectory(repository);
		CiTree.release(app);
		assertFalse(repository.exists());
	}

	@Test
	public void refusesNoVersionCyclicDependenciesAndModulesOutsideTheFolders() throws Exception {
		File root = folder.getRoot();
		File app = CiTree.layOut(root);
		// core-util now depends on core-lib, which already depends on core-util, so the tree has a
		// cycle.
		CiTree.write(root, CiTree.STABLE + "core-util", CiTree.parent("../core-parent/pom.xml")
				+ "<artifactId>core-util</artifactId>" + CiTree.dependency("core-lib", "1.0-SNAPSHOT"));
		ReleaseMojo release = new ReleaseMojo();
		release.setProject(CiTree.project(app));
		release.setBaseDir(app.toURI());
		// The missing version is reported even though the cycle is present.
		CiTree.assertRefused(release, "Version cannot be null!!!");

		release.setVersion("2.0");
		CiTree.assertRefused(release, "Cyclic dependency");

		// demo-box lies under research/dev/sandbox, outside the folders the goal accepts.
		File box = CiTree.write(root, "research/dev/sandbox/demo/box/demo-box",
				"<groupId>com.sellefen.demo.box</groupId><artifactId>demo-box</artifactId><version>1.0-SNAPSHOT</version>");
		release.setProject(CiTree.project(box));
		release.setBaseDir(box.toURI());
		CiTree.assertRefused(release, "Module in no folder of the continuous integration repository");
	}

	@Test
	public void comparesParentsByDepthAndJarsByDependency() throws Exception {
		File root = folder.getRoot();
		CiTree.layOut(root);
		CiTree.write(root, CiTree.STABLE + "core-bom", "<groupId>com.sellefen.demo.core</groupId><artifactId>core-bom</artifactId>"
				+ "<version>1.0-SNAPSHOT</version><packaging>pom</packaging>");
		CiTree.write(root, CiTree.STABLE + "core-log", CiTree.parent("../core-parent/pom.xml") + "<artifactId>core-log</artifactId>");
		Dependency parent = module(root, "core-parent");
		Dependency bom = module(root, "core-bom");
		Dependency util = module(root, "core-util");
		Dependency lib = module(root, "core-lib");
		Dependency log = module(root, "core-log");
		DependencyComparator dc = new DependencyComparator(Arrays.asList(parent, bom, util, lib, log));

		// core-parent and core-bom are parentless poms, so they compare as 0; core-util and
		// core-log are unrelated jars under the same parent, so they are also 0.
		assertEquals(0, dc.compare(parent, bom));
		assertEquals(0, dc.compare(util, log));
		// core-lib depends on core-util, so core-util sorts first: -1 one way and 1 the other.
		assertEquals(-1, dc.compare(util, lib));
		assertEquals(1, dc.compare(lib, util));
		// poms before jars
		assertEquals(-1, dc.compare(parent, util));
		assertEquals(1, dc.compare(util, parent));
	}

	private Dependency module(File root, String artifactId) throws Exception {
		return new Dependency(new File(root, CiTree.STABLE + artifactId + "/pom.xml").toURI());
	}

	/**
	 * Reads the pom-2.0.xml that the release wrote in a module's folder.
	 */
	private Model released(File module) throws Exception {
		return new Dependency(new File(module, "pom-2.0.xml").toURI()).getProjectModel().getModel();
	}
}
