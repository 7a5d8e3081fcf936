/*
 * Checks how the mediator update parser reads the two JSON documents that list packages: a
 * metadata file gives the mediator package's location, a manifest gives its package file names,
 * and a missing field fails with the file's name and the dotted field path.
 */
package com.soltevo.oncloud.workingenvironment.execution.vsa

import org.junit.Assert._
import org.junit.Test

class UpdateMediatorMetadataParserTest {

  @Test def metadataFileGivesTheMediatorPackageLocation(): Unit = {
    val metadata = """{"packages": {"netappcloudontap-mediator": {"location": "mediator-0.2.2.xz.deb"}, "other": {}}}"""
    assertEquals("mediator-0.2.2.xz.deb", UpdateMediatorMetadataParser.packageFileNameByMetadataFile(metadata, "metadata.json"))
  }

  @Test def manifestKeepsOnlyPackageFileNames(): Unit = {
    // The tar name and the number 7 are both expected to be dropped, leaving only the name with
    // the package extension.
    val manifest = s"""{"files": ["support_bundle_report-3.4.1-1${MediatorOperations.PACKAGE_EXTENSION}", "connector-image-0.4.4.tar", 7]}"""
    assertEquals(Seq(s"support_bundle_report-3.4.1-1${MediatorOperations.PACKAGE_EXTENSION}"),
      UpdateMediatorMetadataParser.packageFileNamesByManifestFile(manifest, "manifest.json"))
  }

  @Test def aMissingFieldNamesTheFileAndTheField(): Unit = {
    try {
      UpdateMediatorMetadataParser.packageFileNameByMetadataFile("""{"packages": {}}""", "metadata.json")
      // fail throws an AssertionError, which the RuntimeException case below does not catch, so an
      // accepted file still fails the test.
      fail("a metadata file without the mediator location was accepted")
    } catch {
      case e: RuntimeException =>
        assertEquals("Bad format of json file metadata.json, field packages.netappcloudontap-mediator.location", e.getMessage)
    }
  }
}
