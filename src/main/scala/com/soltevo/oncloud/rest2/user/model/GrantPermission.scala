/*
 * Request body listing working environment public IDs whose permissions are to be added or
 * removed, with a no-argument constructor and a readable toString.
 */
package com.soltevo.oncloud.rest2.user.model

import com.wordnik.swagger.annotations._

@ApiModel(value="Grant Permission")
case class GrantPermission(
  @ApiModelProperty(value="List of working environment public IDs for which permissions should be added")
  addWorkingEnvironments: Seq[String],
  @ApiModelProperty(value="List of working environment public IDs for which permissions should be removed")
  removeWorkingEnvironments: Seq[String]) {

  /**
   * No-argument constructor leaves both lists null; toString then prints null for each.
   */
  def this() = this(null, null)

  override def toString(): String = {
    return "[addWorkingEnvironments=" + addWorkingEnvironments + ", removeWorkingEnvironments=" + removeWorkingEnvironments + "]"
  }
}
