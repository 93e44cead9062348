/*
 * Sample resource "calc" with one procedure for each container feature the tests exercise. These
 * cover plain arithmetic, validated and defaulted parameters, a filter, an interceptor stack, a
 * bean result or null, a custom error, a counter driven by warm-up, and a health check procedure.
 * The nested types are used by these procedures: Item is the bean result, OutOfStock the error
 * with its own code, and Negate and Tagger the interceptors.
 */
package com.nhncorp.lucy.bloc.sample;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.ServiceInvocation;
import com.nhncorp.lucy.bloc.annotation.CustomError;
import com.nhncorp.lucy.bloc.annotation.ELEMENT;
import com.nhncorp.lucy.bloc.annotation.Filter;
import com.nhncorp.lucy.bloc.annotation.Params;
import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;
import com.nhncorp.lucy.bloc.annotation.Validation;
import com.nhncorp.lucy.bloc.validator.Expression;
import com.nhncorp.lucy.bloc.validator.StringLength;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sample module resource "calc", scanned by the tests as module "sample".
 */
@Resource(name = "calc")
public class Calc {

    /**
     * A counter held per Calc instance; hit() raises it and hits() reads it.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Procedure
    public int add(int a, int b) {
        // int addition wraps around on overflow.
        return a + b;
    }

    /** count falls back to 3 when absent; label must be 1 to 5 characters, count 1 to 10. */
    @Procedure
    @Params({ @ELEMENT(name = "label", validations = @Validation(type = StringLength.class, params = "[1~5]")),
            @ELEMENT(name = "count", reserve = "3", ranges = "[1~10]") })
    public String repeat(String label, int count) {
        StringBuilder builder = new StringBuilder();
        // The range [1~10] on count rejects other values before the method runs, so the loop runs
        // 1 to 10 times.
        for (int i = 0; i < count; i++) {
            builder.append(label);
        }
        return builder.toString();
    }

    /** The Expression validator returns false for anything but "true" or "yes". */
    @Procedure
    @Params(@ELEMENT(name = "answer", validations = @Validation(type = Expression.class)))
    public String agree(String answer) {
        return answer;
    }

    @Procedure(filters = @Filter(type = Negate.class))
    public int negated(int value) {
        return value;
    }

    /** The module.properties interceptor stack applies to this procedure only. */
    @Procedure
    public String shout(String text) {
        return text.toUpperCase();
    }

    /** Only "pen" is in stock; anything else gives null. */
    @Procedure
    public Item find(String name) {
        // Only "pen" gives an Item, with quantity 2.
        return "pen".equals(name) ? new Item(name, 2) : null;
    }

    @Procedure
    public void sell(String name) {
        // Always throws; @CustomError on OutOfStock makes the result code 7001.
        throw new OutOfStock(name);
    }

    /** Called by the warm-up in module.properties. */
    @Procedure
    public int hit() {
        return hits.incrementAndGet();
    }

    @Procedure
    public int hits() {
        return hits.get();
    }

    /**
     * checkState = true marks this procedure as the health check target; the tests call it through
     * HealthCheckInvoker and "ping".
     */
    @Procedure(checkState = true)
    public boolean alive() {
        return true;
    }

    /**
     * Its getters are what normalization turns into the "name" and "quantity" map entries.
     */
    public static class Item {
        private final String name;
        private final int quantity;

        public Item(String name, int quantity) {
            this.name = name;
            this.quantity = quantity;
        }

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    @CustomError(7001)
    public static class OutOfStock extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public OutOfStock(String name) {
            super("out of stock: " + name);
        }
    }

    public static class Negate implements Interceptor {
        @Override
        public Object[] intercept(ServiceInvocation invocation) throws Exception {
            Object[] result = invocation.invoke();
            // The first result must be an Integer; any other type throws ClassCastException when
            // the cast is made.
            return new Object[] { -(Integer) result[0] };
        }
    }

    /** Configured in module.properties with its suffix property. */
    public static class Tagger implements Interceptor {
        /**
         * The empty default leaves results unchanged until setSuffix is called.
         */
        private String suffix = "";

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public Object[] intercept(ServiceInvocation invocation) throws Exception {
            Object[] result = invocation.invoke();
            // Concatenation turns a null result into "null" followed by the suffix.
            return new Object[] { result[0] + suffix };
        }
    }
}
