/*
 * Finds packaged files in two auto-deploy subdirectories and installs their forms and rules into
 * the owning system. Each directory is created if missing and listed through one shared name
 * filter. Each matching file is gunzipped into a temporary file in the same directory, which is
 * passed to the system to build forms and then rules. The temporary file is then deleted. process
 * runs the internal pass first, which passes false to the system calls, and then the external
 * pass, which passes true.
 */
package wfr.com;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.util.Compression;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class AutoDeploy
{
  /**
   * Owning system that receives each extracted file; set once by the constructor.
   */
  private WFRSystem system;
  
  private void processInternal(FRZFilter filter)
    throws Exception
  {
    File autoDeployDir = new File(WFRConfig.autodeployDir(), a.a(""));
    // Creating the directory first gives listFiles a place to look; listFiles still returns null
    // if the path is not a readable directory, which the next check covers.
    autoDeployDir.mkdirs();
    

    File[] filesToProcess = autoDeployDir.listFiles(filter);
    if (filesToProcess != null) {
      for (File f : filesToProcess)
      {
        File tmpFileZip = null;
        try {
          // The prefix drops the last extension, so a file named app.gz gives app; a name with no
          // dot would make substring throw.
          tmpFileZip = Functions.generateTempFile(f.getName().substring(0, f.getName().lastIndexOf('.')), a.a(""), autoDeployDir);
          
          Compression.gzipExtract(f, tmpFileZip);
          
          // Forms are built before rules from the same extracted file; an exception here stops the
          // remaining files, but the finally still deletes this temporary file.
          system.createXMLForms(tmpFileZip, false);
          system.createXMLRules(tmpFileZip, false);
        } finally {
          if (tmpFileZip != null) {
            tmpFileZip.delete();
          }
        }
      }
    }
  }
  
  public void process() throws Exception {
    FRZFilter filter = new FRZFilter();
    processInternal(filter);
    processExternal(filter);
  }
  
  public AutoDeploy(WFRSystem system) {
    this.system = system;
  }
  
  private class FRZFilter implements FilenameFilter
  {
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, so the extension matches in any letter case.
     */
    private final Pattern frzExtension = Pattern.compile(a.a(""), 2);
    
    public boolean accept(File dir, String name) { Matcher m = frzExtension.matcher(name);
      // find matches anywhere in the name unless the pattern itself is anchored.
      return m.find();
    }
  }
  



  private void processExternal(FRZFilter filter)
    throws Exception
  {
    File autoDeployDir = new File(WFRConfig.autodeployDir(), a.a(""));
    autoDeployDir.mkdirs();
    

    File[] filesToProcess = autoDeployDir.listFiles(filter);
    if (filesToProcess != null) {
      for (File f : filesToProcess)
      {
        File tmpFileZip = null;
        try {
          tmpFileZip = Functions.generateTempFile(f.getName().substring(0, f.getName().lastIndexOf('.')), a.a(""), autoDeployDir);
          
          Compression.gzipExtract(f, tmpFileZip);
          
          // Same steps as the internal pass, but this pass passes true to both calls.
          system.createXMLForms(tmpFileZip, true);
          system.createXMLRules(tmpFileZip, true);
        } finally {
          if (tmpFileZip != null) {
            tmpFileZip.delete();
          }
        }
      }
    }
  }
}
