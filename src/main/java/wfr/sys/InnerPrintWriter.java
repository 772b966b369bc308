/*
 * A PrintWriter without autoflush whose println(String) and write(String) drop blank strings and
 * strings whose trimmed text starts with any of three a.a prefixes.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

public class InnerPrintWriter extends PrintWriter {

  public InnerPrintWriter(Writer out) {
    super(out, false);
  }

  public void println(String s) {
    if (s.trim().length() > 0) {
      if (!s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a(""))
          && !s.trim().startsWith(a.a(""))) {
        super.println(s);
      }
    }
  }

  public void write(String s) {
    if (s.trim().length() > 0) {
      if (!s.trim().startsWith(a.a("")) && !s.trim().startsWith(a.a(""))
          && !s.trim().startsWith(a.a(""))) {
        super.write(s);
      }
    }
  }
}
