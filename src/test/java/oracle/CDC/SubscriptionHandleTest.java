/*
 * Tests of creating subscriptions through SubscriptionHandle and CDCLock, on the stand-in
 * database, as SubscriptionExample joins them.
 */
package oracle.CDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.driver.OracleDriver;

import sqlj.runtime.ref.DefaultContext;

import org.junit.Test;

/**
 * Drives SubscriptionHandle and CDCLock against the in-memory database from
 * OracleDriver.defaultConnection and checks what they leave behind from a second connection, so a
 * result must be visible outside the subscription's own session. recordStatements swaps the
 * handle's private conn field for a recording proxy, and assertAllClosed then checks that every
 * statement opened on it was closed, on the failure path too. assertError runs a step and compares
 * only the SQLException error code. lockWaitsForItsHolder takes the lock on a separate connection
 * first, so CDCLock's request from the default context has to wait for it.
 */
public class SubscriptionHandleTest
{
  /**
   * Exactly 30 characters, the longest description accepted; one more character gives 31457.
   */
  private static final String DESC30 = "123456789012345678901234567890";

  @Test
  public void createsCommittedSubscriptionRow() throws Exception
  {
    SubscriptionHandle subscription = new SubscriptionHandle("orders_set", "nightly");
    List<Statement> opened = recordStatements(subscription);
    subscription.createSubscriptionHandle();
    assertAllClosed(opened);
    int handle = subscription.getHandle().intValue();

    Connection other = OracleDriver.defaultConnection();
    PreparedStatement pstmt = other.prepareStatement(
      "SELECT SET_NAME, USERNAME, STATUS, EARLIEST_SCN, LATEST_SCN, DESCRIPTION, USER " +
      "FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = ?");
    pstmt.setInt(1, handle);
    ResultSet rset = pstmt.executeQuery();

    assertTrue(rset.next());
    // The set name was passed in lower case and is stored upper-cased.
    assertEquals("ORDERS_SET", rset.getString(1));
    // USERNAME is compared with the session's USER from the same row, so no fixed user name is
    // assumed.
    assertEquals(rset.getString(7), rset.getString(2));
    assertEquals("N", rset.getString(3));
    assertEquals(1, rset.getInt(4));
    assertEquals(0, rset.getInt(5));
    assertEquals("nightly", rset.getString(6));
    other.close();
  }

  @Test
  public void rejectsBadArgumentsAndUnallocatedHandle() throws SQLException
  {
    assertError(31449, () -> new SubscriptionHandle(null, "d"));
    assertError(31457, () -> new SubscriptionHandle("ORDERS_SET", DESC30 + "1"));
    SubscriptionHandle subscription = new SubscriptionHandle("ORDERS_SET", DESC30);
    // The handle is asked for before createSubscriptionHandle has allocated one.
    assertError(31425, subscription::getHandle);
  }

  @Test
  public void unknownChangeSetLeavesNoRow() throws Exception
  {
    SubscriptionHandle subscription = new SubscriptionHandle("no_such_set", "d");
    List<Statement> opened = recordStatements(subscription);
    try
    {
      subscription.createSubscriptionHandle();
      fail("no error");
    }
    catch (SQLException e)
    {
      assertEquals(31415, e.getErrorCode());
      // The message names the set in upper case, as stored, not as passed.
      assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_SET"));
    }
    assertAllClosed(opened);
    Connection other = OracleDriver.defaultConnection();
    ResultSet rset = other.createStatement().executeQuery(
      "SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBERS$ WHERE SET_NAME = 'NO_SUCH_SET'");
    rset.next();
    assertEquals(0, rset.getInt(1));
    other.close();
  }

  @Test
  public void lockWaitsForItsHolder() throws SQLException
  {
    Connection holder = OracleDriver.defaultConnection();
    holder.setAutoCommit(false);
    // The same call CDCLock makes: mode 6 is exclusive, the timeout is 1 second, and the lock is
    // released on commit; a result of 0 means granted.
    CallableStatement cstmt = holder.prepareCall("{? = call DBMS_LOCK.REQUEST(?, ?, ?, ?)}");
    cstmt.registerOutParameter(1, Types.INTEGER);
    cstmt.setString(2, "SYS.CDC_SUBSCRIBE_SEQ$");
    cstmt.setInt(3, 6);
    cstmt.setInt(4, 1);
    cstmt.setBoolean(5, true);
    cstmt.execute();
    assertEquals(0, cstmt.getInt(1));

    // The default context is a different session, so its request times out after 1 second, gets a
    // status that is neither granted nor owned, and raises 31458.
    assertError(31458, () -> new CDCLock("SYS.CDC_SUBSCRIBE_SEQ$").lock(1, true));
    holder.commit();
    new CDCLock("SYS.CDC_SUBSCRIBE_SEQ$").lock(1, true);
    // Commits the default connection so the lock it now holds is released for later tests.
    DefaultContext.getDefaultContext().getConnection().commit();
    holder.close();
  }

  /** Routes the subscription's connection through a proxy that keeps each statement it opens. */
  private static List<Statement> recordStatements(SubscriptionHandle subscription) throws Exception
  {
    // Must run before createSubscriptionHandle, so that every statement is opened through the
    // proxy.
    Field field = SubscriptionHandle.class.getDeclaredField("conn");
    field.setAccessible(true);
    Connection conn = (Connection) field.get(subscription);
    List<Statement> opened = new ArrayList<>();
    field.set(subscription, Proxy.newProxyInstance(Connection.class.getClassLoader(),
      new Class<?>[] { Connection.class }, (proxy, method, args) ->
      {
        Object result = method.invoke(conn, args);
        if (result instanceof Statement)
          opened.add((Statement) result);
        return result;
      }));
    return opened;
  }

  private static void assertAllClosed(List<Statement> opened) throws SQLException
  {
    // Requires more than one statement, because an empty list would pass the loop without checking
    // anything.
    assertTrue(opened.size() > 1);
    for (Statement stmt : opened)
      assertTrue(stmt.toString(), stmt.isClosed());
  }

  /**
   * Lets lambdas and method references that throw SQLException be passed, which Runnable does not
   * allow.
   */
  private interface Step
  {
    void run() throws SQLException;
  }

  private static void assertError(int number, Step step)
  {
    try
    {
      step.run();
      fail("no error " + number);
    }
    catch (SQLException e)
    {
      assertEquals(number, e.getErrorCode());
    }
  }
}
