/*
 * Holds one boolean flag as an immutable value with field-based equality.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class Azure_Enabled_Property(enabled: Boolean)
