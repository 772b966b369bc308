/*
 * Keeps a rule's ordered parameter types and its return type, each resolved from a code through
 * WFRRuleType.get; the return type stays null until setReturnType runs.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.List;

public class WFRRuleMetaData {

    private List<WFRRuleType> types = new ArrayList<>();
    private WFRRuleType returnType;

    public WFRRuleType get(int index) {
        return types.get(index);
    }

    public int size() {
        return types.size();
    }

    public void add(String code) {
        types.add(WFRRuleType.get(code));
    }

    public WFRRuleType getReturnType() {
        return returnType;
    }

    public void setReturnType(String code) {
        returnType = WFRRuleType.get(code);
    }

}
