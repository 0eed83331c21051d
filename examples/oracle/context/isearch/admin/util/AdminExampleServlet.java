/*
 * Example admin page, doing a page's part for AdminObject and AdminUtil in a servlet container.
 * It puts what the sign-in step would into the session (a connection under "connection" and an
 * AdminConstants under "adminConstants"), reads p_instance and every p_name, sets the instance
 * through an AdminObject, and answers in plain text. An AdminException answers status 400.
 */
package oracle.context.isearch.admin.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.context.isearch.admin.config.AdminConstants;
import oracle.context.isearch.admin.exception.AdminException;
import oracle.jdbc.driver.OracleDriver;

@WebServlet("/admin")
public class AdminExampleServlet extends HttpServlet {

    // Admin object whose values are the instance to use

    static class InstanceObject extends AdminObject {

        String m_instance = null;

        protected void writeDBValues() throws Exception {
            setInstance(m_instance);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        HttpSession session = req.getSession(true);
        try {
            if (session.getAttribute("connection") == null)
                session.setAttribute("connection", OracleDriver.defaultConnection());
        } catch (SQLException e) {
            throw new ServletException(e);
        }
        if (session.getAttribute("adminConstants") == null)
            session.setAttribute("adminConstants", new AdminConstants());

        resp.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        try {
            InstanceObject object = new InstanceObject();
            object.m_instance = AdminObject.requestGetParameter(req, "p_instance");
            String[] names = AdminObject.requestGetParameterValues(req, "p_name");
            object.setSession(session);
            object.writeToDatabase();

            out.println("instance: " + object.m_instance);
            for (int i = 0; names != null && i < names.length; i++)
                out.println("name: " + AdminUtil.htmlEncode(names[i]));
            out.println("jsp source: " + AdminUtil.getJspSourceDir());
            out.print(object);
        } catch (AdminException e) {
            String error = AdminObject.getBackEndErrorString(e);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(error.length() > 0 ? error : e.getMessage());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
