/*
 * Finds the classes of a package by asking the context class loader for every resource at the
 * package path. It walks folders recursively and filters jar entries by path prefix. Classes load
 * without initialization; nested classes (names containing $) are skipped and duplicates are
 * dropped. A class that fails to load is logged and skipped, so the rest of the scan goes on.
 */
package rest;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassScanner {
	/**
	 * Lists the top-level classes of a package and its subpackages, from class folders and jars;
	 * the empty package lists every class folder's classes.
	 */
	public static List<Class<?>> scan(String packageName) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		try {
			// getResources returns every classpath root that holds this path, so a package spread
			// over folders and jars is merged.
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					scanFolder(new File(url.toURI()), packageName, loader, classes);
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						String name = entries.nextElement().getName();
						// The trailing slash keeps package "rest" from matching entries of a
						// package such as "restful"; entries in deeper subpackages pass too.
						if (name.startsWith(path + "/")) {
							addClass(name.replace('/', '.'), loader, classes);
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			// An I/O or URI error ends the scan, and the classes found so far are returned.
			e.printStackTrace();
		}
		return classes;
	}

	private static void scanFolder(File folder, String packageName, ClassLoader loader, List<Class<?>> classes) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		String prefix = packageName.isEmpty() ? "" : packageName + ".";
		for (File file : files) {
			if (file.isDirectory()) {
				scanFolder(file, prefix + file.getName(), loader, classes);
			} else {
				addClass(prefix + file.getName(), loader, classes);
			}
		}
	}

	private static void addClass(String fileName, ClassLoader loader, List<Class<?>> classes) {
		// Directories, non-class files and nested or anonymous classes such as Outer$Inner.class
		// are skipped.
		if (!fileName.endsWith(".class") || fileName.contains("$")) {
			return;
		}
		try {
			// Six characters strip ".class", so "rest.RestKit.class" gives "rest.RestKit"; passing
			// false leaves static initializers unrun.
			Class<?> clazz = Class.forName(fileName.substring(0, fileName.length() - 6), false, loader);
			// The same class can be reached twice, for example from a folder and from a jar.
			if (!classes.contains(clazz)) {
				classes.add(clazz);
			}
		} catch (ClassNotFoundException | LinkageError e) {
			System.out.println("ClassScanner skips " + fileName + ": " + e);
		}
	}
}
