/*
 * Keeps one shared EntityManagerFactory in a lazily created singleton, so callers can reach it
 * through a static lookup. The factory must be set before it is read, because
 * getEntityManagerFactory returns null until then.
 */
package net.veltano.neo.buildhub.odata;

import javax.persistence.EntityManagerFactory;

public class SingletonEntityManagerFactoryHolder {

    public static final String PERSISTENCE_UNIT_NAME = "buildhubPersist";

    private static SingletonEntityManagerFactoryHolder instance = null;

    public static SingletonEntityManagerFactoryHolder getInstance() {
        if (instance == null) {
            instance = new SingletonEntityManagerFactoryHolder();
        }
        return instance;
    }

    private EntityManagerFactory entityManagerFactory;

    private SingletonEntityManagerFactoryHolder() {
    }

    /**
     * Rejects null but allows an existing factory to be replaced, so the last non-null value set
     * is the one returned.
     */
    public void setEntityManagerFactory(final EntityManagerFactory entityManagerFactory) {
        if (entityManagerFactory == null) {
            throw new IllegalArgumentException("null entityManagerFactory");
        }
        this.entityManagerFactory = entityManagerFactory;
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }
}
