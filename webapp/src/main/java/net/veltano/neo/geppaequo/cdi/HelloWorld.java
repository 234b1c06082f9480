/*
 * CDI bean exposed as "trouduc" that returns a fixed greeting string.
 */
package net.veltano.neo.geppaequo.cdi;

import javax.inject.Named;

@Named("trouduc")
public class HelloWorld {
    public String getGreeting() {
        return "Hello World!";
    }
}
