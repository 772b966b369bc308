/*
 * Writes one level of a tree view as text lines, numbering each node and linking it to its parent
 * node's number. designLevel writes the header and starts insertNodes on this level's unfiltered
 * rows. insertNodes takes one row per call, writes its node, recurses into the next level with
 * rows filtered by that row, then recurses again for the next sibling row. setTree must be called
 * first, because both methods read their rows through the tree.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.Functions;

public class HTMLTreeViewLevel extends HTMLElement
{
	private String selfRelationship;
	private static final long serialVersionUID = 1L;
	private String description;
	private boolean recursive;
	private String key;
	private HTMLTreeview tree;
	private String SQL;
	private String parameter;

	public HTMLTreeViewLevel(HTMLInterface htmli, WFRData data, WFRSystem ws, WFRComponent a_com, ResultSet rs, PrintWriter out) throws Exception
	{
		super(htmli, data, ws, a_com, rs, out);
		SQL = a_com.getProperty(ComponentProperty.SQL);
		key = a_com.getProperty(ComponentProperty.CAMPO_CHAVE);
		description = a_com.getProperty(ComponentProperty.CAMPO_LISTA);
		
		parameter = a_com.getProperty(ComponentProperty.PARAMETROS);
		recursive = a_com.getPropertyAsBool(ComponentProperty.RECURSIVO);
		selfRelationship = a_com.getProperty(ComponentProperty.CAMPO_PAI);
		
		
	}
	
	public String getKey()
	{
		return key;
	}
	
	public void setParameter(String value)
	{
		parameter = value;
	}
	
	public void setDescription(String value)
	{
		description = value;
	}
	
	public void setTree(HTMLTreeview value)
	{
		tree = value;
	}
	
	public void setSelfRelationship(String value)
	{
		selfRelationship = value;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	public void setKey(String value)
	{
		key = value;
	}

	public HTMLTreeview getTree()
	{
		return tree;
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public String getSQL()
	{
		return SQL;
	}

	/**
	 * Writes one node per row, descending into the next level for each row,
	 * and returns the last node index used.
	 */
	public int insertNodes(WFRComponent esteNivel, ResultSet rs, String campoPrincipal, String campoLista, int index, int count, int godFather, ArrayList proximoNivel) throws SQLException, Exception
	{
		// Each row adds nested calls for its child level and its next sibling, so stack depth
		// grows with the number of rows. With no row left, the count passed in comes back
		// unchanged: one top row with no next level writes node 0 and returns 1.
		if(rs.next())
		{
			String vlLista = null;
			String vlPrincipal = null;
			// A godFather of -1 marks a top-level node, which is written without a parent number.
			if(godFather == -1)
			{
				out.println(a.a("") + count + a.a("") + toJs(rs.getString(campoLista)) + a.a(""));
			}
			else
			{
				out.println(a.a("") + count + a.a("") + godFather + a.a("") + toJs(rs.getString(campoLista)) + a.a(""));
			}
			
			vlLista = rs.getString(campoLista);				
			vlPrincipal = rs.getString(campoPrincipal);
					
			out.println(a.a("") + toJs(vlPrincipal) + a.a(""));
			out.println(a.a("") + toJs(vlLista) + a.a(""));
			out.println(a.a("") + count + a.a(""));
					
			out.println(a.a("") + count + a.a(""));
			out.println(a.a("") + count + a.a(""));
			out.println(a.a("") + count + a.a(""));
			out.println(a.a("") + count + a.a(""));
			out.println(a.a("") + count + a.a(""));
			out.println(a.a("") + count + a.a(""));
			index++;
			// index is this level's position in proximoNivel; the next level's rows are filtered
			// by the current row, numbered from count+1 with this node as parent, and closed once
			// that subtree is written.
			if(index < proximoNivel.size())
			{
				WFRComponent esteNivel2 = (WFRComponent)proximoNivel.get(index);
				ResultSet rs2 = tree.getResultsetFilteredByResultSet(esteNivel2, rs);
				count = insertNodes(esteNivel2, rs2, esteNivel2.getProperty(ComponentProperty.CAMPO_CHAVE), esteNivel2.getProperty(ComponentProperty.CAMPO_LISTA), index, count+1, count, proximoNivel);
				DBConnection.close(rs2);
			}
			// Puts index back to this level before the sibling call, since it was raised for the
			// child level.
			index--;
			count = insertNodes(esteNivel, rs, campoPrincipal, campoLista, index, count+1, godFather, proximoNivel);
		}
		return count;
	}
	
	@SuppressWarnings("unchecked")
	public void designLevel(ArrayList proximoNivel) throws Exception
	{		
		// Reads tree.component, so this fails unless setTree was called first.
		out.println(a.a("") + tree.component.getCode() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		ResultSet rs2 = tree.getResultsetFilteredByResultSet(component, null);
		String campoPrincipal = component.getProperty(ComponentProperty.CAMPO_CHAVE);
		String campoLista = component.getProperty(ComponentProperty.CAMPO_LISTA);
		
		// Starts at level 0, with node number 0 and parent -1, so this level's rows become
		// top-level nodes.
		insertNodes(component, rs2, campoPrincipal, campoLista, 0, 0, -1, proximoNivel);
		DBConnection.close(rs2);
	}
	
	public void setRecursive(boolean value)
	{
		recursive = value;
	}

	public String getParameter()
	{
		return parameter;
	}

	public void setSQL(String value)
	{
	  SQL = value;
	}

	public String getSelfRelationship()
	{
		return selfRelationship;
	}

	protected String toJs(String value)
	{
		// Null is returned as null, which string concatenation then writes as the text null.
		return value == null ? null : Functions.stringToJs(value);
	}
	
}
