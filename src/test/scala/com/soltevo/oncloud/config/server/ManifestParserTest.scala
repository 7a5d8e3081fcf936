/*
 * Runs AzureManifestParser.processOntapManifest on a manifest built from a fixed JSON template,
 * using one BYOL license and two regions. Only the license's region list varies between tests. One
 * test checks the configurations that come out; the other checks that a non-string region raises
 * ConfigException.
 */
package com.soltevo.oncloud.config.server

import com.soltevo.oncloud.common.manifest.Manifests.{OntapLicenseType, Region}
import org.junit.Assert._
import org.junit.Test

class ManifestParserTest {

  private val licenses = Seq(OntapLicenseType("byol", "BYOL", "", "368TB", platformLicenseRequired = true, default = false))
  private val regions = Seq(Region("East", "eastus", "Virginia"), Region("West", "westus", "California"))

  /**
   * regionsJson is spliced in unquoted under licenses.byol.Standard_DS4.regions, so callers pass a
   * JSON array literal.
   */
  private def manifest(regionsJson: String) =
    s"""{"ontap_version": "9.1", "ontap_image_versions_allowed_to_upgrade_from": ["9.0"],
       | "licenses": {"byol": {"Standard_DS4": {"regions": $regionsJson, "default": true}}},
       | "marketplace": {"byol": {"offer": "o", "SKU": "s", "version": "1.0"}, "paygo": {}}}""".stripMargin

  @Test def azureManifestGivesOneConfigurationPerRegionWithTheLicensesMarketplace(): Unit = {
    val configurations = new AzureManifestParser().processOntapManifest("m", manifest("""["eastus", "westus"]"""), licenses, regions)
    // The manifest's two region codes give two configurations, in the same order.
    assertEquals(Seq("eastus", "westus"), configurations.map(_.config.region.code))
    assertEquals(Seq("9.0"), configurations.head.config.upgradeableFrom)
    assertTrue(configurations.head.config.defaultInstance)
    assertEquals(("o", "s", "1.0"), {
      val m = configurations.head.marketplace; (m.marketplaceOffer, m.sku, m.version)
    })
  }

  @Test(expected = classOf[ConfigException])
  def aRegionThatIsNoStringRejectsTheManifest(): Unit =
    // The number 7 in the region array is what must make the parser throw.
    new AzureManifestParser().processOntapManifest("m", manifest("""["eastus", 7]"""), licenses, regions)
}
