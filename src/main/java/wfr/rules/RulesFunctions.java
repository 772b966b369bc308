package wfr.rules;

import wfr.util.Functions;

/**
 * Funções auxiliares das regras (nomes de variáveis, classes e tipos:
 * reduceVariable, translateAcentos, ...). Elas estão em {@link Functions};
 * esta classe as oferece sob o nome usado pelas regras.
 */
public class RulesFunctions extends Functions {
}
