/*
 * Stand-in for the driver's server-side default connection, on an H2 database in memory in its
 * compatibility mode for this dialect, kept for the life of the JVM. The first connection runs
 * schema.sql, beside this class, which makes the SYS tables, the sequence and the stored calls.
 * Each connection is wrapped so that its statements and result sets are of the driver types, and
 * so that an anonymous block whose handler only re-raises is run as a plain CALL.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import oracle.sql.NUMBER;

public class OracleDriver
{
  private static final String URL = "jdbc:h2:mem:server;MODE=Oracle;DB_CLOSE_DELAY=-1";

  /** BEGIN <call>; EXCEPTION WHEN OTHERS THEN <re-raise>; END; */
  private static final Pattern BLOCK = Pattern.compile(
    "\\s*BEGIN\\s+(.*?);\\s*EXCEPTION\\s+WHEN\\s+OTHERS\\s+THEN\\s+[^;]*;\\s*END;\\s*",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static boolean created = false;

  /*-----------------------------------------------------------------
   | Opens a new connection to the database, creating its schema on
   | the first call.
   -----------------------------------------------------------------*/
  public static synchronized Connection defaultConnection()
    throws SQLException
  {
    Connection conn = DriverManager.getConnection(URL, "SA", "");

    if (!created)
    {
      Statement stmt = conn.createStatement();
      stmt.execute("RUNSCRIPT FROM 'classpath:/oracle/jdbc/driver/schema.sql'");
      stmt.close();
      created = true;
    }
    return (Connection) wrap(conn, Connection.class);
  }

  private static Object wrap(final Object target, Class<?> type)
  {
    InvocationHandler handler = (proxy, method, args) ->
    {
      String name = method.getName();

      if (name.equals("getNUMBER"))
        return new NUMBER(((ResultSet) target).getInt((Integer) args[0]));
      if (name.equals("prepareCall"))
        args[0] = BLOCK.matcher((String) args[0]).replaceFirst("CALL $1");

      Object result;
      try
      {
        result = method.invoke(target, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }

      if (name.equals("createStatement"))
        return wrap(result, Statement.class);
      if (name.equals("prepareStatement"))
        return wrap(result, OraclePreparedStatement.class);
      if (name.equals("executeQuery"))
        return wrap(result, OracleResultSet.class);
      return result;
    };
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
                                  new Class<?>[] { type }, handler);
  }
}
