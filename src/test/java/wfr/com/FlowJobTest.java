package wfr.com;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowJobTest {

	/**
	 * The controller polls the job table on a connection of its own until its system closes; the poll's SQL is
	 * emptied, so each poll fails, is logged, and the controller waits for the next.
	 */
	@Test
	public void theControllerPollsUntilItsSystemCloses() throws Exception {
		WFRSystem system = TestSystems.system();
		FlowJobController controller = new FlowJobController(system);
		controller.start();
		Thread.sleep(500);
		assertTrue(controller.isAlive());
		system.closed = true;
		controller.interrupt();
		controller.join(5000);
		assertFalse(controller.isAlive());
	}

	/** Without the system's connection the controller logs the error and ends. */
	@Test
	public void theControllerEndsWithoutAConnection() throws Exception {
		WFRSystem system = TestSystems.system();
		system.db = null;
		FlowJobController controller = new FlowJobController(system);
		controller.start();
		controller.join(5000);
		assertFalse(controller.isAlive());
	}

	/**
	 * A job runs its rule in the controller's thread group; a rule that can't be loaded (its SQL is emptied) is
	 * logged and rolled back, and the job leaves the controller's running jobs.
	 */
	@Test
	public void aJobLeavesTheRunningJobsWhenItsRuleFails() throws Exception {
		FlowJobController controller = new FlowJobController(TestSystems.system());
		Job job = new Job();
		job.setId(1L);
		job.setRuleName("Soma");
		FlowJob flowJob = new FlowJob(controller, job);
		controller.getJobsMap().put(1L, flowJob);
		flowJob.start();
		flowJob.join(5000);
		assertFalse(flowJob.isAlive());
		assertTrue(controller.getJobsMap().isEmpty());
	}
}
