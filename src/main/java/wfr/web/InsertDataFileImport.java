package wfr.web;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.database.importfile.Campo;
import wfr.database.importfile.Celula;
import wfr.database.importfile.Linha;
import wfr.database.importfile.Tabela;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * Classe que gera a partir dos dados de um arquivo do usuario todas as querys para insercao
 * na base de acordo com as informacoes passadas pelo usuario
 */
public class InsertDataFileImport extends HttpServlet {

    /**
     * Instance of WFR logger for log records.
     * 
     */
    private static Logger logger = Logger.getLogger(HTMLInterface.class);

    private static final long serialVersionUID = -2320686351311430138L;

    /**
     * Formata a requisição.
     *
     * @param request A requisição.
     * @param response A resposta.
     * @throws ServletException If the request for the GET could not be handled.
     * @throws IOException If an input or output error is detected when the servlet handles the GET request.
     */
    protected void processRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        String resultado = "";
        int total = 0;
        String sqllinha = "";
        final String key = request.getParameter(a.a(""));
        String user = "";
        final Resources resc = Resources.getInstance(request);

        try {

            final PrintWriter out = response.getWriter();

            // recebendo a request

            // Campos que serao inseridos
            final String [] inicioCampo = request.getParameterValues(a.a(""));
            final String [] tamanhoCampo = request.getParameterValues(a.a(""));
            final String [] tipoNomeCampo = request.getParameterValues(a.a(""));
            final String [] nomeCampo = request.getParameterValues(a.a(""));
            final String [] mascaraCampo = request.getParameterValues(a.a(""));
            int contador=0;

            final String nomeTabela = request.getParameter(a.a(""));
            final String nomeArquivo = request.getParameter(a.a(""));
            request.setAttribute(a.a(""),nomeArquivo);
            request.setAttribute(a.a(""),key);
            final String nomeArquivoServer = request.getParameter(a.a(""));

            /********************************************************************************************
             * Obtencao das HTMLInterface da session
             ********************************************************************************************/
            final HTMLInterface hi = (HTMLInterface)request.getSession().getAttribute(a.a("") + key);
            user = hi.getUser();
            final WFRData data = hi.getData();

            /**************************************************************************************
             * Criando objetos de colecao de campos
             **************************************************************************************/

            PreparedStatement ps = null;

            // campos
            final List<Campo> campos = new ArrayList<Campo>();

            // le do request a configuracao (layout)
            final int tamanho = request.getParameterValues(a.a("")).length;
            contador=0;
            for(int x=0;x<tamanho;x++){
                final int inicio;
                final int tam;
                String nomeDoCampo;
                String tipo;
                if((inicioCampo[contador]==null)||(tamanhoCampo[contador]==null)||(nomeCampo[contador]==null)
                        ||(inicioCampo[contador].equals(""))
                        ||(tamanhoCampo[contador].equals(""))
                        ||(nomeCampo[contador].equals(""))){}
                else{
                    inicio = Integer.parseInt(inicioCampo[contador]);
                    tam = Integer.parseInt(tamanhoCampo[contador]);
                    tipo = tipoNomeCampo[contador];
                    nomeDoCampo = nomeCampo[contador];

                    final String mascara = mascaraCampo[contador];
                    final Campo meuCampo = new Campo(nomeDoCampo,(inicio-1),tam,tipo);
                    meuCampo.setMascara(mascara);
                    campos.add(meuCampo);

                } // end if
                contador++;
            } // end for

            /********************************************************************************************
             * Lendo o arquivo linha a linha e montando um objeto tabela, para depois inserir
             * na tabela do usuario
             ********************************************************************************************/

            final FileInputStream fis = new FileInputStream(System.getProperty(a.a("")).concat(a.a("")).concat(new File(nomeArquivoServer).getName()));

            final InputStreamReader isr = new InputStreamReader(fis);
            final BufferedReader leitor = new BufferedReader(isr);

            final Tabela tabela = new Tabela(nomeTabela);
            String s; // variavel que guarda a linha lida
            do{
                final Linha linha = new Linha();
                s=leitor.readLine();

                if((s!=null)&&(!s.equals(""))){

                    for(final Campo c : campos){
                        final Celula cel = new Celula(c.extractValue(s),c);
                        linha.addCelula(cel);
                    }
                    tabela.addLinha(linha);

                } // fim if

            }while(s!=null);

            // agora o modulo de insercao
            // criacao dos Statements and Query
            final Iterator<Linha> ite = tabela.getLinhas().iterator();
            String cabecalho = "";
            String valores = "";
            int c=0;
            int vetor_tamanho;

            while(ite.hasNext()){
                cabecalho="";
                valores="";

                final Linha linhaAtual = ite.next();
                final Iterator<Celula> celulas = linhaAtual.getCelulas().iterator();
                final Iterator<Celula> celulasRes = linhaAtual.getCelulas().iterator();
                c=0;
                vetor_tamanho = linhaAtual.getCelulas().size();
                while(celulas.hasNext()){
                    final Celula myCell = celulas.next();
                    if(c==0){
                        cabecalho+=a.a("")+myCell.getCampo().getName();
                        if(vetor_tamanho==1) cabecalho+=a.a("");
                        valores+=a.a("");
                        if(vetor_tamanho==1) valores+=a.a("");
                    } // end if
                    else if(vetor_tamanho-1==c){
                        cabecalho+=a.a("")+myCell.getCampo().getName()+a.a("");
                        valores+=a.a("");
                    }// end else if
                    else{
                        cabecalho+=a.a("")+myCell.getCampo().getName();
                        valores+=a.a("");
                    } // end else
                    c++;
                } // end while

                sqllinha = a.a("")+tabela.getName()+a.a("")+cabecalho+valores;

                try{
                    ps = data.connection().getConnection().prepareStatement(sqllinha);
                    int x=1;
                    while(celulasRes.hasNext()){
                        final Celula myCellRes = celulasRes.next();
                        // campos desse tipo sao convertidos para data, os demais sao passados como texto
                        if(myCellRes.getCampo().getTipo().indexOf(a.a(""))!=-1){
                            if((myCellRes.getCampo().getMascara()!=null)&&(!myCellRes.getCampo().getMascara().equals(""))){
                                final SimpleDateFormat sdf = new SimpleDateFormat(myCellRes.getCampo().getMascara());
                                final Date d= sdf.parse(myCellRes.getValor());
                                ps.setDate(x,new java.sql.Date(d.getTime()));
                            }
                            else{
                                final SimpleDateFormat sdf = new SimpleDateFormat("");
                                final Date d = sdf.parse(myCellRes.getValor());
                                ps.setDate(x,new java.sql.Date(d.getTime()));
                            }

                        } // end if
                        else{
                            ps.setString(x,myCellRes.getValor());
                        }
                        x++;
                    } // end while
                    ps.executeUpdate();
                    data.connection().commit();

                }finally{
                    DBConnection.close(ps);
                }
                resultado += resc.getString(ExceptionMessage.INFO_SUCCESSFULL_INSERTED_LINE,total)+ "\n";
                total++;

            } // end while
            resultado += a.a("")+ resc.getString(ExceptionMessage.INFO_TOTAL_INSERTED_RECORDS,total);
            request.setAttribute(a.a(""),resultado);

            final String url = a.a("") + key + a.a("") + nomeArquivo;
            // redireciona
            final RequestDispatcher rd = request.getRequestDispatcher(url);
            rd.forward(request,response);
            out.close();

            // montagem do arquivo XML
            final XStream xst = new XStream();
            final String XML = xst.toXML(campos);

            // criacao do arquivo novo
            String filer = WFRConfig.configDir();
            filer = filer.concat(a.a("") + new File(key).getName() + a.a("") + new File(nomeArquivo).getName() + a.a(""));


            final FileWriter fos = new FileWriter(new File(filer));
            final PrintWriter pw = new PrintWriter(fos);
            pw.write(XML);

            // fecha os streams
            pw.close();
            fos.close();
            
        }
        catch (Exception e) {
            resultado += a.a("") + resc.getString(ExceptionMessage.INFO_ERROR_AND_LINE,e.getMessage(),total);
            resultado += resc.getString(ExceptionMessage.INFO_SQL_QUERY,sqllinha); // mostrar a info sql para o usuario e tambem colocar no logger
            request.setAttribute(a.a(""),resultado);
            logger.error(user,key,e.getMessage(),e);
            // redireciona
            final RequestDispatcher rd = request.getRequestDispatcher(a.a(""));
            rd.forward(request,response);
        } // end catch
    } // end processRequest

    /**
     * Formata a requisição.
     *
     * @param request A requisição.
     * @param response A resposta.
     * @throws ServletException If the request for the GET could not be handled.
     * @throws IOException If an input or output error is detected when the servlet handles the GET request.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Formata a requisição.
     *
     * @param request A requisição.
     * @param response A resposta.
     * @throws ServletException If the request for the GET could not be handled.
     * @throws IOException If an input or output error is detected when the servlet handles the GET request.
     */
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

} // end InsertDataFileImport
