/*
 * Static helpers shared by the admin pages. getJspSourceDir reads the JSP source directory from
 * ConnectionConfig and caches it in AdminConstants. Two name lists tell AdminObject's parameter
 * readers which characters a request parameter may contain, and htmlEncode escapes text before it
 * goes into messages.
 */
package oracle.context.isearch.admin.util;

import oracle.context.isearch.admin.config.AdminConstants;
import oracle.context.isearch.admin.config.ConnectionConfig;

public class AdminUtil {
    public static String getJspSourceDir() {
        if (AdminConstants.DEBUG)
            System.err.println("getJspSourceDir BEGIN JSP_SRC_HOME="
                    + AdminConstants.JSP_SRC_HOME);

        // JSP root directory
        if (AdminConstants.JSP_SRC_HOME == null) {
            // Cached in the shared static field, so later calls return it without reading the
            // configuration again; if the key yields null, the lookup is repeated on the next
            // call.
            AdminConstants.JSP_SRC_HOME = ConnectionConfig.instance().getString(
                    "admin.srchome");
        } else
            return AdminConstants.JSP_SRC_HOME;

        return AdminConstants.JSP_SRC_HOME;
    }

    public static boolean isParameterURLRelated(String paramName) {
        // Exact, case-sensitive match; parameters named here may contain '&' in
        // requestGetParameter.
        return (paramName.equals("p_formURL")
                || paramName.equals("seed_url")
                || paramName.equals("p_actionURL")
                || paramName.equals("p_successURL")
                || paramName.equals("p_url_template") || paramName
                .equals("p_display_url_prefix"));
    }

    public static boolean isParamNameRelated(String paramName) {
        // Exact, case-sensitive match; parameters named here may contain an apostrophe in
        // requestGetParameterValues.
        return (paramName.equals("p_name")
                || paramName.equals("searchAttrName")
                || paramName.equals("p_disp_name")
                || paramName.equals("p_lov_entry")
                || paramName.equals("p_data_group_name") || paramName
                .equals("p_sched_name"));
    }

    /**
     * Returns a string with the characters &amp; &lt; &gt; and &quot;
     * replaced by their HTML entities.
     * 
     * @param anything
     *            parameter value or tag body to encode
     * @return the encoded string, or an empty string for null.
     */
    public static String htmlEncode(String anything) {
        if (anything == null)
            return "";
        int length = anything.length();
        StringBuffer result = new StringBuffer();

        // Only & < > and " are replaced, for example "a<b" becomes "a&lt;b"; an apostrophe is
        // copied unchanged.
        for (int i = 0; i < length; i++) {
            char current = anything.charAt(i);
            switch (current) {
            case '&':
                result.append("&amp;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '\"':
                result.append("&quot;");
                break;
            default:
                result.append(current);
                break;
            }
        }
        return result.toString();
    }

}
