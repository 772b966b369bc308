/*
 * Sends class lookups and class-file checks to a pluggable loader when one is set, and otherwise
 * falls back to Class.forName and the class folder on disk. init runs at the start of each public
 * method that uses the loader. On first success it reads a system property and instantiates the
 * class it names. A failed instantiation is rethrown as ClassNotFoundException and leaves
 * initializated false, so the next call retries. If setClassLoader runs before init, a loader
 * named by the property replaces it.
 */
package wfr.util;

import java.io.File;

import unnamed.a;

public class WebrunClassLoader
{
	private static WebrunClassLoaderInterface definedClassLoader;
	private static boolean initializated = false;

	public static boolean classFileExists(String classPaths, String className) throws Exception
	{
		init();
		if (definedClassLoader != null){
			return definedClassLoader.classFileExists(classPaths, className);			
		}else{
			String f = classPaths.replace('.', File.separatorChar);
			// Checks the file at the package path under the class folder, followed by a suffix and
			// className.
			return new File(Functions.classFolder() + File.separatorChar + f + a.a(
					"") + className).exists();			
		}
	}

	public static Class<?> forName(String classpaths, String classname) throws ClassNotFoundException
	{
		init();
		if (definedClassLoader != null)
		{
			return definedClassLoader.forName(classpaths, classname);
		}
		// With no loader set, this overload returns null instead of searching.
		return null;
	}

	public static void setClassLoader(WebrunClassLoaderInterface classLoader)
	{
		definedClassLoader = classLoader;
	}

	private static void init() throws ClassNotFoundException
	{
		if (initializated == false)
		{
			String classLoaderClass = System.getProperty(a.a(""));
			if ((classLoaderClass != null) && (classLoaderClass.length() > 0))
			{
				try
				{
					definedClassLoader = (WebrunClassLoaderInterface) Class.forName(classLoaderClass).newInstance();
				}
				catch (Exception e)
				{
					throw new ClassNotFoundException(e.getMessage(), e);
				}
			}
			initializated = true;
		}
	}

	public static boolean hasUserDefinedClassLoader() throws ClassNotFoundException
	{
		init();
		return (definedClassLoader != null);
	}

	public static Class<?> forName(String classpaths) throws ClassNotFoundException
	{
		init();
		if (definedClassLoader != null)
		{
			return definedClassLoader.forName(classpaths);
		}
		else
		{
			return Class.forName(classpaths);
		}
	}

	public static boolean classFileExists(String classpaths) throws Exception
	{
		init();
		if (definedClassLoader != null)
		{
			return definedClassLoader.classFileExists(classpaths);
		}
		else
		{
			String f = classpaths.replace('.', File.separatorChar);
			// A class found on disk counts even if it cannot be loaded; otherwise loading it from
			// the classpath decides the answer.
			if (new File(Functions.classFolder() + File.separatorChar + f + a.a(
					"")).exists())
			{
				return true;
			}
			try
			{
				Class.forName(classpaths);
				return true;
			}
			catch (ClassNotFoundException e)
			{
				return false;
			}
		}
	}
}
