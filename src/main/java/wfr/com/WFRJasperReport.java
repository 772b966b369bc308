/*
 * Loads a JasperReports XML design from the reports directory, compiles it, and builds a prompt
 * form with one text-entry component for each promptable parameter that is not system-defined. At
 * run time, the encoded parameter string becomes a map, and each promptable value is converted to
 * its parameter's declared Java class. The report is then filled over the system's JDBC
 * connection. The filled print is exported under a random GUID in the generated-reports directory,
 * with the exporter chosen by the output type; one output type writes each page as a separate
 * image file. create must run before run, because run reads the compiled report that create
 * stores.
 */
package wfr.com;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import unnamed.a;

import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class WFRJasperReport extends WFRReport {

    /**
     * Compiled report, set by create and read by both run and createComponents; it stays null
     * until create succeeds.
     */
    private JasperReport report;

    protected void create() throws WFRException {
        
        // The design file name is the text of allFile that begins 8 characters past the first
        // occurrence of one marker and ends before the next occurrence of a second marker in that
        // remainder; if the second marker is absent, the substring call throws
        // StringIndexOutOfBoundsException.
        String fileName = allFile.substring(allFile.indexOf(a.a("")) + 8); //$NON-NLS-1$
        fileName = fileName.substring(0, fileName.indexOf(a.a(""))); //$NON-NLS-1$
        
        try {
            File reportFile = new File(WFRConfig.reportsDir() + a.a("") + fileName); //$NON-NLS-1$
            
            // Parse and compile errors both arrive as JRException and are rethrown wrapped in
            // WFRException, so callers of create handle one exception type.
            JasperDesign jasper = JRXmlLoader.load(reportFile);
            report = JasperCompileManager.compileReport(jasper);
        } catch (JRException e) {
            throw new WFRException(e);
        }
        
        // Components are built only after compilation, because createComponents reads the compiled
        // report's parameters; allFile is not read again by this class, so it is cleared.
        createComponents();
        allFile = null;
    }

    /**
     * Returns only the GUID base name, not a path; the written files live in
     * WFRConfig.reportsGeneratedDir() under that name plus a separator and the output type (and a
     * page number for the image type).
     */
    public String run(WFRData system, String parameters, String sql, String ordering,
            String outputType, String multithread, String duplicates,
            boolean isdesign) throws Exception {
        
        RandomGUID gen = new RandomGUID();
        String destinationFile = gen.toString();
        
        try {
            JasperPrint jasperPrint;
            
            // The first 7 characters are skipped as a prefix; a null string, or one of 7
            // characters or fewer, fills the report with no parameter map at all, so no prompt
            // values are passed.
            if(parameters != null && parameters.length() > 7) {
                JRParameter[] parms = report.getParameters();
                Map parmsMap = Functions.stringToMap(parameters.substring(7), a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
                Map filledParamsMap = new HashMap();
                
                for(int i = 0; i < parms.length; ++i) {
                    JRParameter jrParameter = parms[i];
                    
                    // Only prompted, user-defined parameters are filled; one parameter with a
                    // fixed name always receives the reports directory instead of any user value.
                    if(jrParameter.isForPrompting() && !jrParameter.isSystemDefined()) {
                        if(a.a("").equals(jrParameter.getName())) { //$NON-NLS-1$
                            filledParamsMap.put(jrParameter.getName(), getReportsDir());
                        } else {
                            String aValue = (String) parmsMap.get(jrParameter.getName());
                            
                            // Range pairs: when the next declared parameter is named after this
                            // one plus a suffix, the value is split on a separator. The first
                            // token stays here and the second is put into parmsMap under the next
                            // name, which the next loop pass then reads; with value "x<sep>y",
                            // this parameter gets x and the next gets y. The bound check keeps
                            // parms[i + 1] valid.
                            if(aValue != null && i < parms.length - 1) {
                                if(parms[i + 1].getName().equals(jrParameter.getName() + a.a(""))) { //$NON-NLS-1$
                                    String[] tokens = aValue.split(a.a("")); //$NON-NLS-1$
                                    
                                    if(tokens.length >= 1)
                                        aValue = tokens[0];
                                    
                                    if(tokens.length >= 2)
                                        parmsMap.put(jrParameter.getName() + a.a(""), tokens[1]); //$NON-NLS-1$
                                }
                                
                                // Same split for a second naming form; it works on aValue as
                                // already cut down by the first check.
                                if(parms[i + 1].getName().equals(jrParameter.getName().replace(a.a(""), "") + a.a(""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    String[] tokens = aValue.split(a.a("")); //$NON-NLS-1$

                                    if(tokens.length >= 1)
                                        aValue = tokens[0];
                                    
                                    if(tokens.length >= 2)
                                        parmsMap.put(jrParameter.getName().replace(a.a(""), "") + a.a(""), tokens[1]);                                     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                }
                            }
                            
                            // An absent value is stored as an explicit null entry, not left out of
                            // the map.
                            if(aValue == null) {
                                filledParamsMap.put(jrParameter.getName(), null);
                            } else {
                                Variant v = new Variant(aValue);
                                
                                // The first matching class wins, so the order matters: Timestamp
                                // and Time extend java.util.Date and must be tested before Date.
                                // Likewise, BigDecimal, Long, Integer and Float come before the
                                // general Number case, which yields a Double. Integer goes through
                                // a long and intValue, so values outside the int range wrap. Any
                                // other class gets the string.
                                if(Timestamp.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), new Timestamp(v.getDate().getTime()));
                                else if(Time.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), new Time(v.getDate().getTime()));
                                else if(Date.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), v.getDate());
                                else if(BigDecimal.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), BigDecimal.valueOf(v.getDouble()));
                                else if(Long.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), v.getLong());
                                else if(Integer.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), v.getLong().intValue());
                                else if(Float.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), v.getDouble().floatValue());
                                else if(Number.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), v.getDouble());
                                else if(Boolean.class.isAssignableFrom(jrParameter.getValueClass()))
                                    filledParamsMap.put(jrParameter.getName(), v.getBoolean());
	                                else if(String.class.isAssignableFrom(jrParameter.getValueClass()))
	                                    filledParamsMap.put(jrParameter.getName(), v.getString());
	                                else
	                                    filledParamsMap.put(jrParameter.getName(), v.getString());
                            }
                        }
                    }
                }
                
                jasperPrint = JasperFillManager.fillReport(report, filledParamsMap, system.connection().getConnection());
            } else {
                jasperPrint = JasperFillManager.fillReport(report, null, system.connection().getConnection());
            }
        
            JRExporter exporter = null;
            
            // Each branch compares the output type with a fixed name; any unmatched type falls
            // through to the PDF exporter. The text exporter is given 8-by-8 pixel character
            // cells.
            if (outputType.equals(a.a(""))) {
                exporter = new JRHtmlExporter();
            } else if (outputType.equals(a.a(""))) {
                exporter = new JRRtfExporter();
            } else if (outputType.equals(a.a(""))) {
                exporter = new JRTextExporter();
                exporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Integer(8));
                exporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Integer(8));
            } else if (outputType.equals(a.a(""))) {
                exporter = new JRXlsExporter();
            } else if (outputType.equals(a.a(""))) {
                // One page-sized RGB image and its Graphics2D are reused for every page: each page
                // index is rendered into it and then written out. The six-digit, ungrouped format
                // turns page index 3 into "000003", so file names sort in page order starting from
                // 000000.
                BufferedImage bufferedImage = new BufferedImage(jasperPrint.getPageWidth(), jasperPrint.getPageHeight(), BufferedImage.TYPE_INT_RGB);
                
                DecimalFormat df = new DecimalFormat();
                
                df.setMinimumIntegerDigits(6);
                df.setMaximumIntegerDigits(6);
                df.setGroupingUsed(false);
                
                exporter = new JRGraphics2DExporter();
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, bufferedImage.createGraphics());                            
                
                for (int i = 0; i < jasperPrint.getPages().size(); i++) {
                    String outputFileName = destinationFile + a.a("") + df.format(i) + a.a("") + outputType;
                             
                    exporter.setParameter(JRGraphics2DExporterParameter.PAGE_INDEX, i);
                    exporter.exportReport();
                    
                    ImageIO.write(bufferedImage, a.a(""), new File(WFRConfig.reportsGeneratedDir() + outputFileName));
                }
            } else {
                exporter = new JRPdfExporter();
            }
            
            // Every type except the image type is exported here as a single file; the image branch
            // has already written its files inside the loop.
            if (!outputType.equals(a.a(""))) {
                String outputFileName = destinationFile + a.a("") + outputType;
                
                exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
                exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, WFRConfig.reportsGeneratedDir() + outputFileName);
    
                exporter.exportReport();
            }
        } catch (Throwable t) {
            throw t;
        }
        
        return destinationFile;
    }

    /**
     * Construction only passes the system and source buffer to WFRReport; compilation happens
     * later in create.
     */
    public WFRJasperReport(final WFRSystem system, final StringBuffer buf) throws WFRException {
        super(system, buf);
    }

    public boolean hasLocalReport() {
        return false;
    }

    /**
     * Creates a WFRDBForm keyed by this object's hash code and registers it with the system. It
     * then adds one required entry component per promptable, non-system parameter, stacked 65
     * units apart from y = 25, so the third component sits at y = 155.
     */
    private void createComponents() throws WFRException {
        try {
            form = new WFRDBForm(getSystem(), hashCode());
        } catch (Exception e) {
            throw new WFRException(e);
        }

        form.setDescription(getName());
        getSystem().addForm(form);

        int depy = 25;
        
        JRParameter[] parameters = report.getParameters();
        
        for(int i = 0; i < parameters.length; ++i) {
            JRParameter parameter = parameters[i];
            
            if(parameter.isSystemDefined() || !parameter.isForPrompting())
                continue;
            
            Map circ = new HashMap();
            
            // sqlType is never changed from VARCHAR, so the width branch below always takes its
            // else path, and every field is typed as text whatever the parameter's class.
            int sqlType = Types.VARCHAR;
            
            circ.put(ComponentProperty.CAMPO, parameter.getName());
            circ.put(ComponentProperty.CRITERIA, parameter.getName());

            // This is string concatenation, so index 2 yields the prefix followed by "21", not
            // "3".
            circ.put(ComponentProperty.NOME, a.a("") + String.valueOf(i) + 1); //$NON-NLS-1$
            circ.put(ComponentProperty.DESCRICAO, parameter.getDescription());
            circ.put(ComponentProperty.POSICAO_Y, String.valueOf(depy));
            circ.put(ComponentProperty.POSICAO_X, a.a("")); //$NON-NLS-1$
            circ.put(ComponentProperty.ALTURA, a.a("")); //$NON-NLS-1$

            if (sqlType == Types.DOUBLE || sqlType == Types.INTEGER || sqlType == Types.DATE) {
                circ.put(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
            } else {
                circ.put(ComponentProperty.TAMANHO, a.a("")); //$NON-NLS-1$
            }

            char circType = 'E'; // Campo de digitacao integral

            WFRComponent comp;
            try {
                comp = new WFRComponent(form, circ, circType);
            } catch (Exception e2) {
                throw new WFRException(e2);
            }
            
            // The field carries only a data type, with no table or column names.
            WFRField f = new WFRField(getSystem(), null, null, null, null, new WFRDataType(sqlType, getSystem()));
            comp.setDataFields(new WFRField[] { f });
            comp.setRequired(true);
            comp.findParameters();
            this.components.add(comp);
            form.addComponent(comp, ""); //$NON-NLS-1$
            
            depy += 65;
        }

        // processForm and checkDependences run once, after every component has been added to the
        // form.
        form.processForm();
        form.checkDependences();
    }

    /**
     * Returns true because run fills the report through system.connection().
     */
    public boolean needsConnection() {
        return true;
    }
}
