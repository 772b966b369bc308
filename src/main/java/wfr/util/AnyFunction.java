/*
 * Defines a JEP postfix command whose run method neither pops arguments from nor pushes results
 * onto the stack.
 */
package wfr.util;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class AnyFunction extends PostfixMathCommand  {
    
    /**
     * Não faz nada com a pilha.
     */
    @Override
    public void run(Stack stack) throws ParseException {
       
        }
    
}
