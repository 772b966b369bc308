/*
 * The Interbase dialect of DBMetadata. It returns fixed strings for the concatenation operator and
 * the check query, and treats every procedure name as unknown, with empty parameter lists.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBInterbaseMetadata extends DBMetadata {

private static final long serialVersionUID = 1869093060767097996L;

  @Override
  public String concatOperator() {
    return a.a("");
  }

  @Override
  public String checkSQL() {
    return a.a("");
  }

  @Override
  public boolean procedureExists(String name) {
    return false;
  }

  @Override
  public List<String> procedureINFields(String name) {
    return Collections.emptyList();
  }

  @Override
  public List<String> procedureOUTFields(String name) {
    return Collections.emptyList();
  }
  
}
