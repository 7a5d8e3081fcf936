/*
 * Describes one cluster node: identifiers, network interfaces, optional platform license data, and
 * health and takeover flags.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.common.model.LifResponse

case class OntapNodeProperties(
  name: String,
  lifs: Seq[LifResponse],
  serialNumber: String,
  systemId: String,
  platformLicense: Option[String],
  platformSerialNumber: Option[String],
  cloudProviderId: String,
  healthy: Boolean,
  inTakeover: Boolean)
