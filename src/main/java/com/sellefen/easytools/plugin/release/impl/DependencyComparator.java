/*
 * Orders Dependency objects for a build sequence, using the list passed to the constructor to
 * resolve parent POMs. Two POMs compare by how many parent links can be followed, so shallower
 * ones sort first. For two JARs, the one that depends on the other sorts after it, and mixed types
 * fall back to the order of their type enum. A parent resolves only when groupId, artifactId and
 * version all match an entry in the list; matching coordinates with another version only print a
 * warning.
 */
package com.sellefen.easytools.plugin.release.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.maven.model.Parent;

public class DependencyComparator implements Comparator<Dependency>{

	List<Dependency> deps = null;
	
	public DependencyComparator(List<Dependency> deps){
		this.deps = deps;
	}
	
	
	public int compare(Dependency d1, Dependency d2) {
		if(d1.getType().equals(Dependency.Type.POM) && d2.getType().equals(Dependency.Type.POM)){
			int d1Parent = this.getNumberOfParent(d1);
			int d2Parent = this.getNumberOfParent(d2);
			System.out.println("Compare: d1Parent = " + d1Parent + " - d2Parent = " + d2Parent);
			
			// Fewer parent links sorts first, e.g. 1 versus 2 gives -1.
			if(d1Parent > d2Parent) return 1;
			return d1Parent < d2Parent ? -1 : 0;
		}else if(d1.getType().equals(Dependency.Type.JAR) && d2.getType().equals(Dependency.Type.JAR)){
			System.out.println("Compare: " + d1.getArtifactId() + " with " + d2.getArtifactId() + ": ");
			// Gives 1 when d2 is among d1's dependencies, -1 when d1 is among d2's, and 0 when
			// neither refers to the other.
			if(this.d2IsInDependenciesOfd1(d1, d2)){
				System.out.println(" 1");
				return 1;
			}
			if(!this.d2IsInDependenciesOfd1(d2, d1)) return 0;
			System.out.println(" -1");
			return -1;
		}else{
			System.out.println("BUG: d1 = " + d1.getType() + " - d2 = " + d2.getType());
			return d1.getType().compareTo(d2.getType());
		}
	}
	
	/**
	 * 
	 * @param d1
	 * @param d2
	 * @return true if d2 is in dependencies of d1
	 */
	public boolean d2IsInDependenciesOfd1(Dependency d1, Dependency d2){
		for (org.apache.maven.model.Dependency d : d1.getProjectModel().getDependencies()) {
			if(d.getGroupId().equals(d2.getGroupId()) && d.getArtifactId().equals(d2.getArtifactId())){
				return true;
			}
		}
		
		//search in parents pom
		List<Dependency> parents = new ArrayList<Dependency>();
		// Walks up the parent chain until a parent cannot be resolved in the list, then checks the
		// dependencies declared by each resolved parent.
		Dependency parDep = this.findDependency(d1.getParent(), d1);
		while(parDep != null){
			parents.add(parDep);
			parDep = this.findDependency(parDep.getParent(), parDep);
			
		}
		
		for(Dependency dP : parents){
			for (org.apache.maven.model.Dependency d : dP.getProjectModel().getDependencies()) {
				if(d.getGroupId().equals(d2.getGroupId()) && d.getArtifactId().equals(d2.getArtifactId())){
					return true;
				}
			}
		}
		
		//otherwise search in the internal child dependencies of d1
		try{
			// A failure while reading child dependencies is printed and counted as not found.
			for(Dependency d : d1.getChildDependencies()){
				if(d.getGroupId().equals(d2.getGroupId()) && d.getArtifactId().equals(d2.getArtifactId())){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * 
	 * @param d1
	 * @return the number of parent
	 */
	public int getNumberOfParent(Dependency d1){
		int res = 0;
		Parent tmp = d1.getParent();
		while(tmp != null){
			res++;
			// Each followed Parent counts, even one not in the list: a listed parent P whose own
			// parent Q is not listed gives 2.
			Dependency parDep = this.findDependency(tmp, d1);
			tmp = parDep == null ? null : parDep.getParent();
		}
		return res;
	}
	
	private Dependency findDependency(Parent p, Dependency child){
		if(p != null){
			for(Dependency d : this.deps){
				if(d.getGroupId().equals(p.getGroupId()) && d.getArtifactId().equals(p.getArtifactId())
						&& d.getVersion().equals(p.getVersion())){
					
					return d;
				}else if(d.getGroupId().equals(p.getGroupId()) && d.getArtifactId().equals(p.getArtifactId())
						&& !d.getVersion().equals(p.getVersion())){
					System.out.println("WARNING!!!!!!!!!!!!!!! not same version defined: " + p.getArtifactId() + ":"+p.getGroupId() 
							+" => version is "+ p.getVersion() + " or " + d.getVersion() );
					System.out.println("See child: " + child.getArtifactId() + ":"+child.getGroupId());
				}
			}
		}
		return null;
	}
}
