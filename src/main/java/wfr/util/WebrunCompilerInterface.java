/*
 * Contract a pluggable compiler implements; WebrunCompiler forwards both calls to it.
 */
package wfr.util;

public interface WebrunCompilerInterface
{
	public void compileFile(String[] filePaths, String classPath, String source) throws Exception;

	public void compileFile(String[] filePaths, String classPath, String source, String option)
			throws Exception;

}
