/*
 * Opens JDBC connections from the settings in jdbc.properties on the classpath and runs SQL
 * through them. Queries return a list of rows, each a LinkedHashMap from column label to value in
 * column order. Updates report 0 on success and 1 on SQLException. The one-argument update opens
 * its own connection and commits or rolls back by that code, while the forms taking a Connection
 * leave commit, rollback and closing to the caller.
 */
package com.system.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SqlserJdbcUtil {
	
	/**
	 * 获取数据库连接，参数读自类路径上的 jdbc.properties
	 * @return
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws SQLException
	 */
	public static Connection getConnection() throws ClassNotFoundException, IOException, SQLException {
		Properties props = new Properties();
		// Try-with-resources closes the stream; a null stream means the file is not on the
		// classpath, and this reports it by name rather than failing inside load.
		try (InputStream in = SqlserJdbcUtil.class.getClassLoader().getResourceAsStream("jdbc.properties")) {
			if (in == null) {
				throw new FileNotFoundException("jdbc.properties");
			}
			props.load(in);
		}
		Class.forName(props.getProperty("driver"));
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
	}
	
	/**
	 * 查询，每行为列名到值的映射
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public static List<Map<String, Object>> execSQL(String sql) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// All three resources close in reverse order once the rows are copied; an empty result
		// gives an empty list.
		try (Connection conn = open(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Keys come from the column label, so an AS alias becomes the key, and two
					// columns with one label leave only the later value.
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				list.add(row);
			}
		}
		return list;
	}
	
	/**
	 * 在独立连接和事务中执行一条更新：成功提交返回0，失败回滚返回1
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public static int execSQLWithTrans(String sql) throws SQLException {
		try (Connection conn = open()) {
			// With auto-commit off, the update stays pending until this method commits or rolls it
			// back below.
			conn.setAutoCommit(false);
			int ret = execSQLWithTrans(conn, sql);
			// The inner call catches the SQLException and returns 1, so the failure reaches this
			// point only as that code.
			if (ret == 0) {
				conn.commit();
			} else {
				conn.rollback();
			}
			return ret;
		}
	}
	
	//使用调用方传入的连接执行一条更新，成功返回0，出错返回1；提交、回滚和关闭由调用方负责
	public static int execSQLWithTrans(Connection conn, String sql) {
		try (Statement st = conn.createStatement()) {
			st.executeUpdate(sql);
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return 1;
		}
	}
	
	//使用调用方传入的连接批量执行预编译语句，参数按 params 顺序取自 values 中每个映射；成功返回0，出错返回1
	public static int execSQLWithTrans(Connection conn, String sql, List<String> params, List<Map<String, Object>> values) {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (Map<String, Object> value : values) {
				for (int i = 0; i < params.size(); i++) {
					// JDBC parameters start at 1, so params index 0 binds placeholder 1; with
					// params [MENUID, MENUNAME], a row binds its MENUID to the first ? and its
					// MENUNAME to the second, and a missing key binds null.
					ps.setObject(i + 1, value.get(params.get(i)));
				}
				ps.addBatch();
			}
			ps.executeBatch();
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return 1;
		}
	}
	
	//打开连接，读取配置或加载驱动的错误转为 SQLException
	private static Connection open() throws SQLException {
		try {
			return getConnection();
		} catch (ClassNotFoundException | IOException e) {
			throw new SQLException(e);
		}
	}
}
