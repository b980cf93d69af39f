/*
 * Builds a MySQL select statement as a single string from a table and database name, an optional
 * column list, index hint, where-clause parts, order columns and offset/row limits. Each optional
 * clause is appended only when its input is non-null and non-empty, in the fixed order select,
 * from, use index, where, order by, limit.
 */
package com.dralenia.api.db.adaptor;

import com.dralenia.api.db.query.QueryInterface;
import com.dralenia.api.db.util.DBUtil;

import java.util.LinkedList;

public class MySQLAdaptor {

	public static String buildQuery(String tableName, boolean distinct,
			String dbName, LinkedList<String> selectColumns,
			LinkedList<QueryInterface> whereClause,
			LinkedList<String> orderColumn, String indexName, int offset,
			int rows) {
	
		StringBuffer buffer = new StringBuffer();

		buffer.append("select ");

		if (distinct)
			buffer.append("distinct ");

		// A null or empty column list falls back to selecting every column with "*"; otherwise the
		// names are joined with " ,".
		if (selectColumns == null || selectColumns.size() == 0) {
			buffer.append("* from " + dbName + "." + tableName);
		} else {
			buffer.append(DBUtil.join(selectColumns, " ,") + " from " + dbName + "." + tableName);
		}

		// An index name that is null or only whitespace adds no hint.
		if (indexName != null && !indexName.trim().equals("")) {
			buffer.append(" use index (" + indexName + ")");
		}

		if (whereClause != null && whereClause.size() > 0) {
			buffer.append(" where ");
			// The parts are appended through their toString output with no separator added between
			// them, so each part must carry its own spacing and connecting words.
			for (QueryInterface qi : whereClause) {
				buffer.append(qi);
			}
		}

		if (orderColumn != null && orderColumn.size() > 0) {
			buffer.append(" order by " + DBUtil.join(orderColumn, " ,"));
		}

		if (offset > 0 || rows > 0) {
			
			// With offset 20 and rows 10 this appends " limit 20, 10"; with both zero no limit
			// clause is written at all.
			if (rows > 0) {
				buffer.append(" limit " + offset + ", " + rows);
			} else {
				// every row after the offset
				buffer.append(" limit " + offset + ", 18446744073709551615");
			}

		}

		return buffer.toString();
	}


}
