/*
 * Loads a module's pom.xml from a file URI into a MavenProject when constructed, and answers its
 * coordinates, parent and packaging type from that model. getChildDependencies hands the model and
 * this location to a TreeMojo to collect the internal snapshot modules it depends on. write
 * serializes the same model object, so edits made through getProjectModel are saved. The test flag
 * is plain state that callers set and read.
 */
package com.sellefen.easytools.plugin.release.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Parent;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * A module of the continuous integration repository, read from its pom.xml as it is written.
 */
public class Dependency {

	public enum Type {
		POM, JAR
	}

	private URI location = null;

	private MavenProject projectModel = null;

	private boolean testIsRequired = false;

	private boolean distrib = false;

	public Dependency(URI location) throws IOException, XmlPullParserException {
		this.location = location;
		// new File(URI) accepts only an absolute file: URI, so location must point to a local pom
		// file.
		InputStream in = new FileInputStream(new File(location));
		try {
			this.projectModel = new MavenProject(new MavenXpp3Reader().read(in));
		} finally {
			// Closing in finally releases the file even when the read fails with an
			// XmlPullParserException.
			in.close();
		}
	}

	public Dependency(Parent parent, URI location) throws IOException, XmlPullParserException {
		this(location);
	}

	public Dependency(org.apache.maven.model.Dependency dependency, URI location) throws IOException, XmlPullParserException {
		this(location);
	}

	public URI getLocation() {
		return location;
	}

	public MavenProject getProjectModel() {
		return projectModel;
	}

	public String getGroupId() {
		return projectModel.getGroupId();
	}

	public String getArtifactId() {
		return projectModel.getArtifactId();
	}

	public String getVersion() {
		return projectModel.getVersion();
	}

	public Parent getParent() {
		return projectModel.getModel().getParent();
	}

	public Type getType() {
		// Only the exact packaging "pom" gives POM; any other value, such as "war" or null, counts
		// as JAR.
		return "pom".equals(projectModel.getPackaging()) ? Type.POM : Type.JAR;
	}

	/**
	 * @return the internal snapshot modules that this one depends on
	 */
	public List<Dependency> getChildDependencies() throws MojoExecutionException {
		// A fresh list is made on each call and filled in place by the tree walk, so repeated
		// calls do not pile up results.
		List<Dependency> childDependencies = new ArrayList<Dependency>();
		TreeMojo tree = new TreeMojo();
		tree.setBaseDir(location);
		tree.getAllInternalSnapshotChildInDependencies(projectModel, childDependencies, 0);
		return childDependencies;
	}

	public boolean isTestIsRequired() {
		return testIsRequired;
	}

	public void setTestIsRequired(boolean testIsRequired) {
		this.testIsRequired = testIsRequired;
	}

	public void setDistrib(boolean distrib) {
		this.distrib = distrib;
	}

	/**
	 * Write the model, with its changes, as a pom file at uri.
	 */
	public void write(URI uri) throws IOException {
		OutputStream out = new FileOutputStream(new File(uri));
		try {
			new MavenXpp3Writer().write(out, projectModel.getModel());
		} finally {
			out.close();
		}
	}

	public String toString() {
		// Gives groupId:artifactId:version, e.g. g:a:1.0-SNAPSHOT.
		return getGroupId() + ":" + getArtifactId() + ":" + getVersion();
	}
}
