/*
 * Encryption choices NONE, AWS, ONTAP; the nested TypeReference gives Jackson this enumeration's
 * type.
 */
package com.soltevo.oncloud.rest2.vsa

import com.fasterxml.jackson.core.`type`.TypeReference

object DataEncryptionType extends Enumeration {
  type DataEncryptionType = Value
  val NONE,AWS,ONTAP = Value
  class DataEncryptionTypeType extends TypeReference[DataEncryptionType.type]
}
