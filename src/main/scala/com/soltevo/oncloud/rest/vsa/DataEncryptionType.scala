/*
 * Enumerates the data encryption choices NONE, AWS and ONTAP, with a Jackson type reference for
 * them.
 */
package com.soltevo.oncloud.rest.vsa

import com.fasterxml.jackson.core.`type`.TypeReference

import scala.collection.JavaConversions._

object DataEncryptionType extends Enumeration {
    type DataEncryptionType = Value
    val NONE, AWS, ONTAP = Value
    class DataEncryptionTypeType extends TypeReference[DataEncryptionType.type]
}
