/*
 * Connection helpers shared by the change-data-capture classes: tryPstmtClose closes a prepared
 * statement, skipping a null one, and reports a failed close without throwing, as
 * SubscriptionHandle's own close helpers do.
 */
package oracle.CDC;

import java.sql.SQLException;

import oracle.jdbc.driver.OraclePreparedStatement;

class CDCConnection
{
  /*-----------------------------------------------------------------
   | This method closes the prepared statement, reporting any failure.
   -----------------------------------------------------------------*/
  protected static void tryPstmtClose(OraclePreparedStatement pstmt)
  {
    if (pstmt == null)
      return;

    try
    {
      pstmt.close();
    }
    catch (SQLException e)
    {
      System.out.println("Prepared statement close failed: "+e.getErrorCode()+" "+
        e.getMessage());
    }
  }
}
