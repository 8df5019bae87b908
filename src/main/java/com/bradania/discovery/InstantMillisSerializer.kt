package com.bradania.discovery

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import kotlin.math.abs
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * Serializes an [Instant] as a JSON number of milliseconds since the epoch, keeping any
 * sub-millisecond fraction as decimal digits instead of rounding it away.
 */
internal object InstantMillisSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bradania.discovery.InstantMillis", PrimitiveKind.DOUBLE)

    // Milliseconds per second.
    private val THOUSAND = BigDecimal(1000)

    /**
     * For example 1.5 s after the epoch is written 1500, and 1 ns after it 0.000001.
     */
    override fun serialize(encoder: Encoder, value: Instant) {
        // A count whole in milliseconds is written as a plain long while it fits one, about ±292
        // million years; beyond that it is written the decimal way below.
        if (value.nano % 1_000_000 == 0 && abs(value.epochSecond) < Long.MAX_VALUE / 1_000) {
            encoder.encodeLong(value.epochSecond * 1_000 + value.nano / 1_000_000)
            return
        }
        // Otherwise the exact decimal count of milliseconds, fraction included.
        val epochMillis = BigDecimal.valueOf(value.epochSecond)
            .multiply(THOUSAND)
            .add(BigDecimal.valueOf(value.nano.toLong()).movePointLeft(6))
            .stripTrailingZeros()
            .toPlainString()
        // Written as a bare JSON number, which only a JSON encoder can do.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("JSON only")
        // The literal is emitted unquoted, so the output stays a JSON number of any precision.
        jsonEncoder.encodeJsonElement(JsonUnquotedLiteral(epochMillis))
    }

    /**
     * Accepts any JSON number, integer or decimal, including exponent forms BigDecimal parses.
     */
    override fun deserialize(decoder: Decoder): Instant {
        val element = (decoder as? JsonDecoder)?.decodeJsonElement()
            ?: throw SerializationException("JSON only")
        // Only an unquoted number is accepted.
        val millis = (element as? JsonPrimitive)?.takeIf { !it.isString }
            ?: throw SerializationException("a date is a number of milliseconds")
        val moment = try {
            BigDecimal(millis.content)
        } catch (e: NumberFormatException) {
            throw SerializationException("a date is a number of milliseconds")
        }
        // Milliseconds to whole nanoseconds, then split into seconds and the nanosecond rest.
        val epochNanos = moment.movePointRight(6).setScale(0, RoundingMode.HALF_EVEN)
        // divideAndRemainder truncates, so a negative count gives a negative remainder;
        // ofEpochSecond folds it back into range.
        val (seconds, nanos) = epochNanos.toBigInteger()
            .divideAndRemainder(BigInteger.valueOf(1_000_000_000L))
        // longValueExact throws ArithmeticException beyond Long, and ofEpochSecond throws
        // DateTimeException outside Instant's range.
        return Instant.ofEpochSecond(seconds.longValueExact(), nanos.toLong())
    }
}
