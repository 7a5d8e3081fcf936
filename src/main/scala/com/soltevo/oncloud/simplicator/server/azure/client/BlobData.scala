/*
 * Identifies one blob by storage account, container and blob name.
 */
package com.soltevo.oncloud.simplicator.server.azure.client

case class BlobData(
                     storageAccountName: String, containerName: String, blobName: String
                   )
