/*
 * Holds named binary values, each kept either in memory as a Bytes wrapper or as a file name under
 * WFRConfig.filesDir(). setBytes picks the form from an isBinary flag: binary content is wrapped
 * in memory, while other content is written to a newly named file and only the name is kept.
 * getObject and getBytes turn entries back into values, updateResultSet writes an entry into a
 * result set column, and rollBack deletes a file-backed entry's file before dropping the name.
 */
package wfr.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class BinaryData implements Serializable {

  private static final long serialVersionUID = -2754695841279692639L;

  /**
   * Maps each name to a Bytes, a file name String relative to filesDir, or null; a null entry
   * still counts for existsBytes but makes every getter return null.
   */
  private HashMap<String, Object> bts = new HashMap<>();

  public void setBytes(String name, Object value, java.sql.ResultSet rs,
      String col) throws Exception {
    // Only the binary flag comes from the column; the stored value is the one passed in, not read
    // from rs.
    setBytes(name, value, WFRData.isBinary(rs, col));
  }

  public static String generateFullFile(byte[] bts, String extension)
      throws Exception {
    return WFRConfig.filesDir() + File.separator
        + generateFile(bts, extension);
  }

  /**
   * String entries come back as the stored file name, not as the file's contents.
   */
  public Object getObject(String name) {
    Object val = null;
    if ((val = bts.get(name)) != null) {
      if (val instanceof wfr.sys.Bytes) {
        return ((Bytes) val).getBytes();
      }
      return val;
    } else
      return null;
  }

  public void updateResultSet(String name, java.sql.ResultSet rs, String col)
      throws Exception {
    Object obj = null;
    // Bytes entries are written as bytes and file-name entries as text; a missing entry, or Bytes
    // wrapping null, becomes SQL NULL.
    if ((obj = getObject(name)) == null)
      rs.updateNull(col);
    else if (obj instanceof byte[])
      rs.updateBytes(col, (byte[]) obj);
    else {
      rs.updateString(col, obj.toString());
    }
  }

  public boolean existsBytes(String name) {
    return bts.containsKey(name);
  }

  /**
   * Non-binary columns are read as text, and setBytes keeps a String as-is, so the column value is
   * taken as an existing file name and no file is written.
   */
  public void setBytesFromResultSet(String name, java.sql.ResultSet rs,
      String col) throws Exception {
    if (WFRData.isBinary(rs, col)) {
      setBytes(name, rs.getBytes(col), true);
    } else {
      setBytes(name, rs.getString(col), false);
    }
  }

  public byte[] getBytes(String name) {
    Object val = null;
    if ((val = bts.get(name)) != null) {
      if (val instanceof wfr.sys.Bytes) {
        return ((Bytes) val).getBytes();
      }
      // Non-Bytes entries are file names resolved under filesDir; a missing file or any read error
      // yields null.
      File f = new File(WFRConfig.filesDir() + File.separator
          + val.toString());
      if (f.exists()) {
        try {
          InputStream in = new FileInputStream(f);
          byte[] raw = new byte[in.available()];
          in.read(raw);
          in.close();
          return raw;
        } catch (Exception e) {
          return null;
        }
      }
    } else
      return null;
    return null;
  }

  /**
   * The name is the random GUID and the MD5 of the content, joined by a separator and upper-cased,
   * with the extension appended after another separator only when non-empty; null content is saved
   * as an empty file.
   */
  public static String generateFile(byte[] bts, String extension)
      throws Exception {
    if (bts == null)
      bts = new byte[0];
    String str = (new wfr.util.RandomGUID().toString() + a.a("") + Functions
        .MD5AsString(bts)).toUpperCase()
        + (extension.length() > 0 ? a.a("") + extension : "");
    File f = new File(WFRConfig.filesDir() + File.separator + str);
    Functions.saveBytesToFile(bts, f);
    return str;
  }

  /**
   * A String is stored unchanged whatever isBinary says. A byte array is used directly, and a File
   * is read along with its extension. Any other type, or a File that does not exist, leaves the
   * content null.
   */
  public void setBytes(String name, Object val, boolean isBinary)
      throws Exception {
    byte[] rslt = null;
    String ext = "";
    if (val instanceof String) {
      bts.put(name, val);
    } else {
      rslt = null;
      if (val == null)
        rslt = null;
      else if (val instanceof byte[])
        rslt = (byte[]) val;
      else if (val instanceof File) {
        ext = Functions.getFileExtension((File) val);

        if (((File) val).exists()) {
          InputStream in = new FileInputStream((File) val);
          rslt = new byte[in.available()];
          in.read(rslt);
          in.close();
        }
      }
      // Binary entries are wrapped even when the content is null. Non-binary entries get a new
      // file only for non-null content, otherwise the name maps to null.
      if (isBinary)
        bts.put(name, new Bytes(rslt));
      else {
        String str = null;
        if (rslt != null) {
          str = generateFile(rslt, ext);
        }
        bts.put(name, str);
      }
    }
  }

  public void removeBytes(String name) {
    bts.remove(name);
  }

  /**
   * Only String entries have a backing file to delete; Bytes entries are just removed.
   */
  public void rollBack(String name) throws Exception {
    Object obj = null;
    if ((obj = getObject(name)) != null) {
      if (obj instanceof String) {
        File f = new File(WFRConfig.filesDir() + File.separator
            + obj.toString());
        f.delete();
      }
    }
    removeBytes(name);
  }
}
