/*
 * Stand-in for bemajava.BemaInteger of a fiscal receipt printer's device library that no registry serves:
 * the number a library function writes its answer to (0 until one does).
 */
package bemajava;

public class BemaInteger {

	public int number;

	public int getNumber() {
		return number;
	}
}
