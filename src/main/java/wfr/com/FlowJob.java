/*
 * Runs one scheduled job's rule on its own thread, named after the rule. The constructor builds
 * the data context from the controller's system. run executes the rule and always removes the job
 * from the controller afterwards, and interrupt removes it as well. executeRule skips rules that
 * the JS manager claims. For other rules, it converts the job parameters to Variants, executes the
 * rule in a transaction, commits on success, and logs and rolls back on failure.
 */
package wfr.com;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class FlowJob extends Thread {

    private Job job;
    private WFRData data;
    private FlowJobController jobController;
    private final static Logger logger = Logger.getLogger(FlowJob.class);
    private WFRSystem system;

    private void executeRule() {
        // Rules that the JS manager recognises are skipped here, so the job ends without running
        // anything.
        if (system.getJSManager().isJSRule(job.getRuleName()))
            return;

        try {

            WFRRule rule = null;

            // Rule output goes to an in-memory writer that is never read.
            WFRRuleClient client = new WFRRuleClient(system, data, new PrintWriter(new CharArrayWriter()));
            WFRFormData formData = new wfr.sys.WFRFormData();
            rule = system.getRuleManager().getRuleClass(job.getRuleName(), client, data.connection(), formData, true);

            // When there are no parameters, execute receives null rather than an empty array.
            Variant[] params = null;
            if (job.getParameters() != null && job.getParameters().size() > 0) {
                params = new Variant[job.getParameters().size()];
                for (int i = 0; i < job.getParameters().size(); i++) {
                    params[i] = VariantPool.get(job.getParameters().get(i));
                }
            }

            data.connection().startTransactionIfNecessary();
            rule.execute(params);
            data.connection().commitTransaction();
        } catch (Exception e) {
            logger.error("SYSTEM", system.getCode(), a.a("") + job.getRuleName() + a.a(""), e);
            try {
                // data is null when the constructor failed to build it; the failure is then only
                // logged, with no rollback.
                if (data != null) {
                    data.connection().rollbackTransaction();
                }
            } catch (Exception e1) {
                logger.error("SYSTEM", system.getCode(), a.a("") + job.getRuleName() + a.a(""), e1);
            }
        }
    }

    @Override
    public void run() {
        try {
            executeRule();
        } finally {
            // Removal sits in finally so that the controller forgets the job even if executeRule
            // throws an unchecked error.
            jobController.removeJob(job.getId());
        }
    }

    public FlowJob(FlowJobController jobController, Job job) {
        super(jobController.getJobs(), job.getRuleName());
        this.jobController = jobController;
        this.job = job;
        system = jobController.getSystem();
        try {
            // If this fails, data stays null, and executeRule then fails inside its try when it
            // calls data.connection().
            data = new WFRData(system);
        } catch (Exception e) {
            logger.error("SYSTEM", system.getCode(), e);
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // The job can be removed both here and again when run finishes.
        jobController.removeJob(job.getId());
    }
}
