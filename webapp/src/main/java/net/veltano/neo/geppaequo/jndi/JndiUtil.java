/*
 * Looks up a JNDI context under a root name and prints its tree of bindings to a writer as nested
 * brace-and-bracket text. dumpContext writes the root name, then enumerate walks each listing,
 * recursing into entries whose class name ends in "Context" by listing their path on the same
 * looked-up context. The instance field indent carries the nesting depth between recursive calls.
 * Naming errors during the dump are printed as a stack trace to the same writer.
 */
package net.veltano.neo.geppaequo.jndi;

import java.io.PrintWriter;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JndiUtil {
    private static final Logger log = LoggerFactory.getLogger(JndiUtil.class);
    
    public static final String TOMCAT_MAGIC_JNDI_ENV_STRING = "java:comp/env";
    
    private final String  namespace;
    private final String  root;
    private final Context context;

    public JndiUtil() throws NamingException {
        this(new InitialContext(), "");
    }

    public JndiUtil(InitialContext initCtx) throws NamingException {
        this(initCtx, "");
    }

    public JndiUtil(String root) throws NamingException {
        this(new InitialContext(), root);
    }

    public JndiUtil(InitialContext initCtx, String root) throws NamingException {
        // The namespace comes from the initial context, not from the context found under root.
        this.namespace = initCtx.getNameInNamespace();
        this.root    = root;
        // A root naming something other than a Context fails here with a ClassCastException.
        this.context = (Context) initCtx.lookup(root);
    }

    public String getNamespace() {
        return namespace;
    }

    public Context getContext() {
        return context;
    }

    public String getRoot() {
        return root;
    }

    public void dumpContext(PrintWriter writer) {
        try {
            // Listing starts at "/" relative to the looked-up context, so every recursive path
            // also begins with "/".
            NamingEnumeration<NameClassPair> list = context.list("/");
            writer.print("\n{\n"
                       + "  name: \"");
            writer.print(root);
            writer.println("\",\n"
                         + "  children: [");
            enumerate(list, "/", writer);
            writer.println("]}");
            writer.flush();
        } catch (NamingException e) {
            e.printStackTrace(writer);
        }
    }

    /**
     * Starts at four spaces for top-level entries; each nested level adds two.
     */
    private String indent = "    ";

    private void enumerate(NamingEnumeration<NameClassPair> list, String path, PrintWriter out)
            throws NamingException {
        while (list.hasMore()) {
            NameClassPair listItem = list.next();
            out.print(indent);
            out.println("{");
            out.print(indent + "  ");
            out.print("name: \"");
            out.print(listItem.getName());
            out.println("\"");
            // Only the class-name suffix decides whether an entry is descended into.
            if (listItem.getClassName().endsWith("Context")) {
                out.println(",");
                out.print(indent + "  ");
                out.println("children: [");
                // For example, path "/" and name "jdbc" give "/jdbc", and its children are listed
                // with path "/jdbc/".
                String newPath = path + listItem.getName();
                NamingEnumeration<NameClassPair> children = context.list(newPath);
                //TODO: thread safety?
                indent = indent + "  ";
                try {
                    enumerate(children, newPath + '/', out);
                } finally {
                    // Undoes the two-space step taken before the recursive call, also when it
                    // throws, so each level's closing lines line up with its opening brace.
                    indent = indent.substring(0, indent.length() - 2);
                }
                out.print(indent + "  ");
                out.println("]");
            }
            out.print(indent);
            // Each entry, including the last in a list, closes with "},".
            out.println("},");
        }
    }

}
