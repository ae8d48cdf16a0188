/*
 * Tests registered applications end to end on the desktop window from DesktopWindowTestSupport.
 * Before each test, makeApplications builds three launchable cores in a temporary folder and the
 * setting lines that register them. Each test opens the window with those lines, then drives the
 * pallet, the application menus, file double clicks and the property window. It reads back what
 * ran from the LAUNCH system property for Java cores, which proves their main ran in this JVM, or
 * from the nativeOutput file for the shell script. The property is cleared before each observation
 * so a value left by an earlier launch cannot satisfy a later assertion.
 */
package fenrolio.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;

import fenrolio.system.kernel.process.SystemClassProcessTest;

/**
 * Registered applications: read from the setting file onto the pallet and into the APPLICATION
 * menu, launched from the pallet, opening their files, edited through the application menu and
 * the property window, and kept over a restart.
 */
public class PinsetOperatorApplicationTest extends DesktopWindowTestSupport {
	/**
	 * Name of the system property that each compiled test main sets to "Name:" followed by its
	 * arguments joined by spaces, e.g. "ClassApp:x y"; reading it after an action tells which main
	 * ran and with what.
	 */
	static final String LAUNCH = "fenrolio.test.launch";

	/**
	 * Setting lines handed to open(...) by the tests; built fresh in makeApplications.
	 */
	String[] settings;

	/**
	 * File the shell core writes its arguments into; its existence or length is the only sign that
	 * the native application ran.
	 */
	File nativeOutput;

	/**
	 * A .class and a .jar whose main records its arguments in a system property, and a shell
	 * script that writes its arguments to a file; saved as saveSettingFile writes them, with an
	 * uninstalled entry between them and the jar first on the pallet.
	 */
	@Before
	public void makeApplications() throws Exception {
		// Each core and its output live in this per-test folder, so runs of different tests cannot
		// see each other's files.
		File apps = tmp.newFolder("apps");
		for(String name : new String[] { "ClassApp", "JarApp" }) {
			File source = new File(apps, name + ".java");
			// The generated main has no other effect than setting LAUNCH; with no arguments the
			// value is just "ClassApp:" or "JarApp:".
			Files.write(source.toPath(), ("public class " + name + " { public static void main(String[] a) { System.setProperty(\""
					+ LAUNCH + "\", \"" + name + ":\" + String.join(\" \", a)); } }").getBytes());
			ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", apps.getPath(), source.getPath());
		}
		// The manifest names JarApp as Main-Class so the jar can be started without naming a
		// class.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "JarApp");
		try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(apps, "app.jar")), manifest)) {
			jar.putNextEntry(new JarEntry("JarApp.class"));
			jar.write(Files.readAllBytes(new File(apps, "JarApp.class").toPath()));
		}
		// The loose class is removed after packing, so JarApp exists only inside app.jar.
		new File(apps, "JarApp.class").delete();
		nativeOutput = new File(apps, "native.out");
		File script = new File(apps, "record.sh");
		// "$@" writes all arguments on one line and ">" overwrites, so each run leaves only its
		// own arguments.
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" > " + nativeOutput + "\n").getBytes());
		script.setExecutable(true);
		// These files match the "alpha/" extension of ClassApp and the "gamma/" extension of
		// NativeApp, for the double-click tests.
		new File(home, "one.alpha").createNewFile();
		new File(home, "two.gamma").createNewFile();

		// The NULLTYPE line is the uninstalled entry; names() later shows only three applications,
		// so loading skips it. The three PALLET lines give the order the tests rely on: JarApp in
		// slot 0, ClassApp in slot 1.
		settings = new String[] { "LASTDIRECTORY=" + home + ";" + home, application("ClassApp", apps + "/ClassApp.class", "alpha/", true),
				"APPLICATION=NULLTYPE;NULLTYPE;NULLTYPE;NULLTYPE;NULLTYPE;NULLTYPE;NULLTYPE;NULLTYPE;/;;Other;nullCommand;true",
				application("JarApp", apps + "/app.jar", "beta/", true), application("NativeApp", script.getPath(), "gamma/", false),
				"PALLET=0>2", "PALLET=1>0", "PALLET=2>1" };
		// Cleared so a value set by another test in this JVM cannot leak into this one.
		System.clearProperty(LAUNCH);
	}

	/**
	 * Builds one APPLICATION line of ';'-separated fields: the core path fills two fields,
	 * none.png four, extensions are a '/'-terminated list, and the last field is the desktop flag.
	 * NativeApp is written with false and only reaches the pallet through the menu.
	 */
	static String application(String name, String core, String extensions, boolean desktop) {
		return "APPLICATION=" + name + ";info;" + core + ";" + core + ";none.png;none.png;none.png;none.png;" + extensions
				+ ";;Tools;nullCommand;" + desktop;
	}

	/** Clicks pallet slot n (one column of 90-pixel cells at the right edge) and returns what ran. */
	String clickPallet(int slot) throws Exception {
		// Cleared first, so a native core, which never sets the property, makes this return null.
		System.clearProperty(LAUNCH);
		// Slot centres run down x 555 from y 45: slot 0 at y 45, slot 1 at y 135.
		mouse(MouseEvent.MOUSE_CLICKED, new Point(555, 45 + 90 * slot), 1, MouseEvent.BUTTON1);
		return System.getProperty(LAUNCH);
	}

	/**
	 * Snapshot of the registered names in the kernel's order, used to check what loading and
	 * removal leave.
	 */
	String[] names() {
		String[] names = new String[kernel.getApplication().length];
		for(int i = 0; i < names.length; i++) {
			names[i] = kernel.getApplication()[i].name;
		}
		return names;
	}

	/**
	 * Depth-first search for a non-menu button with exactly this text; returns the first one
	 * found, or null. A JMenu is searched through getMenuComponents because its items are held in
	 * its popup rather than among its own components.
	 */
	static AbstractButton find(Container container, String text) {
		Component[] components = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for(Component c : components) {
			if(c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && !(c instanceof JMenu)) {
				return (AbstractButton) c;
			}
			if(c instanceof Container && find((Container) c, text) != null) {
				return find((Container) c, text);
			}
		}
		return null;
	}

	/** Chooses an item of the application menu for the application, as its popup does. */
	void applicationMenu(String item, int id) throws Exception {
		// Sets the target application and clicks the item on the event thread, as the popup would;
		// idle() then runs before the caller checks results.
		PinsetOperatorApplicationMenu menu = kernel.mainMenuBar.applicationMenu;
		SwingUtilities.invokeAndWait(() -> {
			menu.setApplication(kernel.getApplication()[id]);
			find(menu, item).doClick(0);
		});
		idle();
	}

	@Test
	public void savedApplicationsComeBackOnThePalletAndInTheMenuAndLaunchByClick() throws Exception {
		open(settings);
		// Only three names: the NULLTYPE entry between them is not registered.
		assertArrayEquals(new String[] { "ClassApp", "JarApp", "NativeApp" }, names());
		for(String name : names()) {
			assertTrue(find(kernel.mainMenuBar.applicationSelectMenu, name) instanceof JMenuItem);
		}
		// Chosen as the keyboard does, without the pointer on its category.
		SwingUtilities.invokeAndWait(() -> find(kernel.mainMenuBar.applicationSelectMenu, "JarApp").doClick(0));
		// Choosing an application in the select menu pops up the application menu for it; it is
		// hidden again before the pallet is clicked.
		assertTrue(kernel.mainMenuBar.applicationMenu.isVisible());
		SwingUtilities.invokeAndWait(() -> kernel.mainMenuBar.applicationMenu.setVisible(false));
		// trim keeps the check independent of blank stored arguments.
		assertEquals("JarApp:", clickPallet(0).trim());
		assertEquals("ClassApp:", clickPallet(1).trim());
	}

	@Test
	public void filesOpenWithTheirApplicationByDoubleClickAndByDropOnItsIcon() throws Exception {
		open(settings);
		File one = new File(home, "one.alpha").getCanonicalFile();
		// Hover first so the entry under the pointer is the kernel's target before the double
		// click.
		hover("one.alpha");
		mouse(MouseEvent.MOUSE_CLICKED, entry("one.alpha"), 2, MouseEvent.BUTTON1);
		// A double click on a .alpha file runs ClassApp with the file's canonical path as its only
		// argument.
		assertEquals("ClassApp:" + one, System.getProperty(LAUNCH));

		hover("two.gamma");
		mouse(MouseEvent.MOUSE_CLICKED, entry("two.gamma"), 2, MouseEvent.BUTTON1);
		// The native core runs apart from this thread, so poll up to 100 × 50 ms = 5 s for the
		// script to write.
		for(int n = 0; n < 100 && nativeOutput.length() == 0; n++) {
			Thread.sleep(50);
		}
		assertEquals(new File(home, "two.gamma").getCanonicalPath(), new String(Files.readAllBytes(nativeOutput.toPath())).trim());

		System.clearProperty(LAUNCH);
		// Dropping on pallet slot 0 opens the file with that slot's application, JarApp, even
		// though .alpha belongs to ClassApp.
		dragToDesktop("one.alpha", new Point(555, 45));
		assertEquals("JarApp:" + one, System.getProperty(LAUNCH));

		File copy = new File(home, "(2)one.alpha");
		copy.createNewFile();
		File list = new File(home, "copies.filelist");
		Files.write(list.toPath(), (copy.getPath() + "\n").getBytes());
		// generate is given a .filelist with one path per line; the listed file, not the list
		// itself, reaches ClassApp as its canonical path.
		SwingUtilities.invokeAndWait(() -> kernel.generate(list, 0));
		assertEquals("ClassApp:" + copy.getCanonicalPath(), System.getProperty(LAUNCH));
	}

	@Test
	public void theApplicationMenuAddsToAndRemovesFromThePalletAndTheSystem() throws Exception {
		open(settings);
		// Removing JarApp (index 1) from the desktop moves ClassApp up to slot 0.
		applicationMenu("Remove from the Desktop", 1);
		assertEquals("ClassApp:", clickPallet(0).trim());
		applicationMenu("Add to the Desktop", 2);
		// The result is ignored because the native core sets no property; waitForNative checks
		// that it ran.
		clickPallet(1);
		waitForNative();
		// Removing ClassApp from the system drops it from the names, the select menu and the
		// pallet, so slot 0 then holds NativeApp.
		applicationMenu("Remove from the System", 0);
		assertArrayEquals(new String[] { "JarApp", "NativeApp" }, names());
		assertEquals(null, find(kernel.mainMenuBar.applicationSelectMenu, "ClassApp"));
		clickPallet(0);
		waitForNative();
	}

	/**
	 * Polls up to 5 s for the output file; deleting it both asserts that it appeared and resets it
	 * so the next wait needs a fresh run.
	 */
	void waitForNative() throws Exception {
		for(int n = 0; n < 100 && !nativeOutput.exists(); n++) {
			Thread.sleep(50);
		}
		assertTrue(nativeOutput.delete());
	}

	@Test
	public void aThrowingMainRunsOnceAndLeavesExitBarred() throws Exception {
		// Thrower's main appends one "ran" line to the file named by its first argument and then
		// throws.
		File classFile = SystemClassProcessTest.compile(tmp.newFolder("thrower"), null, "Thrower", SystemClassProcessTest.THROWER);
		File jarFile = SystemClassProcessTest.jar(classFile, "Thrower", new File(tmp.getRoot(), "thrower.jar"));
		File out = tmp.newFile("ran.txt");
		String[] args = { out.getPath() };
		open();
		String[][] cancelled = new String[2][];
		// closingDialogs dismisses every option pane the launches show, so error dialogs and
		// argument requests cannot block the test.
		SystemClassProcessTest.closingDialogs(() -> {
			PinsetApplication application = new PinsetApplication();
			// A missing core is loaded first; the real core loaded after it must replace it.
			application.loadCore("Missing.class");
			application.loadCore(classFile.getPath());
			application.args = args;
			// These four calls are the four launches: two through PinsetApplication and one each
			// through the class and jar engines.
			application.generate(kernel);
			application.generate(new File[] { out }, kernel);
			ClassFileEngine classEngine = new ClassFileEngine();
			classEngine.setKernel(kernel);
			classEngine.loadClass(classFile.getPath());
			classEngine.execute(args);
			JarFileEngine jarEngine = new JarFileEngine();
			jarEngine.setKernel(kernel);
			jarEngine.loadClass(jarFile.getPath());
			jarEngine.execute(args);
			// The argument requests are closed by closingDialogs; a closed request must yield an
			// empty array.
			cancelled[0] = classEngine.requestArgs();
			cancelled[1] = jarEngine.requestArgs();
			return null;
		});
		// Exactly four lines: each launch ran main once even though main throws.
		assertEquals("ran\nran\nran\nran\n", Files.readString(out.toPath()));
		// After the failures, permission to exit is still withheld.
		assertFalse(kernel.pinsetOperatorSecurityManager.getExitPermission());
		assertEquals(0, cancelled[0].length + cancelled[1].length);
	}

	@Test
	public void aNativeCoreInAFolderWithASpaceRuns() throws Exception {
		// The space in the folder name checks that the core path reaches the shell as one
		// argument.
		File folder = tmp.newFolder("my apps");
		File script = new File(folder, "record.sh");
		Files.write(script.toPath(), ("#!/bin/sh\necho ran > " + nativeOutput + "\n").getBytes());
		script.setExecutable(true);
		PinsetApplication application = new PinsetApplication();
		application.loadCore(script.getPath());
		application.generate(kernel);
		waitForNative();
	}

	@Test
	public void propertySaveChangesTheApplicationAndARestartKeepsIt() throws Exception {
		open(settings);
		PinsetApplicationPropertyWindow window = new PinsetApplicationPropertyWindow();
		window.setApplication(kernel.getApplication()[0]);
		// Empty arguments must be saved as an empty array, not as one empty string.
		window.argsInputArea.setText("");
		// Queues OK for the confirmation that SAVE asks for.
		answer(JOptionPane.OK_OPTION);
		SwingUtilities.invokeAndWait(() -> find(window, "SAVE").doClick(0));
		assertEquals(0, kernel.getApplication()[0].args.length);
		// A '/'-terminated list; after the restart it reads back as {"delta", "alpha"}.
		window.extentionInputArea.setText("delta/alpha/");
		window.argsInputArea.setText("x y ");
		answer(JOptionPane.OK_OPTION);
		SwingUtilities.invokeAndWait(() -> find(window, "SAVE").doClick(0));
		window.dispose();
		// No trim here: "x y " saved with a trailing space must give the arguments {"x", "y"},
		// since a third empty argument would make the value "ClassApp:x y ".
		assertEquals("ClassApp:x y", clickPallet(1));

		// The setting file is written, the window disposed, and open() with no lines then reads
		// back only what was saved.
		kernel.saveSettingFile();
		SwingUtilities.invokeAndWait(() -> kernel.dispose());
		open();
		assertArrayEquals(new String[] { "ClassApp", "JarApp", "NativeApp" }, names());
		assertArrayEquals(new String[] { "delta", "alpha" }, kernel.getApplication()[0].extention);
		assertEquals("JarApp:", clickPallet(0).trim());
		assertEquals("ClassApp:x y", clickPallet(1));
	}
}
