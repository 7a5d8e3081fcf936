/*
 * The image version, release-notes path and image last-modified value reported for one upgrade
 * target.
 */
package com.soltevo.oncloud.update

case class OntapUpdateImageMetadata(imageVersion: String, releaseNotesUrl: String, lastModified: Long)
