/*
 * Builds a tree of prepared SQL queries from dictionary nodes and runs it, attaching each child
 * query's rows to every parent row. Each node's value is the query text, and its "Condition"
 * children become "?" clauses appended as a WHERE clause. Names starting with "!" stay unbound
 * until run time, when they take values from a column of the parent row; other names are read from
 * the input map once, when the statement is prepared. Call prepareQueryReferenceStatementList or
 * createQueryReferenceSubSQLData first, then queryReference, which recurses through datDetailData.
 */
package com.vellanix.ddtp;

import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.sql.Database;
import com.vellanix.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Vector;

public class QueryReferenceSubSQLData extends SubSQLData
{
	public PreparedStatement stmt;
	/**
	 * Zero-based parent result column for each "!" name in vtValue, in the same order; filled by
	 * the parent's queryReference through buildValueIndex.
	 */
	public int[] iValueIndex;
	/** One value a parameter, in order: a map value, or null where a parent row column is bound. */
	public Vector vtParameterValue;
	/**
	 * Child queries run once per result row; left null when the node has no DetailData child.
	 */
	public QueryReferenceSubSQLData[] datDetailData = null;

	/**
	 * Prepares one child per DetailData entry, in order; if one fails, the statements of the
	 * entries already prepared are closed and the exception is rethrown.
	 */
	public static QueryReferenceSubSQLData[]
		prepareQueryReferenceStatementList(
		Connection cn,
		DictionaryNode ndDetailData,
		Map mapInput) throws Exception {
		Vector vt = ndDetailData.getChildList();
		QueryReferenceSubSQLData[] datDetailData =
			new QueryReferenceSubSQLData[vt.size()];
		try {
			int iIndex = 0;
			for (iIndex = 0; iIndex < vt.size(); iIndex++) {
				DictionaryNode ndReference =
					(DictionaryNode) vt.elementAt(iIndex);
				datDetailData[iIndex] =
					prepareQueryReferenceStatement(cn, ndReference, mapInput);
			}
			return datDetailData;
		} catch (Exception ex) {
			for (int iIndex = 0; iIndex < datDetailData.length; iIndex++)
				if (datDetailData[iIndex] != null)
					Database.closeObject(datDetailData[iIndex].stmt);
			throw ex;
		}
	}

	public static QueryReferenceSubSQLData prepareQueryReferenceStatement(
		Connection cn,
		DictionaryNode ndReference,
		Map mapInput) throws Exception {
		String strTableName = ndReference.getValue();
		// The node value is the leading query text, so an empty value leaves nothing to run.
		if ((strTableName == null) || (strTableName.equals("")))
			throw new Exception(
				"Value of 'DetailData."
					+ ndReference.mstrName
					+ "' is empty, can not do query reference");
		return createQueryReferenceSubSQLData(
			cn,
			strTableName,
			ndReference.getChildIgnoreCase("Condition"),
			ndReference.getChildIgnoreCase("DetailData"),
			mapInput);
	}

	public static QueryReferenceSubSQLData createQueryReferenceSubSQLData(
		Connection cn,
		String strTableName,
		DictionaryNode ndCondition,
		DictionaryNode ndDetailData,
		Map mapValue) throws Exception {
		Vector vtName = new Vector();
		Vector vtValue = new Vector();
		String strCondition = "";
		if (ndCondition != null) {
			Vector vtCondition = ndCondition.getChildList();
			StringBuffer strSQL = new StringBuffer();
			for (int iIndex = 0; iIndex < vtCondition.size(); iIndex++) {
				DictionaryNode ndColumn =
					(DictionaryNode) vtCondition.elementAt(iIndex);
				boolean bMissingValue = false;
				Vector vtValueRow = new Vector();
				Vector vtNameRow = new Vector();
				// StringUtil.toStringVector splits the column's value into the parameter names for
				// this clause's placeholders.
				Vector vtParameter =
					StringUtil.toStringVector(ndColumn.getValue());
				for (int iParameterIndex = 0;
					iParameterIndex < vtParameter.size();
					iParameterIndex++) {
					String strName = (String) vtParameter.elementAt(iParameterIndex);
					// A null in the value list marks a placeholder to be bound later from the
					// parent row column named after the "!".
					if (strName.startsWith("!")) {
						vtValueRow.addElement(null);
						vtNameRow.addElement(strName.substring(1, strName.length()));
					} else {
						String str = StringUtil.nvl(mapValue.get(strName), "");
						// A missing or empty map value drops the whole clause, including any "!"
						// names already gathered for it, so placeholders and parameters stay
						// aligned.
						if (str.equals("")) {
							bMissingValue = true;
							break;
						} else
							vtValueRow.addElement(str);
					}
				}
				if (bMissingValue == false) {
					// A custom Format must hold one "?" per parameter name, in the same order;
					// without one the clause is "name=?".
					String strFormat =
						ndColumn.getStringIgnoreCase("Format");
					if (strFormat.equals(""))
						strFormat = ndColumn.mstrName + "=?";
					strSQL.append(' ');
					strSQL.append(strFormat);
					strSQL.append(AND_OPERATOR);
					vtValue.addAll(vtValueRow);
					vtName.addAll(vtNameRow);
				}
			}
			// Removes the AND_OPERATOR left after the last kept clause.
			if (strSQL.length() > 0)
				strSQL.setLength(strSQL.length() - AND_OPERATOR.length());
			// The node's own value is a fixed condition; with node value "A=1" and one kept clause
			// " X=?", the result is "A=1 AND  X=?".
			String strNodeCondition = ndCondition.getValue();
			String strColumnCondition = strSQL.toString();
			if ((strNodeCondition == null) || (strNodeCondition.equals("")))
				strCondition = StringUtil.nvl(strColumnCondition, "");
			else if ((strColumnCondition == null) || (strColumnCondition.equals("")))
				strCondition = StringUtil.nvl(strNodeCondition, "");
			else
				strCondition =
					strNodeCondition 
					+ " AND "
					+ strColumnCondition;
		}
		// With table text "SELECT * FROM T" and condition " X=?", the final SQL is "SELECT * FROM
		// T WHERE  X=?".
		if (strCondition.equals(""))
			strCondition = "";
		else
			strCondition = " WHERE " + strCondition;
		PreparedStatement stmt = null;
		String strSQL = null;
		try {			
			strSQL = strTableName + strCondition;
			stmt = cn.prepareStatement(strSQL);
			QueryReferenceSubSQLData datReturn = new QueryReferenceSubSQLData();
			datReturn.stmt = stmt;
			datReturn.strPreSQL = strSQL;
			// The inherited vtValue holds the "!" column names; vtParameterValue holds one entry
			// per placeholder.
			datReturn.vtValue = vtName;
			datReturn.vtParameterValue = vtValue;
			if (ndDetailData != null)
				datReturn.datDetailData =
					prepareQueryReferenceStatementList(
						cn,
						ndDetailData,
						mapValue);
			return datReturn;
		} catch (Exception e) {
			System.out.println(strSQL);
			Database.closeObject(stmt);
			throw e;
		}
	}

	/**
	 * Matches names case-insensitively and takes the first matching column; for names [ID] and
	 * columns (CODE, ID), iValueIndex becomes [1].
	 */
	public void buildValueIndex(ResultSetMetaData metadata) throws Exception {
		int iColumnCount = metadata.getColumnCount();
		iValueIndex = new int[vtValue.size()];
		for (int iIndex = 0; iIndex < vtValue.size(); iIndex++) {
			String strColumnName = (String) vtValue.elementAt(iIndex);
			boolean bFound = false;
			for (int iColumnIndex = 0; iColumnIndex < iColumnCount; iColumnIndex++)
				if (strColumnName
					.equalsIgnoreCase(
						metadata.getColumnName(iColumnIndex + 1))) {
					bFound = true;
					iValueIndex[iIndex] = iColumnIndex;
					break;
				}
			if (!bFound)
				throw new Exception(
					"Column '"
						+ strColumnName
						+ "' not found in query result");
		}
	}

	/**
	 * vtParameter is the parent row; each null entry takes the next "!" column through iName, and
	 * a null column value is passed through StringUtil.nvl with an empty default.
	 */
	public Vector queryReference(Vector vtParameter) throws Exception {
		for (int iIndex = 0, iName = 0; iIndex < vtParameterValue.size(); iIndex++)
			stmt.setString(
				iIndex + 1,
				vtParameterValue.elementAt(iIndex) != null ? (String) vtParameterValue.elementAt(iIndex)
					: StringUtil.nvl(vtParameter.elementAt(iValueIndex[iName++]), ""));
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			Vector vtReturn = Database.convertToVector(rs);
			// The index is built once, on the first run, from this result's metadata, so the
			// metadata must be read before rs is closed.
			if (datDetailData != null) {
				for (int iIndex = 0; iIndex < datDetailData.length; iIndex++)
					if (datDetailData[iIndex].iValueIndex == null)
						datDetailData[iIndex].buildValueIndex(rs.getMetaData());
			}
			Database.closeObject(rs);
			// All rows are already copied into vectors, so each child statement can be re-executed
			// per row; every row gains one extra element per child, holding that child's result
			// Vector.
			if (datDetailData != null)
				for (int iRowIndex = 0;
					iRowIndex < vtReturn.size();
					iRowIndex++) {
					Vector vtRow = (Vector) vtReturn.elementAt(iRowIndex);
					for (int iIndex = 0;
						iIndex < datDetailData.length;
						iIndex++)
						vtRow.addElement(
							datDetailData[iIndex].queryReference(vtRow));
				}
			return vtReturn;
		} finally {
			Database.closeObject(rs);
		}
	}
}
