/*
 * Serves role lookups by reading roles through a UserFacade and converting each result to the Role
 * REST model. Each facade call is wrapped in ctf, run through the inherited sync builder and piped
 * into the suspended async response.
 */
package com.soltevo.oncloud.rest.role

import javax.ws.rs._
import javax.ws.rs.container.{AsyncResponse, Suspended}
import javax.ws.rs.core.MediaType

import com.soltevo.oncloud.facade.{UserFacade, UserFacadeImpl}
import com.soltevo.oncloud.rest.BaseResource
import com.soltevo.oncloud.rest2.role.model.Role
import com.wordnik.swagger.annotations.{ApiParam, Api, ApiOperation, ApiResponse, ApiResponses}

@Path("/roles")
@Consumes(Array(MediaType.APPLICATION_JSON))
@Produces(Array(MediaType.APPLICATION_JSON))
@Api(value = "/user-mng:roles", description = "Role operations")
class RolesResource  extends BaseResource {

    /**
     * Declared as a def, so each request builds a new UserFacadeImpl.
     */
    def userFacade: UserFacade = new UserFacadeImpl()

    @GET
    @ApiOperation(value = "Retrieves all roles", response = classOf[Role], responseContainer = "List")
    def getAllRoles(@Suspended ar: AsyncResponse) = {
        sync(ar)
                .run(ctf(userFacade.allRoles))
                .pipeContent( _ map Role.apply )
    }

    @GET
    @Path("/{roleId}")
    @ApiOperation(value = "Retrieves a specific role", response = classOf[Role])
    @ApiResponses(Array(new ApiResponse(code = 404, message = "Role with the given public ID does not exist")))
    /**
     * The path segment is passed unchanged to roleByPublicId.
     */
    def getRoleByPublicId(@ApiParam(value = "Role public Id", required = true) @PathParam("roleId") rolePublicId: String, @Suspended ar: AsyncResponse) = {
        sync(ar)
                .run(ctf(userFacade roleByPublicId rolePublicId))
                .pipeContent ( Role.apply )
    }
}
