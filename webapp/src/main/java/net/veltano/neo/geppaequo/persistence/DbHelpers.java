package net.veltano.neo.geppaequo.persistence;

import java.io.Closeable;
import java.io.IOException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

/**
 * Des classes utilitaires pour manipuler les entity managers et les transactions.
 */
public class DbHelpers {

    /**
     * Une classe qui combine un « entity manager factory » 
     * et l'exception ignorée lors de la construction de l'emf
     * si elle existe (null si elle n'existe pas).
     */
    public static interface Factory {
        /**
         * @return The emf
         */
        EntityManagerFactory getEntityManagerFactory();
        
        /**
         * @return The exception ignored while loading the emf (null if none)
         */
        Exception getException();
        
        /**
         * @return the emf or null if exception thrown during load
         */
        EntityManagerFactory load();
    }

    /**
     * load() runs from the field initializer, before subclass fields are set. So
     * getPersistenceUnitName() must not read subclass instance fields.
     */
    public static abstract class AbstractFactory implements Factory {
        
        protected abstract String getPersistenceUnitName();
        
        // The emf
        private EntityManagerFactory emf = load();
        /**
         * This field has no initializer on purpose. Fields are set in order, so one here would run
         * after load() and erase the exception it recorded.
         */
        private Exception exception; // ignored exception thrown during the creation of the emf, if any
        
        /**
         * Set the emf and set the exception ignored while loading it (or null if none)
         * 
         * @return The new emf
         */
        public synchronized EntityManagerFactory load() {
            // The exception is read straight after this call. DbUtils keeps only the latest one,
            // from the most recent call for any unit.
            emf = DbUtils.getEntityManagerFactory(getPersistenceUnitName());
            // Save exception so that the upper layer can throw proper error message to the client
            exception = DbUtils.getLatestException();
            return emf;
        }
        
        public EntityManagerFactory getEntityManagerFactory() {
            return emf;
        }
        
        public Exception getException() {
            return exception;
        }
    }
    
    /**
     * Une classe qui encapsule {@link EntityManager}
     * et implémente {@link AutoCloseable#close() close()}
     * et qui peut donc être déclarée dans une clause try-with-resources.
     */
    public static class CloseableEntityManager implements Closeable {
        
        /**
         * @param factory la fabrique qui fournit l'emf
         * @return un {@link CloseableEntityManager} encapsulant un {@link EntityManager} 
         * @throws IOException si l'emf n'a pas pu être chargé par {@link Factory#load()} 
         */
        public static CloseableEntityManager create(Factory factory) throws IOException {
            // A factory that failed at construction gets exactly one more load attempt.
            EntityManagerFactory emf = factory.getEntityManagerFactory();
            if (emf == null ) {
                emf = factory.load();
            }
            if (emf == null ) {
                Exception emfCreationException = factory.getException();
                if (emfCreationException != null) {
                    // The cause's message is added so that the caller can show why loading failed.
                    throw new IOException("no entity manager factory ?! " + emfCreationException.getMessage());
                } else {
                    throw new IOException("no entity manager factory ?!");
                }
            }
            return new CloseableEntityManager(emf.createEntityManager());
        }
        
        public final EntityManager em;
        
        private CloseableEntityManager(EntityManager em) {
            this.em = em;
        }

        @Override
        public void close() throws IOException {
            if (em != null) {
                em.close();
            }
        }
    }
    
    /**
     * Une classe qui encapsule {@link EntityTransaction}
     * et implémente {@link #close()} (et donc {@link AutoCloseable})
     * et qui peut donc être déclarée dans une clause try-with-resources.
     */
    public static class CloseableEntityTransaction implements Closeable {
        
        public static CloseableEntityTransaction create(final EntityManager em) throws IOException {
            return new CloseableEntityTransaction(em);
        }
        
        public final EntityTransaction t;
        
        private CloseableEntityTransaction(final EntityManager em) {
            // The transaction begins as soon as the wrapper is created. Code inside
            // try-with-resources must commit, or close() rolls it back.
            t = em.getTransaction();
            t.begin();
        }

        /**
         * {@inheritDoc}
         * <p>
         * Contrairement à {@link CloseableEntityManager#close()}, ce close() ne ferme pas l'entity transaction
         * (il n'y a pas de close sur une entity transaction).
         * Il annule (rollback) la transaction si elle est encore active,
         * c'est-à-dire si elle n'a pas été validée (commit) avant la fin du bloc try-with-resources.
         */
        @Override
        public void close() throws IOException {
            // After a commit, isActive() is false, so close() does nothing.
            if (t != null &&  t.isActive() ) {
                t.rollback();
            }
        }
    }
}
