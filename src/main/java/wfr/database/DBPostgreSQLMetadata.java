/*
 * The PostgreSQL dialect of DBMetadata. It returns fixed strings for the concatenation operator
 * and the check query, and reports that no procedure exists, with empty input and output parameter
 * lists.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

public class DBPostgreSQLMetadata extends DBMetadata {
  private static final long serialVersionUID = -2490503864826283257L;

  public DBPostgreSQLMetadata() {
    super();
  }

  @Override
  public boolean procedureExists(String name) {
    return false;
  }

  @Override
  public String concatOperator() {
    return a.a("");
  }

  @Override
  public String checkSQL() {
    return a.a("");
  }

  @Override
  public List<String> procedureOUTFields(String name) {
    return Collections.emptyList();

  }

  @Override
  public List<String> procedureINFields(String name) {
    return Collections.emptyList();

  }
}
