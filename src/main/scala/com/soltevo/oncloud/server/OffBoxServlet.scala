/*
 * Serves offbox configuration files through Jetty's DefaultServlet, but only to callers whose
 * Shiro subject is authenticated; setupOffboxServlet supplies the file root and listing options.
 */
package com.soltevo.oncloud.server

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}
import javax.ws.rs.core.Response

import org.apache.shiro.SecurityUtils
import org.eclipse.jetty.servlet.DefaultServlet

/**
  * Configuration files download servlet
  */
class OffBoxServlet extends DefaultServlet {

  override def doGet(request: HttpServletRequest, response: HttpServletResponse): Unit = {

    // Callers who are not authenticated are sent a redirect to /, which rootRedirectHandler
    // forwards on to /occmui.
    SecurityUtils.getSubject.isAuthenticated match {
      case true =>
        super.doGet(request, response)

      case false =>
        response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode)
        response.sendRedirect("/")
    }
  }

}
