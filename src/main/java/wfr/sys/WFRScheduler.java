package wfr.sys;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import wfr.util.WFRConfig;

/**
 * Periodic work of the loader: every period, removes the generated reports and chart
 * images (folder of generated reports) older than one period.
 */
public class WFRScheduler extends Timer {

	private final int time;

	public WFRScheduler(int time) {
		super(true);
		this.time = time;
		schedule(new TimerTask() {
			public void run() {
				clean();
			}
		}, time, time);
	}

	void clean() {
		String dir = WFRConfig.reportsGeneratedDir();
		File[] files;
		if (dir == null || (files = new File(dir).listFiles()) == null)
			return;
		long limit = System.currentTimeMillis() - time;
		for (File file : files)
			if (file.isFile() && file.lastModified() < limit)
				file.delete();
	}
}
