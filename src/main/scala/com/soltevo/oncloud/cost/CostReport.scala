/*
 * Reads the AWS detailed billing report ("detailed billing report with resources and tags") that
 * AWS delivers into a user's cost bucket: one object per payer account and month, named
 * "<account>-aws-billing-detailed-line-items-with-resources-and-tags-YYYY-MM.csv.zip", a zip that
 * holds one CSV file. Its first line names the columns; of them this reads "ProductName",
 * "UsageType", "UnBlendedCost" (older reports without unblended columns have "Cost") and the
 * working environment's resource tag, a column "user:WorkingEnvironmentId" (the program tags every
 * resource of a working environment with it, see VsaWorkingEnvironmentOperations.resourceTags).
 * Lines without that tag (other resources, account and invoice totals) are not counted.
 */
package com.soltevo.oncloud.cost

import java.io.{File, FileInputStream}
import java.util.zip.ZipInputStream

import com.soltevo.oncloud.simplicator.using

import scala.io.Source

object CostReport {

  val ReportNameInfix = "-aws-billing-detailed-line-items-with-resources-and-tags-"

  val WorkingEnvironmentTagColumn = "user:WorkingEnvironmentId"

  /**
   * Usage types that pay for stored data: EBS volumes and snapshots ("EBS:VolumeUsage.gp2",
   * "EBS:SnapshotUsage", with a region prefix such as "USE1-") and S3 storage
   * ("TimedStorage-ByteHrs", "TimedStorage-SIA-ByteHrs").
   */
  val StorageUsageTypes = Seq("EBS:VolumeUsage", "EBS:SnapshotUsage", "TimedStorage")

  case class CostKey(workingEnvironmentId: String, productName: String)

  case class Amounts(amount: Double, storageAmount: Double) {
    def +(other: Amounts): Amounts = Amounts(amount + other.amount, storageAmount + other.storageAmount)
  }

  /**
   * Whether an object key is a report of the month (YYYY-MM).
   */
  def isReportOf(key: String, month: String): Boolean =
    key.endsWith(s"$ReportNameInfix$month.csv.zip")

  def isStorage(usageType: String): Boolean = StorageUsageTypes.exists(usageType.contains)

  /**
   * Sums the cost of the report lines per working environment and product. The first line is the
   * header; the lines are read once, in order, so a large report is never held whole.
   */
  def sum(lines: Iterator[String]): Map[CostKey, Amounts] = {
    if (!lines.hasNext) Map.empty
    else {
      val header = splitLine(lines.next()).zipWithIndex.toMap
      val costColumn = header.getOrElse("UnBlendedCost", header("Cost"))
      val productColumn = header("ProductName")
      val usageTypeColumn = header.get("UsageType")
      header.get(WorkingEnvironmentTagColumn).fold(Map.empty[CostKey, Amounts]) { tagColumn =>
        lines.foldLeft(Map.empty[CostKey, Amounts]) { (sums, line) =>
          val fields = splitLine(line)
          val weId = field(fields, tagColumn)
          val cost = field(fields, costColumn)
          if (weId.isEmpty || cost.isEmpty) sums
          else {
            val amount = cost.toDouble
            val storage = if (usageTypeColumn.exists(c => isStorage(field(fields, c)))) amount else 0.0
            val key = CostKey(weId, field(fields, productColumn))
            sums.updated(key, sums.getOrElse(key, Amounts(0, 0)) + Amounts(amount, storage))
          }
        }
      }
    }
  }

  /**
   * Sums the CSV file inside a downloaded report zip.
   */
  def sumZip(file: File): Map[CostKey, Amounts] =
    using(new ZipInputStream(new FileInputStream(file))) { zip =>
      Iterator.continually(zip.getNextEntry).takeWhile(_ != null).find(_.getName.endsWith(".csv"))
        .fold(Map.empty[CostKey, Amounts])(_ => sum(Source.fromInputStream(zip, "UTF-8").getLines()))
    }

  private def field(fields: IndexedSeq[String], index: Int): String =
    if (index < fields.length) fields(index).trim else ""

  /**
   * Splits one CSV line: fields are separated by commas and may be quoted, a quote inside a quoted
   * field written twice.
   */
  def splitLine(line: String): IndexedSeq[String] = {
    val fields = Vector.newBuilder[String]
    val current = new StringBuilder
    var quoted = false
    var i = 0
    while (i < line.length) {
      val c = line.charAt(i)
      if (quoted) {
        if (c == '"' && i + 1 < line.length && line.charAt(i + 1) == '"') { current += '"'; i += 1 }
        else if (c == '"') quoted = false
        else current += c
      } else if (c == '"') quoted = true
      else if (c == ',') { fields += current.toString; current.clear() }
      else current += c
      i += 1
    }
    fields += current.toString
    fields.result()
  }
}
