/*
 * Runs external commands, either through a replacement shell set by setOtherShell or through
 * Runtime.exec. exec waits for the process, discards its output and logs failures. exec2 returns
 * standard output and throws on failure; standard error is read off in the background, and the
 * call returns once standard output closes, without waiting for the process to exit.
 */
package wfr.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebrunShell
{
	private static Logger logger = Logger.getLogger(Functions.class);
	private static WebrunShellInterface otherShell;

	public static void setOtherShell(WebrunShellInterface otherShell)
	{
		WebrunShell.otherShell = otherShell;
	}

	public static void exec(String command)
	{
		if (WebrunShell.otherShell != null)
		{
			otherShell.exec(command);
		}
		else
		{
			Process p = null;
			try
			{
				p = Runtime.getRuntime().exec(command);
				// Both streams get reader threads before waitFor; without them the child could
				// block on a full pipe and waitFor would never return.
				drain(p.getInputStream());
				drain(p.getErrorStream());
				p.waitFor();
			}
			catch (Exception e)
			{
				logger.error("SYSTEM", "", e.getMessage(), e);
			}
		}
	}

	public static String exec2(String command) throws Exception
	{
		if (WebrunShell.otherShell != null)
		{
			return otherShell.exec2(command);
		}
		else
		{
			String line = "";
			String display = "";
			Process p = null;
			p = Runtime.getRuntime().exec(command);
			// Only standard output is read below, so standard error is consumed on its own thread.
			drain(p.getErrorStream());
			BufferedReader in = null;

			try
			{
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));

				while ((line = in.readLine()) != null)
				{
					// Every line, the last one included, ends with a newline: output "a" and "b"
					// gives "a\nb\n".
					display = display + line + "\n";
				}
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
			return display;
		}
	}

	/**
	 * Reads and drops what a command writes to in, so that it never waits on a full pipe.
	 */
	private static void drain(final InputStream in)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// The thread ends at end of stream, which comes when the process closes the
					// pipe.
					while (in.read(new byte[4096]) != -1)
					{
					}
				}
				catch (IOException e)
				{
					logger.error("SYSTEM", "", e.getMessage(), e);
				}
			}
		}.start();
	}
}
