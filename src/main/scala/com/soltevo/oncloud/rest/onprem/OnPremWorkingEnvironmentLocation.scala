/*
 * Where an on-premises working environment's cluster runs: in the customer's data centre or at a
 * cloud provider.
 */
package com.soltevo.oncloud.rest.onprem

/**
  * Possible Locations for On Premises Working Environments
  */
object OnPremWorkingEnvironmentLocation extends Enumeration {
  /**
   * The alias lets other code, such as OnPremClusterProperties, name the enumeration's value type
   * through its import.
   */
  type OnPremWorkingEnvironmentLocation = Value
  /**
   * The values are declared in this order, so their ids run from 0 for ON_PREM to 4 for GOOGLE,
   * and toString gives each name as written.
   */
  val ON_PREM, AZURE, AWS, SOFTLAYER, GOOGLE = Value
}
