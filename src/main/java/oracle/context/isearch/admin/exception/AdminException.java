/*
 * An error of the admin tool. It may carry the back-end error stack of a database error, split
 * into (code, text) pairs: a code is a token such as ORA-06512 followed by a colon, and its text
 * runs to the next code or the end of its line, so "ORA-20000: ABC-10002: no such instance" gives
 * ("ORA-20000", "") and ("ABC-10002", "no such instance"). Lines without a code add nothing.
 */
package oracle.context.isearch.admin.exception;

import com.objectspace.jgl.Pair;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminException extends Exception {

    private static final Pattern ERROR_CODE = Pattern
            .compile("\\b([A-Z][A-Z0-9]*-\\d+):");

    private Vector m_backend_errors = new Vector();

    public AdminException() {
    }

    public AdminException(String message) {
        super(message);
    }

    public void setBackEndErrorStack(String stack) {
        m_backend_errors.clear();
        if (stack == null)
            return;

        String[] lines = stack.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher m = ERROR_CODE.matcher(lines[i]);
            boolean found = m.find();
            while (found) {
                String code = m.group(1);
                int start = m.end();
                found = m.find();
                int end = found ? m.start() : lines[i].length();
                m_backend_errors.addElement(new Pair(code, lines[i].substring(
                        start, end).trim()));
            }
        }
    }

    public Enumeration getBackEndErrors() {
        return m_backend_errors.elements();
    }
}
