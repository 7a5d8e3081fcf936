/*
 * Enumeration base whose name lookup falls back to undefined instead of throwing.
 */
package com.soltevo.oncloud.simplicator.client.zapi

trait ZapiEnumeration extends Enumeration {
  val undefined = super.Value

  def _withName(s: String): Value = {
    values.find(_.toString == s).getOrElse(undefined)
  }

}
