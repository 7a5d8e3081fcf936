/*
 * Pairs an image and its release notes with its target version and the source versions that may
 * upgrade to it.
 */
package com.soltevo.oncloud.update

import com.soltevo.oncloud.simplicator.client.aws.Messages.S3ObjectInfo

case class OntapUpdateS3Metadata(image: S3ObjectInfo, allowedToUpgradeFrom: Seq[String], releaseNotes: S3ObjectInfo, version: String)
