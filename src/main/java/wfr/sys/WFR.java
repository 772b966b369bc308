/*
 * Wraps a WFRSystem from WFRSystem.getInstance. One constructor calls extractSystem on the file
 * first, and the other passes a loadSource flag through instead.
 */
package wfr.sys;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;

public class WFR {

  private WFRSystem sys = null;

  public WFR(WFREFile wfre, boolean loadSource) throws Exception {
    sys = WFRSystem.getInstance(wfre, loadSource);
  }

  public WFR(WFREFile wfre) throws Exception {
    wfre.extractSystem();
    sys = WFRSystem.getInstance(wfre);
  }

  public WFRSystem getSystem() {
    return sys;
  }
}
