package org.springframework.web.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Stands in for Spring MVC's servlet, under the name the agent hooks; it resolves every error. */
public class DispatcherServlet {
	public Object processHandlerException(HttpServletRequest req, HttpServletResponse res, Object handler, Exception ex) {
		return "error";
	}
}
