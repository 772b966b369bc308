/*
 * Contract for a pluggable loader: WebrunClassLoader forwards each of these four calls once one is
 * set.
 */
package wfr.util;

public interface WebrunClassLoaderInterface
{
	public boolean classFileExists(String classPaths, String className) throws Exception;

	public Class<?> forName(String classpaths, String classname) throws ClassNotFoundException;

	public Class<?> forName(String classpaths) throws ClassNotFoundException;

	public boolean classFileExists(String classpaths) throws Exception;
}
