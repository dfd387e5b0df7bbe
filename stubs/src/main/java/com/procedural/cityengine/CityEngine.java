// Stand-in for CityEngine, the host program: workspace, plug-ins registered in plugin.xml files, main window, one scene, commands from stdin.
package com.procedural.cityengine;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.Workbench;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CityEngine {
	static final Workbench WB = Workbench.INSTANCE;
	static final Map<String, List<Element>> EXTENSIONS = new HashMap<>();
	static final Map<Element, PropertyTester> TESTERS = new HashMap<>();
	static final Map<String, Object> ACTIVATORS = new HashMap<>();
	static IProject project;
	static ToolBar toolBar;

	public static void main(String[] args) throws Exception {
		File data = new File("workspace");
		String customization = null;
		for (int i = 0; i + 1 < args.length; i += 2)
			if (args[i].equals("-data")) data = new File(args[i + 1]);
			else if (args[i].equals("-pluginCustomization")) customization = args[i + 1];
		WorkspaceResources.setWorkspace(data.getAbsoluteFile());
		project = WorkspaceResources.getProject("Project");
		WorkspaceResources.createFolder(project.getFolder("scenes"));
		WorkspaceResources.createFolder(project.getFolder("maps"));
		System.out.println("workspace " + data.getAbsolutePath());
		Display.setAppName("CityEngine");
		Display display = new Display();
		readPlugins();
		// All preference initializers run eagerly here at startup; Eclipse runs each one only when
		// its plug-in's default preferences are first read.
		for (Element e : extensions("org.eclipse.core.runtime.preferences"))
			((AbstractPreferenceInitializer) create(e, "class")).initializeDefaultPreferences();
		if (customization != null) customize(customization);
		for (Element f : extensions("org.eclipse.ui.services")) {
			AbstractServiceFactory factory = (AbstractServiceFactory) create(f, "factoryClass");
			for (Element s : children(f, "service")) WB.putServiceFactory(Class.forName(s.getAttribute("serviceClass")), factory);
		}
		for (Element t : extensions("org.eclipse.core.expressions.propertyTesters")) TESTERS.put(t, (PropertyTester) create(t, "class"));
		Shell shell = new Shell(display);
		shell.setText("CityEngine");
		shell.setLayout(new GridLayout());
		WB.setShell(shell);
		CEModelProvider.getDefault().setCurrentModel(new CEModel(), project.getFile("scenes/default.cej"));
		for (Element h : extensions("org.eclipse.ui.handlers")) {
			IHandler handler = (IHandler) create(h, "class");
			List<Element> when = children(h, "enabledWhen");
			WB.putHandler(h.getAttribute("commandId"), when.isEmpty() ? handler : new AbstractHandler() {
				@Override
				public Object execute(ExecutionEvent event) throws ExecutionException {
					return handler.execute(event);
				}

				@Override
				public boolean isEnabled() {
					return handler.isEnabled() && eval(when.get(0), null);
				}
			});
		}
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		// Every toolbar: contribution goes onto this one toolbar, whatever its locationURI names.
		// Only control elements are added, not the command elements that Eclipse also turns into
		// tool items.
		for (Element m : extensions("org.eclipse.ui.menus"))
			if (m.getAttribute("locationURI").startsWith("toolbar:"))
				for (Element t : children(m, "toolbar"))
					for (Element c : children(t, "control")) toolBarManager.add((IContributionItem) create(c, "class"));
		toolBar = toolBarManager.createControl(shell);
		shell.setSize(1024, 768);
		shell.open();
		// earlyStartup is called here on the UI thread, before the event loop starts; Eclipse
		// calls it on a separate thread.
		for (Element e : extensions("org.eclipse.ui.startup")) ((IStartup) create(e, "class")).earlyStartup();
		System.out.println("started: window CityEngine, toolbar controls " + toolBar.getItemCount() + ", scene "
				+ CEModelProvider.getDefault().getFile(CEModelProvider.getDefault().getCurrentModel()));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					String command = line.trim();
					if (!command.isEmpty() && !command.startsWith("#")) display.syncExec(() -> Commands.run(command));
					if (command.equals("quit")) return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			display.asyncExec(shell::dispose);
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
		while (!shell.isDisposed())
			try {
				if (!display.readAndDispatch()) display.sleep();
			} catch (RuntimeException e) { // as the workbench's event loop: logged, not fatal
				e.printStackTrace();
			}
		display.dispose();
		System.exit(0);
	}

	static void readPlugins() throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		for (URL url : Collections.list(CityEngine.class.getClassLoader().getResources("plugin.xml")))
			try (InputStream in = url.openStream()) {
				Element plugin = builder.parse(in).getDocumentElement();
				List<Element> extensions = children(plugin, "extension");
				for (Element e : extensions) EXTENSIONS.computeIfAbsent(e.getAttribute("point"), k -> new ArrayList<>()).addAll(children(e, null));
				// no OSGi manifest: the plug-in's id and activator are attributes of its plugin element
				if (plugin.hasAttribute("class")) ACTIVATORS.put(plugin.getAttribute("id"), create(plugin, "class"));
				System.out.println("plug-in " + plugin.getAttribute("id") + " " + url + ": " + extensions.size() + " extensions");
			}
	}

	/** The elements registered at an extension point. */
	static List<Element> extensions(String point) {
		return EXTENSIONS.getOrDefault(point, List.of());
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) result.add((Element) n);
		return result;
	}

	static Object create(Element e, String attribute) throws ReflectiveOperationException {
		// Only the no-argument constructor is called; Eclipse also hands the configuration element
		// to classes that implement IExecutableExtension.
		return Class.forName(e.getAttribute(attribute)).getDeclaredConstructor().newInstance();
	}

	/** Eclipse's plug-in customization: bundle/key=value lines override preference defaults of the bundle's activator. */
	static void customize(String file) throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(file)) {
			p.load(r);
		}
		for (String key : p.stringPropertyNames()) {
			int slash = key.indexOf('/');
			Object activator = ACTIVATORS.get(key.substring(0, slash));
			if (activator == null) {
				System.out.println("preference " + key + ": no such plug-in");
				continue;
			}
			((IPreferenceStore) activator.getClass().getMethod("getPreferenceStore").invoke(activator)).setDefault(key.substring(slash + 1),
					p.getProperty(key));
			System.out.println("preference " + key + " = " + p.getProperty(key));
		}
	}

	/** Evaluates the core expressions that plugin.xml uses (enabledWhen, and, with, iterate, count, test) on a value. */
	static boolean eval(Element e, Object value) {
		List<Element> c = children(e, null);
		String v = e.getAttribute("value");
		switch (e.getTagName()) {
		case "with": // variable "selection"
			return c.stream().allMatch(x -> eval(x, WB.getSelection()));
		case "iterate": // operator "and"
			return list(value).stream().allMatch(o -> c.stream().allMatch(x -> eval(x, o)));
		case "count": // value "+"
			// Any value attribute is treated as +; Eclipse also accepts a number, *, ? and !.
			return !list(value).isEmpty();
		case "test":
			String property = e.getAttribute("property"), ns = property.substring(0, property.lastIndexOf('.')),
					name = property.substring(ns.length() + 1);
			// The args and value go to the tester as raw strings; Eclipse converts them first,
			// such as true to a Boolean and 3 to an Integer.
			Object[] args = e.hasAttribute("args") ? e.getAttribute("args").split(",") : new Object[0];
			for (Map.Entry<Element, PropertyTester> t : TESTERS.entrySet())
				if (t.getKey().getAttribute("namespace").equals(ns) && isInstance(value, t.getKey().getAttribute("type"))
						&& Arrays.asList(t.getKey().getAttribute("properties").split(",")).contains(name))
					return t.getValue().test(value, name, args, e.hasAttribute("value") ? v : null);
			return false;
		default:
			// Other elements, such as or, not and instanceof, count here as an and of their
			// children, unlike Eclipse.
			return c.stream().allMatch(x -> eval(x, value));
		}
	}

	private static List<?> list(Object value) {
		return value instanceof IStructuredSelection ? ((IStructuredSelection) value).toList() : value instanceof List ? (List<?>) value : List.of();
	}

	private static boolean isInstance(Object value, String className) {
		try {
			return Class.forName(className).isInstance(value);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
