package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.sys.HTMLInterface.ComponentProperty;

public interface ComponentInterface {
    public List<WFRAction> getActions(String aviaName);

    public Map<String, List<WFRAction>> getAllActions();

    public String getProperty(ComponentProperty componentProperty);

    WFRForm getForm();
}
