package wfr.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import wfr.com.ActionType;
import wfr.com.TestSystems;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.util.WFRConfig;

public class SystemCodeGeneratorTest {

	/**
	 * The generator of a system, as the admin interface makes it, names its package after the system's code and its
	 * class after the real code. Its start can't run here: the field markers that replaceAll looks for are emptied,
	 * and an empty marker is found again after each replacement. The actions file stops at the templates' metadata,
	 * whose emptied name leaves the templates folder itself to read; nothing is written.
	 */
	@Test
	public void theActionsFileStopsAtTheTemplatesMetadata() throws Exception {
		String old = WFRConfig.dir();
		WFRConfig.setContext(Files.createTempDirectory("gen").toString());
		try {
			SystemCodeGenerator generator = new SystemCodeGenerator(TestSystems.system());
			assertEquals("tst", generator.getPackageName());
			assertEquals("TST", generator.getClassName());
			WebrunProperties parameters = new WebrunProperties();
			parameters.put("x", "1");
			Map<String, List<WFRAction>> actions = new HashMap<String, List<WFRAction>>();
			actions.put("F1", Arrays.asList(new WFRAction(ActionType.OPEN_WINDOW, "", parameters)));
			try {
				generator.generateActions(actions);
				fail();
			} catch (FileNotFoundException e) {
			}
			assertFalse(new File(generator.getSourcePath()).exists());
		} finally {
			WFRConfig.setContext(old);
		}
	}
}
