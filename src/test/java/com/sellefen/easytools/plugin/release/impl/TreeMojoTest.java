/*
 * Tests the tree goal. Run from demo-app's folder, it finds the SNAPSHOT modules reached through
 * the app's dependency and its parent, and locates each one at its pom.xml in the stable folder.
 * It refuses a base folder outside research, and a SNAPSHOT dependency that has no pom in the
 * repository.
 */
package com.sellefen.easytools.plugin.release.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeMojoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void findsTheSnapshotParentAndDependencyInTheTree() throws Exception {
		File root = folder.getRoot();
		File app = CiTree.layOut(root);
		TreeMojo tree = new TreeMojo();
		tree.setProject(CiTree.project(app));
		tree.setBaseDir(app.toURI());
		tree.execute();

		List<Dependency> deps = tree.getAllDependencies(tree.getProject());
		// The order is core-lib, then core-util, which core-lib depends on, then the parent
		// core-parent; the location checks tie each entry to its own pom.
		assertEquals("[com.sellefen.demo.core:core-lib:1.0-SNAPSHOT, com.sellefen.demo.core:core-util:1.0-SNAPSHOT, "
				+ "com.sellefen.demo.core:core-parent:1.0-SNAPSHOT]", deps.toString());
		assertEquals(new File(root, CiTree.STABLE + "core-lib/pom.xml").toURI(), deps.get(0).getLocation());
		assertEquals(new File(root, CiTree.STABLE + "core-util/pom.xml").toURI(), deps.get(1).getLocation());
		assertEquals(new File(root, CiTree.STABLE + "core-parent/pom.xml").toURI(), deps.get(2).getLocation());
	}

	@Test
	public void refusesABaseDirOutsideResearchAndASnapshotThatNoReferenceHolds() throws Exception {
		File app = CiTree.layOut(folder.getRoot());
		TreeMojo tree = new TreeMojo();
		tree.setProject(CiTree.project(app));
		// The project is still demo-app, but the base folder is a stable module, and the goal
		// refuses that folder.
		tree.setBaseDir(new File(folder.getRoot(), CiTree.STABLE + "core-lib").toURI());
		CiTree.assertRefused(tree, "continuous integration repository");

		MavenProject project = CiTree.project(app);
		org.apache.maven.model.Dependency missing = new org.apache.maven.model.Dependency();
		missing.setGroupId("com.sellefen.demo.core");
		missing.setArtifactId("core-missing");
		missing.setVersion("1.0-SNAPSHOT");
		// core-missing has no module in the tree, so the goal cannot find a pom for it.
		project.getModel().addDependency(missing);
		tree.setProject(project);
		tree.setBaseDir(app.toURI());
		CiTree.assertRefused(tree, "Impossible to find this dependence in ci repository: com.sellefen.demo.core:core-missing");
	}
}
