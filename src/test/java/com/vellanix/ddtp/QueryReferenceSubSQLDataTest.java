/*
 * Tests query references built from a Dictionary tree against a fresh in-memory H2 database in
 * Oracle mode. query writes the tree to a temporary file and prepares the statements under
 * DetailData with a parameter map. It then indexes the parent query's columns and asks the first
 * reference for each parent row, so each result holds an order's line rows, each ending with its
 * nested note rows. Expected values are Vector.toString output.
 */
package com.vellanix.ddtp;

import static org.junit.Assert.*;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.sql.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryReferenceSubSQLDataTest {

	/**
	 * Lines reads one parent order's lines (order_id=!order_id names a parent column) with QTY >
	 * 0, plus SHIPPED=? bound to the map's value when the map holds ShippedOnly; Notes under it is
	 * bound by ORDER_ID and LINE_NO of each line row.
	 */
	static final String TREE = "DetailData\n"
		+ "\tLines=SELECT ORDER_ID, LINE_NO, PRODUCT, QTY FROM ORDER_LINES\n"
		+ "\t\tCondition=QTY > 0\n"
		+ "\t\t\tShipped=ShippedOnly\n"
		+ "\t\t\t\tFormat=SHIPPED=?\n"
		+ "\t\t\torder_id=!order_id\n"
		+ "\t\tDetailData\n"
		+ "\t\t\tNotes=SELECT NOTE_TEXT FROM LINE_NOTES\n"
		+ "\t\t\t\tCondition\n"
		+ "\t\t\t\t\tLine=!ORDER_ID,!LINE_NO\n"
		+ "\t\t\t\t\t\tFormat=ORDER_ID=? AND LINE_NO=?\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Connection cn;

	@Before
	public void setUp() throws Exception {
		// nanoTime gives each test its own database, since DB_CLOSE_DELAY=-1 keeps an in-memory
		// database open after its connections close.
		cn = DriverManager.getConnection("jdbc:h2:mem:qref" + System.nanoTime() + ";MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "");
		Statement st = cn.createStatement();
		st.execute("CREATE TABLE ORDERS (ORDER_ID INT PRIMARY KEY, CUSTOMER VARCHAR(20))");
		st.execute("CREATE TABLE ORDER_LINES (ORDER_ID INT, LINE_NO INT, PRODUCT VARCHAR(20), QTY INT, SHIPPED CHAR(1), PRIMARY KEY (ORDER_ID, LINE_NO))");
		st.execute("CREATE TABLE LINE_NOTES (NOTE_ID INT PRIMARY KEY, ORDER_ID INT, LINE_NO INT, NOTE_TEXT VARCHAR(40))");
		st.execute("INSERT INTO ORDERS VALUES (1, 'ACME'), (2, 'Globex')");
		st.execute("INSERT INTO ORDER_LINES VALUES (1, 1, 'Bolt', 10, 'Y'), (1, 2, 'Nut', 0, 'Y'), (1, 3, 'Gear', 2, 'N'), (2, 1, 'Chain', 5, 'Y')");
		st.execute("INSERT INTO LINE_NOTES VALUES (1, 1, 1, 'fragile'), (2, 1, 1, 'rush'), (3, 1, 3, 'gift'), (4, 2, 1, 'spare')");
		st.close();
	}

	@After
	public void tearDown() {
		Database.closeObject(cn);
	}

	/** Each parent row of strParentSQL with what the first reference gives for it. */
	Vector query(String strTree, Map map, String strParentSQL) throws Exception {
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(strTree.getBytes("UTF-8"));
		out.close();
		QueryReferenceSubSQLData[] dat = QueryReferenceSubSQLData.prepareQueryReferenceStatementList(
			cn, new Dictionary(file.getPath()).getChild("DetailData"), map);
		Statement st = cn.createStatement();
		try {
			ResultSet rs = st.executeQuery(strParentSQL);
			// The parent columns are indexed from this metadata before any queryReference call; a
			// parent result without ORDER_ID gives the second failure in
			// emptyReferenceOrMissingParentColumnFails.
			dat[0].buildValueIndex(rs.getMetaData());
			Vector vtReturn = new Vector();
			for (Object row : Database.convertToVector(rs))
				vtReturn.add(dat[0].queryReference((Vector) row));
			return vtReturn;
		} finally {
			st.close();
			dat[0].stmt.close();
			dat[0].datDetailData[0].stmt.close();
		}
	}

	@Test
	public void linesOfEachOrderWithTheirNotes() throws Exception {
		assertEquals("[[[1, 1, Bolt, 10, [[fragile], [rush]]], [1, 3, Gear, 2, [[gift]]]], [[2, 1, Chain, 5, [[spare]]]]]",
			query(TREE, new HashMap(), "SELECT ORDER_ID, CUSTOMER FROM ORDERS ORDER BY ORDER_ID").toString());
	}

	@Test
	public void aConditionWithAMapParameterIsKeptOnlyWhenTheMapGivesItAndBindsItsValue() throws Exception {
		Map map = new HashMap();
		map.put("ShippedOnly", "Y");
		assertEquals("[[[1, 1, Bolt, 10, [[fragile], [rush]]]]]",
			query(TREE, map, "SELECT ORDER_ID FROM ORDERS WHERE ORDER_ID = 1").toString());
	}

	@Test
	public void emptyReferenceOrMissingParentColumnFails() throws Exception {
		try {
			query("DetailData\n\tLines\n", new HashMap(), "SELECT ORDER_ID FROM ORDERS");
			fail();
		} catch (Exception e) {
			assertEquals("Value of 'DetailData.Lines' is empty, can not do query reference", e.getMessage());
		}
		try {
			query(TREE, new HashMap(), "SELECT CUSTOMER FROM ORDERS");
			fail();
		} catch (Exception e) {
			// The message names the column in the case written in the tree's !order_id.
			assertEquals("Column 'order_id' not found in query result", e.getMessage());
		}
	}
}
