/*
 * Gathers one cluster's logical interfaces, identifiers, ONTAP version, licensing, instance
 * sizing, network addresses, off-box state and possible upgrade images into a single value with no
 * behaviour of its own.
 */
package com.soltevo.oncloud.rest2.vsa

import com.soltevo.oncloud.rest.vsa.VsaLicense
import com.soltevo.oncloud.rest.common.model.{
  Capacity,
  LifResponse
}
import com.soltevo.oncloud.update.OntapUpdateImageMetadata

/**
 * As a case class, equality and hashing compare every field, so two values that differ only in
 * lastModifiedOffbox are unequal, and changed values come from copy. Optional fields use None when
 * absent, and upgradeVersions can tell None apart from an empty Seq.
 */
case class VsaClusterProperties(lifs: Seq[LifResponse],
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
                                defaultDiskSize: Capacity,
                                publicIp: Option[String],
                                publicDnsName: Option[String],
                                licenseType: VsaLicense,
                                lastModifiedOffbox: Option[Long],
                                offboxTarget: Boolean,
                                upgradeVersions: Option[Seq[OntapUpdateImageMetadata]])
