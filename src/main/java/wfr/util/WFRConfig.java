/*
 * Keeps the web application's paths and lazily loaded Config objects in static fields shared by
 * the whole process. setContext fills in the web root, context path, name, server hash and files
 * directory once. configDir then picks a local configuration root and derives the config, reports,
 * systems and deploy directories from it. Each Config accessor loads its file from the config
 * directory when the file exists there, otherwise from the web root, and caches it. reset clears
 * the cached state, reruns setContext and reloads; most getters depend on webdir being set first.
 */
package wfr.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.WFRLoader;

public class WFRConfig
{
	private static Logger logger = Logger.getLogger(WFRConfig.class);
	private static ServletContext context = null;

	private static Config skins = null;
	private static String name = "";
	private static Config config = null;
	/**
	 * Lock for the one-time setup in setContext.
	 */
	private static Object semaphore = new Object();
	private static String drive = null;
	private static String contextPath = "";
	/**
	 * Starts as a random GUID; setContext replaces it with an uppercased MD5 of local port plus
	 * context path, so it stays the same across restarts on the same port and path. It names this
	 * server's folder in the shared folder.
	 */
	private static String serverHash = RandomGUID.newGUID();
	private static String webdir = null;
	private static String filesDir;

	private static String confdir = null;
	private static String localdir = null;
	private static String reportsdir = null;

	private static String deploydir = null;
	private static String systemsdir = null;
	private static String generateddir = null;
	private static Config database;
	private static Config users;

	private static Config admin = null;
	/**
	 * Cached result of systemsDir, kept apart from systemsdir, which configDir sets.
	 */
	private static String SYSTEMS_DIR = null;
	private static String AUTODEPLOY_DIR = null;

	/**
	 * Built from dir() on the first call and cached until reset, so it reflects the web root at
	 * that moment.
	 */
	public static String autodeployDir()
	{
		if (AUTODEPLOY_DIR == null)
		{
			AUTODEPLOY_DIR = dir() + a.a("");
		}
		return AUTODEPLOY_DIR;
	}

	/**
	 * configDir is called only for its side effect of filling deploydir, which stays null while
	 * webdir is null.
	 */
	public static String deployDir()
	{
		configDir();
		return deploydir;
	}

	/**
	 * Double-checked on webdir: only a call that finds webdir null does the setup, and later calls
	 * return at once.
	 */
	public static void setContext(ServletContext context, HttpServletRequest request) throws UnsupportedEncodingException,
			MalformedURLException
	{
		if (webdir == null)
		{
			synchronized (semaphore)
			{
				if (webdir == null)
				{
					try
					{
						WFRConfig.context = context;
						// getRealPath returns null when the container cannot map the root to disk;
						// the branch below then builds the path from getResource for matching
						// server info.
						webdir = WFRConfig.context.getRealPath("");
						contextPath = request.getContextPath();
						if (contextPath.startsWith(a.a("")))
						{
							// Drops the first character, so the stored context path has no leading
							// prefix.
							contextPath = contextPath.substring(1, contextPath.length());
						}
						if ((webdir == null) && context.getServerInfo().startsWith(a.a("")))
						{
							URL url = context.getResource(a.a(""));
							webdir = URLDecoder.decode(url.toString(), a.a(""));
							if (Functions.isWindows())
							{
								webdir = webdir.replace(a.a(""), "");
							}
							else
							{
								webdir = webdir.replace(a.a(""), "");
							}
							// Removes one trailing character when either suffix check matches.
							if (webdir.endsWith(a.a("")) || webdir.endsWith(a.a("")))
							{
								webdir = webdir.substring(0, webdir.length() - 1);
							}
						}
						// name and serverHash are set before config() below, because configDir
						// reads both when it resolves the config directory.
						name = request.getContextPath().replaceAll(a.a(""), "");
						serverHash = Functions.MD5AsString(request.getLocalPort() + request.getContextPath()).toUpperCase();
						// This call loads config() and runs configDir for the first time, now that
						// webdir is known.
						String filesDir = config().get(a.a(""), a.a(""));
						if (filesDir.trim().length() > 0)
						{
							if (filesDir.endsWith(a.a("")) || filesDir.endsWith(a.a("")))
							{
								filesDir = filesDir.substring(0, filesDir.length() - 1);
							}
							WFRConfig.filesDir = filesDir;
						}
						else
						{
							// With no configured value, files go in a folder under the web root.
							WFRConfig.filesDir = WFRConfig.webdir + File.separator + a.a("");
						}
						logger.debug(a.a("") + WFRConfig.contextPath + a.a(
								"") + WFRConfig.webdir + a.a("") + WFRConfig.name + a.a("") + WFRConfig.serverHash);
					}
					catch (Exception e)
					{
						logger.error("", "", e);
						try
						{
							// reset clears all cached state and calls setContext again.
							WFRConfig.reset(request);
						}
						catch (Exception e1)
						{
							logger.error("", "", e1);
						}
					}
				}
			}
		}

	}

	public static String schemasDir()
	{
		return dir() + File.separatorChar + a.a("");
	}

	public static String reportsDir()
	{
		configDir();
		return reportsdir;
	}

	public static String reportsExecutable()
	{
		return reportsExecutable(a.a(""));
	}

	/**
	 * Appends the application name as a subfolder only when the name is non-empty, is neither of
	 * two excluded names and that folder exists. The result is cached until reset.
	 */
	public static String systemsDir()
	{
		if (SYSTEMS_DIR == null)
		{
			configDir();
			SYSTEMS_DIR = systemsdir;
			if ((WFRConfig.name.length() > 0) && !WFRConfig.name.equals(a.a("")) && !WFRConfig.name.equals(a.a("")))
			{
				if (new File(systemsdir + a.a("") + WFRConfig.name).exists())
				{
					SYSTEMS_DIR += a.a("") + WFRConfig.name;
				}
			}
		}
		return SYSTEMS_DIR;
	}

	/**
	 * Resolves name against localdir; on Linux the result gets a fixed prefix.
	 */
	public static String reportsExecutable(String name)
	{
		configDir();
		name = localdir + a.a("") + name;

		// in the case of a linux server
		if (Functions.isLinux())
		{
			return a.a("") + name;
		}
		else
		{
			return name;
		}
	}

	public static void setName(String name)
	{
		WFRConfig.name = name;
	}

	/**
	 * Directory for storing files
	 */
	public static String filesDir()
	{
		return WFRConfig.filesDir;
	}

	public static String getServletContextName()
	{
		return contextPath;
	}

	/**
	 * Sets only the web root, without the context path, name or hash, which is still enough for
	 * configDir to run.
	 */
	public static void setContext(String context)
	{
		webdir = context;
	}

	public static String dir()
	{
		return webdir;
	}

	public static Config database()
	{
		if (database == null)
		{
			if (new File(configDir() + a.a("")).exists())
			{
				database = new Config(configDir() + a.a(""));
			}
			else
			{
				database = new Config(dir() + a.a(""));
			}
		}
		return database;
	}

	/**
	 * Besides loading the file, passes proxy settings to Functions.setProxyServer and copies every
	 * key of one map section into JVM system properties. This happens once per load, so after
	 * reset too.
	 */
	public static Config config()
	{
		if (config == null)
		{
			if (new File(configDir() + a.a("")).exists())
			{
				config = new Config(configDir() + a.a(""));
			}
			else
			{
				config = new Config(dir() + a.a(""));
			}
			Functions.setProxyServer(config.get(a.a(""), a.a("")), config
					.get(a.a(""), a.a("")), config.get(a.a(""), a.a("")),
					config.get(a.a(""), a.a("")));

			Map map = config.getMapItems(a.a(""));
			if (map != null)
			{
				Set k = map.keySet();
				for (Iterator i = k.iterator(); i.hasNext();)
				{
					String key = (String) i.next();
					System.setProperty(key, config.get(a.a(""), key));
				}
			}
		}
		return config;
	}

	/**
	 * The shared-folder copy is deleted before serverHash gets a new value, so the old hash's
	 * folder is the one removed. name and drive are left as they are.
	 */
	public static void reset(HttpServletRequest request) throws Exception
	{
		Resources.reset();
		clearServerHashFolder();
		confdir = null;
		localdir = null;
		reportsdir = null;
		systemsdir = null;
		generateddir = null;
		deploydir = null;
		webdir = null;
		filesDir = null;
		admin = null;
		config = null;
		database = null;

		skins = null;
		users = null;
		SYSTEMS_DIR = null;
		AUTODEPLOY_DIR = null;
		serverHash = RandomGUID.newGUID();
		contextPath = "";
		WFRConfig.setContext(request.getSession().getServletContext(), request);

		WFRLoader.reloadAll();
	}

	public static String helpURL()
	{
		return a.a("");
	}

	public static Config skins()
	{
		if (skins == null)
		{
			if (new File(configDir() + a.a("")).exists())
			{
				skins = new Config(configDir() + a.a(""));
			}
			else
			{
				skins = new Config(dir() + a.a(""));
			}
		}
		return skins;
	}

	/**
	 * Deletes the folder in the shared folder that is named by the current serverHash, if it
	 * exists.
	 */
	public static void clearServerHashFolder()
	{
		File f;
		if ((f = new File(Functions.sharedFolder() + a.a("") + serverHash)).exists())
		{
			Functions.deleteFolder(f);
		}
	}

	public static Config admin()
	{
		if (admin == null)
		{
			if (new File(configDir() + a.a("")).exists())
			{
				admin = new Config(configDir() + a.a(""));
			}
			else
			{
				admin = new Config(dir() + a.a(""));
			}
		}
		return admin;
	}

	/**
	 * Cached only once webdir is known; until then it returns null.
	 */
	public static String reportsGeneratedDir()
	{
		configDir();
		if ((generateddir == null) && (webdir != null))
		{
			generateddir = Functions.fixPath(webdir + a.a(""));
		}
		return generateddir;
	}

	public static String reportsGeneratedURL()
	{
		return a.a("");
	}

	public static boolean hasDigitalCaptureSuport()
	{
		return new File(dir() + a.a("")).exists();
	}

	public static Config users()
	{
		if (users == null)
		{
			if (new File(configDir() + a.a("")).exists())
			{
				WFRConfig.users = new Config(configDir() + a.a(""));
			}
			else
			{
				WFRConfig.users = new Config(dir() + a.a(""));
			}
		}
		return WFRConfig.users;
	}

	/**
	 * Works only once webdir is set and confdir is still null, and returns null until then. The
	 * order is: a per-application environment variable naming an existing path; else a per-server
	 * copy in the shared folder when a marker under the web root exists; else a path read from a
	 * file in the system folder, then another environment variable naming an existing directory.
	 * Otherwise it keeps the default built from a system property.
	 */
	public static String configDir()
	{
		if ((webdir != null) && (confdir == null))
		{
			String dir = System.getProperty(a.a(""));
			dir = dir + a.a("");

			// in the case of multiple apps on the system
			// we need check if there is a different config dir for
			// each one.
			String myName = name;
			// An empty name falls back to a default so the environment-variable lookup still has a
			// key.
			if ((myName == null) || (myName.length() == 0))
			{
				myName = a.a("");
			}
			String configFromEnv;
			if (((configFromEnv = System.getenv(a.a("") + myName.toUpperCase())) != null)
					&& new File(configFromEnv).exists())
			{
				dir = configFromEnv;
			}
			else
			{
				File f = new File(dir() + a.a(""));
				logger.debug(a.a("") + f.getAbsolutePath() + a.a(
						"") + f.exists());
				if (f.exists())
				{
					// Each server hash gets its own copy, so apps on different ports or paths do
					// not share edits.
					f = new File(Functions.sharedFolder() + a.a("") + serverHash + a.a(""));
					logger.debug(a.a("") + f.getAbsolutePath() + a.a(
							"") + f.exists());
					if (!f.exists())
					{
						try
						{
							f.mkdirs();
						}
						catch (Exception e)
						{
							logger.error("", "", e);
						}
						// The copy from the web root is made only when the folder did not exist
						// yet; existing copies are kept.
						Functions.copyFolderTo(new File(dir() + a.a("")), f, false);
					}
					if (f.exists())
					{
						dir = f.getAbsolutePath();
					}
					else
					{
						// If the copy could not be created, the config under the web root is used
						// in place.
						dir = dir() + a.a("");
					}
				}
				else
				{
					if (!Functions.isDotNetPlatform() && ((f = new File(Functions.systemFolder() + a.a("")))).exists())
					{
						try
						{
							StringBuffer content = Functions.getFileContent(Functions.systemFolder() + a.a(
									""));
							// Strips a leading part of the file content; the trimmed rest is the
							// directory. Read errors are ignored and keep the default.
							content = new StringBuffer(content)
									.replace(0, content.indexOf("") + 1, "");
							dir = content.substring(0, content.length()).trim();
						}
						catch (Exception e)
						{
						}
					}

					if (((f == null) || !f.exists())
							&& ((configFromEnv = System.getenv("")) != null)
							&& (f = new File(configFromEnv)).exists() && f.isDirectory())
					{
						dir = configFromEnv;
					}
				}
			}
			localdir = Functions.fixPath(dir);
			confdir = Functions.fixPath(dir + a.a(""));
			reportsdir = Functions.fixPath(dir + a.a(""));
			systemsdir = Functions.fixPath(dir + a.a(""));

			// An environment variable overrides the deploy directory as given, without fixPath.
			if ((configFromEnv = System.getenv(a.a(""))) != null)
			{
				deploydir = configFromEnv;
			}
			else
			{
				deploydir = Functions.fixPath(dir + a.a(""));
			}

			logger.info(a.a("") + localdir + a.a(
					"") + reportsdir + a.a("") + systemsdir + a.a("")
					+ deploydir);

		}
		return confdir;
	}

	/**
	 * On Windows, the first two characters of the web root, e.g. "C:\app" gives "C:". Cached and
	 * not cleared by reset.
	 */
	public static String drive()
	{
		if (drive == null)
		{
			if (Functions.isWindows())
			{
				drive = dir().substring(0, 2);
			}
			else
			{
				drive = "";
			}
		}
		return drive;
	}
}
