/*
 * Keeps a static registry of system definition files from the systems directory, keyed by code,
 * and lazily builds a WFR for a code on first request. Public entry points first make sure the
 * scheduler and hot-deploy timer exist, then build the shared file map and sorted list once under
 * sync2. A repeating timer task calls hotDeploy, which fingerprints the directory and, when the
 * fingerprint changes, adds new files, replaces files whose MD5 changed and removes files that
 * vanished. Component dependences are read once at class load into a map of expanded lists.
 */
package wfr.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

// System Loader

public class WFRLoader {

private static WFRScheduler scheduler;
private static List<WFREFile> systemsList;
private static Object sync1, sync2;
/**
 * Counter appended to a key when the alternate key for a repeated code is already taken; reset by
 * reloadAll.
 */
private static int collisions;
/**
 * Built WFR instances by code, filled lazily by createSystem; may also hold alternate keys, since
 * createSystem accepts any key in wfre.
 */
private static Map<String,WFR> loadedSystems;
private static Logger logger;
private static Timer hotDeployTimer;

/**
 * Every known key mapped to its file, including the alternate key of the first file for a code;
 * null means the next entry point rescans the directory.
 */
private static Map<String,WFREFile> wfre;
/**
 * Each component key maps to its dependences, ending with the key itself.
 */
private static final Map<String, List<String>> componentDependences;
/**
 * Starts at 0, so the first hotDeploy run whose fingerprint hashes to anything else compares every
 * file.
 */
private static long lastHash;

static {
 logger = Logger.getLogger(WFRLoader.class);	
 hotDeployTimer = new Timer();
 lastHash = 0;
 sync1 = new Object();
 sync2 = new Object();
 wfre = null;
 systemsList = null;
 loadedSystems = null;
 scheduler = null;
 collisions = 0;
 componentDependences = new HashMap();
 // Any failure is only logged and skips the remaining steps, so a scheduler failure leaves
 // componentDependences empty.
 try{
   loadedSystems = new HashMap();
   createScheduler();
   WFRRuleJSSystemManager.processI18NJs();
   defineComponentDependences();
 }catch(Exception e){
	 logger.info("","",a.a("")+e.getMessage());
 }
}

/**
 * Returns null instead of throwing when the file cannot be read as a definition.
 */
public static WFREFile createWFREFile(File wfreFile) {
	WFREFile result = null;
	try{
		result = new WFREFile(wfreFile);
	}catch(Exception ex) {
	}
	return result;
}

public static WFRSystem getSystem(String code) {

	WFRSystem result = null;

	// Only reads what is already built; unlike getWFR it never loads a system.
	if(loadedSystems != null && loadedSystems.containsKey(code)) {
		result = loadedSystems.get(code).getSystem();
	}

	return result;
}

public static List<WFREFile> systemsList() throws Exception{
	configureDebugMode();
	if(scheduler == null){
	  createScheduler();
	}

	if(wfre==null) {
		createWFREList();
	}

	return systemsList;
}

/**
 * Merges lists in input order, keeping first occurrences; with A→[A] and B→[A,B], input [B,A]
 * gives [A,B]. Every name must be defined, because its list is iterated directly.
 */
public static List<String> getComponentDependences(List<String> components){
	List<String> result = new ArrayList();
	for(String myc: components){			
		List<String> compDeps = componentDependences.get(myc);
		for(String dc: compDeps){
			if(!result.contains(dc)){
				result.add(dc);
			}
		}
	}

	return result;
}

/**
 * Clears state so the next entry point rescans the directory; loaded systems are not closed here,
 * and scheduler and lastHash stay.
 */
public synchronized static String reloadAll() {
	loadedSystems.clear();
	wfre = null;
	systemsList = null;
	collisions = 0;
	return "";
}

/**
 * Adds one file to the shared map and list without building its system.
 */
public static void addWFRE(File wfreFile) throws Exception{
	configureDebugMode();

	if(scheduler == null){
	  createScheduler();
	}

	if(wfre==null){
	  createWFREList();
	}
	addWFRE(wfreFile,wfre,systemsList,false);
}

private static void defineComponentDependences() throws Exception{
  // Definitions are processed in document order, so a referenced component must appear earlier in
  // the file.
  Element root = Functions.parseXML(WFRConfig.dir()+a.a(""),null,false).getRootElement();
  List<Element> children = root.getChildren(a.a(""));
  for(Element child: children){
	defineComponentDependences(child);
  }
}

/**
 * Synchronized with a recheck so two threads cannot build and store separate instances for one
 * code.
 */
private static synchronized WFR createSystem(String systemID) throws Exception {
	WFR result = loadedSystems.get(systemID);
	if(result == null){		
		configureDebugMode();
		if(!wfre.containsKey(systemID)) {
			throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND);
		}
		result = new WFR(wfre.get(systemID));
		loadedSystems.put(systemID, result);
	}

	return result;
}

private static void configureDebugMode() {
  // An empty setting leaves Logger.debugMode unchanged; otherwise it is re-read on every call, so
  // changes apply at the next entry point.
  String debugMode = WFRConfig.config().get(a.a(""),a.a("")).trim().toLowerCase();
  if(debugMode.length() > 0){
	Logger.debugMode = Functions.stringToBoolean(debugMode);
  }
}

public static void removeWFRE(String wfreId) throws Exception{
	// Closes a running system before dropping it from the map, list and cache; unknown ids are
	// ignored.
	synchronized (sync2) {
		WFREFile wf = wfre.get(wfreId);
		if(wf != null) {
			if(loadedSystems != null && loadedSystems.containsKey(wfreId)) {
				getSystem(wfreId).close();
			}
			wfre.remove(wfreId);
			systemsList.remove(wf);
			loadedSystems.remove(wfreId);
		}
	}
}

public static List<String> getComponentDependences(String... components){			
	return getComponentDependences(Arrays.asList(components));
}

/**
 * Double-checked under sync1 so only one scheduler and one repeating hot-deploy task are created.
 * Non-positive settings fall back to 600000 ms for the scheduler and 30000 ms for hot deploy, used
 * as both initial delay and period.
 */
private static void createScheduler()throws Exception{
	if(scheduler == null)
	{
		synchronized (sync1) {
		  if(scheduler == null)
		  {
			int time = WFRConfig.config().getInt(a.a(""),a.a(""));
			time = (time<=0?1000*60*10:time);
			scheduler = new WFRScheduler(time);
			
			long deployTime = WFRConfig.config().getInt(a.a(""),a.a(""));
			deployTime = (deployTime<=0?1000*30:deployTime);
			hotDeployTimer.scheduleAtFixedRate(new HotWFREDeploy(), deployTime, deployTime);
		  }
		}
	}
}

	  public static WFR getWFR(String systemID) throws Exception {
		if(scheduler == null){
		  createScheduler();
		}
		  
		if(wfre == null) {
			createWFREList();
		}
		WFR result = null;
		// Null or empty codes are rejected after the list is built, so even a failed call triggers
		// the initial scan.
		if((systemID == null || systemID.length() == 0)){
		  throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
		}
		if((result = loadedSystems.get(systemID))==null){
		  result = createSystem(systemID);
		}
		return result;
	  }

public synchronized static boolean hotDeploy() throws Exception {
	boolean result = false;

	  if(systemsList != null) {

		  synchronized (sync2) {

			  // Primeiro identifica quais foram ADICIONADAS

			  File dat = null;
				// The fingerprint joins name, modification time and size of each matching file;
				// any change to one of them usually changes the int hashCode, and an equal hash
				// skips the scan.
				File systems = new File(WFRConfig.systemsDir()+a.a(""));
				File[] files = systems.listFiles();
				if(files != null) {
					int len = files.length;
				    StringBuffer sb = new StringBuffer();
					for(int i=0; i < len; i++) {
						dat = files[i];
						if(dat.isFile() && dat.getName().endsWith(a.a(""))){
							sb.append(dat.getName()+""+dat.lastModified()+""+dat.length());
						}
					}

					long hash = sb.toString().hashCode();

					if(hash != lastHash) {
						lastHash = hash;
						// Starts as a copy of the current list; each file still on disk is struck
						// off, leaving those that disappeared.
						List<WFREFile> noWFRE = new ArrayList(systemsList.size());
						for(int i=0; i < systemsList.size(); i++) {
							noWFRE.add(systemsList.get(i));
						}


						for(int i=0; i < len; i++) {
							dat = files[i];
							if(dat.isFile() && dat.getName().endsWith(a.a(""))){

								boolean achou = false;

								for(int j = 0; j < systemsList.size(); j++) {

									WFREFile wf = systemsList.get(j);
									WFREFile wfrem = new WFREFile(dat);

									// Files are matched by path; a different MD5 means changed
									// content, handled as remove then add, which may assign a new
									// code.
									if(wf.getFile().equals(wfrem.getFile())) {
										achou = true;
										noWFRE.remove(wf);

										if(!wf.getMD5().equals(wfrem.getMD5())) {
											result = true;
											removeWFRE(wf.getCode());
											addWFRE(dat);
										}
										break;
									}
								}

								if(!achou){
									result = true;
									addWFRE(dat);
								}

							}
						}

						// Whatever was not struck off above no longer exists on disk and is
						// removed.
						for(int i=0; i < noWFRE.size(); i++) {
							WFREFile wf = noWFRE.get(i);
							result = true;
							removeWFRE(wf.getCode());
						}
					}

				}
			  }
		  }
	return result;
}

public synchronized static String reloadSystem(String systemID) throws Exception {
	String result = "";
	try{

		  if(loadedSystems != null && loadedSystems.containsKey(systemID)) {
			  WFRSystem sys = getSystem(systemID);
			  // The replacement is built before the old system is closed, so if construction fails
			  // the old instance stays cached and running.
			  WFR w = new WFR(wfre.get(systemID));
			  loadedSystems.put(systemID, w);
              sys.close();
			  result = Resources.getThreadResources().getString(ExceptionMessage.INFO_SUCCESSFULL_RESTARTED_SYSTEM,sys.getDescription());
		  }else{
			  result = Resources.getThreadResources().getString(ExceptionMessage.INFO_SYSTEM_NOT_STARTED);
		  }
	}catch(Exception ex) {
		logger.error("",systemID,a.a("")+ex.getMessage(),ex);
		result = Resources.getThreadResources().getString(ExceptionMessage.ERROR_SYSTEM_RESTART_FAILED,ex.getMessage());
	}
	return result;
}

	public static WFREFile getWFREFile(String wfreId) {
		// Returns null for unknown ids; throws NullPointerException before the first scan, because
		// wfre is still null.
		return wfre.get(wfreId);
	}

/**
 * Starts the key with an empty list, merges each referenced component's already computed list,
 * then appends the key; C referring to A (→[A]) and B (→[A,B]) gives [A,B,C].
 */
private static void defineComponentDependences(Element child) throws Exception{

  String key = child.getAttributeValue(a.a("")).trim();

  componentDependences.put(key,new ArrayList());

  List<Element> children = child.getChildren(a.a(""));

  if(children != null){
	for(Element next: children){

	  String myc = next.getText();

	  List<String> compDeps = componentDependences.get(myc);

	  List<String> myDeps = componentDependences.get(key);

	  for(String dc: compDeps){
		if(!myDeps.contains(dc)){
		  myDeps.add(dc);
		}
	  }
	}
  }

  List<String> myDeps = componentDependences.get(key);
  myDeps.add(key);
}

	/**
	 * Double-checked under sync2; the map and list are published only after every file was
	 * processed. A configured method of 1 builds each system as its file is added.
	 */
	private static void createWFREList() throws Exception {
	if(wfre==null){
      synchronized (sync2) {
		  if(wfre == null) {

				// 1. Obtem os wfrs
				int method = WFRConfig.config().getInt(a.a(""),a.a(""));
				Map<String,WFREFile> texts = new TreeMap();
				List<WFREFile> objects = new ArrayList();							
				File systems = new File(WFRConfig.systemsDir()+a.a(""));
				File[] files = systems.listFiles();
				
				if(files != null){
				  for(File file : files){
					if(file != null && file.isFile()){						  
					  addWFRE(file,texts,objects,method == 1);
					}
				  }
				}
				wfre = texts;
				systemsList = objects;
		  }
		}
	}
	}

	/**
	 * The first file for a code is stored under its code and also, as a separate object outside
	 * the list, under the code plus a name-derived suffix; later files with that code take the
	 * suffixed key, plus the counter if it is taken. The list is re-sorted after every add.
	 */
	private static void addWFRE(File wfreFile, Map<String,WFREFile> texts, List<WFREFile> objects, boolean compile) throws Exception {

		  synchronized (sync2) {

			  logger.info(a.a("")+wfreFile.getName()+a.a(""));

			  if(!Functions.extensionIS(wfreFile, a.a(""))) {
				  return;
			  }

			  WFREFile wf = new WFREFile(WFRConfig.systemsDir()+ File.separatorChar,wfreFile.getName());
			  if(!texts.containsKey(wf.getCode())) {			
				texts.put(wf.getCode(), wf);
				objects.add(wf);
				// This code must provide a second option
				WFREFile second = new WFREFile(WFRConfig.systemsDir()+ File.separatorChar,wfreFile.getName());
				String wfreDefualtSystemKey = second.getCode()+a.a("")+Functions.reduceVariable(wfreFile.getName().toUpperCase().replace(a.a(""), ""),true).toUpperCase();
				second.setCode(wfreDefualtSystemKey); // Adds a second key.				
				texts.put(wfreDefualtSystemKey, second);
				if(compile) {
					getWFR(wf.getCode());
				}
			  }else{              
				String key = wf.getCode()+a.a("")+Functions.reduceVariable(wfreFile.getName().toUpperCase().replace(a.a(""), ""),true).toUpperCase();
				if(texts.containsKey(key)){
				  // Collision.
				  collisions++;
				  key = key+a.a("")+collisions;
				}
				texts.put(key, wf);	
				objects.add(wf);
				wf.setCode(key);
				if(compile) {
					getWFR(wf.getCode());
				}
			  }
			  Collections.sort(objects, WFREFile.getComparator(a.a("")));
		}
	}
  /**
   * Catches exceptions because an uncaught one would end the Timer thread and stop every later
   * scan.
   */
  private static class HotWFREDeploy extends TimerTask{

	  @Override
	  public void run(){
		  try{
			hotDeploy();
		  }catch(Exception e){
			  e.printStackTrace();
		  }
	  }

  }

}
