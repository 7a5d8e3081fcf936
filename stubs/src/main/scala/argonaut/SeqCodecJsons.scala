/*
 * Stand-in for the Seq codecs of argonaut 6.1 (its TraversableOnceEncodeJson, and its
 * CanBuildFromDecodeJson as found for a Seq), which argonaut 6.2 no longer supplies: 6.2 encodes
 * and decodes List, Vector and Stream only. A Seq is a JSON array of its elements.
 */
package argonaut

object SeqCodecJsons {

  implicit def SeqEncodeJson[A](implicit element: EncodeJson[A]): EncodeJson[Seq[A]] =
    EncodeJson(values => Json.jArray(values.map(element.encode).toList))

  implicit def SeqDecodeJson[A](implicit element: DecodeJson[A]): DecodeJson[Seq[A]] =
    DecodeJson.ListDecodeJson(element).map(values => values: Seq[A])
}
