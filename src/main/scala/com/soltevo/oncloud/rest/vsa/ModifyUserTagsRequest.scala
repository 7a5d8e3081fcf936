/*
 * Request body holding a sequence of CloudResourceTag values for a user-tag modification.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.simplicator.common.utils.CloudResourceTag

case class ModifyUserTagsRequest(tags: Seq[CloudResourceTag])
