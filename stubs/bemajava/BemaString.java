/*
 * Stand-in for bemajava.BemaString of a fiscal receipt printer's device library that no registry serves:
 * the text buffer a library function writes its answer to (empty until one does).
 */
package bemajava;

public class BemaString {

	public String buffer = "";

	public String getBuffer() {
		return buffer;
	}
}
