/*
 * The simplicator's classes log like the side services': a log4j logger named for the runtime class.
 */
package com.soltevo.oncloud

package object logging {
  type SimplicatorLoggable = com.soltevo.oncloud.common.utils.CommonLoggable
}
