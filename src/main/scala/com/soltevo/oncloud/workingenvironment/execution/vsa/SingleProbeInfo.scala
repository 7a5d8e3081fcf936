package com.soltevo.oncloud.workingenvironment.execution.vsa

/**
  * 缓存一个单节点VSA对应的数据哨兵信息
  * @param stackId                      数据哨兵所属的stack id
  * @param probeIp                      数据哨兵ip
  * @param subnetCidr                   VSA所在的子网cidr
  */
case class SingleProbeInfo(stackId: String, probeIp: String, subnetCidr: String) {}
