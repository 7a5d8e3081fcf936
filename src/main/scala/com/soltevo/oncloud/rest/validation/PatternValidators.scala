/*
 * Defines one regular-expression rule per kind of string field, wraps each rule in its own case
 * class, and supplies Jackson serializers so those fields travel as plain JSON strings. Patterns
 * holds one PatternMessage per rule. PatternValidators declares a case class per rule that passes
 * that PatternMessage to ValidatesWith, plus implicit conversions from a bare String to each case
 * class. PatternSerializers reads any JSON scalar as text into the case class and writes the
 * wrapped string back out. All three objects list the rules in the same order, so adding a rule
 * means one entry in each marked block.
 */
package com.soltevo.oncloud.rest.validation

/**
 * Pairs a compiled pattern with a readable description of it. The two are independent: editing the
 * regex leaves the message as it was, and the reverse.
 */
case class PatternMessage(regex: scala.util.matching.Regex, message: String)

/**
 * Each val is built when the object is first used, and .r compiles its regex then, so a malformed
 * pattern fails that initialization rather than a later match. Nearly every pattern is anchored
 * with ^ and $ and must cover the whole string; fqdn gets the same effect from anchors inside its
 * lookahead and group.
 */
object Patterns {
  /* BEGIN-PATTERNMESSAGE-LIST-1 */
  val extensionName = PatternMessage(
    """^.{1,22}$""".r,
    "Please enter a name that is less than 23 characters."
  )
  /**
   * Under Java's default flags \w means ASCII letters, digits and underscore. The {0,255} bound
   * lets the empty string pass. For example "" and "env:prod/web" match, while "a#b" fails on the
   * #.
   */
  val amazonTagValue = PatternMessage(
    """^[\w \+\-\=\.\_\:\/\@]{0,255}$""".r,
    "Amazon tag values may not exceed 255 characters and may contain letters, numbers spaces, or the special characters + - = . _ : / @"
  )
  /**
   * The first letter counts toward the length, so the {2,31} tail gives 3 to 32 characters in all.
   * The negative lookahead runs before every tail character and rejects any listed symbol. For
   * example "ab" fails on length, "user1" passes, and "a/b1" fails at the slash.
   */
  val svmUsername = PatternMessage(
    """^[a-zA-Z](?:(?!["\*\+,/:;<=>\?\[\\\]]).){2,31}$""".r,
    "Please enter a name that starts with a letter, is 3 to 32 characters in length, and not containing the characters \" * + , / : ; < = > ? [ \\\\ ]"
  )
  // This restricts the email address to a maximum length of 255 characters.
  val email = PatternMessage(
    """^(?=.{0,255}$)[a-zA-Z0-9_\+-]+(\.[a-zA-Z0-9_\+-]+)*@[a-zA-Z0-9-]+(\.[a-zA-Z0-9-]+)*\.([a-zA-Z]{2,})$""".r,
    "Please enter a valid email address that is 255 or fewer characters in length."
  )
  /**
   * Accepts 1 to 512 characters of anything except line terminators, because . does not match them
   * without the DOTALL flag. An empty key fails.
   */
  val azureTagKey = PatternMessage(
    """^.{1,512}$""".r,
    "Azure tag keys must be between 1 and 512 characters long"
  )
  val cidr = PatternMessage(
    """^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])(\/([1-9]|[1-2][0-9]|3[0-2]))$""".r,
    "Please enter a valid CIDR block."
  )
  /**
   * One leading letter plus up to 63 further characters gives 1 to 64 in all, so "k" passes and
   * "1key" fails on its first character.
   */
  val keyManagerUsername = PatternMessage(
    """^[a-zA-Z]([a-zA-Z0-9_.\-]{0,63})$""".r,
    "Please enter name that starts with a letter, is 1 to 64 characters long, and contains only letters, numbers, hyphens (-), underscores (_) or periods (.)."
  )
  /**
   * The first lookahead caps the whole string at 50 characters, the next two each require a digit
   * and a letter somewhere, and .{8,} sets the minimum, so the range is 8 to 50. For example
   * "abcdefg1" passes, "abcdefgh" fails for lack of a digit, and "abc1" fails on length. Other
   * characters, non-ASCII ones included, are allowed.
   */
  val svmPassword = PatternMessage(
    """^(?=.{0,50}$)(?=.*\d)(?=.*[a-zA-Z]).{8,}$""".r,
    "Password must be between 8 and 50 characters in length, with at least one character and one digit."
  )
  /**
   * Empty input passes. Because . excludes line terminators, a short value that contains a newline
   * still fails.
   */
  val string500 = PatternMessage(
    """^.{0,500}$""".r,
    "Please enter a string that is 500 or fewer characters in length."
  )
  /**
   * The name must start with a lowercase letter, and no uppercase letter may appear anywhere,
   * unlike volumeName. The leading letter plus up to 149 more gives 1 to 150 characters, so
   * "aggr1" passes and "Aggr1" fails.
   */
  val aggregateName = PatternMessage(
    """^[a-z][0-9a-z_]{0,149}$""".r,
    "Please enter a name that starts with an alphabetic character and contains only numbers, lower case letters or underscore and is 150 or fewer characters in length."
  )
  /**
   * The class \x00-\x7F covers the 128 ASCII code points, control characters and newlines
   * included. So "a\nb" passes, while any accented or non-Latin character fails. The length must
   * be 2 to 255.
   */
  val stringAtLeast2 = PatternMessage(
    """^[\x00-\x7F]{2,255}$""".r,
    "Please enter a string that is between 2 to 255 characters in length. The string must not contain non-English letters"
  )
  /**
   * Uses the same ASCII class as stringAtLeast2 but with a lower bound of 1. Only empty, non-ASCII
   * or longer-than-255 input is refused.
   */
  val stringNotEmpty255 = PatternMessage(
    """^[\x00-\x7F]{1,255}$""".r,
    "Please enter a string that is 255 or fewer characters in length. The string must not contain non-English letters"
  )
  /**
   * A fixed seven-digit prefix is followed by exactly 13 digits, so a valid value is always 20
   * digits long. One digit more or fewer fails.
   */
  val vsaPlatformSerialNumber = PatternMessage(
    """^(9012013)([0-9]{13})$""".r,
    "Platform serial number is invalid."
  )
  val activeDirectoryUsersGroups = PatternMessage(
    """^[a-zA-Z0-9~!@#$%^&*()\\\-_. ]+(;[a-zA-Z0-9~!@#$%^&*()\\\-_. ]+)*;?$""".r,
    "Enter users and groups separated by a semicolon."
  )
  /**
   * A leading letter of either case, then up to 149 letters, digits or underscores, for 1 to 150
   * in all. For example "vol_1" passes and "vol-1" does not.
   */
  val volumeName = PatternMessage(
    """^[a-zA-Z][0-9a-zA-Z_]{0,149}$""".r,
    "Please enter a name that starts with an alphabetic character and contains only numbers, letters or underscore and is 150 or fewer characters in length."
  )
  /**
   * The lookahead checks that 1 to 40 non-line-terminator characters run to the end, and .* then
   * consumes them. Empty input and anything containing a newline fail.
   */
  val lastName = PatternMessage(
    """^(?=.{1,40}$).*""".r,
    "Please enter a last name that is 40 or fewer characters in length."
  )
  /**
   * Same rule as lastName, with its own message. Spaces and punctuation are allowed, so "Mary Ann"
   * passes.
   */
  val firstName = PatternMessage(
    """^(?=.{1,40}$).*""".r,
    "Please enter a first name that is 40 or fewer characters in length."
  )
  /**
   * An exact, case-sensitive match against two literals. For example "normal" and " HIGH" both
   * fail.
   */
  val writingSpeedState = PatternMessage(
    """^(NORMAL|HIGH)$""".r,
    "Writing speed must be one of 'NORMAL' or 'HIGH'"
  )
  /**
   * A leading letter plus up to 39 letters, digits, underscores, dots, commas or hyphens. The
   * escaped hyphen is literal, so "svm-1.a" passes and "svm 1" fails on the space.
   */
  val svmName = PatternMessage(
    """^[a-zA-Z][0-9a-zA-Z_.,\-]{0,39}$""".r,
    "Please enter a name that starts with an alphabetic character and contains only alphanumeric characters and the special characters . , - or _ and is 40 or fewer characters in length."
  )
  /**
   * Lookaheads cap the length at 50 and require an ASCII digit and an ASCII letter. Every
   * character must also be ASCII and must not start the lowercase sequence admin. So "Secret123"
   * passes, "myadmin99" fails at the a of admin, and "Admin1234" passes because the check is
   * case-sensitive. The {8,} count with the cap gives 8 to 50 characters.
   */
  val vsaSvmPassword = PatternMessage(
    """^(?=.{0,50}$)(?=[\x00-\x7F]*[0-9])(?=[\x00-\x7F]*[a-zA-Z])((?!admin)[\x00-\x7F]){8,}$""".r,
    "Enter a password that is between 8 and 50 characters in length. The password must contain at least one English letter and one number. The password must not contain non-English letters or admin."
  )
  /**
   * The outer lookahead limits the total length to 1 to 254. Each label before a dot is 1 to 63
   * letters, digits, underscores or hyphens, and (?!\d+\.) refuses a label made only
   * of digits before its dot. The string must end with two or more letters. For example
   * "host.example.com" and "1a.example.com" pass, "123.example.com" fails, and "example" passes
   * because no dot is required.
   */
  val fqdn = PatternMessage(
    """(?=^.{1,254}$)(^(?:(?!\d+\.)[a-zA-Z0-9_\-]{1,63}\.)*[a-zA-Z0-9_\-]*(?:[a-zA-Z]{2,})$)""".r,
    "Value does not conform with a fully qualified domain name"
  )
  /**
   * The same shape as workingEnvironmentName but without underscores: a leading letter, then
   * letters or digits only, 1 to 40 characters.
   */
  val azureWorkingEnvironmentName = PatternMessage(
    """^[a-zA-Z][0-9a-zA-Z]{0,39}$""".r,
    "Please enter a name that starts with an alphabetic character and contains only numbers, letters and is 40 or fewer characters in length."
  )
  val ipAddress = PatternMessage(
    """^(\d|[1-9]\d|1\d\d|2([0-4]\d|5[0-5]))\.(\d|[1-9]\d|1\d\d|2([0-4]\d|5[0-5]))\.(\d|[1-9]\d|1\d\d|2([0-4]\d|5[0-5]))\.(\d|[1-9]\d|1\d\d|2([0-4]\d|5[0-5]))$""".r,
    "Please enter a valid IP address."
  )
  /**
   * Lowercase only, so "Example.com" fails. Each dot-terminated label is a run of lowercase
   * letters, digits or * followed by hyphen-joined segments, and the final label is two or more
   * letters with no trailing dot. "localhost" is the only dotless name accepted. For example
   * "*.example.com" and "my-host.example.com" pass, while "host-.example.com" fails.
   */
  val dnsName = PatternMessage(
    """^((([*a-z0-9]+(-[a-z0-9]+)*\.)+[a-z]{2,})|localhost)$""".r,
    "Enter valid DNS names (without any white-spaces)"
  )
  /**
   * Exact lowercase literals; the underscore in full_control is required.
   */
  val cifsPermission = PatternMessage(
    """^(read|change|full_control|no_access)$""".r,
    "CIFS Share User Permission must be one of 'read', 'change', 'full_control' or 'no_access'"
  )
  /**
   * Accepts 0 to 256 characters, so an empty value passes, unlike azureTagKey.
   */
  val azureTagValue = PatternMessage(
    """^.{0,256}$""".r,
    "Azure tag values may not exceed 256 characters"
  )
  /**
   * \S rejects spaces, tabs and newlines anywhere. Any other character, punctuation and non-ASCII
   * letters included, counts toward the 15-character limit.
   */
  val netBiosName = PatternMessage(
    """^[\S]{1,15}$""".r,
    "Enter a valid NetBIOS name. (up to 15 characters)"
  )
  /**
   * A leading letter, then letters, digits or underscores, 1 to 40 characters. For example "we_1"
   * passes, while "1we" and "my-we" fail.
   */
  val workingEnvironmentName = PatternMessage(
    """^[a-zA-Z][0-9a-zA-Z_]{0,39}$""".r,
    "Please enter a name that starts with an alphabetic character and contains only numbers, letters or underscores (_) and is 40 or fewer characters in length."
  )
  /**
   * ASCII only, with a 6-character minimum and no upper bound in the pattern. For example "abc123"
   * passes, while "abc12" fails, as does any value containing a non-ASCII character.
   */
  val userPassword = PatternMessage(
    """^[\x00-\x7F]{6,}$""".r,
    "Please enter password with at least 6 characters"
  )
  /**
   * Attribute names are limited to uppercase CN, OU or DC. Each is followed by = and a non-empty
   * value without commas, and the parts are joined by commas with no space after them. For example
   * "CN=Users,DC=example,DC=local" passes, while "cn=Users", "CN=Users, DC=example" and
   * "O=example" fail.
   */
  val activeDirectoryDistinguishedName = PatternMessage(
    """^(CN|OU|DC)=[^,]+(,(CN|OU|DC)=[^,]+)*$""".r,
    "Value does not conform with an Active Directory Distinguished Name"
  )
  /**
   * Same rule as string500 with a bound of 255: empty input passes and line terminators fail.
   */
  val string255 = PatternMessage(
    """^.{0,255}$""".r,
    "Please enter a string that is 255 or fewer characters in length."
  )
  /**
   * An optional leading minus, then one or more digits. For example "-5", "0" and "007" match,
   * while "+5", "1.0" and "" do not.
   */
  val integer = PatternMessage(
    """^[-]?\d+$""".r,
    "Enter a whole number larger than zero and less than 2147483647"
  )
  /**
   * The same regex as volumeName: a leading letter of either case, then letters, digits or
   * underscores, 1 to 150 characters.
   */
  val keyManagerName = PatternMessage(
    """^[a-zA-Z][0-9a-zA-Z_]{0,149}$""".r,
    "Please enter a name that starts with an alphabetic character and contains only numbers, letters or underscore and is 150 or fewer characters in length."
  )
  /**
   * A fixed three-digit prefix, any four digits, six literal zeros, then seven digits, for 20
   * digits in all. A value whose 8th to 13th digits are not all zero fails.
   */
  val azureVsaPlatformSerialNumber = PatternMessage(
    """^(903)([0-9]{4})(000000)[0-9]{7}$""".r,
    "Platform serial number is invalid."
  )
  /**
   * The first and last characters come from a class without a space, and up to 78 between them
   * come from the same class plus space. So the name is 1 to 80 characters and cannot begin or
   * end with a space. For
   * example "my share" and "$data" pass, while " data" and "a+b" fail.
   */
  val CIFSShareName = PatternMessage(
    """^[!@#$%&'_\-.~(){}a-zA-Z0-9](?:[!@#$%&'_\-.~(){}a-zA-Z0-9 ]{0,78}[!@#$%&'_\-.~(){}a-zA-Z0-9])?$""".r,
    "Share name should be up to 80 characters not start or end with a whitespace or " + "contain the characters + [ ]  / \\\\ : ; | < >  ? * = ,"
  )
  /**
   * The (?!aws:) lookahead is case-sensitive and checks only the start. So "aws:name" fails while
   * "AWS:name" and "app:aws:name" pass. Otherwise it uses the same character set as
   * amazonTagValue, with a length of 1 to 127.
   */
  val amazonTagKey = PatternMessage(
    """^(?!aws:)[\w \+\-\=\.\_\:\/\@]{1,127}$""".r,
    "Amazon tag keys may not start with 'aws:', must be between 1 and 127 characters long and may contain letters, numbers spaces, or the special characters + - = . _ : / @"
  )
  /**
   * The same 20-digit shape as vsaPlatformSerialNumber but with a different fixed seven-digit
   * prefix. A value that matches one of the two can never match the other.
   */
  val haVsaPlatformSerialNumber = PatternMessage(
    """^(9012014)([0-9]{13})$""".r,
    "Platform serial number is invalid."
  )
  /**
   * Five groups of four ASCII letters or digits joined by hyphens, 24 characters in all. Case is
   * not restricted, and no other separator is accepted.
   */
  val vsaPlatformLicense = PatternMessage(
    """^[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}$""".r,
    "Platform license key is invalid."
  )
  /**
   * After a leading letter, [ -~] is the printable ASCII range from space to tilde. So spaces and
   * punctuation are allowed, but tabs and non-ASCII characters are not. The total length is 1 to
   * 40.
   */
  val tenantName = PatternMessage(
    """^[a-zA-Z][ -~]{0,39}$""".r,
    "Please enter a name that starts with an alphabetic character and is 40 or fewer characters in length."
  ) /* END-PATTERNMESSAGE-LIST-1 */
}

/**
 * Every conversion below takes a String and returns a different case class. The compiler therefore
 * picks one only by the type expected at the call site, and only where these members are imported.
 * The case class Integer here shadows java.lang.Integer wherever PatternValidators._ is imported,
 * as it is in PatternSerializers.
 */
object PatternValidators {

  // Implicit conversions from plain strings to the pattern-validated value classes below.
  /* BEGIN-VALIDATESWITH-LIST-1 */
  implicit def unpimpExtensionName( string: String ) = ExtensionName( string )
  /**
   * Return types are inferred from the constructor call. Each def only calls the matching
   * constructor, so whatever ValidatesWith does with the pattern happens at that point.
   */
  implicit def unpimpAmazonTagValue( string: String ) = AmazonTagValue( string )
  implicit def unpimpSvmUsername( string: String ) = SvmUsername( string )
  implicit def unpimpEmail( string: String ) = Email( string )
  implicit def unpimpAzureTagKey( string: String ) = AzureTagKey( string )
  implicit def unpimpCidr( string: String ) = Cidr( string )
  implicit def unpimpKeyManagerUsername( string: String ) = KeyManagerUsername( string )
  implicit def unpimpSvmPassword( string: String ) = SvmPassword( string )
  implicit def unpimpString500( string: String ) = String500( string )
  implicit def unpimpAggregateName( string: String ) = AggregateName( string )
  implicit def unpimpStringAtLeast2( string: String ) = StringAtLeast2( string )
  implicit def unpimpStringNotEmpty255( string: String ) = StringNotEmpty255( string )
  implicit def unpimpVsaPlatformSerialNumber( string: String ) = VsaPlatformSerialNumber( string )
  implicit def unpimpActiveDirectoryUsersGroups( string: String ) = ActiveDirectoryUsersGroups( string )
  implicit def unpimpVolumeName( string: String ) = VolumeName( string )
  implicit def unpimpLastName( string: String ) = LastName( string )
  implicit def unpimpFirstName( string: String ) = FirstName( string )
  implicit def unpimpWritingSpeedState( string: String ) = WritingSpeedState( string )
  implicit def unpimpSvmName( string: String ) = SvmName( string )
  implicit def unpimpVsaSvmPassword( string: String ) = VsaSvmPassword( string )
  implicit def unpimpFqdn( string: String ) = Fqdn( string )
  implicit def unpimpAzureWorkingEnvironmentName( string: String ) = AzureWorkingEnvironmentName( string )
  implicit def unpimpIpAddress( string: String ) = IpAddress( string )
  implicit def unpimpDnsName( string: String ) = DnsName( string )
  implicit def unpimpCifsPermission( string: String ) = CifsPermission( string )
  implicit def unpimpAzureTagValue( string: String ) = AzureTagValue( string )
  implicit def unpimpNetBiosName( string: String ) = NetBiosName( string )
  implicit def unpimpWorkingEnvironmentName( string: String ) = WorkingEnvironmentName( string )
  implicit def unpimpUserPassword( string: String ) = UserPassword( string )
  implicit def unpimpActiveDirectoryDistinguishedName( string: String ) = ActiveDirectoryDistinguishedName( string )
  implicit def unpimpString255( string: String ) = String255( string )
  /**
   * Produces PatternValidators.Integer, which holds text, not java.lang.Integer or any numeric
   * value.
   */
  implicit def unpimpInteger( string: String ) = Integer( string )
  implicit def unpimpKeyManagerName( string: String ) = KeyManagerName( string )
  implicit def unpimpAzureVsaPlatformSerialNumber( string: String ) = AzureVsaPlatformSerialNumber( string )
  implicit def unpimpCIFSShareName( string: String ) = CIFSShareName( string )
  implicit def unpimpAmazonTagKey( string: String ) = AmazonTagKey( string )
  implicit def unpimpHaVsaPlatformSerialNumber( string: String ) = HaVsaPlatformSerialNumber( string )
  implicit def unpimpVsaPlatformLicense( string: String ) = VsaPlatformLicense( string )
  /**
   * A new rule needs a def here, a case class below and a serializer pair in PatternSerializers,
   * each inserted at the same position in its list.
   */
  implicit def unpimpTenantName( string: String ) = TenantName( string )
  /* END-VALIDATESWITH-LIST-1 */

  /* BEGIN-PIMPED-LIST-1 */
  case class ExtensionName( _1: String ) extends ValidatesWith( Patterns.extensionName )
  /**
   * The wrapped string is the single field _1, which every serializer reads. Being a case class,
   * two instances with the same _1 are equal and share a hash code.
   */
  case class AmazonTagValue( _1: String ) extends ValidatesWith( Patterns.amazonTagValue )
  case class SvmUsername( _1: String ) extends ValidatesWith( Patterns.svmUsername )
  case class Email( _1: String ) extends ValidatesWith( Patterns.email )
  case class AzureTagKey( _1: String ) extends ValidatesWith( Patterns.azureTagKey )
  case class Cidr( _1: String ) extends ValidatesWith( Patterns.cidr )
  case class KeyManagerUsername( _1: String ) extends ValidatesWith( Patterns.keyManagerUsername )
  case class SvmPassword( _1: String ) extends ValidatesWith( Patterns.svmPassword )
  case class String500( _1: String ) extends ValidatesWith( Patterns.string500 )
  case class AggregateName( _1: String ) extends ValidatesWith( Patterns.aggregateName )
  case class StringAtLeast2( _1: String ) extends ValidatesWith( Patterns.stringAtLeast2 )
  case class StringNotEmpty255( _1: String ) extends ValidatesWith( Patterns.stringNotEmpty255 )
  case class VsaPlatformSerialNumber( _1: String ) extends ValidatesWith( Patterns.vsaPlatformSerialNumber )
  case class ActiveDirectoryUsersGroups( _1: String ) extends ValidatesWith( Patterns.activeDirectoryUsersGroups )
  case class VolumeName( _1: String ) extends ValidatesWith( Patterns.volumeName )
  case class LastName( _1: String ) extends ValidatesWith( Patterns.lastName )
  case class FirstName( _1: String ) extends ValidatesWith( Patterns.firstName )
  case class WritingSpeedState( _1: String ) extends ValidatesWith( Patterns.writingSpeedState )
  case class SvmName( _1: String ) extends ValidatesWith( Patterns.svmName )
  case class VsaSvmPassword( _1: String ) extends ValidatesWith( Patterns.vsaSvmPassword )
  case class Fqdn( _1: String ) extends ValidatesWith( Patterns.fqdn )
  case class AzureWorkingEnvironmentName( _1: String ) extends ValidatesWith( Patterns.azureWorkingEnvironmentName )
  case class IpAddress( _1: String ) extends ValidatesWith( Patterns.ipAddress )
  case class DnsName( _1: String ) extends ValidatesWith( Patterns.dnsName )
  case class CifsPermission( _1: String ) extends ValidatesWith( Patterns.cifsPermission )
  case class AzureTagValue( _1: String ) extends ValidatesWith( Patterns.azureTagValue )
  case class NetBiosName( _1: String ) extends ValidatesWith( Patterns.netBiosName )
  case class WorkingEnvironmentName( _1: String ) extends ValidatesWith( Patterns.workingEnvironmentName )
  case class UserPassword( _1: String ) extends ValidatesWith( Patterns.userPassword )
  case class ActiveDirectoryDistinguishedName( _1: String ) extends ValidatesWith( Patterns.activeDirectoryDistinguishedName )
  case class String255( _1: String ) extends ValidatesWith( Patterns.string255 )
  /**
   * Keeps the digits as text in _1; nothing in this document parses them into a number.
   */
  case class Integer( _1: String ) extends ValidatesWith( Patterns.integer )
  case class KeyManagerName( _1: String ) extends ValidatesWith( Patterns.keyManagerName )
  case class AzureVsaPlatformSerialNumber( _1: String ) extends ValidatesWith( Patterns.azureVsaPlatformSerialNumber )
  /**
   * Refers to Patterns.CIFSShareName, the only Patterns entry whose name starts with an uppercase
   * letter.
   */
  case class CIFSShareName( _1: String ) extends ValidatesWith( Patterns.CIFSShareName )
  case class AmazonTagKey( _1: String ) extends ValidatesWith( Patterns.amazonTagKey )
  case class HaVsaPlatformSerialNumber( _1: String ) extends ValidatesWith( Patterns.haVsaPlatformSerialNumber )
  case class VsaPlatformLicense( _1: String ) extends ValidatesWith( Patterns.vsaPlatformLicense )
  /**
   * The last entry in the marked list; its serializer pair is also last in both sequences of
   * PatternSerializers.
   */
  case class TenantName( _1: String ) extends ValidatesWith( Patterns.tenantName ) /* END-PIMPED-LIST-1 */
}

/**
 * Each deserializer asks the parser for the current value as text and wraps it in the case class.
 * A null result, as for an object or array token, becomes the empty string, so _1 is never null.
 * Each serializer writes _1 as a JSON string. deserializers() and serializers() build new
 * instances on every call and list the types in the same order as Patterns.
 */
object PatternSerializers {
  import com.fasterxml.jackson.core.{JsonGenerator,JsonParser}
  import com.fasterxml.jackson.databind.{DeserializationContext, SerializerProvider}
  import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer
  import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer
  import PatternValidators._

  // Jackson deserializers for all pattern-validated value classes
  def deserializers(): Seq[StdScalarDeserializer[_]] = Seq(

    /* BEGIN-DESERIALIZE-LIST-1 */
    new ExtensionNameDeserializer(),
    new AmazonTagValueDeserializer(),
    new SvmUsernameDeserializer(),
    new EmailDeserializer(),
    new AzureTagKeyDeserializer(),
    new CidrDeserializer(),
    new KeyManagerUsernameDeserializer(),
    new SvmPasswordDeserializer(),
    new String500Deserializer(),
    new AggregateNameDeserializer(),
    new StringAtLeast2Deserializer(),
    new StringNotEmpty255Deserializer(),
    new VsaPlatformSerialNumberDeserializer(),
    new ActiveDirectoryUsersGroupsDeserializer(),
    new VolumeNameDeserializer(),
    new LastNameDeserializer(),
    new FirstNameDeserializer(),
    new WritingSpeedStateDeserializer(),
    new SvmNameDeserializer(),
    new VsaSvmPasswordDeserializer(),
    new FqdnDeserializer(),
    new AzureWorkingEnvironmentNameDeserializer(),
    new IpAddressDeserializer(),
    new DnsNameDeserializer(),
    new CifsPermissionDeserializer(),
    new AzureTagValueDeserializer(),
    new NetBiosNameDeserializer(),
    new WorkingEnvironmentNameDeserializer(),
    new UserPasswordDeserializer(),
    new ActiveDirectoryDistinguishedNameDeserializer(),
    new String255Deserializer(),
    new IntegerDeserializer(),
    new KeyManagerNameDeserializer(),
    new AzureVsaPlatformSerialNumberDeserializer(),
    new CIFSShareNameDeserializer(),
    new AmazonTagKeyDeserializer(),
    new HaVsaPlatformSerialNumberDeserializer(),
    new VsaPlatformLicenseDeserializer(),
    new TenantNameDeserializer()
    /* END-DESERIALIZE-LIST-1 */
  )

  // Jackson serializers for all pattern-validated value classes
  def serializers(): Seq[StdScalarSerializer[_]] = Seq(

    /* BEGIN-SERIALIZE-LIST-1 */
    new ExtensionNameSerializer(),
    new AmazonTagValueSerializer(),
    new SvmUsernameSerializer(),
    new EmailSerializer(),
    new AzureTagKeySerializer(),
    new CidrSerializer(),
    new KeyManagerUsernameSerializer(),
    new SvmPasswordSerializer(),
    new String500Serializer(),
    new AggregateNameSerializer(),
    new StringAtLeast2Serializer(),
    new StringNotEmpty255Serializer(),
    new VsaPlatformSerialNumberSerializer(),
    new ActiveDirectoryUsersGroupsSerializer(),
    new VolumeNameSerializer(),
    new LastNameSerializer(),
    new FirstNameSerializer(),
    new WritingSpeedStateSerializer(),
    new SvmNameSerializer(),
    new VsaSvmPasswordSerializer(),
    new FqdnSerializer(),
    new AzureWorkingEnvironmentNameSerializer(),
    new IpAddressSerializer(),
    new DnsNameSerializer(),
    new CifsPermissionSerializer(),
    new AzureTagValueSerializer(),
    new NetBiosNameSerializer(),
    new WorkingEnvironmentNameSerializer(),
    new UserPasswordSerializer(),
    new ActiveDirectoryDistinguishedNameSerializer(),
    new String255Serializer(),
    new IntegerSerializer(),
    new KeyManagerNameSerializer(),
    new AzureVsaPlatformSerialNumberSerializer(),
    new CIFSShareNameSerializer(),
    new AmazonTagKeySerializer(),
    new HaVsaPlatformSerialNumberSerializer(),
    new VsaPlatformLicenseSerializer(),
    new TenantNameSerializer()
    /* END-SERIALIZE-LIST-1 */

  )

  /* BEGIN-SERIALIZER-CLASS-LIST-1 */
  class ExtensionNameDeserializer extends StdScalarDeserializer[ExtensionName](classOf[ExtensionName]) {
    /**
     * getValueAsString also returns text for numbers and booleans, so a JSON 42 or true is
     * accepted and stored as "42" or "true".
     */
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): ExtensionName = ExtensionName(Option(jp.getValueAsString).getOrElse(""))
  }
  class ExtensionNameSerializer extends StdScalarSerializer[ExtensionName](classOf[ExtensionName]) {
    /**
     * The provider is unused, and the value is always written as a JSON string token. So a round
     * trip through the matching deserializer yields an equal case class.
     */
    override def serialize(value: ExtensionName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AmazonTagValueDeserializer extends StdScalarDeserializer[AmazonTagValue](classOf[AmazonTagValue]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AmazonTagValue = AmazonTagValue(Option(jp.getValueAsString).getOrElse(""))
  }
  class AmazonTagValueSerializer extends StdScalarSerializer[AmazonTagValue](classOf[AmazonTagValue]) {
    override def serialize(value: AmazonTagValue, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class SvmUsernameDeserializer extends StdScalarDeserializer[SvmUsername](classOf[SvmUsername]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): SvmUsername = SvmUsername(Option(jp.getValueAsString).getOrElse(""))
  }
  class SvmUsernameSerializer extends StdScalarSerializer[SvmUsername](classOf[SvmUsername]) {
    override def serialize(value: SvmUsername, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class EmailDeserializer extends StdScalarDeserializer[Email](classOf[Email]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Email = Email(Option(jp.getValueAsString).getOrElse(""))
  }
  class EmailSerializer extends StdScalarSerializer[Email](classOf[Email]) {
    override def serialize(value: Email, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AzureTagKeyDeserializer extends StdScalarDeserializer[AzureTagKey](classOf[AzureTagKey]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AzureTagKey = AzureTagKey(Option(jp.getValueAsString).getOrElse(""))
  }
  class AzureTagKeySerializer extends StdScalarSerializer[AzureTagKey](classOf[AzureTagKey]) {
    override def serialize(value: AzureTagKey, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class CidrDeserializer extends StdScalarDeserializer[Cidr](classOf[Cidr]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Cidr = Cidr(Option(jp.getValueAsString).getOrElse(""))
  }
  class CidrSerializer extends StdScalarSerializer[Cidr](classOf[Cidr]) {
    override def serialize(value: Cidr, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class KeyManagerUsernameDeserializer extends StdScalarDeserializer[KeyManagerUsername](classOf[KeyManagerUsername]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): KeyManagerUsername = KeyManagerUsername(Option(jp.getValueAsString).getOrElse(""))
  }
  class KeyManagerUsernameSerializer extends StdScalarSerializer[KeyManagerUsername](classOf[KeyManagerUsername]) {
    override def serialize(value: KeyManagerUsername, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class SvmPasswordDeserializer extends StdScalarDeserializer[SvmPassword](classOf[SvmPassword]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): SvmPassword = SvmPassword(Option(jp.getValueAsString).getOrElse(""))
  }
  class SvmPasswordSerializer extends StdScalarSerializer[SvmPassword](classOf[SvmPassword]) {
    override def serialize(value: SvmPassword, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class String500Deserializer extends StdScalarDeserializer[String500](classOf[String500]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): String500 = String500(Option(jp.getValueAsString).getOrElse(""))
  }
  class String500Serializer extends StdScalarSerializer[String500](classOf[String500]) {
    override def serialize(value: String500, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AggregateNameDeserializer extends StdScalarDeserializer[AggregateName](classOf[AggregateName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AggregateName = AggregateName(Option(jp.getValueAsString).getOrElse(""))
  }
  class AggregateNameSerializer extends StdScalarSerializer[AggregateName](classOf[AggregateName]) {
    override def serialize(value: AggregateName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class StringAtLeast2Deserializer extends StdScalarDeserializer[StringAtLeast2](classOf[StringAtLeast2]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): StringAtLeast2 = StringAtLeast2(Option(jp.getValueAsString).getOrElse(""))
  }
  class StringAtLeast2Serializer extends StdScalarSerializer[StringAtLeast2](classOf[StringAtLeast2]) {
    override def serialize(value: StringAtLeast2, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class StringNotEmpty255Deserializer extends StdScalarDeserializer[StringNotEmpty255](classOf[StringNotEmpty255]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): StringNotEmpty255 = StringNotEmpty255(Option(jp.getValueAsString).getOrElse(""))
  }
  class StringNotEmpty255Serializer extends StdScalarSerializer[StringNotEmpty255](classOf[StringNotEmpty255]) {
    override def serialize(value: StringNotEmpty255, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class VsaPlatformSerialNumberDeserializer extends StdScalarDeserializer[VsaPlatformSerialNumber](classOf[VsaPlatformSerialNumber]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): VsaPlatformSerialNumber = VsaPlatformSerialNumber(Option(jp.getValueAsString).getOrElse(""))
  }
  class VsaPlatformSerialNumberSerializer extends StdScalarSerializer[VsaPlatformSerialNumber](classOf[VsaPlatformSerialNumber]) {
    override def serialize(value: VsaPlatformSerialNumber, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class ActiveDirectoryUsersGroupsDeserializer extends StdScalarDeserializer[ActiveDirectoryUsersGroups](classOf[ActiveDirectoryUsersGroups]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): ActiveDirectoryUsersGroups = ActiveDirectoryUsersGroups(Option(jp.getValueAsString).getOrElse(""))
  }
  class ActiveDirectoryUsersGroupsSerializer extends StdScalarSerializer[ActiveDirectoryUsersGroups](classOf[ActiveDirectoryUsersGroups]) {
    override def serialize(value: ActiveDirectoryUsersGroups, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class VolumeNameDeserializer extends StdScalarDeserializer[VolumeName](classOf[VolumeName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): VolumeName = VolumeName(Option(jp.getValueAsString).getOrElse(""))
  }
  class VolumeNameSerializer extends StdScalarSerializer[VolumeName](classOf[VolumeName]) {
    override def serialize(value: VolumeName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class LastNameDeserializer extends StdScalarDeserializer[LastName](classOf[LastName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): LastName = LastName(Option(jp.getValueAsString).getOrElse(""))
  }
  class LastNameSerializer extends StdScalarSerializer[LastName](classOf[LastName]) {
    override def serialize(value: LastName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class FirstNameDeserializer extends StdScalarDeserializer[FirstName](classOf[FirstName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): FirstName = FirstName(Option(jp.getValueAsString).getOrElse(""))
  }
  class FirstNameSerializer extends StdScalarSerializer[FirstName](classOf[FirstName]) {
    override def serialize(value: FirstName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class WritingSpeedStateDeserializer extends StdScalarDeserializer[WritingSpeedState](classOf[WritingSpeedState]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): WritingSpeedState = WritingSpeedState(Option(jp.getValueAsString).getOrElse(""))
  }
  class WritingSpeedStateSerializer extends StdScalarSerializer[WritingSpeedState](classOf[WritingSpeedState]) {
    override def serialize(value: WritingSpeedState, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class SvmNameDeserializer extends StdScalarDeserializer[SvmName](classOf[SvmName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): SvmName = SvmName(Option(jp.getValueAsString).getOrElse(""))
  }
  class SvmNameSerializer extends StdScalarSerializer[SvmName](classOf[SvmName]) {
    override def serialize(value: SvmName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class VsaSvmPasswordDeserializer extends StdScalarDeserializer[VsaSvmPassword](classOf[VsaSvmPassword]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): VsaSvmPassword = VsaSvmPassword(Option(jp.getValueAsString).getOrElse(""))
  }
  class VsaSvmPasswordSerializer extends StdScalarSerializer[VsaSvmPassword](classOf[VsaSvmPassword]) {
    override def serialize(value: VsaSvmPassword, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class FqdnDeserializer extends StdScalarDeserializer[Fqdn](classOf[Fqdn]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Fqdn = Fqdn(Option(jp.getValueAsString).getOrElse(""))
  }
  class FqdnSerializer extends StdScalarSerializer[Fqdn](classOf[Fqdn]) {
    override def serialize(value: Fqdn, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AzureWorkingEnvironmentNameDeserializer extends StdScalarDeserializer[AzureWorkingEnvironmentName](classOf[AzureWorkingEnvironmentName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AzureWorkingEnvironmentName = AzureWorkingEnvironmentName(Option(jp.getValueAsString).getOrElse(""))
  }
  class AzureWorkingEnvironmentNameSerializer extends StdScalarSerializer[AzureWorkingEnvironmentName](classOf[AzureWorkingEnvironmentName]) {
    override def serialize(value: AzureWorkingEnvironmentName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class IpAddressDeserializer extends StdScalarDeserializer[IpAddress](classOf[IpAddress]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): IpAddress = IpAddress(Option(jp.getValueAsString).getOrElse(""))
  }
  class IpAddressSerializer extends StdScalarSerializer[IpAddress](classOf[IpAddress]) {
    override def serialize(value: IpAddress, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class DnsNameDeserializer extends StdScalarDeserializer[DnsName](classOf[DnsName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): DnsName = DnsName(Option(jp.getValueAsString).getOrElse(""))
  }
  class DnsNameSerializer extends StdScalarSerializer[DnsName](classOf[DnsName]) {
    override def serialize(value: DnsName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class CifsPermissionDeserializer extends StdScalarDeserializer[CifsPermission](classOf[CifsPermission]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): CifsPermission = CifsPermission(Option(jp.getValueAsString).getOrElse(""))
  }
  class CifsPermissionSerializer extends StdScalarSerializer[CifsPermission](classOf[CifsPermission]) {
    override def serialize(value: CifsPermission, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AzureTagValueDeserializer extends StdScalarDeserializer[AzureTagValue](classOf[AzureTagValue]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AzureTagValue = AzureTagValue(Option(jp.getValueAsString).getOrElse(""))
  }
  class AzureTagValueSerializer extends StdScalarSerializer[AzureTagValue](classOf[AzureTagValue]) {
    override def serialize(value: AzureTagValue, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class NetBiosNameDeserializer extends StdScalarDeserializer[NetBiosName](classOf[NetBiosName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): NetBiosName = NetBiosName(Option(jp.getValueAsString).getOrElse(""))
  }
  class NetBiosNameSerializer extends StdScalarSerializer[NetBiosName](classOf[NetBiosName]) {
    override def serialize(value: NetBiosName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class WorkingEnvironmentNameDeserializer extends StdScalarDeserializer[WorkingEnvironmentName](classOf[WorkingEnvironmentName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): WorkingEnvironmentName = WorkingEnvironmentName(Option(jp.getValueAsString).getOrElse(""))
  }
  class WorkingEnvironmentNameSerializer extends StdScalarSerializer[WorkingEnvironmentName](classOf[WorkingEnvironmentName]) {
    override def serialize(value: WorkingEnvironmentName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class UserPasswordDeserializer extends StdScalarDeserializer[UserPassword](classOf[UserPassword]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): UserPassword = UserPassword(Option(jp.getValueAsString).getOrElse(""))
  }
  class UserPasswordSerializer extends StdScalarSerializer[UserPassword](classOf[UserPassword]) {
    override def serialize(value: UserPassword, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class ActiveDirectoryDistinguishedNameDeserializer extends StdScalarDeserializer[ActiveDirectoryDistinguishedName](classOf[ActiveDirectoryDistinguishedName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): ActiveDirectoryDistinguishedName = ActiveDirectoryDistinguishedName(Option(jp.getValueAsString).getOrElse(""))
  }
  class ActiveDirectoryDistinguishedNameSerializer extends StdScalarSerializer[ActiveDirectoryDistinguishedName](classOf[ActiveDirectoryDistinguishedName]) {
    override def serialize(value: ActiveDirectoryDistinguishedName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class String255Deserializer extends StdScalarDeserializer[String255](classOf[String255]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): String255 = String255(Option(jp.getValueAsString).getOrElse(""))
  }
  class String255Serializer extends StdScalarSerializer[String255](classOf[String255]) {
    override def serialize(value: String255, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  /**
   * classOf[Integer] resolves to PatternValidators.Integer through the wildcard import above,
   * which takes precedence over the default java.lang import.
   */
  class IntegerDeserializer extends StdScalarDeserializer[Integer](classOf[Integer]) {
    /**
     * A JSON number such as 42 arrives through getValueAsString as the text "42", and -7 arrives
     * as "-7".
     */
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Integer = Integer(Option(jp.getValueAsString).getOrElse(""))
  }
  class IntegerSerializer extends StdScalarSerializer[Integer](classOf[Integer]) {
    /**
     * Writes the digits as a JSON string, so a value read from the number 42 goes out as "42" in
     * quotes.
     */
    override def serialize(value: Integer, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class KeyManagerNameDeserializer extends StdScalarDeserializer[KeyManagerName](classOf[KeyManagerName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): KeyManagerName = KeyManagerName(Option(jp.getValueAsString).getOrElse(""))
  }
  class KeyManagerNameSerializer extends StdScalarSerializer[KeyManagerName](classOf[KeyManagerName]) {
    override def serialize(value: KeyManagerName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AzureVsaPlatformSerialNumberDeserializer extends StdScalarDeserializer[AzureVsaPlatformSerialNumber](classOf[AzureVsaPlatformSerialNumber]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AzureVsaPlatformSerialNumber = AzureVsaPlatformSerialNumber(Option(jp.getValueAsString).getOrElse(""))
  }
  class AzureVsaPlatformSerialNumberSerializer extends StdScalarSerializer[AzureVsaPlatformSerialNumber](classOf[AzureVsaPlatformSerialNumber]) {
    override def serialize(value: AzureVsaPlatformSerialNumber, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class CIFSShareNameDeserializer extends StdScalarDeserializer[CIFSShareName](classOf[CIFSShareName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): CIFSShareName = CIFSShareName(Option(jp.getValueAsString).getOrElse(""))
  }
  class CIFSShareNameSerializer extends StdScalarSerializer[CIFSShareName](classOf[CIFSShareName]) {
    override def serialize(value: CIFSShareName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class AmazonTagKeyDeserializer extends StdScalarDeserializer[AmazonTagKey](classOf[AmazonTagKey]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): AmazonTagKey = AmazonTagKey(Option(jp.getValueAsString).getOrElse(""))
  }
  class AmazonTagKeySerializer extends StdScalarSerializer[AmazonTagKey](classOf[AmazonTagKey]) {
    override def serialize(value: AmazonTagKey, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class HaVsaPlatformSerialNumberDeserializer extends StdScalarDeserializer[HaVsaPlatformSerialNumber](classOf[HaVsaPlatformSerialNumber]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): HaVsaPlatformSerialNumber = HaVsaPlatformSerialNumber(Option(jp.getValueAsString).getOrElse(""))
  }
  class HaVsaPlatformSerialNumberSerializer extends StdScalarSerializer[HaVsaPlatformSerialNumber](classOf[HaVsaPlatformSerialNumber]) {
    override def serialize(value: HaVsaPlatformSerialNumber, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  class VsaPlatformLicenseDeserializer extends StdScalarDeserializer[VsaPlatformLicense](classOf[VsaPlatformLicense]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): VsaPlatformLicense = VsaPlatformLicense(Option(jp.getValueAsString).getOrElse(""))
  }
  class VsaPlatformLicenseSerializer extends StdScalarSerializer[VsaPlatformLicense](classOf[VsaPlatformLicense]) {
    override def serialize(value: VsaPlatformLicense, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  /**
   * Like every deserializer here, it does not trim, so any leading or trailing whitespace in the
   * JSON text stays in _1.
   */
  class TenantNameDeserializer extends StdScalarDeserializer[TenantName](classOf[TenantName]) {
    override def deserialize(jp: JsonParser, ctxt: DeserializationContext): TenantName = TenantName(Option(jp.getValueAsString).getOrElse(""))
  }
  class TenantNameSerializer extends StdScalarSerializer[TenantName](classOf[TenantName]) {
    /**
     * The output is exactly _1. Nothing is normalised on the way out, so case and spacing are kept
     * as they were stored.
     */
    override def serialize(value: TenantName, jgen: JsonGenerator, provider: SerializerProvider) = jgen.writeString(value._1)
  }
  /* END-SERIALIZER-CLASS-LIST-1 */

}
