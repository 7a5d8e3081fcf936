package com.soltevo.oncloud.workingenvironment.execution.vsa

/**
  * 缓存HA类型VSA对应的三个哨兵信息
  * @param stackId                      数据哨兵所属的stack id
  * @param node1ProbeMgmtIp             虚拟机1上数据哨兵的管理IP
  * @param node1ProbeClusterIp          虚拟机1上数据哨兵的集群IP
  * @param node2ProbeMgmtIp             虚拟机2上数据哨兵的管理IP
  * @param node2ProbeClusterIp          虚拟机2上数据哨兵的集群IP
  * @param mediatorProbeIp              调解器上数据哨兵的集群IP
  * @param node1SubnetCidr              虚拟机1所在的子网cidr
  * @param node2SubnetCidr              虚拟机2所在的子网cidr
  * @param mediatorSubnetCidr           调解器所在的子网cidr
  */
case class HaProbesInfo(stackId: String,
                        node1ProbeMgmtIp: String,
                        node1ProbeClusterIp: String,
                        node2ProbeMgmtIp: String,
                        node2ProbeClusterIp: String,
                        mediatorProbeIp: String,
                        node1SubnetCidr: String,
                        node2SubnetCidr: String,
                        mediatorSubnetCidr: String) {}
