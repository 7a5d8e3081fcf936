/*
 * Serves audit group records as JSON under /audit. Each request builds a fresh AuditGroupDao
 * through makeAuditGroupDao, queries it, and maps every returned group into an AuditGroupSummary.
 * The list endpoint chooses between an unfiltered query and one filtered by working environment.
 * The request-ID endpoint wraps its single optional result in a sequence.
 */
package com.soltevo.oncloud.rest2.audit

import javax.ws.rs.core.MediaType._
import javax.ws.rs.{DefaultValue, Path, _}

import com.soltevo.oncloud.audit.AuditGroupDao
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest2.audit.model.AuditGroupSummary
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam}

@Path("/audit")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
@Api(value = "/audit", description = "Audit operations")
class AuditResource extends BaseResource {
  /**
   * A new DAO is created on every call, so no DAO state is kept between requests; since this
   * method is public and non-final, a subclass can override it to supply a different DAO.
   */
  def makeAuditGroupDao(): AuditGroupDao = {
    new AuditGroupDao()
  }

  @GET
  @ApiOperation(value = "Retrieves audit group entries optionally filtered by query parameters",
    response = classOf[AuditGroupSummary], responseContainer = "List")
  def auditGroups(
                   @DefaultValue("1000")
                   @QueryParam("limit")
                   @ApiParam(value = "Limit entries to specific amount", required = false)
                   limit: Int,
                   @DefaultValue("0")
                   @QueryParam("after")
                   @ApiParam(value = "Filter entries after specific date", required = false)
                   after: Long,
                   @QueryParam("workingEnvironmentId")
                   @ApiParam(value = "Filter entries by working environment public ID", required = false)
                   workingEnvironmentId: String): Seq[AuditGroupSummary] = {
    // workingEnvironmentId has no @DefaultValue, so it is null when that query parameter is
    // absent, while limit and after fall back to 1000 and 0 in both branches; for example, GET
    // /audit?limit=5 takes this branch with after=0.
    if (workingEnvironmentId == null) {
      makeAuditGroupDao().auditGroups(limit, after).map(AuditGroupSummary.apply)
    } else {
      makeAuditGroupDao().getByWorkingEnvironmentId(workingEnvironmentId, limit, after).map(AuditGroupSummary.apply)
    }
  }

  @GET
  @Path("/{requestId}")
  @ApiOperation(value = "Retrieves the audit group entry for the specific request ID",
    response = classOf[AuditGroupSummary], responseContainer = "List")
  def auditGroupByRequestId(
                             @PathParam("requestId")
                             @ApiParam(value = "Retrieve audit group entries for this request ID", required = false)
                             requestId: String): Seq[AuditGroupSummary] = {
    // A missing group yields an empty list rather than an error, so the response is always a JSON
    // array with zero or one entry.
    makeAuditGroupDao().getByRequestId(requestId)
      .fold(Seq.empty[AuditGroupSummary])(g => Seq(AuditGroupSummary(g)))
  }
}
