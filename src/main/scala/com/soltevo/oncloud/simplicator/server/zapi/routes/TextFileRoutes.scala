/*
 * Writes text files into a volume from a POST entity and reads them back using the path and
 * svm-name query values.
 */
package com.soltevo.oncloud.simplicator.server.zapi.routes

import com.soltevo.oncloud.simplicator.auto.JsonSupport._
import com.soltevo.oncloud.simplicator.client.zapi.Messages._
import com.soltevo.oncloud.simplicator.client.zapi.ZapiProtocol
import com.soltevo.oncloud.simplicator.server.zapi.ZapiRoutes
import spray.routing._

trait TextFileRoutes extends Directives with ZapiRoutes {

  val zapiService: ZapiProtocol

  val fileRoutes = zapiPost[TextFileRequest]() { r =>
      import r._
      service.writeTextFileInVolume(creds, r.entity) map toJson
  } ~
  // reading takes the file path and the SVM name from the query string
  parameter("path") { path =>
    zapiGetWithQuery("svm-name") { r =>
      import r._
      // Reading reuses TextFileRequest with an empty second field; queryValue carries svm-name,
      // and .get throws if it is absent.
      service.readTextFileFromVolume(creds, TextFileRequest(path, "", queryValue.get)) map toJson
    }
  }
}
