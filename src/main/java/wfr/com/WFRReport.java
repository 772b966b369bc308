package wfr.com;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

/**
 * Report of a system, as WFRReportFactory builds it from its content. The standard report is run by the
 * report executable; WFRMakerReport and WFRJasperReport build their filter form from the content in create().
 */
public class WFRReport {

	public enum ReportType {
		Report, MakerReport
	}

	protected WFRSystem sys;
	protected WFRForm form;
	protected StringBuffer allFile;
	protected ReportType type = ReportType.Report;
	protected List<WFRComponent> components = new ArrayList<WFRComponent>();
	protected Map<String, WFRField> sort = new HashMap<String, WFRField>();
	protected List<WFRField> sortList = new ArrayList<WFRField>();
	protected boolean localReportSupport = false;

	private String id;
	private String name;
	private String hash;
	private boolean created = false;

	public WFRReport(final WFRSystem system, final StringBuffer buf) throws WFRException {
		sys = system;
		allFile = buf;
		hash = Functions.MD5AsString(buf.toString());
	}

	/**
	 * Builds the filter form of the report from its content; called once, when the form or the components are
	 * first asked for (the factory names the report after creating it).
	 */
	protected void create() throws WFRException {
		try {
			form = new WFRDBForm(getSystem(), hashCode());
		} catch (Exception e) {
			throw new WFRException(e);
		}

		form.setDescription(getName());
		getSystem().addForm(form);
		form.processForm();
		form.checkDependences();
		allFile = null;
	}

	private synchronized void checkCreated() throws WFRException {
		if (!created) {
			create();
			created = true;
		}
	}

	/**
	 * Runs the report executable over the report file and returns the name of the generated file, named as
	 * WFRJasperReport names its output.
	 */
	public String run(WFRData data, String params, String order, String sessionID, String outputType,
			String user, String systemCode, boolean isDesign) throws Exception {
		String destinationFile = new RandomGUID().toString();
		String[] cmd = new String[] { getCmd(), getFile(), params, order, sessionID, outputType,
				WFRConfig.reportsGeneratedDir() + destinationFile + a.a("") + outputType };

		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		try {
			InputStream out = proc.getInputStream();
			byte[] chunk = new byte[4096];
			while (out.read(chunk) != -1) {
			}
			int exit = proc.waitFor();
			if (exit != 0)
				throw new WFRReportException(ExceptionMessage.ERROR_REPORT_GENERATOR_FAILED, String.valueOf(exit));
		} finally {
			try {
				proc.getOutputStream().close();
				proc.getInputStream().close();
				proc.getErrorStream().close();
			} finally {
				proc.destroy();
			}
		}

		return destinationFile;
	}

	public WFRForm getForm() throws WFRException {
		checkCreated();
		return form;
	}

	public List<WFRComponent> components() throws WFRException {
		checkCreated();
		return components;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public ReportType getType() {
		return type;
	}

	public String getReportsDir() {
		return WFRConfig.reportsDir();
	}

	/** The folder, under WFRConfig.dir(), of the system's report files that WFRReportFactory reads. */
	public String getFilesRTMFolder() {
		return a.a("") + File.separatorChar + a.a("") + sys.getCode();
	}

	/** The name of the report's file in getFilesRTMFolder(), as WFRReportFactory names it. */
	public String getFilenameRTM() {
		return getID() + a.a("");
	}

	public String getFile() {
		return WFRConfig.dir() + File.separatorChar + getFilesRTMFolder() + File.separatorChar + getFilenameRTM();
	}

	public String getCmd() {
		return WFRConfig.reportsExecutable();
	}

	/** The name of the report executable, for running the report on the client. */
	public String getExe() {
		return new File(getCmd()).getName();
	}

	public boolean canDesign() {
		return false;
	}

	public boolean hasLocalReport() {
		return localReportSupport;
	}

	public boolean needsConnection() {
		return false;
	}
}
