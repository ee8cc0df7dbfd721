/*
 * Reads and writes user accounts in REGUSERINFO and their menu grants in USERRIGHT, joined to
 * MENUINFO, by building SQL text and passing it to SqlserJdbcUtil. Values placed inside SQL quotes
 * go through literal, and column names taken from map keys go through column. Most write methods
 * come in pairs: one opens its own connection, turns auto-commit off, commits or rolls back, then
 * restores auto-commit and closes it, while its WithTrans twin runs the same statements on a
 * connection supplied by the caller. Each write method reports its outcome as a small JSON string
 * whose result field is 0 on success.
 */
package com.prisadex.ms.userRight;

import com.system.util.SqlserJdbcUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so every method works only from its arguments and the database.
 */
public class UserRightModule {
	
	/**
	 * 权限查询
	 * @param userID
	 * @param menuID
	 * @return
	 * @throws SQLException 
	 */
	public boolean getOperationRight(String userID,String menuID) throws SQLException{
		// Returns true when at least one USERRIGHT row pairs this user with this menu, so
		// duplicate rows still give true.
		String sql = "SELECT * FROM USERRIGHT WHERE USERID='"+literal(userID)+"' AND MENUID='"+literal(menuID)+"'";
		List<Map<String,Object>> list = SqlserJdbcUtil.execSQL(sql);
		if(list.size()>0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 获取用户权限
	 * @param userID
	 * @return
	 * @throws SQLException 
	 */
	public List<Map<String, Object>> getUserRight(String userID) throws SQLException {
		// The LEFT JOIN keeps every grant row of the user, and a MENUID with no MENUINFO row comes
		// back with the menu columns null.
		String sql = "SELECT USERRIGHT.USERID, MENUINFO.* FROM USERRIGHT LEFT JOIN MENUINFO ON MENUINFO.MENUID=USERRIGHT.MENUID WHERE USERRIGHT.USERID='"+literal(userID)+"'";
		return SqlserJdbcUtil.execSQL(sql);
	}
	
	/**
	 * 获取全部用户权限
	 * @return
	 * @throws SQLException 
	 */
	public List<Map<String, Object>> getAllUserRight() throws SQLException {
		// Same join as getUserRight without the user filter, giving one row per grant across all
		// users.
		String sql = "SELECT USERRIGHT.USERID, MENUINFO.* FROM USERRIGHT LEFT JOIN MENUINFO ON MENUINFO.MENUID=USERRIGHT.MENUID";
		return SqlserJdbcUtil.execSQL(sql);
	}
	
	/**
	 * 获取全部菜单信息
	 * @return
	 * @throws SQLException 
	 */
	public List<Map<String, Object>> getMenuInfo() throws SQLException {
		String sql = "SELECT * FROM MENUINFO ORDER BY MENUID";
		return SqlserJdbcUtil.execSQL(sql);
	}
	
	/**
	 * 保存用户权限
	 * @param userID
	 * @param values
	 * @return
	 * @throws SQLException 
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public String saveUserRight(String userID,List<Map<String, Object>> values) throws SQLException, ClassNotFoundException, IOException{
		//保存方案：先删除原有用户权限 INSERT 
		List<String> params = new ArrayList<String>();
		// These two names match the two placeholders of the INSERT below, in order, and are passed
		// to execSQLWithTrans together with values.
		params.add("USERID");
		params.add("MENUID");
		Connection conn = SqlserJdbcUtil.getConnection();
		// With auto-commit off, the delete and the insert commit together, so a failed insert can
		// be rolled back along with the delete.
		conn.setAutoCommit(false);
		try {
			String sql = "DELETE FROM USERRIGHT WHERE USERID='"+literal(userID)+"'";
			int ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql);
			// A return of 1 is treated as failure, and rolling back before returning undoes the
			// uncommitted delete.
			if(ret==1){
				conn.rollback();
				return "{\"result\":-1,\"message\":\"清除原权限时发生错误\"}";
			}
			sql = "INSERT INTO USERRIGHT (USERID, MENUID) VALUES (?,?)";
			// A single call writes every map in values, and result -2 tells an insert failure
			// apart from the -1 delete failure.
			ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql,params,values);
			if (ret==1){
				conn.rollback();
				return "{\"result\":-2,\"message\":\"保存原权限时发生错误\"}";
			}
			//统一提交事务
			conn.commit();
		} finally{
			//回复默认自动提交事务
			conn.setAutoCommit(true);
			// The finally block also runs on the early returns and when an exception is thrown, so
			// auto-commit is reset and close is attempted on those paths too.
			conn.close();
		}
		return "{\"result\":0,\"message\":\"保存成功\"}";
	}
	
	//保存用户权限，使用调用方传入的连接，在同一个事务中执行
	public String saveUserRightWithTrans(Connection conn,String userID,List<Map<String, Object>> values) throws SQLException, ClassNotFoundException, IOException{
		//保存方案：先删除原有用户权限 INSERT 
		List<String> params = new ArrayList<String>();
		params.add("USERID");
		params.add("MENUID");
		String sql = "DELETE FROM USERRIGHT WHERE USERID='"+literal(userID)+"'";
		int ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql);
		if(ret==1){
			// A rollback here undoes all uncommitted work on the caller's connection, not just
			// this delete.
			conn.rollback();
			return "{\"result\":-1,\"message\":\"清除原权限时发生错误\"}";
		}
		sql = "INSERT INTO USERRIGHT (USERID, MENUID) VALUES (?,?)";
		ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql,params,values);
		if (ret==1){
			conn.rollback();
			return "{\"result\":-2,\"message\":\"保存原权限时发生错误\"}";
		}
		// On success nothing is committed or closed here, so the caller owns both steps.
		return "{\"result\":0,\"message\":\"保存成功\"}";
	}
	
	/**
	 * 删除用户权限
	 * @param MENUID
	 * @param USERID
	 * @return
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws SQLException
	 */
	public String delUserRight(String USERID, String MENUID) throws ClassNotFoundException, IOException, SQLException {
		Connection conn = SqlserJdbcUtil.getConnection();
		conn.setAutoCommit(false);
		int ret = 1;
		try {
			// Only the one user and menu pair is removed, and the user's other grants remain.
			String sql = "DELETE FROM USERRIGHT WHERE USERID='"+literal(USERID)+"' AND MENUID = '"+literal(MENUID)+"'";
			ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql);
			if (ret==1){
				//出错回滚
				conn.rollback();
				return "{\"result\":1,\"message\":\"删除失败\"}";
			}
			conn.commit();
		} finally{
			//回复默认自动提交事务
			conn.setAutoCommit(true);
			conn.close();
		}
		return "{\"result\":0,\"message\":\"删除成功\"}";
	}
	
	/**
	 * 根据用户名获取用户信息
	 * @param userName
	 * @throws SQLException 
	 */
	public List<Map<String, Object>> getUserInfo(String userName) throws SQLException{
		String sql = "SELECT * FROM REGUSERINFO WHERE USERNAME='"+literal(userName)+"'";
		return SqlserJdbcUtil.execSQL(sql);
	}
	/**
	 * 删除用户
	 * @param value
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 */
	public String delUser(List<Map<String, Object>> value) throws SQLException, ClassNotFoundException, IOException {
		List<String> params = new ArrayList<String>();
		params.add("USERID");
		Connection conn = SqlserJdbcUtil.getConnection();
		conn.setAutoCommit(false);
		int ret = 1;
		try {
			// The user row is deleted first and then its grants, in one transaction, and a failure
			// at either step rolls back both.
			String sql = "DELETE FROM REGUSERINFO WHERE USERID=?";
			ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql,params,value);
			if(ret==1){
				//出错回滚
				conn.rollback();
				return "{\"result\":1,\"message\":\"删除失败\"}";
			}
			sql = "DELETE FROM USERRIGHT WHERE USERID=?";
			ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql,params,value);
			if(ret==1){
				//出错回滚
				conn.rollback();
				return "{\"result\":1,\"message\":\"删除失败\"}";
			}
			conn.commit();
		} finally{
			//回复默认自动提交事务
			conn.setAutoCommit(true);
			conn.close();
		}
		return "{\"result\":0,\"message\":\"删除成功\"}";
	}
	//删除用户，使用调用方传入的连接，在同一个事务中执行
	public String delUserWithTrans(Connection conn,List<Map<String, Object>> value) throws SQLException, ClassNotFoundException, IOException {
		List<String> params = new ArrayList<String>();
		params.add("USERID");
		int ret = 1;
		String sql = "DELETE FROM REGUSERINFO WHERE USERID=?";
		// Same two deletes as delUser, but a failure rolls back whatever the caller has done on
		// this connection.
		ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql,params,value);
		if(ret==1){
			//出错回滚
			conn.rollback();
			return "{\"result\":1,\"message\":\"删除失败\"}";
		}
		sql = "DELETE FROM USERRIGHT WHERE USERID=?";
		ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql,params,value);
		if(ret==1){
			//出错回滚
			conn.rollback();
			return "{\"result\":1,\"message\":\"删除失败\"}";
		}
		return "{\"result\":0,\"message\":\"删除成功\"}";
	}
	/**
	 * 新增用户
	 * @param userInfo
	 * @return
	 * @throws SQLException 
	 */
	public String addUser(Map<String,Object> userInfo) throws SQLException{
		String sqlKey = "INSERT INTO REGUSERINFO (";
		String sqlVal = ") VALUES ( ";
		// The map's key order fixes both the column list and the value list, so the two stay
		// aligned, and a null value is stored as an empty string.
		for(String key : userInfo.keySet()){
			sqlKey = sqlKey.concat(column(key)+",");
			if(userInfo.get(key)==null){
				sqlVal = sqlVal.concat("'',");
			}else{
				sqlVal = sqlVal.concat("'"+literal(userInfo.get(key))+"',");
			}
			
		}
		// Each substring drops the trailing comma, so {NAME:"a'b", AGE:null} gives INSERT INTO
		// REGUSERINFO ([NAME],[AGE]) VALUES ( 'a''b','').
		String sql = sqlKey.substring(0, sqlKey.length()-1) + sqlVal.substring(0, sqlVal.length()-1) + ")";
		int ret = SqlserJdbcUtil.execSQLWithTrans(sql);
		// Here any nonzero return counts as failure, while the delete paths test only for 1.
		if(ret!=0){
			return "{\"result\":1,\"message\":\"保存失败\"}";
		}
		return "{\"result\":0,\"message\":\"保存成功\"}";
	}
	//新增用户，使用调用方传入的连接，在同一个事务中执行
	public String addUserWithTrans(Connection conn,Map<String,Object> userInfo) throws SQLException{
		String sqlKey = "INSERT INTO REGUSERINFO (";
		String sqlVal = ") VALUES ( ";
		for(String key : userInfo.keySet()){
			sqlKey = sqlKey.concat(column(key)+",");
			if(userInfo.get(key)==null){
				sqlVal = sqlVal.concat("'',");
			}else{
				sqlVal = sqlVal.concat("'"+literal(userInfo.get(key))+"',");
			}
			
		}
		String sql = sqlKey.substring(0, sqlKey.length()-1) + sqlVal.substring(0, sqlVal.length()-1) + ")";
		// Runs on the caller's connection and neither commits nor rolls back, so the caller must
		// handle a failure.
		int ret = SqlserJdbcUtil.execSQLWithTrans(conn,sql);
		if(ret!=0){
			return "{\"result\":1,\"message\":\"保存失败\"}";
		}
		return "{\"result\":0,\"message\":\"保存成功\"}";
	}
	/**
	 * 修改用户信息
	 * @param userInfo
	 * @return
	 * @throws SQLException 
	 */
	public String editUser(Map<String,Object> userInfo) throws SQLException{
		String sql = "UPDATE REGUSERINFO SET ";
		for(String key : userInfo.keySet()){
			// USERID and USERNAME are left out of SET because they only pick the row in the WHERE
			// clause.
			if("USERID".equals(key) || "USERNAME".equals(key)){
				continue;
			}
			if(userInfo.get(key)==null){
				sql = sql.concat(column(key)+"="+"'',");
			}else{
				sql = sql.concat(column(key)+"="+"'"+literal(userInfo.get(key))+"',");
			}
		}
		// For {USERID:7, USERNAME:"a", PHONE:null} the result is UPDATE REGUSERINFO SET [PHONE]=''
		// WHERE USERID='7' AND USERNAME='a'.
		sql = sql.substring(0, sql.length()-1) + " WHERE USERID='"+literal(userInfo.get("USERID"))+"' AND USERNAME='"+literal(userInfo.get("USERNAME"))+"'";
		int ret = SqlserJdbcUtil.execSQLWithTrans(sql);
		if(ret!=0){
			return "{\"result\":1,\"message\":\"保存失败\"}";
		}
		return "{\"result\":0,\"message\":\"保存成功\"}";
	}
	/**
	 * 查询用户是否存在
	 * @param username
	 * @return
	 * @throws SQLException 
	 */
	public boolean userExists(String username) throws SQLException{
		// Same query as getUserInfo, reduced to whether any row matched.
		String sql = "SELECT * FROM REGUSERINFO WHERE USERNAME='"+literal(username)+"'";
		List<Map<String, Object>> list = SqlserJdbcUtil.execSQL(sql);
		if(list.size()>0){
			return true;
		}else{
			return false;
		}
	}
	
	//字符串字面量内容，单引号成对转义
	private static String literal(Object value) {
		// String.valueOf turns any value into text, so a null becomes "null", and each quote is
		// doubled so a'b becomes a''b inside the surrounding quotes.
		return String.valueOf(value).replace("'", "''");
	}
	
	//列名以方括号界定
	private static String column(String key) {
		// Square brackets delimit the name and any ] inside it is doubled, so the key x]y becomes
		// [x]]y].
		return "[" + key.replace("]", "]]") + "]";
	}
}
