package example.hello;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;

/**
 * The example module's one resource, served at /hello/greeter/<procedure>.
 */
@Resource(name = "greeter")
public class Greeter {

    @Procedure
    public String hello(String name) {
        return "Hello, " + name;
    }

    @Procedure
    public int add(int a, int b) {
        return a + b;
    }
}
