/*
 * Exposes user management over JSON at /users: list, fetch, create, update and delete users, grant
 * or revoke working-environment access, reset passwords, and change AWS keys, Azure credentials
 * and the S3 cost bucket. Each handler suspends the request and passes its work to sync(ar). The
 * run block calls UserFacade, and pipeContent or noContent finishes the reply. Handlers that act
 * on one stored user first get it, either through UserDao or through the facade lookups used by
 * the request conversion. They then check a permission with ShiroPermissionValidator. Both steps
 * happen before the sync block, so they run on the request thread ahead of any facade work.
 */
package com.soltevo.oncloud.rest.user

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType._

import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest.user.model._
import com.soltevo.oncloud.rest2.user.model.{ChangeKeysRequest, GrantPermission}
import com.soltevo.oncloud.rest.validation.Validatable._
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.wordnik.swagger.annotations._

/**
 * CRUD resource for users
 */
@Path("/users")
@Consumes(value = Array(APPLICATION_JSON))
@Produces(value = Array(APPLICATION_JSON))
@Api(value = "/user-mng:users")
class UsersResource extends BaseResource {

  /**
   * Each of these is a def, so every access builds a fresh facade or DAO, and two references to
   * userFacade in one handler are two separate instances.
   */
  def costFacade: CostFacade = new CostFacadeImpl
  def userFacade: UserFacade = new UserFacadeImpl
  def tenantFacade: TenantFacade = new TenantFacadeImpl
  def makeUserDao() = new UserDao

  /**
   * One validator is shared by every handler, and each check names the resource "user", an action
   * and the target user.
   */
  val permissionValidator: CommonPermissionValidator = new ShiroPermissionValidator

  @GET
  @ApiOperation(value = "Retrieves all users visible to the current user", responseContainer = "List", response = classOf[UserResponse])
  def list(@Suspended ar: AsyncResponse): Seq[UserResponse] = {
    sync(ar) run {
      // ctf wraps the facade call, and the declared Seq[UserResponse] is what pipeContent() passes
      // on as the body.
      ctf(userFacade.users)
    } pipeContent()
  }

  @GET
  @Path("/{userId}")
  @ApiOperation(value = "Retrieves a specific user", response = classOf[UserResponse])
  def userById(@ApiParam(value = "Public Id of user", required = true) @PathParam("userId") userPublicId: String,
                    @Suspended ar: AsyncResponse): UserResponse = {
    // No permission check is made here, so the lookup is left to userFacade.user.
    sync(ar) run {
      userFacade.user(userPublicId)
    } pipeContent()
  }

  @POST
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "Either the provided tenant or role assigned to the new user does not exist")
  ))
  @ApiOperation(value = "Creates a new user", response = classOf[UserResponse])
  def createUser(@Suspended ar: AsyncResponse,
                @ApiParam(required = true) userRequest: UserRequest): UserResponse = {
    // Tenant and role are resolved from the request's public ids before anything else, and the
    // annotated 404 covers either one being missing. The conversion and the permission check run
    // outside sync, so their failures are thrown straight from the handler.
    val user = UserRequest.convert(userRequest, tenantFacade.tenantByPublicId(userRequest.tenantId), userFacade.roleByPublicId(userRequest.roleId))
    permissionValidator.checkPermissionsWithRole("user", "create", user)
    // validateUser is given ahead of run, so validation is chained before createUser, and the
    // created user is then mapped to a UserResponse.
    sync(ar) validate {
      userFacade.validateUser(user)
    } run {
      userFacade.createUser(user)
    } pipeContent { UserResponse(_) }
  }

  @POST
  @Path("/{userId}/working-environments-grant-revoke")
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "User with the given user id does not exist")
  ))
  @ApiOperation(value = "Grants or revokes permissions to the given user for performing operations over the given working environments")
  def grantPermission(@Suspended ar: AsyncResponse, grantPermission: GrantPermission,
                 @ApiParam(value = "Public Id of the user whose permissions are to be changed", required = true)
                 @PathParam("userId") userPublicId: String): Unit = {
    sync(ar) run {
      // Additions and removals go together in one facade call, and the reply has no body.
      ctf(userFacade.grantPermission(userPublicId, grantPermission.addWorkingEnvironments, grantPermission.removeWorkingEnvironments))
    } noContent()
  }

  @PUT
  @Path("/{userId}")
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "User with the given user id does not exist")
  ))
  @ApiOperation(value = "Updates an existing user", response = classOf[UserResponse])
  def updateUser(@Suspended ar: AsyncResponse, updateUserRequest: UpdateUserRequest,
                 @ApiParam(value = "Public Id of user") @PathParam("userId") userPublicId: String): UserResponse = {
    sync(ar) run {
      ctf(userFacade.updateUser(userPublicId, updateUserRequest))
    } pipeContent()
  }

  @DELETE
  @Path("/{userId}")
  @ApiResponses(Array(
    new ApiResponse(code = 404, message = "User with the given user id does not exist")
  ))
  @ApiOperation(value = "Deletes an existing user. It is not possible to delete a user that has created existing working environments. It is not " +
    "possible to delete the logged in user")
  def deleteUser(@Suspended ar: AsyncResponse, @ApiParam(value = "Public Id of the user to be deleted", required = true)
                 @PathParam("userId") userPublicId: String): Unit = {

    // The backticks make the pattern compare against the value of userPublicId instead of binding
    // a new name. For example, a logged-in user "abc" deleting /users/abc gets ForbiddenException,
    // while /users/xyz falls through. The check runs before sync, so the facade is never reached
    // when a user tries to delete themselves.
    requestContext.currentUser.publicId match {
      case `userPublicId` => throw new ForbiddenException("Current user may not be deleted.")
      case _ => // ok
    }
    sync(ar) run {
      ctf(userFacade.deleteUser(userPublicId))
    } noContent()
  }

  @PUT
  @Path("/{userId}/reset-password")
  @ApiResponses(Array(
    new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
  ))
  @ApiOperation("Resets the password of the given user")
  def resetPassword(@Suspended ar: AsyncResponse,
                    @ApiParam(value = "Public Id of the user whose password is to be reset", required = true) @PathParam("userId") userPublicId: String,
                    @ApiParam(value = "Reset password request", required = true) resetPasswordRequest: ResetUserPasswordRequest): Unit = {
    sync(ar) run {
      // Only the password field of the request is passed to the facade.
      ctf(userFacade.resetPassword(userPublicId, resetPasswordRequest.password))
    } noContent()
  }

  @PUT
  @Path("/{userId}/aws-keys")
  @ApiResponses(Array(
    new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
  ))
  @ApiOperation(value = "Changes the AWS access key and secret key of the user",
    response = classOf[UserResponse])
  def changeKeys(@Suspended ar: AsyncResponse, @ApiParam(value = "Public Id of the user whose keys are to be changed", required = true)
                 @PathParam("userId") userPublicId: String,
                 @ApiParam(value = "Change keys request", required = true) changeKeysRequest: ChangeKeysRequest): UserResponse = {
    // The same load-then-check order is used by the Azure and bucket handlers, so an unknown id
    // raises ResourceNotFoundException before any permission check.
    val user = makeUserDao().getByPublicId(userPublicId).
      getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist"))
    permissionValidator.checkPermissionsWithRole("user", "changeKeys", user)
    sync(ar) run {
      // A missing access or secret key becomes an empty string, so the credentials object always
      // has both fields. The new keys are set on the loaded user, and setCredsAndSave then saves
      // them.
      userFacade.setCredsAndSave(userFacade.setNewAwsKeysOnUser(user, Some(AwsCredentials(changeKeysRequest.accessKey.getOrElse(""), changeKeysRequest.secretKey.getOrElse(""))), true))
    } pipeContent { UserResponse(_) }
  }

  @PUT
  @Path("/{userId}/azure-credentials")
  @ApiResponses(Array(
    new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
  ))
  @ApiOperation(value = "Changes Azure user's credentials", response = classOf[UserResponse])
  def changeAzureCredentials(@Suspended ar: AsyncResponse, @ApiParam(value = "Public Id of the user whose credentials are to be changed", required = true)
                 @PathParam("userId") userPublicId: String,
                 @ApiParam(value = "Change credentials request", required = true) changeAzureCredentialsRequest: ChangeAzureKeysRequest): UserResponse = {
    val user = makeUserDao().getByPublicId(userPublicId).
      getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist"))
    // Azure credential changes are checked under the same "changeKeys" action as AWS keys, so one
    // grant covers both.
    permissionValidator.checkPermissionsWithRole("user", "changeKeys", user)

    sync(ar) run {
      userFacade.setCredsAndSave(userFacade.setNewAzureCredentialsOnUser(user, Some(changeAzureCredentialsRequest)))
    } pipeContent { UserResponse(_) }
  }

  @PUT
  @Path("/{userId}/aws-bucket")
  @ApiResponses(Array(
    new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")
  ))
  @ApiOperation(value = "Changes the S3 cost bucket assigned to this user account", response = classOf[UserResponse])
  def changeS3BucketName(@ApiParam(value = "Public Id of the user whose S3 cost bucket you want to change", required = true)
                           @PathParam("userId") userPublicId: String,
                           @ApiParam(value = "Change keys request", required = true) bucketName: BucketNameRequest, @Suspended ar: AsyncResponse): UserResponse = {
    val user = makeUserDao().getByPublicId(userPublicId).
      getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist"))
    // Changing the bucket requires the "update" action, not "changeKeys".
    permissionValidator.checkPermissionsWithRole("user", "update", user)
    sync(ar) validate {
      // A missing bucket name is passed as an empty string to both validation and the update, so
      // the two calls always see the same value.
      userFacade.validateBucketName(user, bucketName.bucketName.getOrElse(""))
    } run {
      userFacade.setBucketNameOnUser(user, bucketName.bucketName.getOrElse(""))
    } pipeContent { UserResponse(_) }
  }
}
