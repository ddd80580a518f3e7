/*
 * Walks a Maven project's snapshot-versioned parents and dependencies, finds each one's pom.xml in
 * a set of reference checkout directories, and prints the resulting tree with three more spaces of
 * indentation per level. validBaseDir must run first: it sets a default base directory, derives
 * the reference directories from segments of its path, and stores them in a static list that the
 * static findLocation reads. getAllDependencies then climbs the parent chain and collects property
 * keys whose values hold SNAPSHOT, so that versions written through those properties also count as
 * snapshots. It then walks direct and transitive dependencies, and finally the dependencies
 * declared in the parents. Parents and children go into two shared lists, deduplicated by groupId
 * and artifactId, which also ends recursion on cycles.
 */
package com.sellefen.easytools.plugin.release.impl;

import com.sellefen.easytools.plugin.release.impl.ReleaseMojo.ReferenceTag;
import com.sellefen.easytools.plugin.release.impl.util.URIHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.maven.model.Parent;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Prints the internal snapshot parents and dependencies of a module.
 *
 * @goal tree
 */
public class TreeMojo extends AbstractMojo {

    /**
     * Used only for the warning logged when a failed lookup is tolerated; all other output goes to
     * standard out.
     */
    private static Logger log = Logger.getLogger(TreeMojo.class.getName());

    /**
     * Maven Project.
     *
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    private MavenProject project = null;

    /**
     * Maven base project directory.
     */
    private URI baseDir = null;

    /**
     * Static, so every instance and the static findLocation share one list. validBaseDir clears
     * and refills it, so it must run before any lookup. Its order matters too, because
     * findLocation keeps the last directory that holds a match.
     */
    private static List<URI> referenceDirs = new ArrayList<URI>();

    /**
     * Keys of parent properties whose value contains SNAPSHOT; isAPropertyVersion matches
     * dependency versions against them. getAllDependencies overwrites this list twice per run,
     * replacing anything set through the setter.
     */
    private List<String> propertyTagContainingSnapshotVersion = null;

    /**
     * Dependencies whose lookup failed but were tolerated in commons or projects checkouts;
     * entries are only ever appended, so they accumulate across calls on the same instance.
     */
    private List<org.apache.maven.model.Dependency> dependenciesToExclude = new ArrayList<org.apache.maven.model.Dependency>();

    public List<org.apache.maven.model.Dependency> getDependenciesToExclude() {
        return dependenciesToExclude;
    }

    public List<String> getPropertyTagContainingSnapshotVersion() {
        return propertyTagContainingSnapshotVersion;
    }

    public void setPropertyTagContainingSnapshotVersion(List<String> propertyTag
    ) {
        this.propertyTagContainingSnapshotVersion = propertyTag;
    }

    public static List<URI> getReferenceDirs() {
        return referenceDirs;
    }

    public URI getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(URI baseDir) {
        this.baseDir = baseDir;
    }

    public MavenProject getProject() {
        return project;
    }

    public void setProject(MavenProject project) {
        this.project = project;
    }

    /**
     * Prints the tree of internal snapshot dependencies of the project.
     *
     * @throws org.apache.maven.plugin.MojoExecutionException In case of execution problem.
     */
    public void execute() throws MojoExecutionException {
        try {

            // A null project makes the goal do nothing. Otherwise validBaseDir runs before the
            // walk because every lookup depends on the reference directories it builds, and any
            // failure, checked or not, is rewrapped as MojoExecutionException with the same
            // message.
            if (project != null) {
                validBaseDir();
                System.out.println("start tree on projet: " + project.getArtifactId());

                // The returned list is discarded here; the goal's effect is the printed tree.
                getAllDependencies(project);

            }
        } catch (Exception e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Order matters: the parent chain is collected first so its SNAPSHOT properties are known
     * before child versions are tested. The children's own parent chains are then merged into the
     * same parent list, and the dependencies declared by all those parents are walked last.
     */
    public List<Dependency> getAllDependencies(MavenProject effectiveProject) throws Exception {
        List<Dependency> deps = new ArrayList<Dependency>();

        List<Dependency> childDependencies = new ArrayList<Dependency>();
        List<Dependency> parentDependencies = new ArrayList<Dependency>();

        //~~ 1. Parent.Parent.Parent.......................Parent
        getAllInternalSnapshotParentDependencies(effectiveProject.getModel().getParent(), parentDependencies, 0);

        // if there is propertyTagContainingSnapshotVersion
        //      *   look it in parent
        propertyTagContainingSnapshotVersion = getPropertyTagContainingVersion(parentDependencies);

        //~~ 2. All internal dependencies that I depends of
        getAllInternalSnapshotChildInDependencies(effectiveProject, childDependencies, 0);
        // Each child's parent chain joins the shared parent list, so a parent common to several
        // children is recorded once; the depth restarts at zero, so these chains print unindented.
        for (Dependency dependence : childDependencies) {
            //*   look it in parent
            getAllInternalSnapshotParentDependencies(dependence.getParent(), parentDependencies, 0);
        }

        //~~ 3. All internal dependencies that at least of My parent/parentParent/parentParentParent depends of
        getAllInternalSnapshotChildInParentDependencies(effectiveProject, parentDependencies, childDependencies, 0);

        // if there is propertyTagContainingSnapshotVersion
        //      *   look it in parent
        propertyTagContainingSnapshotVersion = getPropertyTagContainingVersion(parentDependencies);

        /// print dependencies
        for (Dependency dependence : parentDependencies) {
            // Prints each recorded parent through Dependency's string form, after the tree lines
            // the walks already wrote.
            System.out.println(dependence);
        }

        //~~ Prepare final result
        deps.addAll(childDependencies);
        // The result lists children first, then parents.
        deps.addAll(parentDependencies);

        return deps;
    }

    /**
     * search tag contained in parentDependencies that the snapshot version
     * depend on.
     * For example: <version>${parent.version}</version>
     */
    public static List<String> getPropertyTagContainingVersion(List<Dependency> parentDependencies) {
        // Example: a parent whose properties map core.version to 1.4-SNAPSHOT contributes the key
        // core.version, while a value of 1.4 or a non-String value contributes nothing. A key
        // repeats if several parents define the same snapshot property.
        List<String> keys = new ArrayList<String>();
        for (Dependency dep : parentDependencies) {
            // Parents without a properties object are skipped instead of failing.
            if (dep.getProjectModel().getProperties() != null) {
                for (Map.Entry<Object, Object> entry : dep.getProjectModel().getProperties().entrySet()) {
                    if (entry.getValue() instanceof String) {
                        String version = (String) entry.getValue();
                        if (version != null && version.contains("SNAPSHOT")) {
                            keys.add((String) entry.getKey());
                        }
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Returns the first entry whose groupId, artifactId and version all equal those of d; a null d
     * or no match yields null. Unlike dependencyAlreadyKnow, the version takes part in the match.
     */
    public Dependency findDependency(org.apache.maven.model.Dependency d, List<Dependency> allDependencies) {
        if (d != null) {
            for (Dependency d1 : allDependencies) {
                if (d1.getGroupId().equals(d.getGroupId())
                        && d1.getArtifactId().equals(d.getArtifactId())
                        && d1.getVersion().equals(d.getVersion())) {
                    return d1;
                }
            }
        }
        return null;
    }

    public void validBaseDir() throws MojoExecutionException {
        try {
            // Clearing first keeps directories from an earlier run out of the list that the count
            // check at the end measures.
            referenceDirs.clear();
            // Without a configured base dir, the current working directory is used.
            if (baseDir == null) {
                baseDir = new File(".").toURI();
            }
            // Only checkouts whose path contains one of these three segments may go on; any other
            // path is refused before a directory is derived.
            if (!baseDir.toString().contains("research/dev/") &&
                    !baseDir.toString().contains("research/commons/") &&
                    !baseDir.toString().contains("research/projects/")) {
                throw new MojoExecutionException("This release plugin can work only if it used in continuous integration repository (dev repo) or in research/commons or projects !!!");
            }
            // Each branch cuts the path at its marker segment and rebuilds sibling roots from the
            // part before it. Example: for file:/w/product/dev/app/ the product root is
            // file:/w/product/dev/, the research root file:/w/research/dev/ and the bootstrap root
            // file:/w/product/; each root is resolved against a tag name with URIHelper.
            if (baseDir.toString().contains("/product/dev/")) {
                URI productReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/product/dev/") + "/product/dev/".length()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.STABLE.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.PROD.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.COOKING.toString()));

                URI researchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/product/dev/")) + "/research/dev/");
                referenceDirs.add(URIHelper.resolve(researchReferenceDir, ReferenceTag.EXPERIMENTAL.toString()));

                URI bootstrapReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/product/dev/")) + "/product/");
                referenceDirs.add(URIHelper.resolve(bootstrapReferenceDir, ReferenceTag.BOOTSTRAP.toString()));

            }
            // For file:/w/research/dev/mod/ the prefix before the marker is file:/w, giving
            // file:/w/research/dev/, file:/w/product/dev/, file:/w/product/ and file:/w/research/
            // as roots; this branch adds seven entries.
            if (baseDir.toString().contains("/research/dev/")) {
                URI researchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/dev/") + "/research/dev/".length()));
                referenceDirs.add(URIHelper.resolve(researchReferenceDir, ReferenceTag.EXPERIMENTAL.toString()));

                URI productReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/dev/")) + "/product/dev/");
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.STABLE.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.COOKING.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.PROD.toString()));

                URI bootstrapReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/dev/")) + "/product/");
                referenceDirs.add(URIHelper.resolve(bootstrapReferenceDir, ReferenceTag.BOOTSTRAP.toString()));

                URI commonsResearchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/dev/")) + "/research/");
                referenceDirs.add(URIHelper.resolve(commonsResearchReferenceDir, ReferenceTag.COMMONS.toString()));

                URI projectsResearchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/dev/")) + "/research/");
                referenceDirs.add(URIHelper.resolve(projectsResearchReferenceDir, ReferenceTag.PROJECTS.toString()));
            }
            // Here the cut keeps the path up to /research/, so file:/w/research/commons/lib/ gives
            // file:/w/research/ as the root for both the commons and the projects tag.
            if (baseDir.toString().contains("/research/commons/")) {
                URI commonsResearchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/commons/") + "/research/".length()));
                referenceDirs.add(URIHelper.resolve(commonsResearchReferenceDir, ReferenceTag.COMMONS.toString()));

                URI projectsResearchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/commons/") + "/research/".length()));
                referenceDirs.add(URIHelper.resolve(projectsResearchReferenceDir, ReferenceTag.PROJECTS.toString()));

                URI researchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/commons/")) + "/research/dev/");
                referenceDirs.add(URIHelper.resolve(researchReferenceDir, ReferenceTag.EXPERIMENTAL.toString()));

                URI productReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/commons/")) + "/product/dev/");
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.STABLE.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.COOKING.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.PROD.toString()));

                URI bootstrapReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/commons/")) + "/product/");
                referenceDirs.add(URIHelper.resolve(bootstrapReferenceDir, ReferenceTag.BOOTSTRAP.toString()));
            }
            // Same seven roots as the commons branch, added in a different order. Since
            // findLocation keeps the last hit, this order decides which copy wins when several
            // directories hold the same module.
            if (baseDir.toString().contains("/research/projects/")) {
                URI projectsResearchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/projects/") + "/research/".length()));
                referenceDirs.add(URIHelper.resolve(projectsResearchReferenceDir, ReferenceTag.PROJECTS.toString()));

                URI commonsResearchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/projects/")) + "/research/");
                referenceDirs.add(URIHelper.resolve(commonsResearchReferenceDir, ReferenceTag.COMMONS.toString()));

                URI researchReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/projects/")) + "/research/dev/");
                referenceDirs.add(URIHelper.resolve(researchReferenceDir, ReferenceTag.EXPERIMENTAL.toString()));

                URI productReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/projects/")) + "/product/dev/");
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.STABLE.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.COOKING.toString()));
                referenceDirs.add(URIHelper.resolve(productReferenceDir, ReferenceTag.PROD.toString()));

                URI bootstrapReferenceDir = URI.create(baseDir.toString().substring(0, baseDir.toString().indexOf("/research/projects/")) + "/product/");
                referenceDirs.add(URIHelper.resolve(bootstrapReferenceDir, ReferenceTag.BOOTSTRAP.toString()));
            }

            System.out.println("referenceDirs = " + referenceDirs);

            // Requires the list size to equal the number of ReferenceTag constants; a path that
            // matches none of the branches leaves the list empty and is rejected here instead of
            // allowing lookups against no directories.
            if (referenceDirs.size() != ReferenceTag.values().length) {
                throw new MojoExecutionException("Impossible to detect all integration continuous repository!!!");
            }
        } catch (MalformedURLException e) {
            // Checked exceptions from URI handling are rewrapped with their original message.
            throw new MojoExecutionException(e.getMessage(), e);
        } catch (URISyntaxException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Climbs parent by parent, indenting three more spaces per level. Every non-null parent is
     * printed, but only one whose version ends in SNAPSHOT is located and recorded. The climb
     * stops at the first release parent, at the top of the chain, or at a parent whose groupId and
     * artifactId are already listed.
     */
    public void getAllInternalSnapshotParentDependencies(Parent parent, List<Dependency> parentDependencies, int i) throws MojoExecutionException {
        try {
            if (parent != null) {
                System.out.println(whiteSpace(i) + parent.getArtifactId());
            }
            if (parent != null && parent.getVersion() != null && parent.getVersion().endsWith("SNAPSHOT")) {

                // A snapshot parent that cannot be located aborts the walk: findLocation throws
                // and the catch below rewraps the exception.
                URI location = findLocation(parent.getGroupId(), parent.getArtifactId(), baseDir);
                Dependency dep = new Dependency(parent, location);

                if (!dependencyAlreadyKnow(parentDependencies, dep)) {
                    parentDependencies.add(dep);
                    // The climb continues with the parent of the located pom, obtained from the
                    // new Dependency.
                    getAllInternalSnapshotParentDependencies(dep.getParent(), parentDependencies, i + 3);
                }
            }
        } catch (Exception e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Builds a string of cpt spaces; zero or a negative count gives an empty string.
     */
    public String whiteSpace(int cpt) {
        String res = "";
        for (int i = 0; i < cpt; i++) {
            res += " ";
        }
        return res;
    }

    /**
     * Handles one level before descending: every new snapshot or property-versioned dependency of
     * this project is recorded first, then each one is walked in turn with three more spaces of
     * indent. The shared childDependencies list, keyed by groupId and artifactId, keeps a module
     * reached by two paths from being walked twice.
     */
    public void getAllInternalSnapshotChildInDependencies(MavenProject effectiveProject, List<Dependency> childDependencies, int i) throws MojoExecutionException {
        try {
            System.out.println(whiteSpace(i) + effectiveProject.getArtifactId());

            List<Dependency> brotherDependencies = new ArrayList<Dependency>();

            for (org.apache.maven.model.Dependency dependence : effectiveProject.getDependencies()) {
                // A version qualifies if it ends in SNAPSHOT or contains one of the stored
                // property keys, such as ${core.version} when core.version was collected from a
                // parent.
                if (dependence.getVersion() != null && (dependence.getVersion().endsWith("SNAPSHOT") || isAPropertyVersion(dependence.getVersion()))) {

                    URI location = null;
                    try {
                        location = findLocation(dependence.getGroupId(), dependence.getArtifactId(), baseDir);
                        Dependency dep = new Dependency(dependence, location);

                        // Only entries that are new become brothers, so each module is descended
                        // into once.
                        if (!dependencyAlreadyKnow(childDependencies, dep)) {
                            childDependencies.add(dep);
                            brotherDependencies.add(dep);
                        }
                    } catch (MojoExecutionException e) {
                        // if he is in base dirs commons projects research we do not pb if he cannot be release
                        // but if dependence are organization we cannot pass.
                        if ((baseDir.toString().contains(ReferenceTag.COMMONS.toString()) || baseDir.toString().contains(ReferenceTag.PROJECTS.toString())) &&
                                (!dependence.getGroupId().contains("sellefen") && !dependence.getGroupId().contains("petalslink") && !dependence.getGroupId().contains("linagora"))) {
                            // Tolerated only when the base dir path contains the COMMONS or
                            // PROJECTS tag text and the groupId contains none of the three listed
                            // organization markers; the dependency is then logged, remembered in
                            // dependenciesToExclude and skipped. In every other case the lookup
                            // failure is rethrown and ends the walk.
                            log.warning("Commons or Research projects are not in continuous integration. Some rules are released: \n" +
                                    "For example, this external dependency is in snapshot version: " + dependence.getGroupId() + ":" + dependence.getArtifactId());
                            dependenciesToExclude.add(dependence);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            for (Dependency dependence : brotherDependencies) {
                // Each walk receives the located module's project model; the deeper indent only
                // affects printing.
                getAllInternalSnapshotChildInDependencies(dependence.getProjectModel(), childDependencies, i + 3);
            }
        } catch (Exception e) {
            // Each recursion level wraps the failure again, so the first cause sits several levels
            // down the cause chain.
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Differs from the child walk in its source and its tolerance: it reads the dependencies
     * declared in each recorded parent's model, and a lookup failure here is never excused. New
     * entries join the same child list, then each is walked as an ordinary child with three more
     * spaces of indent.
     */
    public void getAllInternalSnapshotChildInParentDependencies(MavenProject effectiveProject, List<Dependency> parentDependencies, List<Dependency> childDependencies, int i) throws MojoExecutionException {
        try {
            System.out.println(whiteSpace(i) + effectiveProject.getArtifactId());

            List<Dependency> brotherDependencies = new ArrayList<Dependency>();

            for (Dependency parent : parentDependencies) {
                // Only parents recorded as snapshots are in this list, so the dependencies of
                // release parents are never examined here.
                for (org.apache.maven.model.Dependency dependence : parent.getProjectModel().getModel().getDependencies()) {
                    if (dependence.getVersion() != null && (dependence.getVersion().endsWith("SNAPSHOT") || isAPropertyVersion(dependence.getVersion()))) {
                        URI location = findLocation(dependence.getGroupId(), dependence.getArtifactId(), baseDir);
                        Dependency dep = new Dependency(dependence, location);
                        if (!dependencyAlreadyKnow(childDependencies, dep)) {
                            childDependencies.add(dep);
                            brotherDependencies.add(dep);
                        }
                    }
                }
            }
            for (Dependency dependence : brotherDependencies) {
                getAllInternalSnapshotChildInDependencies(dependence.getProjectModel(), childDependencies, i + 3);
            }
        } catch (Exception e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * A substring test: the key core.version matches ${core.version}, and a short key also matches
     * any longer version text containing it. A null key list or a null version yields false.
     */
    private boolean isAPropertyVersion(String version) {
        if (this.propertyTagContainingSnapshotVersion != null) {
            for (String key : this.propertyTagContainingSnapshotVersion) {
                if (version != null && version.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the coordinates into a relative folder path and probes every reference directory for a
     * pom.xml in it. Later stages run only while earlier ones found nothing, and if all of them
     * fail the method throws.
     */
    public static URI findLocation(String groupId, String artifactId, URI baseDir) throws MojoExecutionException {
        // special case: the commons and projects tags are kept in groupId
        for (ReferenceTag tag : ReferenceTag.values()) {
            if (tag != ReferenceTag.COMMONS && tag != ReferenceTag.PROJECTS) {
                // Strips the first occurrence of each other tag's text from the groupId;
                // replaceFirst reads the tag text as a regular expression.
                groupId = groupId.replaceFirst(tag.toString(), "");
            }
        }
        // Example: once the fixed leading prefix is removed, groupId tools.core with artifactId
        // util gives tools/core/util, probed as ref/tools/core/util/pom.xml.
        String shortPath = groupId
                .replace("com.sellefen.", "")
                .replace(".", "/") + "/" + artifactId;
        URI res = null;
        // There is no break: when several directories hold the module, the last one in
        // referenceDirs wins.
        for (URI ref : referenceDirs) {
            URI test = URI.create(ref.toString() + "/" + shortPath + "/pom.xml");
            if (new File(test).exists()) {
                res = test;
            }
        }

        // A handful of known external group and artifact shapes are mapped to folder paths that do
        // not follow the default layout; any other shape keeps its shortPath and is simply probed
        // again.
        if (res == null) {
            // several pb with dependencies really external
            // the external dependencies are not resolvable directly from shortPath
            if (shortPath.contains("com/sellefen/sellefen")) {
                // sellefen-pom
                shortPath = "ebmws-pom";
            } else if (shortPath.contains("easywsdl-parent") && groupId.contains("org.ow2.")) {
                // easywsdl-parent
                shortPath = groupId.replace("org.ow2.", "").replace(".", "/") + "/parent/";
            } else if (shortPath.contains("easywsdl") && groupId.contains("org.ow2.")) {
                // easywsdl
                shortPath = groupId.replace("org.ow2.", "").replace(".", "/") + "/modules/" + groupId.replace("easywsdl", "") + artifactId.replace("-", ".");
            } else if (shortPath.contains("wsstar/ws-addressing-definition")) {
                shortPath = groupId
                        .replace("com.sellefen.", "")
                        .replace(".", "/") + "/" + artifactId.replace("-definition", "/definition");
            } else if (shortPath.contains("org/petalslink/corporate/corporate-research-projects-parent")) {
                shortPath = groupId.replace("org.petalslink.", "").replace(".", "/") + "/" + artifactId;
            }
            for (URI ref : referenceDirs) {
                URI test = URI.create(ref.toString() + "/" + shortPath + "/pom.xml");
                if (new File(test).exists()) {
                    res = test;
                }
            }
        }

        // Applies only to commons or projects checkouts, detected by tag text in the base dir
        // path; every tag, COMMONS and PROJECTS included, is now stripped and the default layout
        // is tried again.
        if (res == null) {
            // in case of commonds or research projects release, we must look for in commons or research projects
            if (baseDir.toString().contains(ReferenceTag.COMMONS.toString())) {
                for (ReferenceTag tag : ReferenceTag.values()) {
                    groupId = groupId.replaceFirst(tag.toString(), "");
                }
                shortPath = groupId
                        .replace("com.sellefen.", "")
                        .replace(".", "/") + "/" + artifactId;
                for (URI ref : referenceDirs) {
                    URI test = URI.create(ref.toString() + "/" + shortPath + "/pom.xml");
                    System.out.println("lmlmlmlmlm commons test: " + test);
                    if (new File(test).exists()) {
                        res = test;
                    }
                }
            }
            // Runs only if the commons retry found nothing; groupId keeps the stripping already
            // applied above.
            if (res == null && baseDir.toString().contains(ReferenceTag.PROJECTS.toString())) {
                for (ReferenceTag tag : ReferenceTag.values()) {
                    groupId = groupId.replaceFirst(tag.toString(), "");
                }
                shortPath = groupId
                        .replace("com.sellefen.", "")
                        .replace(".", "/") + "/" + artifactId;
                for (URI ref : referenceDirs) {
                    URI test = URI.create(ref.toString() + "/" + shortPath + "/pom.xml");
                    System.out.println("lmlmlmlmlm research test: " + test);
                    if (new File(test).exists()) {
                        res = test;
                    }
                }
            }
        }

        if (res == null) {
            // The message shows the groupId after stripping and the last shortPath tried, not the
            // coordinates as they were passed in.
            throw new MojoExecutionException("Impossible to find this dependence in ci repository: " + groupId + ":" + artifactId + "\nshortPath = " + shortPath);
        }
        return res;
    }

    /**
     * Identity is groupId plus artifactId only, so two versions of one artifact count as the same
     * entry and the first one recorded is kept.
     */
    public boolean dependencyAlreadyKnow(List<Dependency> dependencies, Dependency dependency) {
        for (Dependency dep : dependencies) {
            if (dep.getGroupId().equals(dependency.getGroupId()) &&
                    dep.getArtifactId().equals(dependency.getArtifactId())) {
                return true;
            }
        }
        return false;
    }
}
