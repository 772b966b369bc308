/*
 * Runs DBConnection against the database named by the test.db.url property, each test on a fresh
 * five-row table that setUp creates and tearDown drops. A second connection, other, sees only
 * committed rows, so the tests can tell a write kept in memory or in an open transaction from one
 * that reached the table. The page size of 2 makes the five rows span three pages, which the
 * paging tests rely on. The tests cover parameterized queries, dialect metadata, generated keys,
 * paged and in-memory result sets, nested transactions, pooling and a row set filled from lists.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.rowset.CachedRowSetImpl2;

import wfr.sys.WFRFormData;

public class DBConnectionTest {

	/**
	 * The nanosecond suffix gives every test instance its own table, so CREATE TABLE does not meet
	 * a table of the same name left behind by an earlier run.
	 */
	private final String table = "t_dbconn_" + System.nanoTime();
	private DBConnection db;
	private DBConnection other;

	/**
	 * Page size 2 splits the five rows into pages of 2, 2 and 1.
	 */
	private static DBConnection connect() {
		DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
		p.url = System.getProperty("test.db.url");
		p.pageSize = 2;
		return new DBConnection(p);
	}

	@Before
	public void setUp() throws Exception {
		db = connect();
		other = connect();
		// SERIAL numbers the rows in insert order, so ids 1 to 5 carry the names n1 to n5; the
		// tests depend on this pairing.
		db.executeQuery("CREATE TABLE " + table + " (id SERIAL PRIMARY KEY, name VARCHAR(20))");
		for (int i = 1; i <= 5; i++) {
			// No key column is named, so no generated key is asked for.
			db.execInsertStatement("INSERT INTO " + table + " (name) VALUES (?)", table, null, Arrays.asList("n" + i), null);
		}
	}

	@After
	public void tearDown() throws Exception {
		// Rolling back first ends any transaction a test leaves open before the table is dropped.
		db.rollbackTransaction();
		db.executeQuery("DROP TABLE " + table);
		db.closeConnection();
		other.closeConnection();
	}

	/**
	 * Counts through the given connection; passing other shows only what has been committed.
	 */
	private int count(DBConnection c) throws Exception {
		ResultSet rs = c.getResultSet("SELECT COUNT(*) FROM " + table);
		try {
			rs.next();
			return rs.getInt(1);
		} finally {
			DBConnection.close(rs);
		}
	}

	@Test
	public void parameterizedQueryAndClosingItsStatement() throws Exception {
		// id > 3 leaves ids 4 and 5, and name <> 'n5' drops 5, so exactly one row, n4, remains.
		ResultSet rs = db.getResultSetParameterized("SELECT name FROM " + table + " WHERE id > ? AND name <> ? ORDER BY id", 3, "n5");
		assertTrue(rs.next());
		assertEquals("n4", rs.getString(1));
		assertFalse(rs.next());
		Statement st = rs.getStatement();
		DBConnection.close(rs);
		// Closing the result set through DBConnection.close also closes the statement behind it.
		assertTrue(st.isClosed());
	}

	@Test
	public void metadataOfTheDatabaseConnectedTo() throws Exception {
		assertTrue(db.getMetaData() instanceof DBPostgreSQLMetadata);
		// the operator of the base class; PostgreSQL's is an emptied literal
		assertEquals("'%'+?", new DBMSSQLMetadata().concatValues("'%'", "?", ""));
		assertEquals("'%'?", db.getMetaData().concatValues("'%'", "?", ""));
		DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
		p.url = "jdbc:unknown:db";
		try {
			// A URL of a kind with no known dialect makes getMetaData throw SQLException.
			new DBConnection(p).getMetaData();
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void insertReturnsTheGeneratedKey() throws Exception {
		// With "id" named as the key column, the sixth insert returns 6, and other sees it at once
		// because no transaction is open.
		Object key = db.execInsertStatement("INSERT INTO " + table + " (name) VALUES (?)", table, "id", Arrays.asList("n6"), null);
		assertEquals(6, ((Number) key).intValue());
		assertEquals(6, count(other));
		// After ids 1 to 6, getGenID gives the next id as the text "7".
		assertEquals("7", db.getGenID("", "id", table));
	}

	@Test
	public void formResultSetReadsPageAfterPage() throws Exception {
		// Leaving out id 3 gives four rows on pages [n1, n2] and [n4, n5]. page() is 1 after
		// reading the second page, so pages count from 0, and absolute(1) still reaches row 1 on
		// page 0.
		CachedResultSet rs = db.getResultSet2("SELECT id, name FROM " + table + " WHERE id <> ? ORDER BY id", new ArrayList<Object>(Arrays.asList(3)));
		List<String> names = new ArrayList<String>();
		while (rs.next()) {
			names.add(rs.getString("name"));
		}
		assertEquals(Arrays.asList("n1", "n2", "n4", "n5"), names);
		assertEquals(1, rs.page());
		assertTrue(rs.absolute(1));
		assertEquals("n1", rs.getString(2));
		assertTrue(rs.last());
		assertEquals(4, rs.getRow());
		rs.close();
	}

	@Test
	public void rowDeletedOnALaterPageKeepsThatPage() throws Exception {
		CachedResultSet rs = db.getResultSet2("SELECT id, name FROM " + table + " ORDER BY id");
		// Three calls to next() land on n3, the first row of page 1.
		for (int i = 0; i < 3; i++) {
			rs.next();
		}
		assertEquals(1, rs.page());
		rs.deleteRow();
		// Deleting that row keeps the cursor on page 1 instead of moving it back to page 0.
		assertEquals(1, rs.page());
		assertFalse(rs.isFirst());
		rs.close();
	}

	@Test
	public void pagedResultSetStopsAtEachPageAndAtMaxPages() throws Exception {
		// Page size 2 with a new cursor for each page. After two rows next() returns false at the
		// page end, not the end of the data.
		PagedResultSet rs = new PagedResultSet("SELECT name FROM " + table + " ORDER BY id", null, db, 2, 0, -1);
		rs.setOpenCursorOnNewPage(true);
		rs.setMaxPages(2);
		rs.open();
		assertTrue(rs.next());
		assertTrue(rs.next());
		assertEquals("n2", rs.getString(1));
		assertFalse(rs.next());
		assertTrue(rs.nextPage());
		assertTrue(rs.next());
		assertEquals("n3", rs.getString(1));
		try {
			// A third page would go past setMaxPages(2), so nextPage throws and the result set is
			// closed.
			rs.nextPage();
			fail();
		} catch (SQLException expected) {
			assertTrue(rs.isClosed());
		}
		// a page size of -1 is no paging; an ignored inserted row is skipped, not the end
		rs = new PagedResultSet("SELECT name FROM " + table + " ORDER BY id", null, db, -1, 0, -1);
		// The row matching name n2 is skipped, so five rows give a count of 4.
		rs.ignoreInserted(Collections.<String, Object>singletonMap("name", "n2"));
		rs.open();
		int n = 0;
		while (rs.next()) {
			n++;
		}
		assertEquals(4, n);
		rs.close();
	}

	@Test
	public void rowsInsertedIntoTheFormResultSetStayInMemory() throws Exception {
		CachedResultSet rs = db.getResultSet2("SELECT id, name FROM " + table + " ORDER BY id");
		rs.next();
		rs.moveToInsertRow();
		rs.updateObject("name", "new");
		assertTrue(rs.changed("name"));
		// The insert row is marked changed until it is inserted. After insertRow there are six
		// rows in memory, while other still counts five.
		rs.insertRow();
		rs.moveToCurrentRow();
		assertFalse(rs.changed());
		rs.beforeFirst();
		int n = 0;
		while (rs.next()) {
			n++;
		}
		assertEquals(6, n);
		assertEquals(5, count(other));
		rs.close();
	}

	@Test
	public void rowsInsertedWhileCachingWaitInMemoryAfterTheCurrentRow() throws Exception {
		CachedResultSet rs = db.getResultSet2("SELECT id, name FROM " + table + " ORDER BY id");
		assertFalse(rs.isCached());
		// With caching on, cacheInsert puts the new row right after current row 1, so it becomes
		// row 2 and the current row.
		rs.setDoCache(true);
		rs.next();
		rs.moveToInsertRow();
		rs.updateObject("name", "c1");
		rs.cacheInsert(new WFRFormData());
		assertEquals(2, rs.getRow());
		assertEquals("c1", rs.getString("name"));
		rs.setDoCache(false);
		// The cached row stays until deleteRow removes it, and at no point does anything reach the
		// table.
		assertTrue(rs.isCached());
		rs.deleteRow();
		assertFalse(rs.isCached());
		assertEquals(5, count(other));
		rs.close();
	}

	@Test
	public void insertResultSetShowsOneRowOfTheOneItWraps() throws Exception {
		ResultSet wrapped = db.getResultSetParameterized("SELECT name FROM " + table + " WHERE id = ?", 2);
		wrapped.next();
		// The wrapped set is already on the row with id 2, and InsertResultSet shows only that
		// row. Closing the wrapper leaves the wrapped set open, so it is closed separately.
		InsertResultSet rs = new InsertResultSet(wrapped);
		assertTrue(rs.next());
		assertEquals("n2", rs.getString("name"));
		assertEquals("n2", rs.getObject(1, String.class));
		assertFalse(rs.next());
		rs.close();
		assertFalse(wrapped.isClosed());
		DBConnection.close(wrapped);
	}

	@Test
	public void transactionCommittedByItsOutermostCommit() throws Exception {
		db.startTransaction();
		db.executeQuery("DELETE FROM " + table + " WHERE id = 1");
		// This nests inside the open transaction, so the first commit writes nothing (other still
		// counts five) and only the second, outermost commit removes both rows.
		db.startTransactionIfNecessary();
		db.executeQuery("DELETE FROM " + table + " WHERE id = 2");
		db.commitTransaction();
		assertEquals(5, count(other));
		db.commitTransaction();
		assertEquals(3, count(other));
	}

	@Test
	public void transactionRolledBack() throws Exception {
		db.startTransaction();
		db.executeQuery("DELETE FROM " + table);
		assertEquals(0, count(db));
		db.rollbackTransaction();
		assertEquals(5, count(other));
		// After the rollback the connection commits each statement again, so this delete is
		// visible to other without a commit.
		db.executeQuery("DELETE FROM " + table + " WHERE id = 5");
		assertEquals(4, count(other));
	}

	@Test
	public void pooledConnectionGoesBackToThePoolAfterTheRequestUnlessInATransaction() throws Exception {
		DBPool.DBPoolProperties pool = new DBPool.DBPoolProperties();
		// Naming the pool after the table gives this test a pool of its own.
		pool.id = table;
		pool.minIdle = 0;
		DBConnection pooled = db.getNewDBConnection(false, pool, false, "", "");
		try {
			assertTrue(pooled.isPooled());
			pooled.beginWork(null);
			java.sql.Connection first = pooled.getConnection();
			pooled.startTransaction();
			pooled.endWork(null);
			// Ending the work inside a transaction keeps the same physical connection.
			assertTrue(first == pooled.getConnection());
			pooled.commitTransaction();
			pooled.beginWork(null);
			pooled.endWork(null);
			// Once committed, ending the work releases the connection, and the following count
			// runs on a different one.
			assertTrue(first.isClosed());
			assertEquals(5, count(pooled));
		} finally {
			pooled.closeConnection();
			DBPool.close(pool);
		}
	}

	@Test
	public void rowSetFilledFromRowsInMemory() throws Exception {
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		rows.add(Arrays.<Object>asList(1, "one"));
		rows.add(Arrays.<Object>asList(2, "two"));
		// The two names label the columns. The integer key reads back as the text "2", and the
		// cursor starts before the first row.
		rs.populate2(rows, "key", "label");
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.last());
		assertEquals("2", rs.getString("key"));
		assertEquals("two", rs.getString("label"));
		assertEquals(2, rs.size());
	}
}
