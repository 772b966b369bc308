package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Rotinas de compactação.
 */
public class Compression
{
	/**
	 * Descompacta um arquivo GZIP.
	 * @param source Arquivo compactado
	 * @param target Arquivo a gravar com o conteúdo descompactado
	 */
	public static void gzipExtract( File source, File target ) throws Exception
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = new GZIPInputStream( new FileInputStream( source ) );
			out = new FileOutputStream( target );

			byte[] b = new byte[ 4096 ];
			int rc;
			while ( ( rc = in.read( b ) ) > 0 )
				out.write( b, 0, rc );
		}
		finally
		{
			if ( in != null )
				in.close();
			if ( out != null )
				out.close();
		}
	}
}
