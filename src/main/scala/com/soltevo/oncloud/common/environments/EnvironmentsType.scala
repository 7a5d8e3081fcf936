/*
 * Captures the Environments enumeration's singleton type as a Jackson TypeReference.
 */
package com.soltevo.oncloud.common.environments

import com.fasterxml.jackson.core.`type`.TypeReference

class EnvironmentsType extends TypeReference[Environments.type]
