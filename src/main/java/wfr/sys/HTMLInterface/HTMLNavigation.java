/*
 * Pages through a JDBC ResultSet a fixed number of rows at a time and hands each row to an
 * HTMLNavigationShow for rendering. It then writes first/previous/next/last controls, either as a
 * table block or as XML entries. navigateResults gets the result set from WFRData, moves the
 * cursor for the requested action, derives the four flags from the cursor position, and prints up
 * to PAGE_SIZE rows. It leaves the cursor on the last printed row, which is where the page
 * arithmetic of the next action starts.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * This class implements the navigation between multiple pages. 
 *
 */
public class HTMLNavigation
{
    /**
     * Code of the form; for a component it is taken from the component's form.
     */
    private String id; 
    /**
     * Code of the component, or empty when navigation was built for a whole form.
     */
    private String cid;
    private WFRSystem sys;
    /**
     * Rows per page; every page computation uses it with % or /, so zero makes them throw
     * ArithmeticException.
     */
    private int PAGE_SIZE; 
    private PrintWriter out;
    /**
     * navigateResults reassigns previous and last on every call, and first and next whenever a
     * result set is obtained, which overrides values set through the setters.
     */
    private boolean first = false, previous = false, next = false, last = false;
    private WFRData data;
    private HTMLNavigationShow show;    
    private HTMLInterface htmli;
    
    public static final int NAV_TYPE_TABLE = 1;
    public static final int NAV_TYPE_XML   = 2;
    public static final int NAV_TYPE_CUST  = 3;
    /**
     * Selects the output format; NAV_TYPE_CUST prints neither table nor XML controls.
     */
    private int navType = HTMLNavigation.NAV_TYPE_TABLE;
    
    public void setPrintWriter(PrintWriter out)
    {
        this.out = out; 
    }
    
    
    /**
     * Stores the negation of the argument, so passing true sets first to false.
     */
    public void setFirst(boolean condition) { 
        this.first = (!condition); 
    }

    /**
     * sets up the navigation for a form or a component
     * @param htmli
     * @param show
     * @param PAGE_SIZE
     * @param data
     * @param sys
     * @param object
     * @param rsPage
     * @param win
     * @param out
     * @throws Exception
     */
    public HTMLNavigation( HTMLInterface htmli, HTMLNavigationShow show,int PAGE_SIZE, 
			WFRData data, WFRSystem sys, Object object, ResultSet rsPage , 
			String win, PrintWriter out ) throws Exception
    {    
    	 this.htmli     = htmli;
         this.data      = data;
         this.sys       = sys;
         this.show      = show;       
         this.out       = out;
         this.PAGE_SIZE = PAGE_SIZE;
         
         if (win.length() == 0) win = a.a("");
         // A WFRForm supplies id directly; any other object is cast to WFRComponent, so an object
         // of another type throws ClassCastException.
         if (object instanceof WFRForm)
         {
             id = String.valueOf(((WFRForm)object).getCode());
             cid = "";
         } else {
             id = String.valueOf(((WFRComponent)object).getForm().getCode()); 
             cid = String.valueOf(((WFRComponent)object).getCode());
         }
    } 
    
    public void setLast(boolean condition) 
    { 
        this.last = (!condition); 
    }

    /**
     * Moves the cursor to just before the first row of the page that holds the current row, so the
     * next read shows that page again. With PAGE_SIZE 10 and the cursor on row 23, p1 is 3 and p2
     * is 2, which gives absolute(20) and a page starting at row 21. On row 20, p2 drops from 2 to
     * 1, which gives rows 11 to 20. On row 7, p2 is 0 and the cursor goes before the first row.
     */
    public void gotoFirstFromPage(ResultSet rsPage)
    {
    	int rowNum = -10;
    	
    	try
    	{
	        if (rsPage != null)
	        {
	            // A cursor past the end is pulled back onto the last row so getRow has a position
	            // to work from.
	            if (rsPage.isAfterLast())
	            {
	                rsPage.last();
	            }
	            
	            if (rsPage.isBeforeFirst())
	            {
	                rowNum = -1;
	            } else 
	            {
	                if (rsPage.isAfterLast())
	                {
	                    rowNum = -9;
	                } else {
	                    rowNum = rsPage.getRow();
	                }    
	            }    
	            
	            // The negative markers stand for before-first or after-last, and in both cases the
	            // cursor is left where it is.
	            if (rowNum > 0) // if has row selected
	            {
	               int p1 = rsPage.getRow() % PAGE_SIZE;
	               int p2 = rsPage.getRow()/PAGE_SIZE;    
	               if (p1 == 0) p2--; 
	                 
	               if (p2 == 0) rsPage.beforeFirst();
	                       else rsPage.absolute(p2 * PAGE_SIZE);
	            }
	        }
    	} 
    	catch(Exception e)
    	{
    		
    	}
    }
    
    public void setPrevious(boolean condition) { previous = (!condition); }
    
    public boolean previous() { return previous; }
    
    private void designNavigation(boolean first,boolean previous,boolean next,boolean last)throws Exception
    {        
        // Concatenates sys itself, so its toString() value is printed, followed by the form code
        // and the four flags.
        out.println(a.a("") + sys + a.a("") + id + a.a("") + first + a.a("") + previous + a.a("") + next + a.a("") + last + a.a(""));
    }
    
    public void setNavigationType( int type )
    {
        navType = type;
    }
    
    /**
     * Writes one XML control entry; description appears three times, and fase adds its fragment
     * only when status is true.
     */
    private void xmlNavigation( String description, boolean status )
    {
        String fase = "";
        if (status) fase = a.a("");
                 
        out.print(a.a("") + description + a.a("") + fase + a.a("") + sys.getCode() + a.a("") + id + a.a("") + cid + 
			        		a.a("") + description + a.a("") + description + a.a(""));
    }

    /**
    * prepares the resultset for navigation and prepares the screen results
    * @param win
    * @param action
    * @param type
    * @param req
    * @throws Exception
    */
    public void navigateResults( String win, String action, int type, HttpServletRequest req ) throws Exception
    {
        ResultSet rsPage = null;  
        
        // Any type other than 1 or 2 leaves rsPage null, and then only the header, footer and
        // controls are printed.
        if (type == 1) rsPage = data.getFormResultSet(win,req);
        if (type == 2) rsPage = data.getObjectResultSet(win);    
        
        if ( a.a("").compareToIgnoreCase(action) == 0 ||
    		 a.a("").compareToIgnoreCase(action) == 0 )
        {
            gotoFirstFromPage(rsPage);
        }
        
        if ( rsPage != null && a.a("").compareToIgnoreCase(action) == 0 )
        {
            rsPage.beforeFirst();
        }
        
        // Jumps to the last page. With PAGE_SIZE 10 and 23 rows, rest is 3 and absolute(20) makes
        // the loop show rows 21 to 23; with 20 rows, rest becomes 10 and the page is rows 11 to
        // 20.
        if ( rsPage != null && a.a("").compareToIgnoreCase(action) == 0 )
        {
           rsPage.last();
           int rest = (rsPage.getRow() % PAGE_SIZE);
           if (rest == 0) rest = PAGE_SIZE;
           rsPage.absolute(rsPage.getRow() - rest); 
        }
        
        // Goes back one page from the last row shown. With PAGE_SIZE 10 and the cursor on row 30,
        // rest is 0 and back is 2, so pos is 10 and rows 11 to 20 follow. On row 23 of a short
        // last page, rest is 3 and back is 1, so pos is again 10. On row 10, pos is -10 and the
        // cursor goes before the first row.
        if ( rsPage != null && a.a("").compareToIgnoreCase(action) == 0 )
        {
            if (rsPage.isAfterLast()) rsPage.last();
   
            int rest = (rsPage.getRow() % PAGE_SIZE); 
            int back = 2;
            if (rest > 0 ) back = 1; 
            
            int pos = (rsPage.getRow() - (PAGE_SIZE * back)) - rest;
            if (pos <= 0) rsPage.beforeFirst();
            else 
            {
                rsPage.beforeFirst();
                rsPage.absolute(pos);
            }
        }
         
        /** navigation information **/
        try
        {
            // The cursor now sits just before the first row to show, so being before or on the
            // first row marks the first page; previous always copies first.
            if (rsPage != null) 
    			first = rsPage.isBeforeFirst() || rsPage.isFirst();
    			
            this.previous = first;
        } 
        catch (Exception e)
        { 
        }
    		  
        if (navType == HTMLNavigation.NAV_TYPE_TABLE)
        {
            out.println(a.a(""));
        }
        
        show.showResultsTop();
        
        int count = 0;
        try
        {
            if (rsPage != null)
            {
                while (rsPage.next())
                {
                    count++;
                     
                    show.showResult(rsPage);
                     
                    if (count >= PAGE_SIZE) break;
                }
            }
        } catch (Exception e)
        {
           
        }
         
        try
        {
            if (rsPage != null)
            {
                // Probes one row ahead; when that row exists the cursor steps back so it rests on
                // the last shown row, which the previous-page and current-page arithmetic expect.
                next = (!rsPage.next());
                if (!next) rsPage.previous(); 
            }
        } catch (Exception e) { next = true; }
        
        this.last = next;
        
        show.showResultsDown();
        
        if (navType == HTMLNavigation.NAV_TYPE_TABLE)
        {        
	        /** navigation buttons **/
	        if (! ( first == true && previous == true && next == true && last == true ) )
	        {
	           out.println(a.a(""));
	           out.println(a.a(""));
	           out.println("");
	                
	           designNavigation(first,previous,next,last);                
	                
	           out.println("");
	           out.println(a.a(""));
	           out.println(a.a(""));
	        } 
        } 
        else
            if (navType == HTMLNavigation.NAV_TYPE_XML)
            {
                out.print(a.a(""));
                
                xmlNavigation(a.a(""),first);
                xmlNavigation(a.a(""),previous);
                xmlNavigation(a.a(""),next);
                xmlNavigation(a.a(""),last);                
                
                out.print(a.a(""));
            }
            else
                if (navType == HTMLNavigation.NAV_TYPE_CUST)
                {
                } 
        
    } 
    public void setNext(boolean condition) { next = (!condition); }
    
    public boolean next() { return next; }
    
    public boolean first() { return first; }
    
    public boolean last() { return last; }
    
    public HTMLInterface getHtmli() { return htmli; }
}
