/*
 * Holds a table name and the lines added through addLinha, in insertion order; getLinhas returns
 * the list field itself.
 */
package wfr.database.importfile;

import java.util.ArrayList;

public class Tabela
{
  String name;
  ArrayList linhas = new ArrayList();

  public String getName()
  {
    return name;
  }
  public ArrayList getLinhas()
  {
    return linhas;
  }
  public void addLinha( Linha linha )
  {
    linhas.add( linha );
  }

  public Tabela( String name )
  {
    this.name = name;
  }
}
