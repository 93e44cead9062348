/*
 * Holds one table row as a list of values checked against the shared TableMetadata and converts
 * them on read into the type each getter asks for. add appends values in column order, storing a
 * Date as its millisecond Long and an InputStream as a byte array. Each typed getter branches on
 * the class of the stored value, and the name-based overloads resolve the index through the
 * metadata and delegate. Byte conversions use big-endian order and the metadata's charset, so
 * getInteger, getLong, getDouble and getString can read back what getBinaryStream produces for the
 * matching type.
 */
package com.nhncorp.lucy.hessian.type;

import com.nhncorp.lucy.npc.util.InputStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * {@link TableRow} 구현체입니다. 내부적으로 {@link ArrayList} 이용해서 메모리 테이블을 구현합니다. 사용자는 이 클래스의 인스턴스를 직접 생성할 수
 * 없습니다.
 * 
 * 클래스의 public method는 non-thread-safe합니다. 외부에서 적절한 동기화가 필요합니다.
 * 
 * @see DefaultTable
 */
class DefaultTableRow implements TableRow {

    /**
     * Single-byte arrays returned by getBinaryStream for Boolean values; getBoolean reads any
     * nonzero byte as true, so each maps back to its Boolean.
     */
    private static final byte[] TRUE = new byte[] { (byte) 0xff };

    private static final byte[] FALSE = new byte[] { (byte) 0x00 };

    /**
     * Splits a long into 8 bytes, most significant first: 0x0102030405060708L gives bytes 01
     * through 08. getLong and getDouble reassemble bytes in the same order.
     */
    private static byte[] getLongValueArray(long longVal) {
        byte[] array = new byte[8];
        array[0] = (byte) ((longVal >>> 56) & 0xff);
        array[1] = (byte) ((longVal >>> 48) & 0xff);
        array[2] = (byte) ((longVal >>> 40) & 0xff);
        array[3] = (byte) ((longVal >>> 32) & 0xff);
        array[4] = (byte) ((longVal >>> 24) & 0xff);
        array[5] = (byte) ((longVal >>> 16) & 0xff);
        array[6] = (byte) ((longVal >>> 8) & 0xff);
        array[7] = (byte) (longVal & 0xff);

        return array;
    }

    private final TableMetadata metadata;

    // NOTE: Date values are stored as Long and InputStream values as byte[]
    private final List<Object> values;
    /**
     * Unmodifiable view behind iterator, so callers can read stored values but not change them; it
     * reflects later add calls.
     */
    private final List<Object> readOnlyValues;

    DefaultTableRow(TableMetadata metadata) {
        if (metadata == null) {
            throw new NullPointerException("metadata");
        }
        this.metadata = metadata;
        // Sized to the column count, but the list starts empty and fills only through add.
        this.values = new ArrayList<Object>(metadata.getColumnCount());
        this.readOnlyValues = Collections.unmodifiableList(this.values);
    }

    /**
     * {@inheritDoc}
     */
    public BigDecimal getBigDecimal(int columnIndex) {
        // A byte[] is read as a big-endian two's-complement integer, so {0x01, 0x00} gives 256.
        // Other values go through their string form, so Double 0.1 gives exactly 0.1 rather than
        // its binary expansion, and a Boolean fails with TableDataConversionException.
        Object value = this.values.get(columnIndex);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof byte[]) {
            return new BigDecimal(new BigInteger((byte[]) value).toString());
        } else {
            try {
                return new BigDecimal(String.valueOf(value));
            } catch (NumberFormatException e) {
                throw new TableDataConversionException(new StringBuilder().append(
                        "Can't convert to BigDecimal: ").append(value).toString(), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public BigDecimal getBigDecimal(String columnName) {
        return getBigDecimal(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getBinaryStream(int columnIndex) {
        Object value = this.values.get(columnIndex);
        if (value == null) {
            return null;
        }

        byte[] array;

        // Each branch produces the bytes that the matching getter decodes: 4 for Integer
        // (getInteger), 8 for Long and Double (getLong, getDouble), and the charset encoding for
        // String (getString).
        if (value instanceof byte[]) {
            array = (byte[]) value;
        } else if (value instanceof Boolean) {
            array = ((Boolean) value).booleanValue() ? TRUE : FALSE;
        } else if (value instanceof Integer) {
            // Big-endian, most significant byte first: 258 becomes {0, 0, 1, 2}.
            int intVal = ((Integer) value).intValue();
            array = new byte[4];
            array[0] = (byte) ((intVal >>> 24) & 0xff);
            array[1] = (byte) ((intVal >>> 16) & 0xff);
            array[2] = (byte) ((intVal >>> 8) & 0xff);
            array[3] = (byte) (intVal & 0xff);
        } else if (value instanceof Long) {
            long longVal = ((Long) value).longValue();
            array = getLongValueArray(longVal);
        } else if (value instanceof Double) {
            double doubleVal = ((Double) value).doubleValue();
            // The raw IEEE 754 bits are written, so getDouble on these 8 bytes restores the
            // number.
            long longVal = Double.doubleToLongBits(doubleVal);
            array = getLongValueArray(longVal);
        } else if (value instanceof String) {
            try {
                // The charset comes from the shared metadata at call time, so changing it later
                // changes the bytes produced for rows already added.
                array = ((String) value).getBytes(this.metadata.getBinaryStreamCharset().name());
            } catch (UnsupportedEncodingException e) {
                throw new InternalError(new StringBuilder().append("Unsupported encoding? (")
                        .append(this.metadata.getBinaryStreamCharset().name()).append(')')
                        .toString());
            }
        } else {
            throw new InternalError(new StringBuilder().append("Unexpected type: ").append(
                    value.getClass()).toString());
        }

        return new ByteArrayInputStream(array);
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getBinaryStream(String columnName) {
        return getBinaryStream(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public boolean getBoolean(int columnIndex) {
        Object value = this.values.get(columnIndex);

        // Numeric values are true when nonzero; Double -0.0 is false because -0.0 == 0.0, while
        // NaN is true.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value instanceof Integer) {
            return ((Integer) value) == 0 ? false : true;
        } else if (value instanceof Long) {
            return ((Long) value) == 0L ? false : true;
        } else if (value instanceof Double) {
            return ((Double) value) == 0.0 ? false : true;
        } else if (value instanceof String) {
            String strVal = (String) value;
            // An empty string is false; otherwise only the first character counts,
            // case-insensitively: "yes" and "True" give true, "no" and "0" give false.
            if (strVal.length() == 0) {
                return false;
            }
            switch (Character.toUpperCase(strVal.charAt(0))) {
            case '1':
            case 'T':
            case 'Y':
                return true;
            default:
                return false;
            }
        } else if (value instanceof byte[]) {
            byte[] byteArray = (byte[]) value;
            // A byte array is true if any byte is nonzero, so the TRUE and FALSE arrays from
            // getBinaryStream map back to true and false, and an empty array is false.
            for (int i = byteArray.length - 1; i >= 0; i--) {
                if (byteArray[i] != 0) {
                    return true;
                }
            }
            return false;
        } else {
            throw new InternalError(new StringBuilder().append("Unexpected type: ").append(
                    value.getClass()).toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean getBoolean(String columnName) {
        return getBoolean(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public Date getDate(int columnIndex) {
        Object value = this.values.get(columnIndex);
        // Null stays null; otherwise the milliseconds come from getLong, which reads the Long that
        // add stored for a Date, so a String such as "1000" also yields a Date one second after
        // the epoch.
        if (value == null) {
            return null;
        }
        return new Date(getLong(columnIndex));
    }

    /**
     * {@inheritDoc}
     */
    public Date getDate(String columnName) {
        return getDate(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public double getDouble(int columnIndex) {
        Object value = this.values.get(columnIndex);

        // Any Number widens through doubleValue, so Long, Integer and BigDecimal values all
        // convert; strings are parsed.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                throw new TableDataConversionException(new StringBuilder().append(
                        "Can't convert to Double: ").append(value).toString(), e);
            }
        } else if (value instanceof Boolean) {
            throw new TableDataConversionException(
                    "Can't convert boolean into double.");
        } else if (value instanceof byte[]) {
            byte[] byteArray = (byte[]) value;
            // Only 8 bytes are accepted, the length getBinaryStream writes for Double and Long.
            if (byteArray.length != 8) {
                throw new NumberFormatException(
                        "Only 8-byte stream can be converted into double.");
            }

            // Rebuilds the long most significant byte first; masking every byte except the first
            // with 0xff stops sign extension from overwriting higher bits, while the unmasked
            // first byte supplies the sign.
            long longVal = (long) byteArray[0] << 56 | (byteArray[1] & 0xffL) << 48 | (byteArray[2] & 0xffL) << 40 | (byteArray[3] & 0xffL) << 32
                    | ((byteArray[4] & 0xffL) << 24) | ((byteArray[5] & 0xffL) << 16)
                    | ((byteArray[6] & 0xffL) << 8) | ((byteArray[7] & 0xffL) << 0);

            return Double.longBitsToDouble(longVal);
        } else {
            throw new InternalError(new StringBuilder().append("Unexpected type: ").append(
                    value.getClass()).toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public double getDouble(String columnName) {
        return getDouble(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public int getInteger(int columnIndex) {
        Object value = this.values.get(columnIndex);

        // Number.intValue narrows larger types: Long 4294967297 gives 1 and Double 2.9 gives 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                // parseInt accepts only plain decimal ints, so "2.5" or "3000000000" fail with
                // TableDataConversionException.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new TableDataConversionException(new StringBuilder().append(
                        "Can't convert into Integer: ").append(value).toString(), e);
            }
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? -1 : 0;
        } else if (value instanceof byte[]) {
            byte[] byteArray = (byte[]) value;
            if (byteArray.length != 4) {
                throw new TableDataConversionException(
                        "Only 4-byte stream can be converted into integer.");
            }

            // {0, 0, 1, 2} decodes to 258; the first byte is shifted unmasked so its sign becomes
            // the int's, and {0xff, 0xff, 0xff, 0xfe} gives -2.
            return (byteArray[0] << 24) | ((byteArray[1] & 0xff) << 16)
                    | ((byteArray[2] & 0xff) << 8) | ((byteArray[3] & 0xff) << 0);
        } else {
            throw new InternalError(new StringBuilder().append("Unexpected type: ").append(
                    value.getClass()).toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getInteger(String columnName) {
        return getInteger(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public long getLong(int columnIndex) {
        Object value = this.values.get(columnIndex);

        // Date columns are read through this branch, since add stores their time as a Long.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                throw new TableDataConversionException(new StringBuilder().append(
                        "Can't convert into Long: ").append(value).toString(), e);
            }
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? -1 : 0;
        } else if (value instanceof byte[]) {
            byte[] byteArray = (byte[]) value;
            if (byteArray.length != 8) {
                throw new TableDataConversionException(
                        "Only 8-byte stream can be converted into double.");
            }

            // Same assembly as in getDouble but kept as a long, so it reverses getLongValueArray.
            return (long) byteArray[0] << 56 | (byteArray[1] & 0xffL) << 48 | (byteArray[2] & 0xffL) << 40 | (byteArray[3] & 0xffL) << 32
                    | ((byteArray[4] & 0xffL) << 24) | ((byteArray[5] & 0xffL) << 16)
                    | ((byteArray[6] & 0xffL) << 8) | ((byteArray[7] & 0xffL) << 0);
        } else {
            throw new InternalError(new StringBuilder().append("Unexpected type: ").append(
                    value.getClass()).toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public long getLong(String columnName) {
        return getLong(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public Object getObject(int columnIndex) {
        Object value = this.values.get(columnIndex);
        if (value == null) {
            return null;
        }

        // Date and InputStream columns are rebuilt from the stored Long and byte[] into a new Date
        // or a new stream on each call. The column type is compared with == against those two
        // classes, and any other column returns the stored object itself.
        Class<?> columnType = this.metadata.getColumnType(columnIndex);
        if (columnType == Date.class) {
            return getDate(columnIndex);
        } else if (columnType == InputStream.class) {
            return getBinaryStream(columnIndex);
        }

        return this.values.get(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    public Object getObject(String columnName) {
        return getObject(this.metadata.getColumnIndex(columnName));
    }

    /**
     * {@inheritDoc}
     */
    public String getString(int columnIndex) {
        Object value = this.values.get(columnIndex);

        if (value == null) {
            return null;
        }

        // Numbers and booleans use String.valueOf, so Double 1.0 gives "1.0"; byte arrays are
        // decoded with the metadata charset, the reverse of getBinaryStream for a String.
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        } else if( value instanceof byte[] ) {
            try {
                return new String((byte[])value,this.metadata.getBinaryStreamCharset().name());
            } catch (UnsupportedEncodingException e) {
                throw new InternalError(
                        new StringBuilder()
                                .append("Unsupported encoding? (")
                                .append(this.metadata.getBinaryStreamCharset().name())
                                .toString());
            }
        } else {
            throw new InternalError(new StringBuilder().append("Unexpected type: ").append(
                    value.getClass()).toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getString(String columnName) {
        return getString(this.metadata.getColumnIndex(columnName));
    }

    void add(Object value) {
        // Values must arrive in column order: the next value's column is the current list size, so
        // the third add is checked against column 2. Null is stored for any column without a type
        // check.
        int nextIndex = this.values.size();
        if (value == null) {
            this.values.add(null);
            return;
        }

        Class<?> columnType = metadata.getColumnType(nextIndex);
        Class<?> valueType = value.getClass();

        // Dates become their millisecond Long and streams are read fully into a byte array before
        // the type check, so the check sees the stored form; a read failure becomes
        // TableDataConversionException.
        if (value instanceof Date) {
            value = ((Date) value).getTime();
            valueType = value.getClass();
        } else if (value instanceof InputStream) {
            try {
                value = InputStreamUtils.toByteArray((InputStream) value);
            } catch (IOException e) {
                throw new TableDataConversionException(
                        "Failed to read from the specified stream.", e);
            }
            valueType = value.getClass();
        }

        boolean okToAdd;
        // A converted Date or stream is accepted only by a column declared exactly as Date or
        // InputStream. Otherwise the column type must be assignable from the value's class, so an
        // Integer fits a Number column and a Date, once converted, also fits a Long column.
        if (columnType == Date.class && valueType == Long.class) {
            okToAdd = true;
        } else if (columnType == InputStream.class && valueType == byte[].class) {
            okToAdd = true;
        } else {
            okToAdd = columnType.isAssignableFrom(valueType);
        }

        if (okToAdd) {
            this.values.add(value);
        } else {
            throw new IllegalArgumentException(
                    new StringBuilder().append("Unexpected value type: ").append(valueType)
                            .append(" (expected: ").append(columnType.getName()).append(")")
                            .toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<Object> iterator() {
        // Yields the stored forms, not the getObject conversions: Date columns yield Long and
        // InputStream columns yield byte[].
        return this.readOnlyValues.iterator();
    }
}
