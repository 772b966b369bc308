/*
 * Walks the whole web application directory and writes a generated page listing the files that
 * findCacheables selects. cacheFile writes a line for each file with either of two extensions. It
 * adds files with a third extension to listImagens and counts them in qtdImages, which
 * processRequest prints after the per-file lines, followed by fixed text.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Functions;

public class Preload extends HttpServlet {

	String listImagens;

	private static final long serialVersionUID = -4629918438911352453L;

	int qtdImages;

	String cacheableExt = "";

	/**
	 * A substring test: a file qualifies when its extension occurs anywhere within cacheableExt,
	 * not only as a whole entry.
	 */
	public boolean isFileCacheable(java.io.File file) {

		boolean isCacheable = !(cacheableExt.indexOf(Functions.getFileExtension(file)) == -1);

		if (isCacheable) return true;

		return false;

	}



	public Preload() {

		this.listImagens = "";

		this.qtdImages = 0;

	}



	public void cacheFile(java.io.File file, PrintWriter out) {

		String file_path = file.getPath();

		// Keeps the text starting four characters after the last occurrence of a fixed marker. If
		// the marker is absent, lastIndexOf gives -1 and the path is cut from index 3.
		int slash_index = file_path.lastIndexOf(a.a(""));

		file_path = file_path.substring(slash_index + 4).trim();



		file_path = file_path.replace(a.a(""), a.a(""));



		// Each check compares the lower-cased extension with fixed text; only the third check adds
		// to the image list and count.
		if (Functions.getFileExtension(file).toLowerCase().equals(a.a(""))) out

				.println(a.a("") + file_path

				+ a.a(""));

		if (Functions.getFileExtension(file).toLowerCase().equals(a.a(""))) out

				.println(a.a("") + file_path + a.a(""));

		if (Functions.getFileExtension(file).toLowerCase().equals(a.a(""))) {

			this.listImagens += file_path + a.a("");

			this.qtdImages += 1;

		}

	}



	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}



	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		PrintWriter out = response.getWriter();



		java.io.File root = new java.io.File(getServletContext().getRealPath(""));

		List<File> cacheables = findCacheables(root);



		out.println(a.a(""));



		for (int i = 0; i < cacheables.size(); i++)

			cacheFile(cacheables.get(i), out);



		out.println(a.a(""));



		out.println(a.a("") + this.listImagens

				+ a.a(""));



		out.println(a.a("") + this.qtdImages + a.a(""));



		out.println(a.a(""));



		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println(a.a(""));

		out.println("");

		out.println(a.a(""));

	}



	/**
	 * Depth-first search. A directory whose extension qualifies is added itself, and its contents
	 * are searched too. Recursion only enters entries that are directories.
	 */
	public List<File> findCacheables(java.io.File startFile) {

		java.io.File[] files = startFile.listFiles();

		List<File> found = new ArrayList<File>();



		for (int i = 0; i < files.length; i++) {

			if (isFileCacheable(files[i])) found.add(files[i]);



			if (files[i].isDirectory()) found.addAll(findCacheables(files[i]));

		}



		return found;

	}



	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		processRequest(request, response);

	}



}
