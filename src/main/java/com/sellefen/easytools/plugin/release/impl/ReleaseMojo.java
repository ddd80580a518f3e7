package com.sellefen.easytools.plugin.release.impl;

import com.sellefen.easytools.plugin.release.impl.Dependency.Type;
import com.sellefen.easytools.plugin.release.impl.util.OSValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * This plugin make incremential release of module
 * in this order: bootstrap, stable, cooking, prod, experimental, commons, projects.
 * The version is the same for each modules.
 * 
 * @goal release
 */
public class ReleaseMojo extends AbstractMojo {
	private static Logger log = Logger.getLogger(ReleaseMojo.class.getName());
	
	/**
	 * Each value's text is the folder name that findReferenceTag looks for as "/name/" in a module
	 * location. Declaration order is not the build order: execute builds cooking before prod.
	 */
	public enum ReferenceTag {
		BOOTSTRAP("bootstrap"),STABLE("stable"),PROD("prod"),COOKING("cooking"),EXPERIMENTAL("experimental"),COMMONS("commons"),PROJECTS("projects");		

		private String val = null;
		ReferenceTag(String val) {
			this.val = val;
		}
		
		public String toString() {
			return val;
		}
	}
	
	/**
	* The Maven Project Object
	*
    * @parameter expression="${project}"
    * @required 
	* @readonly
	*/
	private MavenProject project = null;

	/**
	 * Version of this artifact
	 * 
	 * @parameter alias="releaseVersion" expression="${releaseVersion}" 
	 * 
	 */
	protected String version = null;
	
	/**
	 * -DtestSkip pour sauter les tests
	 * 
	 * @parameter alias="testSkip" expression="${testSkip}" default-value="false"
	 */
	protected boolean testSkip = false;
	
	/**
	 * -Djavadoc pour générer et attacher le javadoc au jar
	 * 
	 * @parameter alias="javadoc" expression="${javadoc}" default-value="false"
	 */
	protected boolean javadoc = false;

	private Map<ReferenceTag, Map<Type, List<Dependency>>> dependenciesMap = new HashMap<ReferenceTag, Map<Type, List<Dependency>>>();
	private TreeMojo tree = new TreeMojo();
	
	private List<String> propertyTagContainingSnapshotVersion = new ArrayList<String>();
	public MavenProject getProject() {
		return project;
	}
	
	
	public void setProject(MavenProject project) {
		this.project = project;
	}
	
	
	public String getVersion() {
		return version;
	}
	

	public void setVersion(String version) {
		this.version = version;
	}


	/**
	 * Does nothing when no project is injected. Every failure, including a failing module build,
	 * is rethrown as a MojoExecutionException carrying the original message.
	 */
	public void execute() throws MojoExecutionException {
		try {
		       
			if (project != null) {
				if(version == null){
					throw new MojoExecutionException("Version cannot be null!!!");
				}
				
				// Set projects of tree
				tree.setProject(this.getProject());
				tree.validBaseDir();

				System.out.println("start release on projet: " + project.getArtifactId());
				
				List<Dependency> allDependencies = new ArrayList<Dependency>();
				allDependencies.addAll(tree.getAllDependencies(project));
				
				
				
				System.out.println("zzozozozozozozozozzooz: " + URI.create(tree.getBaseDir().toString() + "/pom.xml"));
				
				// The root pom under the base directory is released along with the modules the
				// tree found.
				allDependencies.add(new Dependency(URI.create(tree.getBaseDir().toString() + "/pom.xml")));
				
				for(Dependency dep: allDependencies){
				  System.out.println("dep: " + dep.getArtifactId());
				}
				
				
				
				sortAllDependencies(allDependencies);
				
				// This must run before the changeVersion loop. The test-jar check needs SNAPSHOT
				// versions, and findDependency compares versions, but changeVersion replaces those
				// versions with the release version.
				verifyIfTestIsRequired(allDependencies);
				
				// Every model gets the release version and repository before any module is built,
				// so each pom-<version>.xml written by process already carries the rewritten
				// versions.
				for(Dependency dep: allDependencies){
				  changeVersion(dep);
				  changeDistributionManagementAndAddReleaseProperty(dep);
				}
				
				// Phases are built in this fixed order, and within each phase POM modules come
				// before JAR modules. The order comes from these loops, not from the declaration
				// order of ReferenceTag. Every tag and type key exists because sortAllDependencies
				// creates empty lists for all of them.
				for(Dependency dependence: dependenciesMap.get(ReferenceTag.BOOTSTRAP).get(Type.POM)){
					process(dependence);
				}
				
				for(Dependency dependence: dependenciesMap.get(ReferenceTag.BOOTSTRAP).get(Type.JAR)){
					process(dependence);
				}
				
				System.out
				.println("*************************** List of pom of stable: \n"
						+ dependenciesMap.get(ReferenceTag.STABLE)
						.get(Type.POM));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.STABLE).get(Type.POM)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of jar of stable: \n"
								+ dependenciesMap.get(ReferenceTag.STABLE).get(
										Type.JAR));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.STABLE).get(Type.JAR)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of pom of cooking: \n"
								+ dependenciesMap.get(ReferenceTag.COOKING)
										.get(Type.POM));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.COOKING).get(Type.POM)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of jar of cooking: \n"
								+ dependenciesMap.get(ReferenceTag.COOKING).get(
										Type.JAR));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.COOKING).get(Type.JAR)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of pom of prod: \n"
								+ dependenciesMap.get(ReferenceTag.PROD).get(
										Type.POM));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.PROD).get(Type.POM)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of jar of prod: \n"
								+ dependenciesMap.get(ReferenceTag.PROD).get(
										Type.JAR));
				for (Dependency dependence : dependenciesMap
						.get(ReferenceTag.PROD).get(Type.JAR)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of pom of experimental: \n"
								+ dependenciesMap.get(
										ReferenceTag.EXPERIMENTAL).get(
										Type.POM));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.EXPERIMENTAL).get(Type.POM)) {
					process(dependence);
				}

				System.out
						.println("*************************** List of jar of experimental: \n"
								+ dependenciesMap.get(
										ReferenceTag.EXPERIMENTAL).get(
										Type.JAR));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.EXPERIMENTAL).get(Type.JAR)) {
					process(dependence);
				}
				
				System.out
				.println("*************************** List of pom of commons: \n"
						+ dependenciesMap.get(
								ReferenceTag.COMMONS).get(
								Type.POM));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.COMMONS).get(Type.POM)) {
					process(dependence);
				}

				System.out
				.println("*************************** List of jar of commons: \n"
						+ dependenciesMap.get(
								ReferenceTag.COMMONS).get(
								Type.JAR));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.COMMONS).get(Type.JAR)) {
					process(dependence);
				}
				
				System.out
				.println("*************************** List of pom of commons: \n"
						+ dependenciesMap.get(
								ReferenceTag.PROJECTS).get(
								Type.POM));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.PROJECTS).get(Type.POM)) {
					process(dependence);
				}

				System.out
				.println("*************************** List of jar of commons: \n"
						+ dependenciesMap.get(
								ReferenceTag.PROJECTS).get(
								Type.JAR));
				for (Dependency dependence : dependenciesMap.get(
						ReferenceTag.PROJECTS).get(Type.JAR)) {
					process(dependence);
				}
				
				System.out.println("Release " + version + " Sucessfull !!!!!!!!!!!!!!!!! => Congratulation");
			}
		} catch(Exception e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	private void changeDistributionManagementAndAddReleaseProperty(Dependency dep) {
		// Only modules that already declare distributionManagement are changed. Their whole block
		// is replaced by one release repository under the base directory, and compiler properties
		// are set for a non-debug, optimized build.
		if(dep.getProjectModel().getDistributionManagement() != null){
			DistributionManagement dm = new DistributionManagement();
			DeploymentRepository dr = new DeploymentRepository();
			dr.setId("ebmws-research-public.release");
			dr.setName("Sample Maven 2 Research Releases Public Repository");
			dr.setUrl(URI.create(tree.getBaseDir().toString() + "target/release/m2/repository/").toString());
			dm.setRepository(dr);
			dep.getProjectModel().setDistributionManagement(dm);
			dep.getProjectModel().getProperties().put("java.compiler.showWarnings", "false");
			dep.getProjectModel().getProperties().put("java.compiler.debug", "false");
			dep.getProjectModel().getProperties().put("java.compiler.optimize", "true");
		}		
	}
	
	
	/**
	 * Flags modules whose tests must run even with testSkip: any module another module uses as a
	 * SNAPSHOT test-jar, plus the artifacts matched by name below.
	 */
	private void verifyIfTestIsRequired(List<Dependency> allDependencies) {
		
		
	    Dependency testDep = null;
	    for(Dependency dep: allDependencies){
		  for(org.apache.maven.model.Dependency d: dep.getProjectModel().getDependencies()){
			 if(d != null && d.getVersion() != null && d.getVersion().contains("SNAPSHOT") && d.getType() != null && d.getType().equals("test-jar")){				 				
				testDep = findDependency(d, allDependencies);
	            if(testDep != null){	
	                testDep.setTestIsRequired(true);
	                System.out.println("Test is required for: " + testDep.getArtifactId());
	            }	            	            
			 } 
		  }
		  
		  // commun sca
		  if(dep.getGroupId().equals("com.sellefen.easycommons") && dep.getArtifactId().equals("easycommons-sca-api")){
			  dep.setTestIsRequired(true);
		  }
		  
		  if(dep.getGroupId().equals("com.sellefen.easycommons") && dep.getArtifactId().equals("easycommons-sca-impl")){
			  dep.setTestIsRequired(true);
		  }
		  
		  if(dep.getArtifactId().contains("easybox")){
			  dep.setTestIsRequired(true);
		  }
		  
		  if(dep.getArtifactId().contains("easycommons-util")){
			  dep.setTestIsRequired(true);
		  }
		  
		  if(dep.getArtifactId().contains("bpmn20-api")){
			  dep.setTestIsRequired(true);
		  }
		  
		  if(dep.getArtifactId().contains("bpmn20-impl")){
			  dep.setTestIsRequired(true);
		  }
		  
	    }
	}
		

	/**
	 * Returns the first module equal on groupId, artifactId and version, or null when none
	 * matches.
	 */
	private Dependency findDependency(org.apache.maven.model.Dependency d, List<Dependency> allDependencies) {
		Dependency d1;
		if(d != null){
		  for(Iterator<Dependency> itDep = allDependencies.iterator(); itDep.hasNext();){
			  d1 = itDep.next();
			  if(d1.getGroupId().equals(d.getGroupId()) && d1.getArtifactId().equals(d.getArtifactId()) && d1.getVersion().equals(d.getVersion()))
			     return d1;
		  }
		}
		return null;
	}

	

	public void process(Dependency dependence) throws IOException, MojoExecutionException {
		

		// Every "pom.xml" in the location is replaced. For version 1.0, ".../stable/core/pom.xml"
		// becomes ".../stable/core/pom-1.0.xml", and installFile runs Maven on that file.
		URI pomUri = URI.create(dependence.getLocation().toString().replace("pom.xml", "pom-" + version +".xml"));

		dependence.write(pomUri);
		// This is the directory the rewritten distributionManagement deploys to.
		File destination = new File(URI.create(tree.getBaseDir().toString() + "target/release/m2/repository/"));
		destination.mkdirs();
		
		String finalName = null;
		if (findType(dependence) == Type.JAR) {
			finalName = dependence.getArtifactId() + "-" + version + ".jar";
		} else if (findType(dependence) == Type.POM) {
			finalName = "pom.xml";
		} else {
			throw new MojoExecutionException(
					"Packaging type not supported: "
							+ dependence.getProjectModel().getPackaging());
		}

		installFile(dependence);
	}

	

	

	private void sortAllDependencies(List<Dependency> allDependencies) throws MojoExecutionException {
		// All seven tags get empty POM and JAR lists, so execute can fetch every phase without a
		// null check even when a phase has no module.
		dependenciesMap.clear();

		Map<Type, List<Dependency>> bootStrapMap = new HashMap<Type, List<Dependency>>();
		bootStrapMap.put(Type.POM, new ArrayList<Dependency>());
		bootStrapMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.BOOTSTRAP, bootStrapMap);

		Map<Type, List<Dependency>> stableMap = new HashMap<Type, List<Dependency>>();
		stableMap.put(Type.POM, new ArrayList<Dependency>());
		stableMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.STABLE, stableMap);

		Map<Type, List<Dependency>> cookingMap = new HashMap<Type, List<Dependency>>();
		cookingMap.put(Type.POM, new ArrayList<Dependency>());
		cookingMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.COOKING, cookingMap);

		Map<Type, List<Dependency>> prodMap = new HashMap<Type, List<Dependency>>();
		prodMap.put(Type.POM, new ArrayList<Dependency>());
		prodMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.PROD, prodMap);

		Map<Type, List<Dependency>> experimentalMap = new HashMap<Type, List<Dependency>>();
		experimentalMap.put(Type.POM, new ArrayList<Dependency>());
		experimentalMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.EXPERIMENTAL, experimentalMap);

		Map<Type, List<Dependency>> commonsResearchMap = new HashMap<Type, List<Dependency>>();
		commonsResearchMap.put(Type.POM, new ArrayList<Dependency>());
		commonsResearchMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.COMMONS, commonsResearchMap);

		Map<Type, List<Dependency>> projectsResearchMap = new HashMap<Type, List<Dependency>>();
		projectsResearchMap.put(Type.POM, new ArrayList<Dependency>());
		projectsResearchMap.put(Type.JAR, new ArrayList<Dependency>());
		dependenciesMap.put(ReferenceTag.PROJECTS, projectsResearchMap);

		ReferenceTag tag;

		// A module outside every phase folder, or with packaging other than pom, jar, maven-plugin
		// or war, stops the release before anything is built.
		for (Dependency d : allDependencies) {
			tag = findReferenceTag(d);
			Type type = findType(d);
			if (tag == null) {
				throw new MojoExecutionException("Module in no folder of the continuous integration repository: " + d.getLocation());
			}
			if (type == null) {
				throw new MojoExecutionException("Packaging type not supported: " + d.getProjectModel().getPackaging());
			}
			setDependencyInMap(tag, type, d);
		}

		// POM lists use the comparator directly. JAR lists go through sort, which also rejects
		// two-way dependencies.
		DependencyComparator dc = new DependencyComparator(allDependencies);
		
		System.out.println("sort bootstrap");
		Collections.sort(
				dependenciesMap.get(ReferenceTag.BOOTSTRAP).get(Type.POM), dc);
		sort(dependenciesMap.get(ReferenceTag.BOOTSTRAP).get(Type.JAR), dc);
		System.out.println("sort stable");
		Collections.sort(
				dependenciesMap.get(ReferenceTag.STABLE).get(Type.POM), dc);
		sort(dependenciesMap.get(ReferenceTag.STABLE).get(Type.JAR), dc);

		System.out.println("sort cooking");
		Collections.sort(
				dependenciesMap.get(ReferenceTag.COOKING).get(Type.POM), dc);
		sort(dependenciesMap.get(ReferenceTag.COOKING).get(Type.JAR), dc);

		System.out.println("sort prod");
		Collections.sort(dependenciesMap.get(ReferenceTag.PROD).get(Type.POM),
				dc);
		sort(dependenciesMap.get(ReferenceTag.PROD).get(Type.JAR), dc);

		System.out.println("sort experimental");

		System.out.println("sort experimental pom");

		Collections.sort(dependenciesMap.get(ReferenceTag.EXPERIMENTAL).get(
				Type.POM), dc);

		System.out.println("sort experimental jar");

		sort(dependenciesMap.get(ReferenceTag.EXPERIMENTAL).get(Type.JAR), dc);
		
		System.out.println("sort commons");
		Collections.sort(dependenciesMap.get(ReferenceTag.COMMONS).get(Type.POM),
				dc);
		sort(dependenciesMap.get(ReferenceTag.COMMONS).get(Type.JAR), dc);
		
		System.out.println("sort projects");
		Collections.sort(dependenciesMap.get(ReferenceTag.PROJECTS).get(Type.POM),
				dc);
		sort(dependenciesMap.get(ReferenceTag.PROJECTS).get(Type.JAR), dc);

		System.out.println("end sort");
	}	
	
	
	
	private void sort(List<Dependency> list, DependencyComparator dc) throws MojoExecutionException {
		boolean ok = false;
		
		Dependency d2;
		Dependency d1;
		Dependency badD;
		int position;
		int pos;

		List<Dependency> res = new ArrayList<Dependency>();

		// The list is reordered in place. Each pass moves the first entry into res, inserts every
		// other entry relative to what res already holds, then copies res back into list. This is
		// how the lists held in dependenciesMap end up sorted.
		if (list.size() > 0) {
			while (!ok) {
				 res = new ArrayList<Dependency>();

				res.add(list.remove(0));
				Iterator<Dependency> it = list.iterator();
				while (it.hasNext()) {
					d2 = it.next();
					position = res.size();

					
					System.out.println("\n\nrestart");
					System.out.println("begin Ordered list: \n" + res);

					// Each d2 starts at the end of res. A d1 for which d2IsInDependenciesOfd1(d2,
					// d1) holds moves the slot to just after d1. A d1 for which
					// d2IsInDependenciesOfd1(d1, d2) holds can only pull the slot down to d1's
					// index. Later entries of res override earlier ones, so a later "after" match
					// wins over an earlier "before".
					for (Iterator<Dependency> itInner = res.iterator(); itInner
							.hasNext();) {
						d1 = itInner.next();
						// Only a pair for which the relation holds in both directions is rejected
						// as cyclic.
						if (dc.d2IsInDependenciesOfd1(d1, d2)
								&& dc.d2IsInDependenciesOfd1(d2, d1)) {
							throw new MojoExecutionException(
									"Error: Cyclic dependency betwwen  => "
											+ d1 + " and " + d2);
						}
						if (dc.d2IsInDependenciesOfd1(d2, d1)) {
							position = res.indexOf(d1) + 1;
						} else if (dc.d2IsInDependenciesOfd1(d1, d2)) {
							if (position > res.indexOf(d1)) {
								position = res.indexOf(d1);
							}
						}
					}
					if (position == -1) {
						position = 0;
					}
					res.add(position, d2);
					System.out.println("end Ordered list: \n" + res);

				}
				
			
				ok = true;
				pos = -1;
				badD = null;
				
				// check the order; on the first misplaced pair, move it and start again
				loop: for (int i = 0; i < res.size() -1; i++) {
					for (int j = i+1; j < res.size(); j++) {
					  	System.out.println(res.get(i) + " doit etre compiler avant " + res.get(j) );
					  	
					  	if (dc.d2IsInDependenciesOfd1(res.get(i), res.get(j))) {
					  		ok = false;
							badD = res.get(j);
							pos = i;
							System.out.println("=> FAUX, on recommence!!!!!");
					  		
					  		break loop;
						}
						
					}										
				}
					
				
				if(pos != -1){
				  res.remove(badD);
				  res.add(pos, badD);
				}
             	// After a correction ok is false, so list must hold the corrected order before the
             	// next pass removes its first entry again.
             	list.clear();
				list.addAll(res);
			}
		}

		
		System.out.println("\n\nfinal Ordered list: \n" + list);
		System.out.println("end");
	}

	public void setTestSkip(boolean testSkip) {
		this.testSkip = testSkip;
	}

	/**
	 * sortAllDependencies normally creates these maps already. Missing levels are created here so
	 * a tag or type not yet present still gets a list.
	 */
	private void setDependencyInMap(ReferenceTag tag, Type type, Dependency d) {
		Map<Type, List<Dependency>> typeDepList = dependenciesMap.get(tag);
		if (typeDepList == null) {
			typeDepList = new HashMap<Type, List<Dependency>>();
		}

		List<Dependency> depList = typeDepList.get(type);
		if (depList == null) {
			depList = new ArrayList<Dependency>();
		}

		depList.add(d);
		typeDepList.put(type, depList);
		dependenciesMap.put(tag, typeDepList);

	}

	/**
	 * maven-plugin and war modules are handled as JAR, and any other packaging returns null.
	 */
	private Type findType(Dependency d) {
		if (d.getProjectModel().getPackaging().equals("pom")) {
			return Type.POM;
		}
		if (d.getProjectModel().getPackaging().equals("jar")) {
			return Type.JAR;
		}
		if (d.getProjectModel().getPackaging().equals("maven-plugin")) {
			return Type.JAR;
		}
		if (d.getProjectModel().getPackaging().equals("war")) {
			return Type.JAR;
		}
		return null;
	}

	/**
	 * Tags are tried in this order and the first folder found in the location wins, so a path
	 * containing both "/stable/" and "/prod/" is tagged STABLE. Returns null when no phase folder
	 * appears, and sortAllDependencies turns that into an exception.
	 */
	private ReferenceTag findReferenceTag(Dependency d) {
		if (d.getLocation().toString().contains("/"+ReferenceTag.BOOTSTRAP.toString() + "/")) {
			return ReferenceTag.BOOTSTRAP;
		}

		if (d.getLocation().toString().contains("/"+ReferenceTag.STABLE.toString() + "/")) {
			return ReferenceTag.STABLE;
		}

		if (d.getLocation().toString().contains("/"+ReferenceTag.COOKING.toString() + "/")) {
			return ReferenceTag.COOKING;
		}

		if (d.getLocation().toString().contains("/"+ReferenceTag.PROD.toString() + "/")) {
			return ReferenceTag.PROD;
		}

		if (d.getLocation().toString().contains("/"+ReferenceTag.EXPERIMENTAL.toString() + "/")) {
			return ReferenceTag.EXPERIMENTAL;
		}

		if (d.getLocation().toString().contains("/"+ReferenceTag.COMMONS.toString() + "/")) {
			return ReferenceTag.COMMONS;
		}

		if (d.getLocation().toString().contains("/"+ReferenceTag.PROJECTS.toString() + "/")) {
			return ReferenceTag.PROJECTS;
		}

		return null;
	}

	private void changeVersion(Dependency dependence) throws MojoExecutionException {

		Model m = dependence.getProjectModel().getModel();
		m.setVersion(version);
		if(m.getParent() != null && m.getParent().getVersion() != null && m.getParent().getVersion().contains("SNAPSHOT")){
			m.getParent().setVersion(version);
		}
		// The parent path is pointed at the release file name whether or not the parent version
		// was a SNAPSHOT. For version 1.0, "../pom.xml" becomes "../pom-1.0.xml".
		if(m.getParent() != null && m.getParent().getRelativePath() != null){
			m.getParent().setRelativePath(m.getParent().getRelativePath().replace("pom.xml", "pom-" + version + ".xml"));
		}
		// This local shadows the field. Inside this method this.version is the release version,
		// and version only holds the property value being checked.
		String version = null;
		
		// On modifie toue les property
		if (m.getProperties() != null) {
			 // Iterates over a copy so the model's properties can be updated during the loop.
			 Map<Object, Object> temp = new HashMap<Object, Object>(m.getProperties());
			 
			 for(Map.Entry<Object, Object> entry: temp.entrySet()){
				if(entry.getValue() instanceof String){
					version = (String)entry.getValue();
					if(version != null && version.contains("SNAPSHOT") ){
						 
						 // These two properties keep their SNAPSHOT value.
						 if(entry.getKey().equals("frascati.version") || entry.getKey().equals("i3s.version")){
					        continue;
					     }
						 m.getProperties().put(entry.getKey(), this.version);
					}
				}
			}
		}
		
		// modifie toutes les dependances non exclus
		for (org.apache.maven.model.Dependency d : m.getDependencies()) {
			if(d.getVersion() != null && d.getVersion().contains("SNAPSHOT") && !tree.getDependenciesToExclude().contains(d)){
				d.setVersion(this.version);
			}
		}
		
		// modifie toutes les versions des plugins et de leur configuration
		Xpp3Dom dom = null;
		// Inside plugin configuration, only episodes/episode/version and plugins/plugin/version
		// values are rewritten. A configuration that is not an Xpp3Dom aborts the release.
		if(m.getBuild() != null){
		  for (Plugin p : m.getBuild().getPlugins()) {
			
			if(p.getVersion() != null && p.getVersion().contains("SNAPSHOT")){
				p.setVersion(this.version);
			}
						
			Object obj = p.getConfiguration();
			if (obj != null) {
				if (obj instanceof Xpp3Dom) {
					dom = (Xpp3Dom) obj;
					for (Xpp3Dom c : dom.getChildren()) {
						
						if (c.getName().equals("episodes")) {
							for (Xpp3Dom ep : c.getChildren()) {
								if (ep.getName().equals("episode")) {
									Xpp3Dom v = ep.getChild("version");
									
									// modifier la version des episodes
									if (v != null && v.getValue().contains("SNAPSHOT")) {
										v.setValue(this.version);
									}
								}
							}
							
						}
						if (c.getName().equals("plugins")) {
							for (Xpp3Dom pl : c.getChildren()) {
								if (pl.getName().equals("plugin")) {
									Xpp3Dom v = pl.getChild("version");
									
									// modifier la version des plugins
									if (v != null && v.getValue().contains("SNAPSHOT")) {
										v.setValue(this.version);
									}
								}
							}
							
						}
					}

				} else {
					throw new MojoExecutionException(
							"Impossible to analyse configuration content of plugin!!!");
				}

			}
		}
	  }
	}

	
	public void installFile(Dependency dependence) throws MojoExecutionException {
		// verifier env
		String javaPath = System.getenv("JAVA_HOME");
		if(javaPath == null){
			throw new MojoExecutionException("JAVA_HOME must be setted!!!");
		}
		String mavenPath = System.getenv("MAVEN_HOME");
		if(mavenPath == null){
			throw new MojoExecutionException("MAVEN_HOME is not setted!!!");
		}
		try{
			// The "done" file sits next to the module's pom.xml and is created only after Maven
			// exits with 0. A rerun therefore skips modules already released and resumes at the
			// one that failed. Delete the file to have a module built again.
			if(!(new File(URI.create(dependence.getLocation().toString().replace("pom.xml", "done"))).exists())){

			String script = null;
			if(OSValidator.isWindows()){
				script = System.getenv("MAVEN_HOME") + "/bin/mvn.bat";
			}
			else if(OSValidator.isMac() || OSValidator.isUnix()){
				script = System.getenv("MAVEN_HOME") + "/bin/mvn";
			}
			else {
				throw new MojoExecutionException("Sorry, but this OS is not supported. EasiestDEMO SDK run on Windows, Mac or Unix system");
			}

		    ProcessBuilder pb = new ProcessBuilder(script);

		    pb.directory(new File(URI.create(dependence.getLocation().toString().replace("pom.xml", ""))));

		    // install file and create sources
		    String pomFile = "pom-" + version + ".xml";
		    // Tests are skipped only when testSkip is set and verifyIfTestIsRequired did not flag
		    // the module. The -f option points Maven at the pom-<version>.xml that process wrote
		    // into the module folder, which is the working directory.
		    if(testSkip && !dependence.isTestIsRequired()){
		    	if(!javadoc){
		    	  System.out.println("start command: " + script + " install" + " source:jar" + " deploy" + " -f=" + pomFile + " -e" + " -Dmaven.test.skip");
		          pb.command(script, "install", "source:jar", "deploy", "-f=" + pomFile, "-e", "-Dmaven.test.skip");
		    	}
		    	else{
		    	  System.out.println("start command: " + script + " install" + " source:jar" + " javadoc:javadoc" + " deploy" + " -f=" + pomFile + " -e" + " -Dmaven.test.skip");
		          pb.command(script, "install", "source:jar", "javadoc:javadoc", "deploy", "-f=" + pomFile, "-e", "-Dmaven.test.skip");
		    	}
		    }
		    else{
		    	
		    	if(!javadoc){
		    	  System.out.println("start command: " + script + " install" + " source:jar" + " deploy" + " -f=" + pomFile + " -e");
		          pb.command(script, "install", "source:jar", "deploy", "-f=" + pomFile, "-e");
		    	}
		    	else{
		    	  System.out.println("start command: " + script + " install" + " source:jar" + " javadoc:javadoc" + " deploy" + " -f=" + pomFile + " -e");
		          pb.command(script, "install", "source:jar", "javadoc:javadoc", "deploy", "-f=" + pomFile, "-e");
		    	}
		    }
		   
		   // Standard error is merged into standard output, so the second read below gets nothing.
		   // Output is drained before waitFor so the child does not block on a full pipe.
		   pb.redirectErrorStream(true);
		   Process p = pb.start();				

		   writeInputStream(p.getInputStream());	   
		   writeInputStream(p.getErrorStream());

		   p.waitFor();
		    
		   if(p.exitValue() != 0){
			  throw new MojoExecutionException("Impossible to install: " + pomFile);
		    }
		   else{
			   (new File(URI.create(dependence.getLocation().toString().replace("pom.xml", "done")))).createNewFile();
		    }
			
		 } else {
			System.out.println("Release of this artifact already done: " + dependence.getArtifactId());
	 	 }
			
	  }catch(IOException e){
		  throw new MojoExecutionException(e.getMessage(), e);
	  }catch(InterruptedException e){
		  throw new MojoExecutionException(e.getMessage(), e);
	  }
	}

	/**
	 * Prints each line as it arrives. Closing the reader also closes the process stream.
	 */
	private void writeInputStream(InputStream ips) throws IOException {
		InputStreamReader ipsr = new InputStreamReader(ips);
		BufferedReader br = new BufferedReader(ipsr);
		String ligne;
		while ((ligne = br.readLine()) != null) {
		  System.out.println(ligne);
		  System.out.flush();
		}
		br.close();		
	}


	public void setBaseDir(URI uri) {
		tree.setBaseDir(uri);
		
	}	
}
