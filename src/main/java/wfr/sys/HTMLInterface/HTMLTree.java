/*
 * Writes a menu tree as text lines to a writer, one line per kept menu entry, with fixed output
 * fragments around each entry's number, description, code and parent code. design writes the
 * header, walks the top-level menus and hands each enabled folder to designSubFolders, which
 * recurses through the nested menus. Both methods share indexMenu, which numbers folders, and
 * parentCode, which holds the code of the folder most recently opened. setAccess should be called
 * before design, because the visibility and disable rules depend on the access mode.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

public class HTMLTree
{
  // Depth counter passed down through the submenu recursion
  @Deprecated
  private class Int
  {
	  private int value;

	  @Deprecated 
	  public void setValue(int newvalue)
	  {
		  value = newvalue;
	  }
	  
	  @Deprecated 
	  public void inc()
	  {
		  value++;
	  }
  
	  public Int(int val)
	  {
		  value = val;
	  }
	  
	  @Deprecated
	  public int getValue()
	  {
		  return value;
	  }
  }
 
  /**
   * Next folder number to write; it starts at 1 and grows by one for each folder line, so the
   * first top-level folder is 1 and its first subfolder is 2.
   */
  private int indexMenu = 1;
  /**
   * Null until setAccess runs, and each check treats null like any mode other than PERMISSION.
   */
  private AccessType acesso;
  private PrintWriter out;
  private HTMLInterface htmli;
  private WFRSystem sys;
  /**
   * design clears this before each top-level menu, so top-level lines carry an empty parent code.
   */
  private String parentCode = "";

  public void setAccess(AccessType value)
  {
	  acesso = value;
  }
  
  @Deprecated
  public void design(List menus) throws Exception
  {
	  out.println("");
	  out.println(a.a(""));
	  out.println(a.a(""));
	  out.println(a.a(""));
	  out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
	  out.println(a.a("") + htmli.getSystem().getCode() + a.a(""));

	  Int sc = new Int(0);
	  for (int i=0; i < menus.size(); i++)
	  {
	      parentCode = "";
	      WFRMenu menu = (WFRMenu)menus.get(i);
	      
	      // In PERMISSION mode every menu is written whatever its permission says; in other modes
	      // a menu is skipped when not visible, manager-only for a non-manager, or flagged by
	      // getAccessMode.
	      WFRAccessPermission accessPermission = menu.getPermission(htmli.getAcessUser(), sys.getAccess());
	      boolean visible = accessPermission.getVisible();
	      
	      if ((menu.getManager()) && (!htmli.isManager()))
	    	  visible = false;
	      
	      if ((menu.getAccessMode()) && (acesso != AccessType.PERMISSION))
	    	  visible = false;
	      
	      if (!visible && acesso != AccessType.PERMISSION)
	      	continue;
	      
	      // A disabled menu is still written, but as a plain entry without its children, because
	      // the folder branch needs it enabled.
	      boolean disabled = false;
	      if ((!accessPermission.getEnabled()) || (accessPermission.getReadOnly()))
	    	  if (acesso != AccessType.PERMISSION)
	    		  disabled = true;
	  
	      if ((menu.getSubMenus().size() > 0) && (!disabled))
	      {
	    	  // indexMenu is raised right after this line, so designSubFolders reads this folder's
	    	  // number back as indexMenu - 1.
	    	  out.println (a.a("") + indexMenu + a.a("")
	    			  + Functions.stringToJs(menu.getDescription()) + a.a("") + menu.getCode()
	    			  + a.a("") + parentCode + a.a("")
	    			  + Functions.stringToJs(menu.getDescription().replace(a.a(""), a.a("")))
	    			  + a.a(""));
	    	  indexMenu++;
	    	  parentCode = menu.getCode();
	    	  designSubFolders(menu.getSubMenus(), sc, true);
	      }      
	      else
	    	  out.println (a.a("")
	    			  + Functions.stringToJs(menu.getDescription()) + a.a("") + menu.getCode()
	    			  + a.a("") + parentCode + a.a("")
	    			  + Functions.stringToJs(menu.getDescription().replace(a.a(""), a.a("")))
	    			  + a.a(""));
	  }

	  out.println(a.a(""));
	  out.println(a.a(""));
	  out.println("");
  }
  
  @Deprecated
  public HTMLTree(HTMLInterface a_htmli, WFRSystem a_sys, Writer parent)
  {
	out = new PrintWriter(parent);
	htmli = a_htmli;
	sys = a_sys;
  } 

  @Deprecated
  private void designSubFolders(List menus, Int sc, boolean first) throws Exception
  {
	sc.inc();
    // Number of the folder whose children are written here: after folder 1 is written indexMenu is
    // 2, so these entries carry parent id 1.
    int id = indexMenu - 1;
    
	for (int i=0; i < menus.size(); i++)
	{
	    WFRMenu menu = (WFRMenu)menus.get(i);
	    // An entry whose trimmed description matches a fixed text is handled as a new separator,
	    // so its permission checks come from that separator object.
	    if(menu.getDescription().trim().equals(a.a("")))
	    {
	    	menu = new WFRMenuSeparator();
	    }
	
      WFRAccessPermission accessPermission = menu.getPermission(htmli.getAcessUser(), sys.getAccess());
      boolean visible = accessPermission.getVisible();
      
      if ((menu.getManager()) && (!htmli.isManager()))
    	  visible = false;
      
      if ((menu.getAccessMode()) && (acesso != AccessType.PERMISSION))
    	  visible = false;
      
      if (!visible && acesso != AccessType.PERMISSION)
      	continue;
      
      boolean disabled = false;
      if ((!accessPermission.getEnabled()) || (accessPermission.getReadOnly()))
    	  if (acesso != AccessType.PERMISSION)
    		  disabled = true;
      
      if ((acesso == AccessType.PERMISSION) && (sys.getAccess().hasMenuRestrictions(menu.getCode())))
		{
			
		}

      // Items and reports are written alike: a leaf line with parent id when they have no
      // children, otherwise a folder line that takes a new number from indexMenu.
      if (menu instanceof WFRMenuItem)
	   {
		   WFRMenuItem mI = (WFRMenuItem)menus.get(i);

		   if (mI.getSubMenus().size() == 0)
		   {
			  out.println (a.a("") + id + a.a("")
					  + Functions.stringToJs(mI.getDescription()) + a.a("")
					  + mI.getCode() + a.a("") + parentCode + a.a("")
					  + Functions.stringToJs(mI.getDescription().replace(a.a(""), a.a("")))
					  + a.a(""));
		   }
		   else
		   {
			  out.println (a.a("") + indexMenu + a.a("") + id + a.a("")
					  + Functions.stringToJs(mI.getDescription()) + a.a("")
					  + mI.getCode() + a.a("") + parentCode + a.a("")
					  + Functions.stringToJs(mI.getDescription().replace(a.a(""), a.a("")))
					  + a.a(""));
			  indexMenu++;
		   }
		     
		   // A disabled entry with children still gets its folder line and number, but its
		   // children are not written.
		   if ((mI.getSubMenus().size() > 0) && (!disabled))
		   {
		      // parentCode is set before the nested call and not restored after it returns, so
		      // entries written later in this list carry the code set last.
		      parentCode = mI.getCode();
		      designSubFolders(mI.getSubMenus(), sc, false);
		   }
	   }
	   else if (menu instanceof WFRMenuSeparator)
	   {
		  WFRMenuSeparator mSep = (WFRMenuSeparator)menus.get(i);
		  // Uses indexMenu - 1 at the time of writing, which equals id only while no subfolder has
		  // been opened earlier in this list.
		  out.println (a.a("") + (indexMenu - 1)
				  + a.a("")
				  + mSep.getCode() + a.a("") + parentCode
				  + a.a(""));
		  out.println (a.a(""));
	   }
	   else if (menu instanceof WFRMenuReport)
	   {
		  WFRMenuReport mR = (WFRMenuReport)menus.get(i);
		  
		  if (mR.getSubMenus().size() == 0)
		  {
			 out.println (a.a("") + id + a.a("")
					 + Functions.stringToJs(mR.getDescription()) + a.a("")
					 + mR.getCode() + a.a("") + parentCode + a.a("")
					 + Functions.stringToJs(mR.getDescription().replace(a.a(""), a.a("")))
					 + a.a(""));
			 out.println (a.a(""));
		  }
		  else
		  {
			  out.println (a.a("") + indexMenu + a.a("") + id + a.a("")
					  + Functions.stringToJs(mR.getDescription()) + a.a("")
					  + mR.getCode() + a.a("") + parentCode + a.a("")
					  + Functions.stringToJs(mR.getDescription().replace(a.a(""), a.a("")))
					  + a.a(""));
			  indexMenu++;
		  }		  
		   if ((mR.getSubMenus().size() > 0) && (!disabled))
		   {
		      parentCode = mR.getCode();
		      designSubFolders(mR.getSubMenus(), sc, false);
		   }
	   }
	}
  }
  
  
}
