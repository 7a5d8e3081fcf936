/*
 * Immutable wrapper holding an ordered sequence of address prefix strings.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureAddressPrefixes(addressPrefixes: Seq[String])
