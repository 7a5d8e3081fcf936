/*
 * Pairs a volume with the name of its home node.
 */
package com.soltevo.oncloud.operations.volumes

import com.soltevo.oncloud.simplicator.client.zapi.Messages.Volume

case class VolumeAndHomeNode(volume: Volume, homeNode: String)
