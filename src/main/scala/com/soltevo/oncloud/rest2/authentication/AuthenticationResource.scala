/*
 * Exposes login, logout and current-user operations under /auth, handing user work to a
 * UserFacade. Login skips authentication and runs synchronously, and logout acts directly on the
 * current Shiro subject. The current-user endpoints suspend the request through AsyncResponse and
 * run the facade call with BaseResource's sync helper. They then either convert the returned user
 * into a UserResponse or reply with no content.
 */
package com.soltevo.oncloud.rest2.authentication

import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType._
import javax.ws.rs.{Path, _}

import com.soltevo.oncloud.annotations.ExcludeAuthentication
import com.soltevo.oncloud.facade.{UserFacade, UserFacadeImpl}
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest2.authentication.model._
import com.soltevo.oncloud.rest.user.model.UserResponse
import com.soltevo.oncloud.rest2.user.model.ChangeKeysRequest
import com.wordnik.swagger.annotations._
import org.apache.shiro.SecurityUtils

@Path("/auth")
@Consumes(Array(APPLICATION_JSON))
@Produces(Array(APPLICATION_JSON))
@Api(value = "/user-mng:auth", description = "Authentication operations")
class AuthenticationResource extends BaseResource {

  /**
   * A def rather than a val, so every reference builds a new UserFacadeImpl and no facade instance
   * is shared across calls.
   */
  def userFacade: UserFacade = new UserFacadeImpl

  @POST
  @Path("/login")
  @ApiOperation("Log in to Cloud Manager")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "Incorrect email/password combination")
  ))
  /**
   * Marked to skip authentication so that a caller without a session can reach it; the method
   * returns Unit, so its outcome is only the facade's side effect or any exception it throws.
   */
  @ExcludeAuthentication
  def login(userPassword: UserPassword): Unit = {
    userFacade.login(userPassword)
  }

  @POST
  @Path("/logout")
  @ApiOperation("Log out of Cloud Manager")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  def logout() = {
    // Logs out whichever Shiro subject is bound to the current request.
    SecurityUtils.getSubject.logout()
  }

  @GET
  @Path("/current-user")
  @ApiOperation(value = "Retrieves representation of currently logged in user",
    response = classOf[UserResponse])
  @ApiResponses(Array(
      new ApiResponse(code = 401, message = "No user is currently logged in")
    ))
  /**
   * The facade call runs inside ctf, and pipeContent converts the resulting user into a
   * UserResponse.
   */
  def getCurrentUser(@Suspended ar: AsyncResponse): UserResponse = {
    sync(ar) run {
      ctf {
        userFacade.getCurrentUser
      }
    } pipeContent { user => UserResponse(user)}
  }

  @PUT
  @Path("/current-user/change-password")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  @ApiOperation("Changes the password of the currently logged in user")
  def changeCurrentUserPassword(@ApiParam(value = "Change current user password request parameters",
    required = true) resetPassword: ResetPassword,
                                @Suspended ar: AsyncResponse): Unit = {
    sync(ar) run {
      ctf {
        // newPassword is passed before oldPassword, following the facade's parameter order;
        // noContent then replies without a body.
        userFacade.changeCurrentUserPassword(resetPassword.newPassword, resetPassword.oldPassword)
      }
    } noContent()
  }

  @PUT
  @Path("/current-user/aws-keys")
  @ApiResponses(Array(
    new ApiResponse(code = 401, message = "No user is currently logged in")
  ))
  @ApiOperation(value = "Changes AWS access keys of the currently logged in user",
    response = classOf[UserResponse])
  def changeCurrentUserKeys(@ApiParam(value = "Change current user keys request parameters", required = true)
                            changeAwsKeys: ChangeKeysRequest, @ApiParam(access = "internal", required = false)
  @Suspended ar: AsyncResponse): UserResponse = {
    sync(ar) run {
      // Unlike the other current-user endpoints, this call is not wrapped in ctf; an absent
      // accessKey or secretKey is turned into an empty string here rather than rejected.
      userFacade.changeCurrentUserKeys(changeAwsKeys.accessKey.getOrElse(""), changeAwsKeys.secretKey.getOrElse(""))
    } pipeContent { user => UserResponse(user)}
  }
}
