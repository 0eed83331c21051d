/*
 * Tests of AdminObject and AdminUtil as a page calls them: request parameters, the instance set
 * through the example page's admin object on the session's connection with its back-end errors,
 * and the JSP source directory.
 */
package oracle.context.isearch.admin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.context.isearch.admin.config.AdminConstants;
import oracle.context.isearch.admin.exception.AdminException;
import oracle.context.isearch.admin.exception.DBSetException;
import oracle.context.isearch.admin.exception.InvalidInputException;
import oracle.jdbc.driver.OracleDriver;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Exercises the parameter checks of AdminObject and the write path of the example page's
 * InstanceObject on a real database connection. request builds a request whose session holds an
 * AdminConstants under "adminConstants", as the sign-in step would. pendingInsert leaves an
 * uncommitted row on the object's own connection, and a second connection then counts rows to show
 * whether writeToDatabase committed, rolled back or did neither. The failing write also checks how
 * the back-end error stack raised by WK_ADM.USE_INSTANCE is parsed and read back through
 * hasErrorCode and getBackEndErrorString.
 */
public class AdminObjectTest {

    private static MockHttpServletRequest request(String name, String... values) {
        MockHttpServletRequest req = new MockHttpServletRequest();
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("adminConstants", new AdminConstants());
        req.setSession(session);
        req.addParameter(name, values);
        return req;
    }

    /**
     * A refused value must raise InvalidInputException whose message starts with the HTML-encoded
     * value.
     */
    private static void assertRefused(String name, String value) {
        try {
            AdminObject.requestGetParameter(request(name, value), name);
            fail("accepted " + value);
        } catch (AdminException e) {
            assertTrue(e instanceof InvalidInputException);
            assertTrue(e.getMessage(), e.getMessage().startsWith("The value "
                    + AdminUtil.htmlEncode(value) + " holds"));
        }
    }

    @Test
    public void requestGetParameterDecodesAndChecks() throws Exception {
        // Reads "café" back as it arrives from a container: its UTF-8 bytes are taken as
        // ISO-8859-1, and requestGetParameter must decode them to the original string.
        String sent = new String("caf\u00e9".getBytes(StandardCharsets.UTF_8),
                StandardCharsets.ISO_8859_1);
        assertEquals("caf\u00e9",
                AdminObject.requestGetParameter(request("p_instance", sent), "p_instance"));
        assertRefused("p_instance", "a<b");
        assertRefused("p_instance", "a>b");
        assertRefused("p_instance", "a\"b");
        // The apostrophe is tried under p_successURL, which also shows that a URL parameter still
        // refuses it.
        assertRefused("p_successURL", "it's");
        assertRefused("p_instance", "a&b");
        // The same p_successURL accepts ampersands, which p_instance refuses.
        assertEquals("/a?b=1&c=2", AdminObject.requestGetParameter(
                request("p_successURL", "/a?b=1&c=2"), "p_successURL"));
        // p_action is returned unchecked, even with angle brackets.
        assertEquals("<b>", AdminObject.requestGetParameter(
                request("p_action", "<b>"), "p_action"));
    }

    @Test
    public void requestGetParameterValuesAllowsApostropheInNames() throws Exception {
        // p_name accepts an apostrophe where p_value refuses one, and the refusal names the
        // offending value.
        assertArrayEquals(new String[] { "it's", "b" }, AdminObject
                .requestGetParameterValues(request("p_name", "it's", "b"), "p_name"));
        try {
            AdminObject.requestGetParameterValues(request("p_value", "b", "it's"),
                    "p_value");
            fail("accepted an apostrophe");
        } catch (InvalidInputException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("it's"));
        }
    }

    /**
     * Counts on the given connection; called with the separate connection, the count includes only
     * rows that connection can see, so an uncommitted insert does not show.
     */
    private static int instances(Connection con, String name) throws SQLException {
        PreparedStatement pstmt = con
                .prepareStatement("SELECT COUNT(*) FROM SYS.WK_INSTANCES$ WHERE NAME = ?");
        pstmt.setString(1, name);
        ResultSet rset = pstmt.executeQuery();
        rset.next();
        return rset.getInt(1);
    }

    /** Binds a new object to a session whose connection holds an uncommitted instance row. */
    private static AdminExampleServlet.InstanceObject pendingInsert(String pending) throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("connection", OracleDriver.defaultConnection());
        AdminExampleServlet.InstanceObject object = new AdminExampleServlet.InstanceObject();
        object.setSession(session);
        // Reading from the database binds m_connection to the session's connection, which the
        // insert below then uses.
        object.readFromDatabase();
        PreparedStatement pstmt = object.m_connection
                .prepareStatement("INSERT INTO SYS.WK_INSTANCES$ VALUES (?)");
        pstmt.setString(1, pending);
        pstmt.executeUpdate();
        return object;
    }

    @Test
    public void setInstanceCommitsOrRollsBack() throws Exception {
        Connection other = OracleDriver.defaultConnection();

        AdminExampleServlet.InstanceObject object = pendingInsert("COMMITTED");
        object.m_instance = "MAIN";
        object.writeToDatabase();
        // Writing a known instance commits the whole transaction, so the earlier pending insert
        // becomes visible to the other connection.
        assertEquals(1, instances(other, "COMMITTED"));
        assertTrue(object.toString().contains("field=m_instance, value=MAIN"));

        object = pendingInsert("ROLLED_BACK");
        object.m_instance = "NOPE";
        try {
            object.writeToDatabase();
            fail("no error");
        } catch (DBSetException e) {
            // The failed write rolled back, so the insert is gone even on the object's own
            // connection.
            assertEquals(0, instances(object.m_connection, "ROLLED_BACK"));
            // The code match ignores case: "wka-10002" matches the stored WKA-10002.
            assertTrue(AdminObject.hasErrorCode(e, "wka-10002"));
            assertFalse(AdminObject.hasErrorCode(e, "WKA-10003"));
            assertEquals("instance NOPE does not exist",
                    AdminObject.getBackEndErrorString(e, "WKA-10002"));
            assertEquals("WKA-10002 : instance NOPE does not exist",
                    AdminObject.getBackEndErrorString(e));
        }

        object = pendingInsert("NOT_WRITTEN");
        object.m_commit_policy = 1;
        object.m_instance = "MAIN";
        // With m_commit_policy set to 1 the write succeeds without committing, so the pending row
        // stays invisible to the other connection.
        object.writeToDatabase();
        assertEquals(0, instances(other, "NOT_WRITTEN"));
        // Rolls back the pending row so it does not remain in the shared in-memory database.
        object.m_connection.rollback();
        other.close();
    }

    @Test
    public void jspSourceDirIsTheShippedSetting() {
        assertEquals("/opt/admin/jsp", AdminUtil.getJspSourceDir());
    }
}
