/*
 * Hands the AWS client of the current request to the parts that need one without being AWS
 * operations themselves (support services, ASUP), and tells where the program's own instance runs.
 */
package com.soltevo.oncloud.facade

import com.soltevo.oncloud.common.metadata.InstancePlacementResponse
import com.soltevo.oncloud.metadata.MetadataProvider
import com.soltevo.oncloud.modules.operations.aws.AwsClient

import scala.concurrent.Future

trait AwsFacade extends AwsClient {
  def instancePlacementResponse: Future[Option[InstancePlacementResponse]]
}

class AwsFacadeImpl extends AwsFacade {
  def instancePlacementResponse: Future[Option[InstancePlacementResponse]] = MetadataProvider.instancePlacement()
}
