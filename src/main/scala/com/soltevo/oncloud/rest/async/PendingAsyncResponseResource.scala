/*
 * Accepts a client's long-poll GET, builds a per-client key from the servlet session id and the
 * path's client id, and hands the suspended response to the shared queue object. The queue then
 * resumes it, at once or later, with a list of pending responses.
 */
package com.soltevo.oncloud.rest.async

import com.soltevo.oncloud.rest.BaseResource

import javax.servlet.http.HttpServletRequest

/**
  * Resource that clients can use as an endpoint to receive asynchronous server responses. The model of
  * this interaction is to hold the async request open for a certain period of time, and if responses become
  * available during that time, send back them as a list of JSON objects in the form:
  *
  * {{{
  * object PendingAsyncResponse::
  *   requestId:string
  *   statusCode:int
  *   response:any json value
  * }}}
  *
  * If no responses become available within a certain period of time (currently 3 minutes), then an empty list of
  * pending responses will be sent back. In this case, the client should resume from the server the async request.
  *
  */
@javax.ws.rs.Path("/async")
@javax.ws.rs.Consumes(Array("application/json"))
@javax.ws.rs.Produces(Array("application/json"))
class PendingAsyncResponseResource extends BaseResource {

  import javax.ws.rs._
  import javax.ws.rs.container._
  import javax.ws.rs.core.Context
  import javax.ws.rs.core.Response

  import com.soltevo.oncloud.rest.async.PendingAsyncResponseQueue._

  /**
    * Request the pending responses that are addressed to the session that made this request.
    * After 3 minutes, if no responses are available, just send back empty response.
    *
    * @param request the servlet request
    * @param ar the wrapper over async request
    */
  @GET
  @Path("/{clientId}")
  def responses(@PathParam("clientId") clientId: String, @QueryParam("last") last: String, @Context request: HttpServletRequest, @Suspended ar: AsyncResponse) = {
    // getSession(false) never creates a session, so this endpoint depends on the client already
    // having one. For example, session "abc" and client "tab1" give the key "abc~tab1".
    val session = request.getSession(false)
    if (session == null) throw new WebApplicationException(Response.Status.UNAUTHORIZED)
    val clientUniqueId = PendingAsyncResponseQueue.clientUniqueId(session.getId, clientId)
    // Option turns an absent "last" parameter (null) into None, so nothing is trimmed from the
    // queue before it is read.
    servePendingResponsesWithTimeout(clientUniqueId, ar, Option(last))
  }

}

/**
  * A pending aysnc response addressed to an async client.
  *
  * @param requestId the id of the request that this PendingAsyncResponse is in response to
  * @param statusCode the HTTP status code
  * @param response the body of the response
  */
case class PendingAsyncResponse(requestId:String, statusCode:Int, response:Any)
