/*
 * Checks FileUtils.keepSpecificNumOfFiles on a temporary folder whose entries are aged by
 * backdating their modified times.
 */
package com.soltevo.oncloud.simplicator.common.utils

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class FileUtilsTest {

  /**
   * Creates a file or folder and backdates it by age minutes.
   */
  private def entry(dir: File, name: String, age: Int, directory: Boolean = false): File = {
    val f = new File(dir, name)
    if (directory) f.mkdir() else f.createNewFile()
    f.setLastModified(System.currentTimeMillis - age * 60000L)
    f
  }

  @Test def keepsTheNewestFilesAndLeavesDirectoriesUnlessAsked(): Unit = {
    val dir = Files.createTempDirectory("keep").toFile
    entry(dir, "old", 30); entry(dir, "new", 1); entry(dir, "middle", 10)
    val sub = new File(dir, "subdir")
    entry(entry(dir, "subdir", 0, directory = true), "inside", 60)
    // Backdated only after its child exists, because creating the child resets the folder's
    // modified time.
    sub.setLastModified(System.currentTimeMillis - 60 * 60000L)

    FileUtils.keepSpecificNumOfFiles(dir, 2)
    // The two newest files survive, and the older folder is left alone because directories are not
    // counted by default.
    assertEquals(Set("new", "middle", "subdir"), dir.list.toSet)

    FileUtils.keepSpecificNumOfFiles(dir, 1, includeDirectories = true)
    // With directories counted, only the single newest entry remains, and the folder goes with its
    // contents.
    assertEquals(Set("new"), dir.list.toSet)
    FileUtils.recursiveDelete(dir)
  }
}
