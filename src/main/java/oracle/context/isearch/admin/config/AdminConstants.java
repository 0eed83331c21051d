/*
 * Settings and messages of the admin tool. A page keeps one instance in the session under
 * "adminConstants"; getMessage gives the message of a number from AdminMessages.properties, beside
 * this class, with {0} to {4} filled in. JSP_SRC_HOME caches the JSP source directory.
 */
package oracle.context.isearch.admin.config;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class AdminConstants {

    public static final boolean DEBUG = false;

    // JSP source directory, read once by AdminUtil.getJspSourceDir

    public static String JSP_SRC_HOME = null;

    private static final ResourceBundle m_messages = ResourceBundle
            .getBundle("oracle.context.isearch.admin.config.AdminMessages");

    public AdminConstants() {
    }

    public String getMessage(int number, String p0, String p1, String p2,
            String p3, String p4) {
        return MessageFormat.format(m_messages.getString(String.valueOf(number)),
                p0, p1, p2, p3, p4);
    }
}
