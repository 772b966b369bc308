/*
 * Polls the database once a minute for scheduled jobs of the owning system and starts each due job
 * on its own FlowJob thread. run opens a dedicated connection and builds the query once. On every
 * pass it binds the current date and time parts, reads the matching rows into Job objects and
 * starts those whose ids are not yet in jobsMap. removeJob frees an id so it can start again, and
 * killAll interrupts the jobs thread group and closes the connection.
 */
package wfr.com;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class FlowJobController extends Thread {

	/**
	 * Task manager
	 */
	private ThreadGroup jobs;
	/**
	 * Parent system
	 */
	private WFRSystem system;

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(FlowJobController.class);

	/**
	 * Database connection
	 */
	private DBConnection db;

	/**
	 * Running jobs by id
	 */
	private final Map<Long, FlowJob> jobsMap = Collections
			.synchronizedMap(new HashMap<Long, FlowJob>());

	/**
	 * A job can be executed if it is not in the map
	 * 
	 * @param id
	 * @return
	 */
	private boolean canExecute(long id) {
		// Keyed by job id, so a job still running from an earlier minute is not started a second
		// time.
		return !jobsMap.containsKey(id);
	}

	/**
	 * Kill all tasks
	 */
	public void killAll() {
		jobs.interrupt();
		try {
			// db is only set inside run, so it can still be null here; any failure while closing
			// is ignored.
			if (db != null)
				db.closeConnection();
		} catch (Exception e) {
			// None, don't have to worry about it
		}
	}

	/**
	 * Remove a job process from the map
	 * 
	 * @param id
	 */
	public void removeJob(long id) {
		// Once removed, the id passes canExecute again on a later polling pass.
		jobsMap.remove(Long.valueOf(id));
	}

	/**
	 * Getter
	 * 
	 * @return
	 */
	public WFRSystem getSystem() {
		return system;
	}

	/**
	 * Thread body
	 */
	public void run() {
		ResultSet rs;

		try {
			db = system.db.getNewDBConnection();
		} catch (Exception ex) {
			logger.error("", system.getCode(), ex);
			// Without its own connection the thread ends here, so no jobs are polled for this
			// system.
			return;
		}
		// The query text is assembled once and reused on every pass; only its bound values change.
		final StringBuilder sql = new StringBuilder();
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));

		while (!system.isClosed()) {
			int index;
			Job job;

			// Reset so the finally block closes only the result set of this pass.
			rs = null;
			try {
				index = 1;

				Calendar cal = Calendar.getInstance();
				Date today = new Date(cal.getTimeInMillis());
				PreparedStatement stmt = db.getPreparedStatement(sql.toString());
				stmt.setString(index++, "");
				stmt.setString(index++, system.getRealCode());
				stmt.setDate(index++, today);
				stmt.setDate(index++, today);
				// Each precision name is paired with the matching current value: minute 0-59, hour
				// 0-23, day of month, month and weekday.
				stmt.setString(index++, FlowJobPrecision.MINUTE.name());
				stmt.setInt(index++, cal.get(Calendar.MINUTE));
				stmt.setString(index++, FlowJobPrecision.HOUR.name());
				stmt.setInt(index++, cal.get(Calendar.HOUR_OF_DAY));
				stmt.setString(index++, FlowJobPrecision.DAY.name());
				stmt.setInt(index++, cal.get(Calendar.DAY_OF_MONTH));
				stmt.setString(index++, FlowJobPrecision.MONTH.name());
				// Calendar months start at zero, so January 0 becomes 1 and December 11 becomes
				// 12.
				stmt.setInt(index++, cal.get(Calendar.MONTH) + 1);
				stmt.setString(index++, FlowJobPrecision.WEEKDAY.name());
				int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; minus one plus this check gives
				// Monday=1 to Sunday=7, e.g. Sunday 1 -> 0 -> 7.
				if (weekday == 0)
					weekday = 7;
				stmt.setInt(index++, weekday);

				rs = stmt.executeQuery();
				while (rs.next()) {
					long id = rs.getLong(a.a(""));
					String ruleName = rs.getString(a.a(""));
					String params = rs.getString(a.a(""));

					job = new Job();
					job.setId(id);
					job.setRuleName(ruleName);
					job.setParameters(Functions.stringToList(params, "\n"));

					if (canExecute(id)) {
						FlowJob flowJob = new FlowJob(this, job);
						// Registered before start, so the id is already taken if the next pass
						// sees the same row.
						jobsMap.put(id, flowJob);
						logger.info("", system.getCode(), a.a("") + ruleName + a.a(""));
						flowJob.start();
					}
				}
			} catch (Exception ex) {
				logger.error("", system.getCode(), ex);
			} finally {
				// Example: 12,500 ms into a minute, the sleep is 60000 - 12500 = 47500 ms.
				try {
					DBConnection.close(rs);
					// up to the start of the next minute, so that no minute is skipped
					Thread.sleep(60000 - System.currentTimeMillis() % 60000);
				} catch (InterruptedException ex) {
					// An interrupted sleep is only logged; the loop keeps polling until the system
					// reports closed.
					logger.error("", system.getCode(), ex);
				}
			}
		}
	}

	/**
	 * Getter
	 * 
	 * @return
	 */
	public Map<Long, FlowJob> getJobsMap() {
		return jobsMap;
	}

	/**
	 * Constructor
	 * 
	 * @param system
	 *            The system
	 */
	public FlowJobController(WFRSystem system) {
		super(a.a(""));
		this.system = system;
		// One thread group per system, named with its code, which killAll interrupts as a whole.
		jobs = new ThreadGroup(a.a("") + system.getCode());
	}

	/**
	 * Getter
	 * 
	 * @return Task manager
	 */
	public ThreadGroup getJobs() {
		return jobs;
	}
}
