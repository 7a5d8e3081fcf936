/*
 * Enumerates the cascade endpoint kinds none, xdp_dest and dp_dest as Enumeration values.
 */
package com.soltevo.oncloud.snapmirror

object SnapmirrorCascadeEndpointType extends Enumeration {
  type SnapmirrorEndpointType = Value
  val none, xdp_dest, dp_dest = Value
}
