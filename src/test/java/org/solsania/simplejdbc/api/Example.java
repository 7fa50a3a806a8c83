package org.solsania.simplejdbc.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;

/**
 * The library's start: reads from standard input one JSON document of the api type named by the argument
 * (for example {@code PreviewRequest}), then prints that object and the JSON that the same mapper writes back.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        // Jdk8Module lets the mapper read and write Optional fields of the api types.
        ObjectMapper mapper = new ObjectMapper().registerModule(new Jdk8Module());
        // args[0] is a simple class name looked up in this package; with no argument this throws
        // before reading input.
        Object value = mapper.readValue(System.in, Class.forName(Example.class.getPackageName() + "." + args[0]));
        System.out.println(value);
        System.out.println(mapper.writeValueAsString(value));
    }
}
