package com.sellefen.easytools.plugin.release.impl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Lays out a small continuous integration repository for the tests:
 * product/dev/stable holds the parent pom core-parent and the jars core-lib and core-util,
 * which core-lib depends on, research/dev/experimental holds the jar demo-app, which depends on core-lib
 * through the SNAPSHOT property lib.version of core-parent, and has a distrib profile.
 */
public class CiTree {

	/**
	 * Ends with a slash so module names can be appended directly, as in STABLE + "core-lib".
	 */
	public static final String STABLE = "product/dev/stable/demo/core/";

	/**
	 * Six folders below the root; the relative parent path written for demo-app depends on this
	 * depth.
	 */
	public static final String APP = "research/dev/experimental/demo/app/demo-app";

	/**
	 * @return the folder of demo-app
	 */
	public static File layOut(File root) throws IOException {
		// The only module with no parent. lib.version is the SNAPSHOT that releasing must rewrite,
		// and the file:/nowhere/ URL must be redirected into demo-app's target, as ReleaseMojoTest
		// checks.
		write(root, STABLE + "core-parent", "<groupId>com.sellefen.demo.core</groupId><artifactId>core-parent</artifactId>"
				+ "<version>1.0-SNAPSHOT</version><packaging>pom</packaging>"
				+ "<properties><lib.version>1.0-SNAPSHOT</lib.version>"
				+ "<maven.compiler.source>1.8</maven.compiler.source><maven.compiler.target>1.8</maven.compiler.target></properties>"
				+ "<distributionManagement><repository><id>ci</id><url>file:/nowhere/</url></repository></distributionManagement>");
		// No groupId or version here: both are inherited from core-parent, so they resolve to
		// com.sellefen.demo.core and 1.0-SNAPSHOT.
		write(root, STABLE + "core-util", parent("../core-parent/pom.xml") + "<artifactId>core-util</artifactId>");
		write(root, STABLE + "core-lib", parent("../core-parent/pom.xml") + "<artifactId>core-lib</artifactId>"
				+ dependency("core-util", "1.0-SNAPSHOT"));
		// One "../" per folder of APP climbs back to the root; change both together.
		return write(root, APP, parent("../../../../../../" + STABLE + "core-parent/pom.xml")
				+ "<groupId>com.sellefen.demo.app</groupId><artifactId>demo-app</artifactId>"
				+ dependency("core-lib", "${lib.version}")
				+ "<profiles><profile><id>distrib</id><build><plugins><plugin>"
				+ "<artifactId>maven-jar-plugin</artifactId><executions><execution><id>installer</id><goals><goal>jar</goal></goals>"
				+ "<configuration><classifier>installer</classifier></configuration></execution></executions>"
				+ "</plugin></plugins></build></profile></profiles>");
	}

	public static String parent(String relativePath) {
		return "<parent><groupId>com.sellefen.demo.core</groupId><artifactId>core-parent</artifactId>"
				+ "<version>1.0-SNAPSHOT</version><relativePath>" + relativePath + "</relativePath></parent>";
	}

	/**
	 * The groupId is fixed, so only core modules can be named as dependencies.
	 */
	public static String dependency(String artifactId, String version) {
		return "<dependencies><dependency><groupId>com.sellefen.demo.core</groupId><artifactId>" + artifactId
				+ "</artifactId><version>" + version + "</version></dependency></dependencies>";
	}

	/**
	 * Writes the pom.xml of a module.
	 *
	 * @return the folder of the module
	 */
	public static File write(File root, String path, String content) throws IOException {
		File dir = new File(root, path);
		// An existing folder is fine, which lets a test overwrite a pom already laid out.
		dir.mkdirs();
		Writer writer = new FileWriter(new File(dir, "pom.xml"));
		// Content holds only the body of project; the wrapper and modelVersion are added here.
		writer.write("<project><modelVersion>4.0.0</modelVersion>" + content + "</project>");
		writer.close();
		return dir;
	}

	/**
	 * Releases the tree at 2.0 from demo-app, skipping the tests.
	 *
	 * @return the folder of demo-app
	 */
	public static File release(File app) throws Exception {
		ReleaseMojo release = new ReleaseMojo();
		release.setProject(project(app));
		release.setBaseDir(app.toURI());
		release.setVersion("2.0");
		release.setTestSkip(true);
		release.execute();
		return app;
	}

	/**
	 * @return the project of the module in dir, as Maven gives it to a goal run there
	 */
	public static MavenProject project(File dir) throws Exception {
		return new Dependency(new File(dir, "pom.xml").toURI()).getProjectModel();
	}

	/**
	 * Runs the goal and checks that it refuses with this message.
	 */
	public static void assertRefused(AbstractMojo mojo, String message) throws Exception {
		try {
			mojo.execute();
			// fail throws an AssertionError, which the catch below does not swallow.
			fail("no refusal: " + message);
		} catch (MojoExecutionException e) {
			// A substring match, so a caller may pass just part of the text; the full message is
			// shown if it fails.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
