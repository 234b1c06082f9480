/*
 * Exposes one lazily created DocumentHelperImpl to CDI injection, both as DocumentHelper and as
 * Serioulizer.
 */
package net.veltano.neo.geppaequo.document.impl;

import javax.enterprise.inject.Produces;

import net.veltano.neo.geppaequo.document.DocumentHelper;
import net.veltano.neo.serioulizer.Serioulizer;

public enum DocumentHelperFactory {
    DOCUMENTHELPERFACTORY;

    private DocumentHelper documentHelper;

    /**
     * Both producers lock the same enum constant and fill the same field, so only one instance is
     * ever created.
     */
    @Produces
    public synchronized DocumentHelper getDocumentHelper() {
        if (documentHelper == null) {
            documentHelper = new DocumentHelperImpl();
        }

        return documentHelper;
    }

    @Produces
    public synchronized Serioulizer getSerioulizer() {
        if (documentHelper == null) {
            documentHelper = new DocumentHelperImpl();
        }

        return documentHelper;
    }
}
