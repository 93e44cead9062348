/*
 * Holds a fixed table of built-in converters keyed by target type, filled once by the static
 * initializer and only read afterwards. Each target type maps to an ordered array of converters
 * that accept different source types. getConverter looks up the array for the exact target class
 * and returns the first converter whose declared source type accepts the requested source class.
 * Byte through BigDecimal targets accept any Number, String, Boolean or Character. String accepts
 * anything. Date and Calendar convert between each other and epoch milliseconds, and streams and
 * byte arrays convert through BinaryUtils.
 */
package com.nhncorp.lucy.bloc.core.validation;

import com.nhncorp.lucy.bloc.core.util.BinaryUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DefaultConverters {

    /**
     * Keys are matched by exact Class in getConverter, so a subclass or a primitive class such as
     * long.class finds no entry; array order sets priority when several source types could match.
     */
    private static final Map<Class<?>, Converter<?, ?>[]> converterMap = new HashMap<Class<?>, Converter<?, ?>[]>();

    static {
        converterMap.put(Boolean.class, new Converter<?, ?>[] { new Converter<Number, Boolean>(Number.class, Boolean.class) {

            @Override
            public Boolean convert(Number from) {
                // Truncates through intValue before testing, so 0.5 becomes 0 and converts to
                // false, while -2.7 becomes -2 and gives true.
                return from.intValue() != 0;
            }
        }, new Converter<String, Boolean>(String.class, Boolean.class) {

            @Override
            public Boolean convert(String from) {
                // Only a case-insensitive "true" yields true; "yes", "1" and null all give false.
                return Boolean.valueOf(from);
            }
        }, new Converter<Character, Boolean>(Character.class, Boolean.class) {

            @Override
            public Boolean convert(Character from) {
                // Tests the char code, not the glyph, so the digit '0' (code 48) converts to true
                // and only char 0 gives false.
                return from.charValue() != 0 ? true : false;
            }
        } });
        converterMap.put(Character.class, new Converter<?, ?>[] { new Converter<Number, Character>(Number.class, Character.class) {

            @Override
            public Character convert(Number from) {
                // Narrows intValue to 16 bits, so 65 becomes 'A' and 65536 wraps to char 0.
                return (char) from.intValue();
            }
        }, new Converter<String, Character>(String.class, Character.class) {

            @Override
            public Character convert(String from) {
                // An empty string maps to char 0 and longer strings keep only their first
                // character, so "abc" gives 'a'; a null string throws NullPointerException.
                return from.isEmpty() ? (char) 0 : from.charAt(0);
            }
        }, new Converter<Boolean, Character>(Boolean.class, Character.class) {

            @Override
            public Character convert(Boolean from) {
                // Yields the control characters 1 and 0, not the digits '1' and '0'.
                return from.booleanValue() ? (char) 1 : (char) 0;
            }
        } });
        converterMap.put(Byte.class, new Converter<?, ?>[] { new Converter<Number, Byte>(Number.class, Byte.class) {

            @Override
            public Byte convert(Number from) {
                // byteValue keeps the low eight bits, so 300 becomes 44 and 128 becomes -128.
                return from.byteValue();
            }
        }, new Converter<String, Byte>(String.class, Byte.class) {

            @Override
            public Byte convert(String from) {
                // Unlike the Number converter, parsing rejects out-of-range or fractional text, so
                // "300" and "1.0" throw NumberFormatException.
                return Byte.parseByte(from);
            }
        }, new Converter<Boolean, Byte>(Boolean.class, Byte.class) {

            @Override
            public Byte convert(Boolean from) {
                return from.booleanValue() ? (byte) 1 : (byte) 0;
            }
        }, new Converter<Character, Byte>(Character.class, Byte.class) {

            @Override
            public Byte convert(Character from) {
                // Keeps the low eight bits of the char code, so a char with code 200 comes out as
                // -56.
                return (byte) from.charValue();
            }
        } });
        converterMap.put(Short.class, new Converter<?, ?>[] { new Converter<Number, Short>(Number.class, Short.class) {

            @Override
            public Short convert(Number from) {
                return from.shortValue();
            }
        }, new Converter<String, Short>(String.class, Short.class) {

            @Override
            public Short convert(String from) {
                return Short.parseShort(from);
            }
        }, new Converter<Boolean, Short>(Boolean.class, Short.class) {

            @Override
            public Short convert(Boolean from) {
                return from.booleanValue() ? (short) 1 : (short) 0;
            }
        }, new Converter<Character, Short>(Character.class, Short.class) {

            @Override
            public Short convert(Character from) {
                // Char codes above 32767 wrap to negative shorts; code 40000 gives -25536.
                return (short) from.charValue();
            }
        } });
        converterMap.put(Integer.class, new Converter<?, ?>[] { new Converter<Number, Integer>(Number.class, Integer.class) {

            @Override
            public Integer convert(Number from) {
                // Truncates toward zero, so 12.9 gives 12 and -12.9 gives -12; a Long beyond int
                // range keeps only its low 32 bits.
                return from.intValue();
            }
        }, new Converter<String, Integer>(String.class, Integer.class) {

            @Override
            public Integer convert(String from) {
                // Accepts only plain integer text; "12.5" or " 12" with a leading space throws
                // NumberFormatException.
                return Integer.parseInt(from);
            }
        }, new Converter<Boolean, Integer>(Boolean.class, Integer.class) {

            @Override
            public Integer convert(Boolean from) {
                return from.booleanValue() ? 1 : 0;
            }
        }, new Converter<Character, Integer>(Character.class, Integer.class) {

            @Override
            public Integer convert(Character from) {
                return (int) from.charValue();
            }
        } });
        converterMap.put(Long.class, new Converter<?, ?>[] { new Converter<Number, Long>(Number.class, Long.class) {

            @Override
            public Long convert(Number from) {
                return from.longValue();
            }
        }, new Converter<String, Long>(String.class, Long.class) {

            @Override
            public Long convert(String from) {
                return Long.parseLong(from);
            }
        }, new Converter<Boolean, Long>(Boolean.class, Long.class) {

            @Override
            public Long convert(Boolean from) {
                return from.booleanValue() ? 1L : 0L;
            }
        }, new Converter<Character, Long>(Character.class, Long.class) {

            @Override
            public Long convert(Character from) {
                return (long) from.charValue();
            }
        } });
        converterMap.put(Float.class, new Converter<?, ?>[] { new Converter<Number, Float>(Number.class, Float.class) {

            @Override
            public Float convert(Number from) {
                return from.floatValue();
            }
        }, new Converter<String, Float>(String.class, Float.class) {

            @Override
            public Float convert(String from) {
                return Float.parseFloat(from);
            }
        }, new Converter<Boolean, Float>(Boolean.class, Float.class) {

            @Override
            public Float convert(Boolean from) {
                return from.booleanValue() ? 1F : 0F;
            }
        }, new Converter<Character, Float>(Character.class, Float.class) {

            @Override
            public Float convert(Character from) {
                return (float) from.charValue();
            }
        } });
        converterMap.put(Double.class, new Converter<?, ?>[] { new Converter<Number, Double>(Number.class, Double.class) {

            @Override
            public Double convert(Number from) {
                return from.doubleValue();
            }
        }, new Converter<String, Double>(String.class, Double.class) {

            @Override
            public Double convert(String from) {
                return Double.parseDouble(from);
            }
        }, new Converter<Boolean, Double>(Boolean.class, Double.class) {

            @Override
            public Double convert(Boolean from) {
                return from.booleanValue() ? 1D : 0D;
            }
        }, new Converter<Character, Double>(Character.class, Double.class) {

            @Override
            public Double convert(Character from) {
                return (double) from.charValue();
            }
        } });
        converterMap.put(BigInteger.class, new Converter<?, ?>[] {

        new Converter<Number, BigInteger>(Number.class, BigInteger.class) {

            @Override
            public BigInteger convert(Number from) {
                // Goes through the number's decimal text so any Number subclass works, then drops
                // the fraction toward zero: 12.9 gives 12 and -7.8 gives -7. A Double NaN or
                // infinity has no decimal text and throws NumberFormatException.
                return new BigDecimal(from.toString()).toBigInteger();
            }
        }, new Converter<String, BigInteger>(String.class, BigInteger.class) {

            @Override
            public BigInteger convert(String from) {
                // Parsing as BigDecimal first accepts fraction and exponent forms, so "1e3" gives
                // 1000 and "2.9" gives 2.
                return new BigDecimal(from).toBigInteger();
            }
        }, new Converter<Boolean, BigInteger>(Boolean.class, BigInteger.class) {

            @Override
            public BigInteger convert(Boolean from) {
                return from.booleanValue() ? BigInteger.ONE : BigInteger.ZERO;
            }
        }, new Converter<Character, BigInteger>(Character.class, BigInteger.class) {

            @Override
            public BigInteger convert(Character from) {
                return BigInteger.valueOf(from.charValue());
            }
        } });
        converterMap.put(BigDecimal.class, new Converter<?, ?>[] {

        new Converter<Number, BigDecimal>(Number.class, BigDecimal.class) {

            @Override
            public BigDecimal convert(Number from) {
                // Building from toString keeps the shortest decimal text, so the double 0.1
                // becomes exactly 0.1 instead of its full binary expansion.
                return new BigDecimal(from.toString());
            }
        }, new Converter<String, BigDecimal>(String.class, BigDecimal.class) {

            @Override
            public BigDecimal convert(String from) {
                return new BigDecimal(from);
            }
        }, new Converter<Boolean, BigDecimal>(Boolean.class, BigDecimal.class) {

            @Override
            public BigDecimal convert(Boolean from) {
                return from.booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
            }
        }, new Converter<Character, BigDecimal>(Character.class, BigDecimal.class) {

            @Override
            public BigDecimal convert(Character from) {
                // The char widens to long, so the result is the char code with scale 0.
                return BigDecimal.valueOf(from.charValue());
            }
        }

        });
        // Declared for Object, so getConverter returns this converter for any source class when
        // the target is String.
        converterMap.put(String.class, new Converter<?, ?>[] { new Converter<Object, String>(Object.class, String.class) {

            @Override
            public String convert(Object from) {
                // A null source becomes the text "null".
                return String.valueOf(from);
            }
        } });
        converterMap.put(Date.class, new Converter<?, ?>[] { new Converter<Number, Date>(Number.class, Date.class) {

            @Override
            public Date convert(Number from) {
                // Reads the number as milliseconds since the epoch; a fractional value is
                // truncated by longValue.
                return new Date(from.longValue());
            }
        }, new Converter<Calendar, Date>(Calendar.class, Date.class) {

            @Override
            public Date convert(Calendar from) {
                return from.getTime();
            }
        } });
        converterMap.put(Calendar.class, new Converter<?, ?>[] { new Converter<Number, Calendar>(Number.class, Calendar.class) {

            @Override
            public Calendar convert(Number from) {
                // Each call creates a fresh Calendar in the default time zone and locale and then
                // overwrites its time, so no instance is shared between callers.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(from.longValue());
                return calendar;
            }
        }, new Converter<Date, Calendar>(Date.class, Calendar.class) {

            @Override
            public Calendar convert(Date from) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(from);
                return calendar;
            }
        } });
        // The key is InputStream itself, so a request for a subclass such as ByteArrayInputStream
        // finds no converter.
        converterMap.put(InputStream.class, new Converter<?, ?>[] { new Converter<byte[], InputStream>(byte[].class, InputStream.class) {

            @Override
            public InputStream convert(byte[] from) {
                return BinaryUtils.bytesToInputStream(from);
            }
        } });
        converterMap.put(byte[].class, new Converter<?, ?>[] { new Converter<InputStream, byte[]>(InputStream.class, byte[].class) {

            @Override
            public byte[] convert(InputStream from) {
                return BinaryUtils.inputStreamToBytes(from);
            }
        } });

    }

    /**
     * Returns null when the target type has no entry or none of its converters accepts the source.
     * For example, getConverter(Integer.class, Long.class) finds the Long array, where Number is
     * assignable from Integer, and returns the converter that calls longValue.
     */
    public static <T, U> Converter<T, U> getConverter(Class<T> from, Class<U> to) {
        Converter<?, ?>[] converters = converterMap.get(to);
        if (converters == null) {
            return null;
        }
        for (Converter<?, ?> converter : converters) {
            // Matching is by assignability, so the first converter in array order whose declared
            // source is a supertype of from wins.
            if (converter.getFrom().isAssignableFrom(from)) {
                // The unchecked cast relies on getFrom having just been shown to accept T and on
                // the array being keyed by U.
                return (Converter<T, U>) converter;
            }
        }
        return null;
    }

}
