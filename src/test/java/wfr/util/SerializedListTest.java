/*
 * Fills a SerializedList backed by a temporary folder, removes and inserts in the middle, and
 * reads the order back through the items' GUIDs.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.Test;

public class SerializedListTest {

	static class Item implements GUIDInterface, Serializable {
		private static final long serialVersionUID = 1L;
		private final String guid;

		Item(String guid) {
			this.guid = guid;
		}

		@Override
		public String getGUID() {
			return guid;
		}
	}

	/**
	 * Joins the GUIDs by index with single spaces, e.g. g0 g1 n.
	 */
	private static String names(SerializedList<Item> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			s.append(list.get(i).getGUID()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void elementsInsertedAndRemovedInTheMiddleKeepTheOrder() throws Exception {
		File folder = Files.createTempDirectory("list").toFile();
		SerializedList<Item> list = new SerializedList<Item>(folder);
		for (int i = 0; i < 12; i++) {
			list.add(new Item("g" + i));
		}
		// Removing index 3 drops g3; inserting at 2 then puts n between g1 and g2.
		list.remove(3);
		assertEquals("g0 g1 g2 g4 g5 g6 g7 g8 g9 g10 g11", names(list));
		list.add(2, new Item("n"));
		assertEquals("g0 g1 n g2 g4 g5 g6 g7 g8 g9 g10 g11", names(list));
		list.clear();
		folder.delete();
	}
}
