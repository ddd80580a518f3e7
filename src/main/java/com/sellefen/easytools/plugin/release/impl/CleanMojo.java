/*
 * Deletes release leftovers beside every pom.xml of a project tree: extra pom*.xml files and a
 * file named done. execute gives the injected project to an internal TreeMojo and collects the
 * dependencies it returns plus the root pom.xml under the tree's base directory. It then passes
 * that one list to deleteVersioningPom and afterwards to deleteDonePom. Existing files that cannot
 * be deleted are reported on standard error and skipped, exceptions are wrapped in
 * MojoExecutionException, and without a project nothing happens.
 */
package com.sellefen.easytools.plugin.release.impl;

import com.sellefen.easytools.plugin.release.impl.util.FileUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Removes the released poms and done markers.
 *
 * @goal clean
 */
public class CleanMojo extends AbstractMojo {
	
	private static Logger log = Logger.getLogger(CleanMojo.class.getName());
    
	protected String version = null;
	
	/**
	 * The Maven Project Object
	 *
	 * @parameter expression="${project}"
	 * @required
	 * @readonly
	 */
	private MavenProject project = null;
	
	/**
	 * Holds the base directory and does the validation and dependency discovery, so setBaseDir
	 * only forwards to it.
	 */
	private TreeMojo tree = new TreeMojo();
	
	public void setBaseDir(URI baseDir){
		this.tree.setBaseDir(baseDir);
	}
	
	public MavenProject getProject() {
		return project;
	}

	public void setProject(MavenProject project) {
		this.project = project;
	}

	public void execute() throws MojoExecutionException {
		try {
			if (project != null) {
				this.tree.setProject(this.getProject());
				this.tree.validBaseDir();
				System.out.println("start tree on projet: "
						+ project.getArtifactId());
				
				List<Dependency> allDependencies = new ArrayList<Dependency>();

				allDependencies.addAll(this.tree.getAllDependencies(project));
				// The root pom is added explicitly so its own directory is cleaned as well; its
				// URI is the base-dir string plus /pom.xml.
				allDependencies.add(new Dependency(
									URI.create(this.tree.getBaseDir().toString()+ "/pom.xml")));

				this.deleteVersioningPom(allDependencies);
				this.deleteDonePom(allDependencies);
			}
		} catch (Exception e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	public void deleteVersioningPom(List<Dependency> allDependencies) throws Exception{
		
		for(Dependency dep : allDependencies){
			// find the released pom files next to this pom.xml
			List<File> releasedpoms = this.findReleasedPoms(dep.getLocation());
			for(File f : releasedpoms){
				if(f.exists()){
					if(!f.delete()){
						System.err.println("Impossible to delete: " + f);
					}
				}
			}
		}
	}

	private List<File> findReleasedPoms(URI location) throws Exception {
        List<File> releasedPoms = new ArrayList<File>();
        // The location must be a file URI; if its parent is not a directory, the empty list is
        // returned.
        File dirPom = new File(location).getParentFile();
        if (dirPom.isDirectory()) {
            Iterator<File> it = FileUtil.getAllFiles(dirPom).iterator();
            while (it.hasNext()) {
                File f = it.next();
                // Keeps xml files whose path contains a separator followed by pom, except a plain
                // pom.xml: dir/pom-1.0.xml matches, while dir/pom.xml and dir/app.xml do not.
                if (f.isFile() && f.toString().contains(File.separator + "pom") && f.toString().endsWith(".xml") && !f.toString().endsWith(File.separator + "pom.xml")) {
                    releasedPoms.add(f);
                }
            }
            return releasedPoms;
        }
        return releasedPoms;
    }
	
	public void deleteDonePom(List<Dependency> allDependencies){
		for(Dependency dep : allDependencies){
			File f = new File(URI.create(dep.getLocation().toString().replace("pom.xml", "done")));
			if(f.exists()){
				if(!f.delete()){
					System.err.println("Impossible to delete: " + f);
				}
			}
		}
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	
}
