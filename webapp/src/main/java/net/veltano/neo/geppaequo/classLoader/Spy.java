/*
 * Prints the classes a given class loader has loaded by reading the private classes collection
 * declared in java.lang.ClassLoader. The single constant SPY carries the listing method, and main
 * runs it on the loader that loaded Spy. A static flag, set once during enum initialisation,
 * records whether SLF4J resolved to a no-op logger, so per-class lines can go to System.out
 * instead.
 */
package net.veltano.neo.geppaequo.classLoader;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Spy {
    SPY;

    private static final Logger log = LoggerFactory.getLogger(Spy.class);
    private static boolean nopLogger = false;

    // This will load logger classes before iteration
    static {
        // With a no-op logger log.info would print nothing, so this flag switches later output to
        // the console.
        nopLogger = log.getClass().getName().endsWith("NOPLogger");
        if (nopLogger) {
            System.out.println("This will load logger classes before iteration) " + nopLogger + " " + log.getClass().getName());
        } else {
            log.info("This will load logger classes before iteration) {}, {}", nopLogger, log.getClass().getName());
        }
    }

    @SuppressWarnings("unchecked")
    public void listLoadedClasses(final ClassLoader byClassLoader) {
        Class<?> clazz = byClassLoader.getClass();
        
        System.out.println("Classloader: " + clazz.getCanonicalName());
                
        // walk up to java.lang.ClassLoader, which declares the "classes" field
        while (clazz != ClassLoader.class) {
            // Every loader extends ClassLoader, so this loop ends there; getDeclaredField needs
            // the declaring class, not the loader's own subclass.
            clazz = clazz.getSuperclass();
        }
        try {
           Collection<Object> classes;
           try {
               Field fldClasses = clazz.getDeclaredField("classes");
               fldClasses.setAccessible(true);
               // On runtimes where reflection still exposes the field, it is read directly as a
               // Vector.
               classes = (Vector<Object>) fldClasses.get(byClassLoader);
           } catch (NoSuchFieldException hidden) {
               // Since Java 12 core reflection hides the fields of java.lang.ClassLoader, and the
               // list is an ArrayList; a private lookup (java.lang opened to this module) reaches it.
               classes = (Collection<Object>) MethodHandles.privateLookupIn(clazz, MethodHandles.lookup())
                       .findVarHandle(clazz, "classes", ArrayList.class).get(byClassLoader);
           }
           List<Object> objs = new LinkedList<>();
           
           // Expand the class list
           for (Iterator<Object> iter = classes.iterator(); iter.hasNext(); objs.add(iter.next()))
              ;
           
           // Print out the loaded classes
           for (final Object obj : objs) {
               if (nopLogger) {
                   System.out.println("\tLoaded: " + obj);
               } else {
                   log.info("\tLoaded: {}", obj);
               }
           }
        } catch (SecurityException e) {
           e.printStackTrace();
        } catch (IllegalArgumentException e) {
           e.printStackTrace();
        } catch (NoSuchFieldException e) {
           e.printStackTrace();
        } catch (IllegalAccessException e) {
           e.printStackTrace();
        }
    }
    
    public static void main(final String[] args) {
        SPY.listLoadedClasses(Spy.class.getClassLoader());
    }
}
