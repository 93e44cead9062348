package sample;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Sample module class, compiled by the tests into a module repository. It is kept out of the test
 * class path, where the container would scan it as a class of every module.
 */
@Resource(name = "calc")
public class Calc {

    @Procedure
    public String join(int a, String b) {
        return b + a;
    }

    @Procedure
    public List<Object> echo(Date date, byte[] bytes, BigInteger integer, BigDecimal decimal) {
        return Arrays.<Object>asList(date, bytes, integer, decimal);
    }

    @Procedure
    public String fail(String reason) {
        throw new IllegalStateException(reason);
    }

    /** The JSON writer has no serializer for a stream, so this result cannot be sent as JSON. */
    @Procedure
    public InputStream stream() {
        return new ByteArrayInputStream(new byte[] {1});
    }

    /** Holds a lambda, so the class file carries invokedynamic. */
    @Procedure
    public int twice(int a) {
        IntUnaryOperator twice = x -> 2 * x;
        return twice.applyAsInt(a);
    }
}
