/*
 * Holds the user-facing error texts of the rules package, written in Portuguese. Messages
 * containing {0}, {1} or {2} are patterns whose positional slots a caller fills in; the rest are
 * used as they stand.
 */
package wfr.rules;

public interface RulesMessages {

    /**
     * The single slot sits inside literal double quotes, so the filled-in value appears quoted in
     * the message text.
     */
    String ERROR_RULE_NOT_FOUND = "Regra \"{0}\" não encontrada";

    String ERROR_LONG_CONVERSION = "Erro de conversão: \"{0}\" para Inteiro!";

    String ERROR_CONSTANT_WITHOUT_VARIABLE = "O tipo constante deve ser atribuído a uma variável!";

    String ERROR_WHILE_CONDITION = "Condição do laço não informada!";

    /**
     * Has three slots, {0} to {2}, and each one lands on its own line through the embedded line
     * feeds.
     */
    String ERROR_RULE_PARAMS_COUNT = "Regra Chamada: {0}\nParâmetros Esperados: {1}\nParâmetros Definidos: {2}";

    String ERROR_PARAMETER_SQL_NOT_FOUND = "Parâmetro do SQL não informado!";

    String ERROR_DATE_CONVERSION = "Erro de conversão: \"{0}\" para Data!";

    String ERROR_DOUBLE_CONVERSION = "Erro de conversão: \"{0}\" para Fracionado!";

    String NULL_NOT_PERMITED = "Nulo não permitido na função \"{0}\"!";

    String ERROR_SQL_FUNCTION_NOT_IMPLEMENTED = "Função SQL definida não implementada.";

    String ERROR_IF_CONDITION = "Condição da decisão não informada!";

    String ERROR_PARAMETER_NOT_FOUND = "Parâmetro não informado!";

    String ERROR_UNKNOWN_TYPE = "Tipo desconhecido!";

    String ERROR_PARAMETER_TYPE = "Parâmetro informado com tipo incorreto!";

    String ERROR_INCORRECT_DATE_PARAM = "Parâmetro de conversão para data não informado ou nulo!";

    String ERROR_VARIABLE = "Variável não informada!";

    String ERROR_BOOLEAN_CONVERSION = "Erro de conversão: \"{0}\" para Lógico!";

    String ERROR_ILLEGAL_FUNCTION_PARAMETER = "Uma regra servidor não pode ter chamada a sub regra cliente como parâmetro de função!";

}
