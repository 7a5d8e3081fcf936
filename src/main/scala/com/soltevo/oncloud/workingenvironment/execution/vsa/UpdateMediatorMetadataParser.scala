/*
 * Pulls mediator package file names out of two JSON documents, a metadata file and a manifest
 * file, using argonaut partial lenses. Each public method parses the text and applies one lens. A
 * failed parse, or a missing or mistyped field, becomes a RuntimeException that names the file,
 * and the field where one is known. The manifest path also keeps only entries that are strings
 * ending in MediatorOperations.PACKAGE_EXTENSION.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import argonaut.Argonaut._
import argonaut._
import argonaut.ArgonautScalaz._
import scalaz.PLensFamily

/**
  * Used for parsing content of the mediator metadata file and manifest file.
  * The metadata file holds the package file name in field "packages.netappcloudontap-mediator.location".
  * The manifest file contains field "files" which holds a list of package names like
  * [
  *  "support_bundle_report-3.4.1-1.b10c00542.xz.deb",
  *  "netappcloudontap-mediator-0.2.2-20180303.0-1.xz.deb",
  *  "connector-image-0.4.4+build.75.b21543a0-1.tar"
  * ]
  */
object UpdateMediatorMetadataParser {

  /**
   * Partial lens whose get yields None if any step is absent or is not the expected JSON type; for
   * example, {"packages":{"netappcloudontap-mediator":{"location":"a.deb"}}} yields Some("a.deb").
   */
  lazy val packageFileNameLens: PLensFamily[Json, Json, JsonString, JsonString] =
    jObjectPL >=> jsonObjectPL("packages") >=> jObjectPL >=> jsonObjectPL("netappcloudontap-mediator") >=> jObjectPL >=> jsonObjectPL("location") >=> jStringPL

  /**
   * Yields None when "files" is missing or is not an array.
   */
  lazy val manifestFilesLens: PLensFamily[Json, Json, JsonArray, JsonArray] =
    jObjectPL >=> jsonObjectPL("files") >=> jArrayPL

  /**
    * Extract file name in field "location" of "packages.netappcloudontap-mediator" from the metadata file
    */
  def packageFileNameByMetadataFile(content: String, fileName: String): JsonString = {
    def toValue[A](opt: Option[A], field: String): A = {
      opt.getOrElse(throw new RuntimeException(s"Bad format of json file $fileName, field $field"))
    }

    val json: Json = Parse.parseOption(content).getOrElse(throw new RuntimeException(s"Bad format of json file $fileName"))
    toValue(packageFileNameLens.get(json), "packages.netappcloudontap-mediator.location")
  }

  /**
    * Extract the names in field "files" of the manifest file that end with the package extension
    */
  def packageFileNamesByManifestFile(content: String, fileName: String): Seq[String] = {
    def toValue[A](opt: Option[A], field: String): A = {
      opt.getOrElse(throw new RuntimeException(s"Bad format of json file $fileName, field $field"))
    }

    val json: Json = Parse.parseOption(content).getOrElse(throw new RuntimeException(s"Bad format of json file $fileName"))
    // Array elements that are not strings are dropped by flatMap rather than causing a failure,
    // and an empty array gives an empty Seq.
    toValue(manifestFilesLens.get(json), "files")
      .flatMap(_.string) // Option[String] to String
      .filter(_.endsWith(MediatorOperations.PACKAGE_EXTENSION))
  }

}
