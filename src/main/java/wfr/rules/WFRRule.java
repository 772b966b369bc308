package wfr.rules;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.com.CommandLineSystem;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

/**
 * Classe base de todas as regras executadas pelo WFR.
 */
public abstract class WFRRule implements Cloneable, Callable<Variant> {
	

    /**
     * Guarda o nome da regra
     */
    protected String ruleName;

    /**
     * Dados do formulário. Pode ser nulo se a regra não depender do formulário.
     */
    protected WFRFormData fields;

    /**
     * Ligação à BD.
     */
    protected DBConnection connection;

    /**
     * Gestor que chamou a regra.
     */
    protected WFRRuleManager manager;

    /**
     * Util para comunicar com o browser. Pode ser nulo.
     */
    protected WFRRuleClient client;

    /**
     * Pedido HTTP associado à execução da regra. Pode ser nulo.
     */
    protected HttpServletRequest request;

    /**
     * Resposta HTTP associada à execução da regra. Pode ser nulo.
     */
    protected HttpServletResponse response;

    /**
     * Indica se a regra está em execução.
     */
    protected boolean running;

    /**
     * Indica que a regra deve ser interrompida. Fica activa logo após invocar
     * {@link WFRRule#stop()} e é verificada em {@link #checkInterrupt()}.
     */
    protected boolean interrupted;

    /**
     * Regra pai. É nula apenas se esta regra for a inicial.
     */
    protected WFRRule parent;

    /**
     * Regras filhas em execução iniciadas por esta regra.
     */
    protected List<WFRRule> children;

    /**
     * Estado da regra (RUNNING, STOPPED ou PAUSED).
     */
    protected int status;

    /*
     * Definição dos possiveis estados de uma regra.
     */
    public final static int RUNNING = 0;
    public final static int STOPPED = 1;
    public final static int PAUSED = 2;

    /**
     * Guardar o nome do breakPoint
     */
    protected String breakPointName;

    /**
     * Utilizada para lembrar as regras chamadas
     */
    protected HashMap<String, WFRRule> called;

    /**
     * Timeout em segundos.
     */
    protected static long defaultTimeout;

    /**
     * Flag que permite fazer pausas no debug
     */
    protected boolean paused;

    /**
     * Flag para ignorar os breakpoints numa sessão de Debug
     */
    protected boolean resumed;

    /**
     * Auditoria dos tempos de execução.
     */
    protected FlowAuditTime flowAuditTime;

    /**
     * Activa se a auditoria está activa
     */
    protected boolean audit;

    /**
     * Timeout em segundos para esta regra em particular.
     */
    protected long maxExecutionTime;

    /**
     * Momentos de inicio e fim da execução.
     */
    protected Date startTime;
    protected Date endTime;

    /**
     * Objectos de base de dados abertos durante a execução.
     */
    protected List<Object> openedResultSetList;

    /**
     * Parâmetros usados em {@link #call()}.
     */
    private Variant[] inputs;

    protected String[] variableNames;
    protected String[] inputNames;
    protected Variant[] currentVariables;
    protected Variant[] currentInputs;

    protected boolean developmentMode;

    protected WFRRuleMetaData metaData = new WFRRuleMetaData();

    protected Resources resources;

    /**
     * Atributos internos da regra.
     */
    protected HashMap<String, Object> attributes;

    public static final Variant[] BLANK_VARIANTS = new Variant[0];

    @Deprecated
    public WFRRule() {
        interrupted = false;
        paused = false;
        resumed = false;
        running = false;
        status = STOPPED;
        children = new ArrayList<>();
        breakPointName = "";
        called = new HashMap<>();
        maxExecutionTime = defaultTimeout;
    }

    public WFRRule(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {
        interrupted = false;
        paused = false;
        resumed = false;
        running = false;
        status = STOPPED;
        children = new ArrayList<>();
        breakPointName = "";
        called = new HashMap<>();
        maxExecutionTime = defaultTimeout;
        create(ruleManager, connection, client, fields);
    }

    /**
     * Inicializa a regra com o gestor, a ligação, o cliente e os dados do
     * formulário.
     * 
     * @param ruleManager Gestor a partir do qual foi chamada a regra
     * @param connection Ligação à base de dados a utilizar
     * @param client Utilizado para comunicar com o browser (pode ser null se a regra não interagir com o browser)
     * @param fields Dados do formulário (podem ser null se estes não tiverem sido recebidos)
     */
    public void create(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient client, WFRFormData fields) {
        this.connection = connection;
        this.client = client;
        this.fields = fields;
        manager = ruleManager;
        resources = ruleManager.getSys().getResources();
        audit = Functions.stringToBoolean(WFRConfig.config().get(a.a(""),
                a.a("")));
        if (audit) {
            flowAuditTime = new FlowAuditTime(this);
        }
    }

    protected static Map<String, Variant> globalVars = Collections.synchronizedMap(new HashMap<>());

    /**
     * Contador para indicar o nivel da pilha de rotinas.
     */
    private static int stackLevel = 0;

    /**
     * Objecto para controlar o Logging no servidor
     */
    private static Logger logger = Logger.getLogger(WFRRule.class);

    static {
        defaultTimeout = WFRConfig.config().getInt(a.a(""), a.a(""));
        if (defaultTimeout <= 0L) {
            defaultTimeout = 60L;
        }
    }

    /**
     * Define a regra pai.
     * 
     * @param parent
     *            - regra pai
     */
    public void setParent(WFRRule parent) {
        this.parent = parent;
    }

    /**
     * Método para obter os metadados da regra.
     * 
     * @return metadados da regra.
     */
    public WFRRuleMetaData getMetaData() {
        return metaData;
    }

    /**
     * Método para obter os nomes das variaveis da regra.
     * 
     * @return {@link variableNames}
     */
    public String[] getVariableNames() {
        return variableNames;
    }

    /**
     * Método para obter a listagem dos Inputs da regra.
     * 
     * @return {@link inputNames}
     */
    public String[] getInputNames() {
        return inputNames;
    }

    /**
     * Método para obter o valor de uma variavel ou parâmetro pelo nome.
     * 
     * @param name - nome da variavel ou do parâmetro.
     * 
     * @return {@link Variant}
     */
    public Variant getVariableValueByName(String name) throws WFRRuleException {
        Variant value = null;
        boolean isVariable = false;
        boolean isInput = false;
        int index = -1;
        if (variableNames != null) {
            for (index = 0; index < variableNames.length; index++) {
                if (variableNames[index].equals(name)) {
                    isVariable = true;
                    break;
                }
            }
        }
        // Só pesquisar nos parâmetros de entrada depois de ver nas
        // variaveis
        if (!isVariable && inputNames != null) {
            for (index = 0; index < inputNames.length; index++) {
                if (inputNames[index].equals(name)) {
                    isInput = true;
                    break;
                }
            }
        }
        if (isVariable) {
            value = currentVariables[index];
        } else if (isInput) {
            value = currentInputs[index];
        } else {
            // Variavel não encontrada.
            throw new WFRRuleException(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, name, new Object[]{ruleName});
        }
        return value;
    }

    
    /**
     * Método que diz se a regra está em execução ou não.
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * Pede a interrupção desta regra.
     */
    public final void stop() {
        interrupted = true;
    }

    /**
     * Pausa a execução em modo de desenvolvimento até a regra ser retomada
     * ou interrompida.
     * 
     * @param name nome do breakPoint
     */
    protected final Variant breakPoint(Variant obj, Variant name) throws Exception {
        Variant returnVar = obj;
        if (!resumed && developmentMode) {
            status = PAUSED;
            breakPointName = "";
            if (name != null) {
                breakPointName += name.toString();
            }
            paused = true;
            WFRRule currentRule = this;
            while (currentRule.paused) {
                try {
                    // Controla o ritmo de resposta do debugger
                    Thread.sleep(PAUSE_SLEEP);
                } catch (Exception excep) {
                }
                checkInterrupt();
                currentRule = this;
            }
        }
        return returnVar;
    }

    /**
     * Substitui no conteúdo Java as referências a variaveis da regra pelos
     * seus valores e ajusta o código resultante.
     * 
     * @param rule regra de onde são obtidos os valores
     * @param str conteúdo a processar
     * @return conteúdo processado
     */
    protected final String parseJavaContent(WFRRule rule, String str) throws Exception {
        Pattern pattern;
        Matcher matcher;
        StringBuffer buffer = new StringBuffer();
        
        // Substitui as variaveis pelo seu valor conhecido em run-time
        pattern = Pattern.compile(a.a(""));
        for (matcher = pattern.matcher(str); matcher.find();) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(rule.getVariableValueByName(matcher.group(1)).toString()));
        }
        matcher.appendTail(buffer);

        // Altera o código Java
        str = buffer.toString();
        buffer = new StringBuffer();
        pattern = Pattern.compile(a.a(""));
        for (matcher = pattern.matcher(str); matcher.find();) {
            matcher.appendReplacement(buffer, a.a(""));
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    // Numero de milisegundos a esperar antes de testar cada pausa em
    // modo de debug
    private static final int PAUSE_SLEEP = 1000;

    /**
     * Exporta um ResultSet para um ficheiro DBF.
     * 
     * @param var ResultSet a exportar
     * @param file ficheiro de destino
     * @return {@link Variant}.VARIANT_NULL
     * @throws Exception
     */
    protected final Variant ebfDataExportToDBF(Variant var, Variant file) throws Exception {
        Functions.exportResultSetToDBF(var.getResultSet(), file.getString());
        return Variant.VARIANT_NULL;
    }

    /**
     * Substitui a primeira ocorrência de um texto.
     * @param input texto original.
     * @param texto texto a procurar.
     * @param textoReplace texto a colocar.
     * @return texto resultante.
     */
    protected String replaceFirst(String input, String texto, String textoReplace) {
        StringBuilder sb = new StringBuilder(input);
        int initialIndex = sb.indexOf(texto);
        int finalIndex = initialIndex + texto.length();
        if (initialIndex >= 0 && finalIndex <= sb.length()) {
            sb = sb.replace(initialIndex, finalIndex, textoReplace);
        }
        return sb.toString();
    }

    /**
     * Método para efectuar a tradução de uma dada string.
     * 
     * @param text: String - texto a ser traduzido
     * @param args: Object - argumentos da tradução.
     * @return String - texto já traduzido
     */
    protected String translate(String text, Object... args) {
        if (fields == null) {
            return Functions.translate(text, (String) null, getSystem().getApplicationResources(), args);
        }
        return Functions.translate(text, fields.getForm(), getSystem().getApplicationResources(), args);
    }

    /**
     * Verifica se um ResultSet tem dados.
     * 
     * @param rs ResultSet a verificar.
     * @return true se tem dados, false em caso contrário.
     * @throws Exception
     */
    protected boolean hasData(ResultSet rs) throws Exception {
        return DBConnection.resultSetHasData(rs);
    }

    /**
     * Fecha um objecto de base de dados, também na regra pai.
     * 
     * @param obj objecto a fechar.
     */
    protected void closeDBObject(Object obj) {
        DBConnection.closeObject(obj);
        openedResultSetList.remove(obj);
        if (parent != null) {
            parent.closeDBObject(obj);
        }
    }

    /**
     * Verifica se o ResultSet tem dados e fecha-o.
     * @param value {@link ResultSet} a fechar
     * @return {@link Variant} true se o ResultSet tinha dados
     * @throws Exception 
     */
    protected final Variant ebfSQLEOFCloseRS(Variant value) throws Exception {
        ResultSet rs = null;
        try {
            rs = value.getResultSet();
            return VariantPool.get(Boolean.valueOf(hasData(rs)));
        } finally {
            closeDBObject(rs);
        }
    }
    
    /**
     * Obtem o valor de uma coluna do ResultSet e fecha-o.
     * @param value {@link ResultSet} a fechar
     * @param xsel nome da coluna
     * @return valor da coluna ou {@link Variant}.VARIANT_NULL se não houver dados
     * @throws Exception 
     */
    protected final Variant ebfSQLFieldCloseRS(Variant value, Variant xsel) throws Exception {
        ResultSet rs = null;
        Variant varReturn = Variant.VARIANT_NULL;
        try {
            rs = value.getResultSet();
            if (hasData(rs)) {
                Object getField = rs.getObject(xsel.getString());
                if (getField instanceof TIMESTAMP) {
                    varReturn = VariantPool.get(((TIMESTAMP )getField).dateValue());
                } else {
                    varReturn = VariantPool.get(getField);
                }
            }
        } finally {
            closeDBObject(rs);
        }
        return varReturn;
    }

    // INICIO DAS OPERAÇÔES ARITMETICAS BASICAS
    /**
     * Soma de qualquer quantidade de inteiros.
     * 
     * @param list valores a somar.
     * @return resultado da soma.
     */
    protected final Variant oprAddLong(Variant... list) throws Exception {
        Long counter = 0L;
        for (Variant var : list) {
            counter += var.getLong();
        }
        return new Variant(counter);
    }

    /**
     * Soma de qualquer quantidade de valores decimais.
     * 
     * @param list valores a somar.
     * @return resultado da soma.
     */
    protected final Variant oprAddDouble(Variant... list) throws Exception {
        Double counter = 0D;
        for (Variant var : list) {
            counter += var.getDouble();
        }
        return new Variant(counter);
    }

    /**
     * Subtrai ao primeiro valor todos os restantes.
     * 
     * @param list valores a subtrair
     * @return resultado da subtracção
     */
    protected final Variant oprSubtractDouble(Variant... list) throws Exception {
        Double counter = list[0].getDouble();
        for (int i = 1; i < list.length; i++) {
            counter -= list[i].getDouble();
        }
        return new Variant(counter);
    }

    /**
     * Multiplicação de qualquer quantidade de inteiros.
     * 
     * @param list - lista contendo as variaveis a multiplicar
     * @return - valor final da multiplicação
     */
    protected final Variant oprMultiplyLong(Variant... list) throws Exception {
        Long counter = 1L;
        for (Variant var : list) {
            counter = counter * var.getLong();
        }
        return new Variant(counter);
    }

    /**
     * Multiplicação de qualquer quantidade de valores decimais. Consoante uma
     * propriedade avançada do sistema, usa {@link BigDecimal} no cálculo.
     * 
     * @param list - valores a multiplicar
     * @return - resultado da multiplicação
     */
    protected final Variant oprMultiplyDouble(Variant... list) throws Exception {
        boolean exact = Functions.stringToBoolean(getSystem().getAdvancedProperty(
                a.a(""), a.a("")));
        if (exact) {
            BigDecimal counter = BigDecimal.valueOf(1.0);
            for (Variant var : list) {
                counter = counter.multiply(BigDecimal.valueOf(var.getDouble().doubleValue()));
            }
            return new Variant(Double.valueOf(counter.doubleValue()));
        } else {
            Double counter = 1D;
            for (Variant var : list) {
                counter = counter * var.getDouble();
            }
            return new Variant(counter);
        }
    }
    // FIM DAS OPERAÇÔES ARITMETICAS BASICAS

    /**
     * Devolve o valor recebido.
     * 
     * @param value
     * @return value
     * @throws Exception
     */
    protected final Variant debug(Variant value) throws Exception {
        return value;
    }

    /**
     * Devolve o valor recebido sem executar nada com ele.
     * 
     * @param value
     * @return value
     */
    protected final Variant doNothing(Variant value) {
        return value;
    }

    /**
     * Define um atributo de sessão, global ou do cliente.
     * 
     * @param var1 nome do atributo
     * @param var2 valor do atributo
     * @param isGlob indica se o atributo é global
     * @return valor anterior do atributo
     * @throws Exception
     */
    protected final Variant ebfSetSessionAttribute(Variant var1, Variant var2, Variant isGlob) throws Exception {
        if (manager.getSys() instanceof CommandLineSystem) {
            isGlob = Variant.VARIANT_TRUE;
        }
        String name = var1.toString();
        Variant returnVar = ebfGetSessionAttribute(var1, isGlob);
        if (isGlob.getBoolean()) {
            globalVars.put(name, var2);
        } else {
            client.setAttribute(name, var2.getObject());
        }
        return returnVar == null ? Variant.VARIANT_NULL : returnVar;
    }

    /**
     * Obtem um atributo de sessão, global ou do cliente.
     * 
     * @param var1 nome do atributo
     * @param isGlob indica se o atributo é global
     * @return valor do atributo
     * @throws Exception
     */
    protected final Variant ebfGetSessionAttribute(Variant var1, Variant isGlob) throws Exception {
        if (manager.getSys() instanceof CommandLineSystem) {
            isGlob = Variant.VARIANT_TRUE;
        }
        Variant retValue = null;
        if (isGlob.getBoolean()) {
            retValue = globalVars.get(var1.toString());
        } else {
            retValue = VariantPool.get(client.getAttribute(var1.toString()));
        }
        return retValue == null ? Variant.VARIANT_NULL : retValue;
    }

    /**
     * Remove um atributo de sessão, global ou do cliente.
     * 
     * @param var1 nome do atributo
     * @param isGlob indica se o atributo é global
     * @return valor anterior do atributo
     * @throws Exception
     */
    protected final Variant ebfRemoveSessionAttribute(Variant var1, Variant isGlob) throws Exception {
        Variant returnVar = ebfGetSessionAttribute(var1, isGlob);
        if (isGlob.getBoolean()) {
            globalVars.remove(var1.toString());
        } else {
            client.removeAttribute(var1.getString());
        }
        return returnVar == null ? Variant.VARIANT_NULL : returnVar;
    }

    /**
     * Obtem um atributo global.
     * 
     * @param var1 nome do atributo
     * @return valor do atributo
     */
    public static final Variant getGlobalSessionAttribute(Variant var1) {
        Variant retValue = globalVars.get(var1.toString());
        return retValue == null ? Variant.VARIANT_NULL : retValue;
    }

    /**
     * Define um atributo global.
     * 
     * @param var1 nome do atributo
     * @param var2 valor do atributo
     * @return valor anterior do atributo
     */
    public static final Variant setGlobalSessionAttribute(Variant var1, Variant var2) {
        String name = var1.toString();
        Variant returnVar = getGlobalSessionAttribute(var1);
        globalVars.put(name, var2);
        return returnVar == null ? Variant.VARIANT_NULL : returnVar;
    }

    /**
     * Remove um atributo global.
     * 
     * @param var1 nome do atributo
     * @return valor anterior do atributo
     */
    public static final Variant removeGlobalSessionAttribute(Variant var1) {
        Variant returnVar = getGlobalSessionAttribute(var1);
        globalVars.remove(var1.toString());
        return returnVar == null ? Variant.VARIANT_NULL : returnVar;
    }

    /**
     * Subtrai à primeira data o mês de cada uma das datas seguintes.
     * 
     * @param values data inicial seguida das datas a subtrair.
     * @return nova data.
     */
    protected final Variant ebfDateSubtractMonth(Variant... values) throws Exception {
        Date date1 = values[0].getDate();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar aux = Calendar.getInstance();
        for (int i = 1; i < values.length; i++) {
            aux.setTime(values[i].getDate());
            cal1.add(Calendar.MONTH, -aux.get(Calendar.MONTH));
        }
        return new Variant(cal1.getTime());
    }

    /**
     * Subtrai à primeira data o ano de cada uma das datas seguintes.
     * 
     * @param values data inicial seguida das datas a subtrair.
     * @return nova data.
     */
    protected final Variant ebfDateSubtractYear(Variant... values) throws Exception {
        Date date1 = values[0].getDate();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        for (int i = 1; i < values.length; i++) {
            cal2.setTime(values[i].getDate());
            cal1.add(Calendar.YEAR, -cal2.get(Calendar.YEAR));
        }
        return new Variant(cal1.getTime());
    }

    /**
     * Subtrai à primeira data o dia do mês de cada uma das datas seguintes.
     * 
     * @param values data inicial seguida das datas a subtrair.
     * @return nova data.
     */
    protected final Variant ebfDateSubtractDay(Variant... values) throws Exception {
        Date date1 = values[0].getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        Calendar aux = Calendar.getInstance();
        for (int i = 1; i < values.length; i++) {
            aux.setTime(values[i].getDate());
            cal.add(Calendar.DAY_OF_MONTH, -aux.get(Calendar.DAY_OF_MONTH));
        }
        return new Variant(cal.getTime());
    }

    /**
     * Soma à primeira data o dia do mês de cada uma das datas seguintes.
     * 
     * @param values data inicial seguida das datas a somar.
     * @return nova data.
     */
    protected final Variant ebfDateSumDay(Variant... values) throws Exception {
        Date date = values[0].getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar aux = Calendar.getInstance();
        for (int i = 1; i < values.length; i++) {
            aux.setTime(values[i].getDate());
            cal.add(Calendar.DAY_OF_MONTH, aux.get(Calendar.DAY_OF_MONTH));
        }
        return new Variant(cal.getTime());
    }


    /**
     * Estabelece uma ligação via URL e devolve o seu conteúdo.
     * 
     * @param protocol protocolo a utilizar.
     * @param host servidor.
     * @param port porta a utilizar.
     * @param path caminho a utilizar.
     * @param params parâmetros da querystring.
     * @return conteúdo obtido.
     * @throws Exception em caso de erro.
     */
    protected final Variant ebfHttpConnection(Variant protocol, Variant host, Variant port, Variant path, Variant params) throws Exception {
        return new Variant(Functions.getURL(protocol.toString(), host.toString(), port.getLong().longValue(), path.toString(), params.toString()));
    }

    /**
     * Devolve o endereço IP local do servidor.
     * 
     * @return - endereço IP
     * @throws Exception 
     */
    protected final Variant ebfTCPIPgetIPConnection() throws Exception {
        String ipAddress = InetAddress.getLocalHost().getHostAddress();
        return VariantPool.get(ipAddress);
    }

    /**
     * Cria a socket cliente TCP/IP para enviar e receber dados
     * 
     * @param host - servidor (vazio para local)
     * @param port - porta
     * @return - socket criada ou VARIANT_NULL se não houver porta
     * @throws Exception 
     */
    protected final Variant ebfTCPIPConnection(Variant host, Variant port) throws Exception {
        Variant socket = Variant.VARIANT_NULL;
        String realHost = host.getTrimString();
        String realPort = port.getTrimString();
        if (realHost.length() == 0) {
            realHost = null;
        }
        if (realPort.trim().length() > 0) {
            socket = VariantPool.get(new WebrunSocket(realHost, Integer.parseInt(realPort)));
        }
        return socket;
    }

    /**
     * Recebe uma socket cliente TCP/IP e escreve nela um valor dado
     * 
     * @param var1 - socket
     * @param var2 - valor a escrever
     * @return - VARIANT_NULL
     * @throws Exception
     */
    protected final Variant ebfTCPIPDataSentString(Variant var1, Variant var2) throws Exception {
        Object socket = var1.getObject();
        Object value = var2.getObject();
        if (socket != null && socket instanceof WebrunSocket
                && value != null) {
            ((WebrunSocket )socket).write(value.toString());
        }
        return Variant.VARIANT_NULL;
    }

    /**
     * Obtem uma linha de uma conexão {@link WebrunSocket}
     * 
     * @param var1 - socket
     * @return - linha lida
     * @throws Exception
     */
    protected final Variant ebfTCPIPDataReadLine(Variant var1) throws Exception {
        Variant returnVar = Variant.VARIANT_NULL;
        Object socket = var1.getObject();
        if (socket != null && socket instanceof WebrunSocket) {
            returnVar = VariantPool.get(((WebrunSocket )socket).readLine());
        }
        return returnVar;
    }

    /**
     * Lê um caracter de uma conexão {@link WebrunSocket}
     * 
     * @param var1 - socket
     * @return - caracter lido
     * @throws Exception
     */
    protected final Variant ebfTCPIPDataReadChar(Variant var1) throws Exception {
        Object socket = var1.getObject();
        if (socket != null && socket instanceof WebrunSocket) {
            return VariantPool.get(((WebrunSocket )socket).readChar());
        }
        return Variant.VARIANT_NULL;
    }

    public Variant run() throws Exception {
        return run((Variant[]) null);
    }

    public abstract Variant run(Variant... values) throws Exception;

    public WFRRuleClient getClient() {
        return client;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public final Variant[] getCurrentInputs() {
        return currentInputs == null ? BLANK_VARIANTS : currentInputs;
    }

    public final Variant[] getCurrentVariables() {
        return currentVariables == null ? BLANK_VARIANTS : currentVariables;
    }

    /**
     * Valida os dados obrigatórios de uma ligação à base de dados.
     * 
     * @param server servidor
     * @param user utilizador
     */
    protected final void validateDBConnectionData(String server, String user) throws WFRRuleException {
        if (server != null && server.trim().length() != 0) {
            if (user != null && user.trim().length() != 0) {
                return;
            }
            throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName,
                    new ExceptionMessage[]{ExceptionMessage.LABEL_USER});
        }
        throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName,
                new ExceptionMessage[]{ExceptionMessage.LABEL_SERVER});
    }

    /**
     * Valida os dados obrigatórios de uma ligação à base de dados.
     * 
     * @param server servidor
     * @param database base de dados
     * @param user utilizador
     */
    protected final void validateDBConnectionData(String server, String database, String user) throws WFRRuleException {
        if (server != null && server.trim().length() != 0) {
            if (database != null && database.trim().length() != 0) {
                if (user != null && user.trim().length() != 0) {
                    return;
                }
                throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName,
                        new ExceptionMessage[]{ExceptionMessage.LABEL_USER});
            }
            throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName,
                    new ExceptionMessage[]{ExceptionMessage.LABEL_DATABASE});
        }
        throw new WFRRuleException(ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED, ruleName,
                new ExceptionMessage[]{ExceptionMessage.LABEL_SERVER});
    }

    /**
     * Mostra, actualiza ou fecha a barra de progresso do cliente.
     * 
     * @param show true para mostrar/avançar, false para fechar
     * @param text texto da barra
     * @param total número total de passos
     * @return show
     */
    protected final Variant ebfWithProgressBar(Variant show, Variant text, Variant total) throws Exception {
        if (show.getBoolean()) {
            if (getAttribute(a.a("")) == null) {
                client.showProgressBar(text.toString());
                setAttribute(a.a(""), 0);
            }
            int step = (Integer) getAttribute(a.a(""));
            client.setTextProgressBar(text.toString());
            client.incProgressBar(total.getDouble().doubleValue() > 0.0 ? step / total.getDouble().doubleValue() * 100.0 : 0.0);
            setAttribute(a.a(""), step + 1);
        } else if (getAttribute(a.a("")) != null) {
            removeAttribute(a.a(""));
            client.closeProgressBar();
        }
        return show;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    protected final Variant callRule(WFRRule rule, String name, boolean devMode, List<Variant> values) throws Exception {
        Variant[] params = new Variant[values.size()];
        return callRule(rule, name, devMode, values.toArray(params));
    }

    protected final Variant callRule(WFRRule rule, String name, boolean devMode) throws Exception {
        return callRule(rule, name, devMode, (Variant[]) null);
    }

    /**
     * Executa outra regra, reutilizando a instância se já tiver sido chamada.
     * 
     * @param rule regra que faz a chamada
     * @param name nome da regra a chamar
     * @param devMode modo de desenvolvimento
     * @param values parâmetros
     * @return resultado da regra chamada
     */
    protected final Variant callRule(WFRRule rule, String name, boolean devMode, Variant... values) throws Exception {
        setDevelopmentMode(devMode);
        if (rule != null && rule.getRuleName().equals(name)) {
            return run(values);
        }
        WFRRule calledRule = called.get(name);
        if (calledRule == null) {
            calledRule = manager.getRuleClass(name, client, connection, fields, devMode);
            calledRule.setParent(rule);
            calledRule.setRequest(request);
            calledRule.setResponse(response);
            calledRule.setResources(resources);
            called.put(name, calledRule);
        }
        if (resumed) {
            calledRule.resumeAll();
        }
        return calledRule.start(values);
    }

    protected void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(name, value);
    }

    protected Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    protected Object removeAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.remove(name);
    }

    protected final Variant ebfSQLDecrypt(Variant value) throws Exception {
        if (value.toString().length() <= 3) {
            return VariantPool.get("");
        }
        return VariantPool.get(Functions.xorDecrypt(Base64Decoder.decode(value.toString().substring(3))));
    }

    protected final Variant ebfSQLEncrypt(Variant value) throws Exception {
        return VariantPool.get(Base64Encoder.encode(Functions.xorDecrypt(value.toString())));
    }

    public WFRSystem getSystem() {
        return client != null ? client.getSystem() : manager.getSys();
    }

    public WFRData getData() {
        return client.getData();
    }

    public void setInputs(Variant... values) {
        inputs = values;
    }

    public Variant call() throws Exception {
        return VariantPool.get(start(inputs));
    }

    public final String getStatus() {
        switch (status) {
            case RUNNING:
                return a.a("");
            case STOPPED:
                return a.a("");
            case PAUSED:
                return a.a("");
            default:
                return a.a("");
        }
    }

    /**
     * Lança uma excepção se a regra tiver sido interrompida.
     */
    protected final void checkInterrupt() throws Exception {
        if (interrupted) {
            throw new WFRException(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, ruleName);
        }
    }

    public String getBreakPointName() {
        return breakPointName;
    }

    public void addChild(WFRRule child) {
        if (parent != null) {
            parent.addChild(child);
        }
        children.add(child);
    }

    public void removeChild(WFRRule child) {
        children.remove(child);
        if (parent != null) {
            parent.removeChild(child);
        }
    }

    public List<WFRRule> getChildren() {
        return children;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public WFRRule getNewInstance(WFRRuleManager ruleManager, DBConnection connection, WFRRuleClient client, WFRFormData fields)
            throws CloneNotSupportedException {
        WFRRule rule = (WFRRule) clone();
        rule.create(ruleManager, connection, client, fields);
        return rule;
    }

    public int getRID() {
        return Math.abs(hashCode());
    }

    /**
     * Substitui todas as ocorrências de um texto.
     * 
     * @param input texto original.
     * @param texto texto a procurar.
     * @param textoReplace texto a colocar.
     * @return texto resultante.
     */
    protected String replaceAll(String input, String texto, String textoReplace) {
        StringBuilder sb = new StringBuilder(input);
        int fromIndex = 0;
        int initialIndex;
        while ((initialIndex = sb.indexOf(texto, fromIndex)) != -1) {
            int finalIndex = initialIndex + texto.length();
            fromIndex = initialIndex + textoReplace.length();
            if (initialIndex >= 0 && finalIndex <= sb.length()) {
                sb.replace(initialIndex, finalIndex, textoReplace);
            }
        }
        return sb.toString();
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public final void resumeNext() {
        paused = false;
        status = RUNNING;
    }

    public final void resumeAll() {
        if (parent != null) {
            parent.resumeAll();
        }
        resumed = true;
        paused = false;
        status = RUNNING;
    }

    public WFRRule getParent() {
        return parent;
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Executa a regra noutra thread, respeitando o timeout por omissão e o
     * timeout da regra (em segundos).
     * 
     * @param values parâmetros
     * @return resultado da regra
     */
    public final Variant execute(Variant... values) throws Exception {
        Variant result = Variant.VARIANT_NULL;
        ExecutorService executor = Executors.newFixedThreadPool(1);
        FutureTask<Variant> task = new FutureTask<>(this);
        resources = Resources.getThreadResources();
        request = HTMLInterface.CURRENT_REQUEST.get();
        response = HTMLInterface.CURRENT_RESPONSE.get();
        setInputs(values);
        executor.execute(task);
        try {
            try {
                result = task.get(defaultTimeout > 0L ? defaultTimeout : 60L, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                if (maxExecutionTime <= defaultTimeout) {
                    throw e;
                }
                // Espera o tempo restante definido para esta regra
                result = task.get(maxExecutionTime - defaultTimeout, TimeUnit.SECONDS);
            }
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new WFRException(ExceptionMessage.ERROR_EXCEEDED_TIME_STOPPED_RULE_EXECUTION, ruleName,
                    Long.valueOf(maxExecutionTime));
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        } finally {
            executor.shutdown();
        }
        return result;
    }

    /**
     * Executa uma função javascript no cliente.
     * 
     * @param function nome da função
     * @param params parâmetros da função
     * @return VARIANT_NULL
     */
    protected final Variant callClientFunction(String function, Variant... params) throws Exception {
        StringBuilder script = new StringBuilder();
        script.append(a.a("") + function + a.a(""));
        if (params != null && params.length > 0) {
            for (Variant param : params) {
                script.append(param.toJS()).append(a.a(""));
            }
            // Remove o último separador
            script.deleteCharAt(script.length() - 1);
        }
        script.append(a.a(""));
        client.executeJavascript(script.toString());
        return Variant.VARIANT_NULL;
    }

    public final Variant start() throws Exception {
        return start((Variant[]) null);
    }

    public final Variant start(Variant... values) throws Exception {
        Resources.setThreadResources(resources);
        stackLevel++;
        logger.info("", getSystem().getCode(),
                a.a("") + stackLevel + a.a("") + getRuleName(),
                a.a("") + new Date());
        try {
            if (parent != null) {
                parent.addChild(this);
            }
            interrupted = false;
            running = true;
            status = RUNNING;
            openedResultSetList = new ArrayList<>();
            startTime = new Date();
            manager.addRunningRule(this);
            return run(values);
        } finally {
            end();
        }
    }

    /**
     * Termina a execução: fecha os objectos abertos (ou passa-os à regra pai)
     * e regista a auditoria.
     */
    protected final void end() {
        if (parent != null) {
            parent.removeChild(this);
        }
        status = STOPPED;
        running = false;
        interrupted = false;
        endTime = new Date();
        if (parent == null) {
            for (Object obj : openedResultSetList) {
                DBConnection.closeObject(obj);
            }
        } else {
            for (Object obj : openedResultSetList) {
                parent.openedResultSetList.add(obj);
            }
        }
        if (audit) {
            flowAuditTime.process();
        }
        openedResultSetList.clear();
        manager.removeRunningRule(this);
        logger.info("", getSystem().getCode(),
                a.a("") + stackLevel + a.a("") + getRuleName(),
                a.a("") + endTime);
        stackLevel--;
    }

    protected final WFRComponent findComponent(String formGuid, String componentName) {
        WFRForm form = client.getSystem().getFormByGuid(formGuid);
        WFRComponent component;
        if (form != null && (component = form.getComponentByName(componentName)) != null) {
            return component;
        }
        return null;
    }

    protected final void setTimeout(long timeout) {
        maxExecutionTime = timeout;
    }

    /**
     * Obtem um campo de uma data.
     * 
     * @param value data
     * @param field campo de {@link Calendar}
     * @return valor do campo ou VARIANT_NULL se a data for nula
     */
    protected Variant getFromDate(Variant value, int field) throws Exception {
        Variant result = Variant.VARIANT_NULL;
        Date date = value.getDate();
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            long fieldValue = cal.get(field);
            // Os meses do Calendar começam em zero
            if (field == Calendar.MONTH) {
                fieldValue += 1L;
            }
            result = new Variant(Long.valueOf(fieldValue));
        }
        return result;
    }

    protected final Variant oprSubtractLong(Variant... list) throws Exception {
        Long counter = list[0].getLong();
        for (int i = 1; i < list.length; i++) {
            counter = counter - list[i].getLong();
        }
        return new Variant(counter);
    }

    protected final Variant oprIF(Variant condition, Variant valueTrue, Variant valueFalse) throws Exception {
        return condition.getBoolean().booleanValue() ? valueTrue : valueFalse;
    }
}
