/*
 * Converts cloud resource tag maps between two layouts: one with the cloud ontap tags as separate
 * keys, and one with them packed as a JSON object under CLOUD_MANAGER_TAG_KEY. toNewFormat packs
 * through mergeOccmTags, and convertIfInNewFormat unpacks through occmTagsFromNewFormat; both go
 * through JsonSupport. The filters and toTagKeyResponse share outTags as their exclusion list, and
 * the remaining methods wrap tags into the response case classes.
 */
package com.soltevo.oncloud.simplicator.common.utils

import com.soltevo.oncloud.simplicator.auto.JsonSupport

/**
  * To hold tags used inside Simplicator, together with utility functions on tags.
  */
object TagUtils {

  /**
   * A structural type, so any value with these two members fits, and its members are read by
   * reflection.
   */
  type TagKeyType = {val key : String; val values : Seq[String]}

  /** The tag key name holding the OCCM tags packed as a JSON blob. */
  val CLOUD_MANAGER_TAG_KEY = "CloudManager"
  /** The tag name for associated cloud ontap volume ONTAP serial number. */
  val CLOUD_ONTAP_SERIAL_NUMBER_TAG = "CloudONTAP.serial-number"
  /** The tag name for associated cloud ontap volume partner ONTAP serial number. */
  val CLOUD_ONTAP_PARTNER_SERIAL_NUMBER_TAG = "CloudONTAP.partner-serial-number"
  /** The tag name for associated cloud ontap encryption key. */
  val CLOUD_ONTAP_ENCRYPTION = "CloudONTAP.encryption"

  /**
   * Listed in outTags but not in occmTagKeys, so it is hidden from output yet never packed into
   * the JSON blob.
   */
  val ONTAP_ENCRYPTION = "ONTAP"
  /** The tag name for associated cloud ontap ha failover mode. */
  val CLOUD_ONTAP_HA_FAILOVER_MODE = "CloudONTAP.failover-mode"

  /** The tag name for associated data broker account id. */
  val DATA_BROKER_ID_TAG = "DataBrokerId"

  /** The tag name for associated ontap cluster uuid. */
  val ONTAP_CLUSTER_UUID_TAG = "OntapClusterUuid"

  /**
    * The tag key names for information displayed on OCCM working environment. In the new format these tags are
    * packed as a JSON blob under [[CLOUD_MANAGER_TAG_KEY]]
    */
  val occmTagKeys: Seq[String] = Seq(CLOUD_ONTAP_SERIAL_NUMBER_TAG,
    CLOUD_ONTAP_PARTNER_SERIAL_NUMBER_TAG,
    CLOUD_ONTAP_ENCRYPTION,
    CLOUD_ONTAP_HA_FAILOVER_MODE)

  /** The tag key names that will not be published */
  val outTags: Seq[String] = Seq("Tool", "Type", "InstanceId", "Name", "WorkingEnvironment", "WorkingEnvironmentId",
    CLOUD_ONTAP_SERIAL_NUMBER_TAG, CLOUD_ONTAP_ENCRYPTION, "aws:cloudformation:logical-id",
    "aws:cloudformation:stack-id", "aws:cloudformation:stack-name", CLOUD_ONTAP_PARTNER_SERIAL_NUMBER_TAG,
    CLOUD_MANAGER_TAG_KEY, ONTAP_ENCRYPTION, CLOUD_ONTAP_HA_FAILOVER_MODE, DATA_BROKER_ID_TAG, ONTAP_CLUSTER_UUID_TAG)

  /** The optional map entry when tagKey exists in given map, empty otherwise. */
  private def optionalMap(tags: Map[String, String])(tagKey: String): Map[String, String] = {
    // Gives zero or one entry, so a missing key adds nothing to the later fold.
    tags.get(tagKey)
      .map(tagVal => tagKey -> tagVal)
      .toMap
  }

  /** Filter tags out from AWS. */
  def filterOutAwsTags(tags: Map[String, String]) = {
    // Drops every key with this prefix, such as "aws:cloudformation:stack-id", not only those
    // named in outTags.
    tags.filterNot(_._1.startsWith("aws:"))
  }

  def filterOutAwsAndOccmTags(tags: Map[String, String]) = {
    filterOutAwsTags(tags)
      .filterNot {
        // outTags holds both the packed key and the separate keys, so this works on tags in either
        // layout.
        case (tagKey, _) => outTags.contains(tagKey)
      }
  }

  /** Tell whether given tag set is in new format, i.e. with occmTagKeys all packed in a JSON blob. */
  def isInNewFormat(tags: Map[String, String]): Boolean = {
    // Checks only that the key is present, not that its value parses as JSON.
    tags isDefinedAt CLOUD_MANAGER_TAG_KEY
  }

  /** Convert given tags to new format, i.e. with occmTagKeys all packed in a JSON blob. */
  def toNewFormat(tags: Map[String, String]): Map[String, String] = {
    // Given Name->x and CloudONTAP.serial-number->123, the result is Name->x plus CloudManager
    // holding the JSON for serial-number->123; an existing CloudManager entry is replaced by the
    // new one.
    val occmTagsMap = mergeOccmTags(tags)
    (tags -- occmTagKeys) ++ occmTagsMap
  }

  def occmTagsFromNewFormat(occmTagsJson: String): Map[String, String] = {
    JsonSupport.fromJson(occmTagsJson, classOf[Map[String, String]])
  }

  def mergeOccmTags(tags: Map[String, String]): Map[String, String] = {
    val optMap = optionalMap(tags) _
    val occmTagsMap: Map[String, String] = occmTagKeys.map(optMap)
      .fold(Map.empty[String, String])(_ ++ _)

    // Returning an empty map keeps toNewFormat from adding an empty JSON blob when no occm keys
    // are present.
    if (occmTagsMap.isEmpty) Map()
    else Map(CLOUD_MANAGER_TAG_KEY -> JsonSupport.toJson(occmTagsMap))
  }

  /**
    * Convert given tag set to old format, i.e. all occmTagKeys are separated into keys. if tags is already in old
    * format, no conversion happens.
    */
  def convertIfInNewFormat(tags: Map[String, String]): Map[String, String] = {
    tags
      .get(CLOUD_MANAGER_TAG_KEY)
      .fold(tags) { occmTagsJson =>
        val occmTagsMap = occmTagsFromNewFormat(occmTagsJson)
        (tags - CLOUD_MANAGER_TAG_KEY) ++ occmTagsMap
      }
  }

  /**
    * Flatten and make distinct on given tagKeySeq, excluding known tag keys like occmTagKeys, AWS tags etc.
    */
  def toTagKeyResponse(tagKeySeq: Seq[Seq[TagKeyType]]) : Seq[TagKeyResponse] = {
    // Empty keys and outTags keys are dropped, and entries sharing a key are merged with duplicate
    // values removed. Because groupBy builds a Map, the order of the output is not defined.
    tagKeySeq.flatten
      .filterNot(t => TagUtils.outTags.contains(t.key) || t.key.isEmpty)
      .groupBy(_.key).map {
      case (key, tagKeys) => TagKeyResponse(key, tagKeys.flatMap(_.values).distinct)
    }.toSeq
  }

  /** Convert given tags map to [[UserTagsResponse]]. */
  def toUserTagsResponse(tags: Map[String, String]): UserTagsResponse = {
    UserTagsResponse(tags.map {
      case (tagKey, tagVal) =>
        // Option turns a null tag value into None.
        CloudResourceTag(tagKey, Option(tagVal))
    }.toSeq)
  }
}

case class TagKeyResponse(key        : String,
                          values     : Seq[String])

case class UserTagsResponse(tags: Seq[CloudResourceTag])
case class CloudResourceTag(tagKey: String, tagValue: Option[String])
