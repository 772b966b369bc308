/*
 * Serves the administration endpoint for both GET and POST. Each request first passes a
 * remote-address filter read from the configuration. It then finds or creates an
 * HTMLAdminInterface kept in the HTTP session and dispatches on the command parameter to an
 * operation of that interface or of WFRLoader. Apart from the logon branch and the two branches
 * that set a locale cookie, each branch calls checkAccess before its main operation, so a session
 * without a logon ends in the WFRUserNotLogged handler. Branches that wrap the writer in
 * InnerPrintWriter print only script lines, and the access-denied handler checks that wrapper type
 * to decide whether to add surrounding lines.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class AdminCore extends HttpServlet {
	
	/**
	 * Set as the content type of every response; Settings.CHARSET is appended so the writer
	 * encodes text with the configured charset.
	 */
	private static final String CONTENT_TYPE = a.a("")+Settings.CHARSET;
	/**
	 * Command value matched by the branch that reloads every configured system through
	 * WFRLoader.reloadAll.
	 */
	private static final String RELOAD_ALL_SYSTEMS = "";
	
	private static final long serialVersionUID = 4897201021221551862L;
	 
	/**
	 * Used for the blocked-address info line and for logging unexpected exceptions together with
	 * the spaceId.
	 */
	private static Logger logger = Logger.getLogger(AdminCore.class);
	
	/**
	 * Sets two headers and one date header with value 0 (epoch milliseconds). The script-returning
	 * branches call it before printing anything, because headers set after the response is
	 * committed are not sent.
	 */
	private void nocache(HttpServletResponse response) {
		response.setHeader(a.a(""),a.a(""));
        response.setHeader(a.a(""),a.a(""));
        response.setDateHeader(a.a(""), 0);
	}
	
	/**
	 * Delegates to doGet, so POST and GET share the same filtering, session handling and dispatch.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Registers this request's context with WFRConfig before WFRConfig.config() is read inside
		// the try block.
		WFRConfig.setContext(getServletContext(), request);
		String spaceId = request.getParameter(a.a(""));
		String command = request.getParameter(a.a(""));
		// activeConn is converted like the username and password; only configChangeAllTemp and
		// generateWarFile use it.
		String activeConn = Functions.fromISOtoBASE(request.getParameter(a.a("")));
		// Boolean.valueOf gives true only for the text "true" in any case, so a missing parameter
		// means save is false; save chooses which variant of the parameter operations runs.
		boolean save = Boolean.valueOf(request.getParameter(a.a(""))).booleanValue();
		  
		//valori per efettuare operazioni sui parametri
		Integer index = null;
		// A missing or non-numeric value throws NumberFormatException and leaves index null, e.g.
		// "3" gives 3 but "" or "x" gives null; index names the connection whose pending edits are
		// stored.
		try {index = new Integer(request.getParameter(a.a("")));} catch (NumberFormatException e) {}
		Integer prmNewDBCChoose = null;
		// Parsed the same way; a null result is passed on as is to changeActiveConnection and to
		// the add and remove parameter operations.
		try {prmNewDBCChoose = new Integer(request.getParameter(a.a("")));} catch (NumberFormatException e) {}
		

		// Stays null until a branch takes the writer; the WFRAccessDenied handler uses this to
		// know whether it must obtain one itself.
		PrintWriter out = null;
		response.setContentType(CONTENT_TYPE);
		// Resolved for each request; it supplies message texts and is handed to the session
		// interface so its texts follow the current request.
		Resources resources = Resources.getInstance(request);
		HTMLAdminInterface admInt = null;
		
        try {
    		// Access starts open and is decided in two passes: a deny step driven by the
    		// configured mode, then an allow list that can reopen it.
    		boolean access = true;
    		
    		// recupero la configurazione 
    		Config config = WFRConfig.config();
    		
    		//controllo se gli IP sono ammessi o bloccati
    		String mode = config.get(a.a(""),a.a("")).trim();
    		// One mode value denies every address. Another denies only addresses that match an
    		// entry of a blocklist. Any other value leaves access open.
    		if (mode.equals(a.a("")))
    			access = false;
    		else if (mode.equals(a.a(""))) {
    			List<String> patterns = config.getList(a.a(""),a.a(""));
    			for (int i=0; i<patterns.size(); i++) {
    				Pattern pattern = Pattern.compile(patterns.get(i));
    				Matcher matcher = pattern.matcher(request.getRemoteAddr());
    				if (matcher.matches()) {
    					access = false;
    					break;
    				}
    			}
    		}

			// The second pass runs only for denied addresses: a full match against any entry of
			// the allow list admits them, so that list overrides both the global deny and the
			// blocklist.
			if (!access) {
				List<String> patterns = config.getList(a.a(""),a.a(""));
				for (int i=0; i<patterns.size(); i++) {
					Pattern pattern = Pattern.compile(patterns.get(i));
					Matcher matcher = pattern.matcher(request.getRemoteAddr());
					if (matcher.matches()) {
						access = true;
						break;
					}
				}
			}
			
			if (!access) {
				out = response.getWriter();
				logger.info(a.a("")+request.getRemoteAddr()+a.a(""));
				// The writer is taken first so the generic catch can format this WFRException into
				// the response.
				throw new WFRException(ExceptionMessage.INFO_ADMIN_BLOCKED_IP,request.getRemoteAddr());
			}

			// Keeping the interface in the session makes the logon done by the logon branch
			// visible to checkAccess on later requests; a reused instance gets this request's
			// resources.
			admInt = (HTMLAdminInterface)request.getSession().getAttribute(a.a(""));
			if(admInt == null){
				admInt = new HTMLAdminInterface(resources);
				request.getSession().setAttribute(a.a(""), admInt);
			}else
				admInt.setResources(resources);
		
			 
			//Effettua il logon di un utente
			if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				String username = Functions.fromISOtoBASE(request.getParameter(a.a("")));
				String password = Functions.fromISOtoBASE(request.getParameter(a.a("")));
				// Logon is the one command branch that skips checkAccess, since it is what lets a
				// session pass that check later.
				admInt.logon(out, username, password, request, response);
				
		   	//Carica tutte le connessioni    
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.loadAllConnections(spaceId, index, request, out);
			  
			//Cambia la connessione attiva
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				// Pending edits on the connection shown at index are stored before switching to
				// prmNewDBCChoose, so they are not lost when the other connection is drawn.
				admInt.saveTemporaryChangesOnActiveConnection(spaceId, index, request);
				admInt.changeActiveConnection(spaceId, prmNewDBCChoose, request, out);
			
			//Effettua la modifica delle  informazioni generali del sistema
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.changeInfo(spaceId, request, out);
			
			//Salva tutte le modifiche sui parametri
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				// With save, the active connection's pending edits are stored first and then all
				// connection changes are persisted; without save, configChangeAll handles the
				// request.
				if (save) {
					admInt.saveTemporaryChangesOnActiveConnection(spaceId, index, request);
					admInt.saveConnectionsChanges(spaceId, request, out);
				} else {
					admInt.configChangeAll(spaceId, request, out);
				}
				
			//Cambia tutte quelle informazioni che nn richiedono la riattivazione del sistema
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.configChangeAllTemp(spaceId, request, out, activeConn);
				
			//Aggiunge un nuovo parametro
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				// With save, pending edits are stored and the overload taking index and
				// prmNewDBCChoose runs; otherwise the short overload runs. The remove branch below
				// follows the same pattern.
				if (save) {
					admInt.saveTemporaryChangesOnActiveConnection(spaceId, index, request);
					admInt.configNewParameter(spaceId, index, prmNewDBCChoose, request, out);
				} else {
					admInt.configNewParameter(spaceId, request, out);
				}
				
			//Rimuove una lista di parametri
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				if(save) {
					admInt.saveTemporaryChangesOnActiveConnection(spaceId, index, request);
					admInt.configRemoveParameter(spaceId, index, prmNewDBCChoose, request, out);
				} else {
					admInt.configRemoveParameter(spaceId, request, out);
				}
				
			//aggiunge un file alla wfr edit
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.wfreAddFile(request, out);
				
			//rimuove un file dalla wfr edit
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.wfreRemoveFile(spaceId, request, out);
			
			//effettua il reset di un sistema
			}  else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.resetSystem(spaceId, out, request);
			
			//conclude il reset di un sistema
			} else if (command.compareToIgnoreCase(a.a("")) == 0) {
				out = response.getWriter();
				admInt.checkAccess();
				admInt.endReset(spaceId, out);
				
			
			//ricarica tutti i sistemi salvati nella configurazione	
			} else if (command.equalsIgnoreCase(RELOAD_ALL_SYSTEMS)) {
				// The InnerPrintWriter wrapper marks this as a script-line reply; the
				// access-denied handler then prints only the message line.
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				
				WFRLoader.reloadAll();

				// The success text is URL-encoded with the configured charset before it is placed
				// between the surrounding strings.
				out.println(a.a("")+URLEncoder.encode(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_RELOADED_SYSTEMS),Settings.CHARSET)+a.a(""));

			} else if (command.equalsIgnoreCase(a.a(""))) {
				//effettua lo stop di una regola in esecuzione
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				
				// A missing or non-numeric rule number throws NumberFormatException, which reaches
				// the generic catch and is formatted there.
				int rule = Integer.parseInt(request.getParameter(a.a("")));
				// The rule is looked up among the running rules of the system for spaceId and told
				// to stop; the printed message repeats the rule number.
				WFRLoader.getSystem(spaceId).getRuleManager().getRunningRule(rule).stop();

				out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_RULE_STOP_COMMAND, Integer.valueOf(rule)))+a.a(""));
			
			} else if (command.equalsIgnoreCase(a.a(""))) {
				//effettua la modifica di una regola in esecuzione
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				
				//TODO .. non implementata

				out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_NOT_IMPLEMENTED))+a.a(""));
				
			} else if (command.equalsIgnoreCase(a.a(""))) {
				// effettua il resume.
				
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				
				int threadId = Integer.parseInt(request.getParameter(a.a("")));
				// Resumes every paused step of the running rule with this id, while the next
				// branch resumes only the next one; a bad id fails as in the stop branch.
				WFRLoader.getSystem(spaceId).getRuleManager().getRunningRule(threadId).resumeAll();
				
			
			} else if (command.equalsIgnoreCase(a.a(""))) {
				// effettua il resume.
				
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				
				int threadId = Integer.parseInt(request.getParameter(a.a("")));
				WFRLoader.getSystem(spaceId).getRuleManager().getRunningRule(threadId).resumeNext();
				
				
			} else if (command.equalsIgnoreCase(a.a(""))) {
				//effettua la compilazione del sistema
				
				response.setContentType(CONTENT_TYPE);
				out = response.getWriter();
				nocache(response);

				// la compilazione è consentita solo per i sistemi enterprise
				if(!WFRSystem.isEnterpriseType())
					throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION_FOR_RESOURCE, "");
				
				boolean preserveClasses = "".equalsIgnoreCase(request.getParameter(a.a("")));
				boolean preserveOql = "".equalsIgnoreCase(request.getParameter(a.a("")));
				boolean preserveRules = "".equalsIgnoreCase(request.getParameter(a.a("")));
				boolean preserveTestDocuments = "".equalsIgnoreCase(request.getParameter(a.a("")));
				
				admInt.checkAccess();
				admInt.compile(spaceId,preserveClasses,preserveOql,preserveRules,preserveTestDocuments,out);

			} else if (command.equalsIgnoreCase(a.a(""))) {
				//effettua la generazione di un war file
				
				response.setContentType(CONTENT_TYPE);
				out = response.getWriter();
				String generatingTempDir = a.a("");
				ArrayList<String> oqlListFile = new ArrayList<String>();
				//cicla sui parametri e cerca i file oql
				for (Enumeration<?> enumeration = request.getParameterNames(); enumeration.hasMoreElements();) {
					String paramName = (String) enumeration.nextElement();
					if (paramName.startsWith(a.a(""))) {
						int start_name = paramName.indexOf(a.a(""))+1;
						oqlListFile.add(paramName.substring(start_name));
					}
				}
				// Only trims the list's spare capacity; the contents are unchanged.
				oqlListFile.trimToSize();

				boolean preserveLogs = "".equals(request.getParameter(a.a("")));
				boolean preserveCompiledClasses = "".equalsIgnoreCase(request.getParameter(a.a("")));
				boolean preserveTestDocuments = "".equalsIgnoreCase(request.getParameter(a.a("")));
				nocache(response);
				
				admInt.checkAccess();
				admInt.generateWarFile(spaceId,out,oqlListFile,preserveLogs,preserveCompiledClasses,preserveTestDocuments,activeConn);

			} else if (command.equalsIgnoreCase(a.a(""))) {
				//rimuove il sistema compilato
				
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				
				admInt.removeCompiledSystem(spaceId,out);
			}else if (command.equalsIgnoreCase(a.a(""))) {
				
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				admInt.checkAccess();
				// Under hot deploy a fixed line is printed; otherwise the localized message for
				// the unmodified-systems list is printed.
				if(WFRLoader.hotDeploy()) // nel caso di hot deploy, nessun sistema viene segnalato come non modificato
					out.println(a.a(""));
				else{
					//ottengo la lista dei sistemi che nn sono stati modificati dall'ultima compilazione
					out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.INFO_UNMODIFIED_SYSTEMS_LIST)) + a.a("")); 
				}
				
			}else if (command.equalsIgnoreCase(a.a(""))) {
				
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				// These last two branches need no logon: they build Resources for a requested
				// locale and store that locale in a cookie; the second one also echoes spaceId as
				// a script string.
				Resources res = Resources.getInstance(request, request.getParameter(""));
				Functions.setCookie(response, "",res.getLocale().toString(),a.a(""));
				
				out.println("");
				out.println(a.a(""));
				out.println("");
				
			}else if (command.equalsIgnoreCase(a.a(""))) {
				
				out = new InnerPrintWriter(response.getWriter());
				nocache(response);
				Resources res = Resources.getInstance(request, request.getParameter(""));
				Functions.setCookie(response, "",res.getLocale().toString(),a.a(""));
				
				out.println("");
				out.println(a.a("")+Functions.stringToJs(spaceId)+a.a(""));
				out.println("");
				
			}

		
		} catch (WFRUserNotLogged exc) {
			//visualizza l'interfaccia per effettuare il logon
			out = response.getWriter();
			// Draws the logon form with the exception passed in; if admInt is still null because
			// the failure came before the session lookup, nothing is written.
			if (admInt != null)
				admInt.designLogon(out, spaceId, exc);
			
		} catch (WFRAccessDenied exc) {
			
			// Reuses the writer a branch already took, so a reply that was partly printed
			// continues on the same writer.
			if (out == null)
				out = response.getWriter();
			
			// Plain writers get extra lines around the message, while InnerPrintWriter replies get
			// only the single script line, matching what those branches print on success.
			if (!(out instanceof InnerPrintWriter)) {
				out.println("");
				out.println(a.a(""));
			}
				
			out.println(a.a("")+Functions.stringToJs(exc.getShowMessage(resources))+a.a(""));
			
			if (!(out instanceof InnerPrintWriter)) {
				out.println(a.a(""));
				out.println("");
			}
			
		} catch (Exception e) {
			// Every other exception, including the blocked-address WFRException and parse
			// failures, is logged with spaceId and turned into the response; out may still be null
			// here if the failure came before any writer was taken.
			logger.error("", spaceId, e);
			Functions.formatFinalException(e, out, response, resources);
		}

	}


}
