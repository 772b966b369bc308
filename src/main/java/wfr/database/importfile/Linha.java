package wfr.database.importfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Representa uma linha do arquivo texto a ser importado,
 * com uma celula para cada campo.
 */
public class Linha
{
  List<Celula> celulas = new ArrayList<Celula>();

  public List<Celula> getCelulas()
  {
    return celulas;
  }

  public void addCelula( Celula celula )
  {
    celulas.add( celula );
  }
}
