package wfr.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Junta vários arquivos de uma pasta em um só.
 */
public class MergeFiles
{
	/**
	 * Grava na pasta o arquivo destino com o conteúdo dos arquivos, um após o outro,
	 * separados por uma quebra de linha.
	 * @param folder Pasta dos arquivos
	 * @param files Nomes dos arquivos, relativos à pasta
	 * @param target Nome do arquivo destino, relativo à pasta
	 */
	public static void merge( String folder, ArrayList<?> files, String target ) throws Exception
	{
		OutputStream out = new FileOutputStream( new File( folder, target ) );

		try
		{
			for ( Object file : files )
			{
				out.write( Files.readAllBytes( new File( folder, String.valueOf( file ) ).toPath() ) );
				out.write( '\n' );
			}
		}
		finally
		{
			out.close();
		}
	}
}
