/*
 * Hibernate column type that keeps a string encrypted in the database and hands it to the entity
 * decrypted, plus the encrypt/decrypt helpers the code uses for secrets kept elsewhere (user keys,
 * proxy credentials in app.conf). The AES key lives in its own file beside app.conf, created with a
 * fresh random key the first time it is needed; it is not part of app.conf, which is why a backup
 * that must carry it writes keyString into the configuration for the archive only.
 */
package com.soltevo.oncloud.common.db

import java.io.{File, Serializable}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, StandardOpenOption}
import java.security.SecureRandom
import java.sql.{PreparedStatement, ResultSet, Types}
import java.util.{Base64, Objects}
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}
import javax.crypto.{Cipher, KeyGenerator}

import com.soltevo.oncloud.common.properties.OCCMProperties
import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.usertype.UserType

import scala.util.Try

class EncryptedStringType extends UserType {

  override def sqlTypes(): Array[Int] = Array(Types.VARCHAR)

  override def returnedClass(): Class[_] = classOf[String]

  override def equals(x: AnyRef, y: AnyRef): Boolean = Objects.equals(x, y)

  override def hashCode(x: AnyRef): Int = Objects.hashCode(x)

  override def nullSafeGet(rs: ResultSet, names: Array[String], session: SharedSessionContractImplementor, owner: AnyRef): AnyRef =
    EncryptedStringType.decrypt(rs.getString(names(0)))

  override def nullSafeSet(st: PreparedStatement, value: AnyRef, index: Int, session: SharedSessionContractImplementor): Unit =
    if (value == null) st.setNull(index, Types.VARCHAR)
    else st.setString(index, EncryptedStringType.encrypt(value.asInstanceOf[String]))

  // Strings are immutable, so the value itself serves as its copy and its cached form.
  override def deepCopy(value: AnyRef): AnyRef = value

  override def isMutable: Boolean = false

  override def disassemble(value: AnyRef): Serializable = value.asInstanceOf[Serializable]

  override def assemble(cached: Serializable, owner: AnyRef): AnyRef = cached.asInstanceOf[AnyRef]

  override def replace(original: AnyRef, target: AnyRef, owner: AnyRef): AnyRef = original
}

object EncryptedStringType {
  private val Algorithm = "AES"
  private val Transformation = "AES/GCM/NoPadding"
  private val IvLength = 12
  private val TagBits = 128
  private val random = new SecureRandom()

  def keyFile: File = new File(OCCMProperties.occmRoot, "db.key")

  @volatile private var keyInUse: Option[String] = None

  /**
   * The key, Base64-encoded, as kept in the key file, read once and then kept until a restore
   * replaces the file (useKeyFile). Reading it creates the file with a new random 128-bit key
   * (readable by the owner only) when there is none yet.
   */
  def keyString: String = keyInUse.getOrElse(synchronized {
    val file = keyFile
    if (!file.exists()) {
      val generator = KeyGenerator.getInstance(Algorithm)
      generator.init(128, random)
      val encoded = Base64.getEncoder.encodeToString(generator.generateKey().getEncoded)
      Option(file.getParentFile).foreach(_.mkdirs())
      Files.write(file.toPath, encoded.getBytes(UTF_8), StandardOpenOption.CREATE_NEW)
      Try(Files.setPosixFilePermissions(file.toPath, PosixFilePermissions.fromString("rw-------")))
    }
    val read = new String(Files.readAllBytes(file.toPath), UTF_8).trim
    keyInUse = Some(read)
    read
  })

  /**
   * Makes the key that the key file now holds the one in use (a restore writes the backup's key
   * there, and the restored rows and settings are encrypted with it).
   */
  def useKeyFile(): Unit = keyInUse = None

  private def key = new SecretKeySpec(Base64.getDecoder.decode(keyString), Algorithm)

  /**
   * A fresh random IV is put before the cipher text, so the same value encrypts differently each
   * time; null and "" stay as they are.
   */
  def encrypt(value: String): String =
    if (value == null || value.isEmpty) value
    else {
      val iv = new Array[Byte](IvLength)
      random.nextBytes(iv)
      val cipher = Cipher.getInstance(Transformation)
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TagBits, iv))
      Base64.getEncoder.encodeToString(iv ++ cipher.doFinal(value.getBytes(UTF_8)))
    }

  /**
   * Reverses encrypt; text that was not encrypted with this key fails with an exception.
   */
  def decrypt(value: String): String =
    if (value == null || value.isEmpty) value
    else {
      val bytes = Base64.getDecoder.decode(value)
      val cipher = Cipher.getInstance(Transformation)
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TagBits, bytes, 0, IvLength))
      new String(cipher.doFinal(bytes, IvLength, bytes.length - IvLength), UTF_8)
    }
}
