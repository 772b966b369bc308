package wfr.database.importfile;

/**
 * Representa um campo que estah dentro de
 * um arquivo texto a ser importado.
 */
public class Campo
{
  private int inicio;
  private int fim;
  private String tipo;
  private String mascara;
  private String name;

  public String extractValue( String arquivo )
  {
    String out = "";
    int ini    = ( inicio < 0 ? 0 : inicio );
    int fin    = ( fim > arquivo.length() ? arquivo.length() : fim );

    if( ( arquivo != null ) && ( ! arquivo.equals( "" ) ) && ( fin > ini ) )
      out = arquivo.substring( ini , fin );

    return out.trim();
  }
  
  /**
   * Obtem a posicao inicial do campo
   * @return Posicao inicial
   */
  public int getInicio()
  {
    return inicio;
  }
  
  public void setTipo( String s )
  {
    tipo = s;
  }
  
  /**
   * Obtem a mascara do campo
   * @return Mascara do campo
   */
  public String getMascara()
  {
    return mascara;
  }
  
  /**
   * Obtem o tipo do campo
   * @return Tipo do campo
   */
  public String getTipo()
  {
    return tipo;
  }
  
  /**
   * Obtem o nome do campo
   * @return Nome do campo
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Construtor
   * @param name Nome a ser associado
   * @param inicio Inicio na linha
   * @param fim Fim na linha
   * @param tipo Tipo a ser associado
   */
  public Campo( String name , int inicio , int fim , String tipo )
  {
    this.name = name;
    this.setInicio( inicio );
    this.setFim( fim );
    this.tipo = tipo;
  }
  
  
  public void setFim( int fim )
  {
    this.fim = fim;
  }
  public void setMascara( String mask )
  {
    this.mascara = mask;
  }
  public void setInicio( int inicio )
  {
    this.inicio = inicio;
  }
  
  /**
   * Obtem o fim do campo
   * @return Fim do campo
   */
  public int getFim()
  {
    return fim;
  }
}
