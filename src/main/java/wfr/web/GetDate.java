/*
 * Builds an HTML page that lets the user pick a date from a one-month calendar. doGet reads a
 * field value, a month, a year and a URL from request parameters. It then writes the page head
 * with a localized title, the response encoding, the skin's CSS and a script path. Next come links
 * to the previous and next month and year, a year list, weekday labels, a grid of day cells and a
 * link for today. The class keeps no mutable state. Any exception while writing replaces the rest
 * of the page with the stack trace and message.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Resources;

public class GetDate extends HttpServlet 
{
	private static final String CONTENT_TYPE = "";
	
	private static final long	serialVersionUID = -5904377115509389704L;

	/**
	 * Years offered on each side of the chosen year: for year 2000 the list runs from 1970 through
	 * 2030, 61 options in all.
	 */
	private static final int YEAR_COUNT = 30;
	
	/**
	 * Both branches give the plain decimal text, so 5 becomes "5" with no padding; it builds the
	 * day and month parts of each cell's date.
	 */
	private String toText(int number)
    {
		if(number < 10)return "" + number;
		else return "" + number; 
    }

	/** The text of a request parameter as it may stand in the page's script and markup. */
	private String toPage(String text)
    {
		// Script escaping runs first and HTML escaping is applied to its output, so characters
		// added by the first step are encoded by the second.
		return Functions.stringToHTMLString(Functions.stringToJs(text));
    }

    public void init() throws ServletException{}
    
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Initialize local variables
		Resources r = Resources.getInstance(request);
		
		// Month is zero-based (0 is January), matching both the months array and Calendar.set.
		int month = 0;
		int year = 1980;
		String url = "";
		// Read outside the try, so the field is kept even when a number fails to parse.
		String field = toPage(request.getParameter(a.a("")));
		try
		{
			// The parses run in order: if month fails, year and url keep their defaults; if year
			// fails, the parsed month stays but url remains empty.
			month = Integer.parseInt(request.getParameter(a.a("")));
			year = Integer.parseInt(request.getParameter(a.a("")));
			url = request.getParameter(a.a(""));
		}catch(Exception e)
		{
			// No need to do anything, default  values have been set before
		}
		
		// The content type is set before getWriter so the writer uses its encoding, which the head
		// then reports.
		response.setContentType(CONTENT_TYPE);
		PrintWriter out = response.getWriter();
		try
		{
			HTMLInterface 							html = HTMLInterface.getInstance(request);
			
			out.println(a.a(""));
			out.println(a.a(""));
	
			out.println(a.a(""));
			out.println(a.a("") + r.getString(ExceptionMessage.LABEL_CHOOSE_DATE) + a.a(""));
			out.println(a.a("") + response.getCharacterEncoding() + a.a(""));
			out.println(a.a("") + html.getSkin().getCss() + a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a(""));
			
			out.println(""); 										
			out.println(a.a("")); 
			// Main form													
			out.println(a.a(""));										
			out.println(a.a("")); 											
						
			// Display navigation buttons
			out.println(a.a("") + toPage(url.replaceFirst(a.a(""), a.a(""))) + a.a(""));
			out.println(a.a("") + toPage(url.replaceFirst(a.a(""), a.a(""))) + a.a(""));
			out.println(a.a("")); 
		
			// Display year and month buttons
			out.println(a.a("") + toPage(url) + a.a(""));
			out.println(a.a("") + toPage(url) + a.a(""));
			out.println(a.a(""));										
		

			out.println(a.a(""));
		
			out.println(a.a("")); 
					
			// Display table

			// Display field header (month and year)
							
			out.println(a.a("")); 
			
			// Array with the names of the months
			String months[] = new String[12];
			months[0] = r.getString(ExceptionMessage.LABEL_JANUARY);
			months[1] = r.getString(ExceptionMessage.LABEL_FEBRUARY);
			months[2] = r.getString(ExceptionMessage.LABEL_MARCH);
			months[3] = r.getString(ExceptionMessage.LABEL_APRIL);
			months[4] = r.getString(ExceptionMessage.LABEL_MAY);
			months[5] = r.getString(ExceptionMessage.LABEL_JUNE);
			months[6] = r.getString(ExceptionMessage.LABEL_JULY);
			months[7] = r.getString(ExceptionMessage.LABEL_AUGUST);
			months[8] = r.getString(ExceptionMessage.LABEL_SEPTEMBER);
			months[9] = r.getString(ExceptionMessage.LABEL_OCTOBER);
			months[10] = r.getString(ExceptionMessage.LABEL_NOVEMBER);
			months[11] = r.getString(ExceptionMessage.LABEL_DECEMBER);

				
			// Used only for the today link at the end of the grid.
			Calendar today = Calendar.getInstance();
			
			DateFormat formatterDay = new SimpleDateFormat("");

			Calendar firstDay = Calendar.getInstance();
			firstDay.set(year,month,1);
				
			Calendar lastDay = Calendar.getInstance();
			// The last day is the first of the next month minus one day: year 2024, month 1 gives
			// March 1, then February 29, so daysInMonth is 29.
			lastDay.set(year,month,1);
			lastDay.add(Calendar.MONTH,1);
			lastDay.add(Calendar.DATE,-1);
						
			// Calendar numbers weekdays 1 (Sunday) through 7 (Saturday); the grid layout below
			// relies on this.
			int firstDayOfWeek = firstDay.get(Calendar.DAY_OF_WEEK);
			int daysInMonth = lastDay.get(Calendar.DATE);
				
			// The neighbours are built with add, so crossing a year boundary carries over: month 0
			// of 2024 gives month 11 of 2023 as the previous month.
			Calendar previousMonth = Calendar.getInstance();
			previousMonth.set(year,month,1);
			previousMonth.add(Calendar.MONTH,-1);
				
			Calendar nextMonth = Calendar.getInstance();
			nextMonth.set(year,month,1);
			nextMonth.add(Calendar.MONTH,1);

			Calendar previousYear = Calendar.getInstance();
			previousYear.set(year,month,1);
			previousYear.add(Calendar.YEAR,-1);
				
			Calendar nextYear = Calendar.getInstance();
			nextYear.set(year,month,1);
			nextYear.add(Calendar.YEAR,1);
			
				
			out.println(a.a("")); 
			out.println(a.a("")); 
			out.println(a.a("")); 
			out.println(a.a("")); 
			out.println(a.a("") + field + a.a("") + String.valueOf(previousYear.get(Calendar.MONTH)) + a.a("") + previousYear.get(Calendar.YEAR) + a.a("") + toPage(url) + a.a("") + html.getSkin().getDir() + a.a("")); 
			out.println(a.a("") + field + a.a("") + String.valueOf(previousMonth.get(Calendar.MONTH)) + a.a("") + previousMonth.get(Calendar.YEAR) + a.a("") + toPage(url) + a.a("") + html.getSkin().getDir() + a.a("")); 
		
			// A month outside 0 to 11 makes this index throw, and the outer catch then writes the
			// error output.
			out.println(a.a("") + months[month] + a.a("") + r.getString(ExceptionMessage.LABEL_OF) + a.a(""));
			
			// Display year
			out.println(a.a("") + field + a.a("") + month + a.a("") + toPage(url) + a.a(""));
				
			// Add year options		
			String selected = "";
			// Both bounds are inclusive, so the chosen year sits in the middle of the list.
			for(int i=(year-YEAR_COUNT);i<(year+YEAR_COUNT)+1;i++)
			{
				// Only the option equal to the chosen year gets the selection marker.
				if(i == year) selected = a.a("");
				else selected = "";
				
				out.println(a.a("") + i + a.a("") + selected + a.a("") + i + a.a(""));
			}
			
				
			out.println(a.a("")); 
		
			out.println(a.a("") + field + a.a("") + String.valueOf(nextMonth.get(Calendar.MONTH)) + a.a("") + nextMonth.get(Calendar.YEAR) + a.a("") + toPage(url) + a.a("") + html.getSkin().getDir() + a.a("")); 
			out.println(a.a("") + field + a.a("") + String.valueOf(nextYear.get(Calendar.MONTH)) + a.a("") + nextYear.get(Calendar.YEAR) + a.a("") + toPage(url) + a.a("") + html.getSkin().getDir() + a.a("")); 
		
			out.println(a.a(""));
			out.println(a.a("")); 
					
			// Display weekday labels
			//Let's hope numbers are always in this order (Sunday = 1, etc. etc)
			out.println(a.a("") + r.getString(ExceptionMessage.LABEL_SUNDAY_SHORT) + a.a("") + r.getString(ExceptionMessage.LABEL_MONDAY_SHORT) + a.a("") + r.getString(ExceptionMessage.LABEL_TUESDAY_SHORT) + a.a("") + a.a("") + r.getString(ExceptionMessage.LABEL_WEDNESDAY_SHORT) + a.a("") + r.getString(ExceptionMessage.LABEL_THURSDAY_SHORT) + a.a("") + r.getString(ExceptionMessage.LABEL_FRIDAY_SHORT) + a.a("") + r.getString(ExceptionMessage.LABEL_SATURDAY_SHORT) + a.a("")); 
			out.println(a.a("")); 
				
			// Iterate through each day of the month
            int wkCount= 0; 
            // Starting at 2 minus the weekday puts Sunday in the first column: if the month starts
            // on Wednesday (4), day begins at -2, so the cells -2, -1 and 0 are blank and day 1
            // falls in the fourth column.
            int day = 2 - firstDayOfWeek;                      
            // Row style, alternated on every day
            String css = "";

            // Days before the first of the month are left as empty cells
            for (;day <= daysInMonth; day++)
            {
        		// The row style flips between two values on every cell.
        		if(css.compareToIgnoreCase(a.a("")) == 0)		css = a.a("");
        		else										css = a.a(""); 
        	
        	
            	// A new row opens whenever the counter is back at zero.
            	if(wkCount == 0)out.println(a.a("") + css + a.a(""));
            	out.println(a.a(""));
            	
            	// Cells for non-positive days stay empty; other cells carry day/month/year with a
            	// one-based month, e.g. 5/3/2024 for day 5 of month index 2.
            	if(day > 0)
	            	out.println(a.a("") + this.toText(day) + '/' + this.toText(month + 1) + '/' + year + a.a("") + day + a.a(""));
            	
            	out.println(a.a("")); 
            	            	
            	wkCount++;
            	// After the seventh cell the row is closed and the counter reset, so the next cell
            	// opens a new row.
            	if (wkCount % 7==0)
                {
            		out.println(a.a("")); 
            		wkCount = 0;
            	}	
            }
            
            // Fill-out the last row if needed
            if((wkCount > 0) && (wkCount < 7))
            {
            	// The loop runs from wkCount through 7 inclusive, so with wkCount 5 it writes 3
            	// more cells before closing the row.
            	for(int i= wkCount;i<=7;i++)
            		out.println(a.a(""));
            	
            	out.println(a.a("")); 
            }
			
            out.println(a.a("") + html.getSkin().getDir() + a.a("") + r.getString(ExceptionMessage.LABEL_TODAY) + a.a("") + formatterDay.format(today.getTime()) + a.a("") + formatterDay.format(today.getTime()) + a.a("")); 

            out.println(a.a(""));
            out.println(""); 										
			out.println(a.a("")); 
			out.println(a.a("")); 
			out.println(a.a("")); 
					
			out.println(""); 
			
			out.println(a.a("")); 
			out.println(a.a("")); 
		}catch(Exception e)
		{
			out.println(a.a(""));
			out.println(a.a(""));
			// The stack trace goes into the response body, inside the error markup, not to a log.
			e.printStackTrace(out);			
			out.println(a.a("")); 
			out.println(""); 										
			out.println(a.a("")); 
			out.println(a.a("") + e.getMessage() + a.a("")); 		
			out.println(a.a("")); 
			out.println(""); 	
		}
		// Closed on both the normal and the error path, since the catch does not rethrow.
		out.close();
	}
}
