/*
 * Parses metadata version strings into MetadataVersion values and gives them an implicit ordering.
 * Each parse entry point builds a fresh VersionParser and returns the shared invalidFormatVersion
 * sentinel when parsing fails, rather than throwing. The ordering and the key case classes each
 * compare versions on a chosen subset of fields.
 */
package com.soltevo.oncloud.config.metadata

import com.soltevo.oncloud.config.metadata.MetadataVersion._

object MetadataVersion {

  type Qualifier = (Int, Int, Int)

  type OntapBaseVersion = List[Int]

  implicit object MetadataVersionOrdering extends Ordering[MetadataVersion] {
    import Ordering.Implicits._

    override def compare(x: MetadataVersion, y: MetadataVersion): Int = {
      // Ordering.Implicits compares lists element by element, so List(9,8) sorts above
      // List(9,7,5); equal versions fall through to qualifier, then template.
      if(x.asTuple > y.asTuple) 1
      else if (x.asTuple < y.asTuple) -1
      else 0
    }
  }

  val invalidFormatVersion =
    // Int.MinValue in every numeric field makes this sentinel sort below ordinary parsed versions.
    new MetadataVersion("",List(Int.MinValue), (Int.MinValue, Int.MinValue, Int.MinValue), Int.MinValue, false, false)

  def parse(metadataVersion: String): MetadataVersion = {
    val parser = new VersionParser
    val p1 = parser.prefixAndVersionAndQualifierAndTemplateNumber
    val p2 = parser.metadataVersionOnly
    // falls back to the version-only format before giving up
    parser.parseAll(p1,metadataVersion)
      .getOrElse(parser.parseAll(p2, metadataVersion)
        .getOrElse(invalidFormatVersion))
  }

  /**
   * Expects input with no prefix part; anything that fails yields invalidFormatVersion.
   */
  def parseVersionOnly(metadataVersion: String): MetadataVersion = {
    val parser = new VersionParser
    parser
      .parseAll(parser.versionAndQualifierAndTemplateNumber, metadataVersion)
      .getOrElse(invalidFormatVersion)
  }

  def parseVersionOnlyNoTemplate(metadataVersion: String): MetadataVersion = {
    val parser = new VersionParser
    parser
      .parseAll(parser.versionAndQualifier, metadataVersion)
      .getOrElse(invalidFormatVersion)
  }
  /**
    * Natural key leaves out the template and the we type, so non HA and HA versions compare alike
    */
  case class NaturalKey(prefix: String, version: OntapBaseVersion, qualifier: Qualifier)

  /**
    * NaturalKeyWithWeType is same as naturalKey except it adds the we type.
    */
  case class NaturalKeyWithWeType(prefix: String, version: OntapBaseVersion, qualifier: Qualifier, ha: Boolean, azure: Boolean)

  /**
   * Sorting first on the natural key keeps HA and non-HA variants of one version adjacent.
   */
  case class SortingKey(naturalKey: NaturalKey, ha: Boolean, azure: Boolean)

}

case class MetadataVersion(prefix: String, version: OntapBaseVersion, qualifier: Qualifier, template: Int, ha: Boolean, azure: Boolean) {
  /**
   * The ordering compares only this tuple, so versions differing just in prefix, ha or azure
   * compare as 0.
   */
  lazy val asTuple = (version, qualifier, template)
  lazy val asTupleNoTemplate = (version, qualifier)
  lazy val naturalKey = NaturalKey(prefix, version, qualifier)
  lazy val naturalKeyWithWeType = NaturalKeyWithWeType(prefix, version, qualifier, ha, azure)
  lazy val sortingKey = SortingKey(naturalKey, ha, azure)
  lazy val asWeType = (ha, azure)
  /**
   * Every non-azure version reports "aws".
   */
  lazy val asProviderType = if (azure) "azure" else "aws"
  lazy val allButWeType = (prefix, version, qualifier, template)
}
