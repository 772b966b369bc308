/*
 * Hands compilation to a compiler class named by a system property, or to one set by setCompiler.
 * Both compileFile overloads do nothing when no compiler is set. An exception from instantiation
 * propagates and leaves initializated false, so the next call retries. A compiler named by the
 * property replaces one set before the first init.
 */
package wfr.util;

import unnamed.a;

public class WebrunCompiler
{
	private static WebrunCompilerInterface definedCompiler;
	private static boolean initializated = false;

	public static void compileFile(String filePaths[], String classPath, String source) throws Exception
	{
		init();
		if (definedCompiler != null)
		{
			definedCompiler.compileFile(filePaths, classPath, source);
		}
	}

	private static void init() throws Exception
	{
		if (initializated == false)
		{
			String compilerClass = System.getProperty(a.a(""));
			if ((compilerClass != null) && (compilerClass.length() > 0))
			{
				definedCompiler = (WebrunCompilerInterface) Class.forName(compilerClass).newInstance();
			}
			initializated = true;
		}
	}

	public static boolean hasUserDefinedCompiler() throws Exception
	{
		init();
		return (definedCompiler != null);
	}

	public static void setCompiler(WebrunCompilerInterface compiler)
	{
		definedCompiler = compiler;
	}

	public static void compileFile(String[] filePaths, String classPath, String source, String option)
			throws Exception
	{
		init();
		if (definedCompiler != null){
			definedCompiler.compileFile(filePaths, classPath, source, option);
		}
	}
}
