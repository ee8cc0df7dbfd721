/*
 * JUnit 4 tests for UserRightModule against the database named in jdbc.properties. The schema
 * script runs once for the class, and before each test the three tables are emptied and two menus
 * inserted, so every test starts from the same data. Calls that change data are checked by the
 * leading result code of the JSON string they return. Their effect is read back through the
 * module's own queries, mostly reduced to sets so that row order does not matter.
 */
package com.prisadex.ms.userRight;

import static com.prisadex.ms.userRight.UserRightExample.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.system.util.SqlserJdbcUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

//经 UserRightModule 在替身库（stubs/jdbc.properties）上测试
public class UserRightModuleTest {
	
	/**
	 * JUnit 4 creates a new test instance for each test method, so every test gets its own module.
	 */
	private final UserRightModule module = new UserRightModule();
	
	@BeforeClass
	public static void createTables() throws Exception {
		assertEquals(0, SqlserJdbcUtil.execSQLWithTrans("RUNSCRIPT FROM 'classpath:/schema.sql'"));
	}
	
	//清空各表，再按倒序加入菜单 M02、M01
	@Before
	public void reset() throws Exception {
		for (String table : new String[] {"USERRIGHT", "MENUINFO", "REGUSERINFO"}) {
			// Each DELETE commits in its own transaction, so connections opened later in the test
			// see empty tables.
			assertEquals(0, SqlserJdbcUtil.execSQLWithTrans("DELETE FROM " + table));
		}
		try (Connection conn = SqlserJdbcUtil.getConnection()) {
			// M02 goes in before M01, so a getMenuInfo that only returned rows in insertion order
			// would put M02 first and fail the ordering test.
			assertEquals(0, SqlserJdbcUtil.execSQLWithTrans(conn, "INSERT INTO MENUINFO (MENUID, MENUNAME) VALUES (?,?)", Arrays.asList("MENUID", "MENUNAME"),
					Arrays.asList(row("MENUID", "M02", "MENUNAME", "B"), row("MENUID", "M01", "MENUNAME", "A"))));
		}
	}
	
	@Test
	public void operationRight() throws Exception {
		save("U01", "M01");
		assertTrue(module.getOperationRight("U01", "M01"));
		assertFalse(module.getOperationRight("U01", "M02"));
	}
	
	@Test
	public void userRightJoinsMenuOrNull() throws Exception {
		// M09 has no MENUINFO row; the test expects it still listed for U01 with a null MENUNAME,
		// and U02's right kept out of U01's list.
		save("U01", "M01", "M09");
		save("U02", "M02");
		List<Map<String, Object>> list = module.getUserRight("U01");
		assertEquals(2, list.size());
		// As a set this is {"A", null}: one row matched menu M01, the other matched no menu.
		assertEquals(new HashSet<Object>(Arrays.asList("A", null)), values(list, "MENUNAME"));
		assertEquals(Collections.singleton("U01"), values(list, "USERID"));
	}
	
	@Test
	public void allUserRight() throws Exception {
		save("U01", "M01");
		save("U02", "M02");
		assertEquals(new HashSet<Object>(Arrays.asList("U01", "U02")), values(module.getAllUserRight(), "USERID"));
	}
	
	@Test
	public void menuInfoOrderedByMenuID() throws Exception {
		List<Map<String, Object>> list = module.getMenuInfo();
		assertEquals("M01", list.get(0).get("MENUID"));
		assertEquals("M02", list.get(1).get("MENUID"));
	}
	
	@Test
	public void saveReplacesRights() throws Exception {
		save("U01", "M01", "M02");
		// Saving only M02 after M01 and M02 must leave only M02, so a save replaces a user's
		// rights instead of adding to them.
		save("U01", "M02");
		assertEquals(Collections.singleton("M02"), menus("U01"));
		try (Connection conn = SqlserJdbcUtil.getConnection()) {
			// With auto-commit off, the changes reach the separate connections that menus() uses
			// only after the commit below.
			conn.setAutoCommit(false);
			assertResult(0, module.saveUserRightWithTrans(conn, "U01", rights("U01", "M01")));
			conn.commit();
		}
		assertEquals(Collections.singleton("M01"), menus("U01"));
	}
	
	@Test
	public void failedInsertKeepsOldRights() throws Exception {
		save("U01", "M01");
		List<Map<String, Object>> values = rights("U01", "M02");
		// This third row has no MENUID; the whole save is expected to fail with -2 and leave the
		// earlier M01 right, so removing old rights and inserting new ones must be undone
		// together.
		values.add(row("USERID", "U01"));
		assertResult(-2, module.saveUserRight("U01", values));
		assertEquals(Collections.singleton("M01"), menus("U01"));
	}
	
	@Test
	public void delUserRight() throws Exception {
		save("U01", "M01", "M02");
		assertResult(0, module.delUserRight("U01", "M01"));
		assertEquals(Collections.singleton("M02"), menus("U01"));
	}
	
	@Test
	public void addUserStoresQuoteAndNull() throws Exception {
		// The apostrophe tests quoting of values, and the null password is expected back as an
		// empty string.
		assertResult(0, module.addUser(row("USERID", "U01", "USERNAME", "O'Brien", "PASSWORD", null)));
		List<Map<String, Object>> list = module.getUserInfo("O'Brien");
		assertEquals(1, list.size());
		assertEquals("U01", list.get(0).get("USERID"));
		assertEquals("", list.get(0).get("PASSWORD"));
		assertTrue(module.userExists("O'Brien"));
		// "O" is a prefix of the stored name and must not match, so the lookup is expected to
		// compare whole names.
		assertFalse(module.userExists("O"));
	}
	
	@Test
	public void addUserWithTrans() throws Exception {
		try (Connection conn = SqlserJdbcUtil.getConnection()) {
			conn.setAutoCommit(false);
			assertResult(0, module.addUserWithTrans(conn, row("USERID", "U01", "USERNAME", "li")));
			conn.commit();
		}
		assertTrue(module.userExists("li"));
	}
	
	@Test
	public void addUserWithEmptyMapFails() throws Exception {
		// A row with no keys at all is expected to produce result 1.
		assertResult(1, module.addUser(row()));
	}
	
	@Test
	public void editUser() throws Exception {
		module.addUser(row("USERID", "U01", "USERNAME", "li", "PASSWORD", "old"));
		assertResult(0, module.editUser(row("USERID", "U01", "USERNAME", "li", "PASSWORD", "new")));
		assertEquals("new", module.getUserInfo("li").get(0).get("PASSWORD"));
	}
	
	@Test
	public void delUserRemovesUserAndRights() throws Exception {
		module.addUser(row("USERID", "U01", "USERNAME", "li"));
		module.addUser(row("USERID", "U02", "USERNAME", "wang"));
		save("U01", "M01");
		save("U02", "M02");
		// Users to delete are given as rows keyed by USERID; removing the user is expected to
		// remove that user's rights too.
		assertResult(0, module.delUser(Arrays.asList(row("USERID", "U01"))));
		assertFalse(module.userExists("li"));
		assertTrue(menus("U01").isEmpty());
		try (Connection conn = SqlserJdbcUtil.getConnection()) {
			conn.setAutoCommit(false);
			assertResult(0, module.delUserWithTrans(conn, Arrays.asList(row("USERID", "U02"))));
			conn.commit();
		}
		assertFalse(module.userExists("wang"));
		assertTrue(menus("U02").isEmpty());
	}
	
	//用户的各菜单权限
	private static List<Map<String, Object>> rights(String userID, String... menuIDs) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String menuID : menuIDs) {
			list.add(row("USERID", userID, "MENUID", menuID));
		}
		return list;
	}
	
	/**
	 * The save must report 0, so a failed setup stops the test here rather than at a later, less
	 * clear assertion.
	 */
	private void save(String userID, String... menuIDs) throws Exception {
		assertResult(0, module.saveUserRight(userID, rights(userID, menuIDs)));
	}
	
	private Set<Object> menus(String userID) throws Exception {
		return values(module.getUserRight(userID), "MENUID");
	}
	
	private static Set<Object> values(List<Map<String, Object>> list, String key) {
		// A set drops order and duplicates, which lets callers compare rows regardless of order; a
		// missing key adds a null element.
		Set<Object> set = new HashSet<Object>();
		for (Map<String, Object> row : list) {
			set.add(row.get(key));
		}
		return set;
	}
	
	private static void assertResult(int result, String json) {
		// The trailing comma in the prefix keeps result 1 from matching a result of 10; the whole
		// JSON string becomes the failure message.
		assertTrue(json, json.startsWith("{\"result\":" + result + ","));
	}
}
