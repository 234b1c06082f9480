/*
 * Builds DagExtensions for a Dag by wrapping it in the JGraphT-based implementation, creating a
 * new instance on each call.
 */
package net.veltano.neo.dagr.model.jgrapht;

import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.dagr.model.DagExtensions;

public class DagExtensionsFactory {
    public static DagExtensions create(final Dag dag) {
        return new DagExtensionsJGraphT(dag);
    }
}
