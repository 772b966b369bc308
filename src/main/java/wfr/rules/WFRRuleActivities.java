/*
 * Static activity handlers that share a leading argument list followed by Variant arguments. Each
 * handler uses at most its first Variant and passes it to a warning or progress-bar call on the
 * client, then returns Variant.VARIANT_NULL. ActErrorMessage is the exception: it throws instead.
 */
package wfr.rules;

import wfr.database.DBConnection;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;

public class WFRRuleActivities {

    public static Variant ActWarningMessage(WFRRuleManager rulemanager, DBConnection database, WFRRuleClient client,
            WFRFormData data, Variant... parameters) throws Exception {
        // parameters needs at least one element; an empty call throws
        // ArrayIndexOutOfBoundsException before the client is reached.
        client.showWarning(parameters[0].getString());
        return Variant.VARIANT_NULL;
    }

    public static Variant ActIncProgressBar(WFRRuleManager rulemanager, DBConnection database, WFRRuleClient client,
            WFRFormData data, Variant... parameters) throws Exception {
        client.incProgressBar(parameters[0].getDouble());
        return Variant.VARIANT_NULL;
    }

    public static Variant ActSetTextProgressBar(WFRRuleManager rulemanager, DBConnection database,
            WFRRuleClient client, WFRFormData data, Variant... parameters) throws Exception {
        client.setTextProgressBar(parameters[0].getString());
        return Variant.VARIANT_NULL;
    }

    public static Variant ActErrorMessage(WFRRuleManager rulemanager, DBConnection database, WFRRuleClient client,
            WFRFormData data, Variant... parameters) throws Exception {
        // This handler never returns a value; the exception it throws is built from the first
        // argument's text.
        throw new WFRRuleException(parameters[0].getString());
    }

    /**
     * Unlike the other handlers, this one takes no Variant arguments.
     */
    public static Variant ActCloseProgressBar(WFRRuleManager rulemanager, DBConnection database, WFRRuleClient client,
            WFRFormData data) throws Exception {
        client.closeProgressBar();
        return Variant.VARIANT_NULL;
    }

    public static Variant ActShowProgressBar(WFRRuleManager rulemanager, DBConnection database, WFRRuleClient client,
            WFRFormData data, Variant... parameters) throws Exception {
        client.showProgressBar(parameters[0].getString());
        return Variant.VARIANT_NULL;
    }

}
