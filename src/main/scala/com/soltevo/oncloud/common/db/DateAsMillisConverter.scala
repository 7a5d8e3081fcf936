/*
 * Stores a java.util.Date as its epoch milliseconds, the form the audit service writes its dates
 * in (audit_group.start_date, audit_group_record.date).
 */
package com.soltevo.oncloud.common.db

import java.util.Date
import javax.persistence.{AttributeConverter, Converter}

@Converter
class DateAsMillisConverter extends AttributeConverter[Date, java.lang.Long] {
  override def convertToDatabaseColumn(date: Date): java.lang.Long = Option(date).map(d => java.lang.Long.valueOf(d.getTime)).orNull

  override def convertToEntityAttribute(millis: java.lang.Long): Date = Option(millis).map(m => new Date(m.longValue)).orNull
}
