/*
 * Stand-in for the AutoSupport upload address (occm.asup.url) that the program's ASUP sender posts
 * its bundles to: a POST to the upload path with the bundle as body is stored as a file in the
 * run's folder, named after the X-Occm-File-Name header (the time of arrival in front, so no upload
 * replaces another), and answered 200 with the stored name. An empty body is refused (400), as
 * are other methods (405) and other paths (404).
 */
package stubs.asup

import java.io.File
import java.nio.file.Files

import stubs.http.{HttpHost, Reply, Request}

class AsupReceiver(folder: File, path: String = "/asup", port: Int = 0) {

  folder.mkdirs()

  def url: String = host.url + path

  def stop(): Unit = host.stop()

  private def handle(request: Request): Reply = {
    if (request.path.stripSuffix("/") != path) Reply.text(404, s"Nothing to upload to at ${request.path}")
    else if (request.method != "POST") Reply.text(405, "Bundles are uploaded with POST")
    else if (request.body.isEmpty) Reply.text(400, "The upload carries no file")
    else {
      val name = request.header("X-Occm-File-Name").map(n => new File(n).getName.replaceAll("[^A-Za-z0-9._-]", "_"))
        .filter(_.nonEmpty).getOrElse("asup.7z")
      val stored = synchronized {
        val file = Iterator.from(0).map(i => new File(folder, s"${System.currentTimeMillis}${if (i == 0) "" else s"-$i"}-$name"))
          .find(!_.exists).get
        Files.write(file.toPath, request.body)
        file
      }
      Reply.text(200, s"Stored ${stored.getName} (${request.body.length} bytes, ${request.header("X-Occm-Subject").getOrElse("no subject")})")
    }
  }

  private val host = new HttpHost("asup", port)(handle)
}
