package wfr.util;

import java.util.ArrayList;

/**
 * Lista em que a busca e a remoção de Strings ignoram maiúsculas/minúsculas.
 * Caso o item não exista, a remoção é ignorada.
 */
public class ArrayListCI<E> extends ArrayList<E> {

    private static final long serialVersionUID = -5460233009308124277L;

    /**
     * Procura o índice do objeto na lista e depois chama o
     * super.remove(int i) passando este índice.
     */
    @Override
    public boolean remove(Object obj) {
        int i;
        if((i = indexOf(obj)) >= 0){
            return super.remove(i) != null;
        }
        return false;
        
    }

    /**
     * Retorna o índice do objeto na lista; para Strings, a comparação
     * ignora maiúsculas/minúsculas.
     */
    @Override
    public int indexOf(Object obj) {
        if (obj instanceof String) {
            Object item;
            for(int i = 0; i < this.size(); i++){
                if((item = get(i)) != null){
                    if(((String) obj).equalsIgnoreCase(item.toString())){
                        return i;
                    }
                }
            }
            return -1;
        } else {
            return super.indexOf(obj);
        }
    }
}
