/*
 * Runs one SQL query at a time through a Database and reads the current row with typed getters
 * that never throw. A caller calls execute, loops with next, reads columns by name or by 1-based
 * index, and then closes. The statement and resultSet fields hold the open query between these
 * calls. Most failures go to the Database's printError and become false, zero, null or an empty
 * string, so a caller cannot tell a failed read from a stored zero.
 */
package app.file;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

/**
 * Wrapper for JDBC ResultSet
 *
 * This uses Database to create statements. This is really a helper for JDBC
 * ResultSet and Statement. String getters return empty strings instead of
 * null; getters return default values when the column cannot be read.
 */
public class DbQuery implements AutoCloseable
{
	/**
	 * Owned by the caller; this class closes it only when a query times out.
	 */
	private Database connection = null;
	private Statement statement = null;
	
	/**
	 * Public so callers can reach the raw JDBC result set; null before execute, after close, and
	 * after a failed execute or next, because both of those call close.
	 */
	public ResultSet resultSet = null;

	public DbQuery(Database connection)
	{
		this.connection = connection;
	}

	// params can be null
	public boolean execute(String sql, Object... params)
	{
		try
		{
			// With params, createStatement must return a PreparedStatement that already holds the
			// SQL and the bound values, since the cast below runs it without the SQL text.
			statement = connection.createStatement(sql, params);

			if (params != null)
			{
				resultSet = ((PreparedStatement) statement).executeQuery();
				
				return true;
			}

			// No params: a plain Statement gets the SQL text here.
			resultSet = statement.executeQuery(sql);
			
			return true;
		}
		catch (SQLTimeoutException e)
		{
			// A timeout closes the whole Database connection as well as this query; other errors
			// close only this query.
			close();
			connection.close();
		}
		catch (Exception e)
		{
			connection.printError(e);
			close();
		}
		
		return false;
	}

	public boolean execute(String sql)
	{
		// The null is passed as the params array itself, so execute takes the plain Statement
		// path.
		return execute(sql, null);
	}

	@Override
	public void close()
	{
		// Each field is set to null after closing, so a second close, or a close after a failed
		// execute, does nothing more; close errors are ignored.
		if (resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch (Exception e)
			{
			}
			
			resultSet = null;
		}
		
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (Exception e)
			{
			}
			
			statement = null;
		}
	}
	
	/**
	 * Loops over a response when the response is a list.
	 */
	public boolean next()
	{
		try
		{
			// If execute failed, resultSet is null; the exception here makes next return false,
			// which ends a while (next()) loop.
			return resultSet.next();
		}
		catch (Exception e)
		{
			close();
		}
		
		return false;
	}

	/**
	 * This will export a string from a database's column.
	 */
	public String getString(String column)
	{
		String value = "";

		try
		{
			value = resultSet.getString(column);
			
			// SQL NULL and read failures both come back as an empty string.
			if (value == null)
				value = "";
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}
	
	public String getString(int a_column)
	{
		String value = "";

		try
		{
			value = resultSet.getString(a_column);
			
			if (value == null)
				value = "";
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public int getInt(String column)
	{
		int value = 0;

		try
		{
			// JDBC returns 0 for SQL NULL, so NULL, a failed read and a stored 0 all look the same
			// to the caller.
			value = resultSet.getInt(column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public int getInt(int a_column)
	{
		int value = 0;

		try
		{
			value = resultSet.getInt(a_column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public long getLong(String column)
	{
		long value = 0;

		try
		{
			value = resultSet.getLong(column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}
	
	public long getLong(int a_column)
	{
		long value = 0;

		try
		{
			value = resultSet.getLong(a_column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public float getFloat(String column)
	{
		float value = 0;

		try
		{
			value = resultSet.getFloat(column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public float getFloat(int a_column)
	{
		float value = 0;

		try
		{
			value = resultSet.getFloat(a_column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public double getDouble(String column)
	{
		double value = 0;

		try
		{
			value = resultSet.getDouble(column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}
	
	public double getDouble(int a_column)
	{
		double value = 0;

		try
		{
			value = resultSet.getDouble(a_column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public boolean getBoolean(String column)
	{
		boolean value = false;

		try
		{
			value = resultSet.getBoolean(column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public boolean getBoolean(int a_column)
	{
		boolean value = false;

		try
		{
			value = resultSet.getBoolean(a_column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public Object getObject(String column)
	{
		Object value = null;

		try
		{
			value = resultSet.getObject(column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	public Object getObject(int a_column)
	{
		Object value = null;

		try
		{
			value = resultSet.getObject(a_column);
		}
		catch (Exception e)
		{
			connection.printError(e);
		}

		return value;
	}

	/**
	 * Reads a flag column ('TRUE'/'FALSE', written with StringUtil.boolToStr/toFlag/toDbValue).
	 */
	public boolean getFlag(String a_column)
	{
		return StringUtil.toBoolean(getString(a_column));
	}

	public boolean columnIsEmpty(String a_column)
	{
		return StringUtil.isEmpty(getString(a_column));
	}
	
	public boolean columnIsNonZero(String a_column)
	{
		// getInt yields 0 for SQL NULL and for a failed read, so both count as zero here.
		return StringUtil.isNonZero(getInt(a_column));
	}
}
