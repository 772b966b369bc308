/*
 * Static helpers for a web application runtime. They cover text escaping for JavaScript, HTML, XML
 * and Java, charset conversion, copying, reading, writing and deleting files, in-process javac
 * compilation, JDBC parameter binding, DBF export, XML parsing, URL fetching, cookies, and the
 * error output written to servlet responses. State shared across calls lives in static fields: a
 * content type table and an HTTPS socket factory set up by the static initializer, folder, OS and
 * platform values cached on first lookup (setSourceFolder and setClassFolder override two of
 * them), and a counter for temporary file names. Many methods are layered. formatFinalException
 * and showException build their output through handleUserErrorMessage, getInteractionErrorMessage,
 * stringToJs and getStackTrace. copyFolderTo compares files through fileMD5, getBytesFromFile and
 * MD5AsString, and compileFile builds its classpath from classFolder, getJarsPath and
 * getClassPathFromClass.
 */
package wfr.util;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;
import com.sun.tools.javac.Main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.xerces.parsers.DOMParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLError;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;

/**
 * Holds only static members. The static initializer below runs once, when the class is first
 * initialized, and every later call sees the table and socket factory it set up.
 */
public class Functions
{

  /**
   * Delimiters that createCompositeValue writes around each pair, in the order start, key, middle,
   * value, final; extractCompositeValue and replaceCompositeValue read text in that layout.
   */
  public static final String regexStartCompositeValue = "";
  public static final String startCompositeValue = "";
  public static final String middleCompositeValue = "";
  public static final String finalCompositeValue = "";
  public static final String regexFinalCompositeValue = "";

  // Tipos de conteúdos conhecidos
  private static HashMap<String, String> contentType = new HashMap<String, String>();

  /**
   * Fills the table that getContentType reads, then calls acceptSSL, so HTTPS connections opened
   * after class loading use the socket factory created there.
   */
  static
  {
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), "");
    contentType.put(a.a(""), "");
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    acceptSSL();
  }

  /**
   * Cookie name shared by setWebrunSelectedSystemCookie and getWebrunSelectedSystemCookie, so both
   * sides read and write the same cookie.
   */
  private static final String WEBRUN_SELECTED_SYSTEM_COOKIE = "";

  /**
   * Cache for drive(); it stays null until the first call and then keeps the value found then.
   */
  private static String DRIVE;


  /**
   * Each of these stays null, or -1 for PLATFORM, until its accessor fills it on the first call.
   * Later calls return the cached value, so system property or environment changes made after that
   * are not seen.
   */
  private static String SHARED_FOLDER = null;
  private static String SYSTEM_FOLDER = null;
  private static String USER_FOLDER = null;
  private static String TEMP_FOLDER = null;
  private static String SO = null;
  private static int PLATFORM = -1;
  private static String SOURCE_FOLDER = null;
  private static String CLASS_FOLDER = null;

  /**
   * -1 means not yet seeded. generateTempFile seeds it with a random value in 0..65535 and
   * increments it before each use, so the first name gets seed + 1.
   */
  private static int tmpCounter = -1;

  private static Logger logger = Logger.getLogger(Functions.class);


  /**
   * Pattern.LITERAL makes regex metacharacters in the searched text plain characters. When nothing
   * is found, the same string instance is returned without building a new one; a null path throws
   * NullPointerException from matcher().
   */
  public static String fixPath(String path)
  {
    Matcher matcher = Pattern.compile(a.a(""), Pattern.LITERAL).matcher(path);
    if(matcher.find())
      return matcher.replaceAll(a.a(""));
    return path;

  }

  /**
   * Counts '(' with no regard for quotes or strings, so "(a(b)" gives 2. normalizeExpression
   * compares this count with countCloseParenthesis to decide when a grouped operand is complete.
   */
  public static int countOpenParenthesis(String text)
  {
    int parCount = 0;
    for(int i = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == '(')
        parCount++;
    }
    return parCount;
  }


  /**
   * Reads in 254-byte chunks while available() reports bytes and decodes each chunk with the
   * platform default charset. Errors are logged and whatever was read so far is returned. Closing
   * the DataInputStream in finally also closes the caller's FileInputStream.
   */
  public static StringBuffer getFileContent(FileInputStream fis)
  {
    StringBuffer result = new StringBuffer();
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(fis);
      byte[] b = new byte[254];
      int ch;
      while(in.available() != 0)
      {
        ch = in.read(b);
        result.append(new String(b, 0, ch));
      }
    }
    catch(Exception e)
    {
      logger.error("", "", e.getMessage(), e);
    }
    finally
    {
      if(in != null)
        try
        {
          in.close();
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
    }
    return result;
  }



  /**
   * Walks the request's locales in the order the client sent them and returns the first whose
   * toString() is a key of Resources.getLanguages(). A null request, or no supported locale, gives
   * Resources.DEFAULT_LOCALE.
   */
  public static Locale getLocale(HttpServletRequest request)
  {
    Locale result = null;
    if(request != null)
    {
      // Procura o primeiro locale da requisição com idioma disponível
      for(Enumeration locales = request.getLocales(); locales.hasMoreElements();)
      {
        result = (Locale) locales.nextElement();

        if(Resources.getLanguages().get(result.toString()) != null)
        {
          return result;
        }
      }
    }
    return Resources.DEFAULT_LOCALE;
  }



  /**
   * Uses the grouping and decimal separators of Resources.BRAZIL; the conversion rules are in
   * toNumber(String, Locale).
   */
  public static Number toNumber(String dataString)
  {
    return toNumber(dataString, Resources.BRAZIL);
  }

  /**
   * Copies the contents of fileFrom into folderTo, or into folderTo/<name of fileFrom> when
   * genSubFolder is true. Subfolders recurse with genSubFolder true, so the tree shape is kept.
   * With verifyIfExists, an existing target is overwritten only when its MD5 differs from the
   * source. Nothing happens unless both arguments are existing directories. An exception ends the
   * loop at that level and is logged, not thrown; a failure inside a subfolder ends only that
   * subfolder's recursive call.
   */
  public static void copyFolderTo(File fileFrom, File folderTo, boolean genSubFolder, boolean verifyIfExists)
  {

    try
    {
      if(fileFrom.isDirectory() && folderTo.isDirectory())
      {

        // cria o diretório destino
        File newFolderTo = null;
        if(genSubFolder)
        {
          newFolderTo = new File(folderTo.getAbsolutePath() + File.separatorChar + fileFrom.getName());
        }
        else
        {
          newFolderTo = folderTo;
        }
        // Created before listing so copyFileTo and the recursive calls have an existing parent;
        // mkdirs simply returns false when the folder is already there.
        newFolderTo.mkdirs();

        // pega a lista de arquivos dentro do diretório
        File[] listFiles;
        if((listFiles = fileFrom.listFiles()) != null)
        {
          // verifica um a um
          for(int i = 0; i < listFiles.length; i++)
          {
            File fileTemp;
            if((fileTemp = listFiles[i]).isFile())
            {
              // copia o arquivo para o diretório destino
              File f = new File(newFolderTo.getAbsolutePath() + File.separatorChar + fileTemp.getName());

              boolean copyFile = true;
              if(verifyIfExists)
              {
                // verifica se os arquivos são diferentes
                if(f.exists())
                {
                  // Compares content hashes, not sizes or dates, so a target with equal content
                  // keeps its own timestamp. Both files are read fully into memory to hash them.
                  copyFile = !Functions.fileMD5(fileTemp).equals(Functions.fileMD5(f));
                }
              }

              if(copyFile)
              {
                copyFileTo(fileTemp, f);
              }
            }
            else if(fileTemp.isDirectory())
            {
              // copia o diretório para o interior do diretório destino
              // recursivamente
              copyFolderTo(fileTemp, newFolderTo, true, verifyIfExists);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.error("", "", e.getMessage(), e);
    }
    return;

  }


  /**
   * Appends one start/key/middle/value/final group per pair, walking both arrays with the same
   * index and stopping at the shorter one. For example, keys {A,B,C} with values {1,2} give two
   * groups. Both arrays must be non-null.
   */
  public static String createCompositeValue(String[] keys, String[] values)
  {
    String saida = "";
    String tmp;
    int iValues = 0;
    for(int i = 0; i < keys.length; i++)
    {
      if(iValues >= values.length)
      {
        break;
      }
      tmp = keys[iValues];
      saida += startCompositeValue;
      saida += tmp;
      saida += middleCompositeValue;
      saida += values[iValues];
      saida += finalCompositeValue;
      iValues++;
    }
    return saida;
  }

  /**
   * Reads the whole file through getBytesFromFile and returns MD5AsString's hex text. Read errors
   * propagate, while digest errors come back as an empty string.
   */
  public static String fileMD5(File file) throws Exception
  {
    return MD5AsString(getBytesFromFile(file.getAbsolutePath()));
  }


  /**
   * Null or blank names leave the response untouched; otherwise the trimmed name is stored through
   * setCookie, which gives the cookie the longest max age.
   */
  public static void setWebrunSelectedSystemCookie(HttpServletResponse response, String nameSystem)
  {
    if(nameSystem != null && nameSystem.trim().length() > 0)
    {
      setCookie(response, WEBRUN_SELECTED_SYSTEM_COOKIE, nameSystem.trim(), a.a(""));
    }
  }

  /**
   * Passes null form and application resources, so in the non-Webrun branch handleUserErrorMessage
   * returns the extracted user text untranslated.
   */
  public static void formatFinalException(Throwable exception, PrintWriter out, HttpServletResponse response, Resources resources)
  {
    formatFinalException(exception, out, response, resources, null, null);
  }

  // fix 2 zeros.
  public static String fix2Zeros(String value)
  {
    if(value.length() == 0)
    {
      return a.a("");
    }
    if(value.length() == 1)
    {
      return "" + value;
    }
    return value;
  }

  /**
   * Any platform() value other than JAVA, including DOTNET, takes the second branch.
   */
  public static String platformName()
  {
    if(platform() == JAVA)
    {
      return a.a("");
    }
    else
    {
      return a.a("");
    }
  }


  /**
   * Codes that platform() caches; isJavaPlatform, isDotNetPlatform and platformName compare
   * against them.
   */
  public static final int JAVA = 1;
  public static final int DOTNET = 2;




  /**
   * Compares with the cached first word of the OS name from so(), ignoring case.
   */
  public static boolean isWindows()
  {
    return so().equalsIgnoreCase(a.a(""));
  }

  public static String exec2(String console) throws Exception
  {
    return WebrunShell.exec2(console);
  }


  /**
   * Writes the rows of rs into a new DBF table stored in the file at path, using a JDBC driver
   * loaded by class name and a connection URL built from the parent folder. The table name comes
   * from the file name, upper-cased with the first pattern match removed, and an existing file is
   * deleted first. Column types come from getDBFType. The cursor must already be on the first row:
   * the do/while exports the current row before calling next(), so a cursor still before its first
   * row makes the first insert fail and be logged.
   */
  public static void exportResultSetToDBF(ResultSet rs, String path) throws Exception
  {



    // Turns both slash kinds into the platform separator so getParent() and getName() split the
    // path correctly on either OS.
    path = path.replace('\\', File.separatorChar).replace('/', File.separatorChar);

    // carrega o driver JDBC
    Class.forName(a.a(""));

    File f = new File(path);
    // The folder the connection URL points at must exist before the driver opens it.
    new File(f.getParent()).mkdirs();
    String tableName = f.getName();

    // apaga a tabela DBF existente antes de criá-la novamente
    if(f.exists())
      f.delete();

    // ajusta o nome da tabela e converte para maiúsculas
    tableName = tableName.toUpperCase().replaceFirst(a.a(""), "");

    // cria a conexão com base no diretório
    Properties props = new Properties();
    // Connection properties are passed to DriverManager along with the folder URL; their names and
    // values are set by the constants here.
    props.setProperty(a.a(""), a.a(""));

    // agora para linux
    Connection conn = null;
    // Both branches append the same parent folder; they differ only in the URL prefix chosen for
    // the OS.
    if(isLinux())
    {
      conn = DriverManager.getConnection(a.a("") + f.getParent(), props);
    }
    else
    {
      conn = DriverManager.getConnection(a.a("") + f.getParent(), props);
    }


    // create the table creation statement sql
    String query = a.a("") + tableName + a.a("");

    // Builds the table definition statement. Each column contributes its name, a spacer and its
    // DBF type, with a separator between columns but none after the last.
    ResultSetMetaData rsm = rs.getMetaData();
    for(int index = 1; index <= rsm.getColumnCount(); index++)
    {
      query += rsm.getColumnName(index) + a.a("") + getDBFType(rs, index);
      if(index != rsm.getColumnCount())
        query += a.a("");
    }
    query += a.a("");

    // create the table.
    Statement stmt = null;
    try
    {
      stmt = conn.createStatement();
      stmt.executeUpdate(query);
    }
    finally
    {
      DBConnection.close(stmt);
    }

    // Agora exporta os dados de cada uma das linhas desse resultset
    do
    {
      // Each row gets its own prepared statement and commit. A failure on one row is logged and
      // the loop moves on to the next row, so the export keeps going past bad rows.
      try
      {

        // Cria o SQL para a inserção dos valores novos
        String querySql = a.a("") + tableName + a.a("");
        // One placeholder fragment is written per column, matching the 1-based indexes bound
        // below.
        for(int index = 1; index <= rsm.getColumnCount(); index++)
        {
          querySql += a.a("");
          if(index != rsm.getColumnCount())
            querySql += a.a("");
        }
        querySql += a.a("");

        PreparedStatement prep = null;
        try
        {
          prep = conn.prepareStatement(querySql);
          for(int index = 1; index <= rsm.getColumnCount(); index++)
          {

            if(rs.getObject(index) != null)
            {

              // Integer values are bound with setInt, other non-null values with setObject, and
              // SQL NULL with Types.NULL.
              if(rs.getObject(index) instanceof Integer)
                prep.setInt(index, (Integer) rs.getObject(index));
              else
                prep.setObject(index, rs.getObject(index));
            }
            else
              prep.setNull(index, Types.NULL);
          }
          prep.execute();
          conn.commit();
        }
        finally
        {
          DBConnection.close(prep);
        }
      }
      catch(Exception e)
      {
        logger.error("", "", e);
      }
    }
    while(rs.next());
    conn.close();


  }

  /**
   * Swaps mirrored char positions up to the middle; an odd middle char stays in place. For
   * example, "abcd" gives "dcba" and "abc" gives "cba". A null s throws from the StringBuffer
   * constructor.
   */
  public static String invert(String s)
  {

    StringBuffer toInvert = new StringBuffer(s);
    int sLen = toInvert.length();

    for(int i = 0; i < sLen / 2; i++)
    {
      char ch = toInvert.charAt(i);
      toInvert.setCharAt(i, toInvert.charAt(sLen - i - 1));
      toInvert.setCharAt(sLen - i - 1, ch);
    }

    return toInvert.toString();

  }

  /**
   * Splits vars into entries with stringToList. Where a search in an entry finds a position, the
   * text after it becomes the value and the text before it the key; otherwise the whole entry is
   * the key with an empty value. Entries with an empty key are dropped, and toUpperCase
   * upper-cases keys before they are stored.
   */
  public static Map<String, String> stringToMap(String vars, String separator, String unionSeparator, boolean toUpperCase)
  {
    List<String> list = stringToList(vars, separator);
    // CASE_INSENSITIVE_ORDER makes "a" and "A" the same key, so a later entry overwrites an
    // earlier one that differs only in case. Iteration order is alphabetical, not input order.
    TreeMap<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    for(int i = 0; i < list.size(); i++)
    {
      String chave = list.get(i);
      String valor = "";

      // Separa a chave do valor
      int pos;
      if((pos = chave.indexOf("")) != -1)
      {
        // Pega o valor armazenado
        valor = chave.substring(pos + 1);
        chave = chave.substring(0, pos);
      }


      if(chave.length() > 0)
      {
        // coloca na maiúscula se assim foi solicitado
        if(toUpperCase)
          chave = chave.toUpperCase();
        map.put(chave, valor);
      }
    }

    return map;
  }


  /**
   * Re-encodes the text: gets its bytes in Settings.CHARSET and decodes them with the target
   * charset. The input comes back unchanged when Settings.CHARSET equals the first constant
   * checked, when the input is null or empty, or when a charset is unsupported; in that last case
   * the error is printed to standard output.
   */
  public static String fromBASEtoUTF(String f)
  {
    if(Settings.CHARSET.equals(a.a("")))
    {
      return f;
    }
    String s = null;
    if(null != f && !f.equals(""))
    {
      try
      {
        s = Functions.changeStringCharset(f, Settings.CHARSET, a.a(""));
      }
      catch(UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage());
        s = f;
      }
    }
    else
      s = f;

    return s;
  }

  /**
   * StringTokenizer treats each char of separator as a delimiter and skips empty tokens between
   * adjacent delimiters. Tokens are trimmed and blank ones dropped, so "a, ,b" with "," gives [a,
   * b]. Null text gives an empty list.
   */
  public static List<String> clearStringToList(String text, String separator)
  {
    ArrayList<String> lista = new ArrayList<String>();
    if(text != null)
    {
      StringTokenizer st = new StringTokenizer(text.trim(), separator);

      while(st.hasMoreTokens())
      {

        String elemento = st.nextToken().trim();
        if(elemento.length() > 0)
        {
          lista.add(elemento);
        }

      }

    }
    return lista;
  }



  /**
   * Attaches resources to the error before taking its toString(). That text becomes the message,
   * and the error's EXCEPTION field supplies the stack trace.
   */
  public static String getInteractionErrorMessage(HTMLError interactionError, Resources resources)
  {
    interactionError.setResources(resources);
    return getInteractionErrorMessage(interactionError.toString(), interactionError.EXCEPTION, resources);
  }




  public static String formatDate(Date value)
  {
    return new SimpleDateFormat("").format(value);
  }

  /**
   * Looks up the table filled in the static initializer; a type with no entry falls back to a
   * default constant.
   */
  public static String getContentType(String tp)
  {
    if(contentType.containsKey(tp))
      return contentType.get(tp.toLowerCase());
    return a.a("");
  }

  /**
   * Tokenizes like clearStringToList. Each kept token also loses its last char when it ends with
   * the checked constant, and can be upper-cased. The result is an ArrayListCI, so lookups on it
   * follow that class's own rules.
   */
  public static List<String> stringToList(String text, String separator, boolean toUpperCase)
  {
    List<String> lista = new ArrayListCI<String>();
    if(text != null)
    {
      StringTokenizer st = new StringTokenizer(text.trim(), separator);

      while(st.hasMoreTokens())
      {

        String elemento = st.nextToken().trim();
        if(elemento.length() > 0)
        {
          if(elemento.endsWith(a.a("")))
            elemento = elemento.substring(0, elemento.length() - 1);
          if(toUpperCase)
            elemento = elemento.toUpperCase();
          lista.add(elemento);
        }

      }

    }
    return lista;
  }

  /**
   * Masks the byte to 0..255 and picks two chars from a lookup string: index number/16 for the
   * high half and number%16 for the low half. For example, byte -1 becomes 255, which gives
   * indexes 15 and 15. The lookup string needs at least 16 chars.
   */
  public static String byteToHexString(byte b)
  {
    String hexString = a.a("");
    StringBuffer stringBuffer = new StringBuffer();
    int number = b & 0xFF;
    stringBuffer.append(hexString.charAt(number / 16));
    stringBuffer.append(hexString.charAt(number % 16));
    return stringBuffer.toString();
  }

  public static boolean exists(String to)
  {
    File folderTo = new File(to);
    return folderTo.exists();
  }


  // Verifica se a classe implementa a interface ou estende a classe informada
  public static boolean implementsOrExtends(Class<?> clazz, Class<?> theInterface)
  {
    // Checks only the directly declared interfaces and the direct superclass, by identity. A type
    // reached through a grandparent is not found. A generic interface also fails to match, because
    // getGenericInterfaces returns a ParameterizedType for it, not the Class.
    Type[] interfaceList = clazz.getGenericInterfaces();
    for(Type implementedInterface : interfaceList)
    {
      if(theInterface == implementedInterface)
        return true;
    }
    return clazz.getSuperclass() == theInterface;
  }


  /**
   * Lists plain file names only, no subfolders, sorted by String natural order. A missing or
   * unreadable folder gives an empty list, since listFiles then returns null.
   */
  public static List<String> getDirList(String diretorio)
  {
    List<String> lista = new ArrayList<String>();

    File objeto = new File(diretorio);
    File[] files;
    if((files = objeto.listFiles()) != null)
      for(File file : files)
        if(file.isFile())
          lista.add(file.getName());
    Collections.sort(lista);
    return lista;
  }


  public static String temporaryFolder()
  {
    // Read once from a system property and cached with one trailing separator removed; for
    // example, a value of "/tmp/" is stored as "/tmp".
    if(TEMP_FOLDER == null)
    {
      TEMP_FOLDER = System.getProperty(a.a(""));
      if(TEMP_FOLDER.endsWith(File.separator))
      {
        TEMP_FOLDER = TEMP_FOLDER.substring(0, TEMP_FOLDER.length() - 1);
      }
    }
    return TEMP_FOLDER;
  }


  /*
   * Retorna o valor encontrado para a variável informada
   */
  public static String getEndString(String s, String var)
  {

    // var goes into the regex as is, so regex metacharacters in it act as pattern syntax. The
    // method returns group 2 of the first match, or the empty string when nothing matches.
    String valSec = "";
    Matcher m = Pattern.compile(a.a("") + var + a.a("")).matcher(s);
    if(m.find())
    {
      valSec = m.group(2);
    }

    return valSec;
  }

  /**
   * Compiles the path files into folder. When WebrunCompiler reports a user-defined compiler, it
   * handles the whole job. Otherwise javac's Main API runs in-process, with Settings.CHARSET as
   * the source encoding option and a classpath made of getJarsPath(), the part of classFolder()
   * before its last marker, and classFolder() itself. A non-zero result turns the captured
   * compiler output into a logged exception wrapped in WFRCompileException. When classFolder() is
   * empty, nothing is compiled and no error is raised.
   */
  public static void compileFile(String[] path, String file, String className, String folder) throws Exception
  {
    logger.info("", "", a.a("") + file);

    if(WebrunCompiler.hasUserDefinedCompiler())
      WebrunCompiler.compileFile(path, file, folder);
    else
    {
      // Compilando o arquivo
      new File(folder).mkdirs();

      if(classFolder().length() > 0)
      {
        // classFolder() must contain the marker; lastIndexOf returns -1 otherwise and substring
        // then throws StringIndexOutOfBoundsException.
        int finalbinclass = classFolder().lastIndexOf(a.a(""));
        String comp = classFolder().substring(0, finalbinclass);

        String[] options = new String[] {a.a(""), Settings.CHARSET, a.a(""),
            a.a(""), a.a(""), a.a(""), a.a(""), getJarsPath() + comp + File.pathSeparatorChar +
                classFolder(), a.a(""), folder};
        // Options are copied first and the source paths after them in one argument array.
        String[] params = new String[options.length + path.length];
        System.arraycopy(options, 0, params, 0, options.length);
        System.arraycopy(path, 0, params, options.length, path.length);

        // Compiler messages go into this buffer instead of standard error, so they can become the
        // exception text on failure.
        StringWriter ls = new StringWriter();
        PrintWriter lpw = new PrintWriter(ls, true);
        if(Main.compile(params, lpw) != 0)
        {
          String errors = ls.getBuffer().toString();
          Exception e = new Exception(errors);
          // className is added to the log entry only when it is non-blank; the two-argument and
          // three-argument overloads pass null.
          if(className != null && className.trim().length() != 0)
            logger.error("", "", a.a("") + file, className, e);
          else
            logger.error("", "", a.a("") + file, e);
          throw new WFRCompileException(e, ExceptionMessage.ERROR_COMPILE_FAIL, file);
        }
      }
    }
  }

  /**
   * Passes verifyIfExists true: missing targets are copied, and existing ones are replaced only
   * when their MD5 differs.
   */
  public static void copyIfNotExistsFolderTo(File fileFrom, File folderTo, boolean genSubFolder)
  {
    copyFolderTo(fileFrom, folderTo, genSubFolder, true);
  }

  /**
   * Joins the trimmed toString() values with separator between elements but not before the first;
   * null elements become empty strings. For example, [" a", null, 3] with "," gives "a,,3".
   */
  public static String listToString(List<?> list, String separator)
  {
    String saida = "";
    for(int i = 0; i < list.size(); i++)
    {
      if(i != 0)
        saida += separator;
      Object obj = list.get(i);
      String value = "";
      if(obj == null)
        value = "";
      else
        value = obj.toString();
      saida += value.trim();
    }
    return saida;
  }


  /**
   * Converts like fromBASEtoUTF but toward the other target charset, with the same pass-through
   * cases for null, empty and unsupported input.
   */
  public static String fromBASEtoISO(String f)
  {
    if(Settings.CHARSET.equals(""))
      return f;
    String s = null;
    if(null != f && !f.equals(""))
    {
      try
      {
        s = Functions.changeStringCharset(f, Settings.CHARSET, "");
      }
      catch(UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage());
        s = f;
      }
    }
    else
      s = f;

    return s;
  }



  /**
   * Creates the parent folders, then streams the array to the file in 1 KB chunks, replacing any
   * existing content. Both streams are closed in finally even when writing fails, and the failure
   * is thrown.
   */
  public static void saveBytesToFile(byte[] bytes, File targetFile) throws IOException
  {
    new File(targetFile.getParent()).mkdirs();
    InputStream is = null;
    OutputStream os = null;
    try
    {
      is = new ByteArrayInputStream(bytes);
      os = new FileOutputStream(targetFile);


      byte[] buf = new byte[1024];
      int len = 0;
      int total = 0;
      while((len = is.read(buf)) >= 0)
      {
        os.write(buf, 0, len);
        total += len;
      }
    }
    finally
    {
      if(is != null)
        is.close();
      if(os != null)
        os.close();
    }
  }

  /**
   * Gets the bytes in inputCharset and decodes them as outputCharset. Chars the first charset
   * cannot encode become its replacement bytes before decoding. Null and empty strings are
   * returned as given.
   */
  public static String changeStringCharset(String inputString, String inputCharset, String outputCharset)
      throws UnsupportedEncodingException
  {
    if(inputString != null && !inputString.equals(""))
      return new String(inputString.getBytes(inputCharset), outputCharset);
    else
      return inputString;
  }

  /**
   * Replaces backslash, both quote characters and line feeds with constant sequences, drops
   * carriage returns and copies other chars. minimizeNewLine picks one of two replacements for
   * '\n'. Null gives an empty string.
   */
  public static String stringToJava(String content, boolean minimizeNewLine)
  {
    if(content == null)
    {
      return "";
    }
    StringBuffer result = new StringBuffer(content.length());
    char ch;
    for(int i = 0, length = content.length(); i < length; i++)
    {
      ch = content.charAt(i);
      if(ch == '\\')
      {
        result.append(a.a(""));
      }
      else if(ch == '\'')
      {
        result.append(a.a(""));
      }
      else if(ch == '\"')
      {
        result.append(a.a(""));
      }
      else if(ch == '\n')
      {
        if(!minimizeNewLine)
        {
          result.append(a.a(""));
        }
        else
        {
          result.append(a.a(""));
        }
      }
      else if(ch == '\r')
      {
        // ignora o \r
      }
      else
      {
        result.append(ch);
      }
    }
    return result.toString();
  }



  // Copia o arquivo
  public static void copyFileTo(File fileFrom, File fileTo) throws Exception
  {

    // Null arguments make this a silent no-op. Parent folders are created, then bytes are copied
    // in 1 KB chunks, truncating an existing target. Both streams are closed in finally, and a
    // copy failure is thrown to the caller; copyFolderTo catches it.
    if(fileFrom == null || fileTo == null)
      return;

    if(!fileTo.exists())
    {
      fileTo.getParentFile().mkdirs();
    }

    InputStream is = null;
    OutputStream os = null;
    try
    {
      is = new FileInputStream(fileFrom);
      os = new FileOutputStream(fileTo);

      fileTo.getParentFile().mkdirs();

      byte[] buf = new byte[1024];
      int len;
      while((len = is.read(buf)) > 0)
      {
        os.write(buf, 0, len);
      }
    }
    finally
    {
      if(is != null)
        is.close();
      if(os != null)
        os.close();
    }
  }


  /**
   * Passes lang and a target language to applicationResources.translate. The target is the locale
   * of the Resources bound to the current thread when there is one, otherwise the application's
   * base language. With parameters, the result is used as a MessageFormat pattern, so "{0} of {1}"
   * with (1, 2) gives "1 of 2".
   */
  public static String translate(String key, String lang, ApplicationResources applicationResources, Object... parameters)
  {
    String language = applicationResources.getBaseLanguage();
    Resources threadResources = null;
    if((threadResources = Resources.getThreadResources()) != null)
      language = threadResources.getLocale().toString();

    String result = applicationResources.translate(key, lang, language);

    if(parameters != null && parameters.length > 0)
      result = formatMessage(result, parameters);


    return result;
  }

  /**
   * Overrides the value rulesSourceFolder would otherwise compute on its first call.
   */
  public static void setSourceFolder(String folder)
  {
    SOURCE_FOLDER = folder;
  }

  /**
   * Replaces quote, ampersand and angle brackets with constants, keeps spaces and line feeds, and
   * replaces '\r' with a constant. Chars with code 160 or more become a constant prefix, the
   * decimal code and ';', so 'é' (233) is written as the prefix followed by "233;". Other chars
   * below 160, control chars included, are copied raw. Null gives an empty string.
   */
  public static String stringToXMLString(String s)
  {
    StringBuffer result = new StringBuffer();
    if(s != null)
    {
      char ch;
      for(int i = 0, length = s.length(); i < length; i++)
      {
        ch = s.charAt(i);
        if(ch == ' ')
        {
          result.append(' ');
        }
        else if(ch == '\"')
        {
          result.append(a.a(""));
        }
        else if(ch == '&')
        {
          result.append(a.a(""));
        }
        else if(ch == '<')
        {
          result.append(a.a(""));
        }
        else if(ch == '>')
        {
          result.append(a.a(""));
        }
        else if(ch == '\n')
        {
          result.append("\n");
        }
        else if(ch == '\r')
        {
          result.append(a.a(""));
        }
        else
        {
          int escape = 0xffff & ch;
          if(escape < 160)
          {
            result.append(ch);
          }
          else
          {
            result.append(a.a(""));
            result.append(new Integer(escape).toString());
            result.append(';');
          }
        }
      }
    }
    return result.toString();
  }

  /**
   * Sets JVM-wide system properties, so the settings affect later connections made anywhere in the
   * process, not just the caller's. Nothing happens when server or port is null. User and password
   * are set only when non-null, so earlier values otherwise stay in place.
   */
  public static void setProxyServer(String proxyServer, String proxyServerPort, String user, String password)
  {
    if(proxyServer == null || proxyServerPort == null)
      return;

    System.setProperty(a.a(""), "");

    System.setProperty(a.a(""), proxyServer);

    System.setProperty(a.a(""), proxyServerPort);

    System.setProperty(a.a(""),
        a.a(""));

    if(user != null)
    {
      System.setProperty(a.a(""), user);
    }

    if(password != null)
    {
      System.setProperty(a.a(""), password);

    }
  }

  /**
   * Rewrites an expression so that references to form fields, component names and component
   * descriptions become component codes, then applies fixed text replacements. The field pass uses
   * the variables LogicalExpression finds; parse errors skip that pass silently. Names,
   * descriptions and field lists go into regexes as is, so their metacharacters act as pattern
   * syntax.
   */
  public static String translateExpressionForGrid(String expression, WFRForm form)
  {

    // Runs before the length check, so an expression this replacement leaves empty is returned at
    // once.
    expression = expression.replaceAll(a.a(""), a.a(""));

    if(expression.length() > 0)
    {
      // Tratamento das variáveis da expressão
      try
      {
        LogicalExpression logExpression = new LogicalExpression(expression);
        for(int i = 0; i < logExpression.variableNames().length; i++)
        {
          List<WFRComponent> components;
          if((components = form.getComponentsByField(logExpression.variableNames()[i])) != null &&
              components.size() > 0)
          {

            // When several components share a field, the first one returned by
            // getComponentsByField supplies the code.
            WFRComponent comp = components.get(0);
            expression = expression.replaceAll(logExpression.variableNames()[i], a.a("") +
                comp.getCode() + a.a(""));

          }
        }
      }
      catch(Exception e)
      {}


      // procura todos os componentes ou campos na sua expressão e
      // transforma em códigos
      for(WFRComponent comp : form.getAllComponents())
      {
        // Second pass: component names, wrapped in constant text, are replaced by the code wrapped
        // in other constants.
        expression = expression.replaceAll(a.a("") + comp.getName() + a.a(""), a.a("") +
            comp.getCode() + a.a(""));
      }

      // Procura todos os componentes pelos labels ou campos e então substitui
      // pelo código
      for(WFRComponent comp : form.getAllComponents())
      {
        // Third pass: a component with a description is matched by its description; one without is
        // matched by its field names joined with a constant.
        if(comp.getDescription().length() > 0)
        {
          expression = expression.replaceAll(a.a("") + comp.getDescription() + a.a(""), a.a("") +
              comp.getCode() + a.a(""));
        }
        else
        {
          String fieldsString = "";
          for(String field : comp.getFields())
          {
            if(fieldsString.length() > 0)
              fieldsString += a.a("") + field;
            else
              fieldsString = field;
          }
          expression = expression.replaceAll(a.a("") + fieldsString + a.a(""), a.a("") +
              comp.getCode() + a.a(""));
        }
      }

      // These fixed replacements run after all component lookups, in this order, each seeing the
      // output of the previous one.
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll("", a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));
      expression = expression.replaceAll(a.a(""), a.a(""));

    }
    return expression;
  }

  /**
   * For each match, group 1 is split at the index searched for in it into key and value. The
   * LinkedHashMap keeps first-seen order; a repeated key keeps its first position but takes the
   * last value.
   */
  public static Map<String, String> extractCompositeValue(String entrada)
  {
    Map<String, String> saida = new LinkedHashMap<String, String>();
    Matcher m = Pattern.compile(a.a("")).matcher(entrada);
    while(m.find())
    {
      String tmp = m.group(1);
      int middleSubstring = tmp.indexOf("");
      String key = tmp.substring(0, middleSubstring);
      String value = tmp.substring(middleSubstring + 1);
      saida.put(key, value);
    }
    return saida;
  }


  /**
   * Compiles into classFolder(), the same folder whose parent part compileFile puts on the
   * classpath.
   */
  public static void compileFile(String[] paths, String file, String className) throws Exception
  {
    compileFile(paths, file, className, classFolder());
  }


  /**
   * A null request falls back to HTMLInterface.CURRENT_REQUEST. The method returns the value of
   * the first cookie whose name matches exactly, case-sensitive, or null when the request has no
   * cookies or no match.
   */
  public static String getCookie(HttpServletRequest request, String name)
  {

    if(request == null)
    {
      request = HTMLInterface.CURRENT_REQUEST.get();
    }

    String result = null;
    Cookie[] cookies;
    if((cookies = request.getCookies()) != null)
    {
      for(Cookie cookie : cookies)
      {
        if(cookie.getName().equals(name))
        {
          result = cookie.getValue();
          break;
        }
      }
    }
    return result;
  }

  public static String date()
  {
    return new SimpleDateFormat("").format(new Date());
  }

  /**
   * Method getLastModifiedDate.
   * 
   * @param fileName
   * @return Date
   * @throws Exception
   */
  public static Date getLastModifiedDate(String fileName) throws Exception
  {
    return getLastModifiedDate(new File(fileName));
  }


  /**
   * Fills the error's public fields directly; the component may be null, as the two-argument
   * overload passes.
   */
  public static HTMLError formatHTMLError(Exception e, WFRComponent comp, WFRForm form)
  {
    HTMLError result = new HTMLError();
    result.COMPONENT = comp;
    result.FORM = form;
    result.EXCEPTION = e;
    return result;
  }

  /**
   * Every regex match is first turned into separator, so several alternative separators can split
   * one text. For example, regex ";|," with separator ";" splits "a=1,b=2" into two entries.
   */
  public static Map<String, String> stringToMap(String vars, String separator, String unionSeparator, String regex)
  {
    if(vars != null)
    {
      vars = vars.replaceAll(regex, separator);
    }
    return stringToMap(vars, separator, unionSeparator);
  }

  /**
   * Collects the URLs of the class's loader into a string, with a path separator after each URL. A
   * class with no loader falls back to the thread context loader. URLs are URL-decoded and lose a
   * prefix chosen by OS. A null class, a loader that is not a URLClassLoader, or any exception
   * gives an empty string; exceptions are also logged.
   */
  public static String getClassPathFromClass(Class<?> callClass)
  {
    try
    {
      ClassLoader cl = null;
      StringBuilder classPath = new StringBuilder();

      if(callClass != null)
      {
        if((cl = callClass.getClassLoader()) == null)
        {
          cl = Thread.currentThread().getContextClassLoader();
        }

        if(cl instanceof URLClassLoader)
        {
          for(int i = 0; i < ((URLClassLoader) cl).getURLs().length; i++)
          {
            String urlLink = ((URLClassLoader) cl).getURLs()[i].toString();
            urlLink = URLDecoder.decode(urlLink, a.a(""));
            if(isWindows())
              urlLink = urlLink.replace(a.a(""), "");
            else
              urlLink = urlLink.replace(a.a(""), "");
            classPath.append(urlLink).append(File.pathSeparatorChar);
          }
        }
      }

      return classPath.toString();

    }

    catch(Exception e)
    {
      logger.error(e);
    }
    return "";
  }

  /**
   * True only for text Integer.parseInt accepts: an optional sign and digits within int range.
   * "1.5", "" and "3000000000" all give false.
   */
  public static boolean isNumeric(String value)
  {
    try
    {
      Integer.parseInt(value);

    }
    catch(Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * Single-file form that writes to a chosen folder and logs failures without a class name.
   */
  public static void compileFile(String path, String file, String folder) throws Exception
  {
    compileFile(new String[] {path}, file, null, folder);
  }

  /**
   * Encodes the buffer's text with Settings.CHARSET before writing; an unsupported charset name
   * throws UnsupportedEncodingException, an IOException.
   */
  public static void saveBytesToFile(StringBuffer fb, String file) throws IOException
  {
    saveBytesToFile(fb.toString().getBytes(Settings.CHARSET), file);
  }

  /**
   * Counterpart of countOpenParenthesis, used together by normalizeExpression to balance grouped
   * operands.
   */
  public static int countCloseParenthesis(String text)
  {
    int parCount = 0;
    for(int i = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == ')')
        parCount++;
    }
    return parCount;
  }
  public static String getWebrunSelectedSystemCookie(HttpServletRequest request)
  {
    return getCookie(request, WEBRUN_SELECTED_SYSTEM_COOKIE);
  }

  /**
   * On the first call, unless setSourceFolder already set a value, the folder becomes
   * WFRConfig.dir() plus a suffix.
   */
  public static String rulesSourceFolder()
  {
    if(SOURCE_FOLDER == null)
    {
      SOURCE_FOLDER = WFRConfig.dir() + a.a("");
    }
    return SOURCE_FOLDER;
  }

  /**
   * Cached class folder of this class without the package part; setClassFolder can replace it.
   */
  public static String classFolder()
  {
    if(CLASS_FOLDER == null)
    {
      CLASS_FOLDER = classFolder(Functions.class, false);
    }
    return CLASS_FOLDER;
  }

  /**
   * The pattern uses MessageFormat syntax in the default locale. A single quote starts quoted
   * text, so "it's {0}" prints "its {0}" with the placeholder left unreplaced.
   */
  public static String formatMessage(String pattern, Object... parameters)
  {
    return new MessageFormat(pattern).format(parameters);
  }

  /**
   * Null or empty input returns null, not an empty array.
   */
  public static byte[] getFromBase64(String value)
  {
    byte[] result = null;

    if(value != null && !value.equals(""))
    {
      result = Base64Decoder.decodeToBytes(value);
    }

    return result;
  }


  /**
   * Monta a mensagem de erro da exceção
   * 
   * @param exception
   * @return
   */
  public static String getInteractionErrorMessage(Throwable exception, Resources resources)
  {
    // The message comes from getShowMessage for WebrunException and from getMessage otherwise; a
    // blank one falls back to the localized not-specified text. Message and stack trace are
    // escaped with stringToJs and placed between constant fragments.
    String message = null;
    if(exception instanceof WebrunException)
    {
      message = ((WebrunException) exception).getShowMessage(resources);
    }
    else
    {
      message = exception.getMessage();
    }
    if(message == null || message.trim().length() == 0)
    {
      message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }

    StringBuilder result = new StringBuilder();
    result.append(a.a("") + Functions.stringToJs(message) + a.a(""));

    String stackTrace = null;
    if((stackTrace = getStackTrace(exception, resources)) != null)
    {
      result.append(a.a("")).append(Functions.stringToJs(stackTrace)).append(a.a(""));
    }

    result.append(a.a(""));

    return result.toString();

  }

  /**
   * Keeps the full newline replacement (minimizeNewLine false).
   */
  public static String stringToJs(String source)
  {
    return stringToJs(source, false);
  }

  /**
   * Null or empty input returns null; decoding is done by Base64Decoder.decode.
   */
  public static String getStringFromBase64(String value)
  {
    String result = null;

    if(value != null && value.length() > 0)
    {
      result = Base64Decoder.decode(value);
    }

    return result;
  }


  /**
   * Writes a fixed block of lines with title and the localized loading label inserted as given, so
   * the caller must pass text already fit for this output. scriptTag adds one line before and one
   * after the block.
   */
  public static void createLoading(PrintWriter out, String title, boolean scriptTag, Resources resources)
  {

    if(scriptTag)
      out.println("");
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a("") + title + a.a(""));
    out.println(a.a("") +
        resources.getString(ExceptionMessage.LABEL_LOADING) + a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    if(scriptTag)
      out.println("");
  }


  /**
   * Monta a mensagem de erro com a pilha da exceção
   * 
   * @param message
   * @param exception
   * @param resources
   * @return
   */
  public static String getInteractionErrorMessage(String message, Throwable exception, Resources resources)
  {

    // Same layout as the Throwable overload but with a caller-chosen message. A null exception
    // gives no trace part because getStackTrace returns null, and a null message becomes empty
    // text through stringToJs.
    StringBuilder result = new StringBuilder();
    result.append(a.a("") + Functions.stringToJs(message) + a.a(""));

    String stackTrace = null;
    if((stackTrace = getStackTrace(exception, resources)) != null)
    {
      result.append(a.a("")).append(Functions.stringToJs(stackTrace)).append(a.a(""));
    }

    result.append(a.a(""));

    return result.toString();

  }

  public static String sharedFolder()
  {

    // Windows reads an environment variable. Linux uses the user folder, or the temporary folder
    // when the user folder equals the checked constant or is empty. Other systems use the
    // temporary folder. One trailing separator is removed and the result cached.
    if(SHARED_FOLDER == null)
    {
      if(isWindows())
        SHARED_FOLDER = System.getenv(a.a(""));
      else if(isLinux())
      {
        SHARED_FOLDER = userFolder();

        if(SHARED_FOLDER.equals(a.a("")) || SHARED_FOLDER.length() == 0)
        {
          SHARED_FOLDER = temporaryFolder();
        }

      }
      else
        SHARED_FOLDER = temporaryFolder();

      if(SHARED_FOLDER.endsWith(File.separator))
      {
        SHARED_FOLDER = SHARED_FOLDER.substring(0, SHARED_FOLDER.length() - 1);
      }

    }

    return SHARED_FOLDER;
  }


  /**
   * Binds value at 1-based index i by runtime type. A Data wrapper is unwrapped first and supplies
   * the SQL type used for nulls; without one, nulls use Types.OTHER. A driver that rejects that
   * type gets Types.VARCHAR instead. Order of the checks matters: String comes first, and
   * java.sql.Date, Time and Timestamp are subclasses of java.util.Date, so they must be tested
   * before it.
   */
  public static void setParam(PreparedStatement ps, int i, Object value) throws SQLException
  {

    int type = Types.OTHER;

    if(value instanceof Data)
    {
      type = ((Data) value).getType();
      value = ((Data) value).getValue();
    }
    if(value == null)
    {
      try
      {
        ps.setNull(i, type);
      }
      catch(SQLException e)
      {
        ps.setNull(i, Types.VARCHAR);
      }
    }
    else if(value instanceof String)
    {
      // A zero-length string is bound as VARCHAR NULL, not as an empty string.
      if(((String) value).length() > 0 && !((String) value).equals(""))
      {
        ps.setString(i, (String) value);
      }
      else
      {
        ps.setNull(i, Types.VARCHAR);
      }
    }
    else if(value instanceof java.lang.Double)
    {
      ps.setDouble(i, (Double) value);
    }
    else if(value instanceof java.lang.Long)
    {
      ps.setLong(i, (Long) value);
    }
    else if(value instanceof java.lang.Integer)
    {
      ps.setInt(i, (Integer) value);
    }
    else if(value instanceof java.sql.Date)
    {
      ps.setDate(i, (java.sql.Date) value);
    }
    else if(value instanceof java.sql.Time)
    {
      ps.setTime(i, (java.sql.Time) value);
    }
    else if(value instanceof java.sql.Timestamp)
    {
      ps.setTimestamp(i, (java.sql.Timestamp) value);
    }
    else if(value instanceof java.util.Date)
    {

      // Analisa o horário e, se for zerado, atribui como data ao
      // invés de timestamp
      Calendar dataCalendar = Calendar.getInstance();
      // The default time zone decides what counts as midnight. Milliseconds are not checked, so a
      // time of 00:00:00.500 is still bound as a date.
      dataCalendar.setTime((Date) value);

      if(dataCalendar.get(Calendar.HOUR_OF_DAY) == 0 && dataCalendar.get(Calendar.MINUTE) == 0 &&
          dataCalendar.get(Calendar.SECOND) == 0)
      {
        java.sql.Date dataParam = new java.sql.Date(((Date) value).getTime());
        ps.setDate(i, dataParam);
      }
      else
      {
        java.sql.Timestamp val = new java.sql.Timestamp(((Date) value).getTime());
        ps.setTimestamp(i, val);
      }
    }
    else if(value instanceof wfr.sys.Criteria.AutoincValue)
    {
      Object autoincValue = null;
      // A null inner value is bound as SQL NULL with the same VARCHAR fallback used for plain
      // nulls.
      if((autoincValue = ((wfr.sys.Criteria.AutoincValue) value).getObject()) == null)
      {
        try
        {
          ps.setNull(i, type);
        }
        catch(SQLException e)
        {
          ps.setNull(i, Types.VARCHAR);
        }
      }
      else
        ps.setObject(i, autoincValue);
    }
    else if(value instanceof byte[])
    {
      // Bound as a binary stream with the exact length. ByteArrayInputStream holds no system
      // resource, so closing it here does not stop the driver from reading the array afterwards.
      byte[] bytes = (byte[]) value;
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      ps.setBinaryStream(i, bais, bytes.length);
      try
      {
        bais.close();
      }
      catch(Exception e)
      {}
    }
    else
    {
      ps.setObject(i, value);
    }

  }

  /**
   * Joins each request parameter's name and its first value, converted with fromISOtoBASE, using
   * constant separators; the order follows getParameterNames. The leading constant is added only
   * when there is at least one parameter. Values are not URL-encoded here, unlike in getURLTotal.
   */
  public static String getParamString(HttpServletRequest request)
  {
    String params = "";
    for(Enumeration requestNames = request.getParameterNames(); requestNames.hasMoreElements();)
    {

      if(params.length() > 0)
        params += a.a("");
      String paramName = (String) requestNames.nextElement();
      params += paramName + "" + fromISOtoBASE(request.getParameter(paramName));
    }
    return params.length() > 0 ? a.a("") + params : "";
  }

  // Gera um arquivo temporário.
  public static File generateTempFile(String prefixName, String sufix, File tempFolder) throws Exception
  {

    // Builds a name from the optional prefix, the next counter value and a suffix, without
    // creating the file. The counter is an int and wraps to negative after Integer.MAX_VALUE,
    // which puts a '-' in the name.
    if(tmpCounter == -1)
      tmpCounter = new Random().nextInt() & 0x0000ffff;
    tmpCounter++;
    StringBuilder fileName = new StringBuilder();
    if(prefixName != null && !prefixName.equals(""))
      fileName.append(prefixName);
    fileName.append(tmpCounter);
    if(sufix != null && !sufix.trim().equals(""))
    {
      sufix = sufix.trim();
      // A suffix starting with '.' must be at least 4 chars, the dot plus three: ".txt" passes and
      // ".js" throws WFRException. A suffix without a dot is followed by a constant, and no suffix
      // at all gives a constant ending.
      if(sufix.charAt(0) == '.')
      {
        if(sufix.length() < 4)
        {
          throw new WFRException(ExceptionMessage.ERROR_FILE_SUFIX_MINIMUM_THREE_CHARACTERS);
        }
        fileName.append(sufix);
      }
      else
        fileName.append(sufix).append(a.a(""));
    }
    else
      fileName.append(a.a(""));

    File file = null;
    // With no folder given, the file path is built from a system property and a constant
    // separator.
    if(tempFolder == null)
    {
      file = new File(System.getProperty(a.a("")) + a.a("") + fileName.toString());
    }
    else
      file = new File(tempFolder, fileName.toString());


    return file;
  }

  /**
   * Keeps each char of originalString that does not occur in listOfCharsToRemove, so ("a-b_c",
   * "-_") gives "abc".
   */
  public static String removeChars(String originalString, String listOfCharsToRemove)
  {

    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < originalString.length(); i++)
      if(listOfCharsToRemove.indexOf(originalString.charAt(i)) == -1)
        sb.append(originalString.charAt(i));


    String result = sb.toString();

    return result;
  }


  /**
   * Encodes input with Settings.CHARSET and walks i from 0 to length - 2. At each i after the
   * first, byte i - 1 gets the key byte at j - 1 added, or nothing when j is 0; j counts up and
   * resets to 0 when it reaches keylen - 1. The last two bytes are left as they were, so input
   * shorter than three bytes keeps its bytes. Additions wrap within a byte. The bytes are decoded
   * back with Settings.CHARSET, and any exception returns an empty string.
   */
  public static String encrypt(String input)
  {
    String result = "";
    try
    {
      byte[] intext, key;

      intext = input.getBytes(Settings.CHARSET);

      key = a.a("").getBytes(Settings.CHARSET);

      char[] in_c = input.toCharArray();

      int intextlen, keylen, tmp;
      intextlen = intext.length;
      keylen = key.length;
      int j = 0, tmp1;
      for(int i = 0; i <= intextlen - 2; i++)
      {
        if(i != 0)
        {
          tmp = intext[i - 1];
          tmp1 = tmp + (j == 0 ? 0 : key[j - 1]);
          intext[i - 1] = (byte) tmp1;
          in_c[i - 1] = (char) tmp1;
        }
        j++;
        if(j == keylen - 1)
         j = 0;
      }

      result = new String(intext, Settings.CHARSET);
    }
    catch(Exception e)
    {}
    return result;

  }


  /**
   * Pairs key.get(i) with value.get(i) for each key index, joined by a constant; value needs at
   * least as many elements as key. Null elements print as "null" through string concatenation.
   */
  public static String listToMapString(List<?> key, List<?> value, String separator)
  {
    String result = "";
    for(int i = 0; i < key.size(); i++)
    {
      if(result.length() > 0)
        result += a.a("");
      result += key.get(i) + separator + value.get(i);
    }
    return result;
  }

  /**
   * String.matches must match the whole file name against a regex made of a constant, ext and a
   * suffix. ext is inserted as is, so a '.' in it matches any char. A null fileName gives false,
   * and a null ext is replaced by an empty string.
   */
  public static boolean extensionIS(String fileName, String ext)
  {
    boolean result = false;
    if(fileName == null)
      return false;


    if(ext == null)
      ext = "";

    result = fileName.matches(a.a("") + ext + "");

    return result;
  }

  /**
   * Tries format first, then a fixed list of masks, and returns the first successful parse or
   * null. Zero-length masks are skipped. SimpleDateFormat is lenient by default and parse()
   * accepts a match at the start of the text, so an earlier mask can accept text meant for a later
   * one and any trailing text is ignored.
   */
  public static Date toDate(String date, String format)
  {



    if(date == null)
    {
      return null;
    }

    // O formato informado é o primeiro a ser tentado
    String[] mask =
        new String[] {format, a.a(""),
            a.a(""), a.a(""),
            a.a(""), a.a(""),
            a.a(""), "",
            a.a("")};
    // Tenta converter com cada máscara e retorna a primeira data obtida
    Date date1 = null;
    for(int i = 0; i < mask.length; i++)
    {
      String string = mask[i];

      if(string.length() > 0)
      {
        try
        {
          SimpleDateFormat dt1 = new SimpleDateFormat(mask[i]);
          date1 = dt1.parse(date);
          break;
        }
        catch(Exception e)
        {}
      }
    }
    return date1;
  }


  /**
   * Serializes with documentToString and writes the text in Settings.CHARSET, the same encoding
   * the output declaration names.
   */
  public static void documentToXMLFile(Document doc, String fileName) throws Exception
  {
    saveBytesToFile(Functions.documentToString(doc).getBytes(Settings.CHARSET), fileName);
  }


  /**
   * Manipula a mensagem de erro do usuario.
   * 
   * @param message
   * @return
   */
  public static String handleUserErrorMessage(String message, WFRForm form, ApplicationResources resources)
  {
    // Searches message for USER_ERROR_MESSAGE_PATTERN. The marked text comes from group 1, or from
    // group 2 when group 1 did not take part. Marked text shorter than 10 chars is not treated as
    // a user message, and the whole original is returned. Otherwise the text is translated through
    // translate(key, form, resources) when resources is given, or returned bare when it is not.
    if(message == null)
    {
      return null;
    }

    Matcher matcher = null;
    if((matcher = USER_ERROR_MESSAGE_PATTERN.matcher(message)).find())
    {
      String result = null;

      if((result = matcher.group(1)) == null)
      {
        result = matcher.group(2);
      }

      if(result.length() < 10)
      {
        return message;
      }

      if(resources != null)
      {
        return translate(result, form, resources);
      }
      else
        return result;
    }

    return message;
  }

  /**
   * Same steps as the File overload, but the parent folder and the stream come from the file name.
   */
  public static void saveBytesToFile(byte[] bytes, String fileName) throws IOException
  {
    new File(new File(fileName).getParent()).mkdirs();
    InputStream is = null;
    OutputStream os = null;
    try
    {
      is = new ByteArrayInputStream(bytes);
      os = new FileOutputStream(fileName);


      byte[] buf = new byte[1024];
      int len = 0;
      int total = 0;
      while((len = is.read(buf)) >= 0)
      {
        os.write(buf, 0, len);
        total += len;
      }
    }
    finally
    {
      if(is != null)
        is.close();
      if(os != null)
        os.close();
    }
  }

  /**
   * DOTALL lets '.' cross line breaks, so a marked message may span several lines. Pattern is
   * immutable and each caller gets its own Matcher, so handleUserErrorMessage and
   * isPipeUserErrorMessage can share it.
   */
  public static final Pattern USER_ERROR_MESSAGE_PATTERN = Pattern.compile(a.a(""),
      Pattern.DOTALL);

  /**
   * Parses with JDOM's SAXBuilder, validating when validate is true, with external general and
   * parameter entities turned off before building. When rulesXsd names an existing file, it is
   * passed as a parser property. Null input returns null. Because the input is a character stream,
   * setEncoding does not change how chars are read.
   */
  public static Document parseXMLString(String xmlStr, String rulesXsd, boolean validate) throws Exception
  {
    SAXBuilder jdom = null;
    InputSource input = null;
    Reader reader = null;
    try
    {
      if(xmlStr == null)
        return null;
      reader = new StringReader(xmlStr);
      input = new InputSource();
      input.setCharacterStream(reader);
      input.setEncoding(Settings.CHARSET);
      jdom = new SAXBuilder(validate);
      // não resolve entidades externas
      jdom.setFeature("http://xml.org/sax/features/external-general-entities", false);
      jdom.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      jdom.setProperty(a.a(""),
          a.a(""));
      File xsd;
      if(rulesXsd != null && (xsd = new File(rulesXsd)).exists())
      {
        jdom.setProperty(a.a(""), xsd);
      }
      return jdom.build(input);
    }
    finally
    {
      if(reader != null)
        reader.close();
    }
  }

  /**
   * Handles the pipe-marked text without form or resources, so no translation takes place.
   */
  public static String handleUserErrorMessage(String message)
  {
    return handleUserErrorMessage(message, null, null);
  }

  public static String formatDateTime(Date value)
  {
    return new SimpleDateFormat("").format(value);
  }

  /**
   * Widens each signed byte to 0..255, so -1 becomes 255 and -128 becomes 128.
   */
  public static int[] convertBytes(byte[] bytes)
  {
    int[] result = new int[bytes.length];
    for(int i = 0; i < bytes.length; i++)
    {
      result[i] = 0x000000FF & (bytes[i]);
    }
    return result;
  }

  /**
   * Applies the same per-char replacements as stringToJava, then two regex replacements over the
   * whole escaped result. Null gives an empty string.
   */
  public static String stringToJs(String source, boolean minimizeNewLine)
  {
    if(source == null)
    {
      return "";
    }
    StringBuffer result = new StringBuffer(source.length());
    char ch;
    for(int i = 0, length = source.length(); i < length; i++)
    {
      ch = source.charAt(i);
      if(ch == '\\')
      {
        result.append(a.a(""));
      }
      else if(ch == '\'')
      {
        result.append(a.a(""));
      }
      else if(ch == '\"')
      {
        result.append(a.a(""));
      }
      else if(ch == '\n')
      {
        if(!minimizeNewLine)
        {
          result.append(a.a(""));
        }
        else
        {
          result.append(a.a(""));
        }
      }
      else if(ch == '\r')
      {
        // ignora o \r
      }
      else
      {
        result.append(ch);
      }
    }
    return result.toString().replaceAll(a.a(""),
        a.a("")).replaceAll(a.a(""),
        a.a(""));
  }

  /**
   * Gera um temporary file.
   * 
   * @param prefixName
   * @param sufix
   * @return
   * @throws Exception
   */
  public static File generateTempFile(String prefixName, String sufix) throws Exception
  {
    return generateTempFile(prefixName, sufix, null);
  }


  /**
   * Reverse direction of fromBASEtoUTF: bytes in a fixed charset are decoded as Settings.CHARSET,
   * with the same pass-through cases.
   */
  public static String fromUTFtoBASE(String f)
  {
    if(Settings.CHARSET.equals(a.a("")))
    {
      return f;
    }
    String s = null;
    if(null != f && !f.equals(""))
    {
      try
      {

        s = Functions.changeStringCharset(f, a.a(""), Settings.CHARSET);

      }
      catch(UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage());
        s = f;
      }
    }
    else
      s = f;

    return s;
  }


  /**
   * Maps each char found in the first constant to the char at the same index in the second; chars
   * not found pass through. The second string must be at least as long as the first for every
   * matched index.
   */
  public static String translateAcentos(String text)
  {
    String strComAcento =
        a.a("");
    String strSemAcento =
        a.a("");

    StringBuilder result = new StringBuilder();
    for(int i = 0; i < text.length(); i++)
    {

      int posicao = strComAcento.indexOf(text.charAt(i));
      if(posicao != -1)
      {
        result.append(strSemAcento.charAt(posicao));
      }
      else
        result.append(text.charAt(i));

    }
    return result.toString();
  }


  /**
   * Takes classFolder() up to the last occurrence of a marker, lists a subfolder there, and adds
   * the canonical paths of entries ending with either of two constants, each followed by the path
   * separator. It then appends the loader URLs of the classes that hold the servlet request and
   * response interfaces. The resulting string goes on javac's classpath in compileFile.
   */
  public static String getJarsPath() throws Exception
  {

    String path = classFolder();
    int binPos = path.lastIndexOf(a.a(""));
    path = path.substring(0, binPos);
    File classDir;
    StringBuilder newClassPath = new StringBuilder();

    if((classDir = new File(path + a.a(""))).exists() && classDir.isDirectory())
    {
      File[] subfiles = classDir.listFiles();
      for(File subfile : subfiles)
      {
        String fullName = subfile.getCanonicalPath();
        if(fullName.endsWith(a.a("")) || fullName.endsWith(a.a("")))
        {
          newClassPath.append(fullName).append(File.pathSeparatorChar);
        }
      }
    }

    // Inclui o classpath da classe javax.servlet.http.HttpServletRequest
    newClassPath.append(getClassPathFromClass(HttpServletRequest.class));

    // Adiciona a classe javax.servlet.http.HttpServletResponse
    newClassPath.append(getClassPathFromClass(HttpServletResponse.class));

    return newClassPath.toString();


  }



  /**
   * Method handleUserErrorMessage.
   * 
   * @param exception
   * @param resources
   * @return String
   */
  public static String handleUserErrorMessage(Exception exception, Resources resources, WFRForm form,
      ApplicationResources appResources)
  {
    // Null gives null. Otherwise the show message or getMessage() text goes through the
    // pipe-marked message handling, which may translate it.
    if(exception == null)
    {
      return null;
    }
    return handleUserErrorMessage(getExceptionMessage(exception, resources), form, appResources);
  }


  /**
   * Trata e exibe a mensagem de erro que deve ser lançada ao usuario.
   * 
   * @param e
   * @param out
   * @param response
   * @param resources
   * @param form
   * @param appResources
   */
  public static void formatFinalException(Throwable e, PrintWriter out, HttpServletResponse response, Resources resources,
      WFRForm form, ApplicationResources appResources)
  {
    // WebrunException branch: writes its show message, or the not-specified text, with its stack
    // trace. When the content type starts with the checked constant, both are HTML-escaped
    // fragments; otherwise they go out as the interaction script. Wrapper lines are written only
    // when out is not an InnerPrintWriter.
    if(e instanceof WebrunException)
    {
      // Tratando as exceções especiais web.run
      if(!(out instanceof wfr.sys.InnerPrintWriter))
      {
        out.println(a.a(""));
        out.println("");
        out.println(a.a(""));
      }

      // response.getContentType() must be non-null here, since startsWith is called on it
      // directly.
      if(response.getContentType().startsWith(a.a("")))
      {

        String message = null;
        if((message = ((WebrunException) e).getShowMessage(resources)) == null || message.trim().length() == 0)
        {
          message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }

        out.print(a.a("") + Settings.CHARSET + a.a(""));
        out.print(a.a(""));
        out.print(a.a("") + Functions.stringToHTMLString(message) + a.a("") +
            Functions.stringToHTMLString(getStackTrace(e, resources)) + a.a(""));
        out.print(a.a(""));
      }
      else
      {
        out.println(Functions.getInteractionErrorMessage((WebrunException) e, resources));
      }

      if(!(out instanceof wfr.sys.InnerPrintWriter))
      {
        out.println(a.a(""));
        out.println("");
      }
    }
    else if(out != null)
    {

      // Other throwables: the raw stack trace is printed into out first, inside wrapper lines,
      // unless out is an InnerPrintWriter.
      if(!(out instanceof wfr.sys.InnerPrintWriter))
      {
        out.println(a.a(""));
        out.println(a.a(""));
        e.printStackTrace(out);
        out.println(a.a(""));
      }

      String message = null;

      // An empty message falls back to the direct cause's message; only one level of cause is
      // tried.
      if((message = e.getMessage()) == null || message.trim().length() == 0)
      {
        if(e.getCause() != null)
        {
          message = e.getCause().getMessage();
        }
      }

      // A usable message goes through pipe-marked handling, so a marked user message replaces the
      // technical text; otherwise the localized not-specified text is used.
      if(message != null && message.trim().length() > 0)
      {
        message = Functions.handleUserErrorMessage(message, form, appResources);
      }
      else
      {
        message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
      }


      if(response.getContentType().startsWith(a.a("")))
      {
        out.print(a.a("") + Settings.CHARSET + a.a(""));
        out.print(a.a(""));
        out.print(a.a("") + Functions.stringToHTMLString(message) + a.a("") +
            Functions.stringToHTMLString(getStackTrace(e, resources)) + a.a(""));
        out.print(a.a(""));
      }
      else
      {
        if(!(out instanceof wfr.sys.InnerPrintWriter))
        {
          out.println(a.a("") +
              JS.getPath(a.a("")) + a.a(""));
          out.println("");
          out.println(a.a(""));
        }


        out.println(Functions.getInteractionErrorMessage(message, e, resources));

        // Report exceptions get one extra constant line after the interaction script.
        if(e instanceof WFRReportException)
          out.println(a.a(""));

        if(!(out instanceof wfr.sys.InnerPrintWriter))
        {
          out.println(a.a(""));
          out.println("");
        }
      }
    }
  }

  public static boolean isLong(Object obj)

  {
    // True for non-null Integer, Long, Byte, BigDecimal or Short values. BigDecimal counts even
    // with a fraction, so 1.5 as BigDecimal passes while Double 1.5 does not.
    if(obj != null && obj.toString().length() != 0 &&
        (obj instanceof java.lang.Integer || obj instanceof java.lang.Long ||
            obj instanceof java.lang.Byte || obj instanceof java.math.BigDecimal || obj instanceof java.lang.Short))
    {
      return true;

    }
    return false;
  }

  /**
   * Splits on '\n', trims each line and removes two patterns from it, converts #nn codes with
   * delphiStringToJavaStringSingleLine, then joins the lines with nothing between them.
   */
  public static String delphiStringToJavaString(String entryString)
  {
    StringBuilder nString = new StringBuilder();
    if(entryString != null && entryString.length() > 0)
    {
      String[] lines = entryString.split("\n");
      for(String line : lines)
      {
        line = line.trim().replaceAll(a.a(""), "").replaceAll(a.a(""), "");
        line = delphiStringToJavaStringSingleLine(line);
        nString.append(line);
      }
    }

    return nString.toString();
  }

  /**
   * Passes no application resources, so pipe-marked messages come out untranslated.
   */
  public static void showException(JspWriter out, Exception e, Resources resources, WFRForm form)
  {
    showException(out, e, resources, form, null);
  }

  public static void compileFile(String path, String file) throws Exception
  {
    compileFile(new String[] {path}, file, null);
  }

  public static int platform()
  {
    // Reads a system property once. DOTNET is cached when it equals the constant, JAVA for any
    // other value.
    if(PLATFORM == -1)
    {
      if(System.getProperty(a.a("")).equals(a.a("")))
      {
        PLATFORM = DOTNET;
      }
      else
      {
        PLATFORM = JAVA;
      }
    }
    return PLATFORM;
  }

  /**
   * Unwraps Data values first; two nulls are equal and one null is not. isNumeric resolves to the
   * Object overload here, an instanceof Number test. Numbers compare as float, so Integer 1 equals
   * Double 1.0, and 16777217 equals 16777216 because both round to the same float. Other objects
   * use equals().
   */
  public static boolean objectEquals(Object object1, Object object2)
  {

    object1 = Data.getObject(object1);
    object2 = Data.getObject(object2);


    if(object1 == null && object2 == null)
      return true;
    if(object1 == null || object2 == null)
      return false;
    if(Functions.isNumeric(object1) && Functions.isNumeric(object2))
    {
      return ((Number) object1).floatValue() == ((Number) object2).floatValue();

    }

    return object1.equals(object2);

  }

  /**
   * Mirror of encrypt: the same i and j walk subtracts the same key byte from byte i - 1.
   * dencrypt(encrypt(s)) gives s back when the bytes survive decoding and re-encoding through
   * Settings.CHARSET. Null input and any exception give an empty string.
   */
  public static String dencrypt(String input)
  {
    String result = "";
    try
    {
      if(input == null)
        return result;
      byte[] intext, key;
      intext = new String(input).getBytes(Settings.CHARSET);
      key = a.a("").getBytes(Settings.CHARSET);

      int intextlen, keylen, tmp;
      intextlen = intext.length;
      keylen = key.length;
      int j = 0, tmp1;
      for(int i = 0; i <= intextlen - 2; i++)
      {
        if(i != 0)
        {
          tmp = intext[i - 1];
          tmp1 = tmp - (j == 0 ? 0 : key[j - 1]);
          intext[i - 1] = (byte) tmp1;
        }
        j++;
        if(j == keylen - 1)
         j = 0;
      }

      result = new String(intext, Settings.CHARSET);
    }
    catch(Exception e)
    {}
    return result;

  }

  /**
   * A null response falls back to HTMLInterface.CURRENT_RESPONSE. Integer.MAX_VALUE seconds is
   * about 68 years of max age. No path or domain is set here.
   */
  public static void setCookie(HttpServletResponse response, String name, String value, String comment)
  {

    if(response == null)
    {
      response = HTMLInterface.CURRENT_RESPONSE.get();
    }

    Cookie cookie = new Cookie(name, value);
    cookie.setComment(comment);
    cookie.setMaxAge(Integer.MAX_VALUE);
    response.addCookie(cookie);

  }

  /**
   * Short form for errors tied to a form but not to one component; COMPONENT is left null.
   */
  public static HTMLError formatHTMLError(Exception e, WFRForm form)
  {
    return formatHTMLError(e, null, form);
  }


  /*
   * Monta o caminho da pasta de log a partir de uma propriedade do sistema e
   * do hash da URL base dos recursos
   */
  public static String logFolder()
  {
    // pega o url base dos recursos
    URL url = null;
    // Falls back to a second resource name when the first is not on the class path.
    if((url = Functions.class.getClassLoader().getResource(a.a(""))) == null)
    {
      url = Functions.class.getClassLoader().getResource(a.a(""));
    }

    String temp = System.getProperty(a.a(""));
    if(temp.endsWith(File.separator))
    {
      temp = temp.substring(0, temp.length() - 1);
    }
    // The hash of the resource URL text, with pattern matches removed, names the subfolder.
    // String.hashCode is fixed for the same text, so one deployment keeps its folder across
    // restarts, while a different class path URL usually gets another folder.
    String classPath = String.valueOf(url.toString().toString().hashCode()).replaceAll(a.a(""),
        "");

    temp += File.separator + a.a("") + File.separator +
        classPath + File.separator;

    return temp;
  }

  /**
   * Reads without user, timeout, date or etag values; see getURL(String, String, long, String,
   * String).
   */
  public static String getURLContent(String urlPath) throws Exception
  {
    return getURL(urlPath, null, 0, null, null);
  }

  public static boolean isDotNetPlatform()
  {
    return platform() == DOTNET;
  }

  // Verifica se a regra está marcada como regra JS
  public static boolean isJSRule(String ruleFullPath, DBConnection connection) throws Exception
  {

    // Runs a parameterized query on the rule path and reads an integer column from its first row.
    // Only the value 1 means a JS rule; no row or any other value gives false.
    int isJS = -1;
    ResultSet rsScripFile = null;

    if((rsScripFile =
        connection.getResultSetParameterized(a.a(""),
            ruleFullPath)).next())
    {
      isJS = rsScripFile.getInt(a.a(""));
    }

    if(isJS == 1)
    {
      return true;
    }
    return false;
  }

  // Decifra a string com XOR usando uma chave fixa; ao fim da chave,
  // recomeça do início dela.
  public static String xorDecrypt(String entryString) throws Exception
  {
    // Gets the bytes and builds the result with the platform default charset. XOR undoes itself,
    // so applying this twice returns the input when the bytes survive decoding.
    byte[] deCryptBuffer = entryString.getBytes();
    byte[] keyBuffer = a.a("").getBytes();

    int keyPos = -1;
    for(int i = 0; i < deCryptBuffer.length; i++)
    {
      keyPos = keyPos + 1;
      if(keyPos >= keyBuffer.length)
        keyPos = 0;
      deCryptBuffer[i] ^= keyBuffer[keyPos];
    }

    return new String(deCryptBuffer);
  }

  /**
   * Retorna o tipo DBF correspondente ao tipo da coluna do resultset.
   */
  private static String getDBFType(ResultSet rs, int index) throws Exception
  {
    // Maps the JDBC column type to a DBF declaration. CHAR, VARCHAR, TINYINT, SMALLINT and INTEGER
    // include the precision; NUMERIC, DECIMAL and BIGINT also include the scale, so a
    // NUMERIC(10,2) column gives 10 and 2 between constant fragments. Unlisted types fall back to
    // the database's own type name.
    ResultSetMetaData rsm = rs.getMetaData();
    String columnTypeName = rsm.getColumnTypeName(index);
    int scale = rsm.getScale(index);
    int precision = rsm.getPrecision(index);
    int type = rsm.getColumnType(index);

    switch(type)
    {
      case Types.BIT:
        return a.a("");
      case Types.TINYINT:
        return a.a("") + precision + a.a("");
      case Types.BIGINT:
        return a.a("") + precision + a.a("") + scale + a.a("");
      case Types.LONGVARBINARY:
        return a.a("");
      case Types.VARBINARY:
        return a.a("");
      case Types.BINARY:
        return a.a("");
      case Types.CHAR:
        return a.a("") + precision + a.a("");
      case Types.NUMERIC:
        return a.a("") + precision + a.a("") + scale + a.a("");
      case Types.DECIMAL:
        return a.a("") + precision + a.a("") + scale + a.a("");
      case Types.INTEGER:
        return a.a("") + precision + a.a("");
      case Types.SMALLINT:
        return a.a("") + precision + a.a("");
      case Types.FLOAT:
        return a.a("");
      case Types.REAL:
        return a.a("");
      case Types.DOUBLE:
        return a.a("");
      case Types.VARCHAR:
        return a.a("") + precision + a.a("");
      case Types.BOOLEAN:
        return a.a("");
      case Types.DATE:
        return "";
      case Types.TIME:
        return a.a("");
      case Types.TIMESTAMP:
        return "";
      case Types.OTHER:
        return a.a("");
      case Types.JAVA_OBJECT:
        return a.a("");
      case Types.BLOB:
        return a.a("");
      case Types.CLOB:
        return a.a("");
      default:
        return columnTypeName;
    }

  }

  /**
   * Includes the package subfolder, unlike classFolder(), which caches the bare folder.
   */
  public static String classFolder(Class<?> clazz)
  {
    return classFolder(clazz, true);
  }

  /**
   * Hashes the Settings.CHARSET bytes; an unsupported charset gives an empty string.
   */
  public static String MD5AsString(String value)
  {
    try
    {
      return MD5AsString(value.getBytes(Settings.CHARSET));
    }
    catch(UnsupportedEncodingException e)
    {
      return "";
    }
  }

  /**
   * Retorna a pasta das classes compiladas do class loader da classe,
   * opcionalmente incluindo a pasta do pacote.
   */
  public static String classFolder(Class<?> clazz, boolean hasFullName)
  {
    // Finds a resource URL through the class's loader, with a fallback name. When the protocol is
    // one of two constants, it tries a third resource and keeps the earlier URL if that one is
    // missing. The URL-decoded text loses an OS-specific prefix and one trailing slash or
    // backslash. Any exception, including a class with no loader, leaves the name empty. With
    // hasFullName, the package path is appended, so wfr.util adds "/wfr/util" on Unix-like
    // systems. adjustPath then turns both slash kinds into the platform separator.
    String folderName = "";
    try
    {
      URL url = null;
      if((url = clazz.getClassLoader().getResource(a.a(""))) == null)
      {
        url = clazz.getClassLoader().getResource(a.a(""));
      }

      if(a.a("").equals(url.getProtocol()) ||
          a.a("").equals(url.getProtocol()))
      {
        URL url1 = clazz.getClassLoader().getResource(a.a(""));
        if(null != url1)
          url = url1;
      }

      folderName = URLDecoder.decode(url.toString(), a.a(""));
      if(isWindows())
      {
        folderName = folderName.replace(a.a(""), "");
      }
      else
      {
        folderName = folderName.replace(a.a(""), "");
      }

      // retira a barra do final
      // para não duplicar a barra quando agregar o pacote
      if(folderName.endsWith(a.a("")) || folderName.endsWith(a.a("")))
        folderName = folderName.substring(0, folderName.length() - 1);

    }
    catch(Exception e)
    {
      folderName = "";
    }

    if(hasFullName)
    {
      folderName +=
          File.separatorChar + clazz.getPackage().getName().replace('.', File.separatorChar);
    }
    return adjustPath(folderName);
  }

  /**
   * Keeps keys in their original case.
   */
  public static Map<String, String> stringToMap(String vars, String separator, String unionSeparator)
  {
    return stringToMap(vars, separator, unionSeparator, false);
  }

  public static String userFolder()
  {
    // Read once from a system property and cached with one trailing separator removed.
    if(USER_FOLDER == null)
    {
      USER_FOLDER = System.getProperty(a.a(""));
      if(USER_FOLDER.endsWith(File.separator))
      {
        USER_FOLDER = USER_FOLDER.substring(0, USER_FOLDER.length() - 1);
      }
    }
    return USER_FOLDER;
  }

  /**
   * Reads the first row of a query built around imageId and streams a binary column into file,
   * creating parent folders. No row, or a null stream, leaves file untouched. Streams are closed
   * in the inner finally and the result set in the outer one.
   */
  public static void writeImageFromGalery(DBConnection con, String imageId, File file) throws Exception
  {
    ResultSet rs = null;
    try
    {
      if((rs =
          con.getResultSet(a.a("") +
              imageId + a.a(""))).next())
      {

        InputStream is = null;
        OutputStream os = null;
        try
        {
          if((is = rs.getBinaryStream(a.a(""))) != null)
          {
            int total = 0;
            if(file.getParentFile() != null)
              file.getParentFile().mkdirs();

            os = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len = 0;
            while((len = is.read(buf)) >= 0)
            {
              os.write(buf, 0, len);
              total += len;

            }
          }
        }
        finally
        {
          if(is != null)
            is.close();
          if(os != null)
            os.close();
        }
      }
    }
    finally
    {
      DBConnection.close(rs);
    }

  }

  /**
   * Keys follow the map's own iteration order, and null keys or values print as "null". For
   * example, {a=1, b=2} with "=" and ";" gives "a=1;b=2" for a map that iterates a first.
   */
  public static String mapToString(Map<?, ?> map, String pairSeparator, String genericSeparator)
  {
    Object keys[] = map.keySet().toArray();
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < keys.length; i++)
    {
      Object key = keys[i];
      sb.append(key).append(pairSeparator).append(map.get(key));
      if(i != keys.length - 1)
        sb.append(genericSeparator);
    }
    return sb.toString();
  }

  /**
   * Keeps the request URL up to the first occurrence of the servlet path and appends a constant;
   * getRequestURL has no query string.
   */
  public static String getURL(HttpServletRequest request)
  {
    String url = request.getRequestURL().toString();
    url = url.substring(0, url.indexOf(request.getServletPath())) + a.a("");
    return url;
  }

  /**
   * Prints the throwable's trace, then up to 10 causes, each under a localized label with its own
   * trace. The count is incremented before the check, so the 11th cause ends the loop. The cap and
   * the self-cause test stop cyclic chains. printStackTrace already lists a throwable's causes, so
   * each cause's section repeats part of the text before it. A null throwable gives null.
   */
  public static String getStackTrace(Throwable throwable, Resources resources)
  {


    int maxCausas = 10; // Limite de causas para nao entrar em loop infinito
    StringBuilder message = null;
    if(throwable != null)
    {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      message = new StringBuilder();
      message.append(a.a("")).append(resources.getString(ExceptionMessage.LABEL_GENERATED_EXCEPTION)).append(a.a(""));
      message.append(stringWriter.getBuffer().toString().trim());

      Throwable cause;
      if((cause = throwable.getCause()) != null)
      {
        int contCauses = 0;
        while(cause != null)
        {
          contCauses++;
          if(contCauses > maxCausas)
            break;
          stringWriter = new StringWriter();
          printWriter = new PrintWriter(stringWriter);
          cause.printStackTrace(printWriter);

          message.append(a.a("")).append(resources.getString(ExceptionMessage.LABEL_CAUSE)).append(a.a(""));
          message.append(stringWriter.getBuffer().toString().trim());

          if(cause == cause.getCause())
          {
            cause = null;
          }
          else
          {
            cause = cause.getCause();
          }

        }
      }
    }
    return message == null ? null : message.toString();
  }


  /**
   * Deletes depth first so directories are empty before their own delete. Failures on single
   * entries are ignored and no status is returned. For a plain file, listFiles is null and only
   * folder.delete() runs.
   */
  public static void cleanPath(File folder)
  {
    File[] paths = folder.listFiles();
    if(paths != null)
    {
      for(File path : paths)
      {
        try
        {
          if(path.isDirectory())
          {

            cleanPath(path);
          }
          else
          {

            path.delete();
          }
        }
        catch(Exception e)
        {}
      }
    }
    folder.delete();

  }


  public static String getExceptionMessage(Throwable exception, Resources resources)
  {
    // Same message choice as the other error helpers, but a blank or null message is returned as
    // is, with no fallback text.
    if(exception == null)
      return null;

    String message = null;
    if(exception instanceof WebrunException)
    {
      message = ((WebrunException) exception).getShowMessage(resources);
    }
    else
    {
      message = exception.getMessage();
    }
    return message;

  }


  /**
   * Every match of the regex sep2 becomes sep1 before tokenizing, so sep2 "\\s+" with sep1 ","
   * splits on whitespace as well as commas.
   */
  public static List<String> stringToList(String text, String sep1, String sep2)
  {
    if(text != null)
    {
      text = text.replaceAll(sep2, sep1);
    }
    return stringToList(text, sep1);
  }


  /**
   * Same cached comparison as isWindows, against a different constant.
   */
  public static boolean isLinux()
  {
    return so().equalsIgnoreCase(a.a(""));
  }

  /**
   * Converts from a fixed charset to Settings.CHARSET with the same pass-through cases as
   * fromBASEtoUTF; getParamString and getURLTotal run request values through it.
   */
  public static String fromISOtoBASE(String f)
  {
    if(Settings.CHARSET.equals(""))
    {
      return f;
    }
    String s = null;
    if(null != f && !f.equals(""))
    {
      try
      {
        s = Functions.changeStringCharset(f, "", Settings.CHARSET);
      }
      catch(UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage());
        s = f;
      }
    }
    else
      s = f;

    return s;
  }

  /**
   * Returns the trimmed text after the last occurrence of a constant in the absolute path; when
   * the constant is absent, lastIndexOf is -1 and the whole path comes back.
   */
  public static String getFileExtension(File file)
  {
    String name = file.getAbsolutePath();
    int namePoint = name.lastIndexOf(a.a(""));
    return name.substring(namePoint + 1).trim();
  }

  public static boolean isJavaPlatform()
  {
    return platform() == JAVA;
  }


  /**
   * Binds without building a log text.
   */
  public static void setParams(PreparedStatement statement, List<?> values) throws SQLException
  {
    setParams(statement, values, null);

  }

  /**
   * Null stays null. Text is encoded with the servlet library's Base64Encoder, the same one
   * getBase64File uses.
   */
  public static String encodeStringToBase64(String text)
  {
    if(text == null)
    {
      return null;
    }
    else
    {
      return Base64Encoder.encode(text);
    }
  }

  /**
   * Keeps each char of originalString that differs from ch.
   */
  public static String removeChar(String originalString, char ch)
  {

    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < originalString.length(); i++)
      if(originalString.charAt(i) != ch)
        sb.append(originalString.charAt(i));


    return sb.toString();
  }


  /**
   * Any exception from getResultSet4Metadata counts as a missing table, so a connection error also
   * gives false. A null connection or a blank name gives false without querying.
   */
  public static boolean tableExists(String newTableName, DBConnection conn)
  {
    boolean isTable = false;

    if(conn == null || newTableName == null || newTableName.trim().length() <= 0)
      return isTable;
    StringBuilder sqlExists = new StringBuilder();
    sqlExists.append(a.a(""));
    sqlExists.append(a.a(""));
    sqlExists.append(a.a(""));
    sqlExists.append(newTableName.trim());
    ResultSet rs = null;
    try
    {
      rs = conn.getResultSet4Metadata(sqlExists.toString());
      isTable = true;
    }
    catch(Exception e)
    {
      // a tabela não existe
    }
    finally
    {
      DBConnection.close(rs);
    }


    return isTable;
  }

  /**
   * Message-only form: no stack trace and no resources needed.
   */
  public static String getInteractionErrorMessage(String message)
  {
    StringBuilder result = new StringBuilder();
    result.append(a.a("") + Functions.stringToJs(message) + a.a(""));
    result.append(a.a(""));
    return result.toString();
  }

  /**
   * XORs the caller's array in place with the repeating key and returns that same array. Running
   * it twice restores the original bytes.
   */
  public static byte[] fileDescrypt(byte[] buffer) throws Exception
  {
    byte[] deCryptBuffer = buffer;
    byte[] keyBuffer = a.a("").getBytes();

    int keyPos = -1;
    for(int i = 0; i < deCryptBuffer.length; i++)
    {
      keyPos = keyPos + 1;
      if(keyPos >= keyBuffer.length)
        keyPos = 0;
      deCryptBuffer[i] ^= keyBuffer[keyPos];
    }

    return deCryptBuffer;
  }

  public static Date getLastModifiedDate(File file) throws Exception
  {
    // A null or missing file gets a fixed fallback moment in the default time zone. Calendar.set
    // does not clear MILLISECOND, so milliseconds from the current time remain in that value.
    Calendar calendar = Calendar.getInstance();
    if(file != null && file.exists())
    {
      calendar.setTimeInMillis(file.lastModified());
    }
    else
    {
      calendar.set( 1970, 0, 1, 0, 0, 0 );
    }
    return calendar.getTime();
  }

  public static org.w3c.dom.Document getDocument(String urlString) throws Exception
  {

    // Fetches through getURLInputStream and parses with the Xerces DOMParser, with external
    // general and parameter entities turned off first.
    DOMParser parser = new DOMParser();
    // não resolve entidades externas
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.parse(new InputSource(getURLInputStream(urlString, null, 0, null, null)));

    org.w3c.dom.Document document = parser.getDocument();

    return document;
  }

  public static void compressWithGZIP(File source, File target) throws Exception
  {
    // Streams source into a GZIP file in 1 KB chunks. Closing gzipOut in finally writes the GZIP
    // trailer, so the target is complete only after that close.
    GZIPOutputStream gzipOut = null;
    FileInputStream fis = null;

    try
    {

      fis = new FileInputStream(source);
      gzipOut = new GZIPOutputStream(new FileOutputStream(target));

      byte[] b = new byte[1024];
      int rc;
      while((rc = fis.read(b)) > 0)
      {
        gzipOut.write(b, 0, rc);
      }

    }
    finally
    {
      if(fis != null)
        fis.close();
      if(gzipOut != null)
        gzipOut.close();
    }


  }

  /**
   * Coleta os valores das colunas informadas da linha atual do resultset
   * 
   * @param resultSet1
   * @param columns
   * @return
   * @throws Exception
   */
  public static List<String> resultSetToList(ResultSet resultSet1, List<String> columns) throws Exception
  {
    // Reads each named column by label from the current row, in the order of columns; SQL NULL
    // becomes a null element.
    List<String> list = new ArrayList<String>();
    for(int i = 0; i < columns.size(); i++)
    {
      list.add(resultSet1.getString(columns.get(i)));
    }
    return list;
  }

  /**
   * Avalia a expressão em JavaScript com os valores da linha atual do
   * resultset
   * 
   * @param exp
   * @param rs
   * @return
   */
  public static boolean evaluate(String exp, ResultSet rs)
  {
    // Applies fixed text replacements to the expression, then writes one name/value script
    // fragment per column of the current row before it. Values come from getString and are
    // inserted as text between constants. The script result must be a Boolean; any other result
    // type or any exception gives false.
    Context cx = Context.enter();
    Scriptable scope = cx.initStandardObjects();
    try
    {
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll("", a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      exp = exp.replaceAll(a.a(""), a.a(""));
      StringBuilder sb = new StringBuilder();
      for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
      {
        sb.append(rs.getMetaData().getColumnName(i) + a.a("") +
            rs.getString(i) + a.a(""));
      }
      sb.append(a.a(""));
      sb.append(exp);
      sb.append(a.a(""));
      Object result = cx.evaluateString(scope, sb.toString(), a.a(""), 1,
          null);
      return (Boolean) result;
    }
    catch(Exception ex)
    {

    }

    return false;
  }

  // Transforma a versão do sistema para um long
  public static long convertVersion(String version)
  {
    // Splits the version at a constant, passes each part through fix4Zeros and parses the
    // concatenated text as a long. A non-numeric part throws NumberFormatException.
    String[] parts = version.split(a.a(""));
    String result = "";
    for(int i = 0; i < parts.length; i++)
    {
      result += fix4Zeros(parts[i]);
    }
    return Long.parseLong(result);
  }

  public static String fix4Zeros(String value)
  {
    // Parses value as int and picks a form by size: below 10, below 100, below 1000, or larger.
    int number = Integer.parseInt(value);
    if(number < 10)
      return a.a("") + number;
    if(number < 100)
      return a.a("") + number;
    if(number < 1000)
      return "" + number;
    return number + "";
  }


  /**
   * Método para converter uma String em um número usando um locale
   * específico.
   * 
   * @param dataString
   *          Número em formato de String.
   * @param userLocale
   *          Locale cujos separadores de milhar e decimal são usados.
   * @return Long ou Double, ou null se não for um número.
   */

  public static Number toNumber(String dataString, Locale userLocale)
  {
    // Removes every grouping separator and turns the decimal separator into '.', then tries Long
    // and, if that fails, Double. With '.' as the grouping separator and ',' as the decimal one,
    // "1.234,5" becomes Double 1234.5 and "1.234" becomes Long 1234. Text neither accepts gives
    // null, while Double.valueOf also accepts forms such as "1e3".
    if(dataString == null)
    {
      return null;
    }
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(userLocale);

    dataString = dataString.trim();
    dataString = dataString.replace(String.valueOf(symbols.getGroupingSeparator()), "");
    dataString = dataString.replace(symbols.getDecimalSeparator(), '.');
    boolean isLong = true;
    Number result = null;
    try
    {
      result = Long.valueOf(dataString);
    }
    catch(NumberFormatException e)
    {
      isLong = false;
    }

    if(!isLong)
    {
      try
      {
        result = Double.valueOf(dataString);
      }
      catch(NumberFormatException e)
      {}
    }
    return result;
  }


  // Verifica se é numérico
  public static boolean isNumeric(Object value)
  {
    return value instanceof Number;
  }

  public static boolean deleteFolder(File folder)
  {

    // Deletes depth first. The return value reports only whether folder itself was deleted.
    if(folder.isDirectory())
    {
      File[] files = folder.listFiles();
      for(int i = 0; i < files.length; i++)
      {
        File file = files[i];
        if(file.isDirectory())
        {
          deleteFolder(file);
        }
        else
        {
          file.delete();
        }
      }
    }
    return folder.delete();
  }

  public static String drive()
  {
    // On the OS that matches the constant, the first two chars of classFolder() are cached; on any
    // other OS the value is empty.
    if(DRIVE == null)
    {

      if(so().equalsIgnoreCase(a.a("")))
      {
        DRIVE = classFolder().substring(0, 2);
      }
      else
      {
        DRIVE = "";
      }
    }
    return DRIVE;

  }

  public static StringBuffer getFileContent(String pathString)
  {
    // Same chunked read as the stream overload, but each 254-byte chunk is decoded with
    // Settings.CHARSET. A missing file is logged and gives an empty buffer.
    StringBuffer result = new StringBuffer();
    DataInputStream in = null;
    FileInputStream fs = null;
    try
    {
      fs = new FileInputStream(pathString);
      in = new DataInputStream(fs);
      byte[] b = new byte[254];
      int ch;
      while(in.available() != 0)
      {
        ch = in.read(b);
        result.append(new String(b, 0, ch, Settings.CHARSET));
      }
    }
    catch(Exception e)
    {
      logger.error("", "", e.getMessage(), e);
    }
    finally
    {
      if(in != null)
        try
        {
          in.close();
        }
        catch(IOException e)
        {
        }
      if(fs != null)
        try
        {
          fs.close();
        }
        catch(IOException e)
        {
        }
    }
    return result;
  }

  /**
   * @param classFolder
   *          the class folder to set
   */
  public static void setClassFolder(String classFolder)
  {
    // Presets the cache classFolder() would fill, and so also the javac output folder and
    // classpath used by compileFile.
    CLASS_FOLDER = classFolder;
  }

  public static <E> List<E> extractDistinctList(List<E> original)
  {
    // Keeps the first occurrence of each element by equals(), in original order; [b, a, b, c, a]
    // gives [b, a, c]. contains() scans the result each time, so the cost grows with the square of
    // the size.
    List<E> result = new ArrayList<E>(original.size());
    for(E item : original)
    {
      if(!result.contains(item))
        result.add(item);
    }
    return result;
  }

  // Gera um hash code para o arquivo
  public static String hashCode(String path)
  {
    // Joins File.hashCode(), which depends on the path, with the modification time, then removes
    // pattern matches. A missing file has lastModified 0, so the value then depends on the path
    // alone.
    File file = new File(path);
    return (file.hashCode() + "" + file.lastModified()).replaceAll(a.a(""), "");
  }



  /**
   * Faz o replace do parâmetro de acordo com a string pai
   * 
   * @param patent
   * @param paramName
   * @param paramValue
   */
  public static String replaceParam(String patent, String paramName, String paramValue)
  {
    // Builds a case-insensitive regex around paramName, reads group 2 of the first match as the
    // old value, and replaces every match with paramValue. A blank paramValue reuses the old
    // value, or empty text when nothing matched. paramValue serves as a Matcher replacement
    // string, where '$' and '\\' are special.
    paramValue = paramValue.replaceAll(a.a(""), a.a(""));
    Matcher keyVal =
        Pattern.compile(a.a("") + paramName +
            a.a(""), Pattern.CASE_INSENSITIVE).matcher(patent);
    String originalValue = null;
    if(keyVal.find())
      originalValue = keyVal.group(2);
    if(paramValue == null || paramValue.trim().length() == 0)
    {
      if(originalValue != null)
      {
        paramValue = originalValue;
      }
      else
        paramValue = "";
    }

    patent = keyVal.replaceAll(paramValue);
    return patent;
  }

  /**
   * lê um XML em forma de arquivo também validando o schema.
   * 
   * @param xmlPath
   *          O caminho de um arquivo de XML
   * @return DOM object or null
   */
  public static Document parseXML(String xmlPath, String rulesXsd) throws Exception
  {
    // Validates against the schema.
    return parseXML(xmlPath, rulesXsd, true);
  }

  /**
   * Transforma o texto passado em um nome no padrão de variável em Java.
   * 
   * @param text
   *          String a ser transformada
   * @param uppercase
   *          caso true, tudo para maiúscula
   * @return Texto transformado
   */

  public static String reduceVariable(String text, boolean uppercase)
  {
    // Uppercase mode strips accents from the upper-cased text and applies pattern replacements.
    // The other mode strips accents, applies pattern replacements and firstToUpper, then removes
    // each marker and capitalizes the text after it, lower-casing the rest. A null or blank result
    // makes the method call itself with a constant prefixed to text; a null text then becomes the
    // string "null" after that prefix.
    String s = null;

    if(text != null)
    {
      if(uppercase)
      {
        s = translateAcentos(text.toUpperCase());
        s = s.trim().replaceAll("", a.a(""));
        Pattern pattern = Pattern.compile(a.a(""));
        Matcher matcher = pattern.matcher(s);
        s = matcher.replaceAll(a.a(""));
      }
      else
      {
        s = translateAcentos(text);
        Pattern pattern = Pattern.compile(a.a(""));
        Matcher matcher = pattern.matcher(s);
        s = matcher.replaceAll(a.a("")).trim();
        pattern = Pattern.compile(a.a(""));
        matcher = pattern.matcher(s);
        s = matcher.replaceAll(a.a("")).trim();
        s =
            Functions.firstToUpper(s.replaceAll(a.a(""), a.a(""))
                .replaceAll(a.a(""), a.a("")).trim());
        int pos;
        while((pos = s.indexOf(a.a(""))) != -1)
        {
          String tmp = s.substring(pos + 1);
          s = s.substring(0, pos) + Functions.firstToUpper(tmp);
        }
      }
    }

    if(s == null || s.trim().length() == 0)
    {
      s = reduceVariable(a.a("") + text, uppercase);
    }
    return s;
  }


  public static boolean isPipeUserErrorMessage(String text)
  {
    // True when the pattern occurs anywhere in text, with no check of the length rule that
    // handleUserErrorMessage applies.
    if(text == null)
      return false;
    Matcher matcher = USER_ERROR_MESSAGE_PATTERN.matcher(text);
    if(matcher.find())
      return true;
    return false;
  }

  public static String so()
  {
    // Read once from a system property and cut at the first space, so a value "Mac OS X" would be
    // stored as "Mac".
    if(SO == null)
    {
      SO = System.getProperty(a.a(""));
      if(SO.indexOf(' ') > -1)
        SO = SO.substring(0, SO.indexOf(' '));
    }
    return SO;
  }


  /*
   * Normaliza a expressão e, enquanto encontrar o operador, agrupa o último
   * operando do lado esquerdo com o primeiro do lado direito, respeitando os
   * parênteses.
   */
  public static String normalizeExpression(String exprInterno)
  {
    // These replacements run in sequence before grouping; each one sees the output of the previous
    // one, so their order matters.
    exprInterno =
        exprInterno.replaceAll(a.a(""),
            a.a(""));
    exprInterno =
        exprInterno.replaceAll(a.a(""),
            a.a(""));

    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno = exprInterno.replaceAll(a.a(""), "");
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno = exprInterno.replaceAll(a.a(""), "");
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));

    exprInterno = exprInterno.replaceAll("", a.a(""));
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno =
        exprInterno.replaceAll(a.a(""), a.a(""));
    exprInterno = exprInterno.replaceAll(a.a(""), a.a(""));


    String expr = exprInterno.replaceAll(a.a(""), a.a(""));

    // Each pass takes the first operator occurrence. The left operand is the last token before it,
    // or, if that side ends with ')', tokens joined backwards until parentheses balance; the right
    // operand is found the same way going forwards from '('. The first text match of left,
    // operator and right is then wrapped with constants. The right side starts 5 chars after the
    // operator position.
    while(expr.contains(a.a("")))
    {
      int pos = expr.indexOf(a.a(""));
      String substring = expr.substring(0, pos).trim();
      String substring2 = expr.substring(pos + 5).trim();
      String left0 = null;
      String right0 = null;
      String[] tokenlefts = null;
      String[] tokenrights = null;

      int tokenActual = 0;


      // Lado esquerdo
      if(substring.charAt(substring.length() - 1) != ')')
      {
        tokenlefts = substring.split(a.a(""));
        left0 = tokenlefts[tokenlefts.length - 1];
        tokenActual = tokenlefts.length - 1;
      }
      else
      {
        tokenlefts = substring.split(a.a(""));
        tokenActual = tokenlefts.length - 1;
        left0 = a.a("").concat(tokenlefts[tokenActual--]);
        // Needs balanced parentheses around the operand; with too few open ones tokenActual drops
        // below zero and the array access throws.
        while(Functions.countOpenParenthesis(left0) != Functions.countCloseParenthesis(left0))
        {
          left0 = a.a("").concat(tokenlefts[tokenActual--]).concat(left0);
        }
      }

      // Lado direito
      if(substring2.charAt(0) != '(')
      {
        tokenrights = substring2.split(a.a(""));
        right0 = tokenrights[0];
        tokenActual = 0;
      }
      else
      {
        tokenrights = substring2.split(a.a(""));
        tokenActual = 0;
        right0 = tokenrights[tokenActual++].concat(a.a(""));
        while(Functions.countOpenParenthesis(right0) != Functions.countCloseParenthesis(right0))
        {
          right0 = tokenrights[tokenActual++].concat(a.a("")).concat(right0);
        }
      }

      expr = expr.replace(left0.concat(a.a("")).concat(right0),
          a.a("").concat(left0).concat(a.a("")).concat(right0).concat(a.a("")));
    }
    return a.a("").concat(expr).concat(a.a(""));
  }

  public static String formatDateTime(Date date, String format)
  {

    return new SimpleDateFormat(format).format(date);

  }



  public static boolean stringToBoolean(String boolString)
  {
    // True when the trimmed text equals one of a fixed set of constants: one comparison is
    // case-sensitive and the others ignore case. Null gives false.
    if(boolString == null)
      return false;
    boolString = boolString.trim();

    return boolString.equals("") || boolString.equalsIgnoreCase("") ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase("") ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase(a.a("")) ||
        boolString.equalsIgnoreCase(a.a("")) ? true : false;

  }

  public static void setStatementParams(List<Variant> arguments, PreparedStatement routineStatement) throws Exception
  {
    // Binds Variant arguments at positions i + 1 by type. NULL asks the statement's parameter
    // metadata for the SQL type and uses Types.NULL when the driver cannot tell. DATE becomes a
    // Timestamp, so the time of day is kept. Other types go through setObject. A null statement or
    // list does nothing.
    if(routineStatement != null && arguments != null)
    {
      for(int i = 0; i < arguments.size(); i++)
      {
        Variant argument = null;
        if((argument = arguments.get(i)).getType() == WFRRuleType.NULL)
        {
          try
          {
            routineStatement.setNull(i + 1,
                routineStatement.getParameterMetaData().getParameterType(i + 1));
          }
          catch(Exception e)
          {
            routineStatement.setNull(i + 1, Types.NULL);
          }
        }
        else
          if(argument.getType() == WFRRuleType.LONG)
          {
            routineStatement.setLong(i + 1, argument.getLong());
          }
          else
            if(argument.getType() == WFRRuleType.DOUBLE)
            {
              routineStatement.setDouble(i + 1, argument.getDouble());
            }
            else if(argument.getType() == WFRRuleType.BOOLEAN)
            {
              routineStatement.setBoolean(i + 1, argument.getBoolean());
            }
            else
              if(argument.getType() == WFRRuleType.DATE)
              {
                routineStatement.setTimestamp(i + 1, new Timestamp(argument.getDate().getTime()));
              }
              else
                if(argument.getType() == WFRRuleType.STRING)
                {
                  routineStatement.setString(i + 1, argument.getString());
                }
                else
                {
                  routineStatement.setObject(i + 1, argument.getObject());
                }

      }
    }
  }

  /**
   * Retorna o hash dentro do comentário do arquivo
   * 
   * @param path
   */
  public static int getHashInFileComment(String path)
  {
    // Finds a marker in the file text and parses the integer from 7 chars after the marker start
    // to the end of that line. A missing file, a missing marker or text that is not an integer
    // gives -1; a '\r' before the line feed also fails to parse.
    String filecontent;
    int result = -1;
    // caso o arquivo seja inexistente o método getFileContent acusa
    // exceção
    if(exists(path))
    {
      int start = (filecontent = getFileContent(path).toString()).indexOf(a.a(""));
      if(start > -1)
      {

        int endline = filecontent.indexOf("\n", start);
        if(endline == -1)
          endline = filecontent.length();
        try
        {
          result = Integer.valueOf(filecontent.substring(start + 7, endline));
        }

        catch(NumberFormatException e)
        {}
      }
    }
    return result;
  }

  public static Element checkRuleReference(Element source) throws Exception
  {
    Element localRef = null;
    String refAttr = null;
    // With the reference attribute, an XPath built from the element name and attribute value
    // selects a node relative to source, and that node is returned instead. No match throws
    // WFRException naming the reference. Without the attribute, source is returned as is.
    if((refAttr = source.getAttributeValue("")) != null)
    {
      if((localRef =
          (Element) XPath.newInstance(a.a("") +
              source.getName() + a.a("") + refAttr +
              a.a("")).selectSingleNode(source)) != null)
      {
        source = localRef;
      }
      else
      {
        throw new WFRException(ExceptionMessage.ERROR_INVALID_XML_REFERENCE_NOT_FOUND, refAttr);
      }
    }
    return source;
  }



  public static String stringToHTMLString(String s)
  {
    // Like stringToXMLString, but '\n' becomes a constant while '\r' is copied raw, since its code
    // is below 160.
    StringBuffer result = new StringBuffer();
    if(s != null)
    {
      char ch;
      for(int i = 0, length = s.length(); i < length; i++)
      {
        ch = s.charAt(i);
        if(ch == ' ')
        {
          result.append(' ');
        }
        else if(ch == '\"')
        {
          result.append(a.a(""));
        }
        else if(ch == '&')
        {
          result.append(a.a(""));
        }
        else if(ch == '<')
        {
          result.append(a.a(""));
        }
        else if(ch == '>')
        {
          result.append(a.a(""));
        }
        else if(ch == '\n')
        {
          result.append(a.a(""));
        }
        else
        {
          int escape = 0xffff & ch;
          if(escape < 160)
          {
            result.append(ch);
          }
          else
          {
            result.append(a.a(""));
            result.append(new Integer(escape).toString());
            result.append(';');
          }
        }
      }
    }
    return result.toString();
  }

  public static String getInteractionErrorMessage(WebrunException exception, Resources resources)
  {
    String message = null;
    // Blank show messages fall back to the localized not-specified text; the exception itself
    // supplies the stack trace.
    if((message = exception.getShowMessage(resources)) == null || message.trim().length() == 0)
    {
      message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }
    return getInteractionErrorMessage(message, exception, resources);
  }

  public static String formatError(Exception exception, WFRComponent component, WFRForm form, Resources registry)
  {
    // Only a null getMessage falls back to the not-specified text; a blank one is kept. With a
    // component, six values in this order fill the component template; otherwise the form
    // description, form code and message fill the form template. formatMessage then runs on
    // getString's result with no parameters.
    String message;
    if(exception instanceof WebrunException)
    {
      message = ((WebrunException) exception).getShowMessage(registry);
    }
    else
    {
      if(exception.getMessage() != null)
      {
        message = exception.getMessage();
      }
      else
      {
        message = registry.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
      }
    }

    if(component != null)
    {
      return formatMessage(registry.getString(ExceptionMessage.ERROR_FORMATED_COMPONENT_ERROR,
          new Object[] {form.getDescription(),
              form.getCodeStr(),
              component.getDescription(),
              component.getCodeStr(),
              HTMLElementFactory.getComponentName(component, registry), message}));
    }
    else
    {
      return formatMessage(registry.getString(ExceptionMessage.ERROR_FORMATED_FORM_ERROR,
          new Object[] {form.getDescription(),
              form.getCodeStr(),
              message}));
    }
  }

  public static String delphiStringToJavaStringSingleLine(String entryString)
  {
    // Scans for '#' outside single-quoted runs and replaces '#' plus the following digits with the
    // char of that code. In 'a'#13#10'b', #13 becomes a carriage return and #10 a line feed. The
    // string shrinks while i keeps going, so the scan resumes right after the inserted char.
    // Digits are tested one at a time through isNumeric(String). Three pattern replacements finish
    // the result.
    if(entryString == null || entryString.equals(a.a("")))
    {
      entryString = "";
    }
    boolean inString = false;
    int posIndex = 0;
    for(int i = 0; i < entryString.length(); i++)
    {
      if(entryString.charAt(i) == '\'')
      {
        inString = !inString;
      }

      if(!inString && entryString.charAt(i) == '#')
      {
        posIndex = i + 1;
        String intString = "";
        while(posIndex < entryString.length() &&
            entryString.charAt(posIndex) != ' ' &&
            isNumeric(String.valueOf(entryString.charAt(posIndex))))
        {
          intString = intString + entryString.charAt(posIndex++);
        }
        if(intString.length() > 0)
        {
          entryString =
              entryString.substring(0, i) + (char) Integer.parseInt(intString) +
                  entryString.substring(posIndex, entryString.length());
        }
      }
    }
    String nString = new String(entryString);
    nString = nString.replaceAll(a.a(""), a.a(""));

    nString = nString.replaceAll(a.a(""), "");

    nString = nString.replaceAll(a.a(""), a.a(""));

    return nString;
  }


  public static StringBuffer getSBURL(String url)
  {
    // Reads the whole body and decodes each 10 KB chunk with the default charset. On failure, the
    // buffer is replaced by a constant plus the error message and the error is logged, so callers
    // get text in both cases.
    logger.info("", "", a.a("") + url);
    StringBuffer result = new StringBuffer();
    URL u;
    InputStream is = null;
    try
    {
      u = new URL(url);
      is = u.openStream(); // throws an IOException
      byte[] b = new byte[1024 * 10];
      int ch = -1;
      while((ch = is.read(b)) >= 0)
      {
        result.append(new String(b, 0, ch));
      }
      is.close();
    }
    catch(Exception e)
    {
      result = new StringBuffer();
      result.append(a.a("") + e.getMessage());
      logger.error("", "", e);
    }
    return result;
  }

  // Retorna o conteudo de um arquivo para bytes[]
  public static byte[] getBytesFromFile(String path) throws Exception
  {
    // Allocates an array of the file's length cast to int and reads until it is full or the stream
    // ends. Fewer bytes than the length throws WFRException. A length above Integer.MAX_VALUE
    // wraps in the cast.
    File file = new File(path);
    InputStream is = null;
    try
    {
      is = new FileInputStream(file);

      byte[] bytes = new byte[(int) file.length()];

      int offset = 0;
      int numRead = 0;
      while(offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
      {
        offset += numRead;
      }

      if(offset < bytes.length)
      {
        throw new WFRException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, file.getName());
      }
      return bytes;
    }
    finally
    {
      if(is != null)
        is.close();
    }
  }


  // Retorna a pasta de sistema do sistema operacional
  public static String systemFolder()
  {
    // On Windows, picks one of two folders under an environment variable depending on which
    // exists; on Linux, sets a fixed value. On other systems the cache stays null, so each call
    // repeats the check and returns null.
    if(SYSTEM_FOLDER == null)
    {

      if(isWindows())
      {
        if(exists(System.getenv(a.a("")) +
            a.a("")))
        {
          SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
        }
        else
        {
          SYSTEM_FOLDER = System.getenv(a.a("")) + a.a("");
        }

      }
      else
      {
        if(isLinux())
        {
          SYSTEM_FOLDER = "";
        }
      }
    }
    return SYSTEM_FOLDER;
  }

  public static String replaceCompositeValue(String entrada, String key, String value)
  {
    // Replaces the value that follows the first occurrence of the wrapped key, up to the next
    // closing marker, and keeps the text on both sides.
    String tmp = "".concat(key).concat("");
    int startIndex = entrada.indexOf(tmp) + tmp.length();
    int finalIndex = entrada.substring(startIndex).indexOf("");
    String saida = entrada.substring(0, startIndex).concat(value).concat(entrada.substring(startIndex + finalIndex));
    return saida;
  }


  /*
   * Retorna o valor da variável informada
   */
  public static String getIniString(String s, String var)
  {
    // Same approach as getEndString but returns group 1; var is inserted into the regex as is.
    String valSec =
        "";
    Matcher m =
        Pattern.compile(a.a("") + var +
            a.a("")).matcher(s);
    if(m.find())
    {
      valSec = m.group(1);
    }
    return valSec;
  }


  // Retorna o conteúdo do arquivo em Base64
  public static String getBase64File(String fileName) throws Exception
  {
    // Reads the whole file into memory first, then encodes it.
    return Base64Encoder.encode(Functions.getBytesFromFile(fileName));
  }

  public static void exec(String console)
  {
    WebrunShell.exec(console);
  }


  public static boolean isBoolean(Object obj)
  {
    // True only for a non-null Boolean; the length test never excludes one, since "true" and
    // "false" are not empty.
    if(obj != null && obj.toString().length() != 0 && (obj instanceof Boolean))
    {
      return true;
    }
    return false;
  }


  public static String handleUserErrorMessage(Exception e, Resources resources)
  {
    // Adds no form or application resources, so marked messages are not translated.
    return handleUserErrorMessage(e, resources, null, null);
  }

  public static void showException(Exception e, PrintWriter out, Resources resources, WFRForm form,
      ApplicationResources appResources)
  {
    // Pipe-marked handling runs only when the exception has a non-blank message; otherwise the
    // localized not-specified text is used. The output is the interaction script with the stack
    // trace.
    String message;

    if(e == null)
      return;


    String auxMessage = Functions.getExceptionMessage(e, resources);
    if(auxMessage != null && auxMessage.trim().length() > 0)
    {
      message = Functions.handleUserErrorMessage(e, resources, form, appResources);
    }
    else
    {
      message = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
    }

    out.println(Functions.getInteractionErrorMessage(message, e, resources));

  }

  // Retorna o hash armazenado para a regra
  public static String getRuleHash(String ruleFullPath, DBConnection connection) throws Exception
  {

    // Reads a string column from the first row of a parameterized query on the rule path; no row
    // gives an empty string.
    String saida = "";
    ResultSet rsScripFile = null;


    if((rsScripFile =
        connection.getResultSetParameterized(a.a(""),
            ruleFullPath)).next())
    {
      saida = rsScripFile.getString(a.a(""));
    }

    return saida;
  }

  public static boolean checkJSPAccess(HttpServletRequest request, Writer out) throws Exception
  {
    // Reuses the admin interface stored in the session, or creates it with the request's Resources
    // on first use and stores it under a constant. Creating it also sets the session timeout to
    // 3600 seconds, one hour. Any exception from these steps is logged and turns into false.
    boolean result = true;
    HTMLAdminInterface adminInterface = null;

    try
    {
      if((adminInterface = (HTMLAdminInterface) request.getSession().getAttribute(a.a("")))
          == null)
      {
        Resources resources = Resources.getInstance(request);
        adminInterface = new HTMLAdminInterface(resources);
        request.getSession().setAttribute(a.a(""), adminInterface);
        request.getSession().setMaxInactiveInterval(3600);
      }

      adminInterface.checkJSPAccess(out);
    }
    catch(Exception e)
    {
      result = false;
      logger.error("", "", e.getMessage(), e);
    }

    return result;
  }

  public static void copyFolderTo(File fileFrom, File folderTo, boolean genSubFolder)
  {
    // Copies without comparing: existing targets are overwritten.
    Functions.copyFolderTo(fileFrom, folderTo, genSubFolder, false);
  }

  /**
   * Creates a missing folder with mkdirs and returns the File whether or not creation worked.
   */
  public static File getDir(String dir)
  {
    File result = new File(dir);
    if(!result.exists())
    {
      result.mkdirs();
    }
    return result;
  }

  public static String getURL(String address, String user, long timeout, String dateUpdate,
      String etag) throws Exception
  {
    // Reads line by line and joins the lines without their terminators, decoding with the default
    // charset. The other arguments are passed on to getURLInputStream.
    StringBuffer result = new StringBuffer();
    DataInputStream in = null;
    BufferedReader brd = null;
    try
    {
      in = new DataInputStream(getURLInputStream(address, user, timeout, dateUpdate, etag));
      brd = new BufferedReader(new InputStreamReader(in));
      String line;
      while((line = brd.readLine()) != null)
      {
        result.append(line);
      }
    }

    finally
    {
      if(in != null)
        in.close();
      if(brd != null)
        brd.close();
    }

    return result.toString();
  }

  public static boolean extensionIS(File file, String extension)
  {
    // Null gives false; otherwise the name, not the full path, is matched.
    if(file == null)
      return false;
    return extensionIS(file.getName(), extension);
  }

  public static InputStream getURLInputStream(String urlString, String user, long timeout,
      String dateUpdate, String etag) throws Exception
  {
    // When a system property is set and the URL starts with none of four constants, two property
    // values are joined, Base64-encoded and sent as a request header. Input and output are both
    // enabled before reading. The caller owns the returned stream and must close it.
    InputStream is = null;
    URL url = new URL(urlString);
    URLConnection con = url.openConnection();
    String login = null;
    if(System.getProperty(a.a("")) != null)
    {
      if(!urlString.toLowerCase().startsWith(a.a("")) &&
          !urlString.toLowerCase().startsWith(a.a("")) &&
          !urlString.toLowerCase().startsWith(a.a("")) &&
          !urlString.toLowerCase().startsWith(a.a("")))
      {
        login = System.getProperty(a.a("")) +
            "" + System.getProperty(a.a(""));
        login = new com.thoughtworks.xstream.core.util.Base64Encoder().encode(login.getBytes());
        con.setRequestProperty(a.a(""),
            a.a("") + login);
      }
    }
    con.setDoInput(true);
    con.setDoOutput(true);
    con.setAllowUserInteraction(false);
    is = con.getInputStream();

    return is;
  }

  public static String stringToJava(String content)
  {
    // Keeps the full newline replacement (minimizeNewLine false).
    return stringToJava(content, false);
  }

  public static String adjustPath(String path)
  {
    // Turns both slash kinds into the platform separator, so "a\\b/c" becomes "a/b/c" on Unix-like
    // systems.
    return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
  }

  public static boolean isDouble(Object obj)
  {
    // True only for non-null Float or Double; BigDecimal counts as long in isLong, not here.
    if(obj != null && obj.toString().length() != 0 &&
        (obj instanceof java.lang.Float || obj instanceof java.lang.Double))
    {
      return true;
    }
    return false;
  }


  /**
   * Converte um bytes[] para String MD5
   * 
   * @param bytes
   * @return
   */
  public static String MD5AsString(byte[] bytes)
  {
    // Digests the bytes, widens each digest byte to 0..255 and appends its hex text through
    // fix2Zeros. Any exception, such as an unknown algorithm name, gives an empty string.
    try
    {
      MessageDigest md = MessageDigest.getInstance(a.a(""));
      md.update(bytes);
      int[] result = convertBytes(md.digest());

      String saida = "";
      for(int i = 0; i < result.length; i++)
      {
        saida += fix2Zeros(Integer.toHexString(result[i]));
      }

      return saida;
    }
    catch(Exception e)
    {}

    return "";
  }

  public static String documentToString(Document doc)
  {
    // The encoding set here only changes the XML declaration, since the output is a Java String;
    // documentToXMLFile then writes the text in the same charset.
    Format format = Format.getRawFormat();
    format.setEncoding(Settings.CHARSET);
    format.setIndent("  ");
    return new XMLOutputter(format).outputString(doc);
  }

  public static void showException(JspWriter out, Exception e, Resources resources, WFRForm form,
      ApplicationResources appResources)
  {

    // Writes constant wrapper lines around the interaction script; JspWriter IO errors are
    // swallowed.
    if(e == null)
      return;

    String message =
        Functions.handleUserErrorMessage(e, resources, form, appResources);

    try
    {
      out.println(a.a("") +
          JS.getPath(a.a("")) + a.a(""));
      out.println("");
      out.println(a.a(""));
      out.println(Functions.getInteractionErrorMessage(message, e, resources));
      out.println(a.a(""));
      out.println("");
    }
    catch(Exception de)
    {

    }

  }


  /**
   * Coloca a primeira letra em maiúscula e o restante em minúscula
   * 
   * @param text
   * @return
   */
  public static String firstToUpper(String text)
  {
    // Upper-cases the first char and lower-cases the rest, so "hELLO" gives "Hello"; text shorter
    // than 2 chars is upper-cased whole. Null throws.
    if(text.length() >= 2)
    {
      text = text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }
    else
    {
      text = text.toUpperCase();
    }
    return text;
  }

  public static String getPackage(String classVal)
  {
    // Drops the last part after splitting at a constant and rejoins the rest with a constant; a
    // value without the separator gives an empty string.
    String[] parts = classVal.split(a.a(""));
    String result = "";
    for(int i = 0; i < parts.length - 1; i++)
    {
      if(result.length() > 0)
        result += a.a("");
      result += parts[i];
    }
    return result;
  }

  // Retorna a URL da requisição atual com os parâmetros
  public static String getURLTotal(HttpServletRequest request) throws Exception
  {
    // Appends each parameter's first value, converted with fromISOtoBASE and URL-encoded in
    // Settings.CHARSET, with one constant before the first pair and another between pairs. Names
    // are not encoded.
    String url = request.getRequestURL().toString();

    Enumeration e = request.getParameterNames();
    StringBuffer params = new StringBuffer();
    while(e.hasMoreElements())
    {
      if(params.length() == 0)
      {
        params.append(a.a(""));
      }
      else
      {
        params.append(a.a(""));
      }
      String name = (String) e.nextElement();
      params.append(name).append("").append(URLEncoder.encode(Functions.fromISOtoBASE(request.getParameter(name)), Settings.CHARSET));
    }
    url += params.toString();

    return url;
  }

  public static String getURL(String requestUrl)
  {
    // Same read and error text as getSBURL, but the result is built by String concatenation, which
    // copies the whole text for each chunk.
    logger.info("", "", a.a("") + requestUrl);
    String result = "";
    URL url;
    InputStream is = null;
    try
    {
      url = new URL(requestUrl);
      is = url.openStream(); // throws an IOException
      byte[] b = new byte[1024 * 10];
      int ch = -1;
      while((ch = is.read(b)) >= 0)
      {
        result += new String(b, 0, ch);
      }
      is.close();
    }
    catch(Exception e)
    {
      result = a.a("") + e.getMessage();
      logger.error("", "", e);
    }
    return result;
  }

  public static String stringToHTMLDebug(String content)
  {
    // Like stringToHTMLString, but '\r' is also replaced by a constant instead of being copied
    // raw.
    StringBuffer result = new StringBuffer();
    if(content != null)
    {
      char ch;
      for(int i = 0, length = content.length(); i < length; i++)
      {
        ch = content.charAt(i);
        if(ch == ' ')
        {
          result.append(' ');
        }
        else if(ch == '\"')
        {
          result.append(a.a(""));
        }
        else if(ch == '&')
        {
          result.append(a.a(""));
        }
        else if(ch == '<')
        {
          result.append(a.a(""));
        }
        else if(ch == '>')
        {
          result.append(a.a(""));
        }
        else if(ch == '\n')
        {
          result.append(a.a(""));
        }
        else if(ch == '\r')
        {
          result.append(a.a(""));
        }
        else
        {
          int escape = 0xffff & ch;
          if(escape < 160)
          {
            result.append(ch);
          }
          else
          {
            result.append(a.a(""));
            result.append(new Integer(escape).toString());
            result.append(';');
          }
        }
      }
    }
    return result.toString();
  }

  // Retorna o conteudo descompactado
  public static String uncompressing(byte[] entry) throws IOException
  {
    // Inflates the whole array into memory and decodes it with the default charset; data that is
    // not GZIP throws IOException from the constructor. Closing a ByteArrayOutputStream has no
    // effect, so toByteArray still works after finally.
    GZIPInputStream gzipIn = null;
    ByteArrayOutputStream baos = null;
    try
    {
      gzipIn = new GZIPInputStream(new ByteArrayInputStream(entry));

      baos = new ByteArrayOutputStream();

      byte[] b = new byte[1024];
      int rc;
      while((rc = gzipIn.read(b)) > 0)
      {
        baos.write(b, 0, rc);
      }
    }
    finally
    {
      if(gzipIn != null)
        gzipIn.close();
      if(baos != null)
        baos.close();

    }
    if(baos == null)
      return null;
    return new String(baos.toByteArray());
  }

  /**
   * Método para salvar os parametros no statement dependendo do seu tipo.
   * 
   * @param ps
   *          o objeto preparedStatement para receber os parametros.
   * @param params
   *          lista ordenada de parametros.
   * @param sb
   *          StringBuffer para ser impresso no log.
   * @throws SQLException
   */
  public static void setParams(PreparedStatement ps, List<?> params, StringBuffer sb) throws SQLException
  {
    // Binds params in order at 1-based indexes through setParam. When sb is given, one log line
    // per parameter is added with its index and value, or a null marker.
    for(int i = 0; i < params.size(); i++)
    {
      setParam(ps, i + 1, params.get(i));
      if(sb != null)
      {
        if(params.get(i) == null)
        {
          sb.append(i + 1 + a.a(""));
        }
        else
        {
          sb.append(i + 1 + a.a("") + params.get(i).toString() + "\n");
        }
      }
    }
  }

  /**
   * Faz um forward para um recurso estático.
   * 
   * @param request
   * @param response
   * @param file
   * @throws Exception
   */
  public static void forwardResource(HttpServletRequest request, HttpServletResponse response, File file) throws Exception
  {
    // Decodes the request URL and takes the lower-cased name after its last separator for the
    // content type. The file under WFRConfig.dir() at that URL path, minus the context path,
    // supplies the last-modified and hash headers. Two fixed headers follow, then the given file
    // is streamed out. Headers are added before the body, since they cannot change once the
    // response is committed. Locale.US keeps day and month names in English. Streaming IO errors
    // are logged, not thrown.
    SimpleDateFormat format = new SimpleDateFormat(a.a(""), Locale.US);
    URL url = new URL(java.net.URLDecoder.decode(request.getRequestURL().toString(), a.a("")));
    String fileName = url.getFile().toLowerCase().substring(url.getFile().toLowerCase().lastIndexOf(a.a("")) + 1);
    // Verifica o arquivo original
    File origFile = new File(WFRConfig.dir() + url.getFile().replaceFirst(request.getContextPath(), ""));
    response.addHeader(a.a(""), Functions.getContentType(fileName));
    response.addHeader(a.a(""), format.format(new Date(origFile.lastModified())));
    response.addHeader(a.a(""), String.valueOf(Math.abs(origFile.hashCode())));
    response.addHeader(a.a(""), a.a(""));
    response.addHeader(a.a(""), a.a(""));
    InputStream in = null;
    int read = 0;
    byte[] buffer = new byte[1024];
    try
    {
      in = new FileInputStream(file);

      // pega o out stream
      OutputStream out = response.getOutputStream();

      while((read = in.read(buffer)) >= 0)
      {
        out.write(buffer, 0, read);
      }
      out.flush();
    }
    catch(IOException e)
    {
      logger.error("", "", e);
    }
    finally
    {
      if(in != null)
        in.close();
    }
  }

  /**
   * Configura o contexto SSL padrão das conexões HTTPS.
   */
  public static void acceptSSL()
  {
    // Use the platform's default trust managers to validate certificate chains
    try
    {
      // Called from the static initializer, and each later call replaces the default HTTPS factory
      // again. Any failure is ignored and the previous factory stays in place.
      SSLContext sc = SSLContext.getInstance(a.a(""));
      sc.init(null, null, new java.security.SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
    catch(Exception e)
    {}
  }

  public static List<String> stringToList(String text, String separator)
  {
    // Keeps tokens in their original case.
    return stringToList(text, separator, false);
  }

  public static Date toDate(String dateString)
  {
    return toDate(dateString, "");
  }

  public static String translate(String key, WFRForm form, ApplicationResources applicationResources,
      Object... parameters)
  {

    // The form's base language property becomes lang; with no form, lang is null and
    // applicationResources decides.
    if(form == null)
    {
      return Functions.translate(key, (String) null, applicationResources, parameters);
    }
    else
    {
      return Functions.translate(key, form.getProperty(ComponentProperty.IDIOMA_BASE), applicationResources, parameters);
    }
  }

  public static Locale getLocale(String localeName)
  {
    // Splits at a constant into language, country and variant, ignoring parts after the third. A
    // null or blank name gives Resources.DEFAULT_LOCALE.
    Locale locale = null;
    if(localeName != null && localeName.trim().length() > 0)
    {
      String[] parts = null;
      if((parts = localeName.split(a.a(""))).length == 1)
      {
        locale = new Locale(parts[0], "", "");
      }
      else if(parts.length == 2)
      {
        locale = new Locale(parts[0], parts[1], "");
      }
      else
      {
        locale = new Locale(parts[0], parts[1], parts[2]);
      }
    }
    else
    {
      locale = Resources.DEFAULT_LOCALE;
    }
    return locale;
  }

  /**
   * lê um XML em forma de arquivo também com possibilidade de ignorar o
   * validador .xsd.
   * 
   * @param xmlPath
   *          O caminho de um arquivo de XML
   * @param rulesXsd
   *          arquivo de validação.
   * @param validate
   *          false se não valida.
   * @return DOM object or null
   * @throws Exception
   */
  public static Document parseXML(String xmlPath, String rulesXsd, boolean validate) throws Exception
  {

    // Same steps as parseXMLString, but reads through a FileReader, which decodes with the default
    // charset; setEncoding does not change that. A null path returns null.
    SAXBuilder jdom = null;
    InputSource input = null;
    Reader reader = null;

    try
    {
      if(xmlPath == null)
        return null;
      reader = new FileReader(xmlPath);
      input = new InputSource();
      input.setCharacterStream(reader);
      input.setEncoding(Settings.CHARSET);
      jdom = new SAXBuilder(validate);
      // não resolve entidades externas
      jdom.setFeature("http://xml.org/sax/features/external-general-entities", false);
      jdom.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      jdom.setProperty(a.a(""),
          a.a(""));
      File xsd;
      if(rulesXsd != null && (xsd = new File(rulesXsd)).exists())
      {
        jdom.setProperty(a.a(""), xsd);
      }
      return jdom.build(input);
    }
    finally
    {
      if(reader != null)
        reader.close();
    }
  }


  /**
   * Verifica se é GZip.
   * 
   * @param compressedBytes
   * @return
   */
  public static boolean isGZipCompressed(byte[] compressedBytes)
  {
    // Checks the first two bytes against two hex constants through byteToHexString; null arrays
    // and arrays of 10 bytes or fewer give false before any index is read.
    return compressedBytes != null && compressedBytes.length > 10 &&
        Functions.byteToHexString(compressedBytes[0]).equals(a.a("")) &&
        Functions.byteToHexString(compressedBytes[1]).equals(a.a(""));
  }

  /**
   * Uses the mixed-case mode.
   */
  public static String reduceVariable(String text)
  {
    return reduceVariable(text, false);
  }

}
