package net.veltano.neo.shakuntala.example;

import javax.inject.Named;

/** A named component: the Sisu index of the test classes lists it. */
@Named
public class ExampleSpy {
}
