/*
 * Builds Axis client stubs for a WSDL URL and calls its operations by reflection, returning
 * results as Variant values. getStub parses the WSDL, picks a service entry from its symbol table,
 * derives a package name from it plus the URL's hash, and, if no matching class file exists under
 * baseDir, generates Java sources with the Axis Emitter and compiles them. It then loads and
 * instantiates the locator class, optionally sets the port's endpoint address, and caches the
 * locator per URL and port. callService finds the stub method by name, checks the argument count,
 * converts each Variant to the parameter type and invokes it.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.axis.client.Stub;
import org.apache.axis.wsdl.gen.NoopFactory;
import org.apache.axis.wsdl.symbolTable.ServiceEntry;
import org.apache.axis.wsdl.symbolTable.SymTabEntry;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.axis.wsdl.toJava.Namespaces;
import org.apache.axis.wsdl.toJava.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;

/**
 * Importer classe for the Web Services.
 */
public class WebServiceImporter
{
  /**
   * Root folder from Functions.classFolder(); generated sources go here and existing classes are
   * looked up beneath it.
   */
  private String baseDir;
  /**
   * Locator instances keyed by serviceURL+portName; a null portName concatenates as the text
   * "null", so the three-argument callService shares one entry per URL.
   */
  private Map<String,Object> locators = new HashMap<String,Object>();
  private Stub getStub(String serviceURL, String portName) throws Exception
  {
    String serviceName = null;
    Object locator = locators.get(serviceURL+portName);
    if(locator == null)
    {
      Document doc = Functions.getDocument(serviceURL);
      String portLocation = findPortLocation(doc, portName);
      // The symbol table uses the base type mapping of a NoopFactory; populate then fills it from
      // the already parsed document, so the WSDL is fetched only once.
      SymbolTable symbolTable = new SymbolTable(new NoopFactory().getBaseTypeMapping(), false, false, false);
      symbolTable.populate(serviceURL, doc);
      Collection<Vector> entries = symbolTable.getHashMap().values();
      Namespaces namespaces = new Namespaces(baseDir);

      // the service entry with the shortest non-empty package name is used
      String shortestPackageName = null;
      Iterator<Vector> entryIter = entries.iterator();
      while (entryIter.hasNext())
      {
        Vector v = entryIter.next();
        Iterator<SymTabEntry> symbolIt = v.iterator();
        while (symbolIt.hasNext())
        {
          SymTabEntry entry = symbolIt.next();
          String namespace = entry.getQName().getNamespaceURI();
          String ns = Utils.makePackageName(namespace);
          String nsShort = entry.getQName().getLocalPart();
          // When an entry's local name equals the package made from its namespace, and that
          // package is the one registered for the namespace, the string from a.a is appended and
          // re-registered, so package and entry name differ.
          if(nsShort.equals(ns))
          {
            if (ns.equals(namespaces.getCreate(namespace)))
            {
              ns = ns + a.a("");
              namespaces.put(namespace, ns);
            }
          }
          // Only non-empty ServiceEntry packages are kept, and the strict less-than keeps the
          // first of equal lengths; HashMap order decides which one is first.
          if(shortestPackageName == null||ns.length() < shortestPackageName.length())
          {
            boolean isService = entry instanceof ServiceEntry;
            if (ns.length()>0 && isService)
            {
              shortestPackageName = ns;
              serviceName = nsShort;
            }
          }
        }
      }
      // The hash suffix keeps different URLs in separate packages: a package "ws.demo" and a hash
      // of -4711 give "ws.demo4711"; with no service entry the prefix becomes the text "null".
      String packageName = shortestPackageName+String.valueOf(Math.abs(serviceURL.hashCode()));

      packageName = packageName.replace(':', '.');
      // Dots become directory separators, so "ws.demo4711" maps to baseDir/ws/demo4711.
      String dirPath = baseDir+File.separatorChar+packageName.replace('.', File.separatorChar);
      String locatorClassName = null;
      // A file already matching LocatorClassFilter means generation and compilation ran before, so
      // both are skipped.
      if((locatorClassName = getClassName(dirPath,serviceName)) == null)
      {
        Emitter emit = new Emitter();
        emit.setVerbose(true);
        emit.setOutputDir(baseDir);
        emit.setPackageName(packageName);
        emit.run(serviceURL, doc);
        // After generation the source is found with LocatorFilter; no match means the Emitter
        // produced no locator for this service name.
        locatorClassName = getName(dirPath, serviceName);
        if(locatorClassName == null)
        {
          throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_FAILED);
        }
        locatorClassName = locatorClassName.replace(a.a(""),"");
        String[] fileNames = getJavaFiles(dirPath+a.a(""));
        // Compiles every file getJavaFiles returns from the generated directory.
        Functions.compileFile(fileNames, locatorClassName+a.a(""), null);
      }else
      {
        locatorClassName = locatorClassName.replace(a.a(""),"");
      }
      String locatorFullName = packageName+a.a("")+locatorClassName+a.a("");
      Class locatorClass = WebrunClassLoader.forName(locatorFullName);
      // newInstance needs a public no-argument constructor on the generated locator.
      locator = locatorClass.newInstance();

      // Only when the WSDL declared an address for this port is the two-String method called with
      // port name and address.
      if(portLocation != null)
      {
        Method serviceLocator = locator.getClass().getMethod(a.a(""), new Class[]{String.class, String.class});
        serviceLocator.invoke(locator, new Object[]{portName,portLocation});
      }
      // Caching happens only after every step succeeded, so a failed import is retried on the next
      // call.
      locators.put(serviceURL+portName, locator);
    }
    Method getPortMethod = null;
    // The getter is matched case-insensitively with zero parameters, first by the raw port name,
    // then by Functions.reduceVariable of it.
    getPortMethod = findMethod(locator, a.a("")+portName, false, 0);
    if(getPortMethod == null)
    {
      getPortMethod = findMethod(locator, a.a("")+Functions.reduceVariable(portName), false, 0);
    }
    Stub stub = (Stub)getPortMethod.invoke(locator);
    return stub;
  }

  public static void main(String args[]) throws Exception
  {
    System.out.println(a.a(""));
    Functions.setProxyServer(a.a(""), a.a(""), a.a(""), a.a(""));
    WebServiceImporter wsi = new WebServiceImporter();
    // Calls the three-argument callService, so the port name passed to getStub is null.
    Variant[] optArgs = {new Variant(a.a("")), new Variant(Integer.valueOf(1)), new Variant(Boolean.valueOf(false))};
    Variant[] argArgs = {new Variant(a.a("")), new Variant(a.a("")),
                                               new Variant(""),
                                               new Variant(a.a("")),
                                               new Variant(new String[]{a.a("")})};
    Variant rez = wsi.callService(a.a(""),
                                  a.a(""),
                                  a.a(""),
                                  new Variant(a.a("")));
    System.out.println(rez);
  }

  /**
   * Returns the first file name (listFiles order) accepted by LocatorFilter, or null when the
   * directory is missing or nothing matches.
   */
  private String getName(String dirPath, String serviceName)
  {
    File dirFile = new File(dirPath);
    String fileName = null;
    if (dirFile.exists())
    {
      File[]files = dirFile.listFiles(new LocatorFilter(serviceName));
      if(files.length>0)
      {
          fileName = files[0].getName();
      }
    }
    return fileName;
  }
  /**
   * Returns absolute paths of files whose names end in the a.a string, an empty array when none
   * match, and null when the directory does not exist.
   */
  private String[] getJavaFiles(String dirPath)
  {
    File dirFile = new File(dirPath);
    String[] fileList = null;
    if (dirFile.exists())
    {
      File[] files = dirFile.listFiles();
      Vector<String> v = new Vector<String>();
      for(File f : files)
      {
        if(f.getName().endsWith(a.a("")))
        {
          v.add(f.getAbsolutePath());
        }
      }
      fileList = new String[v.size()];
      v.toArray(fileList);
    }
    return fileList;
  }
  /**
   * Same lookup as getName, but with LocatorClassFilter.
   */
  private String getClassName(String dirPath, String serviceName)
  {
    File dirFile = new File(dirPath);
    String fileName = null;
    if (dirFile.exists())
    {
      File[]files = dirFile.listFiles(new LocatorClassFilter(serviceName));
      if(files.length>0)
      {
          fileName = files[0].getName();
      }
    }
    return fileName;
  }

  public class LocatorFilter implements FilenameFilter
  {
    private String serviceName;

    /**
     * A null service name becomes empty, so the filter then matches on the suffix alone.
     */
    public LocatorFilter(String serviceName)
    {
      if (serviceName == null)
      {
        this.serviceName = "";
      }else
      this
          .serviceName = serviceName.toLowerCase();
    }

    public boolean accept(File file, String name)
    {
      boolean result;
      // The match is case-insensitive because both the stored name and the file name are
      // lower-cased.
      if ( (name != null) && name.toLowerCase().endsWith(serviceName+a.a("")))
      {
        result = true;
      }
      else
      {
        result = false;
      }
      return result;
    }
  }

  public class LocatorClassFilter implements FilenameFilter
  {
    private String serviceName;

    public LocatorClassFilter(String serviceName)
    {
      if (serviceName == null)
      {
        this.serviceName = "";
      }else
      this
          .serviceName = serviceName.toLowerCase();
    }

    public boolean accept(File file, String name)
    {
      boolean result;
      if ( (name != null) && name.toLowerCase().endsWith(serviceName+a.a("")))
      {
        result = true;
      }
      else
      {
        result = false;
      }
      return result;
    }
  }

  /**
   * Passes a null port name, so no endpoint address is looked up for any port.
   */
  public Variant callService(String serviceURL, String methodName, Variant ...args) throws Exception
  {
    return callService(serviceURL, null, methodName, args);
  }

  private String findPortLocation(Document d, String portName) throws Exception
  {
    String result = null;
    // getElementsByTagName searches all descendants; when no such element exists there is no
    // address and null is returned.
    if(d.getDocumentElement().getElementsByTagName(a.a("")).getLength() == 0)
    {
      return result;
    }
    NodeList nl = d.getDocumentElement().getElementsByTagName(a.a("")).item(0).getChildNodes();
    for(int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if(n.getNodeName().equals(a.a("")))
      {
        // Only the first element's direct children are scanned; the first child whose named
        // attribute equals portName ends the search, even if none of its children carries the
        // address attribute.
        if(portName.equals(n.getAttributes().getNamedItem(a.a("")).getNodeValue()))
        {
          NodeList children = n.getChildNodes();
          for(int j = 0; j < children.getLength(); j++)
          {
            Node n1 = children.item(j);
            if(n1.getNodeName().equalsIgnoreCase(a.a("")))
            {
              if(n1.getAttributes().getNamedItem(a.a("")) != null)
              {
                result = n1.getAttributes().getNamedItem(a.a("")).getNodeValue();
                break;
              }
            }
          }
          break;
        }
      }
    }
    return result;
  }

  public Variant callService(String serviceURL, String portName, String methodName, Variant ...args) throws Exception
  {
    Stub stub = getStub(serviceURL, portName);
    Method callingMethod = null;
    // A parameter count of -1 accepts any arity, so the first case-insensitive name match in
    // getMethods order is taken and the count is checked only afterwards.
    if((callingMethod = findMethod(stub, methodName, false, -1)) == null)
    {
      throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_FAILED,methodName);
    }
    if(args.length != callingMethod.getParameterTypes().length)
    {
      throw new WFRException(ExceptionMessage.ERROR_WEB_SERVICE_METHOD_WRONG_PARAMS_QUANTITY,callingMethod.getParameterTypes().length);
    }
    Object[] args2 = new Object[args.length];
    for(int i = 0; i < args.length; i++)
    {
      // Each Variant is converted to the declared type of the parameter at the same position.
      args2[i] = args[i].toObject(callingMethod.getParameterTypes()[i]);
    }
    Variant rez = null;
    rez = new Variant(callingMethod.invoke(stub, args2));
    // rez was just created with new, so this test always passes.
    if(rez!=null)
    {
      if(rez.toString().startsWith(a.a(""))&&rez.toString().endsWith(a.a("")))
      {
        // Drops the first 10 and last 3 characters; a 25-character result yields the characters at
        // indices 10 to 21.
        throw new Exception(rez.toString().substring(10,rez.toString().length()-3));
      }
    }
    return rez;
  }

  public WebServiceImporter() throws Exception
  {
    baseDir = Functions.classFolder();
  }
  /**
   * With caseSensitive false names match ignoring case and continue skips the exact-match branch;
   * paramCaount -1 matches any parameter count and the first match wins.
   */
  private Method findMethod(Object locator, String portName, boolean caseSensitive, int paramCaount) throws Exception
  {
    Method result = null;
    Method[] methods = locator.getClass().getMethods();
    for(Method m : methods)
    {
      if(!caseSensitive)
      {
        if(m.getName().equalsIgnoreCase(portName))
        {
          if((m.getParameterTypes().length == paramCaount) || (paramCaount == -1))
          {
            result = m;
            break;
          }
        }
        continue;
      }
      if(m.getName().equals(portName))
      {
        if((m.getParameterTypes().length == paramCaount) || (paramCaount == -1))
        {
          result = m;
          break;
        }
      }
    }
    return result;
  }
}
