package wfr.database.importfile;

/**
 * Representa o valor de um campo em uma linha
 * do arquivo texto a ser importado.
 */
public class Celula
{
  private String valor;
  private Campo campo;

  public Celula( String valor , Campo campo )
  {
    this.valor = valor;
    this.campo = campo;
  }

  public String getValor()
  {
    return valor;
  }

  public Campo getCampo()
  {
    return campo;
  }
}
