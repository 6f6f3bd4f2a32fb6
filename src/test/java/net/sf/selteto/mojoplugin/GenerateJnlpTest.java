/*
 * Builds throwaway Maven projects in a temporary folder, gives them jar dependencies and Variable
 * objects whose private fields are set by reflection, then runs GenerateJnlp or GenerateJnlpMojo.
 * The written JNLP is read back with dom4j and flattened into "name attribute-values" strings for
 * comparison. The artifacts set is shared by the test: dependency() adds to it and project() hands
 * it to each project built. In these tests, dependencies are added before project() or mojo() is
 * called.
 */
package net.sf.selteto.mojoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateJnlpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The generator receives the dependencies in insertion order, so any sorting in its output
	 * comes from the generator itself.
	 */
	private final Set<Artifact> artifacts = new LinkedHashSet<Artifact>();

	private MavenProject project() throws IOException {
		MavenProject project = new MavenProject();
		project.setName("My App");
		project.setArtifactId("app");
		project.setVersion("1.0");
		project.setPackaging("jar");
		// The tests later read run.jnlp from this same folder root, next to the pom file.
		project.setFile(folder.newFile("pom.xml"));
		project.setArtifacts(artifacts);
		return project;
	}

	/** A dependency whose file is a jar holding one entry of the given name. */
	private void dependency(String artifactId, String version, String entry)
			throws IOException {
		// The "-file" suffix differs from expected hrefs such as app-1.0.jar, so those names must
		// come from the artifact id and version.
		File file = folder.newFile(artifactId + "-" + version + "-file.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(file));
		// The single entry's path is what the tests vary: "linux/libz.so" and "win/a.dll" are
		// expected as nativelib, while "a.txt" is expected as a plain jar.
		jar.putNextEntry(new ZipEntry(entry));
		jar.close();
		dependency(artifactId, version, file);
	}

	private void dependency(String artifactId, String version, File file) {
		Artifact artifact = new DefaultArtifact("org.example", artifactId,
				version, Artifact.SCOPE_RUNTIME, "jar", null,
				new DefaultArtifactHandler("jar"));
		artifact.setFile(file);
		artifacts.add(artifact);
	}

	private static Variable variable(String name, String dev, String prod)
			throws Exception {
		Variable variable = new Variable();
		Map<String, String> values = new HashMap<String, String>();
		values.put("dev", dev);
		values.put("prod", prod);
		set(variable, "name", name);
		set(variable, "mapEnviroments", values);
		return variable;
	}

	/** Sets a private field the way Maven configures a mojo or a Variable. */
	private static void set(Object target, String name, Object value)
			throws Exception {
		// getDeclaredField looks only at the target's own class, so a field declared in a
		// superclass would throw NoSuchFieldException.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private Element read(String name) throws Exception {
		return new SAXReader().read(new File(folder.getRoot(), name))
				.getRootElement();
	}

	/** Each child as "name attribute-values", in document order. */
	private static List<String> children(Element parent) {
		List<String> children = new ArrayList<String>();
		// elements() yields only child elements, so text and whitespace nodes are skipped.
		for (Element element : parent.elements()) {
			String text = element.getName();
			for (Attribute attribute : element.attributes()) {
				// Values are appended without attribute names, in attribute order, e.g. "jar
				// libs/dev/app-1.0.jar".
				text += " " + attribute.getValue();
			}
			children.add(text);
		}
		return children;
	}

	@Test
	public void writesResourcesInOrderWithNativeJarsApart() throws Exception {
		dependency("zeta", "2.0", "a.txt");
		dependency("zlib", "1.0", "linux/libz.so");
		dependency("app", "1.0", "a.txt");
		dependency("alib", "1.0", "win/a.dll");
		dependency("beta", "1.0", "a.txt");
		GenerateJnlp generateJnlp = new GenerateJnlp(project(),
				Arrays.asList(variable("env", "dev", "prod")), "app.Main");
		generateJnlp.setProperties(Collections.singletonMap("mode", "#env#"));
		generateJnlp.setLibFolder("libs/#env#");
		generateJnlp.setJ2seVersion("1.8+");
		generateJnlp.setJavaVMArgs("-Xmx1g");
		generateJnlp.generate(new SystemStreamLog(), "dev");

		// Dependencies are inserted as zeta, zlib, app, alib, beta. The expected order is the
		// property, then j2se, then app, which shares the project's artifact id. Next come native
		// jars alib and zlib, then plain jars beta and zeta, each group alphabetical. "#env#"
		// resolves to "dev" in both the property and the lib folder.
		assertEquals(Arrays.asList("property mode dev", "j2se 1.8+ -Xmx1g",
				"jar libs/dev/app-1.0.jar", "nativelib libs/dev/alib-1.0.jar",
				"nativelib libs/dev/zlib-1.0.jar", "jar libs/dev/beta-1.0.jar",
				"jar libs/dev/zeta-2.0.jar"),
				children(read("run.jnlp").element("resources")));
	}

	@Test
	public void writesOnlyTheInformationThatStands() throws Exception {
		GenerateJnlp generateJnlp = new GenerateJnlp(project(), null,
				"app.Main");
		generateJnlp.setShortDescription("short");
		generateJnlp.setIconKind("splash");
		generateJnlp.setSubmenu("Apps");
		generateJnlp.setShortcutOnline("no");
		generateJnlp.generate(new SystemStreamLog(), "dev");

		Element information = read("run.jnlp").element("information");
		// Of the four setters, only the shortcut is expected, with its one attribute value "no".
		assertEquals(Arrays.asList("shortcut no"), children(information));
		// The shortcut is expected to have no child elements even though setSubmenu was called.
		assertEquals(0, information.element("shortcut").elements().size());
	}

	@Test
	public void eachEnvironmentGetsItsOwnValuesAndThePreviousFileIsKept()
			throws Exception {
		GenerateJnlp generateJnlp = new GenerateJnlp(project(),
				Arrays.asList(variable("host", "localhost", "example.org")),
				"app.Main");
		generateJnlp.setCodebase("http://#host#/");
		generateJnlp.generate(new SystemStreamLog(), "dev");
		generateJnlp.generate(new SystemStreamLog(), "prod");

		// The second run is expected to move the first run's file to run.jnlp.old before writing
		// its own.
		assertEquals("http://localhost/",
				read("run.jnlp.old").attributeValue("codebase"));
		assertEquals("http://example.org/",
				read("run.jnlp").attributeValue("codebase"));
	}

	private GenerateJnlpMojo mojo(String targetModule) throws Exception {
		GenerateJnlpMojo mojo = new GenerateJnlpMojo();
		set(mojo, "project", project());
		set(mojo, "targetModule", targetModule);
		set(mojo, "mainClassName", "app.Main");
		set(mojo, "environments", Arrays.asList("dev"));
		set(mojo, "jnlpName", "run.jnlp");
		set(mojo, "jnlpFolder", ".");
		set(mojo, "libFolder", "lib");
		return mojo;
	}

	@Test
	public void dependencyThatIsNoArchiveFailsTheGoal() throws Exception {
		// An empty file with a .jar name is not a zip archive, so reading it is expected to fail.
		dependency("broken", "1.0", folder.newFile("broken.jar"));
		try {
			mojo("My App").execute();
			fail();
		} catch (MojoExecutionException e) {
			// The read failure is expected as the cause of the MojoExecutionException.
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	@Test
	public void mojoWritesNothingInAnotherModule() throws Exception {
		// "other" differs from the project name "My App", which the failing-archive test uses, so
		// no file is expected.
		mojo("other").execute();

		assertFalse(new File(folder.getRoot(), "run.jnlp").exists());
	}
}
