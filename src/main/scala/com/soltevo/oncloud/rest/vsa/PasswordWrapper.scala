/*
 * Wraps a single password value typed by its validation pattern.
 */
package com.soltevo.oncloud.rest.vsa

import com.soltevo.oncloud.rest.validation.PatternValidators.SvmPassword

case class PasswordWrapper(password: SvmPassword)
