package wfr.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WebrunShellTest
{
	/**
	 * A command that writes more than a pipe holds to its output and its errors: exec waits for it to end and
	 * exec2 answers its output, errors left out.
	 */
	@Test( timeout = 30000 )
	public void commandsEndThoughTheyWriteMoreThanAPipeHolds() throws Exception
	{
		File script = File.createTempFile("shell", ".sh");
		script.deleteOnExit();
		Files.write(script.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\nhead -c 200000 /dev/zero\necho end\n".getBytes());
		script.setExecutable(true);
		Functions.exec(script.getPath());
		String output = Functions.exec2(script.getPath());
		assertEquals(200004, output.length());
		assertEquals("end\n", output.substring(200000));
	}
}
