/*
 * Builds the tables from the schema script, then batch-inserts two menus over a connection it
 * opens and closes itself. After that it uses UserRightModule to add a user and save two menu
 * rights for that user, then prints the results of the right, user-right and menu lookups.
 */
package com.prisadex.ms.userRight;

import com.system.util.SqlserJdbcUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//示例：在替身库（stubs/jdbc.properties）上建表、加菜单和用户、保存并读回权限
public class UserRightExample {
	
	public static void main(String[] args) throws Exception {
		// The one-argument form commits the script before the menu insert opens a separate
		// connection.
		SqlserJdbcUtil.execSQLWithTrans("RUNSCRIPT FROM 'classpath:/schema.sql'");
		List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
		menus.add(row("MENUID", "M01", "MENUNAME", "用户管理"));
		menus.add(row("MENUID", "M02", "MENUNAME", "权限管理"));
		// The connection keeps JDBC's default auto-commit, so the batch is committed without an
		// explicit commit call.
		try (Connection conn = SqlserJdbcUtil.getConnection()) {
			SqlserJdbcUtil.execSQLWithTrans(conn, "INSERT INTO MENUINFO (MENUID, MENUNAME) VALUES (?,?)", Arrays.asList("MENUID", "MENUNAME"), menus);
		}
		UserRightModule module = new UserRightModule();
		System.out.println("addUser: " + module.addUser(row("USERID", "U01", "USERNAME", "zhangsan", "PASSWORD", "secret")));
		List<Map<String, Object>> rights = new ArrayList<Map<String, Object>>();
		rights.add(row("USERID", "U01", "MENUID", "M01"));
		rights.add(row("USERID", "U01", "MENUID", "M02"));
		System.out.println("saveUserRight: " + module.saveUserRight("U01", rights));
		System.out.println("getOperationRight(U01, M02): " + module.getOperationRight("U01", "M02"));
		System.out.println("getUserRight(U01): " + module.getUserRight("U01"));
		System.out.println("getMenuInfo: " + module.getMenuInfo());
	}
	
	//由键值对组成一行
	static Map<String, Object> row(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate key and value, for example row("MENUID", "M01") gives {MENUID=M01};
		// keys must be Strings and the count must be even.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
