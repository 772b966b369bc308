/*
 * Compiles rule classes and loads them so that a rule can be recompiled and reloaded while the
 * program runs. Each rule name gets its own LocalClassLoader tagged with a hash. When loadClass is
 * asked for a different hash, a new loader replaces the old one, because a class loader cannot
 * define the same class name twice. In the default path, compile renames the produced class files
 * to carry the hash, and findClass reads the file for its own hash. loadClass and compile both
 * synchronize on this object, so compiling and loader replacement do not interleave.
 */
package wfr.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;
import wfr.util.WebrunCompiler;

/**
 * CLASSE RESPONSÁVEL PELO CARREGAMENTO DAS CLASSES DE REGRA
 */
public class RulesClassLoader
{
	private HashMap<String,LocalClassLoader> classes = new HashMap<String, RulesClassLoader.LocalClassLoader>();

	public Class<?> loadClass(String ruleName) throws ClassNotFoundException{
  	
  	String classFileName = ruleName.replace('.', File.separatorChar);
  	File classFile = new File(Functions.classFolder() + File.separatorChar + classFileName + a.a(""));
  	// The hash comes from the absolute value of File.hashCode, which depends on the path and not
  	// on the file contents. This overload therefore asks for the same hash for the same rule each
  	// time.
  	return loadClass(ruleName, String.valueOf(Math.abs(classFile.hashCode())));
  	
  }
  
   public synchronized Class<?> loadClass(String ruleName, String hash) throws ClassNotFoundException
   {
	   LocalClassLoader loader = classes.get(ruleName);
	   // Example: a loader made for hash 123 is reused while callers pass 123. Passing 456 creates
	   // a fresh loader, whose findClass loads the class again for 456.
	   if(loader == null || !loader.getHash().equals(hash)){
	  	 loader = new LocalClassLoader(this, ruleName, hash);
	  	 classes.put(ruleName,loader);
	   }
	   // ClassLoader.loadClass asks the parent loader first, so findClass runs only when the
	   // parent cannot find the rule class.
	   return loader.loadClass(ruleName);
   }
   
   public boolean classFileExists(String ruleName, String hash){
     try
     {
       return WebrunClassLoader.classFileExists(ruleName, hash);
     }
     catch(Exception e)
     {
       return false;
     }
   }
  
   public void compile(String ruleName, String classPath) throws Exception{
  	File rule = new File(ruleName);
  	compile(ruleName,classPath, String.valueOf(Math.abs(rule.hashCode())));
   }
   
   public void compile(File ruleFile, String classPath, String hash) throws Exception{
    compile(ruleFile.getAbsolutePath(),classPath, hash);
   }
   
   public void compile(File ruleFile, String classPath) throws Exception{
  	 compile(ruleFile.getAbsolutePath(),classPath, String.valueOf(Math.abs(ruleFile.hashCode())));
   }
   
   public synchronized void compile(String ruleName, String classPath, String hash) throws Exception{
  	
		File srcFile = new File(ruleName);
		if(!srcFile.exists()) throw new WFRException(ExceptionMessage.ERROR_INEXSISTANT_FILE, ruleName);
		if(WebrunCompiler.hasUserDefinedCompiler()){
      WebrunCompiler.compileFile(new String[]{ruleName}, classPath, Functions.classFolder(), hash);
		} else {
  		String classFileName = Functions.classFolder() + ruleName.replace(Functions.rulesSourceFolder(), "").replace(a.a(""), a.a(""));
  		File classFile = new File(classFileName);
  		
  		File classFolder = classFile.getParentFile();
  
  		// Existing versions of the class are deleted before compiling. The freshly compiled files
  		// are then renamed by appending a suffix and the hash, so the renamed files belong to this
  		// hash.
  		File[] existingVersions = classFolder.listFiles(new FileRuleClassLoader(classFile.getName()));
  		if(existingVersions != null)
  			for(File file : existingVersions){
    			file.delete();
  		}
  		Functions.compileFile(ruleName, classPath);
  		
  	  existingVersions = classFolder.listFiles(new FileRuleClassLoader(classFile.getName()));
  		if(existingVersions != null)
  			for(File file : existingVersions){
  			File newFile = new File(classFolder,file.getName() + a.a("") + hash);
  			file.renameTo(newFile);
  		}
		
		}
   }
  
  private class LocalClassLoader extends ClassLoader{
  	private String hash = "";
  	private RulesClassLoader parentRulesClassLoader; 
  	private String realName = "";
  	
  	public String getRealName()
    {
      return realName;
    }

    @Override
    protected Class<?> findClass(String ruleName) throws ClassNotFoundException
   	{
   		try
		    {
          if(WebrunClassLoader.hasUserDefinedClassLoader()){
            return WebrunClassLoader.forName(ruleName, hash);
          } else {
    		    String classFileName = ruleName.replace('.', File.separatorChar);
    		    File classFile = new File(Functions.classFolder() + File.separatorChar + classFileName + a.a("") + hash);
    		    if (classFile.exists()) 
    		    {
    	        FileInputStream is;
    	        byte[] classData = new byte[(is = new FileInputStream(classFile)).available()];
    	        is.read(classData);
    	        is.close();
    	        return defineClass(ruleName, classData, 0, classData.length);
    		    }
    		    // When there is no class file for this hash, the class is looked up through
    		    // Class.forName. Any failure is wrapped in a ClassNotFoundException that keeps the
    		    // original cause.
    		    return Class.forName(ruleName);
          }
		    }
		    catch(Exception e)
		    {
		    	throw new ClassNotFoundException(e.getMessage(),e);
		    }
	   }

		public  String getHash()
		{
			return hash;
		}

		public RulesClassLoader getParentRulesClassLoader()
		{
			return parentRulesClassLoader;
		}

		public LocalClassLoader(RulesClassLoader parent, String ruleName, String hash)
		{
			super(RulesClassLoader.class.getClassLoader());
			this.hash = hash;
			realName = ruleName;
			parentRulesClassLoader = parent;
		}

  }
  
  private class FileRuleClassLoader implements FilenameFilter{
  
  	private String name;
  	private static final String REGEXP_DEFAULT_PART = ""; 
  	FileRuleClassLoader(String name){
  			this.name = name;
  	}
  	
		@Override
		public boolean accept(File dir, String fileName)
		{
			// The pattern is rebuilt from the target file name on each call. A file is accepted
			// only when its name matches that pattern and also passes the second indexOf test.
			String fileLeftRegex = name.replace(a.a(""), "").replace(a.a(""), "");
			String test = a.a("") + fileLeftRegex + "" + "";
			return (fileName.matches(test) && fileName.indexOf("") == -1);
		}
  	
  }

}
