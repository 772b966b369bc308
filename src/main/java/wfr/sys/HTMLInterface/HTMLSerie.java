/*
 * Turns one chart-series component into points on a chart, reading its settings from the
 * component's properties. designSerie picks the series class from TIPO_GRAFICO and calls the
 * matching fillChart, which applies appearance settings through setSeriesProperties and adds
 * points through plotChart. Points come either from the component's SQL query (getResultset) or
 * from a load rule run in a transaction, whose Map or List result is wrapped in a cached row set.
 * For the SQL path, the column types of the X and Y fields decide which add overload is used, and
 * unsupported pairs raise a WFRException naming the chart held in htmlChart. innerHTML does not
 * render the series itself; it finds the chart component that lists this series and renders that
 * chart.
 */
package wfr.sys.HTMLInterface;

import com.talverex.teechart.DateTime;
import com.talverex.teechart.TChart;
import com.talverex.teechart.drawing.ChartPen;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.drawing.DashStyle;
import com.talverex.teechart.styles.Area;
import com.talverex.teechart.styles.Bar;
import com.talverex.teechart.styles.FastLine;
import com.talverex.teechart.styles.Gantt;
import com.talverex.teechart.styles.HorizArea;
import com.talverex.teechart.styles.HorizBar;
import com.talverex.teechart.styles.HorizLine;
import com.talverex.teechart.styles.Line;
import com.talverex.teechart.styles.MarksStyle;
import com.talverex.teechart.styles.MultiBars;
import com.talverex.teechart.styles.Pie;
import com.talverex.teechart.styles.PointerStyle;
import com.talverex.teechart.styles.Series;
import com.talverex.teechart.styles.SeriesPointer;
import com.talverex.teechart.styles.ValueList;
import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;

public class HTMLSerie extends HTMLElement{

	private static final long serialVersionUID = 2748977133443478746L;
	/**
	 * Each group of codes is compared with a different component property, so equal numbers in
	 * different groups do not clash: RESULTSET/FLOW for ORIGEM_DADOS, SIDEALL to SIDE for
	 * DISPOSICAO, LABEL to XY for CONTEUDO_MARCAS, PEN/DOTS for TIPO_PLOTAGEM.
	 */
	public static final int RESULTSET = 0x01;
	public static final int LABEL = 0x01;
	public static final int PEN = 0x01;
	public static final int LABELPERCENT = 0x02;
	public static final int SIDEALL = 0x01;
	public static final int STACKED = 0x02;
	public static final int SELFSTACK = 0x03;
	public static final int SIDE = 0x04;
	public static final int LABELPERCENTTOTAL = 0x03;
	public static final int FLOW = 0x02;
	public static final int DOTS = 0x02;
	public static final int LEGEND = 0x05;
	public static final int LABELVALUE = 0x04;
	public static final int PERCENT = 0x06;
	public static final int PERCENTTOTAL = 0x07;
	public static final int VALUE = 0x08;
	public static final int XVALUE = 0x09;
	public static final int XY = 0x0A;
	/**
	 * Owning chart. The SQL path of plotChart(Series) reads its description or name for error
	 * messages, so setHtmlChart must be called before that path runs.
	 */
	public HTMLChart htmlChart=null;
	/**
	 * Plot-event handlers handed to processEvents and doJsEvent after the base element's events
	 * are processed.
	 */
	protected List<String> onPlotSerie = new ArrayList<String>();

	public HTMLSerie(HTMLInterface htmli, WFRData wfrdata, WFRSystem wfrsystem, WFRComponent wfrcomponent, ResultSet resultset, PrintWriter printwriter) throws Exception {
		super(htmli, wfrdata, wfrsystem, wfrcomponent, resultset, printwriter);
	}
	
	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();
	}
	
	@Override
	public void processEvents() throws Exception {
		super.processEvents();
		processEvents(a.a(""), onPlotSerie);
		doJsEvent(a.a(""), onPlotSerie);
	}
	/**
	 * Runs the load rule, turns a Map result into two-column rows, and wraps a List in a cached
	 * row set positioned before the first row. It returns null when the rule yields neither a Map
	 * nor a List, including when no rule is configured. It also returns null when the String check
	 * below rejects the result.
	 */
	protected ResultSet getSeriesResultSet(int getListRule, Criteria inputCriteria) throws Exception
	{
		ResultSet serieResultSet = null;
		Object list = executeGetDataListRule(getListRule, inputCriteria);
		// A String result that equals, ignoring case, the text tested here skips all conversion
		// and leaves the result null; any other result goes on.
		if(!(list instanceof String) || !((String) list).equalsIgnoreCase(a.a("")))
		{
			// If either field name is blank, both are overwritten, the label becoming DESCRIPTION.
			// This changes the component's properties for every later read, not just this call.
			if(component.getProperty(ComponentProperty.CAMPO_VALOR).equals("") || component.getProperty(ComponentProperty.CAMPO_ETIQUETA).equals(""))
			{
				component.setProperty(ComponentProperty.CAMPO_VALOR,a.a(""));
				component.setProperty(ComponentProperty.CAMPO_ETIQUETA,"DESCRIPTION");
			}
			if(list instanceof Map)
			{
				// Each entry becomes a row [key, value], e.g. {"A"="10"} gives [["A","10"]]. Row
				// order follows the map's key iteration, and the caller's map is emptied
				// afterwards.
				Map<String, String> map = (Map<String, String>) Map.class.cast(list);
				List<List<Object>> rows;
				
				if(map.size() == 0) {
					// An empty map still yields an empty row set rather than null.
					rows = Collections.emptyList();
				} else {
					rows = new ArrayList<List<Object>>(map.size());
			
					for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
						Object val = iter.next();
						List<Object> cols = new ArrayList<Object>(2);
						
						cols.add(val);
						cols.add(map.get(val));
						rows.add(cols);
					}
					
					map.clear();
				}
				
				list = rows;
			}
			
			if(list instanceof List)
			{
				// The row set receives the value and label field names with the rows, and
				// beforeFirst lets the next() loop in plotChart start at the first row.
				serieResultSet = new CachedRowSetImpl2();
				((CachedRowSetImpl2)serieResultSet).populate2(((List)list), component.getProperty(ComponentProperty.CAMPO_VALOR), component.getProperty(ComponentProperty.CAMPO_ETIQUETA));
				serieResultSet.beforeFirst();
			}
		}
		return serieResultSet;
	}
	/**
	 * Runs the rule named in NOME_FLUXO with three parameters: the option code, then the value and
	 * type of the first criteria item, or nulls. It returns the rule's result object, or null when
	 * no rule name is set.
	 */
	private Object executeGetDataListRule(int opcao, Criteria inputCriteria) throws Exception
	{
		String ruledecarga = component.getProperty(ComponentProperty.NOME_FLUXO);
		Object dataList = null;
		WFRRule regra;
		if(ruledecarga != null && ruledecarga.length() > 0)
		{
			// Rules the JS manager reports as JS rules are refused with an exception.
			if(sys.getJSManager().isJSRule(ruledecarga))
			{
				throw new Exception(a.a(""));
			}
			Variant pars[] = new Variant[3];
			pars[0] = VariantPool.get(Long.valueOf(opcao));
			
			if(inputCriteria == null || inputCriteria.size() == 0)
			{ 
				pars[1] = Variant.VARIANT_NULL;
				pars[2] = Variant.VARIANT_NULL;
			}
			else
			{
				// Only the first key returned by the criteria is passed to the rule; any further
				// items are ignored.
				Iterator itr = inputCriteria.getKeys();
				String key = (String)itr.next();
				Criteria.CriteriaItem criteriaItem = inputCriteria.getItem(key);
				pars[1] = VariantPool.get(criteriaItem.value);
				pars[2] = VariantPool.get(criteriaItem.type);
			}
			try
			{
				WFRRuleClient rulesClient = new WFRRuleClient(sys, data, null, request);

				// The rule sees the current record through form data built from rs, so rs must be
				// a WFRResultSet or the cast fails.
				WFRFormData formData = new WFRFormData((WFRResultSet) rs, request, component.getForm(), data, out);
				formData.fill((WFRResultSet) rs);
				regra = sys.getRuleManager().getRuleClass(ruledecarga, rulesClient, data.connection(), formData, htmli.isDevelopmentMode());
				// The transaction is opened before execute so the commit below, or the rollback in
				// the catch, closes the same unit of work.
				data.connection().startTransactionIfNecessary();
				Variant result = regra.execute(pars);
				dataList = result.getObject();
				data.connection().commitTransaction();
			}
			catch(Exception e) {
				logger.error("SYSTEM", sys.getCode(), a.a("") + ruledecarga + a.a(""), e);
				// A failed rollback is only logged; the rule's original exception is what the
				// caller receives.
				try {
					if(data != null)
						data.connection().rollbackTransaction();
				} catch(Exception e2) {
					logger.error("SYSTEM", sys.getCode(), a.a("") + ruledecarga + a.a(""), e2);
				}
				throw e;
			}						
			
		}
		return dataList;
	}
	/**
	 * Performs the same Map-to-rows conversion, but names the columns with CAMPO_CHAVE and
	 * CAMPO_LISTA. Any non-Map input returns null. The row set is moved to its first row only when
	 * position equals RESULTSET (1).
	 */
	protected ResultSet getResultSetFromMap(Object list, int position) throws SQLException
	{
		ResultSet resultSet = null;
		if(list instanceof Map)
		{
			Map<String, String> map = (Map<String, String>) Map.class.cast(list);
			List<List<Object>> rows;
			
			if(map.size() == 0) {
				rows = Collections.emptyList();
			} else {
				rows = new ArrayList<List<Object>>(map.size());
		
				for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
					Object val = iter.next();
					List<Object> cols = new ArrayList<Object>(2);
					
					cols.add(val);
					cols.add(map.get(val));
					rows.add(cols);
				}
				
				map.clear();
			}
			
			resultSet = new CachedRowSetImpl2();
			((CachedRowSetImpl2)resultSet).populate2(rows, component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));
			
			if(position == RESULTSET)
				resultSet.first();
			
		}
		return resultSet;
	}
	/**
	 * Appearance shared by every series type; the typed overloads call it last. Marks visibility
	 * set here from VISIVEL is overwritten by setMarks whenever plotChart runs afterwards.
	 */
	public void setSeriesProperties(Series series)
	{
		series.getMarks().setVisible(Boolean.parseBoolean(component.getProperty(ComponentProperty.VISIVEL)));
		series.setShowInLegend(component.getPropertyAsBool(ComponentProperty.APARECER_EM_LEGENDA));
		// Colour is applied only when COR is set, mapped through WFRAppearance before conversion.
		if(component.getProperty(ComponentProperty.COR) != null && component.getProperty(ComponentProperty.COR) != "")
			series.setColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
		series.setTitle(component.getProperty(ComponentProperty.TITULO));
		series.setColorEach(Boolean.parseBoolean(component.getProperty(ComponentProperty.COR_PARA_CADA)));
	}
	public void setSeriesProperties(Line line)
	{
		// Plot type 1 (PEN) draws a dash-dot line of LINHA_ESPESSURA width with a 1-pixel black
		// outline. Any other value shows rectangle pointers at each point instead.
		if(component.getPropertyAsInt(ComponentProperty.TIPO_PLOTAGEM) == PEN )
		{
			ChartPen pen = line.getLinePen();
			pen.setWidth(component.getPropertyAsInt(ComponentProperty.LINHA_ESPESSURA));
			pen.setStyle(DashStyle.DASHDOT);
			pen = line.getOutLine();
			pen.setWidth(1);
			pen.setColor(Color.BLACK);
			pen.setVisible(true);
		}
		else
		{
			SeriesPointer pointer = line.getPointer();
			pointer.setInflateMargins(true);
			pointer.setStyle(PointerStyle.RECTANGLE);
			pointer.setVisible(true);
			pointer.setInflateMargins(true);
		}
		// The cast selects the Series overload; without it this call would resolve to this same
		// method and recurse without end.
		setSeriesProperties((Series)line);
	} 
	
	public void setSeriesProperties(Bar bar)
	{
		// 1 gives SIDEALL, 2 STACKED and 3 SELFSTACK; every other value, including 4, falls to
		// SIDE.
		switch(component.getPropertyAsInt(ComponentProperty.DISPOSICAO)) {
		case SIDEALL:
			bar.setMultiBar(MultiBars.SIDEALL);
			break;
		case STACKED://Empilhado
			bar.setMultiBar(MultiBars.STACKED);
			break;
		case SELFSTACK://Empilhado por serie
			bar.setMultiBar(MultiBars.SELFSTACK);
			break;
		default:
			bar.setMultiBar(MultiBars.SIDE);
		}
		setSeriesProperties((Series)bar);
	}
	public void setSeriesProperties(Area area)
	{
		area.setStairs(component.getPropertyAsBool(ComponentProperty.DEGRAU));
		setSeriesProperties((Series)area);
	}
	public void setSeriesProperties(FastLine fastline)
	{
		// Not every point is drawn, so dense data is thinned when rendered.
		fastline.setDrawAllPoints(false);
		setSeriesProperties((Series)fastline);
	}
	
	public void setSeriesProperties(Pie pie) {
		// Pulls the largest slice out by DISTANCIA_MAIOR_FATIA and forces a round pie when
		// CIRCULAR is set.
		pie.setExplodeBiggest(component.getPropertyAsInt(ComponentProperty.DISTANCIA_MAIOR_FATIA));
		pie.setCircled(component.getPropertyAsBool(ComponentProperty.CIRCULAR));
		setSeriesProperties((Series)pie);
	}
	public void setMarks(Series series)
	{
		series.getMarks().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_MARCAS));
		// Maps CONTEUDO_MARCAS to a mark style, e.g. 2 gives LABELPERCENT. Both 8 and any unknown
		// value give VALUE.
		switch(component.getPropertyAsInt(ComponentProperty.CONTEUDO_MARCAS))
		{
		case LABEL:
			series.getMarks().setStyle(MarksStyle.LABEL);
			break;
		case LABELPERCENT:
			series.getMarks().setStyle(MarksStyle.LABELPERCENT);
			break;
		case LABELPERCENTTOTAL:
			series.getMarks().setStyle(MarksStyle.LABELPERCENTTOTAL);
			break;
		case LABELVALUE:
			series.getMarks().setStyle(MarksStyle.LABELVALUE);
			break;
		case LEGEND:
			series.getMarks().setStyle(MarksStyle.LEGEND);
			break;
		case PERCENT:
			series.getMarks().setStyle(MarksStyle.PERCENT);
			break;
		case PERCENTTOTAL:
			series.getMarks().setStyle(MarksStyle.PERCENTTOTAL);
			break;
		case XVALUE:
			series.getMarks().setStyle(MarksStyle.XVALUE);
			break;
		case XY:
			series.getMarks().setStyle(MarksStyle.XY);
			break;
			default:
			series.getMarks().setStyle(MarksStyle.VALUE);
			break;
		}
	}
	/**
	 * ORIGEM_DADOS 1 reads the component's SQL and 2 reads the load rule; any other value adds no
	 * points.
	 */
	public void plotChart(Series series) throws Exception
	{
		ResultSet resultSet = null;
		String campoAxisX, campoAxisY, campoLabelY;
		
		switch(component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
		case RESULTSET://resultset
			resultSet = getResultset();

			campoLabelY = component.getProperty(ComponentProperty.CAMPO_ETIQUETA).trim();
			campoAxisX = component.getProperty(ComponentProperty.CAMPO_VALOR).trim();
			campoAxisY = component.getProperty(ComponentProperty.CAMPO_VALOR_Y).trim();
			// The label column is optional; when blank, points are added without text.
			boolean tLabelY = campoLabelY.length() > 0;
			setMarks(series);
			while (resultSet.next()) {

				boolean isData = isDate(resultSet, campoAxisX);
				boolean isNumber = isNumeric(resultSet, campoAxisX);
				boolean ySdate = isDate(resultSet, campoAxisY);
				boolean yNsnumeric = isNumeric(resultSet, campoAxisY);
				boolean yNString = isString(resultSet, campoAxisY);

				String chartName, label = null;
				// Name used in error messages: the chart description, or its name when the
				// description is blank.
				if((chartName = htmlChart.getDescription()) == null || chartName.trim().length() == 0)
					chartName = htmlChart.getName();
				label = tLabelY && resultSet.getString(campoLabelY) != null ? resultSet.getString(campoLabelY) : "";
				
				// With DISPOSICAO 1 only the Y value (and label) is added and the X column is
				// ignored, so no type checks apply.
				if(component.getPropertyAsInt(ComponentProperty.DISPOSICAO)== 1)
				{
					if(tLabelY)
						series.add(resultSet.getDouble(campoAxisY), label);
					else
						series.add(resultSet.getDouble(campoAxisY));
				}
				else 
				if (isData)		  //é data
				{
					// X is a date. A date Y adds a date pair, a numeric Y adds date/value (plus
					// label), and any other Y type is an error.
					if(ySdate)	  //y é data
						series.add(new DateTime(resultSet.getTimestamp(campoAxisX).getTime()), new DateTime(resultSet.getTimestamp(campoAxisY).getTime()));
					else
					if(yNsnumeric){ //y númerico
						if(tLabelY)
							series.add(new DateTime(resultSet.getTimestamp(campoAxisX).getTime()), resultSet.getDouble(campoAxisY), label);
						else
							series.add(new DateTime(resultSet.getTimestamp(campoAxisX).getTime()), resultSet.getDouble(campoAxisY));
					}
					else{
						// E.g. X DATE with Y VARCHAR lands here and aborts plotting with the
						// text/axis message.
						String text = getResources().getString(ExceptionMessage.ERROR_TEXT_X_Y_AXIS);
						throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE,series.getDescription(),chartName,text);
					}
				}
				else   //não é data	
				if (isNumber) 	//x númerico
				{
					// X is numeric. A character Y becomes the point's text, while a numeric Y adds
					// an x/y pair (plus label when configured).
					if(yNString) //y é string
						series.add(resultSet.getDouble(campoAxisX), resultSet.getString(campoAxisY));
					else
					if(yNsnumeric){ //y númerico 
						if(tLabelY)
							series.add(resultSet.getDouble(campoAxisX), resultSet.getDouble(campoAxisY), label);
							else
							series.add(resultSet.getDouble(campoAxisX), resultSet.getDouble(campoAxisY));
					}
					else{
						// E.g. X INTEGER with Y TIMESTAMP, or with NVARCHAR, which isString does
						// not count as text.
						String text = getResources().getString(ExceptionMessage.ERROR_DATE_TIME_Y_AXIS);
						throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE,series.getDescription(),chartName,text);
					}
						
				}
				else{
					// Any X that is neither date nor numeric, such as VARCHAR, stops plotting at
					// the first row.
					String text = getResources().getString(ExceptionMessage.ERROR_TEXT_X_AXIS_EXIST_Y_AXIS);
					throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE,series.getDescription(),chartName,text);
				}
			}
			break;
		// The rule path skips type checks: each row adds the value field as a number with the
		// label field as text. Field names are used untrimmed here.
		case FLOW://Regra
			resultSet = getSeriesResultSet(RESULTSET,null);
			campoLabelY = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			campoAxisX = component.getProperty(ComponentProperty.CAMPO_VALOR);
			campoAxisY = component.getProperty(ComponentProperty.CAMPO_VALOR_Y);

			setMarks(series);
			
			while(resultSet.next()) {
				series.add(resultSet.getDouble(campoAxisX),resultSet.getString(campoLabelY));
			}
			break;
		}
	}
	/**
	 * A pie takes one number and one label per row; on the SQL path a null label is replaced
	 * before adding.
	 */
	public void plotChart(Pie pie) throws Exception
	{
		ResultSet resultSet = null;
		String campoAxisX, campoLabelY;
		
		switch(component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS))
		{
		case RESULTSET://resultset
			resultSet = getResultset();
	
			campoLabelY = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			campoAxisX = component.getProperty(ComponentProperty.CAMPO_VALOR);

			setMarks(pie);
			while(resultSet.next()) {
				String label = resultSet.getString(campoLabelY) != null ? resultSet.getString(campoLabelY) : a.a("");
				pie.add(resultSet.getDouble(campoAxisX),label);
			}
			
			break;
			case FLOW://Regra

			resultSet = getSeriesResultSet(RESULTSET,null);
			campoLabelY = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			campoAxisX = component.getProperty(ComponentProperty.CAMPO_VALOR);

			setMarks(pie);
			while(resultSet.next()) {
				pie.add(resultSet.getDouble(campoAxisX),resultSet.getString(campoLabelY));
			}
		break;
		}
	}
	/**
	 * Always reads SQL. Each row becomes a bar from the start date to the end date at vertical
	 * position count, its row index.
	 */
	public void plotChart(Gantt gantt) throws Exception
	{	
		ResultSet resultSet = null;
		
		resultSet = getResultset();
		String campoLabelY = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
		String campoDataInicio = component.getProperty(ComponentProperty.CAMPO_DATA_INICIO);
		String campoDataFim = component.getProperty(ComponentProperty.CAMPO_DATA_FIM);
		String campoProximaTarefa = component.getProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA);
		String campoTarefa = component.getProperty(ComponentProperty.CAMPO_TAREFA);
		
		setMarks(gantt);

		int count=0;
		// tarefas maps task id to row index (a repeated id keeps its last row), and
		// proximaTarefaGantt keeps each row's next-task id.
		ArrayList<Integer> proximaTarefaGantt = new ArrayList<Integer>();
		HashMap<Integer, Integer> tarefas = new HashMap<Integer, Integer>();
		while(resultSet.next()) {
			Date dIni = resultSet.getDate(campoDataInicio);
			Date dFim = resultSet.getDate(campoDataFim);
			DateTime d1 = new DateTime(dIni.getTime());
			DateTime d2 = new DateTime(dFim.getTime());
			gantt.add(d1, d2, count, resultSet.getString(campoLabelY));
			tarefas.put(resultSet.getInt(campoTarefa), count);
			proximaTarefaGantt.add(resultSet.getInt(campoProximaTarefa));
			count++;
		} 
		// Converts next-task ids into row indexes. E.g. rows (task 10, next 20) and (task 20, next
		// 0) give tarefas {10=0, 20=1} and nextTasks [1, -1]. A SQL NULL next task reads as 0 via
		// getInt and so usually becomes -1.
		ValueList nextTasks = gantt.getNextTasks();
		Object value = 0;
		int i = 0;
		while(i<proximaTarefaGantt.size())
		{
			value = tarefas.get(proximaTarefaGantt.get(i));
			if(value != null)
			{
				Integer val = (Integer)value;
				nextTasks.setValue(i, val.intValue());
			}
			else
				nextTasks.setValue(i,-1.0);
			i++;
		}
		// Connecting lines between dependent tasks are shown and take the bar line pen's settings.
		gantt.getConnectingPen().setVisible(true);;
		gantt.getConnectingPen().assign(gantt.getLinePen());
		gantt.getConnectingPen().setUsesVisible(true);
	}
	/**
	 * Parameters in the SQL property are resolved against the current record rs and the request;
	 * each call runs the query again and returns a new result set.
	 */
	public ResultSet getResultset() throws Exception {
		PreparedSQL s = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
		ResultSet diffResultSet = data.connection().getResultSet(s);
		return diffResultSet;
	}
	/**
	 * True for the JDBC numeric types, BIT included. A blank field name gives false, and a name
	 * missing from the result makes findColumn throw SQLException.
	 */
	private boolean isNumeric(ResultSet resultSet, String campo) throws SQLException {
		if((resultSet == null) || (campo.equals("")) || (campo == null))
			return false;
		int coluna = resultSet.findColumn(campo);
		switch(resultSet.getMetaData().getColumnType(coluna)) {
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			break;
		}
		return false;
	}
	/**
	 * True only for TIME, TIMESTAMP and DATE columns.
	 */
	private boolean isDate(ResultSet resultSet, String campo) throws SQLException {
		if((resultSet == null) || (campo.equals("")) || (campo == null))
			return false;
		int coluna = resultSet.findColumn(campo);
		switch(resultSet.getMetaData().getColumnType(coluna)) {
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.DATE:
			return true;
		default:
			break;
		}
		return false;
	}
	/**
	 * True only for CHAR, VARCHAR and LONGVARCHAR; national character types return false.
	 */
	private boolean isString(ResultSet resultSet, String campo) throws SQLException {
		if((resultSet == null) || (campo.equals("")) || (campo == null))
			return false;
		int coluna = resultSet.findColumn(campo);
		switch(resultSet.getMetaData().getColumnType(coluna)) {
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			return true;
		default:
			break;
		}
		return false;
		
	}
	@SuppressWarnings("unused")
	private DateTime getTemporalDateTime(ResultSet resultSet, String campo)
			throws SQLException {
		if((resultSet == null) || (campo.equals("")) || (campo == null))
			return null;
		DateTime date = null;
		int coluna = resultSet.findColumn(campo);
		switch(resultSet.getMetaData().getColumnType(coluna)) {
		case Types.DATE:
			date = new DateTime(resultSet.getDate(campo).getTime());
		case Types.TIME:
			date = new DateTime(resultSet.getTime(campo).getTime());
		case Types.TIMESTAMP:
			date = new DateTime(resultSet.getTimestamp(campo).getTime());
			break;
		default:
			date = new DateTime(Date.parse(resultSet.getObject(campo).toString()));
			break;
		}
		return date;
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(Series series) throws Exception {
		// Overloads are chosen by the static type passed in. Settings come first, then plotting,
		// so setMarks decides marks visibility.
		setSeriesProperties(series);
		plotChart(series);
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(Line line) throws Exception
	{
		setSeriesProperties(line);
		plotChart(line);
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(Bar bar) throws Exception
	{
		setSeriesProperties(bar);
		plotChart(bar);
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(Pie pie) throws Exception
	{
		// Pies plot first and set properties after, so VISIVEL, not MOSTRAR_MARCAS, has the last
		// word on marks visibility.
		plotChart(pie);
		setSeriesProperties(pie);
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(Area area) throws Exception
	{
		setSeriesProperties(area);
		plotChart(area);
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(Gantt gantt) throws Exception
	{
		setSeriesProperties(gantt);
		plotChart(gantt);
	}
	//Puxa um RESULTSET independe do tipo de series
	public void fillChart(FastLine fastline) throws Exception
	{
		setSeriesProperties(fastline);
		plotChart(fastline);
	}

	public void designSerie(TChart tchart) throws Exception
	{
		// TIPO_GRAFICO 1 to 9 each create one series bound to the chart; other numbers create
		// nothing, and non-numeric text throws NumberFormatException.
		switch(Integer.parseInt(component.getProperty(ComponentProperty.TIPO_GRAFICO)))
		{
		case 1:
			Line line = new Line(tchart.getChart());
			fillChart(line);
			break;
		case 2:
			Bar bar = new Bar(tchart.getChart());
			fillChart(bar);
			break;
		case 3:
			Pie pie = new Pie(tchart.getChart());
			fillChart(pie);
			break;
		case 4:
			Area area = new Area(tchart.getChart());
			fillChart(area);
			break;
		case 5:
			HorizLine horizLine = new HorizLine(tchart.getChart());
			fillChart(horizLine);
			break;
		case 6:
			HorizBar horizBar = new HorizBar(tchart.getChart());
			fillChart(horizBar);
			break;
		case 7:
			HorizArea horizArea = new HorizArea(tchart.getChart());
			fillChart(horizArea);
			break;
		case 8:
			Gantt gantt = new Gantt(tchart.getChart());
			fillChart(gantt);
			break;
		case 9:
			FastLine fastline = new FastLine(tchart.getChart());
			fillChart(fastline);
			break;
		}
	}

	public void setPermission(WFRAccessPermission wfraccesspermission) {
		// Replaces the inherited permission object used for this element.
		perm = wfraccesspermission;
	}
	public void setHtmlChart(HTMLChart htmlChart)
	{
		this.htmlChart = htmlChart;
	}
	public HTMLChart getHtmlChart()
	{
		return htmlChart;
	}
	@Override
	public void innerHTML(WFRPrintWriter wfrprintwriter, String mainSJUAtom) throws Exception {
		// Returns at once when mainSJUAtom is non-empty or when the request attribute read here is
		// "true".
		if(mainSJUAtom.length() != 0 || "true".equals(request.getAttribute(a.a("")))) {
			return;
		} else {
			// Picks the first form component of type 'A' whose SERIES text contains this series'
			// name. It is a substring test, so series "S1" also matches a list naming "S10". The
			// local variable hides the field.
			java.util.List<WFRComponent> components = component.getForm().getAllComponents();
			WFRComponent component = null;
			for(Iterator<WFRComponent> it = components.iterator(); it.hasNext();) {
				WFRComponent aComponent;
				if(
						(aComponent=it.next()).getType() == 'A' &&
						(aComponent).getProperty(ComponentProperty.SERIES).contains(this.component.getName())
				) {
					component = aComponent;
					break;
				}
			}

			if(component != null) {
				// The chart is rebuilt from the found component and rendered in place of the
				// series. The request attribute is then set to "true".
				HTMLChart chart = new HTMLChart(htmli, data, sys, component, rs, out);
				chart.innerHTML(wfrprintwriter, mainSJUAtom);
				request.setAttribute(a.a(""), "true");
			}
		}
	}

}
