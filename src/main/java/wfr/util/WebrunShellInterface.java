/*
 * Contract for a replacement shell that WebrunShell forwards exec and exec2 to.
 */
package wfr.util;

public interface WebrunShellInterface
{
	public abstract void exec(String command);

	public abstract String exec2(String command) throws Exception;

}
