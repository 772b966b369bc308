package wfr.com;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRReportFactory {
	private static Logger logger = Logger.getLogger(WFRReportFactory.class);

	/**
	 * Monta a report a partir do seu codigo ou id.
	 * 
	 * @param eSistema objeto do sistema
	 * @param pCodigo Código da report
	 * @param db conexao aberta com o banco de dados
	 * @return WFRReport
	 * @throws Exception 
	 * @throws WFRException
	 */
	public final static WFRReport getInstance(WFRSystem eSistema, String pCodigo, DBConnection db) throws Exception{
		StringBuffer vComando = null;
		ResultSet vResultSet = null;
		WFRReport eReport = null;
		if((eReport = getReportFromRTM(eSistema, pCodigo)) == null){
			if (Functions.isNumeric(pCodigo)) {
				vResultSet = db.getResultSetParameterized(a.a(""),
						Long.parseLong(pCodigo));
			} else {
				vResultSet = db.getResultSetParameterized(a.a(""),
						eSistema.getRealCode(), pCodigo);
			}
			try {
				if (!vResultSet.next()) {
					throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND, pCodigo);
				}
				
				Object vObjFR = vResultSet.getObject(a.a(""));
				if( vObjFR == null)
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, pCodigo);
				
				String vStrFR ="";
				
				// -- O conteudo pode vir como Blob, Clob, bytes ou texto
				if (vObjFR instanceof java.sql.Blob) {
					Blob vFRBlob = (Blob) vObjFR;
					vStrFR = new String((vFRBlob.getBytes((long)1,(int)vFRBlob.length())));
				} else if (vObjFR instanceof java.sql.Clob)  {
					Clob vFRClob = (Clob) vObjFR;
					vStrFR = new String(vFRClob.getSubString((long)1, (int)vFRClob.length()));
				} else if (vObjFR instanceof byte[]) {
					vStrFR = new String((byte[])vObjFR, Settings.CHARSET);
				} else {
					vStrFR = vObjFR.toString();
				}
				
				if (vStrFR.length()==0) {
					throw new WFRException(ExceptionMessage.ERROR_REPORT_EMPTY, pCodigo);
				}
	
				vComando = new StringBuffer(vStrFR); 
	
				
				eReport = getInstance(eSistema, vComando);
				eReport.setName(vResultSet.getString(a.a("")));
				eReport.setId(vResultSet.getString(a.a("")));
			} 
			finally{
				DBConnection.close(vResultSet);
			}
		}
		return eReport;
	}
	
	/**
	 * Cria uma instancia de WFRReport a partir do conteudo da mesma
	 * @param eSistema objeto do sistema
	 * @param pComando string buffer com o conteudo da report
	 * @return WFRReport
	 * @throws Exception
	 */
	public final static WFRReport getInstance(WFRSystem eSistema, StringBuffer pComando) throws WFRException, Exception {
		WFRReport eReport = null;
		
		if(pComando.indexOf(a.a(""))==0){ // Report do WFR Report Maker
			eReport = new WFRMakerReport(eSistema, pComando);
		}else if(pComando.indexOf(a.a(""))==0){ // Report padrao WFR
				eReport = new WFRReport(eSistema, pComando);
			}else if(pComando.indexOf(a.a(""))==0){ // Report do Jasper Report
					eReport = new WFRJasperReport(eSistema, pComando);
			} else{ // Verifica outros tipos de relatorios não reconhecidos
				Pattern vPatternReportClass = java.util.regex.Pattern.compile(a.a(""));
				Matcher vMatcher = vPatternReportClass.matcher(pComando.toString());
				if(vMatcher.find()) {
					String vReportClass = vMatcher.group(1);
					try{
						Class<?> vReportClassClass = Class.forName(vReportClass);
						Constructor<?> vReportClassConstructor = vReportClassClass.getConstructor(new Class[] {WFRSystem.class, StringBuffer.class});
						Object vReportPlusClass = vReportClassConstructor.newInstance(new Object[] {eSistema, pComando});
						eReport = (WFRReport) WFRReport.class.cast(vReportPlusClass);
					}catch(Exception e){
						throw new WFRException(e, ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
					}
				}else{
					throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_REPORT_TYPE);
				}
			}
		return eReport;
	}
	
	/**
	 * Carrega a report a partir dos arquivos do sistema, se existirem.
	 * 
	 * @param eSistema objeto do sistema
	 * @param pCodigo Código ou id da report
	 * @return WFRReport ou null se nao encontrada
	 * @throws WFRException
	 * @throws Exception
	 */
	private static WFRReport getReportFromRTM(WFRSystem eSistema, String pCodigo) throws WFRException, Exception{
		try{
			final char SP = File.separatorChar;
			String sReportsDir = WFRConfig.dir() + SP + a.a("") + SP 
			+ a.a("") + eSistema.getCode() + SP;

			logger.debug(a.a("")+ sReportsDir + a.a("") + Functions.exists(sReportsDir));
			if(!Functions.exists(sReportsDir)){
				return null;
			}
			
			String sIdRep = "";
			String sRepCode = "";
			Map vRepCodeToRepIdMap = Functions.stringToMap(Functions.getFileContent(sReportsDir + a.a("")).toString(), "\n", "");
			if(Functions.isNumeric(pCodigo)){
				sIdRep = pCodigo;
				sRepCode = (String) vRepCodeToRepIdMap.get(pCodigo);
			}else{
				sIdRep = (String) vRepCodeToRepIdMap.get(pCodigo);
				sRepCode = pCodigo;
			}
			
			if(!Functions.isNumeric(sIdRep)){
				return null;
			}
				
			StringBuffer vBfRelatorio = Functions.getFileContent(sReportsDir + sIdRep + a.a(""));
			WFRReport eReport = getInstance(eSistema, vBfRelatorio);
			eReport.setName(sRepCode);
			eReport.setId(sIdRep);
			return eReport;
		}catch(FileNotFoundException e){
			return null;
		}
	}

	/**
	 * Metodo construtor.
	 */
	private WFRReportFactory() {}
}
