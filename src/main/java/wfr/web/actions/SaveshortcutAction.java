/*
 * Builds a shortcut from request parameters and stores it in the user interface's shortcut holder.
 * beforeExecute requires a logged-in user, turns caching off and uses the inner writer. execute
 * fills every field from the request and escapes the description and link for HTML. It then
 * derives a code from the link unless the type is SISTEMA, and trims the image source with a
 * pattern before the save.
 */
package wfr.web.actions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.util.Functions;
import wfr.web.Action;

public class SaveshortcutAction extends Action {
	
	private static final long serialVersionUID = -9126428504370156909L;
	private static final Pattern codePattern = Pattern.compile(a.a(""));
	private static final Pattern shortcutPattern = Pattern.compile(a.a(""));
	
	public SaveshortcutAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {		
		String id = getParameter(a.a(""));
		String type = getParameter(a.a(""));
		String positionLeft = getParameter(a.a(""));
		String positionTop = getParameter(a.a(""));
		String imageSource = getParameter(a.a(""));
		String description = getParameter(a.a(""));
		String link = getParameter(a.a(""));
		boolean forManager = getBooleanParameter(a.a(""));

		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(id);
		// Enum.valueOf throws when the type parameter names no WFRShortcutType constant, so an
		// unknown type stops the save before anything is stored.
		shortcut.setType(Enum.valueOf(WFRShortcutType.class, type));
		shortcut.setPositionLeft(positionLeft);
		shortcut.setPositionTop(positionTop);
		shortcut.setImageSource(imageSource);
		shortcut.setDescription(Functions.stringToHTMLString(description));
		shortcut.setLink(Functions.stringToHTMLString(link));
		shortcut.setForManager(forManager);
		
		if (shortcut.getType() != WFRShortcutType.SISTEMA) {
			// Works on the raw, unescaped link and takes the second piece of the split; a link
			// with no separator makes index 1 throw. The code is set only when the pattern finds a
			// match.
			String target = link.split(a.a(""))[1];
			Matcher matcher = codePattern.matcher(target);
			if (matcher.find()) shortcut.setCode(matcher.group(1));
		}
		
		Matcher matcher = shortcutPattern.matcher(shortcut.getImageSource());
		// Only group 2 of the first match replaces the image source; with no match the submitted
		// value stays.
		if (matcher.find()) shortcut.setImageSource(matcher.group(2));
		
		htmlInterface.getShortcut().set(shortcut);
	}
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}
	
}
