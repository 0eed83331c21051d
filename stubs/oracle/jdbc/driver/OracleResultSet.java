/*
 * Stand-in for the driver's result set type: a JDBC ResultSet that also reads a column as a
 * NUMBER. Every query on the connection of OracleDriver.defaultConnection hands one back.
 */
package oracle.jdbc.driver;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OracleResultSet extends ResultSet
{
  NUMBER getNUMBER(int columnIndex) throws SQLException;
}
