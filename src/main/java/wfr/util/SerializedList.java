/*
 * Implements List over the file system: each element is Java-serialized into a file named by its
 * GUID, inside a subfolder of the root whose name is the element's index, zero-padded to five
 * digits. size counts the root's entries and get deserializes one file. Positional insert and
 * remove renumber the later subfolders by renaming them. A one-entry cache (lastIndex, lastObject)
 * answers repeated reads of the same index, and every write or delete resets it. Elements must
 * implement GUIDInterface, because add and indexOf cast to it.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SerializedList<E> implements List<E>, Serializable {

	private static final long serialVersionUID = 24543054048325854L;
	private File folder;
	/**
	 * A value of -1 means nothing is cached; a real index is never negative.
	 */
	private int lastIndex = -1;
	private E lastObject;

	public SerializedList(File folder) {
		super();
		this.folder = folder;
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * Returns the first file listed in the index folder, or null when that folder is empty.
	 */
	private File getIndexFile(int index) {
		File indexFolder = getIndexFolder(index);
		File[] files = indexFolder.listFiles();
		if (files.length > 0)
			return files[0];
		return null;
	}

	private File getIndexFolder(int index) {
		String indName = formatIndex(index);
		File indexFolder = new File(folder.getAbsolutePath() + File.separatorChar + indName);
		return indexFolder;
	}

	/**
	 * lastIndex is set before reading, so after a failed or empty read the same index keeps
	 * returning the cached null until a write or delete resets the cache.
	 */
	private E getFile(int index) {

		if (index == lastIndex)
			return lastObject;

		lastIndex = index;

		FileInputStream fisIn = null;

		try {
			File fIn;
			if ((fIn = getIndexFile(index)) != null) {

				fisIn = new FileInputStream(fIn);

				ObjectInputStream oin = null;
				Object impObj = null;

				try {
					oin = new ObjectInputStream(fisIn);
					impObj = oin.readObject();
				} finally {
					if (oin != null) {
						oin.close();
					}
					if (fisIn != null) {
						fisIn.close();
					}
				}

				@SuppressWarnings("unchecked")
				E result = (E) impObj;

				lastObject = result;

				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastObject = null;
		return null;
	}

	private void addFile(Object object, int index) {

		lastIndex = -1;

		try {
			File indexFolder = getIndexFolder(index);

			if (!indexFolder.exists())
				indexFolder.mkdirs();

			File file = new File(indexFolder.getAbsolutePath() + File.separatorChar + ((GUIDInterface) object).getGUID());
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
			} finally {
				if (oos != null) {
					oos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file is deleted before its folder because File.delete removes only empty directories.
	 */
	private boolean removeFile(int index) {
		lastIndex = -1;

		File fIn;
		if ((fIn = getIndexFile(index)) != null) {
			fIn.delete();
		}

		File indexFolder = getIndexFolder(index);

		if (indexFolder == null)
			return false;

		indexFolder.delete();

		return true;
	}

	/**
	 * A grouping size of 0 keeps separators out: 7 gives "00007" and 12345 gives "12345". The
	 * fixed width makes name order match numeric order only below 100000.
	 */
	private static String formatIndex(int index) {
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingSize(0);
		decimalFormat.setMinimumIntegerDigits(5);
		String indName = decimalFormat.format(index);
		return indName;
	}

	/**
	 * Every entry in the root counts, so the root must hold only index folders.
	 */
	@Override
	public int size() {
		if (folder.list() != null)
			return folder.list().length;
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	@Override
	public Iterator<E> iterator() {
		return null;
	}

	@Override
	public Object[] toArray() {
		return null;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return null;
	}

	/**
	 * Appends at index size(): with folders 00000 to 00002, the element goes into 00003.
	 */
	@Override
	public boolean add(E e) {
		addFile(e, size());
		return true;
	}

	@Override
	public boolean remove(Object o) {
		// When the object is not found, indexOf gives -1, which remove(int) ignores.
		return remove(indexOf(o)) != null;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return false;
	}

	@Override
	public void clear() {
		// Removes from the last index down, so each removal is at the end and needs no renaming.
		int size = size();
		while (size > 0) {
			remove(--size);
		}
	}

	@Override
	public E get(int index) {
		return getFile(index);
	}

	@Override
	public E set(int index, Object element) {
		return null;
	}

	/**
	 * Renames from the highest index down so each target name is free: with 00000 to 00002,
	 * inserting at 1 moves 00002 to 00003 and 00001 to 00002, then writes into 00001.
	 * Integer.parseInt requires every entry name to be numeric.
	 */
	@Override
	public void add(int index, Object element) {

		File[] listFiles = folder.listFiles();
		Arrays.sort(listFiles);
		int indx = listFiles.length - 1;
		while (indx >= index) {
			File iFile = listFiles[indx];
			String newFileName = iFile.getParent() + File.separatorChar + formatIndex(Integer.parseInt(iFile.getName()) + 1);
			File newFile = new File(newFileName);
			iFile.renameTo(newFile);
			indx--;
		}

		addFile(element, index);

	}

	@Override
	public E remove(int index) {
		if (index >= 0)
			if (removeFile(index)) {
				lastIndex = -1;
				// The listing no longer has the deleted folder, so position i holds index i+1. For
				// example, removing 1 from 00000 to 00003 renames 00002 to 00001 and then 00003 to
				// 00002, in ascending order so each target is free.
				File[] listFiles = folder.listFiles();
				Arrays.sort(listFiles);
				if (index < size()) {
					for (int i = index; i < listFiles.length; i++) {
						File iFile = listFiles[i];
						String newFileName = iFile.getParent() + File.separatorChar + formatIndex(Integer.parseInt(iFile.getName()) - 1);
						File newFile = new File(newFileName);
						iFile.renameTo(newFile);
					}
				}
			}
		return null;
	}

	/**
	 * Linear scan that lists one folder per step and compares its file name with the element's
	 * GUID.
	 */
	@Override
	public int indexOf(Object o) {

		int i = 0;
		int size = size();
		while (i < size) {
			if (getIndexFile(i).getName().equals(((GUIDInterface) o).getGUID())) {
				return i;
			}
			i++;
		}

		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		return -1;
	}

	@Override
	public ListIterator<E> listIterator() {
		return null;
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return null;
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return null;
	}

}
