/*
 * Names a closed set of metadata kinds as case objects under one sealed trait, used to tag update
 * messages.
 */
package com.soltevo.oncloud.update

object MetadataType {

  sealed trait MetaTypeVal
  case object Global extends MetaTypeVal
  case object External extends MetaTypeVal
  case object Manifest extends MetaTypeVal
  case object Template extends MetaTypeVal
  case object S3ObjectInfo extends MetaTypeVal
  case object Image extends MetaTypeVal

}
