package net.sf.selteto.mojoplugin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.xml.sax.SAXException;

/**
 * Generates the JNLP files of a project, one per environment.
 * 
 * @goal jnlp
 * 
 * @phase package
 * 
 * @requiresDependencyResolution runtime
 */
public class GenerateJnlpMojo extends AbstractMojo {

	/**
	 * @parameter default-value="${project}"
	 */
	private MavenProject project;

	/**
	 * @parameter default-value="${targetModule}"
	 */
	private String targetModule;

	/**
	 * Defines the main class to invoke on runtime
	 * 
	 * @parameter expression="${generate.jnlp.mainClassName}"
	 */
	private String mainClassName;

	/**
	 * The list of environment variables. They must be referenced to in all the
	 * fields with a string in this format: #variable.getName()#
	 * 
	 * @parameter
	 */
	private List<Variable> environmentVariables;

	/**
	 * @parameter expression="${generate.jnlp.codebase}"
	 */
	private String codebase;

	/**
	 * @parameter expression="${generate.jnlp.jnlpName}" default-value=
	 *            "run.jnlp"
	 */
	private String jnlpName;

	/**
	 * @parameter expression="${generate.jnlp.title}"
	 */
	private String title;

	/**
	 * @parameter expression="${generate.jnlp.vendor}"
	 */
	private String vendor;

	/**
	 * @parameter expression="${generate.jnlp.homepage}"
	 */
	private String homepage;

	/**
	 * @parameter expression="${generate.jnlp.description}"
	 */
	private String description;

	/**
	 * @parameter expression="${generate.jnlp.shortDescription}"
	 */
	private String shortDescription;

	/**
	 * @parameter expression="${generate.jnlp.iconRef}"
	 */
	private String iconRef;

	/**
	 * @parameter expression="${generate.jnlp.iconKind}"
	 */
	private String iconKind;

	/**
	 * @parameter expression="${generate.jnlp.shortcutOnline}" default-value=
	 *            "true"
	 */
	private String shortcutOnline;

	/**
	 * @parameter expression="${generate.jnlp.submenu}"
	 */
	private String submenu;

	/**
	 * @parameter expression="${generate.jnlp.jnlpFolder}" default-value="."
	 */
	private String jnlpFolder;

	/**
	 * @parameter expression="${generate.jnlp.properties}"
	 */
	private Map<String, String> properties;

	/**
	 * @parameter expression="${generate.jnlp.libFolder}" default-value="lib"
	 */
	private String libFolder;

	/**
	 * @parameter expression="${generate.jnlp.j2seVersion}"
	 */
	private String j2seVersion;

	/**
	 * @parameter expression="${generate.jnlp.javaVMArgs}"
	 */
	private String javaVMArgs;

	/**
	 * Define the list of environments to manage. For example: development,
	 * test, integration, production
	 * 
	 * @parameter
	 */
	private List<String> environments;

	/**
	 * Runs only in the module whose name equals targetModule. Every other module only logs the
	 * start and finish messages.
	 */
	public void execute() throws MojoExecutionException {
		Log log = getLog();
		log.info("Starting goal jnlp...");
		if (targetModule.equals(project.getName())) {
			// A single generator is configured once and then called for each environment. Only the
			// environment name changes between calls.
			GenerateJnlp generateJnlp = new GenerateJnlp(project,
					environmentVariables, mainClassName);
			generateJnlp.setCodebase(codebase);
			generateJnlp.setTitle(title);
			generateJnlp.setVendor(vendor);
			generateJnlp.setHomepage(homepage);
			generateJnlp.setDescription(description);
			generateJnlp.setShortDescription(shortDescription);
			generateJnlp.setIconRef(iconRef);
			generateJnlp.setIconKind(iconKind);
			generateJnlp.setShortcutOnline(shortcutOnline);
			generateJnlp.setSubmenu(submenu);
			generateJnlp.setJnlpName(jnlpName);
			generateJnlp.setJnlpFolder(jnlpFolder);
			generateJnlp.setProperties(properties);
			generateJnlp.setLibFolder(libFolder);
			generateJnlp.setJ2seVersion(j2seVersion);
			generateJnlp.setJavaVMArgs(javaVMArgs);
			try {
				// Environments run in list order. Each one resolves its own variable values, and
				// one output file is written per call.
				for (String env : environments) {
					log.info("Generating jnlp for environment " + env);
					generateJnlp.generate(log, env);
				}
			} catch (SAXException e) {
				throw new MojoExecutionException(e.getMessage(), e);
			} catch (IOException e) {
				throw new MojoExecutionException(e.getMessage(), e);
			}
		}
		log.info("Finished goal jnlp");
	}

}
