/*
 * Builds installers for each module of the project tree that declares a profile with id distrib
 * and copies them into target/release/distribution under the base directory. execute requires the
 * release version and gathers internal snapshot child modules, the parent POMs of the root and of
 * those children, and the root pom.xml. It keeps those with a distrib profile and calls process on
 * each in turn. process requires pom-<version>.xml beside the module pom and creates the
 * distribution folder. installDistrib then runs an external mvn install with -Pdistrib in the
 * module directory, waits for it, and copies matching files from the module's target directory
 * into a subfolder named from the groupId. Failures surface as MojoExecutionException.
 */
package com.sellefen.easytools.plugin.release.impl;

import com.sellefen.easytools.plugin.release.impl.util.FileUtil;
import com.sellefen.easytools.plugin.release.impl.util.OSValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.maven.model.Profile;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Builds the modules that have a distrib profile and collects their installers.
 *
 * @goal distrib
 */
public class DistribMojo extends AbstractMojo {
	
	private static Logger log = Logger.getLogger(DistribMojo.class.getName());
    
	/**
	 * Version of the release
	 *
	 * @parameter alias="releaseVersion" expression="${releaseVersion}"
	 */
	protected String version = null;
	/**
	 * -DtestSkip pour sauter les tests
	 *
	 * @parameter alias="testSkip" expression="${testSkip}" default-value="false"
	 */
	protected boolean testSkip = false;
	/**
	 * -Dclean pour nettoyer avant de construire
	 *
	 * @parameter alias="clean" expression="${clean}" default-value="false"
	 */
	protected boolean clean = false;
	
	/**
	 * The Maven Project Object
	 *
	 * @parameter expression="${project}"
	 * @required
	 * @readonly
	 */
	private MavenProject project = null;
	
	/**
	 * Owns the base directory used for all output paths and finds the internal snapshot modules;
	 * setBaseDir only forwards to it.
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

	public boolean isClean() {
		return clean;
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	public void execute() throws MojoExecutionException {
		try {
			if (project != null) {
				// Checked first because every pom and installer name below includes the version;
				// the catch below rewraps this exception and keeps its message.
				if (version == null) {
					throw new MojoExecutionException(
							"Version cannot be null!!!");
				}
				this.tree.setProject(this.getProject());
				this.tree.validBaseDir();
				System.out.println("start tree on projet: "
						+ project.getArtifactId());
				
				List<Dependency> childDependencies = new ArrayList<Dependency>();
				// Both tree lookups fill the list they are given in place; the parent lookups for
				// the root and for every child all append to parentDependencies.
				this.tree.getAllInternalSnapshotChildInDependencies(project, childDependencies, 0);
				
				List<Dependency> parentDependencies = new ArrayList<Dependency>();
				this.tree.getAllInternalSnapshotParentDependencies(project.getModel().getParent(), parentDependencies, 0);
				
				for(Dependency dependence : childDependencies){
					this.tree.getAllInternalSnapshotParentDependencies(dependence.getParent(), parentDependencies, 0);
				}
				for(Dependency dependence : parentDependencies){
					System.out.println(dependence);
				}
				
				List<Dependency> allDependencies = new ArrayList<Dependency>();
				allDependencies.addAll(childDependencies);
				allDependencies.addAll(parentDependencies);
				// The root pom is appended last, so distrib modules are built in the order
				// children, parents, root.
				allDependencies.add(new Dependency(
									URI.create(this.tree.getBaseDir().toString()+ "/pom.xml")));
				List<Dependency> distrib = this.verifyIfIsADistrib(allDependencies);
				for(Dependency d : distrib){
					this.process(d);
				}
			}
		} catch (Exception e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}
	
	private void process(Dependency dependence) throws MojoExecutionException{
		//verify if exist pom
		URI pomUri = URI.create(dependence.getLocation().toString().replace("pom.xml", "pom-"+this.version +".xml"));
		File f = new File(pomUri);
		if(!f.exists()){
			throw new MojoExecutionException("Impossible to generate distrib corresponding to this version: " + this.version
											+ ". this file "+ "pom-" + this.version+".xml" + "does not exist");
		}
		//create distribution directory
		File destination = new File(URI.create(this.tree.getBaseDir().toString() + "target/release/distribution"));
		destination.mkdirs();
		this.installDistrib(dependence);
		
	}
	
	/**
	 * Echoes each line to standard output until end of stream, then closes the reader.
	 */
	private void writeInputStream(InputStream ips) throws IOException{
		InputStreamReader ipsr=new InputStreamReader(ips);
        BufferedReader br=new BufferedReader(ipsr);
        String ligne;
        while ((ligne=br.readLine())!=null){
        	System.out.println(ligne);
        	System.out.flush();
        }
        br.close();
	}
	
	private List<Dependency> verifyIfIsADistrib(List<Dependency> allDependencies) {
		List<Dependency> distrib = new ArrayList<Dependency>();
		for(Dependency dep : allDependencies){
			for(Profile pr : dep.getProjectModel().getModel().getProfiles()){
				// Marks and selects any module whose model declares a profile with id distrib.
				if(pr.getId().equals("distrib")){
					dep.setDistrib(true);
					distrib.add(dep);
					System.out.println("Distribution to generate in : " + dep.getArtifactId());
				}
			}
		}
		return distrib;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isTestSkip() {
		return testSkip;
	}

	public void setTestSkip(boolean testSkip) {
		this.testSkip = testSkip;
	}
	
	public List<File> installDistrib(Dependency dependence) throws MojoExecutionException{
		List<File> distribs = new ArrayList<File>();
		// Both variables are checked before anything runs; only MAVEN_HOME is used to locate the
		// mvn launcher.
		String javaPath = System.getenv("JAVA_HOME");
		if(javaPath == null){
			throw new MojoExecutionException("JAVA_HOME must be setted!!!");
		}
		String mavenPath = System.getenv("MAVEN_HOME");
		if(mavenPath == null){
			throw new MojoExecutionException("MAVEN_HOME is not setted!!!");
		}
		try {
			String script = null;
			if(OSValidator.isWindows()){
				script = System.getenv("MAVEN_HOME") + "/bin/mvn.bat";
			}else if(OSValidator.isMac() || OSValidator.isUnix()){
				script = System.getenv("MAVEN_HOME") + "/bin/mvn";
			}else{
				throw new MojoExecutionException("Sorry, but this OS is not supported. EasiestDEMO SDK run on Windows, Mac or Unix system");
			}
			ProcessBuilder pb = new ProcessBuilder(script);
			// The build runs in the module directory, obtained by stripping pom.xml from the
			// location, e.g. file:/work/app/pom.xml gives file:/work/app/.
			pb.directory( new File(URI.create(dependence.getLocation().toString().replace("pom.xml", ""))));
            String pomFile = null;
            // Snapshot versions build the plain pom.xml and releases build pom-<version>.xml, e.g.
            // 2.0 gives pom-2.0.xml.
            if(version.contains("SNAPSHOT")){
                pomFile = "pom.xml";
            }else{
               pomFile = "pom-"+version+".xml";
            }
            
            System.out.println("generate distribution of: "+ dependence.getArtifactId());
            // Tests are skipped only when testSkip is set and the module does not require them;
            // clean adds the clean goal before install.
            if(testSkip && !dependence.isTestIsRequired()){
	            if(clean){
	            	System.out.println("start command: " + script +  " install" + " -f="+ pomFile + " -e" + " -Dmaven.test.skip" + " -Pdistrib");
	            	pb.command(script, "clean", "install", "-f=" + pomFile, "-e" , "-Dmaven.test.skip", "-Pdistrib");
	           		
	            }else{
	            	System.out.println("start command: " + script +  " install" + " -f="+ pomFile + " -e" + " -Dmaven.test.skip" + " -Pdistrib");
	            	pb.command(script, "install", "-f=" + pomFile, "-e" , "-Dmaven.test.skip", "-Pdistrib");
	            }
	          }else{
	        	  
				if(clean){
	            	System.out.println("start command: " + script +  " install" + " -f="+ pomFile + " -e" + " -Pdistrib");
	            	pb.command(script, "clean", "install", "-f=" + pomFile, "-e", "-Pdistrib");
				}else{
	            	System.out.println("start command: " + script +  " install" + " -f="+ pomFile + " -e" + " -Pdistrib");
					pb.command(script, "install", "-f=" + pomFile, "-e", "-Pdistrib");
				}
	          }
            
	            // With stderr merged into stdout, the first reader drains all output; reading it
	            // before waitFor keeps the child from blocking on a full pipe.
	            pb.redirectErrorStream(true);

	            Process p = pb.start();

	            this.writeInputStream(p.getInputStream());
	            this.writeInputStream(p.getErrorStream());
	            
	            p.waitFor();
	            
	            // A non-zero exit aborts before any installer is copied.
	            if(p.exitValue() != 0){
	            	throw new MojoExecutionException("Impossible to create distribution for : "+ pomFile);
	            }
            
            List<File> installers = this.findInstallersInTargetRepo(dependence);
            
            // Output goes to a folder named after the groupId minus com.sellefen., e.g.
            // com.sellefen.tools gives target/release/distribution/tools/.
            File destinationRepo = new File(URI.create(this.tree.getBaseDir().toString() + "target/release/distribution/" + 
            										dependence.getGroupId().replace("com.sellefen.", "")+"/" ));
            destinationRepo.mkdirs();
            
            InputStream source;
            OutputStream destination;
            for(File installer : installers){
            	source = new FileInputStream(installer);
            	System.out.println("Move installer " + installer.getName() + " to " + destinationRepo);
            	File outFile = new File(URI.create(this.tree.getBaseDir().toString() + "target/release/distribution/" 
            							+ dependence.getGroupId().replace("com.sellefen.", "")+"/" + installer.getName() ));
            	// Each installer is copied with FileUtil.copy into a new file of the same name,
            	// which is added to the returned list.
            	outFile.createNewFile();
            	destination = new FileOutputStream(outFile);
            	FileUtil.copy(source, destination);
            	distribs.add(outFile);
            }
            return distribs;
		} catch (IOException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	private List<File> findInstallersInTargetRepo(Dependency dependence) throws MojoExecutionException{
		List<File> inst = new ArrayList<File>();
		// Scans the module's target directory as listed by FileUtil.getAllFiles.
		File destination = new File(URI.create(dependence.getLocation().toString().replace("pom.xml", "target")));
		try {
			for(File f : FileUtil.getAllFiles(destination)){
				// Keeps names that contain installer or end in .war or .zip and also contain the
				// version, e.g. app-1.2.zip for 1.2, but skips names ending in .dir.
				if((f.getName().contains("installer") || f.getName().endsWith(".war") || f.getName().endsWith(".zip")) && f.getName().contains(this.version)){
					if(f.getName().endsWith(".dir")){
						continue;
					}
					inst.add(f);
					System.out.println("Installer to deploy: " + f);
				}
			}
			return inst;
		} catch (Exception e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}
}
