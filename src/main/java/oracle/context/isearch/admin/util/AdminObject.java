/*
 * Base class for admin objects bound to an HTTP session, with static helpers for database errors
 * and request parameters. readFromDatabase and writeToDatabase first take the JDBC connection
 * stored in the session and turn off auto-commit, then call the readDBValues and writeDBValues
 * hooks, which are empty here. setInstance runs a PL/SQL block through a cached callable statement
 * and commits. Any SQLException is passed to handleBackEndException, which rolls back and rethrows
 * it as a DBSetException. Other helpers search an AdminException's back-end error pairs by code,
 * and fetch request parameters after rejecting markup characters and re-decoding their bytes as
 * UTF-8.
 */
package oracle.context.isearch.admin.util;

import com.objectspace.jgl.Pair;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.context.isearch.admin.config.AdminConstants;
import oracle.context.isearch.admin.exception.AdminException;
import oracle.context.isearch.admin.exception.DBSetException;
import oracle.context.isearch.admin.exception.InvalidInputException;

/**
 * Subclasses fill in readDBValues and writeDBValues; setSession must be called before any database
 * method so initConnection can find the connection.
 */
public class AdminObject implements AdminObjectInterface {

    // Values are written to the database only when the policy is 0.

    protected int m_commit_policy = 0;

    // Session instance

    protected HttpSession m_session = null;

    // Request

    protected HttpServletRequest m_request = null;

    // Connection

    protected Connection m_connection = null;

    public void readFromDatabase() throws Exception {

        // The connection is looked up again on every call, so it always follows the connection
        // currently held in the session.
        initConnection();

        readDBValues();
    }

    public void writeToDatabase() throws Exception {

        initConnection();

        // Any non-zero policy skips the write, but the connection is still initialized and
        // auto-commit is still turned off.
        if (m_commit_policy == 0) {

            writeDBValues();

        }
    }

    protected void readDBValues() throws Exception {
    }

    protected void writeDBValues() throws Exception {
    }

    // Setter for the session attribute

    public void setSession(HttpSession s) {

        // initConnection reads the "connection" attribute from this session.
        m_session = s;

    }

    // Getter for the session attribute

    public HttpSession getSession() {

        return m_session;

    }

    protected void initSqljContext() throws Exception {

    }

    /**
     * If the session is null, m_connection keeps whatever value it had before, which is null on a
     * new object.
     */
    protected void initConnection() {

        // Take the connection stored in the session
        if (m_session != null)
            m_connection = (Connection) this.m_session.getValue("connection");
        else if (AdminConstants.DEBUG)
            System.err.println("Session is null");

        // Disable auto-commit on our connection
        try {
            // With auto-commit off, work stays uncommitted until setInstance commits it or
            // handleBackEndException rolls it back.
            m_connection.setAutoCommit(false);
        } catch (SQLException e) {
            if (AdminConstants.DEBUG) {
                System.err.println("initConnection() Exception");
                System.err.println("m_session " + m_session);
                System.err.println("m_connection " + m_connection);
            }
            e.printStackTrace();
        }
    }

    /**
     * Any database error inside the block is re-raised through WK_ERR.RAISE, so it reaches JDBC as
     * a SQLException.
     */
    protected final static String _use_instance_stmt = "BEGIN WK_ADM.USE_INSTANCE(?); "
            + "EXCEPTION WHEN OTHERS THEN WK_ERR.RAISE; END;";

    /**
     * Prepared on first use and then reused, so it stays bound to the connection that was current
     * at that first call.
     */
    CallableStatement m_updateStatement = null;

    /**
     * Synchronized because all callers on this object share the one cached statement.
     */
    protected synchronized void setInstance(String instance)
            throws Exception {

        if (AdminConstants.DEBUG)
            System.err.println("setInstance " + instance);

        try {

            if (m_updateStatement == null) {
                m_updateStatement = this.m_connection
                        .prepareCall(_use_instance_stmt);
            }

            m_updateStatement.setString(1, instance);
            m_updateStatement.executeQuery();

            // Commits straight away, which also commits any other pending work on this connection.
            m_connection.commit();

        } catch (SQLException e) {
            if (AdminConstants.DEBUG)
                System.err.println("setInstance Exception " + e);
            // handleBackEndException always throws, so a database failure here ends as a
            // DBSetException after a rollback.
            handleBackEndException(e, m_connection, 10002);
        }

    }

    // Utility methods

    /**
     * Util method to help inspecting AdminObject state.
     * 
     * @return String Dump of the object state.
     */
    public String toString() {

        StringBuffer result = new StringBuffer();
        result.append(this.getClass().getName() + "\n");
        Field fields[];

        try {
            // Lists only fields declared by the runtime class itself, not inherited ones such as
            // m_session.
            fields = this.getClass().getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                try {
                    // Fields this code may not read raise an exception that is ignored, so they
                    // are simply left out of the dump.
                    result.append("\tfield=" + fields[i].getName() + ", value="
                            + fields[i].get(this) + "\n");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    // Handles exception thrown by database
    // Transforms and raises a AdminException
    public static void handleBackEndException(SQLException e,
            Connection con_Arg, int client_error) throws AdminException {
        AdminException fe;

        // Rollback all write operations
        try {
            // Discards every uncommitted write on the connection; a rollback failure is ignored so
            // the DBSetException below is still thrown.
            con_Arg.rollback();
        } catch (SQLException ignore) {
        }

        // The SQLException's message is copied onto the new exception but the SQLException object
        // itself is not chained.
        fe = new DBSetException();

        // Add the backend error stack to our exception
        fe.setBackEndErrorStack(e.getMessage());

        // Raise the exception for clean up and log
        throw fe;
    }

    /**
     * Each back-end error is a Pair whose first element is the code and whose second is the text;
     * codes are compared ignoring case, and any exception that is not an AdminException gives
     * false.
     */
    public static synchronized boolean hasErrorCode(Exception e,
            String errorCode) {

        String l_err_code = null;
        Pair l_err_pair = null;

        if (e instanceof AdminException) {

            AdminException err = (AdminException) e;
            Enumeration l_errors = err.getBackEndErrors();

            while (l_errors.hasMoreElements()) {
                l_err_pair = (Pair) l_errors.nextElement();
                l_err_code = (String) l_err_pair.first;
                if (l_err_code.equalsIgnoreCase(errorCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins the texts of every error matching the code with "<br>", for example two matches "a"
     * and "b" give "a<br>b"; returns null when nothing matches or e is not an AdminException.
     */
    public static synchronized String getBackEndErrorString(Exception e,
            String errorCode) {
        String l_ret_val = null;

        String l_err_code = null;
        String l_err_string = null;
        Pair l_err_pair = null;

        if (e instanceof AdminException) {

            AdminException err = (AdminException) e;
            Enumeration l_errors = err.getBackEndErrors();

            while (l_errors.hasMoreElements()) {
                l_err_pair = (Pair) l_errors.nextElement();
                l_err_code = (String) l_err_pair.first;
                l_err_string = (String) l_err_pair.second;
                if (l_err_code.equalsIgnoreCase(errorCode)) {
                    if (l_ret_val != null) {
                        l_ret_val = l_ret_val + "<br>" + l_err_string;
                    } else {
                        l_ret_val = l_err_string;
                    }
                }
            }
        }

        return l_ret_val;

    }

    /**
     * Builds one "code : text" entry per error and joins them with "<br>"; null codes and the
     * codes ORA-20000 and ORA-06512 are left out.
     */
    public static synchronized String getBackEndErrorString(Exception e) {
        String l_error = null;

        String l_err_code = null;
        String l_err_string = null;
        String first_ora_error = null;
        Pair l_err_pair = null;

        if (e instanceof AdminException) {

            AdminException err = (AdminException) e;
            Enumeration l_errors = err.getBackEndErrors();

            while (l_errors.hasMoreElements()) {
                l_err_pair = (Pair) l_errors.nextElement();
                l_err_code = (String) l_err_pair.first;
                l_err_string = (String) l_err_pair.second;

                if (AdminConstants.DEBUG)
                    System.out.println("ERROR CODE : " + l_err_code);

                if (AdminConstants.DEBUG)
                    System.out.println("ERROR String : " + l_err_string);

                if (l_err_code != null
                        && !l_err_code.equalsIgnoreCase("ORA-20000")
                        && !l_err_code.equalsIgnoreCase("ORA-06512")) {

                    if (l_error != null) {
                        l_error = l_error + "<br>" + l_err_code + " : "
                                + l_err_string;

                    } else {
                        l_error = l_err_code + " : " + l_err_string;
                    }
                }
            }
        }

        if (AdminConstants.DEBUG)
            System.err.println("l_error : " + l_error);

        if (AdminConstants.DEBUG)
            System.err.println("first_ora_error : " + first_ora_error);

        // Never returns null: with no usable errors the result is an empty string.
        if (l_error == null) {
            l_error = "";

        }

        return l_error;

    }

    /**
     * Requires an existing session holding "adminConstants", since getSession(false) does not
     * create one; an absent parameter returns null.
     */
    public static String requestGetParameter(HttpServletRequest req,
            String name) throws AdminException {
        AdminConstants cons = (AdminConstants) req.getSession(false)
                .getValue("adminConstants");
        String value = null;
        String retValue = null;
        String enc = "ISO8859_1";
        value = req.getParameter(name);
        if (value != null)
        {

            // p_action is never checked; every other parameter is checked against its raw value,
            // before the re-decoding below.
            if ((name != null) && (!name.equals("p_action"))) {
                boolean isURL = AdminUtil.isParameterURLRelated(name);
                // Names in AdminUtil.isParameterURLRelated may contain '&' but not < > " or ';
                // every other name also rejects '&'.
                if (isURL) {

                    // URL parameters may contain '&'
                    if ((value.indexOf('<') >= 0)
                            || (value.indexOf('>') >= 0)
                            || (value.indexOf('\"') >= 0)
                            || (value.indexOf('\'') >= 0))
                    {
                        // The rejected value is HTML-encoded before it goes into message 10702 so
                        // it can be shown safely on a page.
                        AdminException ae = new InvalidInputException(
                                cons.getMessage(
                                        10702,
                                        AdminUtil.htmlEncode(value), null,
                                        null, null, null));

                        ae.printStackTrace();
                        throw ae;
                    }
                } else if (((value.indexOf('<') >= 0)
                        || (value.indexOf('>') >= 0)
                        || (value.indexOf('\"') >= 0)
                        || (value.indexOf('\'') >= 0) || (value.indexOf('&') >= 0 && !isURL))) {
                    AdminException ae = new InvalidInputException(cons
                            .getMessage(10702, AdminUtil
                                    .htmlEncode(value), null, null, null, null));

                    ae.printStackTrace();
                    throw ae;
                }
            }
            try {

                // Turns the text back into its ISO8859_1 bytes and decodes those as UTF-8, so "é"
                // sent as UTF-8 and read as the two characters "Ã©" becomes "é" again; if this
                // fails, the error is printed and null is returned.
                retValue = new String(value.getBytes(enc), "UTF8");

            } catch (Exception e) {
                System.out.println(e);
            }

        }
        return retValue;
    }

    /**
     * Unlike the single-value version, each value is checked after re-decoding, and no parameter
     * name is exempt.
     */
    public static String[] requestGetParameterValues(HttpServletRequest req,
            String name) throws InvalidInputException {
        AdminConstants cons = (AdminConstants) req.getSession(false)
                .getValue("adminConstants");
        String[] values = null;
        String[] retValues = null;
        String enc = "ISO8859_1";
        values = req.getParameterValues(name);

        if (values != null) {
            try {
                retValues = new String[values.length];
                char[] invChars = null;

                if (name != null) {
                    boolean isParamName = AdminUtil.isParamNameRelated(name);

                    // Name-like parameters may contain an apostrophe; a null name leaves invChars
                    // null, so no value is checked.
                    if (isParamName)
                        invChars = invalidNameChars;
                    else
                        invChars = invalidChars;
                }
                // The first invalid value stops the loop and throws; any other exception is
                // printed and the array is returned as filled so far, with the remaining entries
                // null.
                for (int i = 0; i < values.length; i++) {
                    retValues[i] = new String(
                            values[i].getBytes(enc), "UTF8");
                    if (hasInvalidChar(retValues[i], invChars)) {
                        throw new InvalidInputException(cons.getMessage(
                                10702, AdminUtil
                                        .htmlEncode(retValues[i]), null, null,
                                null, null));
                    }

                }

            } catch (InvalidInputException iie) {
                throw iie;
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return retValues;
    }

    /**
     * Full set used by requestGetParameterValues; invalidNameChars is the same set without the
     * apostrophe.
     */
    private static char[] invalidChars = { '<', '>', '"', '\'', '&' };
    private static char[] invalidNameChars = { '<', '>', '"', '&' };

    private static boolean hasInvalidChar(String value, char[] invChars) {
        // A null value or a null character set is never reported as invalid.
        if (value == null || invChars == null)
            return false;
        else {
            int invLength = invChars.length;
            for (int i = 0; i < invLength; i++) {
                if (value.indexOf(invChars[i]) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

}
