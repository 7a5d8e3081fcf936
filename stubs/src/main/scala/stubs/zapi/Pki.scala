/*
 * Part of the stand-in for a storage cluster's management API (replaces the certificate work a
 * real cluster does): key pairs, certificate signing requests, a cluster's self-signed server
 * certificate and the common name of an installed certificate, all as PEM text, with BouncyCastle.
 */
package stubs.zapi

import java.io.{ByteArrayInputStream, StringWriter}
import java.math.BigInteger
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.{KeyPair, KeyPairGenerator, PrivateKey}
import java.util.Date
import javax.naming.ldap.LdapName

import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.{X500Name, X500NameBuilder}
import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

import scala.collection.JavaConverters._
import scala.util.Try

object Pki {

  private def keyPair(): KeyPair = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }

  private def pem(value: AnyRef): String = {
    val text = new StringWriter()
    val writer = new JcaPEMWriter(text)
    writer.writeObject(value)
    writer.close()
    text.toString
  }

  private def name(parts: Seq[(org.bouncycastle.asn1.ASN1ObjectIdentifier, String)]): X500Name =
    parts.filter(_._2.nonEmpty).foldLeft(new X500NameBuilder(BCStyle.INSTANCE))((b, p) => b.addRDN(p._1, p._2)).build()

  private def signer(keys: KeyPair) = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate)

  /**
   * A request for a certificate of this subject, and its private key.
   */
  def csr(commonName: String, email: String, company: String, organizationUnit: String): (String, String) = {
    val keys = keyPair()
    val subject = name(Seq(BCStyle.CN -> commonName, BCStyle.O -> company, BCStyle.OU -> organizationUnit, BCStyle.EmailAddress -> email))
    (pem(new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic).build(signer(keys))), pem(keys.getPrivate))
  }

  def selfSigned(commonName: String): String = pem(selfSignedWithKey(commonName)._2)

  /**
   * A new private key and the self-signed certificate of its public key for this name.
   */
  def selfSignedWithKey(commonName: String): (PrivateKey, X509Certificate) = {
    val keys = keyPair()
    val subject = name(Seq(BCStyle.CN -> commonName))
    val now = System.currentTimeMillis()
    (keys.getPrivate, new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
      BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365L * 86400000L), subject, keys.getPublic).build(signer(keys))))
  }

  /**
   * The common name of a PEM certificate, or None when the text is no certificate.
   */
  def commonName(certificate: String): Option[String] = Try {
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.trim.getBytes("US-ASCII"))).asInstanceOf[X509Certificate]
    new LdapName(cert.getSubjectX500Principal.getName).getRdns.asScala.find(_.getType.equalsIgnoreCase("CN")).map(_.getValue.toString)
  }.toOption.flatten
}
