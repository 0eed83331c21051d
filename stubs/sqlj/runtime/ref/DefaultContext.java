/*
 * Stand-in for the SQLJ runtime's default context. Inside the database server the default context
 * is the calling session's connection; here it is one connection to the stand-in database, opened
 * by OracleDriver.defaultConnection on first use and shared for the life of the JVM.
 */
package sqlj.runtime.ref;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class DefaultContext extends ConnectionContextImpl
{
  private static DefaultContext defaultContext;

  private DefaultContext(Connection newConnection)
  {
    super(newConnection);
  }

  public static synchronized DefaultContext getDefaultContext()
  {
    if (defaultContext == null)
    {
      try
      {
        defaultContext = new DefaultContext(OracleDriver.defaultConnection());
      }
      catch (SQLException e)
      {
        throw new IllegalStateException("No default connection: " + e.getMessage(), e);
      }
    }
    return defaultContext;
  }
}
