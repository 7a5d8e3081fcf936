/*
 * Serves user management over JAX-RS under /users: listing, fetching, creating, updating and
 * deleting users, granting or revoking working-environment access, resetting passwords, and
 * changing a user's AWS keys or S3 cost bucket. Each endpoint suspends its AsyncResponse and
 * passes it to sync(ar). The facade call goes to run. The result is then either piped back, mapped
 * through UserResponse, or answered with no content. Permission checks and guards such as the
 * self-delete rule run synchronously before that chain is built, so they throw before any facade
 * work starts. Creation is also recorded through ActionRecorder.
 */
package com.soltevo.oncloud.rest2.user

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}

import com.soltevo.oncloud.common.{CommonPermissionValidator, ShiroPermissionValidator}
import com.soltevo.oncloud.common.exception.ResourceNotFoundException
import com.soltevo.oncloud.facade._
import com.soltevo.oncloud.modules.recorder.impl.ActionRecorder
import com.soltevo.oncloud.rest2.BaseResource
import com.soltevo.oncloud.rest2.user.model._
import com.soltevo.oncloud.rest2.validation.Validatable._
import com.soltevo.oncloud.security.dao.UserDao
import com.soltevo.oncloud.security.model.User
import com.soltevo.oncloud.simplicator.client.aws.Messages.AwsCredentials
import com.wordnik.swagger.annotations.{Api, ApiOperation, ApiParam, ApiResponse, ApiResponses}

@Path("/users")
@Consumes("application/json")
@Produces("application/json")
@Api("/user-mng:users")
class UsersResource()  extends BaseResource {

  /**
   * Each access builds a new facade, so no facade state is shared between calls, or even between
   * the two references inside createUser.
   */
  def costFacade: CostFacade = new CostFacadeImpl()

  def userFacade: UserFacade = new UserFacadeImpl()

  def tenantFacade: TenantFacade = new TenantFacadeImpl()
  
  /**
   * This also builds a fresh DAO on every call. changeKeys and changeS3BucketName each make their
   * own to look up the target user.
   */
  def makeUserDao(): UserDao = new UserDao()

  /**
   * Unlike the facades, there is one validator per resource instance, shared by every permission
   * check below.
   */
  val permissionValidator:CommonPermissionValidator = new ShiroPermissionValidator()

  /**
   * Get a list of existing users
   *
   */
  @GET
  @ApiOperation(value = "Retrieves all users visible to the current user", response = classOf[UserResponse], responseContainer = "List")
  def list(@Suspended ar: AsyncResponse) =
    sync(ar).run(ctf(userFacade.users())).pipeContent

  /**
   * Get an existing user by public id
   *
   * @param userPublicId string The public id of the user to retrieve
   */
  @GET
  @Path("/{userId}")
  @ApiOperation(value = "Retrieves a specific user", response = classOf[UserResponse])
  def userById(@ApiParam(required = true) @PathParam("userId") userPublicId: String,
               @Suspended ar: AsyncResponse) =
    sync(ar).run(
      userFacade.user(userPublicId)).pipeContent

  /**
   * Create a new user.
   *
   */
  @POST
  @ApiResponses(Array(new ApiResponse(code = 404, message = "Either the provided tenant or role assigned to the new user does not exist")))
  @ApiOperation(value = "Creates a new user", response = classOf[UserResponse])
  def createUser(
                  @Suspended ar: AsyncResponse,
                  @ApiParam(required = true) userRequest: UserRequest): UserResponse = {
    // Tenant and role are resolved from their public ids before conversion. The converted User
    // therefore already carries both when the permission check sees it.
    val user = UserRequest convert(userRequest,
      tenantFacade.tenantByPublicId(userRequest.tenantId),
      userFacade.roleByPublicId(userRequest.roleId))

    // The check runs outside the async chain. A denial throws from createUser itself, and the
    // admin-tenant rule, the creation and the recording below are never reached.
    permissionValidator.checkPermissionsWithRole[User]("user", "create", user)

    // Order matters here. validate runs before run, so a rejected role and tenant combination
    // never reaches the facade's createUser. andThen then receives the creation outcome x, and
    // x.failed.toOption records the failure when creation failed or None when it succeeded. Only
    // after that is the created user mapped to UserResponse.
    sync(ar)
      // "Role-1" is the Cloud Manager Admin role, which may not be bound to a tenant
      .validate(ctf(if (user.role.publicId == "Role-1" && user.tenant != null) {
        // Example: publicId "Role-1" with a null tenant passes, while "Role-1" with any tenant set
        // throws here. Every other role id passes whatever its tenant.
        throw new BadRequestException("Cannot create the user account because the Cloud Manager Admin " +
          "role cannot be assigned to a specific tenant. A Cloud Manager Admin has permissions for all tenants.")
      }))
      .run(userFacade.createUser(user))
      .andThen(x => ActionRecorder().createUser(user.email, user.firstName, user.lastName,
        user.role.name, x.failed.toOption))
      .pipeContent(UserResponse apply)
  }

  /**
   * Grant Permissions for a user
   *
   * @param userPublicId     String
   * @param grantPermission  grant permission request
   */
  @POST
  @Path("/{userId}/working-environments-grant-revoke")
  @ApiResponses(Array(new ApiResponse(code = 404, message = "User with the given user id does not exist")))
  @ApiOperation(value = "Grants or revokes permissions to the given user for performing operations over the given working environments")
  def grantPermission(@Suspended ar: AsyncResponse,
                      grantPermission: GrantPermission,
                      @ApiParam(value = "Public ID of the user whose permissions are to be changed", required = true) @PathParam("userId") userPublicId: String): Unit =
    // Both working-environment lists from the request go to the facade in one call, additions
    // before removals. The facade result is discarded: the block ends in ctf(()), so the chain
    // carries only unit and noContent replies without a body.
    sync(ar).run({
      userFacade.grantPermission(userPublicId,
        grantPermission.addWorkingEnvironments, grantPermission.removeWorkingEnvironments)
      ctf(())
    }).noContent

  /**
   * Update an existing user
   *
   * @param userPublicId          The public id of the user to update.
   * @param updateUserRequest The PUT payload
   */
  @PUT
  @Path("/{userId}")
  @ApiResponses(Array(new ApiResponse(code = 404, message = "User with the given user id does not exist")))
  /**
   * The update payload is handed to the facade unchanged together with the path id. The result is
   * wrapped with ctf and piped back as the facade returns it, not mapped through UserResponse as
   * in createUser.
   */
  @ApiOperation(value = "Updates an existing user", response = classOf[UserResponse])
  def updateUser(@Suspended ar: AsyncResponse,
                 updateUserRequest: UpdateUserRequest,
                 @PathParam("userId") userPublicId: String) = sync(ar).run(ctf(
    userFacade.updateUser(userPublicId, updateUserRequest)
  )).pipeContent

  /**
   * Delete an existing user
   *
   * @param userPublicId The Public ID of the user to delete
   */
  @DELETE
  @Path("/{userId}")
  @ApiResponses(Array(new ApiResponse(code = 404, message = "User with the given user id does not exist")))
  @ApiOperation(value = "Deletes an existing user. It is not possible to delete a user that has created existing working environments. It is not possible to delete the logged in user")
  def deleteUser(@Suspended ar: AsyncResponse,
                 @ApiParam(value = "Public ID of the user to be deleted", required = true) @PathParam("userId") userPublicId: String): Unit = {
    // This compares the logged-in user's public id from requestContext with the path id. For
    // example, a current user "U1" calling DELETE /users/U1 gets ForbiddenException before the
    // async chain exists, while any other id goes on to the facade.
    if (requestContext.currentUser.publicId == userPublicId)
      throw new ForbiddenException("Current user may not be deleted.")

    // As in grantPermission, the facade result is dropped and the endpoint responds with no
    // content.
    sync(ar).run({
      userFacade.deleteUser(userPublicId)
      ctf(())
    }).noContent
  }

  /**
   * Reset password for an existing user
   * @param ar AsyncResponse
   * @param userPublicId String public id
   * @param resetPasswordRequest ResetUserPasswordRequest
   */
  @PUT
  @Path("/{userId}/reset-password")
  @ApiResponses(Array(new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")))
  @ApiOperation(value = "Resets the password of the given user")
  def resetPassword(@Suspended ar: AsyncResponse,
                    @ApiParam(value = "Public ID of the user whose password is to be reset", required = true) @PathParam("userId") userPublicId: String,
                    @ApiParam(value = "Reset password request", required = true) resetPasswordRequest: ResetUserPasswordRequest): Unit = sync(ar).run({
    // Only the password field of the request is forwarded with the path id. The block yields unit,
    // so the reply has no body.
    userFacade.resetPassword(userPublicId, resetPasswordRequest.password)
    ctf(())
  }).noContent

  /**
   * Change AWS keys for a given user
   * @param ar AsyncResponse
   * @param userPublicId user public id of the user whose keys have to be changed
   * @param changeKeysRequest ChangeKeysRequest
   */
  @PUT
  @Path("/{userId}/aws-keys")
  @ApiResponses(Array(new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")))
  @ApiOperation(value = "Changes the AWS access key and secret key of the user", response = classOf[UserResponse])
  def changeKeys(@Suspended ar: AsyncResponse,
                 @ApiParam(value = "Public ID of the user whose keys are to be changed", required = true) @PathParam("userId") userPublicId: String,
                 @ApiParam(value = "Change keys request", required = true) changeKeysRequest: ChangeKeysRequest): UserResponse = {
    // The user is loaded through the DAO rather than a facade. An unknown public id throws
    // ResourceNotFoundException before the permission check, so the check only ever sees an
    // existing user.
    val user = makeUserDao().getByPublicId(userPublicId)
      .getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist"))
    // This uses the dedicated "changeKeys" action, whereas changeS3BucketName checks the general
    // "update" action.
    permissionValidator.checkPermissionsWithRole[User]("user", "changeKeys", user)

    // An absent access key or secret key becomes an empty string, so a request carrying only
    // accessKey "A" sends AwsCredentials("A", ""). The facade's result is mapped through
    // UserResponse.
    sync(ar).run({
      userFacade.setNewAwsKeysOnUser(user,
        AwsCredentials(changeKeysRequest.accessKey.getOrElse(""),
          changeKeysRequest.secretKey.getOrElse("")), true)

    }).pipeContent(UserResponse apply)
  }

  /**
   * Change S3 Bucket name in user's profile
   *
   * @param userPublicId public id of the user whose bucket is to be changed
   * @param bucketName BucketNameRequest
   */
  @PUT
  @Path("/{userId}/aws-bucket")
  @ApiResponses(Array(new ApiResponse(code = 403, message = "The current user does not have permissions to perform this operation for the given user")))
  @ApiOperation(value = "Changes the S3 cost bucket assigned to this user account", response = classOf[UserResponse])
  def changeS3BucketName(@ApiParam(value = "Public ID of the user whose S3 cost bucket you want to change", required = true) @PathParam("userId") userPublicId: String,
                      @ApiParam(value = "Change keys request", required = true) bucketName: BucketNameRequest,
                      @Suspended ar: AsyncResponse): UserResponse= {

    val user = makeUserDao().getByPublicId(userPublicId)
      .getOrElse(throw new ResourceNotFoundException(s"User resource with user public id: $userPublicId doesn't exist"))

    // Bucket changes are checked as an ordinary "update" on the looked-up user, not under a
    // separate action.
    permissionValidator.checkPermissionsWithRole[User]("user", "update", user)

    sync(ar).run({
      // A missing bucketName is sent as an empty string. The facade's result is mapped to
      // UserResponse the same way as in changeKeys.
      userFacade.setBucketNameOnUser(user, bucketName.bucketName.getOrElse(""))
    }).pipeContent(UserResponse apply)
  }
}
