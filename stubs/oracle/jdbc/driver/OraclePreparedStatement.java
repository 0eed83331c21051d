/*
 * Stand-in for the driver's prepared statement type: a plain JDBC PreparedStatement, handed out by
 * the connection of OracleDriver.defaultConnection.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement
{
}
