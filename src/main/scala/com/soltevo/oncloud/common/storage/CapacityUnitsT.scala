/*
 * Jackson type reference to the CapacityUnits enumeration, used when deserializing its values.
 */
package com.soltevo.oncloud.common.storage

import com.fasterxml.jackson.core.`type`.TypeReference

class CapacityUnitsT extends TypeReference[CapacityUnits.type]
