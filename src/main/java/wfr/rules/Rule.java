/*
 * Holds the data of one rule as a serializable bean: each property is a private field with a plain
 * getter and setter that store and return the value unchanged, with no validation and no links
 * between properties. Every field starts as null except compressedError, which starts as false, so
 * code that reads a rule that was never filled in must expect nulls.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.Date;

import org.jdom.Element;

public class Rule implements Serializable
{
  private String             nome                  = null;
  
  /**
   * A fixed serial version keeps serialized Rule objects readable after the class is recompiled,
   * as long as the fields stay compatible.
   */
  private static final long  serialVersionUID      = -3137973156616407986L;
  
  private String             variaveis             = null;
  private Integer            destino               = null;
  private String             nomeOriginal          = null;
  private String             hash                  = null;
  
  /**
   * This is the only field with a non-null default. getCompressedError returns false until
   * setCompressedError is called, and after that it returns whatever was passed, including null.
   */
  private Boolean            compressedError       = false;
  
  private String             function              = null;
  private String             paramsOut             = null;
  /**
   * data and hora are two separate Date fields. Their setters store the given Date reference, so
   * later changes to that object show through the getters.
   */
  private Date               data                  = null;
  private Date               hora                  = null;
  /**
   * The element is stored and returned by reference, so changes made to the tree through getRoot
   * affect this rule.
   */
  private Element            root                  = null;
  private String             rInterface            = null;
  private String             descricao             = null;
  private String             path                  = null;
  private String             params                = null;
  private String             compilada             = null;
  private String             script                = null;
  private Long               codigo                = null;
  
  public Element getRoot()
  {
    return root;
  }
  
  public void setFunction(String function)
  {
    this.function = function;
  }
  
  public Boolean getCompressedError()
  {
    return compressedError;
  }
  
  public void setCompilada(String compilada)
  {
    this.compilada = compilada;
  }
  
  public void setRInterface(String inWorkflow)
  {
    rInterface = inWorkflow;
  }
  
  public String getPath()
  {
    return path;
  }
  
  public void setCompressedError(Boolean compressedError)
  {
    this.compressedError = compressedError;
  }
  
  public String getNome()
  {
    return nome;
  }
  
  public String getFunction()
  {
    return function;
  }
  
  public String getParamsOut()
  {
    return paramsOut;
  }
  
  public void setHash(String hash)
  {
    this.hash = hash;
  }
  
  public String getNomeOriginal()
  {
    return nomeOriginal;
  }
  
  public void setDescricao(String descricao)
  {
    this.descricao = descricao;
  }
  
  public void setCodigo(Long codigo)
  {
    this.codigo = codigo;
  }
  
  public Date getHora()
  {
    return hora;
  }
  
  public String getCompilada()
  {
    return compilada;
  }
  
  public String getDescricao()
  {
    return descricao;
  }
  
  /**
   * The argument is stored in params despite its parameter name. setParamsOut fills the separate
   * paramsOut field.
   */
  public void setParams(String rule)
  {
    params = rule;
  }
  
  public void setRoot(Element rootElement)
  {
    root = rootElement;
  }
  
  public String getHash()
  {
    return hash;
  }
  
  public void setPath(String path)
  {
    this.path = path;
  }
  
  public void setParamsOut(String paramOut)
  {
    paramsOut = paramOut;
  }
  
  public void setVariaveis(String variables)
  {
    variaveis = variables;
  }
  
  public void setData(Date data)
  {
    this.data = data;
  }
  
  public Integer getDestino()
  {
    return destino;
  }
  
  public void setScript(String script)
  {
    this.script = script;
  }
  
  public void setNomeOriginal(String nomeOriginal)
  {
    this.nomeOriginal = nomeOriginal;
  }
  
  public void setNome(String nome)
  {
    this.nome = nome;
  }
  
  public String getVariaveis()
  {
    return variaveis;
  }
  
  public String getScript()
  {
    return script;
  }
  
  public void setDestino(Integer integer)
  {
    destino = integer;
  }
  
  public Long getCodigo()
  {
    return codigo;
  }
  
  public String getRInterface()
  {
    return rInterface;
  }
  
  public String getParams()
  {
    return params;
  }
  
  public void setHora(Date hora)
  {
    this.hora = hora;
  }
  
  public Date getData()
  {
    return data;
  }
}
