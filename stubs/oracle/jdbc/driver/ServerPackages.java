/*
 * Stand-in for the two stored packages that the code calls in the database, bound as H2 aliases
 * by schema.sql: DBMS_LOCK.REQUEST takes a named lock as a row lock in SYS.LOCKS$, and
 * WK_ADM.USE_INSTANCE accepts an instance named in SYS.WK_INSTANCES$. H2 hands each call the
 * caller's own connection. A transaction whose own request timed out should end before it holds
 * a lock that another waits for: H2 then spins instead of waiting.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ServerPackages
{
  private static final int LOCK_TIMEOUT = 50200;

  /*-----------------------------------------------------------------
   | Locks the row of the name until the caller commits or rolls
   | back, waiting at most the timeout in seconds. Only the exclusive
   | mode, released on commit, is kept. Returns 0 when granted and 1
   | when the wait timed out.
   -----------------------------------------------------------------*/
  public static int request(Connection conn, String name, int mode, int timeout,
                            boolean releaseOnCommit)
    throws SQLException
  {
    PreparedStatement pstmt = conn.prepareStatement("SET LOCK_TIMEOUT ?");
    pstmt.setInt(1, timeout * 1000);
    pstmt.execute();
    pstmt.close();

    pstmt = conn.prepareStatement("MERGE INTO SYS.LOCKS$ KEY (NAME) VALUES (?)");
    try
    {
      pstmt.setString(1, name);
      pstmt.executeUpdate();
      return 0;
    }
    catch (SQLException e)
    {
      if (e.getErrorCode() == LOCK_TIMEOUT)
        return 1;
      throw e;
    }
    finally
    {
      pstmt.close();
    }
  }

  /*-----------------------------------------------------------------
   | Accepts a known instance; otherwise raises the error stack that
   | the re-raising handler of the caller's block would give.
   -----------------------------------------------------------------*/
  public static void useInstance(Connection conn, String name)
    throws SQLException
  {
    PreparedStatement pstmt =
      conn.prepareStatement("SELECT NAME FROM SYS.WK_INSTANCES$ WHERE NAME = ?");
    try
    {
      pstmt.setString(1, name);
      ResultSet rset = pstmt.executeQuery();

      if (!rset.next())
        throw new SQLException("ORA-20000: WKA-10002: instance " + name +
                               " does not exist\nORA-06512: at line 1", "72000", 20000);
    }
    finally
    {
      pstmt.close();
    }
  }
}
