/*
 * Writes a field of the form's result set to the response as a stream, and can take it from a row
 * other than the current one. The offset parameter is zero-based. When it is given, the cursor
 * moves to that row, the stream is written, and the cursor returns to its earlier row. When the
 * offset is empty, the current row is streamed as it stands.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class OpenimagestreamAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -427034567145609312L;

	public OpenimagestreamAction(HttpServletRequest request
			       				,HttpServletResponse response
			       				,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		//RECUPERA O NOME DO CAMPO
		String field = getParameter(Strings.get(""));
		String offset = getParameter(Strings.get(""));
		ResultSet rs = data.getFormResultSet(this.form, request);
		
		if (offset.length()>0)
		{
			// ResultSet rows are 1-based, so offset 0 becomes row 1 and offset 4 becomes row 5.
			Integer index = Integer.valueOf(offset).intValue()+1;//converte o offset para a posicao do ResultSet
			Integer old = rs.getRow();
			//se a posicao for exatamente a posicao do elemento.
			//-- deve retornar o streem sem chamar o metodo absolute.
			if (old==index)
			{
				this.htmlInterface.writeStream(rs
								   ,field
								   ,response
								   ,this.servletContext);
			}
			else
			{
				rs.absolute(index);
				this.htmlInterface.writeStream(rs
						   ,field
						   ,response
						   ,this.servletContext);	
				// Moving back to the saved row keeps the result set's current record as it was
				// before this request.
				rs.absolute(old);
			}			
		}
		else
		{
			this.htmlInterface.writeStream(rs
					   					  ,field
					   					  ,response
					   					  ,this.servletContext);
		}
	}

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
		this.isCacheable = false;
		this.outputType = 1;
	}
}
