/*
 * What a VSA working environment takes over from the cluster it stands for when it is built: the
 * cluster's management address, its credentials and the cloud stack that runs it.
 */
package com.soltevo.oncloud.nps.model

case class Vsa(clusterAddress: String, clusterCredentials: ClusterCredentials, stackId: String)
