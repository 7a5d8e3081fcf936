/*
 * Records a local image's name and version and whether it is the current one.
 */
package com.soltevo.oncloud.update

case class UpdateLocalImage(name: String, version: String, isCurrent: Boolean)
