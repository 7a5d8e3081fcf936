/*
 * Swagger-documented response model holding one user public ID, named for a user cost update.
 */
package com.soltevo.oncloud.rest2.user.model

import scala.annotation.meta.field
import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

@ApiModel(value = "User Cost Update Response")
case class UserCostUpdateResponse (
                                    @(ApiModelProperty @field)(value = "User public ID")
                                    publicId: String
                                    ) {

}
