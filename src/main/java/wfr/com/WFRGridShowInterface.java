/*
 * Declares what a grid column exposes: a show flag, a width, a field name, a description and a
 * public clone.
 */
package wfr.com;

public interface WFRGridShowInterface {

	public void setGridWidth(int width);
	
	public boolean getGridShow();
	
	public int getGridWidth();
	
	public String getGridField();
	
	public void setGridShow(boolean value);
	
    /**
     * Declaring clone here makes it public, so code that holds only this interface can copy an
     * implementation.
     */
    public Object clone() throws CloneNotSupportedException;
    
    public String getDescription();
    
}
