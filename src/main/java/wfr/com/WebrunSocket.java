/*
 * Opens a TCP connection in the constructor and wraps its streams in a reader and writer using
 * Settings.CHARSET; write flushes on each call so the text is sent at once, and both reads return
 * null at end of stream.
 */
package wfr.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import wfr.util.Settings;

/**
 * Conexão TCP aberta pelas regras (WFRRule): escreve texto e lê linhas ou caracteres.
 */
public class WebrunSocket {
	private Socket socket;
	private BufferedReader reader;
	private Writer writer;

	public WebrunSocket(String host, int port) throws IOException {
		socket = new Socket(host, port);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Settings.CHARSET));
		writer = new OutputStreamWriter(socket.getOutputStream(), Settings.CHARSET);
	}

	public void write(String value) throws IOException {
		writer.write(value);
		writer.flush();
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}

	public String readChar() throws IOException {
		// A -1 from read marks end of stream and becomes null, which no one-character string can
		// be mistaken for.
		int c = reader.read();
		return c == -1 ? null : String.valueOf((char) c);
	}
}
