/*
 * Stand-in for akka-remote 2.4.20's akka.remote.artery.FastHash (no 2.4 release runs on JDK 9+):
 * the same string hash (the Xorshift128+ mix of the string's characters) that classic remoting's
 * ActorRefResolveCache keys remote actor paths with, reading the characters through toCharArray.
 * The library's copy reads String's internal value field as a char[] through Unsafe, which on
 * JDK 9+ is a byte[], so every message arriving with a remote sender failed to deserialize. This
 * class comes before the library's on the classpath (target/classes precedes the dependencies).
 */
package akka.remote.artery

private[akka] object FastHash {

  def ofString(s: String): Int = {
    val chars = s.toCharArray
    var s0: Long = 391408L
    var s1: Long = 601258L
    var i = 0
    while (i < chars.length) {
      var x = s0 ^ chars(i).toLong
      var y = s1
      s0 = y
      x ^= x << 23
      y ^= (y >>> 26)
      x ^= (x >>> 17)
      s1 = x ^ y
      i += 1
    }
    (s0 + s1).toInt
  }
}
