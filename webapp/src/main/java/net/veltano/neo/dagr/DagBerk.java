package net.veltano.neo.dagr;

/**
 * Static holder giving code outside injection access to the Dags instance
 *
 */
public enum DagBerk {
    /**
     * The only instance. getDags returns null until Dags.postConstruct has run.
     */
    PROFOND_DESESPOIR;
    
    private Dags dags;
    
    public void cdiEstDeLaMerdeEnPot(Dags dags) {
        this.dags = dags;
    }

    public Dags getDags() {
        return dags;
    }

}
