/*
 * Builds a JNLP launch descriptor for a Maven project and writes it as one XML file each time
 * generate is called for an environment name. The configuration fields hold raw text that may
 * contain #name# tokens. generate builds a VariableTable from each environment variable's value
 * for the requested environment, and each fill method substitutes its fields into local copies
 * before adding them to the document. fillJars sorts the resolved dependency jars into native and
 * plain sets, fillResources lists them under the lib folder after the project's own jar, and write
 * saves the result. The setters must be called before generate; generate never changes the fields,
 * so one instance can be reused for several environments.
 */
package net.sf.selteto.mojoplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.sf.selteto.common.VariableTable;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.handler.ArtifactHandler;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class GenerateJnlp {

	/**
	 * Element and attribute names of the JNLP XML format, shared by generate and the fill methods.
	 */
	private static final String ELEMENT_JNLP = "jnlp";
	private static final String ELEMENT_INFORMATION = "information";
	private static final String ELEMENT_TITLE = "title";
	private static final String ELEMENT_VENDOR = "vendor";
	private static final String ELEMENT_HOMEPAGE = "homepage";
	private static final String ELEMENT_DESCRIPTION = "description";
	private static final String ELEMENT_ICON = "icon";
	private static final String ELEMENT_SHORTCUT = "shortcut";
	private static final String ELEMENT_DESKTOP = "desktop";
	private static final String ELEMENT_MENU = "menu";
	private static final String ELEMENT_UPDATE = "update";
	private static final String ELEMENT_SECURITY = "security";
	private static final String ELEMENT_ALL_PERMISSIONS = "all-permissions";
	private static final String ELEMENT_APLICATION_DESC = "application-desc";
	private static final String ELEMENT_RESOURCES = "resources";
	private static final String ELEMENT_PROPERTY = "property";
	private static final String ELEMENT_J2SE = "j2se";
	private static final String ELEMENT_JAR = "jar";
	private static final String ELEMENT_NATIVELIB = "nativelib";

	private static final String ATTRIBUTE_SPEC = "spec";
	private static final String ATTRIBUTE_CODEBASE = "codebase";
	private static final String ATTRIBUTE_HREF = "href";
	private static final String ATTRIBUTE_VERSION = "version";
	private static final String ATTRIBUTE_KIND = "kind";
	private static final String ATTRIBUTE_ONLINE = "online";
	private static final String ATTRIBUTE_SUBMENU = "submenu";
	private static final String ATTRIBUTE_CHECK = "check";
	private static final String ATTRIBUTE_MAIN_CLASS = "main-class";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_VALUE = "value";
	private static final String ATTRIBUTE_JAVA_VM_ARGS = "java-vm-args";

	/**
	 * VALUE_SPEC fills the root spec attribute, VALUE_UPDATE_CHECK the check attribute of update,
	 * and VALUE_SHORT marks the second description element as the short one.
	 */
	private static final String VALUE_SHORT = "short";
	private static final String VALUE_UPDATE_CHECK = "always";
	private static final String VALUE_SPEC = "1.0+";

	private final MavenProject project;
	private final List<Variable> environmentVariables;
	private final String mainClass;
	/**
	 * Unprocessed template text that may contain #name# tokens; a null value means the matching
	 * element or attribute is left out, unless a fill method adds it regardless.
	 */
	private String codebase = null;
	private String title = null;
	private String vendor = null;
	private String homepage = null;
	private String description = null;
	private String shortDescription = null;
	private String iconRef = null;
	private String iconKind = null;
	/**
	 * These defaults ("true", "run.jnlp", ".", "lib") only last until a setter replaces them; a
	 * setter given null clears them.
	 */
	private String shortcutOnline = "true";
	private String submenu = null;
	private String jnlpName = "run.jnlp";
	private String jnlpFolder = ".";
	private Map<String, String> properties = null;
	private String libFolder = "lib";
	private String javaVMArgs = null;
	private String j2seVersion = null;

	public GenerateJnlp(MavenProject project,
			List<Variable> environmentVariables, String mainClass) {
		this.project = project;
		this.environmentVariables = environmentVariables;
		this.mainClass = mainClass;
	}

	public void generate(Log log, String environment) throws SAXException,
			IOException {

		String artifactId = project.getArtifactId();
		String version = project.getVersion();

		// Maps each variable name to its value for this environment, so a field holding "#server#"
		// receives that variable's value for the requested environment.
		Map<String, String> mapGenericVariables = new HashMap<String, String>();
		if (environmentVariables != null) {
			for (Variable variable : environmentVariables) {
				mapGenericVariables
						.put(variable.getName(), variable.getMapEnviroments()
								.get(environment));
			}
		}
		VariableTable variableTable = new VariableTable(mapGenericVariables);

		// Processed copies shadow the fields on purpose: the fields keep their tokens, so a later
		// call for another environment substitutes from the raw text again.
		String codebase = variableTable.process(this.codebase);
		String jnlpName = variableTable.process(this.jnlpName);
		String jnlpFolder = variableTable.process(this.jnlpFolder);

		// For example, with basedir /work/app, jnlpFolder "." and jnlpName "run.jnlp", the file
		// becomes /work/app/./run.jnlp; the folder must already exist for the stream in write to
		// open.
		String outputFile = project.getBasedir().getCanonicalPath()
				+ File.separator + jnlpFolder + File.separator + jnlpName;

		// Named like the dependencies. For example, artifactId "app", version "1.0" and packaging
		// "jar" give "app-1.0.jar". fillJars compares dependency names against this exact string.
		String mainJar = artifactId + "-" + version + "." + project.getPackaging();

		// TreeSets drop duplicate names and keep them sorted, so the jar and nativelib elements
		// come out in alphabetical order on every run.
		Set<String> nativeJars = new TreeSet<String>();
		Set<String> libJars = new TreeSet<String>();
		fillJars(project, mainJar, nativeJars, libJars);

		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(ELEMENT_JNLP);
		root.addAttribute(ATTRIBUTE_SPEC, VALUE_SPEC);
		root.addAttribute(ATTRIBUTE_CODEBASE, codebase);
		root.addAttribute(ATTRIBUTE_HREF, jnlpName);
		// The version attribute takes the project version as is, with no variable substitution;
		// dom4j drops an attribute whose value is null, so an unset codebase leaves no codebase
		// attribute.
		root.addAttribute(ATTRIBUTE_VERSION, version);

		Element information = root.addElement(ELEMENT_INFORMATION);
		fillInformation(variableTable, information);

		root.addElement(ELEMENT_UPDATE).addAttribute(ATTRIBUTE_CHECK,
				VALUE_UPDATE_CHECK);

		// Every descriptor requests all-permissions and names mainClass, which is not passed
		// through the variable table.
		root.addElement(ELEMENT_SECURITY).addElement(
				ELEMENT_ALL_PERMISSIONS);
		root.addElement(ELEMENT_APLICATION_DESC).addAttribute(
				ATTRIBUTE_MAIN_CLASS, mainClass);

		Element resources = root.addElement(ELEMENT_RESOURCES);
		fillResources(variableTable, resources, mainJar, nativeJars, libJars);

		write(document, outputFile);
	}

	private void fillInformation(VariableTable variableTable,
			Element information) {
		String title = variableTable.process(this.title);
		String vendor = variableTable.process(this.vendor);
		String homepage = variableTable.process(this.homepage);
		String description = variableTable.process(this.description);
		String shortDescription = variableTable.process(this.shortDescription);
		String iconRef = variableTable.process(this.iconRef);
		String iconKind = variableTable.process(this.iconKind);
		String shortcutOnline = variableTable.process(this.shortcutOnline);
		String submenu = variableTable.process(this.submenu);
		if (title != null) {
			information.addElement(ELEMENT_TITLE).addText(title);
		}
		if (vendor != null) {
			information.addElement(ELEMENT_VENDOR).addText(vendor);
		}
		if (homepage != null) {
			information.addElement(ELEMENT_HOMEPAGE).addAttribute(
					ATTRIBUTE_HREF, homepage);
		}
		// The short description is only written when a full description exists; it becomes a
		// second description element with kind="short".
		if (description != null) {
			information.addElement(ELEMENT_DESCRIPTION).addText(description);
			if (shortDescription != null) {
				information.addElement(ELEMENT_DESCRIPTION).addAttribute(
						ATTRIBUTE_KIND, VALUE_SHORT).addText(shortDescription);
			}
		}
		// An icon kind without an icon reference is ignored.
		if (iconRef != null) {
			Element icon = information.addElement(ELEMENT_ICON).addAttribute(
					ATTRIBUTE_HREF, iconRef);
			if (iconKind != null) {
				icon.addAttribute(ATTRIBUTE_KIND, iconKind);
			}
		}
		// The shortcut element is always added. Boolean.valueOf ignores case, so "TRUE" adds the
		// desktop and menu children while "yes" or null adds neither; a null value also leaves out
		// the online attribute.
		Element shortcut = information.addElement(ELEMENT_SHORTCUT);
		shortcut.addAttribute(ATTRIBUTE_ONLINE, shortcutOnline);
		if (shortcutOnline != null && Boolean.valueOf(shortcutOnline)) {
			shortcut.addElement(ELEMENT_DESKTOP);
			if (submenu != null) {
				shortcut.addElement(ELEMENT_MENU).addAttribute(
						ATTRIBUTE_SUBMENU, submenu);
			}
		}
	}

	private void fillResources(VariableTable variableTable, Element resources,
			String mainJar, Collection<String> nativeJars,
			Collection<String> libJars) {
		// The processed map is a new HashMap, so property elements follow hash order rather than
		// the configured order.
		Map<String, String> properties = variableTable.process(this.properties);
		String libFolder = variableTable.process(this.libFolder);
		String javaVMArgs = variableTable.process(this.javaVMArgs);
		String j2seVersion = variableTable.process(this.j2seVersion);
		if (properties != null) {
			for (Map.Entry<String, String> property : properties.entrySet()) {
				resources.addElement(ELEMENT_PROPERTY).addAttribute(ATTRIBUTE_NAME,
						property.getKey()).addAttribute(ATTRIBUTE_VALUE,
						property.getValue());
			}
		}
		// The j2se element is always added, even when both the version and the VM arguments are
		// null and it carries no attributes.
		resources.addElement(ELEMENT_J2SE).addAttribute(ATTRIBUTE_VERSION,
				j2seVersion).addAttribute(ATTRIBUTE_JAVA_VM_ARGS, javaVMArgs);
		// The project's own jar is always listed first, followed by the native libraries and then
		// the plain jars, each prefixed with the processed lib folder, e.g. "lib/app-1.0.jar".
		resources.addElement(ELEMENT_JAR).addAttribute(ATTRIBUTE_HREF,
				libFolder + "/" + mainJar);
		for (String nativeJar : nativeJars) {
			resources.addElement(ELEMENT_NATIVELIB).addAttribute(
					ATTRIBUTE_HREF, libFolder + "/" + nativeJar);
		}
		for (String libJar : libJars) {
			resources.addElement(ELEMENT_JAR).addAttribute(ATTRIBUTE_HREF,
					libFolder + "/" + libJar);
		}
	}

	/**
	 * Builds each resolved dependency's file name as artifactId-version.extension, the same
	 * pattern as mainJar, and classifies it by opening the artifact file and looking for native
	 * library entries.
	 */
	private static void fillJars(MavenProject mavenProject, String mainJar,
			Set<String> nativeJars, Set<String> libJars) throws IOException {
		Iterator<Artifact> artifacts = mavenProject.getArtifacts().iterator();
		while (artifacts.hasNext()) {
			Artifact artifact = artifacts.next();
			ArtifactHandler handler = artifact.getArtifactHandler();
			String jarName = artifact.getArtifactId() + "-"
					+ artifact.getVersion() + "." + handler.getExtension();
			boolean isNative = false;
			// Opening a file that is not a zip archive raises an IOException, which ends the whole
			// generate call.
			JarFile jarFile = new JarFile(artifact.getFile());
			Enumeration<JarEntry> entries = jarFile.entries();
			// The scan stops at the first entry ending in ".dll" or ".so"; the suffix test is
			// case-sensitive, so ".DLL" does not count.
			while (!isNative && entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entryName.endsWith(".dll") || entryName.endsWith(".so")) {
					isNative = true;
				}
			}
			jarFile.close();
			// The native test comes first, so a native jar named like mainJar is still listed;
			// only a plain jar with that name is skipped, because fillResources already adds it.
			if (isNative) {
				nativeJars.add(jarName);
			} else {
				if (!mainJar.equals(jarName)) {
					libJars.add(jarName);
				}
			}
		}
	}

	public static void write(Document document, String filePath)
			throws IOException {
		File outputFile = new File(filePath);
		// An existing descriptor is renamed to the same path plus ".old" before being overwritten,
		// so a run keeps the previous version of each environment's file.
		if (outputFile.exists()) {
			outputFile.renameTo(new File(outputFile.getCanonicalPath() + ".old"));
		}
		// Pretty printing with a four-space indent, a newline after every tag and none after the
		// XML declaration.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setNewLineAfterNTags(1);
		format.setNewLineAfterDeclaration(false);
		format.setIndent("    ");
		XMLWriter writer = new XMLWriter(new FileOutputStream(filePath), format);
		writer.write(document);
		writer.close();
	}

	public final List<Variable> getEnvironmentVariables() {
		return environmentVariables;
	}

	public final String getCodebase() {
		return codebase;
	}

	public final void setCodebase(String codebase) {
		this.codebase = codebase;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getIconRef() {
		return iconRef;
	}

	public void setIconRef(String iconRef) {
		this.iconRef = iconRef;
	}

	public final String getIconKind() {
		return iconKind;
	}

	public final void setIconKind(String iconKind) {
		this.iconKind = iconKind;
	}

	public String getShortcutOnline() {
		return shortcutOnline;
	}

	public void setShortcutOnline(String shortcutOnline) {
		this.shortcutOnline = shortcutOnline;
	}

	public String getSubmenu() {
		return submenu;
	}

	public void setSubmenu(String submenu) {
		this.submenu = submenu;
	}

	public MavenProject getProject() {
		return project;
	}

	public String getMainClass() {
		return mainClass;
	}

	public String getJnlpName() {
		return jnlpName;
	}

	public void setJnlpName(String jnlpName) {
		this.jnlpName = jnlpName;
	}

	public String getJnlpFolder() {
		return jnlpFolder;
	}

	public void setJnlpFolder(String jnlpFolder) {
		this.jnlpFolder = jnlpFolder;
	}

	public final Map<String, String> getProperties() {
		return properties;
	}

	public final void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getLibFolder() {
		return libFolder;
	}

	public void setLibFolder(String libFolder) {
		this.libFolder = libFolder;
	}

	public String getJ2seVersion() {
		return j2seVersion;
	}

	public void setJ2seVersion(String j2seVersion) {
		this.j2seVersion = j2seVersion;
	}

	public String getJavaVMArgs() {
		return javaVMArgs;
	}

	public void setJavaVMArgs(String javaVMArgs) {
		this.javaVMArgs = javaVMArgs;
	}
}
