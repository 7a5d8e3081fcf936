/*
 * Azure location record whose coordinates are kept as strings, not numbers.
 */
package com.soltevo.oncloud.simplicator.server.azure.models

case class AzureLocation(id: String, name: String, displayName: String, longitude: String, latitude: String)
