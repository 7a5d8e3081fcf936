/*
 * Service registry entry pairing a service name with its ip and port; publicId ends in eight
 * random alphanumeric characters unless one is given.
 */
package com.soltevo.oncloud.common.serviceregistry

import com.soltevo.oncloud.common.db.model._

import scala.util.Random

case class Registry(id: Int = 0, publicId: String = classOf[Registry].getSimpleName + "-" + Random.alphanumeric.take(8).mkString,
                            serviceName: String, ip: String, port: String) extends BaseEntity
