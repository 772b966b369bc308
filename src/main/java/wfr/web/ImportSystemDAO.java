/*
 * Writes imported system and component definitions into repository tables through a
 * caller-supplied DBConnection, mostly one update or insert per public method. Several loaders
 * first ask verifyTable whether a matching row exists, then either update it or insert a new row
 * keyed by getMaxCode plus one. Missing categories are created on demand: verifyCode returns 0 for
 * a miss, and loadFunctionType or loadRuleCateg then inserts one. Values come from a
 * WebrunProperties map, a FlowMethod, a Rule or lists, and each slot is bound as SQL NULL, an
 * empty string or a parsed number. When a statement fails inside its try block, the method rolls
 * back through dbConn, prints the trace and returns false or null instead of throwing, so callers
 * must check the result.
 */
package wfr.web;

import com.oreilly.servlet.Base64Decoder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import unnamed.a;

import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.rules.FlowMethod;
import wfr.rules.Rule;

/**
 *
 * Classe responsável por realizar o acesso SQL para inclusão de sistemas e componentes
 * no repositório.
 */
public class ImportSystemDAO {
	
	/**
	 * Método responsável por realizar a inclusão da ação de um componente
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadAcaoComponente(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		// result stays true unless the catch block runs; a false return tells the caller that the
		// statement failed and rollbackTransaction was already called on dbConn.
		boolean result = true;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			// The statement text is the concatenation of three appended pieces, and the five
			// parameters bound below must match its placeholders in number and order.
			sql = new StringBuffer();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));	
			
			// The statement is prepared on the connection behind dbConn, the same DBConnection
			// whose rollbackTransaction the catch block calls.
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			
			// Numeric slots need a non-empty value: a missing or empty property is bound as SQL
			// NULL, and anything else goes through new Long. For example, "12" binds 12, while
			// "1a" throws NumberFormatException and lands in the catch. The emptiness test
			// compares the property object itself with "", not its text.
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setLong(1, new Long(props.get(a.a("")).toString()));
			else
				ps.setNull(1, Types.INTEGER);
			
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setLong(2, new Long(props.get(a.a("")).toString()));
			else
				ps.setNull(2, Types.INTEGER);
			
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setLong(3, new Long(props.get(a.a("")).toString()));
			else
				ps.setNull(3, Types.INTEGER);
			
			// Slot 4 never receives SQL NULL; a missing property becomes an empty string.
			if (props.get(a.a("")) != null)
				ps.setString(4, props.get(a.a("")).toString());
			else
				ps.setString(4, "");
			
			// Slot 5 treats a missing and an empty property alike and binds SQL NULL for both.
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
				ps.setString(5, props.get(a.a("")).toString());
			else
				ps.setNull(5, Types.VARCHAR);
	
			// The affected-row count is ignored; success only means that no exception was thrown.
			ps.executeUpdate();		
		}
		catch (Exception e) 
		{
			// The exception is not rethrown, so the caller learns of it only through the false
			// result and the printed trace.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			// The finally block runs on every path, including the early return from the catch; ps
			// is still null when prepareStatement itself failed, so DBConnection.close receives
			// null in that case.
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão das funções do sistema.
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param method FlowMethod com dados da função a ser incluída.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadFunction(DBConnection dbConn, FlowMethod method) throws Exception 
	{
		boolean result = true;
		// table and field name the lookup that chooses between the update and the insert branch;
		// both are reassigned below for the category lookup.
		String table = a.a("");
		String field = a.a("");
		// The existence check runs before the try and is keyed on the call name as text (search
		// type 1). verifyTable catches its own errors and answers false, so a failed lookup sends
		// the method down the insert branch. A null method throws here and reaches the caller with
		// no rollback.
		boolean exist = verifyTable(dbConn, table, field, method.getCallName(), 1);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			// code holds the category id; verifyCode answers 0 when no category matches, and that
			// 0 is the signal to create one.
			Integer code = 0;
			//Fluxo de atualização quando a função já existe no repositório
			if (exist)
			{
				table = a.a("");
				field = a.a("");
				code = verifyCode(dbConn, table, field, a.a(""), method.getCategory().getDescription(), 1);
				// When the category is missing, loadFunctionType inserts it first and returns the
				// new id (highest existing plus one), so the function row can reference a category
				// that now exists.
				if (code.intValue() == 0)
					code = loadFunctionType(dbConn, method.getCategory().getDescription());		
				
				// The id is stored on the method because slot 5 below reads it back through
				// getType rather than from code.
				method.setType(code);
				
				// The update is built from six appended pieces. Slots 1 to 10 carry column values
				// and slot 11 carries the call name, the same value used for the existence check.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));	    	
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				if (method.getName() != null)
					ps.setString(1, method.getName().toString());
				else
					ps.setNull(1, Types.VARCHAR);
				
				if (method.getDescription() != null)
					ps.setString(2, method.getDescription().toString());
				else
					ps.setNull(2, Types.VARCHAR);
				
				if ((method != null) && (method.getParams() != null))
				{
					// The parameter list is turned into text, passed through replaceAll and
					// stripped of its first and last character. For a five-character result such
					// as "[a,b]", the stored text is "a,b". Text shorter than two characters makes
					// substring throw StringIndexOutOfBoundsException, which the catch turns into
					// a rollback and false.
					String params = method.getParams().toString().replaceAll(a.a(""), a.a(""));
					params = params.substring(1, params.length() - 1);
					ps.setString(3, params);
				}
				else
					ps.setString(3, ""); 

				if ((method != null) && (method.getVariantReturn() != null))
					ps.setString(4, method.getVariantReturn().toString());
				else
					ps.setNull(4, Types.VARCHAR); 

				// getType was set from code just above, so this slot carries the category id that
				// was found or created.
				if ((method != null) && (method.getType() != null))
					ps.setInt(5, method.getType());
				else
					ps.setNull(5, Types.INTEGER);
				
				if ((method != null) && (method.getCompatibility() != null))
					ps.setString(6, method.getCompatibility());
				else
					ps.setNull(6, Types.VARCHAR); 

				if ((method != null) && (method.getSummary() != null))
					ps.setString(7, method.getSummary().toString());
				else
					ps.setNull(7, Types.VARCHAR); 		

				if ((method != null) && (method.getJavaSource() != null))
					ps.setString(8, method.getJavaSource().toString());
				else
					ps.setNull(8, Types.VARCHAR); 	

				if ((method != null) && (method.getJavascriptSource() != null))
					ps.setString(9, method.getJavascriptSource().toString());
				else
					ps.setNull(9, Types.VARCHAR); 

				if ((method != null) && (method.getBdSource() != null))
					ps.setString(10, method.getBdSource());
				else
					ps.setNull(10, Types.VARCHAR); 

				// The call name is bound last because it fills the final placeholder of the
				// update.
				if ((method != null) && (method.getCallName() != null))
					ps.setString(11, method.getCallName().toString());
				else
					ps.setNull(11, Types.VARCHAR); 			

				ps.executeUpdate();	
			}
			else //Fluxo de inclusão de funções em base de dados para o caso de não ser encontrado registro no repositorio
			{
				//Verifica se existe a categoria da função
				table = a.a("");
				// Same category resolution as the update branch: reuse the matching id, or create
				// a new category and use its id.
				field = a.a("");
				code = verifyCode(dbConn, table, field, a.a(""), method.getCategory().getDescription(), 1);		
				if (code.intValue() == 0)
					code = loadFunctionType(dbConn, method.getCategory().getDescription());
				
				method.setType(code);
				
				//Insere a nova função com o próximo código disponível
				Long id = getMaxCode(dbConn, a.a(""), a.a("")) + 1;
				// The new function code is the highest existing code plus one; for example,
				// highest 41 gives 42. It is stored on the method so slot 1 and the caller both
				// see it. If getMaxCode yields null, the addition above throws while unboxing and
				// the catch rolls back.
				method.setCode(new Long(id.longValue()));
				// The insert has twelve placeholders. Its column order differs from the update
				// (code first, call name fourth), so slot numbers cannot be copied between the two
				// branches.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));	    	
				ps = dbConn.getConnection().prepareStatement(sql.toString());
	
				// Binds the code set on the method just above.
				if ((method != null) && (method.getCode() != null))
					ps.setLong(1, new Long(method.getCode().longValue()));
				else
					ps.setNull(1, Types.INTEGER); 
				
				if ((method != null) && (method.getName() != null))
					ps.setString(2, method.getName().toString());
				else
					ps.setNull(2, Types.VARCHAR); 
	
				if ((method != null) && (method.getDescription() != null))
					ps.setString(3, method.getDescription().toString());
				else
					ps.setNull(3, Types.VARCHAR); 			
				
				if ((method != null) && (method.getCallName() != null))
					ps.setString(4, method.getCallName().toString());
				else
					ps.setNull(4, Types.VARCHAR); 
	
				// Same stripping of the parameter text as in the update branch, with the same
				// failure for text shorter than two characters.
				if ((method != null) && (method.getParams() != null))
				{
					String params = method.getParams().toString().replaceAll(a.a(""), a.a(""));
					params = params.substring(1, params.length() - 1);
					ps.setString(5, params);
				}
				else
					ps.setString(5, ""); 
	
				if ((method != null) && (method.getVariantReturn() != null))
					ps.setString(6, method.getVariantReturn().toString());
				else
					ps.setNull(6, Types.VARCHAR);	
	
				if ((method != null) && (method.getType() != null))
					ps.setInt(7, method.getType());
				else
					ps.setNull(7, Types.INTEGER);
	
				if ((method != null) && (method.getCompatibility() != null))
					ps.setString(8, method.getCompatibility());
				else
					ps.setNull(8, Types.VARCHAR); 
			
				if ((method != null) && (method.getSummary() != null))
					ps.setString(9, method.getSummary().toString());
				else
					ps.setNull(9, Types.VARCHAR); 		
	
				if ((method != null) && (method.getJavaSource() != null))
					ps.setString(10, method.getJavaSource().toString());
				else
					ps.setNull(10, Types.VARCHAR); 	
	
				if ((method != null) && (method.getJavascriptSource() != null))
					ps.setString(11, method.getJavascriptSource().toString());
				else
					ps.setNull(11, Types.VARCHAR); 
	
	
				if ((method != null) && (method.getBdSource() != null))
					ps.setString(12, method.getBdSource());
				else
					ps.setNull(12, Types.VARCHAR); 			
	
				ps.executeUpdate();		
			}
		}
		catch (Exception e) 
		{
			// Both branches share this handler: roll back, report false and let the finally block
			// close whichever statement was prepared.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Metodo responsavel por realizar a inclusão da categoria da função.
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param description Descrição da categoria da função.
	 * @return Identificador da categoria inserida.
	 */
	private Integer loadFunctionType(DBConnection dbConn, String description) throws Exception 
	{
		// The new category id is the highest existing id plus one; for example, highest 7 gives 8.
		// This runs outside the try, so a null from getMaxCode throws NullPointerException
		// straight to the caller.
		Integer typeId = getMaxCode(dbConn, a.a(""), a.a("")).intValue();	
		typeId = typeId + 1;

		PreparedStatement ps = null;

		try{
			StringBuffer sql = new StringBuffer();
			sql.append(a.a(""));	    	
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			// The Integer id is widened and bound as a long in slot 1; slot 2 holds the
			// description, or SQL NULL when it is null.
			ps.setLong(1, typeId);
			if (description != null)
				ps.setString(2, description);
			else
				ps.setNull(2, Types.VARCHAR); 
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			// After a failure the transaction is rolled back, but the computed id is still
			// returned, so loadFunction receives a number even though no row was written.
			dbConn.rollbackTransaction();
			e.printStackTrace();
			return typeId;
		}
		finally
		{
			DBConnection.close(ps);
		}
		
		return typeId;
	}

	/**
	 * Método responsável por realizar a inclusão ou alteração do sistema externo.
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param id Identificador do sistema
	 * @param name Nome do componente.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadFormSys(DBConnection dbConn, Long id, String name) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			// Two appended pieces give a statement with two placeholders, the id and the name. No
			// existence check is made first; a single statement runs.
			sql = new StringBuffer();
			sql.append(a.a(""));
			sql.append(a.a(""));
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			
			// A null id is bound as SQL NULL rather than rejected.
			if (id != null)
				ps.setLong(1, id);
			else
				ps.setNull(1, Types.INTEGER);
			
			if (name != null)
				ps.setString(2, name);
			else
				ps.setNull(2, Types.INTEGER);
			
			ps.executeUpdate();		
		}
		catch (Exception e) 
		{
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por verificar se um valor existe no repositório
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param field Campo a ser verificado.
	 * @param table Tabela a ser verificado.
	 * @param description Valor a ser verificado.
	 * @param searchType Tipo de busca.
	 * @return Verdadeiro se o valor existir.
	 */
	public boolean verifyTable(DBConnection dbConn, String field, String table, String description, int searchType) throws Exception 
	{		
		ResultSet rs = null;
		// exist keeps the integer read from the last row. It stays 0 when the query returns no
		// rows or fails, and the method answers true only for a value above zero.
		Integer exist = 0;
		try
		{
			// field and table are written directly into the statement text, so the searched value
			// is the only bound parameter.
			StringBuffer sql = new StringBuffer();
			sql.append(a.a("") + field + a.a("") + table);
			// Search type 1 places the placeholder between two extra appended pieces and compares
			// against the value as text; any other type uses a bare placeholder with a numeric
			// value.
			if (searchType == 1)
				sql.append(a.a("") + "?" + a.a(""));
			else
				sql.append(a.a("") + "?");
			// For numeric searches the value is trimmed and parsed with Long.valueOf; for example,
			// " 17 " binds 17. Text such as "abc" throws NumberFormatException, which is caught
			// below, so the method answers false. A null description throws in either mode and is
			// caught the same way.
			rs = dbConn.getResultSetParameterized(sql.toString(), searchType == 1 ? description : Long.valueOf(description.trim()));
			
			// Each row overwrites exist, so only the last row decides the answer.
			while (rs.next())
				exist = rs.getInt(a.a(""));
		}
		catch (Exception e)
		{
			// Errors are only printed; unlike the loaders, this method does not roll back, and the
			// caller simply gets false.
			e.printStackTrace();
		}
		finally
		{
			// The result set is closed on every path before the answer is computed.
			DBConnection.close(rs);
		}	
		if (exist > 0)
			return true;
		else
			return false;
	}

	/**
	 * Método responsável por realizar a inclusão da fonte de dados.
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param code Código do formulário.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadFonteDados(DBConnection dbConn, Long code, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		// Existence is checked numerically on code. code.toString runs before the try, so a null
		// code throws NullPointerException to the caller before any statement runs.
		boolean exist = verifyTable(dbConn, a.a(""), a.a(""), code.toString(), 0);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{			
			if (exist)
			{
				// Update path: eleven property values fill slots 1 to 11, and code fills slot 12,
				// the same code used for the existence check.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				// Slots 1 to 3 accept an empty string as a value; only a missing property becomes
				// SQL NULL.
				if (props.get(a.a("")) != null)
					ps.setString(1, props.get(a.a("")).toString());
				else
					ps.setNull(1, Types.VARCHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(2, props.get(a.a("")).toString());
				else
					ps.setNull(2, Types.VARCHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(3, props.get(a.a("")).toString());
				else
					ps.setNull(3, Types.VARCHAR);
				
				// Slots 4 to 7 map an empty property to SQL NULL as well as a missing one.
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(4, props.get(a.a("")).toString());
				else
					ps.setNull(4, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(5, props.get(a.a("")).toString());
				else
					ps.setNull(5, Types.VARCHAR);
		
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(6, props.get(a.a("")).toString());
				else
					ps.setNull(6, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(7, props.get(a.a("")).toString());
				else
					ps.setNull(7, Types.VARCHAR);
				
				// Slots 8 and 9 keep empty strings; slots 10 and 11 turn them into SQL NULL.
				if (props.get(a.a("")) != null)
					ps.setString(8, props.get(a.a("")).toString());
				else
					ps.setNull(8, Types.VARCHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(9, props.get(a.a("")).toString());
				else
					ps.setNull(9, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(10, props.get(a.a("")).toString());
				else
					ps.setNull(10, Types.VARCHAR);
	
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(11, props.get(a.a("")).toString());
				else
					ps.setNull(11, Types.VARCHAR);
				
				if (code != null)
					ps.setLong(12, code);
				else
					ps.setNull(12, Types.INTEGER);
					
				ps.executeUpdate();		
			}
			else
			{
				// Insert path: the new row's key is the highest existing key plus one. A null from
				// getMaxCode makes the addition throw, and the catch rolls back.
				Long id = getMaxCode(dbConn, a.a(""), a.a("")) + 1;
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));	
				sql.append(a.a(""));
				sql.append(a.a(""));
				
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				// Only a positive key is bound; a computed key of 0 or less would be stored as SQL
				// NULL.
				if ((id != null) && (id > 0))
					ps.setLong(1, id);
				else
					ps.setNull(1, Types.INTEGER);
				
				// Slot 2 is SQL NULL on every insert made here.
				ps.setNull(2, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(3, props.get(a.a("")).toString());
				else
					ps.setNull(3, Types.VARCHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(4, props.get(a.a("")).toString());
				else
					ps.setNull(4, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(5, props.get(a.a("")).toString());
				else
					ps.setNull(5, Types.VARCHAR);
		
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(6, props.get(a.a("")).toString());
				else
					ps.setNull(6, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(7, props.get(a.a("")).toString());
				else
					ps.setNull(7, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(8, props.get(a.a("")).toString());
				else
					ps.setNull(8, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(9, props.get(a.a("")).toString());
				else
					ps.setNull(9, Types.VARCHAR);
				
				// The form code sits in slot 10 of the insert, so slot positions differ from the
				// update path.
				if (code != null)
					ps.setLong(10,code);
				else
					ps.setNull(10, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(11, props.get(a.a("")).toString());
				else
					ps.setNull(11, Types.VARCHAR);
	
				if (props.get(a.a("")) != null)
					ps.setString(12, props.get(a.a("")).toString());
				else
					ps.setNull(12, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(13, props.get(a.a("")).toString());
				else
					ps.setNull(13, Types.VARCHAR);
	
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(14, props.get(a.a("")).toString());
				else
					ps.setNull(14, Types.VARCHAR);
	
	
				ps.executeUpdate();		
			}
		}
		catch (Exception e) 
		{
			// Shared failure handling for both paths: roll back, print and return false.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão da categoria da regra
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param description Descrição da categoria.
	 * @return Identificador da categoria inserida.
	 */
	private Integer loadRuleCateg(DBConnection dbConn, String description) throws Exception 
	{
		// The new rule-category id is the highest existing id plus one, computed outside the try,
		// so a null from getMaxCode reaches the caller as NullPointerException.
		Integer ruleId = getMaxCode(dbConn, a.a(""), a.a("")).intValue();
		ruleId = ruleId + 1;

		PreparedStatement ps = null;

		try	
		{
			StringBuffer sql = new StringBuffer();
			sql.append(a.a(""));	    	
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, ruleId);
			
			if (description != null)
				ps.setString(2, description);
			else
				ps.setNull(2, Types.VARCHAR); 
			
			// Slot 3 is SQL NULL for every category created here.
			ps.setNull(3, Types.INTEGER);
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			// As in loadFunctionType, the id is returned even after a failed insert and rollback,
			// so loadRule receives a number for a row that was not written.
			dbConn.rollbackTransaction();
			e.printStackTrace();
			return ruleId;
		}
		finally
		{
			DBConnection.close(ps);
		}
		return ruleId;
	}

	/**
	 * Método responsável por limpar dados de uma tabela.
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param value Valor a ser utilizado como parâmetro de filtro.
	 * @param table Tabela a ser limpa.
	 * @param column Coluna a ser utilizada como parâmetros de filtro.
	 * @param searchType Tipo de filtro a ser usado 
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean cleanTab(DBConnection dbConn, String value, String table, String column, int searchType) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		try
		{
			StringBuffer sql = new StringBuffer();
			// value, table and column are all written into the statement text and nothing is
			// bound, so each argument must already be valid text for its position in the
			// statement.
			sql.append(a.a("") + value + a.a("") + table);
			
			// Search type 1 follows column with one more appended piece; other types end the
			// statement with column itself.
			if (searchType == 1)
				sql.append(a.a("") + column + a.a(""));
			else
				sql.append(a.a("") + column);		
			
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			// The affected-row count is not checked; a statement that matches no rows still
			// returns true.
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			// The rollback applies to dbConn, so a failure here reports false like the other
			// loaders.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}		
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão dos menus do sistema
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param systemId Identificador do sistema.
	 * @param props Propriedades do Webrun.
	 * @param component Identificador do componente.
	 * @return Identificador do menu incluído.
	 */
	public Long loadMenu(DBConnection dbConn, String systemId, WebrunProperties props, Long component) throws Exception 
	{
		// code is the new menu key on success and null after a failure, which is how the caller
		// tells the two outcomes apart.
		Long code = null;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		Long inBase = null;	
		// The lookup runs only for a non-empty property. verifyCode returns a non-null Integer
		// that is 0 on a miss, so codTmp is never empty; a miss yields inBase 0, which slot 6
		// later binds as SQL NULL.
		if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
		{
			String codTmp = verifyCode(dbConn, a.a(""), a.a(""), a.a(""), props.get(a.a("")).toString(), 1).toString();
			if (!codTmp.equals(""))
				inBase = new Long(codTmp);
		}
		
		try
		{
			// The new menu key is the highest existing key plus one; for example, highest 120
			// gives 121. Computing it inside the try means a null from getMaxCode ends in the
			// catch.
			code = getMaxCode(dbConn, a.a(""), a.a("")) + 1;
			sql = new StringBuffer();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			
			// systemId is bound as text; null becomes SQL NULL.
			if (systemId != null)
				ps.setString(1, systemId);
			else
				ps.setNull(1, Types.VARCHAR);
			
			if ((code != null) && (code > 0))
				ps.setLong(2, code);
			else
				ps.setNull(2, Types.INTEGER);
			
			if (props.get(a.a("")) != null)
				ps.setString(3, props.get(a.a("")).toString());
			else
				ps.setNull(3, Types.VARCHAR);
			
			// component is bound only when positive; 0 or a negative value is stored as SQL NULL.
			if ((component != null) && (component > 0))
				ps.setLong(4, component);
			else
				ps.setNull(4, Types.INTEGER);
			
			// Slots 5, 8 and 12 are numeric: a non-empty property is parsed with new Long, and a
			// non-numeric one throws into the catch.
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setLong(5, new Long(props.get(a.a("")).toString()));
			else
				ps.setNull(5, Types.INTEGER);
		
			// This is where a failed parent lookup (inBase 0) turns into SQL NULL.
			if ((inBase != null) && (inBase > 0))
				ps.setLong(6, inBase);
			else
				ps.setNull(6, Types.INTEGER);

			if (props.get(a.a("")) != null)
				ps.setString(7, props.get(a.a("")).toString());
			else
				ps.setNull(7, Types.VARCHAR);
			
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setLong(8, new Long(props.get(a.a("")).toString()));
			else
				ps.setNull(8, Types.INTEGER);

			// Slots 9 and 11 use CHAR as the null type, while the other text slots use VARCHAR.
			if (props.get(a.a("")) != null)
				ps.setString(9, props.get(a.a("")).toString());
			else
				ps.setNull(9, Types.CHAR);
			
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setString(10, props.get(a.a("")).toString());
			else
				ps.setNull(10, Types.VARCHAR);
			
			if (props.get(a.a("")) != null)
				ps.setString(11, props.get(a.a("")).toString());
			else
				ps.setNull(11, Types.CHAR);
			
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
				ps.setLong(12, new Long(props.get(a.a("")).toString()));
			else
				ps.setNull(12, Types.INTEGER);

			ps.executeUpdate();		
		}
		catch (Exception e) 
		{
			// On failure the caller gets null, not a partial key, after the rollback.
			dbConn.rollbackTransaction();
			code = null;
			e.printStackTrace();
			return code;
		}
		finally
		{
			DBConnection.close(ps);
		}				
	
		return code;
	}

	/**
	 * Método responsável por realizar a inclusão de propriedade de campos
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadAcpTipo(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		try
		{
	    	StringBuffer sql = new StringBuffer();
	    	// A single appended piece gives a statement with two placeholders, both bound from
	    	// properties.
	    	sql.append(a.a(""));
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			
			
			if (props.get(a.a("")) != null)
				ps.setString(1, props.get(a.a("")).toString());
			else
				ps.setNull(1, Types.INTEGER);
			
			if (props.get(a.a("")) != null)
				ps.setString(2, props.get(a.a("")).toString());
			else
				ps.setNull(2, Types.VARCHAR);
			
			// Runs once; there is no existence check, so a repeated call issues the statement
			// again.
			ps.executeUpdate();		
		}
		catch (Exception e) 
		{
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão/alteração do formulário.
	 *  
	 * @param dbConn Conexão com base de dados.
	 * @param type Tipo do Formulário.
	 * @param props Propriedades do webrun.
	 * @return Identificador do formulário incluído.
	 */
	public Long loadForm(DBConnection dbConn, int type, WebrunProperties props) throws Exception 
	{
		Long code = null;
		// form and column name the lookup that chooses between the update and the insert.
		String form = a.a("");
		String column = a.a("");
		// The existence check is textual and runs before the try; a missing property makes
		// toString throw NullPointerException to the caller with no rollback.
		boolean exist = verifyTable(dbConn, form, column, props.get(a.a("")).toString(), 1);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			//se já existe algum registro ligado ao formulario, assume o e atualiza as informações. Caso contrário insere um novo.
			if (exist)
			{
				// For an existing form, the key is read back with verifyCode. If that lookup
				// fails, it yields 0, and 0 becomes both the update's context and the returned
				// key.
				code = verifyCode(dbConn, a.a(""), a.a(""), a.a(""), props.get(a.a("")).toString(), 1).longValue();
				// The update has 25 placeholders assembled from eight appended pieces: numeric
				// slots first, type at 23, text at 24 and 25.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				// Slots 1 to 14 share one rule: a missing or empty property becomes SQL NULL, and
				// anything else is parsed as a long, so a single non-numeric value fails the whole
				// update.
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(1, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(1, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(2, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(2, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(3, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(3, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(4, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(4, Types.INTEGER);

				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(5, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(5, Types.INTEGER);

				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(6, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(6, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(7, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(7, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(8, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(8, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(9, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(9, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(10, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(10, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(11, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(11, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(12, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(12, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(13, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(13, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(14, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(14, Types.INTEGER);
	
				// Slot 15 accepts empty text; slot 16 binds a CHAR null when the property is
				// missing.
				if (props.get(a.a("")) != null)
					ps.setString(15, props.get(a.a("")).toString());
				else
					ps.setNull(15, Types.VARCHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(16, props.get(a.a("")).toString());
				else
					ps.setNull(16, Types.CHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(17, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(17, Types.INTEGER);
			
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(18, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(18, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(19, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(19, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(20, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(20, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(21, props.get(a.a("")).toString());
				else
					ps.setNull(21, Types.CHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(22, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(22, Types.INTEGER);
				
				// A type of 0 is treated as absent and stored as SQL NULL.
				if (type != 0)
					ps.setInt(23, type);
				else
					ps.setNull(23, Types.INTEGER);
				
				// Slot 24 stores an empty string, not SQL NULL, when the property is missing or
				// empty.
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(24, props.get(a.a("")).toString());
				else
					ps.setString(24, "");
	
				if (props.get(a.a("")) != null)
					ps.setString(25, props.get(a.a("")).toString());
				else
					ps.setNull(25, Types.VARCHAR);
	
				ps.executeUpdate();	
			}
			else
			{
				// Insert path: a second, numeric existence check decides the key. If that check
				// finds the property's number, the key becomes the highest existing key plus one;
				// otherwise the property's own number is used. For example, with property "15":
				// found and highest 40 gives 41, not found gives 15.
				exist = verifyTable(dbConn, a.a(""), a.a(""), props.get(a.a("")).toString(), 0);
				if (exist)
					code = getMaxCode(dbConn, a.a(""), a.a("")) + 1L;
				else
					code = new Long(props.get(a.a("")).toString()); 
				
				// The insert has 26 placeholders from seven appended pieces: the key first,
				// numeric slots through 15, type at 25 and text at 26.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
	
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				// Only a positive key is bound; 0 or less would be stored as SQL NULL.
				if ((code != null) && (code > 0))
					ps.setLong(1, code);
				else
					ps.setNull(1, Types.INTEGER);
				
				// Slots 2 to 15 follow the same parse-or-NULL rule as the numeric slots of the
				// update.
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(2, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(2, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(3, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(3, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(4, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(4, Types.INTEGER);
	
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(5, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(5, Types.INTEGER);
	
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(6, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(6, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(7, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(7, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(8, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(8, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(9, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(9, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(10, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(10, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(11, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(11, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(12, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(12, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(13, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(13, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(14, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(14, Types.INTEGER);

				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(15, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(15, Types.INTEGER);
	
				if (props.get(a.a("")) != null)
					ps.setString(16, props.get(a.a("")).toString());
				else
					ps.setNull(16, Types.VARCHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(17, props.get(a.a("")).toString());
				else
					ps.setNull(17, Types.CHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(18, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(18, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(19, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(19, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(20, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(20, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(21, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(21, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(22, props.get(a.a("")).toString());
				else
					ps.setNull(22, Types.CHAR);
				
				if (props.get(a.a("")) != null)
					ps.setString(23, props.get(a.a("")).toString());
				else
					ps.setNull(23, Types.VARCHAR);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(24, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(24, Types.INTEGER);
				
				// type 0 again means SQL NULL.
				if (type != 0)
					ps.setInt(25, type);
				else
					ps.setNull(25, Types.INTEGER);
				
				// As in the update, a missing or empty value becomes an empty string rather than
				// SQL NULL.
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setString(26, props.get(a.a("")).toString());
				else
					ps.setString(26, "");
	
				ps.executeUpdate();	
			}
		}
		catch (Exception e) 
		{
			// A failure on either path returns null, so callers must not treat the result as a key
			// without checking it.
			dbConn.rollbackTransaction();
			code = null;
			e.printStackTrace();
			return code;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return code;
	}

	 /**
     * Método responsável por inserir ou ataualizar as propriedade de um componente de formulário (FrCampo)
     * @param dbConn Conexão com base de dados.
     * @param props Propriedades do webrun.
     * @return Verdadeiro se o processamento ocorreu sem falhas.
     */
	public boolean loadFrCampo(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		try
		{
	    	StringBuffer sql = new StringBuffer();
	    	// Two appended pieces give five placeholders; there is no existence check, and a
	    	// single statement runs.
	    	sql.append(a.a(""));
	    	sql.append(a.a(""));
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			
			// Slots 1 to 3 fall back to an empty string, so they never receive SQL NULL.
			if (props.get(a.a("")) != null)
				ps.setString(1, props.get(a.a("")).toString());
			else
				ps.setString(1, "");
	
			if (props.get(a.a("")) != null)
				ps.setString(2, props.get(a.a("")).toString());
			else
				ps.setString(2, "");
			
			if (props.get(a.a("")) != null)
				ps.setString(3, props.get(a.a("")).toString());
			else
				ps.setString(3, "");
			
			if (props.get(a.a("")) != null)
				ps.setString(4, props.get(a.a("")).toString());
			else
				ps.setNull(4, Types.VARCHAR);
			
			// Slot 5 is parsed as an int, so a value beyond the int range, such as "3000000000",
			// throws NumberFormatException and the catch rolls back.
			if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
				ps.setInt(5, new Integer(props.get(a.a("")).toString()));
			else
				ps.setNull(5, Types.INTEGER);
			
			ps.executeUpdate();		
		}
		catch (Exception e) 
		{
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}
	
	/**
     * Metodo responsável por retornar o maior identificador de uma tabela.
     * @param dbConn Conexão com base de dados.
     * @param key Campo chave da tabela.
     * @param table Tabela.
     * @return Identificador no banco de dados.
     */
    private Long getMaxCode(DBConnection dbConn, String key, String table) throws Exception 
    {
   		ResultSet rs = null;
   		// codigo stays null when the query returns no rows or fails before the first row, and
   		// callers that add one to it then throw while unboxing.
   		Long codigo = null;
		try
		{
	   		StringBuffer sql = new StringBuffer();
	 		// table and key are written into the statement text and the query has no parameters,
	 		// so the plain getResultSet is used.
	 		sql.append(a.a("") + table + a.a("") + key);
	 		rs = dbConn.getResultSet(sql.toString());
	
	 		// Only the last row's value survives the loop. An SQL NULL value reads as 0 through
	 		// getLong, so the next key a caller computes would be 1.
	 		while (rs.next())
	 			codigo = rs.getLong(a.a("")); 
		}
		catch (Exception e)
		{
			// Errors are printed and whatever was read so far is returned, which is null if no row
			// was read; nothing is rolled back.
			e.printStackTrace();
			return codigo;
		}
		finally
		{
			DBConnection.close(rs);
		}
 		return codigo;    	 		
    }
    
	/**
	 * Método responsável por realizar a inclusão da ação do sistema.
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadAction(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		
		// table and column name the numeric lookup that chooses between the two statements.
		String table = a.a("");
		String column = a.a("");
		
		// The check runs before the try; a missing property throws NullPointerException to the
		// caller with no rollback.
		boolean exist = verifyTable(dbConn, table, column, props.get(a.a("")).toString(), 0);
		try
		{
			if (exist)
			{
				// Both branches bind two slots by the same rules, a long parsed from a non-empty
				// property (or SQL NULL) and then text with an empty-string fallback; only the
				// statement text differs.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(1, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(1, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(2, props.get(a.a("")).toString());
				else
					ps.setString(2, "");
					
				ps.executeUpdate();	
			}
			else
			{
				sql = new StringBuffer();
		    	sql.append(a.a(""));
		    	sql.append(a.a(""));
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(1, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(1, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(2, props.get(a.a("")).toString());
				else
					ps.setString(2, "");
				
				ps.executeUpdate();	
			}
		}
		catch (Exception e) 
		{
			// A failure in either branch rolls back and returns false.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão dos tipos de dados do sistema
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadTipoDado(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		String table = a.a("");
		String column = a.a("");
		// A textual existence check runs before the try, so a missing property throws to the
		// caller.
		boolean exist = verifyTable(dbConn, table, column, props.get(a.a("")).toString(), 1);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
	    	if (exist)
	    	{
	    		// The update binds three text slots; a missing property becomes SQL NULL, while
	    		// empty text is kept.
	    		sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));	    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(1, props.get(a.a("")).toString());
	    		else
	    			ps.setNull(1, Types.VARCHAR);
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(2, props.get(a.a("")).toString());
	    		else
	    			ps.setNull(2, Types.VARCHAR);
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(3, props.get(a.a("")).toString());
	    		else
	    			ps.setNull(3, Types.VARCHAR);
	    		
	    		ps.executeUpdate();
	    	}
	    	else
	    	{
	    		// The insert key is the highest existing key plus one; for example, highest 9
	    		// gives 10, followed by the same three kinds of text values.
	    		Long code = getMaxCode(dbConn, a.a(""), a.a("")) + 1L;
	    		sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));	    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		if ((code != null) && (code > 0))
	    			ps.setLong(1, code);
	    		else
	    			ps.setNull(1, Types.INTEGER);
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(2, props.get(a.a("")).toString());
	    		else
	    			ps.setNull(2, Types.VARCHAR);
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(3, props.get(a.a("")).toString());
	    		else
	    			ps.setNull(3, Types.VARCHAR);
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(4, props.get(a.a("")).toString());
	    		else
	    			ps.setNull(4, Types.VARCHAR);
	    		
	    		ps.executeUpdate();
	    	}
		}
		catch (Exception e) 
		{
			// Rollback and false, as in the other loaders.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por limpar os dados do Formulario do componente
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param componentID Identificador do componente
	 * @param listCode Lista de códigos a serem removidos
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean clearComponentForm(DBConnection dbConn, Long componentID, ArrayList<String> listCode) throws Exception 
	{
		boolean result = true;
		
		// Joins the codes into one text in list order, with an appended separator between entries.
		// For example, ["3", "5"] gives "3", the separator, then "5"; an empty list leaves codes
		// null. A null list throws here, before the try.
		String codes = null;
		for (int i = 0; i < listCode.size(); i++)
			if (codes == null)
				codes = listCode.get(i);
			else
				codes = codes + a.a("") + listCode.get(i);
		
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			// With no codes nothing runs and the method returns true.
			if (codes != null)
	    	{
				sql = new StringBuffer();
				sql.append(a.a(""));
    			// The joined codes are written into the statement text between two appended
    			// pieces; componentID is the only bound parameter.
    			sql.append(a.a("") + codes + a.a(""));	    	
    			ps = dbConn.getConnection().prepareStatement(sql.toString());
    			
    			if (componentID != null)
    				ps.setLong(1, componentID);
    			else
    				ps.setNull(1, Types.INTEGER);
    			
    			ps.executeUpdate();	
	    	}
		}
		catch (Exception e) 
		{
			// This catch does not return early, but the outcome matches the other loaders:
			// rollback, and false from the final return.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão das imagens do sistema
	 * 
	 * @param dbConn Conexão com Base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadImagem(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		
		// A textual existence check runs before the try.
		boolean exist = verifyTable(dbConn, a.a(""), a.a(""), props.get(a.a("")).toString(), 1);
		byte[] bytes = null;
		
		//decodifica a imagem base 64 para bytes
		bytes = Base64Decoder.decodeToBytes(props.get(a.a("")).toString());
		
		// The decoding above also runs before the try, so a missing image property throws
		// NullPointerException to the caller without a rollback.
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			//se já existe algum registro ligado a imagem, assume o e atualiza as informações. Caso contrário insere um novo.
			if (exist)
	    	{
				sql = new StringBuffer();
    			// The update binds the decoded bytes in slot 1 and a text value in slot 2.
    			sql.append(a.a("")).append(a.a(""));
    			sql.append(a.a(""));	    	
    			ps = dbConn.getConnection().prepareStatement(sql.toString());		
    			
    			// The null test looks at the property, but the value bound is the byte array
    			// decoded above.
    			if (props.get(a.a("")) != null)
    				ps.setBytes(1, bytes);
    			else
    				ps.setNull(1, Types.BLOB);
    			
    			if (props.get(a.a("")) != null)
    				ps.setString(2, props.get(a.a("")).toString());
    			else
    				ps.setNull(2, Types.VARCHAR);
    			
    			ps.executeUpdate();
    		}
	    	else
	    	{
	    		// The insert key is the highest existing key plus one; a null from getMaxCode
	    		// throws while unboxing and ends in the catch.
	    		Long code = getMaxCode(dbConn, a.a(""), a.a("")) + 1L;
	    		sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));	    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		if ((code != null) && (code > 0))
	    			ps.setLong(1, code);
	    		else
	    			ps.setNull(1, Types.INTEGER);
	    		
	    		// The insert binds the property's text here, not the decoded bytes, with BLOB as
	    		// the null type.
	    		if (props.get(a.a("")) != null)
	    			ps.setString(2, props.get(a.a("")).toString());	        		
	    		else
	    			ps.setNull(2, Types.BLOB);

	    		if (props.get(a.a("")) != null)	
	        		ps.setString(3, props.get(a.a("")).toString());
	        	else
	        		ps.setNull(3, Types.VARCHAR);
	    		
	    		ps.executeUpdate();
	    	}
		}
		catch (Exception e) 
		{
			// Either branch failing rolls back and returns false.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão das regas do sistema
	 *  
	 * @param dbConn Conexão com Base de dados.
	 * @param type Tipo associado à regra.
	 * @param rule Objeto com as informações da regra.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadRule(DBConnection dbConn, int type, Rule rule) throws Exception 
	{
		boolean result = true;
		String table = a.a("");
		String column = a.a("");
		// Existence is checked by the rule name as text before the try; a null rule throws to the
		// caller.
		boolean exist = verifyTable(dbConn, table, column, rule.getNome(), 1);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			//se já existe algum registro ligado a regra, assume o e atualiza as informações. Caso contrário insere um novo.
			if (exist)
	    	{
				// Category id for the rule; verifyCode answers 0 when no category matches the
				// rule's path.
				Integer code = 0;
				table = a.a("");
				column = a.a("");
	    		// On a miss, loadRuleCateg creates the category and returns its new id, so code is
	    		// never null at the bind below.
	    		code = verifyCode(dbConn, table, column, a.a("") , rule.getPath(), 1);
	    		if (code.intValue() == 0)
	    			code = loadRuleCateg(dbConn, rule.getPath());
	    						
				// The update has 14 placeholders: descriptive columns 1 to 11, category 12, type
				// 13, and the rule name 14, the same name used for the existence check.
				sql = new StringBuffer();
    			sql.append(a.a(""));
    			sql.append(a.a(""));
    			sql.append(a.a(""));
    			sql.append(a.a(""));
    			sql.append(a.a(""));
    			sql.append(a.a(""));
    			
    			ps = dbConn.getConnection().prepareStatement(sql.toString());		
    			
    			if ((rule != null) && (rule.getDescricao() != null))
	    			ps.setString(1, rule.getDescricao().toString());
				else
					ps.setNull(1, Types.VARCHAR); 
    			
    			if ((rule != null) && (rule.getParams() != null))
    				ps.setString(2, rule.getParams().toString());
				else
					ps.setNull(2, Types.VARCHAR); 
    			
    			if ((rule != null) && (rule.getVariaveis() != null))
					ps.setString(3, rule.getVariaveis().toString());
				else
					ps.setNull(3, Types.VARCHAR); 
    			
    			if ((rule != null) && (rule.getParamsOut() != null))
    				ps.setString(4, rule.getParamsOut().toString());
    			else
    				ps.setNull(4, Types.VARCHAR); 
    			
    			if ((rule != null) && (rule.getRInterface() != null))
					ps.setString(5, rule.getRInterface());
				else
					ps.setNull(5, Types.VARCHAR); 
    			
    			if ((rule != null) && (rule.getScript() != null))
					ps.setString(6, rule.getScript());
				else
					ps.setNull(6, Types.VARCHAR); 
    	    			    		
    			// Date and time go through their millisecond values: slot 7 gets a java.sql.Date
    			// and slot 8 a Timestamp that keeps the time of day.
    			if ((rule != null) && (rule.getData() != null))
    				ps.setDate(7, new java.sql.Date(rule.getData().getTime()));
    			else
    				ps.setNull(7, Types.DATE);
    			
    			if ((rule != null) && (rule.getHora() != null))
    				ps.setTimestamp(8, new java.sql.Timestamp(rule.getHora().getTime()));
    			else
    				ps.setNull(8, Types.TIMESTAMP);
    							
    			if ((rule != null) && (rule.getCompilada() != null))
    				ps.setString(9, rule.getCompilada().toString());
    			else
    				ps.setNull(9, Types.VARCHAR); 

    			if ((rule != null) && (rule.getDestino() != null))
    				ps.setInt(10, rule.getDestino());
    			else
    				ps.setNull(10, Types.INTEGER); 
    			
    			if ((rule != null) && (rule.getHash() != null))
    				ps.setString(11, rule.getHash().toString());
    			else
    				ps.setNull(11, Types.VARCHAR); 
    			
    			if (code != null)
    				ps.setInt(12, code);
    			else
    				ps.setNull(12, Types.INTEGER);

    			// type 0 is stored as SQL NULL.
    			if (type != 0)
    				ps.setInt(13, type);	        		
    			else
        			ps.setNull(13, Types.INTEGER);

    			if ((rule != null) && (rule.getNome() != null))
    				ps.setString(14, rule.getNome().toString());	        		
    			else
        			ps.setNull(14, Types.VARCHAR);
    			
    			ps.executeUpdate();
    		}
	    	else
	    	{	    		
	    		Integer code = 0;
	    		table = a.a("");
				column = a.a("");
	    		// Same category resolution as the update branch.
	    		code = verifyCode(dbConn, table, column, a.a(""), rule.getPath(), 1);
	    		if (code.intValue() == 0)
	    			code = loadRuleCateg(dbConn, rule.getPath());
	    		
	    		// The new rule key is the highest existing key plus one, written back through
	    		// setCodigo so the caller sees the assigned key; for example, highest 300 gives
	    		// 301.
	    		Long id = getMaxCode(dbConn, a.a(""), a.a("")) + 1L;
	    		rule.setCodigo(id);
	    		sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));	    	
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		
	    		// The insert has 15 placeholders: the key first, the name second, then the same
	    		// descriptive columns as the update, category at 14 and type at 15.
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		if ((rule != null) && (rule.getCodigo() != null))
	    			ps.setLong(1, rule.getCodigo());
	    		else
	    			ps.setNull(1, Types.INTEGER);
	    		
	    		if ((rule != null) && (rule.getNome() != null))
	    			ps.setString(2, rule.getNome().toString());
	    		else
	    			ps.setNull(2, Types.VARCHAR);

	    		if ((rule != null) && (rule.getDescricao() != null))
	    			ps.setString(3, rule.getDescricao().toString());
	    		else
	    			ps.setNull(3, Types.VARCHAR);	    		
	    		
	    		if ((rule != null) && (rule.getParams() != null))
					ps.setString(4, rule.getParams().toString());
				else
					ps.setNull(4, Types.VARCHAR); 
	
				if ((rule != null) && (rule.getVariaveis() != null))
					ps.setString(5, rule.getVariaveis().toString());
				else
					ps.setNull(5, Types.VARCHAR); 
				
				if ((rule != null) && (rule.getParamsOut() != null))
					ps.setString(6, rule.getParamsOut().toString());	        		
				else
					ps.setNull(6, Types.VARCHAR); 
	
				if ((rule != null) && (rule.getRInterface() != null))
					ps.setString(7, rule.getRInterface());
				else
					ps.setNull(7, Types.VARCHAR); 
				
				if ((rule != null) && (rule.getScript() != null))
					ps.setString(8, rule.getScript());
				else
					ps.setNull(8, Types.VARCHAR); 
	    	    			    		
				// Same millisecond conversion as in the update, shifted to slots 9 and 10.
				if ((rule != null) && (rule.getData() != null))
					ps.setDate(9, new java.sql.Date(rule.getData().getTime()));
				else
					ps.setNull(9, Types.DATE);
	
				if ((rule != null) && (rule.getHora() != null))
					ps.setTimestamp(10, new java.sql.Timestamp(rule.getHora().getTime()));
				else
					ps.setNull(10, Types.TIMESTAMP);
								
				if ((rule != null) && (rule.getCompilada() != null))
					ps.setString(11, rule.getCompilada().toString());
				else
					ps.setNull(11, Types.VARCHAR); 
	
				if ((rule != null) && (rule.getDestino() != null))
					ps.setInt(12, rule.getDestino());
				else
					ps.setNull(12, Types.INTEGER); 
				
				if ((rule != null) && (rule.getHash() != null))
					ps.setString(13, rule.getHash().toString());	        		
				else
					ps.setNull(13, Types.VARCHAR); 
				
				if (code != null)
	    			ps.setInt(14, code);
	    		else
	    			ps.setNull(14, Types.INTEGER);
					
				if (type != 0)
	    			ps.setInt(15, type);	        		
	    		else
	    			ps.setNull(15, Types.INTEGER);
	    		
	    		ps.executeUpdate();
	    	}
		}
		catch (Exception e) 
		{
			// Rollback and false for either branch.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão/atualização do Relatório.
	 * 
	 * @param dbConn Conexão com base de dados
	 * @param type Tipo do relatório
	 * @param idReport Identificador do Relatório
	 * @param props Propriedades do webrun
	 * @param hash Data e hora gravadas com o relatório
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadFrReport(DBConnection dbConn, int type, String idReport, WebrunProperties props, java.util.Date hash) throws Exception 
	{
		boolean result = true;
		// The report's existence is checked as text before the try; a missing property throws to
		// the caller.
		boolean exist = verifyTable(dbConn, a.a(""), a.a(""), props.get(a.a("")).toString(), 1);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			//se já existe algum registro ligado ao relatório, atualiza as informações. Caso contrário insere um novo.
	    	if (exist)
	    	{
				// The update has six placeholders, with idReport last.
				sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));	    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		if (props.get(a.a("")) != null)
	    			ps.setString(1, props.get(a.a("")).toString());	    		
	    		else
	    			ps.setNull(1, Types.VARCHAR); 
	    		
				// The hash date is stored as a Timestamp built from its milliseconds, or SQL NULL
				// when absent.
				if (hash != null)
	    			ps.setTimestamp(2, new java.sql.Timestamp(hash.getTime()));	        		
	    		else
	    			ps.setNull(2, Types.TIMESTAMP);
	
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(3, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(3, Types.INTEGER);
				
				if (type != 0)
	    			ps.setInt(4, type);	        		
	    		else
	    			ps.setNull(4, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
	    			ps.setString(5, props.get(a.a("")).toString());	        		
	    		else
	    			ps.setNull(5, Types.VARCHAR);
				
				if (idReport != null)
	    			ps.setString(6, idReport);	        		
	    		else
	    			ps.setNull(6, Types.VARCHAR);
					    					    		
	    		ps.executeUpdate();		
	    	}
	    	else
	    	{
	    		boolean find = false;
	    		Long code = null;	    		
	    		String sysTable = a.a("");
		    	String sys = a.a("");
		    	// The insert chooses its key as loadForm does: if the numeric check finds the
		    	// property's number, use the highest existing key plus one; otherwise use that
		    	// number itself. For example, "8" not found gives 8.
		    	find = verifyTable(dbConn, sysTable, sys, props.get(a.a("")).toString(), 0);
			
		    	if (find)
		    		code = getMaxCode(dbConn, a.a(""), a.a("")) + 1L;	    		
		    	else
		    		code = new Long(props.get(a.a("")).toString());
		    	
	    		sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));	    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		if ((code != null) && (code > 0))
	    			ps.setLong(1, code);
	    		else
	    			ps.setNull(1, Types.INTEGER);
	    		
	    		// idReport goes into slot 2 exactly as given.
	    		ps.setString(2, idReport);	        		

    			if (props.get(a.a("")) != null)
    				ps.setString(3, props.get(a.a("")).toString());
    			else
    				ps.setNull(3, Types.VARCHAR);
	    		
    			if (props.get(a.a("")) != null)	
	        		ps.setString(4, props.get(a.a("")).toString());
	        	else
	        		ps.setNull(4, Types.VARCHAR);
	    		
				// Same timestamp conversion as in the update.
				if (hash != null)
	    			ps.setTimestamp(5, new java.sql.Timestamp(hash.getTime()));	        		
	    		else
	    			ps.setNull(5, Types.TIMESTAMP);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(6, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(6, Types.INTEGER);
				
				if (type != 0)
	    			ps.setInt(7, type);	        		
	    		else
	    			ps.setNull(7, Types.INTEGER);
				
					ps.executeUpdate();		
	    	}
		}
		catch (Exception e) 
		{
			// Rollback and false for either branch.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}				
		return result;
	}

	/**
	 * Método responsável por realizar a inclusão das propriedades das tabelas, objetos e telas para geração do formulário.
	 *  
	 * @param dbConn Conexão com Base de dados.
	 * @param props Propriedades do webrun.
	 * @param listProperties Lista de propriedade a ser incluída na base.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadPropriedade(DBConnection dbConn, WebrunProperties props, ArrayList<String[]> listProperties) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		// Each entry is a two-element array of name and value, run with its own statement and try
		// block. A failing entry rolls back and sets false, but the later entries still execute.
		for (int i = 0; i < listProperties.size(); i++)
		{
			String [] property = new String[2];
			// property refers to the caller's array, so the replacement below also changes the
			// list the caller holds. A null name makes the check below throw before the try,
			// ending the loop with the exception.
			property = (String[]) listProperties.get(i);
			
			//para essa propriedade, grava o valor absoluto do hash em vez do valor informado
			if (property[0].toString().equals(a.a("")) && (property[1] != null))
			{
				// The value is replaced by the decimal text of the absolute value of its
				// String.hashCode; for example, "abc" hashes to 96354 and is stored as "96354".
				Integer password = Math.abs(property[1].toString().hashCode());
				property[1] = password.toString();
			}
			
			// ps is reset for each entry so that, if prepareStatement fails, the finally block
			// does not close the previous entry's statement again.
			ps = null;
			sql = null;
			
			try
			{	    		
		    	sql = new StringBuffer();
		    	sql.append(a.a(""));
		    	sql.append(a.a(""));
		    	sql.append(a.a(""));
		    	
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				// Slots 1 and 2 are numeric and come from properties shared by every entry; only
				// slots 3 and 4 change per entry.
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(1, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(1, Types.INTEGER);

				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(2, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(2, Types.INTEGER);

				//propriedade
				if (property[0] != null)
					ps.setString(3, property[0].toString());
				else
					ps.setNull(3, Types.VARCHAR);

				//valor
				if (property[1] != null)
					ps.setString(4, property[1].toString());
				else
					ps.setNull(4, Types.VARCHAR);
			
				ps.executeUpdate();		
			}
			catch (Exception e) 
			{
				// The rollback happens inside the loop, so entries after the failing one run after
				// that rollback.
				dbConn.rollbackTransaction();
				result = false;
				e.printStackTrace();
			}
			finally
			{
				DBConnection.close(ps);
			}			
		}			
		return result;
	}

	/**
	 * Método responsável por vincular o paramatro ao valor padrao em uma ação do componente de formulario..
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param props Propriedades do webrun.
	 * @param listDefault Lista de valores padrao a ser incluído na base.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadParamatro(DBConnection dbConn, WebrunProperties props, ArrayList<String[]> listDefault) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		for (int i = 0; i < listDefault.size(); i++)
		{
			String [] defaultValue = new String[2];
			defaultValue = (String[]) listDefault.get(i);
			
			ps = null;
			sql = null;
			
			try
			{	    		
				sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    				    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());
	    		
	    		// Slots 1 to 3 are numeric; the emptiness test compares the property object with
	    		// "", not its text.
	    		if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
	    			ps.setLong(1, new Long(props.get(a.a("")).toString()));
	    		else
	    			ps.setNull(1, Types.INTEGER);
	    		
	    		if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
	    			ps.setLong(2, new Long(props.get(a.a("")).toString()));
	    		else
	    			ps.setNull(2, Types.INTEGER);
	
	    		if ((props.get(a.a("")) != null) && (!props.get(a.a("")).equals("")))
					ps.setLong(3, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(3, Types.INTEGER);
	    		
				// Slot 4 and the parameter name in slot 5 fall back to an empty string; only the
				// default value in slot 6 can be SQL NULL.
				if (props.get(a.a("")) != null)
		    		ps.setString(4, props.get(a.a("")).toString());	    		
		    	else
		    		ps.setString(4, "");
				
				//parametro	
				if (defaultValue[0] != null)
		    		ps.setString(5, defaultValue[0].toString());	    		
		    	else
		    		ps.setString(5, "");

				//valor padrao
				if (defaultValue[1] != null)
		    		ps.setString(6, defaultValue[1].toString());	    		
		    	else
		    		ps.setNull(6, Types.VARCHAR);
				
		    	ps.executeUpdate();		
			}
			catch (Exception e) 
			{
				// One failing entry rolls back and sets false; the loop continues with the next
				// entry.
				dbConn.rollbackTransaction();
				result = false;
				e.printStackTrace();
			}
			finally
			{
				DBConnection.close(ps);
			}			
		}			
		return result;
	}

	/*
	 * Método responsável por inserir ou ataualizar a descriçao de um campo de formulário (FrCampo)
	 * @param dbConn Conexão com base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadComponentForm(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		
		// The table name is built from a property between two appended pieces, before the try; a
		// missing property throws NullPointerException to the caller.
		String table = a.a("") + props.get(a.a("")).toString() + a.a("");
		String column = a.a("");
		// Numeric existence check against the table name built above.
		boolean exist = verifyTable(dbConn, column, table, props.get(a.a("")).toString(), 0);
		PreparedStatement ps = null;
		StringBuffer sql = null;
		try
		{
			
			//se já existe algum registro ligado ao objeto, assume o e atualiza as informações. Caso contrário insere um novo.
			if (exist)
			{
				// The update has three placeholders: one text slot and two numeric slots that
				// become SQL NULL when missing or empty.
				sql = new StringBuffer();
				sql.append(a.a(""));
				sql.append(a.a(""));
				sql.append(a.a(""));
			
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				if (props.get(a.a("")) != null)
					ps.setString(1, props.get(a.a("")).toString());
				else
					ps.setNull(1, Types.VARCHAR);
			
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(2, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(2, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(3, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(3, Types.INTEGER);
							
				ps.executeUpdate();	
			}
			else	    		
			{								
				sql = new StringBuffer();
				sql.append(a.a(""));	    	
				sql.append(a.a(""));
				sql.append(a.a(""));
				
				ps = dbConn.getConnection().prepareStatement(sql.toString());
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(1, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(1, Types.INTEGER);
				
				if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(2, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(2, Types.INTEGER);

				// Slot 3 of the insert is always SQL NULL.
				ps.setNull(3, Types.INTEGER);
				
				if (props.get(a.a("")) != null)
					ps.setString(4, props.get(a.a("")).toString());
				else
					ps.setNull(4, Types.VARCHAR);

				ps.executeUpdate();		
			}
		}
		catch (Exception e) 
		{
			// Rollback and false for either branch.
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}			
		
		return result;
	}

	/**
	 * Método responsável por gravar os dados de aba de componente de formulário (FrTab).
	 *  
	 * @param dbConn Conexão com Base de dados.
	 * @param props Propriedades do webrun.
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadFrTab(DBConnection dbConn, WebrunProperties props) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		try{
	    	StringBuffer sql = new StringBuffer();
	    	sql.append(a.a(""));	    	
			ps = dbConn.getConnection().prepareStatement(sql.toString());
			
			// Both slots fall back to an empty string, so this statement never binds SQL NULL.
			if (props.get(a.a("")) != null)
				ps.setString(1, props.get(a.a("")).toString());
			else
				ps.setString(1, "");
			
			if (props.get(a.a("")) != null)
				ps.setString(2, props.get(a.a("")).toString());
			else
				ps.setString(2, "");

			ps.executeUpdate();		
		}
		catch (Exception e) 
		{
			dbConn.rollbackTransaction();
			result = false;
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(ps);
		}			
		
		return result;
	}

	/**
	 * Método responsavel por vincular a ação à um paramatro. 
	 * 
	 * @param dbConn Conexão com base de dados.
	 * @param props Propriedades do webrun.
	 * @param paraList Parametos da ação
	 * @return Verdadeiro se o processamento ocorreu sem falhas.
	 */
	public boolean loadAcaoParamatro(DBConnection dbConn, WebrunProperties props, ArrayList<String> paraList) throws Exception 
	{
		boolean result = true;
		PreparedStatement ps = null;
		StringBuffer sql = null;
		// Each code gets its own lookup, statement and try block, so one failure rolls back and
		// sets false while the remaining codes are still processed.
		for (int i = 0; i < paraList.size(); i++)
		{
			String codpara = paraList.get(i);
			
			// The stored value is looked up numerically from codpara; findValue answers "" when
			// nothing matches or codpara is not a number. If the matched column is SQL NULL,
			// getString yields null and toString here throws outside the try, ending the loop with
			// that exception.
			String valorpara = findValue(dbConn, a.a(""), a.a(""), a.a(""), codpara, 0).toString();
			
			ps = null;
			sql = null;
			
			try
			{	    		
				sql = new StringBuffer();
	    		sql.append(a.a(""));
	    		sql.append(a.a(""));
	    				    	
	    		ps = dbConn.getConnection().prepareStatement(sql.toString());

	    		if ((props.get(a.a("")) != null) && (!props.get(a.a("")).toString().equals("")))
					ps.setLong(1, new Long(props.get(a.a("")).toString()));
				else
					ps.setNull(1, Types.INTEGER);
	    		
	    		if (valorpara != null)
	    			ps.setString(2, valorpara);
	    		else
	    			ps.setString(2, "");
				
				// codpara is also parsed for slot 3; a non-numeric code throws
				// NumberFormatException, which rolls back and sets false.
				if ((codpara != null) && (!codpara.equals("")))
	    			ps.setLong(3, new Long(codpara.toString()));
	    		else
	    			ps.setNull(3, Types.INTEGER);
			    	
		    	ps.executeUpdate();		
			}
			catch (Exception e) 
			{
				dbConn.rollbackTransaction();
				result = false;
				e.printStackTrace();
			}
			finally
			{
				DBConnection.close(ps);
			}			
		}			
		return result;
	}

	/**
     * Método responsável por retornar o valor padrao da açao do componente de formulario.
     * 
     * @param dbConn Conexão com a base de dados.
     * @param tabelCond Representa nome da Schema da tabela
     * @param tabelReq Representa nome da tabela
     * @param column Colula da tabela
     * @param value Valor de busca
     * @param checkValue Tipo de busca
     * @return Valor do campo consultado
     */
    public String findValue(DBConnection dbConn, String tabelCond, String tabelReq, String column, String value, int checkValue) throws Exception
    {
    	ResultSet rs = null;
   		// result starts as "", so a query with no rows, or one that fails before reading, returns
   		// empty text.
   		String result = "";
		try
		{
	    	StringBuffer sql = new StringBuffer();
	    	// tabelReq, tabelCond and column are concatenated into the statement text; only the
	    	// searched value is bound.
	    	sql.append(a.a("") + tabelReq + a.a("") + tabelCond + a.a("") + column);
	    	// checkValue 1 binds value as text; any other value trims and parses it, so " 42 "
	    	// binds 42 and a non-number is caught and returns "".
	    	if (checkValue == 1)
	    		sql.append(a.a("") + "?" + a.a(""));
	    	else
	    		sql.append(a.a("") + "?");
	    	
	    	rs = dbConn.getResultSetParameterized(sql.toString(), checkValue == 1 ? value : Long.valueOf(value.trim()));
	
	    	// Each row overwrites result, so the last row read wins.
	    	while (rs.next())
	    		 result = rs.getString(a.a(""));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(rs);
		}				
 		return result;    	 		
    }

    /**
     * Método responsável por verificar o identificador de um componente de recuperação de formulário
     * 
     * @param dbConn Conexão com a base de dados.
     * @param tabelCond Representa nome da Schema da tabela
     * @param tabelReq Representa nome da tabela
     * @param column Colula da tabela
     * @param value Valor de busca
     * @param checkValue Tipo de busca
     * @return Identificador do componente consultado
     */
    public Integer verifyCode(DBConnection dbConn, String tabelCond, String tabelReq, String column, String value, int checkValue) throws Exception
    {
    	ResultSet rs = null;
    	// result defaults to 0, and callers read 0 as "not found": loadFunction and loadRule then
    	// create a category, and loadMenu turns it into SQL NULL.
    	Integer result = 0;
		try
		{
	    	StringBuffer sql = new StringBuffer();
	    	// Same statement shape as findValue: names concatenated into the text and the searched
	    	// value bound.
	    	sql.append(a.a("") + tabelReq + a.a("") + tabelCond + a.a("") + column);
	    	if (checkValue == 1)
	    		sql.append(a.a("") + "?" + a.a(""));
	    	else
	    		sql.append(a.a("") + "?");
	    	
	    	// checkValue 1 binds text; otherwise the trimmed value is parsed, and a parse failure
	    	// is caught and returns 0.
	    	rs = dbConn.getResultSetParameterized(sql.toString(), checkValue == 1 ? value : Long.valueOf(value.trim()));
	
	    	// The last row's int wins, and an SQL NULL reads as 0 through getInt, which callers
	    	// cannot tell apart from no match.
	    	while (rs.next())
	    		result = rs.getInt(a.a(""));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return result;
		}
		finally
		{
			DBConnection.close(rs);
		}	
		return result;    	 		
    }

}
