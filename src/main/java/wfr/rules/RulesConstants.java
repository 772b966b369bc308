/*
 * Collects string keys for the rules package as constants. As interface fields they are implicitly
 * public, static and final. Because they are compile-time constants, their values are copied into
 * each class that reads them, so changing a value means recompiling those classes. Names cluster
 * by prefix (SQL, SO, OPR) alongside unprefixed keys.
 */
package wfr.rules;

public interface RulesConstants {

    /**
     * Most values repeat the constant's name exactly, so the value can usually be read from the
     * name. SQLCONSULTA, SQLATUALIZACAO, TAB and NEW_LINE are among those that differ.
     */
    String SQLFIELD = "SQLFIELD";

    String TABELA = "TABELA";

    String ID = "";

    String SOGREATERTHANOREQUALTO = "SOGREATERTHANOREQUALTO";

    String SQL = "SQL";

    String INTEIRO = "INTEIRO";

    String DELETE = "DELETE";

    String NUMERO = "NUMERO";

    String OPRIF = "OPRIF";

    String DATA = "DATA";

    String DECLARERETURN = "DECLARERETURN";

    String SQLAVG = "";

    String SQLFUNCTION = "SQLFUNCTION";

    /**
     * Despite its name, this is two space characters, not a tab character, so text indented with
     * it steps two spaces per level.
     */
    String TAB = "  ";

    String HEADER = "HEADER";

    String RETURN = "RETURN";

    String EXPRESSION = "EXPRESSION";

    String COMPOSE = "COMPOSE";

    String FORMULARIO = "FORMULARIO";

    String SQLOR = "SQLOR";

    String PARAM = "PARAM";

    String FRACIONADO = "FRACIONADO";

    String UPDATE = "UPDATE";

    String OPRUNSIGNEDSHIFTRIGHT = "OPRUNSIGNEDSHIFTRIGHT";

    /**
     * The value has an underscore that the constant's name lacks, so it matches SQL_CONSULTA, not
     * SQLCONSULTA.
     */
    String SQLCONSULTA = "SQL_CONSULTA";

    String CALLRULE = "CALLRULE";

    String SQLSUM = "SQLSUM";

    /**
     * Like SQLCONSULTA, the value is spelled with an underscore: SQL_ATUALIZACAO.
     */
    String SQLATUALIZACAO = "SQL_ATUALIZACAO";

    String NOT = "NOT";

    /**
     * A bare line feed with no carriage return, whatever the platform's line separator is.
     */
    String NEW_LINE = "\n";

    String IFTRUE = "IFTRUE";

    String COMMAND = "COMMAND";

    String TABLE = "TABLE";

    String TYPE = "TYPE";

    String COR = "";

    String SQLAND = "SQLAND";

    String SOEQUAL = "SOEQUAL";

    String LETRAS = "LETRAS";

    String COMPONENTE = "COMPONENTE";

    String SOLIKEEND = "SOLIKEEND";

    String SOGREATERTHAN = "SOGREATERTHAN";

    String ACTIVITY = "ACTIVITY";

    String SQLSUBTRACT = "SQLSUBTRACT";

    String NULL = "NULL";

    String SQLADD = "SQLADD";

    String SOISNULL = "SOISNULL";

    String LOGICO = "LOGICO";

    String OPRSHIFTRIGHT = "OPRSHIFTRIGHT";

    String AUTHOR = "AUTHOR";

    String FUNCTION = "FUNCTION";

    String SOLESSTHAN = "SOLESSTHAN";

    String COMPARE = "COMPARE";

    String OPROR = "OPROR";

    String NAME = "NAME";

    String PARAMS = "PARAMS";

    String SOLIKE = "SOLIKE";

    String SQLMULTIPLY = "SQLMULTIPLY";

    String CAMPO = "CAMPO";

    String WHILE = "WHILE";

    String SQLNOT = "";

    String SOBETWEEN = "SOBETWEEN";

    String SQLDIVIDE = "SQLDIVIDE";

    String OPRSHIFTLEFT = "OPRSHIFTLEFT";

    String EBFEXECUTEJS = "EBFEXECUTEJS";

    String REFERENCE = "REFERENCE";

    String SELECT = "SELECT";

    String OPRAND = "OPRAND";

    String SOLESSTHANOREQUALTO = "SOLESSTHANOREQUALTO";

    String SQLCONCAT = "SQLCONCAT";

    String DESCRIPTION = "DESCRIPTION";

    String CONSTANT = "CONSTANT";

    String EBFEVENTASSOCIATE = "EBFEVENTASSOCIATE";

    String DEFINE = "DEFINE";

    String REALNAME = "REALNAME";

    String HORA = "HORA";

    String RULERETURN = "RULERETURN";

    String VARIABLE = "VARIABLE";

    String SOINLIST = "SOINLIST";

    String PSQL = "";

    String OPRANDBIT = "OPRANDBIT";

    String VAR = "VAR";

    String AND = "AND";

    String SONOTEQUAL = "SONOTEQUAL";

    String ACTION = "ACTION";

    String DATE = "DATE";

    String RESTRICTIONS = "RESTRICTIONS";

    String SQLCONSTANT = "SQLCONSTANT";

    String PARAMSCOUNT = "PARAMSCOUNT";

    String INSERT = "INSERT";

    String IFFALSE = "IFFALSE";

    String SOLIKESTARTING = "SOLIKESTARTING";

    String COMPONENTNAME = "COMPONENTNAME";

    String CONDITION = "CONDITION";

    String OPRXOR = "OPRXOR";

    String OPRORBIT = "OPRORBIT";

    String FLUXO = "";

    String REMARK = "REMARK";

    String DECISION = "DECISION";

}
