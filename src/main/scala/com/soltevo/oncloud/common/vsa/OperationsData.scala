/*
 * Holds plain value types for network endpoints: an address and port pair, and a set of seven such
 * pairs, one per role, used in cluster setup.
 */
package com.soltevo.oncloud.common.vsa

object OperationsData {

  /**
   * The port is kept as a String, and id defaults to null rather than None, so readers must allow
   * for null when no id was given.
   */
  case class AddressAndPort(address: String, port: String, id: String = null)

  case class ClusterSetupAddresses(nodeManagementPrimary: AddressAndPort,
                                   nodeManagementSecondary: AddressAndPort,
                                   clusterManagementPrimary: AddressAndPort,
                                   svmNAS: AddressAndPort,
                                   svmData: AddressAndPort,
                                   interclusterPort: AddressAndPort,
                                   svmManagement: AddressAndPort
                                  )
}
