/*
 * Exposes create, read, update and delete of key managers over JSON, backed by KeyManagerDao and
 * answered as KeyManagerResponse values. Each handler takes a suspended AsyncResponse and does its
 * work inside sync(ar) run, wrapping the result with ctf or chaining the audit step. Every call
 * builds its own DAO, so the handlers share no state. Lookups by public id throw
 * ResourceNotFoundException when nothing matches. Delete records the key manager's name in the
 * audit group before removing it.
 */
package com.soltevo.oncloud.rest.encryption

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.modules.encryption.dao.KeyManagerDao
import com.soltevo.oncloud.modules.encryption.model.KeyManager
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.validation.NonEmptyOptionalString
import com.soltevo.oncloud.rest.validation.PatternValidators.{IpAddress, KeyManagerName}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.wordnik.swagger.annotations._
import org.apache.shiro.authz.annotation.RequiresPermissions

/**
  * Api exposing key manager related functions.
  */
@Api("/occm:encryption:key-managers")
@Path("/occm/encryption/key-managers")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
class KeyManagersResource extends BaseResource {

  /**
   * A new DAO is built on every call, and every handler goes through this method, so it is the one
   * place to supply a different DAO.
   */
  def makeKeyManagerDao() = new KeyManagerDao

  @GET
  @ApiOperation(value = "Retrieves all key managers", response = classOf[KeyManagerResponse], responseContainer = "List")
  @RequiresPermissions(Array("encryption:get_key_manager"))
  def keyManagers(@Suspended ar: AsyncResponse): Seq[KeyManagerResponse] = sync(ar) run {
    // Each stored key manager goes through the one-argument KeyManagerResponse.apply, so every
    // list entry has a null status. An empty store gives an empty list.
    ctf(makeKeyManagerDao()
      .getAll
      .map(KeyManagerResponse(_)))
  } pipeContent

  @GET
  @Path("/{keyManagerId}")
  @ApiOperation(value = "Returns specific key manager by public Id", response = classOf[KeyManagerResponse])
  @RequiresPermissions(Array("encryption:get_key_manager"))
  def keyManager(@Suspended ar: AsyncResponse,
                 @ApiParam(value = "Public Id of the key manager", required = true) @PathParam("keyManagerId") publicId: String): KeyManagerResponse =
    sync(ar) run {
      // An unknown id makes keyManagerByPublicId throw rather than yield an empty result. The
      // found model is turned into a response only afterwards, by the function given to
      // pipeContent.
      ctf(keyManagerByPublicId(publicId))
    } pipeContent (KeyManagerResponse(_))

  @POST
  @ApiOperation(value = "Adds a new key manager", response = classOf[KeyManagerResponse])
  @RequiresPermissions(Array("encryption:create_key_manager"))
  def addKeyManager(@Suspended ar: AsyncResponse,
                    @ApiParam(value = "Create key manager request parameters", required = true) keyManagerRequest: KeyManagerRequest): KeyManagerResponse =
    sync(ar) run {
      // A missing username field or value reaches the DAO as null through orNull. A present one
      // passes its _1 component. Name and address are passed as they come from the request.
      ctf(makeKeyManagerDao().createKeyManger(keyManagerRequest.name, keyManagerRequest.address, keyManagerRequest.usernameField.map(_._1).orNull, keyManagerRequest.usernameValue.map(_._1).orNull))
    } pipeContent (KeyManagerResponse(_))

  @PUT
  @Path("/{keyManagerId}")
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "Key manager with the given id does not exist")
  ))
  @ApiOperation(value = "Updates an existing key manager", response = classOf[KeyManagerResponse])
  @RequiresPermissions(Array("encryption:update_key_manager"))
  def updateKeyManager(@Suspended ar: AsyncResponse,
                       @ApiParam(value = "Update key manager request parameters", required = true) keyManagerRequest: KeyManagerRequest,
                       @PathParam("keyManagerId") @ApiParam("Public Id of the key manager to be updated") publicId: String): KeyManagerResponse =
    sync(ar) run {
      // Same argument mapping as create, with the public id from the path first. The declared 404
      // covers an id with no stored key manager.
      ctf(makeKeyManagerDao().updateKeyManger(publicId, keyManagerRequest.name, keyManagerRequest.address, keyManagerRequest.usernameField.map(_._1).orNull, keyManagerRequest.usernameValue.map(_._1).orNull))
    } pipeContent (KeyManagerResponse(_))

  @DELETE
  @Path("/{keyManagerId}")
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "Key manager with the given id does not exist")
  ))
  @ApiOperation(value = "Deletes an existing key manager")
  @RequiresPermissions(Array("encryption:delete_key_manager"))
  def deleteKeyManager(@Suspended ar: AsyncResponse,
                       @ApiParam(value = "Public Id of the key manager to be deleted", required = true) @PathParam("keyManagerId") publicId: String): Unit =
    (sync(ar) run {
      // The name is looked up first, so an unknown id throws before anything is added to the audit
      // group. The removal runs only inside map, after the audit step yields its value.
      auditGroupFacade.addActionParametersToAuditGroup(Map("name" -> keyManagerByPublicId(publicId).name)).map {
        _ => makeKeyManagerDao().removeByPublicId(publicId)
      }
    }).noContent

  /**
   * Shared by get and delete. The lookup throws instead of returning an Option, so callers never
   * handle absence themselves.
   */
  def keyManagerByPublicId(publicId: String): KeyManager = {
    makeKeyManagerDao().getByPublicId(publicId).getOrElse(throw new ResourceNotFoundException(s"Could not find key manager with public id $publicId"))
  }
}

/**
 * Name and address are required, validated types. Either username part may be omitted, which the
 * handlers turn into null.
 */
case class KeyManagerRequest(name: KeyManagerName,
                             address: IpAddress,
                             usernameField: Option[NonEmptyOptionalString],
                             usernameValue: Option[NonEmptyOptionalString])

/**
 * Status is a plain string that stays null unless the two-argument apply supplies it.
 */
case class KeyManagerResponse(publicId: String,
                              name: String,
                              address: String,
                              usernameField: String,
                              usernameValue: String,
                              status: String)

object KeyManagerResponse {
  /**
   * Copies the model's fields and leaves status null. This is the variant every handler above
   * uses.
   */
  def apply(keyManager: KeyManager): KeyManagerResponse = {
    KeyManagerResponse(keyManager.publicId, keyManager.name, keyManager.address, keyManager.usernameField, keyManager.usernameValue, null)
  }

  /**
   * Same copy as the one-argument form, but with the caller's status. For example, passing "ok"
   * gives a response whose status is "ok".
   */
  def apply(keyManager: KeyManager, status: String): KeyManagerResponse = {
    KeyManagerResponse(keyManager.publicId, keyManager.name, keyManager.address, keyManager.usernameField, keyManager.usernameValue, status)
  }
}
