/*
 * A named exclusive lock taken through DBMS_LOCK.REQUEST on the connection of the default SQLJ
 * context, the one SubscriptionHandle works on. Taken with release on commit, it is held until
 * that connection commits or rolls back. A request that is neither granted nor already held by
 * this session raises CDCException 31458.
 */
package oracle.CDC;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import sqlj.runtime.ref.DefaultContext;

class CDCLock
{
  /*-----------------------------------------------------------------
   |                   Constants and Member Variables                |
   -----------------------------------------------------------------*/
  private static final int X_MODE = 6;            // Exclusive mode
  private static final int GRANTED = 0;
  private static final int ALREADY_OWNED = 4;

  private String      lock_name;


  /*----------------------------------------------------------------- 
   | Constructor method.
   |
   | :lockName      Name of the lock, shared by all its users.
   -----------------------------------------------------------------*/
  protected CDCLock(String lockName)
  {
    lock_name = lockName;
  }


  /*-----------------------------------------------------------------
   | This method waits at most timeout seconds for the lock.
   -----------------------------------------------------------------*/
  protected void lock(int timeout, boolean releaseOnCommit)
    throws SQLException
  {
    Connection        conn =
      DefaultContext.getDefaultContext().getConnection();
    CallableStatement cstmt =
      conn.prepareCall("{? = call DBMS_LOCK.REQUEST(?, ?, ?, ?)}");

    try
    {
      cstmt.registerOutParameter(1, Types.INTEGER);
      cstmt.setString(2, lock_name);
      cstmt.setInt(3, X_MODE);
      cstmt.setInt(4, timeout);
      cstmt.setBoolean(5, releaseOnCommit);
      cstmt.execute();

      int status = cstmt.getInt(1);

      if (status != GRANTED && status != ALREADY_OWNED)
        throw new CDCException(31458);
    }
    finally
    {
      cstmt.close();
    }
  }
}
