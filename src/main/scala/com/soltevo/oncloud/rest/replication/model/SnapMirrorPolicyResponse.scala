/*
 * Turns SnapMirror policy and rule messages into flat response case classes, keeping each rule's
 * label and retention and the policy type as text; callers supply the default and supported flags
 * and an optional reason.
 */
package com.soltevo.oncloud.rest.replication.model

import com.soltevo.oncloud.simplicator.client.zapi.Messages.{SnapMirrorPolicy, SnapMirrorRule}

object SnapMirrorRuleResponse {
  implicit def modelRuleToResponseRule(rule: SnapMirrorRule): SnapMirrorRuleResponse = {
    SnapMirrorRuleResponse(rule)
  }

  implicit def modelRulesToResponseRules(rules: Seq[SnapMirrorRule]): Seq[SnapMirrorRuleResponse] = {
    rules.map(SnapMirrorRuleResponse(_))
  }

  def apply(rule: SnapMirrorRule): SnapMirrorRuleResponse = {
    SnapMirrorRuleResponse(rule.snapMirrorLabel, rule.retention)
  }
}

case class SnapMirrorRuleResponse(snapMirrorLabel: String, retention: Int)

object SnapMirrorPolicyResponse {
  def apply(policy: SnapMirrorPolicy, isDefault: Boolean, isSupported:Boolean, reason: Option[String]): SnapMirrorPolicyResponse = {
    // policy.rules becomes response rules through the implicit conversions in
    // SnapMirrorRuleResponse's companion.
    SnapMirrorPolicyResponse(policy.name, policy.comment, policy.policyType.toString, policy.rules, isDefault, isSupported, reason)
  }
}

case class SnapMirrorPolicyResponse(name: String, comment: String, policyType: String,
                                    rules: Seq[SnapMirrorRuleResponse], isDefault: Boolean, isSupported:Boolean, reason: Option[String]) {

  def setDefault(): SnapMirrorPolicyResponse = {
    // Returns a changed copy; the original instance keeps its flag.
    this.copy(isDefault = true)
  }

  def standardRules(): Seq[SnapMirrorRuleResponse] = {
    // Drops rules labelled sm_created or all_source_snapshots, so labels hourly, sm_created, daily
    // yield hourly, daily.
    rules.filter(r => {
      !(r.snapMirrorLabel == "sm_created" ||
        r.snapMirrorLabel == "all_source_snapshots")
    })
  }
}
