/*
 * Stand-in for the SQLJ runtime's connection context: it holds one JDBC connection.
 */
package sqlj.runtime.ref;

import java.sql.Connection;

public class ConnectionContextImpl
{
  private Connection connection;

  protected ConnectionContextImpl(Connection newConnection)
  {
    connection = newConnection;
  }

  public Connection getConnection()
  {
    return connection;
  }
}
