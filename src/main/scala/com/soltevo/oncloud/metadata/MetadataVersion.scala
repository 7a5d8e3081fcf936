/*
 * Holds a parsed metadata version and defines how versions are ordered. The three parse methods
 * each run a different VersionParser grammar over the whole string and return invalidFormatVersion
 * when parsing fails. The implicit ordering compares version, qualifier and template, while
 * sortingKey groups versions by prefix, version, qualifier and ha.
 */
package com.soltevo.oncloud.metadata

import scala.math.Ordering.Implicits._

/**
  * A class that contains the MetadataVersion's information
  */
case class MetadataVersion(prefix: String, version: MetadataVersion.OntapBaseVersion, qualifier: MetadataVersion
.Qualifier, template: Int, ha: Boolean) {

  // Fields that take precedence in ordering come first.
  lazy val asTuple = (version, qualifier, template)
  /**
   * Two versions that differ only in template give equal tuples here.
   */
  lazy val asTupleNoTemplate = (version, qualifier)

  lazy val sortingKey = MetadataVersion.SortingKey(MetadataVersion.NaturalKey(prefix, version, qualifier), ha)
}

/**
  * The companion object that defines some types and the invalid MetadataVersion
  */
object MetadataVersion {

  type OntapBaseVersion = List[Int]
  type Qualifier = (Int, Int)

  // Orders from lowest to highest by version, qualifier and template.
  implicit object MetadataVersionOrdering extends
    Ordering[MetadataVersion] {
    /**
     * Tuples compare field by field and lists element by element, so List(9,1) sorts below
     * List(9,1,0). Prefix and ha are ignored, so versions that differ only there compare as 0.
     */
    override def compare(x: MetadataVersion, y: MetadataVersion): Int = {
      if (x.asTuple > y.asTuple) {
        1
      } else if (x.asTuple < y.asTuple) {
        -1
      } else {
        0
      }
    }
  }

  /**
   * The prefixed form is tried first, then the bare version form; either must match the whole
   * input.
   */
  def parse(metadataVersion: String): MetadataVersion = {
    val parser = new VersionParser()
    val p1 = parser.prefixAndVersionAndQualifierAndTemplateNumber
    val p2 = parser.metadataVersionOnly
    parser
      .parseAll(p1 | p2, metadataVersion)
      .getOrElse(invalidFormatVersion)
  }

  def parseVersionOnly(metadataVersion: String): MetadataVersion = {
    val parser = new VersionParser()
    parser
      .parseAll(parser.versionAndQualifierAndTemplateNumber, metadataVersion)
      .getOrElse(invalidFormatVersion)
  }

  def parseVersionOnlyNoTemplate(metadataVersion: String): MetadataVersion = {
    val parser = new VersionParser()
    parser
      .parseAll(parser.versionAndQualifier, metadataVersion)
      .getOrElse(invalidFormatVersion)
  }

  /**
   * Sorts below any version whose first component exceeds Int.MinValue.
   */
  val invalidFormatVersion = new MetadataVersion("", List(Int.MinValue),
    (Int.MinValue, Int.MinValue), Int.MinValue, false)

  case class NaturalKey(prefix: String, version: OntapBaseVersion, qualifier: Qualifier)

  case class SortingKey(naturalKey: NaturalKey, ha: Boolean)

}
