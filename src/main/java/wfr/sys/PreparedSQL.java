/*
 * Turns SQL text holding named parameters into text with a fixed marker in place of each name. It
 * keeps the names and a value list in matching order. create extracts the names through
 * WFRData.getParams and seeds one null value per name; the constructors then fill the values from
 * a result set row, from a form's cached values, or from system constants. Parameters that match
 * COMPONENT_PATTERN, or that start with one of two prefixes, are always resolved through
 * getSystemConstant instead of row or cache data.
 */
package wfr.sys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;

public class PreparedSQL {

  private String SQL = null;
  /**
   * Runs parallel to values: index i of values holds the value for params entry i.
   */
  private List<String> params = new ArrayList<>();
  public final static Pattern COMPONENT_PATTERN = Pattern.compile(
      a.a(""), Pattern.CASE_INSENSITIVE);
  /**
   * Filled with nulls by create and then overwritten in place by set, so the addValues methods
   * need create to have run first.
   */
  private List<Object> values = new ArrayList<>();
  private WFRData wfrData = null;

  public boolean hasWherePlaceHolder() {
    return SQL.indexOf(a.a("")) >= 0;
  }

  public String getSQL() {
    return SQL;
  }

  /**
   * Each alternative of the pattern captures the name in a different group, so the first non-null
   * group among 1 to 4 wins; null if none captured.
   */
  private String getComponentName(Matcher matcher) {
    String componentName = null;
    if ((componentName = matcher.group(1)) == null) {
      if ((componentName = matcher.group(2)) == null) {
        if ((componentName = matcher.group(3)) == null) {
          componentName = matcher.group(4);
        }
      }
    }
    return componentName;
  }

  /**
   * Component matches are looked up as the prefix plus the captured name. Prefixed names are
   * looked up after stripping the markers. Every other name takes the form's cached value.
   */
  public void addValuesFromCache(WFRData data, WFRForm form,
      HttpServletRequest request) throws Exception {
    int i = 0;
    while (i < params.size()) {
      String param = (String) params.get(i);
      Matcher matcher = COMPONENT_PATTERN.matcher(param);
      if (matcher.find()) {
        String componentName = getComponentName(matcher);
        Object obj = data.getSystem().getSystemConstant(data.connection(),
            data.getHtmlInterface(), a.a("") + componentName, request);
        values.set(i, obj);
      } else if (param.startsWith(a.a("")) || param.startsWith(a.a(""))) {
        // replace removes every occurrence of a marker, not just the leading one. Underscores then
        // become colons, so a stripped name such as SYS_USER is looked up as SYS:USER.
        param = param.replace(a.a(""), "");
        param = param.replace(a.a(""), "");
        param = param.replace('_', ':');
        Object obj = data.getSystem().getSystemConstant(data.connection(),
            data.getHtmlInterface(), param, request);
        values.set(i, obj);
      } else {
        Object raw_value = data.getCachedValue(form, (String) params.get(i));
        values.set(i, raw_value);
      }
      i++;
    }
  }

  public String getMainTable() {
    return WFRData.getMainTable(SQL);
  }

  public PreparedSQL(String SQL) {
    create(SQL);
  }

  public void setSQL(String SQL) {
    this.SQL = SQL;
  }

  public String toString() {
    return SQL;
  }

  public List<Object> getValues() {
    return values;
  }

  /**
   * Without wfrData, each value is read from the rs column of the same name, and a null rs leaves
   * the values untouched. With wfrData, constants are resolved as in addValuesFromCache, and other
   * values come from rs only when hasData(rs) holds; otherwise they are set to null.
   */
  public void addValuesFromResultSet(ResultSet rs, HttpServletRequest request)
      throws Exception {
    int i = 0;
    while (i < params.size()) {
      String param = (String) params.get(i);
      if (wfrData != null) {
        Matcher matcher = COMPONENT_PATTERN.matcher(param);
        if (matcher.find()) {
          String componentName = getComponentName(matcher);
          Object obj = wfrData.getSystem().getSystemConstant(
              wfrData.connection(), wfrData.getHtmlInterface(),
              a.a("") + componentName, request);
          values.set(i, obj);
        } else if (param.startsWith(a.a("")) || param.startsWith(a.a(""))) {
          param = param.replace(a.a(""), "");
          param = param.replace(a.a(""), "");
          param = param.replace('_', ':');
          Object obj = wfrData.getSystem().getSystemConstant(wfrData.connection(),
              wfrData.getHtmlInterface(), param, request);
          values.set(i, obj);
        } else {
          if (rs != null) {
            if (wfrData.hasData(rs)) {
              Object raw_value = rs.getObject((String) params.get(i));
              values.set(i, raw_value);
            } else
              values.set(i, null);
          }
        }
      } else if (rs != null) {
        Object raw_value = rs.getObject((String) params.get(i));
        values.set(i, raw_value);
      }
      i++;
    }
  }

  public PreparedSQL(String SQL, WFRData data, HttpServletRequest request)
      throws Exception {
    this.wfrData = data;
    create(SQL);
    // With a null result set, only system constants get values; every other value stays null.
    addValuesFromResultSet(null, request);
  }

  public PreparedSQL(String SQL, WFRData data, ResultSet rs,
      HttpServletRequest request) throws Exception {
    this.wfrData = data;
    create(SQL);
    addValuesFromResultSet(rs, request);
  }

  public boolean hasOrderPlaceHolder() {
    return SQL.indexOf(a.a("")) >= 0;
  }

  public PreparedSQL(String SQL, WFRData data, WFRForm form,
      HttpServletRequest request) throws Exception {
    this.wfrData = data;
    create(SQL);
    addValuesFromCache(data, form, request);
  }

  /**
   * Calling create again appends to params and values while replacing SQL.
   */
  public void create(String sql) {
    List p = WFRData.getParams(sql);
    List values = new ArrayList();
    if (p != null && p.size() > 0) {
      for (int i = 0; i < p.size(); i++) values.add(null);
    }
    List order = null;
    // Sorting ascending and then reversing orders the names descending, so for B, A and AB the
    // replacements run B, AB, A.
    Collections.sort(order = new ArrayList(p));
    Collections.reverse(order);
    // Longer parameter names first, so a name that prefixes another is not replaced inside it
    for (int i = 0; i < order.size(); i++) {
      // replaceAll takes each name as a regular expression.
      sql = sql.replaceAll("" + order.get(i), a.a(""));
    }
    params.addAll(p);
    this.values.addAll(values);
    this.SQL = sql;
  }

  public PreparedSQL(String SQL, WFRData data) throws Exception {
    this.wfrData = data;
    create(SQL);
    // No request is passed, so constants are resolved with a null request.
    addValuesFromResultSet(null, null);
  }
}
