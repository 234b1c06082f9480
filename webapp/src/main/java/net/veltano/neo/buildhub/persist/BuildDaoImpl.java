/*
 * Reads and writes Build entities through JPA, using the persistence unit named buildhubPersist.
 * An enum constant holds the one factory helper that every instance of this class shares. Each
 * method opens its own entity manager in try-with-resources, so the manager is closed when the
 * method leaves, whether it returns or throws. Writes also run inside a transaction that is
 * committed before the build is logged and returned.
 */
package net.veltano.neo.buildhub.persist;

import java.io.IOException;
import java.util.List;

import javax.inject.Singleton;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import net.veltano.neo.buildhub.persist.model.Build;
import net.veltano.neo.buildhub.persist.model.Build_;
import net.veltano.neo.geppaequo.persistence.DbHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BuildDaoImpl implements BuildDao {
	
    /**
     * As an enum constant, BUILDHUB is created once and shared; each Factory method here just
     * delegates to the anonymous AbstractFactory below.
     */
    public enum BuildhubFactory implements DbHelpers.Factory {
    	BUILDHUB;

        DbHelpers.AbstractFactory abstractFactory = new DbHelpers.AbstractFactory() {
            // Supplies the persistence unit name that the shared helper loads its
            // EntityManagerFactory from.
            protected String getPersistenceUnitName() {
            	return "buildhubPersist";
            }
        };

        @Override
    	public EntityManagerFactory getEntityManagerFactory() {
    		return abstractFactory.getEntityManagerFactory();
    	}

        @Override
        public Exception getException() {
        	return abstractFactory.getException();
        }

        @Override
        public EntityManagerFactory load() {
        	return abstractFactory.load();
        }
    }
	
	private static final Logger log = LoggerFactory.getLogger(BuildDao.class);

	private final DbHelpers.Factory factory = BuildhubFactory.BUILDHUB;

	@Override
    public List<Build> readAll() throws IOException {
        
        try (DbHelpers.CloseableEntityManager cem = DbHelpers.CloseableEntityManager.create(factory))
        {
            CriteriaBuilder cb = cem.em.getCriteriaBuilder();
            CriteriaQuery<Build> cq = cb.createQuery(Build.class);
            Root<Build> build = cq.from(Build.class);
            // With no where clause and no ordering, the query returns every row in whatever order
            // the database yields.
            cq.select(build);
    		    		
            TypedQuery<Build> q = cem.em.createQuery(cq);
    		    		
            return q.getResultList();
        }
		
	}
	
	@Override
    public boolean exists(String buildId) throws IOException {
        
        try (DbHelpers.CloseableEntityManager cem = DbHelpers.CloseableEntityManager.create(factory))
        {
            CriteriaBuilder cb = cem.em.getCriteriaBuilder();
            CriteriaQuery<Build> cq = cb.createQuery(Build.class);
            Root<Build> build = cq.from(Build.class);
            cq.select(build).where(cb.equal(build.get(Build_.id), buildId));
    		    		
            // At most one row is fetched because only presence matters; for example, an unknown id
            // gives an empty list and so false.
            TypedQuery<Build> q = cem.em.createQuery(cq).setMaxResults(1);
    		    		
            return ! q.getResultList().isEmpty();
        }
	}
	
	
	@Override
	public Build write(Build build) throws IOException {
			
		try (DbHelpers.CloseableEntityManager cem = DbHelpers.CloseableEntityManager.create(factory))
		{
			try (DbHelpers.CloseableEntityTransaction cet = DbHelpers.CloseableEntityTransaction.create(cem.em))
			{
				cem.em.persist(build);
				// The commit comes right after persist, so the row is written before the build is
				// logged and handed back.
				cet.t.commit();
				log.info("build {} written", build.getId());
			}
		}
		// Returns the caller's own instance, not a copy read back from the database.
		return build;
	}

}
