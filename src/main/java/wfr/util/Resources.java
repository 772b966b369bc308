/*
 * Keeps a locale-specific ResourceBundle for one HTTP session and returns texts from it.
 * getInstance reuses the instance stored in the session, or builds one that stores itself there,
 * and also registers it for the current thread; getThreadResources reads it back, falling back to
 * a default instance built in the static block. A static map of known languages, seeded in the
 * static block and filled once from configuration by fillLanguagesMap, decides which locales the
 * constructors accept. A missing key yields a bracketed marker text instead of an exception, and
 * looked-up texts pass through replaceUnicodeQuote before they are returned.
 */
package wfr.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSSystemManager;

public class Resources implements Serializable {

	private static final long serialVersionUID = 2054095487678069664L;
	/**
	 * The only per-instance state; getLocale reads the locale back from this bundle rather than
	 * keeping its own copy.
	 */
	private ResourceBundle bundle;
	public final static Locale DEFAULT_LOCALE;
	/**
	 * Holds the instance last registered on this thread by getInstance or a request constructor;
	 * it stays with the thread until replaced.
	 */
	private final static ThreadLocal<Resources> CURRENT_RESOURCES = new ThreadLocal<>();
	/**
	 * Keyed by Locale.toString(), for example "en_US" for Locale.US; constructors accept only
	 * locales whose key is present here.
	 */
	private static LinkedHashMap<String, Language> languages = new LinkedHashMap<>();
	private static Resources DEFAULT_RESOURCES;

	private static boolean hasFillLanguages = false;

	/**
	 * Class.cast passes a null attribute through and throws ClassCastException for an attribute of
	 * another type. When nothing is stored, the constructor stores the new instance in the
	 * session, so later calls on that session reuse it.
	 */
	public static Resources getInstance(HttpServletRequest request) {
		fillLanguagesMap();
		Resources current = Resources.class.cast(request.getSession().getAttribute(SessionKeys.LOCALE));
		if (current == null) {
			current = new Resources(request, DEFAULT_LOCALE);
		}
		setThreadResources(current);
		return current;
	}

	public static Resources getInstance(HttpServletRequest request, String language) {
		fillLanguagesMap();
		Resources current = Resources.class.cast(request.getSession().getAttribute(SessionKeys.LOCALE));
		if (current == null) {
			current = new Resources(request, DEFAULT_LOCALE);
		}
		setThreadResources(current);
		return current;
	}

	/**
	 * Besides returning the locale, this may create and store the session instance and sets it as
	 * the thread's instance.
	 */
	public static Locale getLocale(HttpServletRequest request) {
		return getInstance(request).getLocale();
	}

	public ResourceBundle getBundle() {
		return this.bundle;
	}

	private Resources(HttpServletRequest request) {
		Locale loc = Functions.getLocale(request);
		this.setBundle(loc);
		if (request != null)
			request.getSession().setAttribute(SessionKeys.LOCALE, this);
		Resources.setThreadResources(this);
	}

	private Resources(HttpServletRequest request, Locale locale) {
		// Unknown locales fall back to the one taken from the request
		if (!languages.containsKey(locale.toString())) {
			locale = Functions.getLocale(request);
		}
		this.setBundle(locale);
		// Stored under SessionKeys.LOCALE so that getInstance returns this object for the rest of
		// the session; with a null request, only the thread slot is set.
		if (request != null)
			request.getSession().setAttribute(SessionKeys.LOCALE, this);
		Resources.setThreadResources(this);
	}

	public static void setThreadResources(Resources resources) {
		CURRENT_RESOURCES.set(resources);
	}

	/**
	 * Builds the default instance, with no session or thread registration; an unknown locale
	 * becomes DEFAULT_LOCALE.
	 */
	private Resources(Locale locale) {
		if (!languages.containsKey(locale.toString())) {
			locale = DEFAULT_LOCALE;
		}
		this.setBundle(locale);
	}

	/**
	 * Clearing the flag makes the next getInstance reload languages from configuration; the
	 * static-block entries are not put back. The default instance is rebuilt while the map is
	 * empty, so it gets DEFAULT_LOCALE.
	 */
	protected static void reset() {
		hasFillLanguages = false;
		languages = new LinkedHashMap<>();
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
	}

	public String getString(String key) {
		String result;
		try {
			result = this.getBundle().getString(key);
		} catch (MissingResourceException e) {
			result = handleMissingResource(key);
		}
		result = replaceUnicodeQuote(result);
		return result;
	}

	public String getString(String key, String defaultvalue) {
		String result;
		try {
			result = this.getBundle().getString(key);
		} catch (MissingResourceException e) {
			result = defaultvalue;
		}
		result = replaceUnicodeQuote(result);
		return result;
	}

	/**
	 * A null message returns a.a("") directly and skips replaceUnicodeQuote; otherwise its
	 * getValue() is the key.
	 */
	public String getString(ExceptionMessage exceptionMessage) {
		if (exceptionMessage == null) {
			return a.a("");
		}
		return getString(exceptionMessage.getValue());
	}

	/**
	 * Each extra message is first turned into its own text, and the resulting Object[] selects the
	 * Object... overload, so those texts fill {0}, {1} and so on.
	 */
	public String getString(ExceptionMessage exceptionMessage, ExceptionMessage... exceptionMessages) {
		return getString(exceptionMessage, toObjectArray(exceptionMessages));
	}

	public String getString(String key, ExceptionMessage... exceptionMessages) {
		return getString(key, toObjectArray(exceptionMessages));
	}

	/**
	 * Formats with the bundle's locale: the pattern "{0} of {1}" with "a" and "b" gives "a of b".
	 * Only a missing key is caught here.
	 */
	public String getString(String key, Object... arguments) {

		String result;
		try {
			String pattern = this.getBundle().getString(key);
			result = new MessageFormat(pattern, getLocale()).format(arguments);
		} catch (MissingResourceException e) {
			result = handleMissingResource(key);
		}
		result = replaceUnicodeQuote(result);
		return result;

	}

	public String getString(ExceptionMessage exceptionMessage, Object... arguments) {

		String result;
		try {
			String pattern = this.getBundle().getString(exceptionMessage.getValue());
			result = new MessageFormat(pattern, getLocale()).format(arguments);
		} catch (MissingResourceException e) {
			result = handleMissingResource(exceptionMessage.getValue());
		}
		result = replaceUnicodeQuote(result);
		return result;

	}

	private Object[] toObjectArray(ExceptionMessage... exceptionMessages) {
		String[] result = new String[exceptionMessages.length];
		int i = 0;
		for (i = 0; i < exceptionMessages.length; i++) {
			result[i] = getString(exceptionMessages[i]);
		}
		return result;
	}

	/**
	 * Builds the text from '[', the bundle's locale and the key, joined by a.a pieces.
	 */
	private String handleMissingResource(String key) {
		StringBuilder result = new StringBuilder();
		result.append('[');
		result.append(getBundle().getLocale().toString());
		result.append(a.a(""));
		result.append(key);
		result.append(a.a(""));
		return result.toString();
	}

	private String replaceUnicodeQuote(String result) {
		result = result.replace(a.a(""), a.a(""));
		return result;
	}

	/**
	 * ResourceBundle.getBundle falls back to the JVM default locale and then to the base bundle,
	 * so getLocale may differ from the locale asked for.
	 */
	private void setBundle(Locale locale) {
		this.bundle = ResourceBundle.getBundle(a.a(""), locale);
	}

	/**
	 * Declared before the static block because static initializers run in textual order and the
	 * block reads BRAZIL.
	 */
	public static final Locale BRAZIL = new Locale(a.a(""), a.a(""));
	public static final Locale SPANISH = new Locale(a.a(""), a.a(""));

	static {
		DEFAULT_LOCALE = BRAZIL;
		// The languages map is still empty here, so Resources(Locale) swaps in DEFAULT_LOCALE,
		// which is the same value.
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
		languages.put(BRAZIL.toString(), new Language(BRAZIL, "Português (Brasil)"));
		languages.put(Locale.US.toString(), new Language(Locale.US, "English (USA)"));
		languages.put(SPANISH.toString(), new Language(SPANISH, "Español"));
		languages.put(Locale.FRANCE.toString(), new Language(Locale.FRANCE, "Français"));

	}

	/**
	 * A null or blank path for this locale falls back to the path for DEFAULT_LOCALE; the result
	 * is trimmed.
	 */
	public String getI18NFilePath() {
		String i18nJs;
		if ((i18nJs = WFRRuleJSSystemManager.getI18NJs(getLocale().toString())) == null
				|| i18nJs.trim().length() == 0) {
			i18nJs = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
		}
		return i18nJs.trim();
	}

	public static String i18nFilePath(Locale locale) {
		String i18nJs;
		if ((i18nJs = WFRRuleJSSystemManager.getI18NJs(locale.toString())) == null || i18nJs.trim().length() == 0) {
			i18nJs = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
		}
		return i18nJs.trim();
	}

	public Locale getLocale() {
		return getBundle().getLocale();
	}

	/**
	 * A key found in languages, for example "en_US", gives its stored Locale; any other string,
	 * null included, falls back to the request's locale.
	 */
	private Resources(HttpServletRequest request, String nullableLocale) {
		Locale loc;

		if (languages.containsKey(nullableLocale)) {
			loc = languages.get(nullableLocale).getLocale();
		} else {
			loc = Functions.getLocale(request);
		}

		this.setBundle(loc);
		if (request != null)
			request.getSession().setAttribute(SessionKeys.LOCALE, this);
		Resources.setThreadResources(this);
	}

	private static Locale getLocale(HttpServletRequest request, String nullableLocale) {
		if (nullableLocale == null || nullableLocale.trim().length() <= 0) {
			return Functions.getLocale(request);
		} else {
			return Functions.getLocale(nullableLocale);
		}
	}

	/**
	 * An unknown or null code gives DEFAULT_LOCALE rather than null.
	 */
	public static Locale getLocaleByLanguage(String selectedLanguageCode) {
		Language language;
		if ((language = languages.get(selectedLanguageCode)) == null) {
			return DEFAULT_LOCALE;
		}
		return language.getLocale();
	}

	/**
	 * Returns the static map itself, so changes a caller makes affect the constructors' checks.
	 */
	public static Map<String, Language> getLanguages() {
		return languages;
	}

	/**
	 * Each configured key becomes a Locale, paired with the first string of its list as display
	 * name, and it replaces a seeded entry with the same key. The flag is set first, so an
	 * exception while reading leaves a partly filled map that is not reloaded.
	 */
	private static void fillLanguagesMap() {
		if (!hasFillLanguages) {
			hasFillLanguages = true;
			Map<String, List<String>> langs = WFRConfig.config().getList(a.a(""));
			Iterator<String> languageKeys = langs.keySet().iterator();
			while (languageKeys.hasNext()) {
				String langKey = languageKeys.next();
				Locale l = Functions.getLocale(langKey);
				Language language = new Language(l, langs.get(langKey).get(0));
				languages.put(langKey, language);
			}
		}
	}

	/**
	 * Threads with no registered instance get DEFAULT_RESOURCES.
	 */
	public static Resources getThreadResources() {
		Resources result = CURRENT_RESOURCES.get();
		if (result == null) {
			return DEFAULT_RESOURCES;
		}
		return result;
	}

	public static final boolean I18N_FIXED = true;

}
