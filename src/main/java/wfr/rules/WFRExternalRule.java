/*
 * Runs a named rule of the configured system. callRule first checks the name against the system's
 * external-rule list. It then builds a fresh data context and client and loads the rule class. The
 * rule runs inside a transaction that is committed on success, or rolled back with the exception
 * rethrown on failure. Client output goes to an in-memory buffer that is not returned.
 */
package wfr.rules;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Resources;

public class WFRExternalRule {

    protected String user = "master";

    protected String password;

    protected String system = "STR";

    public WFRExternalRule() {
        password = "1";
    }

    protected Variant callRule(String rulename, Object... parameters) throws Exception {
        Variant[] array = new Variant[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            array[i] = new Variant(parameters[i]);
        }
        Resources res = Resources.getThreadResources();
        Variant result = Variant.VARIANT_NULL;
        WFRData data = null;
        try {
            // this.system is required here because the local variable being declared shadows the
            // field that holds the system name.
            WFRSystem system = WFRLoader.getWFR(this.system).getSystem();
            if (!system.getExternalRules().contains(rulename)) {
                throw new Exception(
                    res.getString(ExceptionMessage.ERROR_RULE_EXTERNAL_ACCESS_FORBIDDEN, rulename));
            }
            PrintWriter printWriter = new PrintWriter(new CharArrayWriter());
            data = new WFRData(system);
            WFRRuleClient client = new WFRRuleClient(system, data, printWriter, HTMLInterface.CURRENT_REQUEST.get());
            WFRRule rule = system.getRuleManager().getRuleClass(rulename, client, data.connection(),
                new WFRFormData(), false);
            try {
                data.connection().startTransactionIfNecessary();
                result = rule.start(array);
                data.connection().commitTransaction();
            } catch (Exception e) {
                // Any failure inside the transaction, including one raised by start or commit, is
                // rolled back before being rethrown.
                data.connection().rollbackTransaction();
                throw e;
            }
        } finally {
            // data stays null if the access check or the system lookup throws, so only a context
            // that was actually created gets closed.
            if (data != null) {
                data.close();
            }
        }
        return result;
    }

    protected String regraExterna(String rulename, int param) throws Exception {
        return callRule(a.a(""), rulename, param).getString();
    }
}
