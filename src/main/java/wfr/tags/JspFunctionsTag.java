/*
 * Provides stateless static helpers for JSP expressions. Most delegate straight to Functions,
 * Resources, Settings or WFRSystem; version and type return fixed strings.
 */
package wfr.tags;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.Language;
import wfr.util.Resources;
import wfr.util.Settings;

public class JspFunctionsTag {
	public static String translate(String key, WFRForm wfrForm, ApplicationResources resources) {
		return Functions.translate(key, wfrForm, resources);
	}
	
	public static String toHTML(String key) {
		return Functions.stringToHTMLString(key);
	}
	
	public static Map<String, Language> locales() {
		return Resources.getLanguages();
	}
	
	public static Locale locale(HttpServletRequest request) {
		return Resources.getLocale(request);
	}
	
	public static String charset() {
		return Settings.CHARSET;
	}
	
	public static Boolean isStandardType() {
		return WFRSystem.isStandardType();
	}
	
	public static Boolean isProfessionalType() {
		return WFRSystem.isProfessionalType();
	}
	
	public static Boolean isEnterpriseType() {
		return WFRSystem.isEnterpriseType();
	}
	
	/**
	 * Returns a constant string and does not consult any other class.
	 */
	public static String version() {
		return "";
	}
	
	/**
	 * Always returns "Standard", independently of the WFRSystem edition checks above.
	 */
	public static String type() {
		return "Standard";
	}
	
}
