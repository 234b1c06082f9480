/*
 * Declares an empty class holding only a serialization version constant.
 */
package net.veltano.neo.chat.atmosphere;

public class Servlet {

    private static final long serialVersionUID = 5573979034364944293L;

}
