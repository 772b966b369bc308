/*
 * Renders a form's chart component as a JPEG image on disk and prints a line holding the component
 * code and the image name. generateChart runs the work in a fixed order. First setChartProperties
 * copies title, axes, legend, colors and 3D settings from the component's properties onto the
 * TChart held in myChart. Then handleComponentsSeries builds one HTMLSerie per name in the SERIES
 * property and has each draw onto that same chart. Finally exportImageChart writes the image under
 * the reports directory with a GUID name. innerHTML and designJsObject each call generateChart, so
 * each call writes a new image file.
 */
package wfr.sys.HTMLInterface;

import com.talverex.teechart.TChart;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.exports.ImageExport;
import com.talverex.teechart.legend.LegendAlignment;
import com.talverex.teechart.legend.LegendStyle;
import com.talverex.teechart.legend.LegendTextStyle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLChart extends HTMLElement {
	
	/**
	 * One chart per element, created in the constructor and reused by every generateChart call;
	 * series elements draw onto it through designSerie.
	 */
	private TChart myChart = null;
	
    private static final long serialVersionUID = 2748977133443478746L;
	
	/**
	 * The legend codes below are matched only inside their own switch in setChartProperties, so a
	 * value may repeat across groups: PALETTE and PERCENT are both 3.
	 */
	public final static int AUTO = 1;
    public final static int LASTVALUES = 2;
    public final static int PALETTE = 3;
    public final static int SERIES = 4;
    public final static int VALUES = 5;
    public final static int VALUE = 7;
    public final static int PERCENT = 3;
    public final static int LEFTPERCENT = 1;
    public final static int LEFTVALUE = 2;
    public final static int RIGHTPERCENT = 5;
    public final static int RIGHTVALUE = 6;
    public final static int XVALUE = 10;
    public final static int XANDPERCENT = 8;
    public final static int XANDVALUE = 9;
    public final static int PLAIN = 4;
    public final static int LEFT = 1;
    public final static int RIGHT = 2;
    public final static int TOP = 3;
    public final static int BOTTOM = 4;
    public final static int HORIZONTAL_AREA = 7;
    public final static int HORIZONTAL_BAR = 6;
    public final static int LINE_CHART = 1;
	public final static int AREA_CHART = 4;	
	public final static int FAST_LINE_CHART = 9;
	public final static int PIE_CHART = 3;
	public final static int BAR_CHART = 2;
	
	public final static int GANTT_CHART = 8;	
    public final static int HORIZONTAL_LINE = 5;
	
	public HTMLChart(HTMLInterface htmli, WFRData sys, WFRSystem br, WFRComponent comp, 
			ResultSet rs, PrintWriter out) throws Exception {
		
		super(htmli, sys, br, comp, rs, out);
		myChart = new TChart();
	}
	
	public void innerHTML(WFRPrintWriter dos, String pref) throws Exception {
		
		// Generating here writes the image file as a side effect; the printed line pairs the
		// component code with the returned image name.
		String chartCode =  generateChart();
		
		out.println(a.a("") + component.getCode() + a.a("") + chartCode + a.a(""));  
	}
	
	
	/**
	 * Salva o objeto grafico em disco.
	 * 
	 * @return O endereço onde a imagem está salva.
	 */
	public String exportImageChart(){

		// A fresh GUID per export gives each image file a distinct name, so repeated renders do
		// not overwrite one another.
		String guid = RandomGUID.newGUID();
		// mkdirs creates the reports directory and any missing parents, and does nothing when the
		// directory already exists.
		new File(WFRConfig.reportsGeneratedDir()).mkdirs();
		
		// The file sits directly in the reports directory; its name is the GUID followed by a
		// fixed suffix.
		File generated = new File(WFRConfig.reportsGeneratedDir() + File.separatorChar + guid + a.a(""));
		String pathImage = generated.getAbsolutePath();
		
		try {
			
			ImageExport exporter = myChart.getExport().getImage();
			
			// Width and height come from the TAMANHO and ALTURA properties. Integer.parseInt
			// throws NumberFormatException on blank or non-numeric text, which is not caught here
			// and reaches the caller.
			int width = Integer.parseInt(component.getProperty(ComponentProperty.TAMANHO));
			int height = Integer.parseInt(component.getProperty(ComponentProperty.ALTURA));
			
			// The export size is set before saving, so the JPEG is rendered at the component's
			// dimensions.
			exporter.image(width, height);
			
			exporter.getJPEG().save(pathImage);
			
		} catch (IOException e) {
			// Only IOException is caught; it is logged with the user and the system code, and the
			// method still returns the name below.
			logger.error(htmli.getUser(), 
                    sys.getCode(), e);
		}
		
		// The result is built around the GUID, not from pathImage.
		return a.a("") + guid + a.a("");
	}
	
	/**
	 * Gera as configurações do Gráfico e o escreve em disco.
	 * @throws Exception
	 */
	public String generateChart() throws Exception
	{
		// Properties come first and series second, so the series draw on a chart that is already
		// configured; the export runs last so the image contains every series.
		this.setChartProperties();
		    	
    	this.handleComponentsSeries();
    	
    	String image = this.exportImageChart();		
    	
		return image;
	}
		
	/**
	 * Compõe o gráfico através das series informadas pelo usuário
	 * na propriedade "Series" do componente gráfico atual.
	 * @throws Exception 
	 */
	public void handleComponentsSeries() throws Exception {
		
		// SERIES holds the names of the series components. A value that is blank after trim stops
		// the chart with WFRException before anything is drawn.
		String comps = component.getProperty(ComponentProperty.SERIES).trim();
		if (comps.length() == 0) {
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE);
		}		
		
		String[] series = comps.split(a.a(""));
		
		// The form is looked up again by GUID through sys, so each series name resolves against
		// that form's component list.
		WFRForm fr = sys.getFormByGuid(component.getForm().getGuid());
		for (int i = 0; i < series.length; i++){
			
			String serie = series[i];			
			WFRComponent comp = fr.getComponentByName(serie);
			
			HTMLSerie chartSerie;
			// Each name must resolve to a component whose factory-built element is an HTMLSerie;
			// any other element type fails this cast with ClassCastException.
			chartSerie = (HTMLSerie) HTMLElementFactory.getInstance(htmli, data, comp, sys, rs, out);
			
			// The serie receives this chart, the current request and the permission before
			// designSerie runs, so it draws with the same context as the chart.
			chartSerie.setHtmlChart(this);
			chartSerie.setHttpServletRequest(request);
			chartSerie.setPermission(perm);

			chartSerie.designSerie(myChart);
		}
	}
	
	/**
	 * Copies the component's display properties onto myChart. Unknown codes fall back to defaults:
	 * legend alignment RIGHT, legend style AUTO, text style PLAIN.
	 */
	public void setChartProperties()
	{
		//define chart propertys
		myChart.getHeader().setVisible(true);
		myChart.getAxes().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_EIXOS));
		//define chart title
		myChart.setText(component.getProperty(ComponentProperty.TITULO));
		
		myChart.getLegend().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_LEGENDA));
		
		//define legend alignment
		switch( component.getPropertyAsInt(ComponentProperty.DISPOSICAO_LEGENDA) ){
		
			// For example, DISPOSICAO_LEGENDA 3 selects TOP, while 0 or 9 falls to the default
			// and, like 2, gives RIGHT.
			case LEFT: { myChart.getLegend().setAlignment(LegendAlignment.LEFT); break; }
			case RIGHT: { myChart.getLegend().setAlignment(LegendAlignment.RIGHT); break; }
			case TOP: { myChart.getLegend().setAlignment(LegendAlignment.TOP); break; }
			case BOTTOM: { myChart.getLegend().setAlignment(LegendAlignment.BOTTOM); break; }
			default: { myChart.getLegend().setAlignment(LegendAlignment.RIGHT); break; }
		}
		
		//define legend style
		switch( component.getPropertyAsInt(ComponentProperty.ESTILO_LEGENDA) ){

			case AUTO: { myChart.getLegend().setLegendStyle(LegendStyle.AUTO); break; }
			case LASTVALUES: { myChart.getLegend().setLegendStyle(LegendStyle.LASTVALUES); break; }
			case PALETTE: { myChart.getLegend().setLegendStyle(LegendStyle.PALETTE); break; }
			case SERIES: { myChart.getLegend().setLegendStyle(LegendStyle.SERIES); break; }
			case VALUES: { myChart.getLegend().setLegendStyle(LegendStyle.VALUES); break; }
			default:	{ myChart.getLegend().setLegendStyle(LegendStyle.AUTO); break; }
		}
						
		//define legend text style
		switch( component.getPropertyAsInt(ComponentProperty.ESTILO_TEXTO_LEGENDA) ){
		
			// Text codes run from 1 (LEFTPERCENT) to 10 (XVALUE). For example, 7 gives VALUE,
			// while 0 or 11 gives PLAIN, as 4 does.
			case PERCENT: { myChart.getLegend().setTextStyle(LegendTextStyle.PERCENT); break; }
			case LEFTPERCENT: { myChart.getLegend().setTextStyle(LegendTextStyle.LEFTPERCENT); break; }
			case LEFTVALUE: { myChart.getLegend().setTextStyle(LegendTextStyle.LEFTVALUE); break; }
			case RIGHTPERCENT: { myChart.getLegend().setTextStyle(LegendTextStyle.RIGHTPERCENT); break; }
			case RIGHTVALUE: { myChart.getLegend().setTextStyle(LegendTextStyle.RIGHTVALUE); break; }
			case XVALUE: { myChart.getLegend().setTextStyle(LegendTextStyle.XVALUE); break; }
			case XANDPERCENT: { myChart.getLegend().setTextStyle(LegendTextStyle.XANDPERCENT); break; }
			case XANDVALUE: { myChart.getLegend().setTextStyle(LegendTextStyle.XANDVALUE); break; }
			case VALUE: { myChart.getLegend().setTextStyle(LegendTextStyle.VALUE); break; }
			case PLAIN: { myChart.getLegend().setTextStyle(LegendTextStyle.PLAIN); break; }
			default:	{ myChart.getLegend().setTextStyle(LegendTextStyle.PLAIN); break; }			
		}
		
		// The legend color is set only when WFRAppearance returns non-null, non-empty text for
		// COR_LEGENDA; otherwise the chart keeps its library default. The lookup is repeated for
		// each check and again for the value itself.
		if( WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA)) != null &&
			!WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA)).isEmpty() )
			
			//define legend color
			myChart.getLegend().setColor(Color.fromCode(
					(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA)))
					));
		
		// The background color follows the same rule, using COR.
		if( WFRAppearance.getColor(component.getProperty(ComponentProperty.COR)) != null &&
			!WFRAppearance.getColor(component.getProperty(ComponentProperty.COR)).isEmpty() )
			
			//define chart background color
			myChart.setBackColor(Color.fromCode(
					WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
		
					
		// Unlike the other flags, MOSTRAR_3D goes through Boolean.parseBoolean, so only the text
		// true, in any letter case, turns 3D on.
		myChart.getAspect().setView3D(
			Boolean.parseBoolean(component.getProperty(ComponentProperty.MOSTRAR_3D)));
		
		// Perspective and rotation are fixed at 0 and 360 rather than read from properties; the
		// rest of the aspect comes from ORTOGONAL, ANGULO_ORTOGONAL, PORCENTAGEM_3D and ELEVACAO.
		myChart.getAspect().setPerspective(0);
		
		myChart.getAspect().setOrthogonal(component.getPropertyAsBool(ComponentProperty.ORTOGONAL));		
		
		myChart.getAspect().setOrthoAngle(component.getPropertyAsInt(ComponentProperty.ANGULO_ORTOGONAL));
		
		myChart.getAspect().setRotation(360);
		
		myChart.getAspect().setChart3DPercent(component.getPropertyAsInt(ComponentProperty.PORCENTAGEM_3D));
		
		myChart.getAspect().setElevation(component.getPropertyAsInt(ComponentProperty.ELEVACAO));
		
		myChart.getAspect().setSmoothingMode(true);
	}

	/**
	 * super runs first, then the chart is generated, which writes a new image file each time this
	 * is called.
	 */
	public void designJsObject() throws Exception {
		super.designJsObject();

        String chart =  generateChart();

		out.println(a.a("") + component.getCode() + a.a("") + chart + a.a(""));
		// The title line is printed only under PERMISSION access and when TITULO is not blank; the
		// title is trimmed and escaped with Functions.stringToJs.
		if ((htmli.getAccess() == AccessType.PERMISSION) && (component.getProperty(ComponentProperty.TITULO).trim().length() > 0)) {
			out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.TITULO).trim()) + a.a(""));
		}
	}
}
