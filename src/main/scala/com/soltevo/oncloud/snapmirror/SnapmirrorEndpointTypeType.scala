/*
 * Jackson TypeReference naming the enumeration's singleton type, so deserializers can resolve
 * SnapmirrorCascadeEndpointType values.
 */
package com.soltevo.oncloud.snapmirror

import com.fasterxml.jackson.core.`type`.TypeReference

class SnapmirrorEndpointTypeType extends TypeReference[SnapmirrorCascadeEndpointType.type]
