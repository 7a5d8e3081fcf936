package com.soltevo.oncloud.rest
package expands

import com.wordnik.swagger.annotations.ApiModel

/**
 * An expand object for an Entity
 *
 * @param name    name for an object to be expanded
 * @param expands sub objects to be expanded
 */
@ApiModel case class Expand(name: String, expands: Seq[Expand])
