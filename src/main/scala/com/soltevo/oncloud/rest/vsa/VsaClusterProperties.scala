/*
 * Holds one cluster's properties as a single immutable value: its network interfaces, identifiers,
 * version, license, instance details, offbox state and upgrade images. As a case class it compares
 * field by field and offers copy, so a caller changes one field by copying rather than mutating.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.LifResponse
import com.soltevo.oncloud.update.OntapUpdateImageMetadata

/**
 * Absent values use Option rather than null; for upgradeVersions, None and Some of an empty Seq
 * are distinct, unequal values.
 */
case class VsaClusterProperties(
                                 lifs: Seq[LifResponse],
                                 serialNumber: String,
                                 systemId: String,
                                 clusterName: String,
                                 ontapVersion: String,
                                 accountId: String,
                                 productCode: String,
                                 amiId: String,
                                 systemManagerUrl: String,
                                 creationTime: Long,
                                 instanceId: String,
                                 platformLicense: String,
                                 licenseExpiryDate: Long,
                                 instanceType: String,
                                 publicIp: Option[String],
                                 publicDnsName: Option[String],
                                 licenseType: VsaLicense,
                                 lastModifiedOffbox: Option[Long],
                                 offboxTarget: Boolean,
                                 upgradeVersions: Option[Seq[OntapUpdateImageMetadata]],
                                 writingSpeedState: Option[String]
                               )
