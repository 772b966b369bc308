/*
 * Maps a component's single-letter type code to its renderer: getInstance builds the matching
 * HTMLElement subclass, and getComponentName returns a localized label for the codes. Chart ('A')
 * and series ('S') creation can be replaced at run time by registering an HTMLElementInstance
 * through setClassChart or setClassSerie. These registrations live in static fields shared by
 * every caller, so they take effect for all forms rendered afterwards. Codes without a case
 * produce null from getInstance and the unknown label from getComponentName.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Resources;

public class HTMLElementFactory {
	/**
	 * Null means the built-in HTMLChart or HTMLSerie class is used. A registered factory replaces
	 * it for every later call.
	 */
	private static HTMLElementInstance CHART_CLASS = null;
	private static HTMLElementInstance SERIE_CLASS = null;
	
	public static void setClassSerie(HTMLElementInstance element) {
		SERIE_CLASS = element;
	}
	
	public static String getComponentName(WFRComponent com, Resources res) {
		// Default label for codes with no case below. Types 'S' and 'N', which getInstance does
		// build, also receive this label.
		String s = res.getString(ExceptionMessage.LABEL_UNKNOWN);
		switch (com.getType()) {
		case 'E':
			s = res.getString(ExceptionMessage.LABEL_TEXTBOX);
			break;
		case 'L':
			s = res.getString(ExceptionMessage.LABEL_TEXT);
			break;
		case 'M':
			s = res.getString(ExceptionMessage.LABEL_LONG_TEXT);
			break;
		case 'C':
			s = res.getString(ExceptionMessage.LABEL_LIST);
			break;
		case 'H':
			s = res.getString(ExceptionMessage.LABEL_CHECKING);
			break;
		case 'R':
			s = res.getString(ExceptionMessage.LABEL_OPTIONS);
			break;
		case 'B':
			s = res.getString(ExceptionMessage.LABEL_BUTTON);
			break;
		case 'U':
			s = res.getString(ExceptionMessage.LABEL_DUAL_LIST);
			break;
		case 'Z':
			s = res.getString(ExceptionMessage.LABEL_HIDDEN_TEXT);
			break;
		case 'D':
			s = res.getString(ExceptionMessage.LABEL_SUBFORM);
			break;
		case 'A':
			s = res.getString(ExceptionMessage.LABEL_CHART);
			break;
		case 'G':
			s = res.getString(ExceptionMessage.LABEL_GRID);
			break;
		case 'V':
			s = res.getString(ExceptionMessage.LABEL_FRAME);
			break;
		case 'K':
			s = res.getString(ExceptionMessage.LABEL_DYNAMIC_LIST);
			break;
		case 'I':
			s = res.getString(ExceptionMessage.LABEL_IMAGE);
			break;
		case 'T':
			s = res.getString(ExceptionMessage.LABEL_TREEVIEW);
			break;
		}
		return s;
	}

	/**
	 * Retorna Classe de Objetos Baseado no tipo do Componente a ser Renderizado no Formulário 
	 */
	public static HTMLElement getInstance(HTMLInterface htmlf, WFRData data, WFRComponent com, WFRSystem system, ResultSet rs, PrintWriter out) throws Exception {
		// Stays null for any type code without a case below, e.g. 'X', so callers get null rather
		// than an exception.
		HTMLElement ele = null;
		switch (com.getType()) {
		/* Indicação de Classes Renderizadoras de Campos Textuais Persistentes  */
		case 'E':			
			ele = new HTMLEdit(htmlf, data, system, com, rs, out);
			break;
		case 'M':
			ele = new HTMLMemo(htmlf, data, system, com, rs, out);
			break;
		/* Indicação de Classes Renderizadras de Estruturas de Campos Persistentes */
		case 'C':
			ele = new HTMLComboBox(htmlf, data, system, com, rs, out);
			break;
		case 'H':
			ele = new HTMLCheckbox(htmlf, data, system, com, rs, out);
			break;
		case 'R':
			ele = new HTMLRadioGroup(htmlf, data, system, com, rs, out);
			break;
		case 'U':
			ele = new HTMLDualList(htmlf, data, system, com, rs, out);
			break;	
		/* Indicação de Classes Renderizadoras de Campos Ocultos para Persistência	 */
		case 'Z':			
			ele = new HTMLHidden(htmlf, data, system, com, rs, out);
			break;
			/* Indicação de Classes Renderizadoras de Campos Textuais de Apresentação */
		case 'L':
			ele = new HTMLLabel(htmlf, data, system, com, rs, out);
			break;
		/* Indicação de Classes Renderizadoras de Funcionalidades */
		case 'B':
			ele = new HTMLButton(htmlf, data, system, com, rs, out);
			break;
		/* Indicação de Classes Renderizadoras de Detalhes de Formulários */
		case 'D':
			ele = new HTMLDetailPanel(htmlf, data, system, com, rs, out);
			break;
		case 'A':
			// A registered chart factory takes precedence over the built-in class. The series case
			// below follows the same rule with SERIE_CLASS.
			ele = CHART_CLASS != null ? CHART_CLASS.newInstance(htmlf, data, system, com, rs, out) : new HTMLChart(htmlf, data, system, com, rs, out);
			break;
		case 'S':
			ele = SERIE_CLASS != null ? SERIE_CLASS.newInstance(htmlf, data, system, com, rs, out) : new HTMLSerie(htmlf, data, system, com, rs, out);
			break;
		case 'G':
			ele = new HTMLGrid(htmlf, data, system, com, rs, out);
			break;
		case 'V':
			ele = new HTMLGroupBox(htmlf, data, system, com, rs, out);
			break;
		case 'K':
			ele = new HTMLLookup(htmlf, data, system, com, rs, out);
			break;
		case 'I':
			ele = new HTMLImage(htmlf, data, system, com, rs, out);
			break;
		case 'T':
			ele = new HTMLTreeview(htmlf, data, system, com, rs, out);
			break;
		case 'N':
			ele = new HTMLTreeViewLevel(htmlf, data, system, com, rs, out);
			break;
		}
		return ele;
	}
	
	/**
	 * Builds a hidden element whatever the component's type code is.
	 */
	public static HTMLHidden getHiddenInstance(HTMLInterface htmlf, WFRData data, WFRComponent com, WFRSystem system, ResultSet rs, PrintWriter out) throws Exception {
		return new HTMLHidden(htmlf, data, system, com, rs, out);
	}
	
	public static void setClassChart(HTMLElementInstance html) {
		HTMLElementFactory.CHART_CLASS = html;
	}
	
	
}
