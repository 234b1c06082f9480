/*
 * Declares a single accessor through which implementations supply a JNDI naming Context.
 */
package net.veltano.neo.geppaequo.config;

import javax.naming.Context;

public interface ContextProvider {
  public Context getNamingContext();
}
