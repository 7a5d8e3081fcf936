/*
 * Exposes CRUD over stored extensions plus an execute endpoint that audits the call and redirects
 * the browser to the extension's URL. Writes require extension:create, update or delete
 * permissions. Update, delete and execute all resolve the path's publicId through
 * extensionFromPublicId first, so an unknown id fails with ResourceNotFoundException before any
 * write, audit or redirect happens.
 */
package com.soltevo.oncloud.rest2.occm

import java.net.URL
import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.Response

import com.soltevo.oncloud.audit.AuditActionStatus._
import com.soltevo.oncloud.audit.{AuditGroupRecord, AuditOptedIn, status2String}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.extension.ExtensionPersistence
import com.soltevo.oncloud.extension.dao.Extension
import com.soltevo.oncloud.rest2.{BaseResource, JacksonContextResolver}
import com.soltevo.oncloud.rest2.occm.model.{ExtensionRequest, ExtensionResponse}
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

@Path(value = "/occm/extensions")
@Consumes(value = Array("application/json"))
@Produces(value = Array("application/json"))
@Api(value = "/occm:extensions")
class ExtensionsResource extends BaseResource {

	/**
	 * A def, so every access builds a fresh anonymous ExtensionPersistence. Instances are not
	 * shared between calls or even within one method.
	 */
	def extensionPersistence = new ExtensionPersistence {}

	/**
	 * Turns an empty lookup into ResourceNotFoundException, naming the id in the message.
	 */
	def extensionFromPublicId(publicId: String): Extension = extensionPersistence.getByPublicId(publicId).getOrElse(throw new ResourceNotFoundException(s"Extension with publicId: $publicId does not exist."))

	@GET
	@ApiOperation(value = "Retrieves all extensions", response = classOf[ExtensionResponse], responseContainer = "List")
	def list(@ApiParam(access = "internal") @Suspended ar: AsyncResponse): Seq[ExtensionResponse] = sync(ar) run {
		ctf(extensionPersistence.getAll())
	} pipeContent {
		// Converts each stored entity into its response model, so entities never leave the
		// resource directly.
		_.map(ExtensionResponse.fromEntity(_))
	}

	@POST
	@RequiresPermissions(Array("extension:create"))
	@ApiOperation(value = "Creates an extension", response = classOf[ExtensionResponse])
	def addExtension(@ApiParam(access = "internal") @Suspended ar: AsyncResponse, @ApiParam(required = true) extensionRequest: ExtensionRequest): ExtensionResponse = sync(ar) run {
		ctf(extensionPersistence.add(extensionRequest.toEntity))
	} pipeContent {
		ExtensionResponse.fromEntity(_)
	}

	@PUT
	@ApiOperation(value = "Updates an existing extension", response = classOf[ExtensionResponse])
	@RequiresPermissions(Array("extension:update"))
	@Path(value = "/{publicId}")
	def updateExtension(@ApiParam(access = "internal") @Suspended ar: AsyncResponse, @ApiParam(required = true) extensionRequest: ExtensionRequest, @ApiParam(required = true) @PathParam("publicId") publicId: String): ExtensionResponse = sync(ar) run {
		// The existing entity and a new entity built from the request body are both passed in.
		// Merging them is left to the persistence layer.
		ctf(extensionPersistence.update(extensionFromPublicId(publicId), extensionRequest.toEntity))
	} pipeContent {
		ExtensionResponse.fromEntity(_)
	}

	@DELETE
	@ApiOperation(value = "Deletes an existing extension")
	@RequiresPermissions(Array("extension:delete"))
	@Path(value = "/{publicId}")
	def deleteExtension(@ApiParam(access = "internal") @Suspended ar: AsyncResponse, @ApiParam(required = true) @PathParam("publicId") publicId: String): Unit = sync(ar) run {
		extensionPersistence.remove(extensionFromPublicId(publicId))
		// ctf(()) supplies a Unit result after the removal, and noContent sends no body.
		ctf(())
	} noContent

	@GET
	@AuditOptedIn
	@ApiOperation(value = "Redirects to the url defined over an existing extension")
	@Path(value = "/{publicId}/execute")
	def executeExtension(@PathParam("publicId") publicId: String): Response = {
		val extension = extensionFromPublicId(publicId)
		val parameters = new JacksonContextResolver().toJson(ExtensionResponse.fromEntity(extension))
		// The URL is parsed before the audit record is written. If the stored url is malformed,
		// new URL or toURI throws before any Success record exists.
		val uri = new URL(extension.url).toURI
		auditGroupFacade.addRecord(requestContext.requestId, AuditGroupRecord(s"Execute Link ${extension.name} to url ${extension.url}", Success, parameters))
		// seeOther produces a 303 redirect, so the browser follows it with a GET.
		Response.seeOther(uri).build()
	}
}
