/*
 * Creates change-data-capture subscriptions by drawing a handle from SYS.CDC_SUBSCRIBE_SEQ$ and
 * recording it in SYS.CDC_SUBSCRIBERS$. The constructor only checks the change set name and
 * description and leaves the handle at BADHANDLE. createSubscriptionHandle then validates the
 * change set, takes a CDCLock, allocates the handle, inserts the subscriber row and commits, all
 * on one connection taken from the default SQLJ context. Each database step rolls back that shared
 * transaction and closes what it opened before rethrowing a SQLException, and getHandle refuses to
 * return the handle until it has been allocated.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

class SubscriptionHandle
{
  /*-----------------------------------------------------------------
   |                   Constants and Member Variables                |
   -----------------------------------------------------------------*/
  private static final int BADHANDLE = -1;
  /**
   * Upper bound, inclusive, on description length: a 30-character description is accepted and a
   * 31-character one raises CDCException 31457.
   */
  private static final int MAXDESCLEN = 30;

  /**
   * Captured once per object from the default SQLJ context, so every query, rollback and commit in
   * this class runs in that context's transaction.
   */
  private Connection  conn = 
    DefaultContext.getDefaultContext().getConnection();
  private String      change_set;
  private String      description;
  private NUMBER      handle;


  /*-----------------------------------------------------------------
   |                              Methods                            |
   -----------------------------------------------------------------*/
  /*----------------------------------------------------------------- 
   | Default constructor method.
   -----------------------------------------------------------------*/
  protected SubscriptionHandle()
  {}


  /*----------------------------------------------------------------- 
   | Constructor method. The handle is set to the constant BADHANDLE  |
   | since it is not possible to allocate a new subscription handle   |
   | without interaction with the database. 
   |
   | :change_set    One of the change source change set names.
   |
   | :description   Textual description for the subscription.
   |
   -----------------------------------------------------------------*/
  protected SubscriptionHandle(String  newChangeSet, String  newDescription)
    throws SQLException
  {
    if (newChangeSet != null)
    {
      // Upper-cased here so the SET_NAME lookup in validateChangeSet and the inserted SET_NAME
      // both use the upper-cased form of whatever case the caller passed.
      change_set = newChangeSet.toUpperCase();

      /*-----------------------------------------------------------------
       | Verify the length of the description text
       -----------------------------------------------------------------*/
      if (newDescription.length() <= MAXDESCLEN)
      {
        description = newDescription;
        // Marks the object as unallocated; getHandle keeps rejecting it until allocateHandle
        // replaces this with a sequence value.
        handle = new NUMBER(BADHANDLE);
      }
      else
        throw new CDCException(31457);  
    }
    else
      throw new CDCException(31449);
  }


  /*-----------------------------------------------------------------
   | This method allocates a new subscription handle.
   -----------------------------------------------------------------*/
   private void allocateHandle()
     throws SQLException
   {
     OracleResultSet      orset = null;
     // Created before the try block, so it is never null when either close path runs, unlike
     // orset.
     Statement            stmt = conn.createStatement();

     try
     {
       String sqltext = "SELECT SYS.CDC_SUBSCRIBE_SEQ$.NEXTVAL FROM DUAL";

       orset = (OracleResultSet) stmt.executeQuery(sqltext);

       // Takes the first column of the single row from DUAL as the new handle.
       if (orset.next())
       {
         handle = orset.getNUMBER(1);
       }
       else
         throw new CDCException(31458);     // A handle could not be allocated

       // Cleanup runs inside the try rather than in a finally, so the catch block repeats it for
       // the failure path.
       tryOrsetClose(orset);
       tryStmtClose(stmt);
     } 

     /*-----------------------------------------------------------------
      | If a failure occurred then release any acquired resources.
      -----------------------------------------------------------------*/ 
     catch (SQLException e)
     {
       // Rolls back before closing so that a failed allocation ends the whole transaction on the
       // shared connection before the original exception is rethrown.
       tryRollback();
       tryOrsetClose(orset);
       tryStmtClose(stmt);
       throw e;
     }
   }


  /*-----------------------------------------------------------------
   | This method inserts a new row into CDC_SUBSCRIBERS$ using the
   | previously obtained handle, the specified change source change
   | set, the current database username and system date.
   -----------------------------------------------------------------*/
   private void createSubscription()
     throws SQLException
   {
     OraclePreparedStatement pstmt = null;

     try
     {
       // USER and SYSDATE are filled in by the database; the status, EARLIEST_SCN 1, LATEST_SCN 0
       // and a null LAST_PURGED are fixed literals, and only handle, set name and description are
       // bound.
       String sqltext = 
         "INSERT INTO SYS.CDC_SUBSCRIBERS$ (" +
         "HANDLE, SET_NAME, USERNAME, CREATED, STATUS, EARLIEST_SCN, " +
         "LATEST_SCN, DESCRIPTION, LAST_PURGED) VALUES ( ?, ?, USER, " +
         "SYSDATE, 'N', 1, 0, ?, NULL)";
  
       pstmt = (OraclePreparedStatement) conn.prepareStatement(sqltext);

       // Must follow allocateHandle; if it did not, the value bound here would be BADHANDLE, -1.
       pstmt.setInt(1, handle.intValue());
       pstmt.setString(2, change_set);
       pstmt.setString(3, description);

       pstmt.executeUpdate();

       // Success-path close; nothing is committed here, so the insert stays pending until
       // createSubscriptionHandle commits.
       CDCConnection.tryPstmtClose(pstmt);
     }

     /*-----------------------------------------------------------------
      | If a failure occurred then release any acquired resources.
      -----------------------------------------------------------------*/ 
     catch (SQLException e)
     {
       tryRollback();
       CDCConnection.tryPstmtClose(pstmt);
       throw e;
     } 
   }


  /*-----------------------------------------------------------------
   | This method allocates a new subscription handle from the handle
   | sequence. It also inserts a row into the CDC_SUBSCRIBERS$ 
   | internal table.
   -----------------------------------------------------------------*/
  protected void createSubscriptionHandle()
    throws SQLException
  {
    /*-----------------------------------------------------------------
     | Ensure that the specified change source change set name is 
     | known to the database. Throw and exception otherwise.
     -----------------------------------------------------------------*/
    validateChangeSet();

    /*-----------------------------------------------------------------
     | Prevent concurrent operations from obtaining concurrent handles.
     -----------------------------------------------------------------*/
    CDCLock cdclock = new CDCLock("SYS.CDC_SUBSCRIBE_SEQ$");
    // Taken before the handle is drawn so the sequence read and the subscriber insert happen while
    // this lock is held; the commit at the end of this method is what releases it.
    cdclock.lock(300,true);

    /*-----------------------------------------------------------------
     | Allocate a new handle and create the subscription.
     -----------------------------------------------------------------*/
    allocateHandle();
    // Order matters: createSubscription reads the handle that allocateHandle has just stored in
    // the field.
    createSubscription();

    /*-----------------------------------------------------------------
     | Commit the transaction to release the lock on the handler
     | sequence table and the insertion into CDC_SUBSCRIBERS$.
     -----------------------------------------------------------------*/
    conn.commit();
  }


  /*-----------------------------------------------------------------
   | This method returns a non-badhandle subscription handle value.
   -----------------------------------------------------------------*/
  protected NUMBER getHandle()
    throws SQLException
  {
    // A freshly constructed object still holds -1 here, so this throws CDCException 31425 unless
    // createSubscriptionHandle has completed its allocation.
    if (handle.intValue() != BADHANDLE)
      return handle;
    else
      throw new CDCException(31425);
  }


  /*-----------------------------------------------------------------
   | This method closes the result set, reporting any failure.
   -----------------------------------------------------------------*/
   private void tryOrsetClose(OracleResultSet orset)
   {
     // Callers pass null when the query failed before the result set was assigned, so a null is
     // simply skipped.
     if (orset == null)
       return;

     try
     {
       orset.close();
     }
     catch (SQLException e)
     {
       System.out.println("Resultset close failed: "+e.getErrorCode()+" "+
         e.getMessage());
     }
   }


  /*-----------------------------------------------------------------
   | This method rolls back the transaction, reporting any failure.
   -----------------------------------------------------------------*/
   private void tryRollback()
   {
     try
     {
       // A rollback failure is only printed, so the caller's original SQLException is what
       // propagates.
       conn.rollback();
     }
     catch (SQLException e)
     {
       System.out.println("Rollback failed: "+e.getErrorCode()+" "+
         e.getMessage());
     }
   }


  /*-----------------------------------------------------------------
   | This method closes the statement, reporting any failure.
   -----------------------------------------------------------------*/
   private void tryStmtClose(Statement stmt)
   {
     try
     {
       // Close failures are reported but swallowed, so cleanup never replaces the exception that
       // triggered it.
       stmt.close();
     }
     catch (SQLException e)
     {
       System.out.println("Statement close failed: "+e.getErrorCode()+" "+
         e.getMessage());
     }
   }


  /*-----------------------------------------------------------------
   | This method checks whether the database change source change
   | set is valid. If necessary and exception is thrown.
   -----------------------------------------------------------------*/
   private void validateChangeSet()
     throws SQLException
   {
     OracleResultSet orset = null;
     int             row_count = 0;
     OraclePreparedStatement pstmt = null;

     Statement      stmt = conn.createStatement();

     try
     {
       // COUNT(*) always returns one row; row_count starts at 0 so a missing row is also treated
       // as an unknown change set.
       String sqltext =
         "SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ WHERE "+
         "SET_NAME = ?";

       pstmt = (OraclePreparedStatement) conn.prepareStatement(sqltext);

       pstmt.setString(1, change_set);

       orset = (OracleResultSet) pstmt.executeQuery();

       if (orset.next())
         row_count = orset.getInt(1);

       /*-----------------------------------------------------------------
        | Determine if the change source change set name is invalid and
        | if so then throw an exception with the change source change 
        | set name as part of the message text.
        -----------------------------------------------------------------*/
       if (row_count == 0)
         throw new CDCException(31415,change_set);

       tryOrsetClose(orset);
       CDCConnection.tryPstmtClose(pstmt);
       tryStmtClose(stmt);
     } 

     /*-----------------------------------------------------------------
      | If a failure occurred then release any acquired resources.
      -----------------------------------------------------------------*/ 
     catch (SQLException e)
     {
       tryRollback();
       tryOrsetClose(orset);
       CDCConnection.tryPstmtClose(pstmt);
       tryStmtClose(stmt);
       throw e;
     } 
   }
}
