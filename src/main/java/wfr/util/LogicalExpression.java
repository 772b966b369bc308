package wfr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.JEP;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

/**
 * Expressão lógica analisada pelo JEP. Funções que o JEP não conhece são
 * aceitas com qualquer número de argumentos ({@link AnyFunction}); os demais
 * nomes são as variáveis da expressão.
 */
public class LogicalExpression
{
	private static final Pattern FUNCTION = Pattern.compile( "([A-Za-z_][A-Za-z0-9_]*)\\s*\\(" );

	private String[] variables;

	/**
	 * Analisa a expressão.
	 * @param expression A expressão
	 * @throws ParseException Se a expressão não for válida
	 */
	public LogicalExpression( String expression ) throws ParseException
	{
		JEP jep = new JEP();
		jep.addStandardFunctions();
		jep.setAllowUndeclared( true );

		Matcher m = FUNCTION.matcher( expression );
		while ( m.find() )
		{
			if ( jep.getFunctionTable().get( m.group( 1 ) ) == null )
				jep.addFunction( m.group( 1 ), new AnyFunction()
				{
					{
						numberOfParameters = -1;
					}
				} );
		}

		List<String> names = new ArrayList<String>();
		collectVariables( jep.parse( expression ), names );
		variables = names.toArray( new String[ names.size() ] );
	}

	private void collectVariables( Node node, List<String> names )
	{
		if ( ( node instanceof ASTVarNode ) && !names.contains( ( (ASTVarNode) node ).getName() ) )
			names.add( ( (ASTVarNode) node ).getName() );

		for ( int i = 0; i < node.jjtGetNumChildren(); i++ )
			collectVariables( node.jjtGetChild( i ), names );
	}

	/**
	 * Obtém os nomes das variáveis da expressão, na ordem em que aparecem.
	 * @return Os nomes das variáveis
	 */
	public String[] variableNames()
	{
		return variables;
	}
}
