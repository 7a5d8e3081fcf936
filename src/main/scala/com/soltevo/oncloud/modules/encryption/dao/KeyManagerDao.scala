/*
 * Creates, updates and looks up KeyManager records, checking each candidate against the stored
 * ones before writing. Create validates against every stored manager and then saves a new one.
 * Update loads one manager by public id inside a transaction, validates against all the others,
 * then sets its fields in place. validate is the shared gate: it throws IllegalArgumentException
 * on the first rule that fails, so nothing is written when a check fails.
 */
package com.soltevo.oncloud.modules.encryption.dao

import com.soltevo.oncloud.common.dao.{BaseEntityDaoImpl, Persistence}
import com.soltevo.oncloud.common.CommonValidator._
import com.soltevo.oncloud.modules.encryption.model.{KeyManager, UserNameField}
import org.apache.commons.lang.StringUtils

/**
  * Data access methods for Key Manager.
  *
  */
class KeyManagerDao extends BaseEntityDaoImpl[KeyManager] {

  /**
    * Create KeyManager
    *
    * @param name          The name.
    * @param address       The address url.
    * @param usernameField The username field.
    * @param usernameValue The username value.
    * @return The KeyManager.
    */
  def createKeyManger(name: String, address: String, usernameField: String, usernameValue: String): KeyManager = {
    // The full list is read before saving, so a new manager must differ in both name and address
    // from every existing one.
    val all = getAll
    validate(name, address, usernameField, usernameValue, all)

    save(KeyManager(name = name, address = address, usernameField = usernameField, usernameValue = usernameValue))
  }

  /**
    * Update KeyManager.
    *
    * @param publicId      The publick id.
    * @param name          The name.
    * @param address       the address url.
    * @param usernameField The username field.
    * @param usernameValue The username value.
    * @return The KeyManager.
    */
  def updateKeyManger(publicId: String, name: String, address: String, usernameField: String, usernameValue: String): KeyManager =
    Persistence.inTransaction { em =>
      val keyManager = getByPublicId(publicId)
        .getOrElse(throw new IllegalArgumentException(s"Could not find key manger with public id $publicId"))

      // Excluding the edited manager lets an update keep its own name and address without tripping
      // the duplicate checks.
      val allButSelf = getAll.filterNot(_ == keyManager)
      // A null field forces a null value, so a null field with value "x" is validated as both
      // empty instead of raising the mismatch error.
      val usernameValueToUse = if (usernameField == null) null else usernameValue
      validate(name, address, usernameField, usernameValueToUse, allButSelf)

      keyManager.name = name
      keyManager.address = address
      keyManager.usernameField = usernameField
      keyManager.usernameValue = usernameValueToUse
      keyManager
    }

  /**
   * Checks run in this order: field and value pairing, duplicate name, duplicate address, field
   * validity, then email format. If both the name and the address are taken, only the name error
   * is thrown.
   */
  def validate(name: String, address: String, usernameField: String, usernameValue: String, all: Seq[KeyManager]): Unit = {
    // Validate KM certificate cannot contain a username field and not a value and vice versa.
    if ((StringUtils.isEmpty(usernameField) && !StringUtils.isEmpty(usernameValue)) || (!StringUtils.isEmpty(usernameField) && StringUtils.isEmpty(usernameValue)))
      throw new IllegalArgumentException("Username field in client certificate and KM username should both have values, or should both be empty")

    // Validate key manger with the same name or same address not exist.
    all.find(_.name == name).fold {
      // KeyManager with this address cannot already exist.
      all.find(_.address == address).fold {
        // Make sure username field is valid
        UserNameField.validate(usernameField)
        // If usernameField is EMAIL, the usernameValue needs to be an email.
        if (usernameField == UserNameField.EmailAddress.toString) {
          // Email format is checked only when the field equals the EmailAddress name; this code
          // sets no format rule on values for other fields.
          validateEmail(usernameValue)
        }
      }(_ => throw new IllegalArgumentException(s"Key manager with address $address already exists"))
    }(_ => throw new IllegalArgumentException(s"Key manager with name $name already exists"))
  }

  /**
    * Check if key manager exists that has given address.
    *
    * @param address The address.
    * @return The key manager object.
    */
  def byAddress(address: String): Option[KeyManager] = getAll.find(_.address == address)
}
