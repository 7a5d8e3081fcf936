/*
 * Reads a JAX-RS request body as a UTF-8 string, puts back an unread copy of the bytes so later
 * handlers still see the body, and returns the text passed through SecretKeeper.jsonScrub.
 */
package com.soltevo.oncloud.common.utils

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import javax.ws.rs.container.ContainerRequestContext

import com.soltevo.oncloud.common.SecretKeeper
import com.soltevo.oncloud.simplicator._
import org.apache.commons.io.IOUtils

object IoUtils {

  def extractRequestEntity(ctx: ContainerRequestContext): String = {
    using(new ByteArrayOutputStream()) { outputStream: ByteArrayOutputStream => {
      // Reads the whole body into memory.
      val bytes = IOUtils.toByteArray(ctx.getEntityStream)
      outputStream.write(bytes)
      // the entity stream is consumed by reading, so give the request a fresh copy
      ctx.setEntityStream(new ByteArrayInputStream(bytes))

      SecretKeeper.jsonScrub(new String(bytes, "UTF-8"))
    }
    }

  }
}
