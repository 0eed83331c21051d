/*
 * What every admin object offers a page: it is bound to an HTTP session, whose connection it
 * reads its values from and writes them to.
 */
package oracle.context.isearch.admin.util;

import javax.servlet.http.HttpSession;

public interface AdminObjectInterface {

    public void readFromDatabase() throws Exception;

    public void writeToDatabase() throws Exception;

    public void setSession(HttpSession s);

    public HttpSession getSession();
}
