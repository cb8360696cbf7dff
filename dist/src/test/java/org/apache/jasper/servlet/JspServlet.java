package org.apache.jasper.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Stands in for Jasper's servlet, under the name the agent hooks. */
public class JspServlet {
	public void serviceJspFile(HttpServletRequest req, HttpServletResponse res, String jspUri, boolean precompile) {
	}
}
