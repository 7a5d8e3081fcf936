/*
 * Returns the name of the UI welcome page, which is the first entry named like index*.html in a UI
 * folder on disk or inside a jar. A URL with any other protocol fails the match with a MatchError.
 */
package com.soltevo.oncloud.server

import java.io.File
import java.net.{URL, URLDecoder}
import java.util.regex.Pattern
import java.util.zip.ZipFile

import com.soltevo.oncloud.simplicator.using

import scala.collection.JavaConversions.enumerationAsScalaIterator

object WebUtils {
  private val welcomeFilePattern: Pattern = "index.*\\.html".r.pattern
  private val fromJarPattern = "jar:file:(.*)!/(.*)".r

  def findWelcomePage(uiResource: URL): String = {
    val resources: List[String] = uiResource.getProtocol match {
      case "file" =>
        new File(uiResource.toURI).listFiles().map(_.getName).toList
      case "jar" =>
        // Lists the entries below the folder inside the jar, relative to that folder
        val fromJarPattern(jarFile, folder) = uiResource.toExternalForm
        using(new ZipFile(new File(URLDecoder.decode(jarFile, "utf-8")))) {
          _.entries().toList
            .map(_.getName)
            .filter(_.startsWith(folder))
            .map(_.substring(folder.length + 1))
        }
    }
    // The whole name must match, so index-1a2b.html qualifies and main.html does not.
    resources.find(f => welcomeFilePattern.matcher(f).matches()).getOrElse {
      throw new RuntimeException(s"Unknown UI resource URL protocol: $uiResource")
    }
  }
}
