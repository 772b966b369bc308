/*
 * Appends one timing record for a rule run to a per-system text file under the configuration
 * directory. process() locks on the rule's system object, builds the file path from the current
 * date-time and the lower-cased system code, and writes a header of localized labels only when the
 * file does not exist yet. It then appends a newline and the record from audit(): start time, end
 * time, user login, form description, rule name and elapsed milliseconds. Write errors are logged,
 * not thrown.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class FlowAuditTime {

	private static Logger logger = Logger.getLogger(FlowAuditTime.class);
	
	private WFRRule rule;
	
	public void process() {
		// Rules sharing the same system object run this block one at a time, so the exists check,
		// the header decision and the append cannot interleave; rules of different systems still
		// write in parallel.
		synchronized (rule.getSystem()) {
			// The file name comes from the current date-time, so a new file (with a fresh header)
			// starts whenever the formatted value changes.
			String nameFile = Functions.formatDateTime(new Date(), a.a("")) +	a.a("");
			
			// Header (new file only) and record are gathered here so the file gets a single write.
			StringBuilder content = new StringBuilder();
			
			// Determine o nome do arquivo a ser criado
			File arquive = new File(WFRConfig.configDir() + File.separator + a.a("") + File.separator + 
					a.a("") + File.separator + rule.getSystem().getCode().toLowerCase(), nameFile);
			
			// Caso ele já não exista
			if (!arquive.exists()) {
				// Cria os diretórios
				arquive.getParentFile().mkdirs();
				
				// Gera o cabeçalho do arquivo
				StringBuilder stLabel = new StringBuilder();
				
				// The six header labels follow the same order as the fields written by audit():
				// initial date, final date, user, form, rule, time.
				stLabel.append(a.a("")).append(rule.resources.getString(
						ExceptionMessage.LABEL_INITIAL_DATE)).append(a.a(""));

				stLabel.append(a.a("")).append(rule.resources.getString(
						ExceptionMessage.LABEL_FINAL_DATE)).append(a.a(""));

				stLabel.append(a.a("")).append(rule.resources.getString(
						ExceptionMessage.LABEL_USER)).append(a.a(""));

				stLabel.append(a.a("")).append(rule.resources.getString(
						ExceptionMessage.LABEL_FORM)).append(a.a(""));

				stLabel.append(a.a("")).append(rule.resources.getString(
						ExceptionMessage.LABEL_RULE)).append(a.a(""));

				stLabel.append(a.a("")).append(rule.resources.getString(
						ExceptionMessage.LABEL_TIME)).append(a.a(""));

				content.append(stLabel);
			}

			// Each record is preceded by a newline, so the file never ends with one.
			content.append("\n").append(audit());


			
			// Efetua a auditoria no arquivo
			FileOutputStream arquivo = null; 
			try {
				// Append mode is true for an existing file; for a new file it is false and the
				// stream creates it, matching the header decision made under the same lock.
				arquivo = new FileOutputStream(arquive, arquive.exists());
				arquivo.write(content.toString().getBytes(Settings.CHARSET));
			} catch (Exception ex) {
				// Any failure, including encoding, is logged with the system code and the record
				// is dropped; process() still returns normally.
				logger.error("SYSTEM", rule.getSystem().getCode(), ex);
			} finally {
				if (arquivo != null) {
					try {
						// A failed close is ignored.
						arquivo.close();
					} catch (IOException ex) {
					}
				}
			}
		}
	}
    
    /**
     * Only stores the rule; its times, data, fields and resources are read later, when process()
     * runs.
     */
    public FlowAuditTime(WFRRule rule) {
		this.rule = rule;
	}

	/**
	 * Both start and end time must be set, since each is formatted and getTime() is called on
	 * both.
	 */
	private StringBuilder audit() {
	
		StringBuilder content = new StringBuilder();
		// grava hora inicial
		content.append(Functions.formatDateTime(this.rule.getStartTime() , "dd/MM/yyyy HH:mm:ss")).append(a.a(""));
		
		// grava hora final
		content.append(Functions.formatDateTime(this.rule.getEndTime() , "dd/MM/yyyy HH:mm:ss")).append(a.a(""));
		
		// grava dados do usuario
		if (this.rule.getData() != null && this.rule.getData().getUser() != null) {
			content.append(a.a("")).append(this.rule.getData().getUser().getLogin()).append(a.a(""));
		}
		
		// Runs whether or not the user block above was written.
		content.append(a.a(""));
		// grava descricao do formulario
		if (this.rule.fields != null && this.rule.fields.getForm() != null) {
			// The form description is passed through Functions.stringToJava before writing;
			// skipped when fields or the form is null.
			content.append(a.a("")).append(Functions.stringToJava(this.rule.fields.getForm().getDescription())).append(a.a(""));
		}
		
		content.append(a.a(""));
		
		// grava descricao da regra 
		content.append(a.a("")).append(Functions.stringToJava(this.rule.getRuleName())).append(a.a(""));
		
		// tempo decorrido em milissegundos
		long alfa1 = (this.rule.getEndTime().getTime() - this.rule.getStartTime().getTime());
		// Elapsed time is end minus start in milliseconds, e.g. start 10:00:00.000 and end
		// 10:00:02.500 give 2500; an end before the start gives a negative value.
		content.append(alfa1);
		
		return  content ;
	}

}
