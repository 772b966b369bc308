package wfr.com;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRSerial {
	// -- CONSTANTES ---------------------------------------------------------
	private final int TAM_RANDOMICO = 1;
	private final int TAM_DATA_VALIDADE = 4;
	private final int TAM_CODIGO_SISTEMA = 3; 

	private final int TAM_ABREV_ENTIDADE = 15;
	private final int TAM_NUM_CHECK = 2;
	private final int TAM_CHAVE_SERIAL = (TAM_RANDOMICO + TAM_DATA_VALIDADE + TAM_CODIGO_SISTEMA + TAM_ABREV_ENTIDADE + TAM_NUM_CHECK);

	private final String ALPHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	// -- PRIVATE ---------------------------------------------------
	private Calendar fDataValidade;
	private String fCodigoSistema; // E.g. 056
	private String fNomeEntidade; // E.g. Acme Corp
	private String fEntidadeAbreviada;

	private static Logger logger = Logger.getLogger(WFRSerial.class);

	// -- Retorna true se o numero for impar.
	private boolean odd(int pNumer) {
		return ((pNumer%2) != 0);
	}

	// -- Prefixa o valor com o preenchimento ate completar pNumDigits posicoes.
	private String formatNum(int pValue, int pNumDigits) {

		String vRet = Integer.toString(pValue);
		int vDigitos = vRet.length();
		for (int i=1; i<=(pNumDigits - vDigitos); i++) {
			vRet = "" + vRet;
		}
		return vRet;
	}

	// stringOfChar( 'A', 2 ) = 'AA'
	private String stringOfChar(char pChar, int pCount) {
		String vRet = "";
		for (int i=1; i<=pCount; i++) {
			vRet = vRet + pChar;
		}
		return vRet;
	}

	// -- Retorna o MD5, mas com apenas caracteres alfanumericos, upper.
	private String MD5AsString(String pValor) {
		String vRetOK = "";
		try {
			String vSaida = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			MessageDigest md5 = MessageDigest.getInstance(a.a(""));
			md5.update (pValor.getBytes(Settings.CHARSET));
			byte[] vRet = md5.digest();
			int[] array = convertBytes(vRet);
			String vSaida1 =  "";
			for (int i=0; i<array.length; i++) {
				vSaida1 = vSaida1 + vSaida.charAt( (int)array[i] % vSaida.length());
			}
			vRetOK =  vSaida1;
		} catch (Exception ex) {
			return "";
		}
		return vRetOK;
	}

	// -- Em determinados idiomas, existem palavras com simbolos que em ascII ficam fora
	// -- do alcance de "A-Z .", p.ex. “São Jorge” ou “El Niño”.
	// -- A rotina abaixo preserva a letra, mas retira a marcação do caractere sempre que
	// -- possível.
	private String translateAcentos(String pEntidade) {
		String vCaracsGrupo1 = a.a("");
		String vCaracsGrupo2 = a.a("");

		String vUPTexto = "";
		int x = 0;
		for (int j=0; j<pEntidade.length(); j++) {
			x = vCaracsGrupo1.indexOf(pEntidade.charAt(j));
			if (x != -1) {
				vUPTexto = vUPTexto + vCaracsGrupo2.charAt(x);
			} else {
				vUPTexto = vUPTexto + pEntidade.charAt(j);
			}
		}
		return vUPTexto;
	}

	// -- Main routine module to convert Ascii to Alphanum.
	// -- If decrypting (mode = 'D'), the 1st char shows the key to be used,
	// -- etherwise, when encrypting, the 1st char is a random char and
	// -- the "key" is calculated based on this.
	private String ascToAlpha(String pEntrada, char pModo) {
		String vXStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String vOutStr = "";
		int vIndexConst = 0;
		int vRndDig = 0;
		int vIX = 0;
		int vIndexCalc = 0;

		if (pModo == 'E') {
			vIndexConst = 1;
			vIX = (int) (Math.random() * ( vXStr.length() - 1 ) );
			vRndDig = vIX + 1;
		} else {
			vIX = vXStr.indexOf(pEntrada.charAt(0));
			vRndDig = vIX + 1;
			pEntrada = deleteCharAt(0, pEntrada);
			vIndexConst = -1;
		}

		vIX = vIX + 1;

		for (int i=0; i<pEntrada.length(); i++) {
			vIndexCalc = vXStr.indexOf(pEntrada.charAt(i));
			vIndexCalc = vIndexCalc + (vIndexConst * iif(odd(i+1), (i+1+vRndDig), (i+1-vRndDig)));
			do {

				if (vIndexCalc>vXStr.length()-1) {
					vIndexCalc = vIndexCalc % vXStr.length();
				}
				if (vIndexCalc<0) {
					vIndexCalc = vXStr.length() + (vIndexCalc % vXStr.length());
				}
			} while ((vIndexCalc<0) || (vIndexCalc>vXStr.length()-1));

			vOutStr = vOutStr+vXStr.charAt(vIndexCalc+1-1);
		}

		if (pModo == 'E') {
			vOutStr = vXStr.charAt(vIX-1) + vOutStr;
		}
		return vOutStr;
	}

	// -- deleteCharAt( 0, 'livro' ) = 'ivro'.
	private String deleteCharAt(int pIndice, String pCad) {
		String vRet = pCad.substring(0, pIndice) + pCad.substring(pIndice+1);
		return vRet;
	}

	// -- setCharAt( 1, 'X', 'livro' ) = 'lXvro'.
	private String setCharAt(int pIndice, char pCar, String pCad) {
		String vRet = pCad.substring(0, pIndice) + pCar + pCad.substring(pIndice+1);
		return vRet;
	}

	private int iif(boolean pCond, int pIfTrue, int pIfFalse) {
		if ( pCond ) {

			return pIfTrue;
		} else {

			return pIfFalse;
		}
	}

	private String iif(boolean pCond, String pIfTrue, String pIfFalse) {
		if (pCond == true) {
			return pIfTrue;
		} else {
			return pIfFalse;
		}
	}

	// -- Converte o array pAs de bytes para ints
	private int[] convertBytes(byte[] pAs) {

		int[] vResult = new int[pAs.length];
		for (int i=0; i<pAs.length; i++) {
			vResult[i] = ((int)pAs[i] & 0xFF);
		}
		return vResult;
	}

	// -- Digito verificador modulo 11, com pesos de 2 a 9 da direita para a esquerda.
	private String calcdig(String pDigs) {
		int vI = 0;
		int vDimDig = 8;
		for (int j=pDigs.length()-1; j>=0; j--) {
			vI = vI + (2 + (pDigs.length()-(j+1)) % vDimDig) * Integer.parseInt(pDigs.charAt(j)+"");
		}
		return iif(((vI%11) <= 1), "", String.valueOf(11-(vI%11)));
	}

	// -- Calcula os numeros de checagem a partir dos digitos dos codigos dos caracteres.
	private String calcNumChk(String pSD) {
		String L = "";
		String M = "";
		String vDigsT = "";
		for (int j=0; j<pSD.length(); j++) {
			vDigsT = formatNum(pSD.charAt(j), 3);
			L = L + vDigsT.charAt(2);
			M = M + vDigsT.charAt(1);
		}
		return calcdig(L) + calcdig(M);
	}

	private String padr(String pStrA, int pTamMax, char pCara) {
		String vRet = pStrA + stringOfChar(pCara, pTamMax);
		vRet = vRet.substring(0, pTamMax);
		return vRet;
	}

	// -------------------------------------------------------------------------------------------
	//  P U B L I C ----------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------

	public String getCodigoSistema() {
		return fCodigoSistema;
	}

	// -- Abreviacao bem simples execucao
	// -- TODO: Discutir sobre acentuacao...
	protected String abreviaNomeEntidade() {
		String vIgnorar[]={"",
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a(""),
				a.a("")};
		
		String abrev="";
		String nome;
		nome = fNomeEntidade.toUpperCase();
		String keyChars = a.a("");
		nome = translateAcentos(nome);
		for (int j=nome.length()-1;j>=0;j--) {
			if (keyChars.indexOf(nome.charAt(j))!=-1) {
				nome = setCharAt(j, ' ', nome);
			} else {
				// Nesse primeiro teste ja retira qualquer
				// caracter especial de nome da empresa.
				if ((nome.charAt(j)!=' ') && (ALPHA_CHARS.indexOf(nome.charAt(j)) == -1)) {
					nome = deleteCharAt(j,nome);
				}
			}
		}
		try {
			List nomes;

			nomes = Functions.stringToList(nome, a.a(""));
			for(int j = nomes.size()-1;j>=0; j--){
				if( indexOfString((String)nomes.get(j),vIgnorar,false) != -1 ){

					nomes.remove(j);
					j--;
				}
			}
			for (int j=0; j<nomes.size(); j++) {
				int iMediaCaracteres = ((TAM_ABREV_ENTIDADE - abrev.length())/(nomes.size()-j));
				abrev = abrev +
				((String)nomes.get(j)).substring(0,iMediaCaracteres);
			}
		} catch(Exception e) {
			logger.error( "", getCodigoSistema(), e);
		}
		abrev = padr(abrev,TAM_ABREV_ENTIDADE,'0');


		return abrev;
	}

	// -- Retorna o indice de pCad em p, ou -1. Com pCompleta a comparacao
	// -- diferencia maiusculas de minusculas.
	private int indexOfString(String pCad,String p[],boolean pCompleta){
		int k=-1;
		boolean l;
		for(int j=0;j<=p.length-1;j++){
			l=pCompleta;

			if(l){
				// Ocorrencia exata
				if(pCad.compareTo(p[j])==0){
					k=j;
					break;
				}
			}else{
				// Ocorrencia ignorando maiusculas e minusculas
				if(pCad.equalsIgnoreCase(p[j])){
					k=j;
					break;
				}
			}
		}

		return k;
	}

	// -- Retorna true se todos os caracteres de word constam em keyChars.
	private boolean charsInSet(String word,String keyChars){
		boolean okchars = true;
		for(int j=0;j<word.length();j++){
			if(keyChars.indexOf(word.charAt(j))==-1){
				okchars=false;
				break;
			}
		}return okchars;
	}

	public Calendar getDataValidade() {
		return fDataValidade;
	}

	public String getNomeEntidade() {
		return fNomeEntidade;
	}

	// -- Abreviacao da entidade a partir do MD5 do nome.
	private String codificaNomeEntidade() {
		return MD5AsString(fNomeEntidade).substring(0, TAM_ABREV_ENTIDADE);
	}

	private void makeErrorIf(boolean pCond, ExceptionMessage pMsg) throws Exception {
		if (pCond) {
			throw new WFRSystemExpired(pMsg);
		}
	}

	/*****************************************************************
	 * Valida a chave serial contra o codigo do sistema e a entidade,
	 * e extrai a data de validade.
	 *
	 * @param pChave chave serial.
	 * @exception Exception se a chave for invalida.
	 *****************************************************************/
	public void setChaveSerial(String pChave) throws Exception {
		makeErrorIf(pChave == null || pChave.length() == 0, ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND);
		makeErrorIf(pChave.length() != TAM_CHAVE_SERIAL, ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
		makeErrorIf(!charsInSet(pChave, ALPHA_CHARS), ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED);
		String vDecod = ascToAlpha(pChave, 'D');
		int vPos = 0;
		String vDataHex = vDecod.substring(vPos, vPos + TAM_DATA_VALIDADE);
		vPos += TAM_DATA_VALIDADE;
		String vCodSistema = vDecod.substring(vPos, vPos + TAM_CODIGO_SISTEMA);
		vPos += TAM_CODIGO_SISTEMA;
		String vEntidade = vDecod.substring(vPos, vPos + TAM_ABREV_ENTIDADE);
		vPos += TAM_ABREV_ENTIDADE;
		String vNumChk = vDecod.substring(vPos, vPos + TAM_NUM_CHECK);
		makeErrorIf(!calcNumChk(vDecod.substring(0, vDecod.length() - TAM_NUM_CHECK)).equals(vNumChk),
				ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
		makeErrorIf(!vCodSistema.equals(padr(fCodigoSistema, TAM_CODIGO_SISTEMA, '0')), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_SYSTEM);
		makeErrorIf(!vEntidade.equals(fEntidadeAbreviada), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_CUSTOMER);
		// -- Validade em dias (hexadecimal) contados a partir de 30/12/1899
		fDataValidade = Calendar.getInstance();
		fDataValidade.set(1899, 11, 30, 0, 0, 0);
		fDataValidade.add(Calendar.DATE, Integer.parseInt(vDataHex, 16));
	}

	public void setCodigoSistema (String pValue) {
		fCodigoSistema = pValue;
	}

	/*****************************************************************
	 * Description: Ok, updates the Nome da Company, and then
	 * updates the entidade abreviada in this same object.
	 *
	 * @param pValue nome da empresa.
	 * @exception Exception se o do cliente for vazio.
	 *****************************************************************/
	public void setNomeEntidade(String pValue) throws Exception {
		if ((pValue != null) && (pValue.length() != 0)) {
			fNomeEntidade = pValue.toUpperCase();
			fEntidadeAbreviada = codificaNomeEntidade();
		} else {
			throw new WFRException(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED);
		}
	}
}
