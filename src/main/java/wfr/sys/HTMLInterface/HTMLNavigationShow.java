package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.List;

/**
 * Interface for HTMLNavigationShow. 
 *
 */
public interface HTMLNavigationShow
{

    /**
     * shows the footer information
     */
    public abstract void showResultsDown() throws Exception;

    /**
     * shows a record of information from the resultset
     * @param rsPage
     */
	public abstract void showResult(ResultSet rsPage) throws Exception;

    /**
     * does the current code for search operations
     * @param searchNames
     * @param searchValues
     * @param oper
     * @param exact
     * @param upperCase
     * @return boolean
     */
	public abstract boolean searchResults(List<String> searchNames, List<String> searchValues, List<String> oper, boolean exact, boolean upperCase) throws Exception;

    /**
     * navigation control over query resultsets
     * @param action
     * @param exact
     * @param upperCase
     * @throws Exception
     */
	public abstract void navigateResults(String action, boolean exact, boolean upperCase) throws Exception;

    /**
     * design the header before start navigation
     */
	public abstract void showResultsTop() throws Exception;

    /**
     * return the currentResultset fro navigation
     * @return
     */
	public abstract ResultSet getNavigationResultSet() throws Exception;

}
