/*
 * Marks a request message that a simplicator client sends as the JSON body of a call; the audit
 * hook records it as the call's parameters.
 */
package com.soltevo.oncloud.simplicator.audit

trait AuditableMessage
