/*
 * Moves build documents read through BuildSerializer into persisted entities written through
 * BuildDao. archiveAll gathers every serialized UUID, drops ids the DAO already holds, reads each
 * one, discards unreadable ones, sorts the rest by begin date and archives them in that order.
 * Archiving copies each field separately, logging and skipping any field that fails. It then
 * writes the entity and deletes the source document, so a document is removed only once its write
 * has returned. A static counter numbers instances so that the lifecycle callbacks can log which
 * instance they belong to.
 */
package net.veltano.neo.buildhub.service;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.veltano.neo.buildhub.core.model.Build;
import net.veltano.neo.buildhub.neo.document.BuildSerializer;
import net.veltano.neo.buildhub.persist.BuildDao;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class 
BuildServiceImpl 
implements
    BuildService
{
    /**
     * Keyed to the interface rather than the implementation, so log output appears under the
     * interface name.
     */
    private static final Logger log = LoggerFactory.getLogger(BuildService.class);
    
    @Inject 
    private 
    BuildDao buildDao;
    
    /**
     * Shared by every instance, whereas serialNo keeps the value this instance saw when it was
     * constructed.
     */
    private
    static
    int _instanceCount = 0;
    private
    int serialNo;
    
    public
    BuildServiceImpl() {
        _instanceCount ++;
        // The first construction yields serialNo 1 and the second yields 2, which lets the
        // PostConstruct and PreDestroy lines be matched to one instance.
        serialNo = _instanceCount;
        log.info("Instance No: >>> {}", _instanceCount);
    }
    
    @PostConstruct
    public
    void
    postConstructCallback() {
        log.info("PostConstruct - Serial No: {}", serialNo);
    }
    
    @PreDestroy
    public
    void
    preDestroyCallback() {
        log.info("PreDestory - Serial No: {}", serialNo);
    }
    
    @Override
    public
    List<net.veltano.neo.buildhub.persist.model.Build>
    all() throws IOException {
        // Returns the DAO's persisted entities, not core-model builds read from BuildSerializer.
        return buildDao.readAll();
    }
    
    @Override
    public
    void
    archive(UUID buildId) throws IOException {
        // Unlike archiveAll, this skips the exists check and does not catch the read, so any
        // exception from reading reaches the caller.
        Build build = BuildSerializer.read(buildId);
        archive(build);
    }
    
    private
    void
    archive(Build build)  throws IOException {
        // If this map is null, each later properties.get throws inside its own try, so only the
        // fields that depend on it are lost.
        Map<String, String> properties = build.getPropertyMap();
        net.veltano.neo.buildhub.persist.model.Build entity = new net.veltano.neo.buildhub.persist.model.Build();
        // Outside any try, so a failure here propagates and nothing is written for this build.
        entity.setBuildId        ( build.getName()                                                                                                                   );
        // Each field has its own try, so a null status or begin date leaves just that field unset
        // while the rest are still copied.
        try { 
            entity.setStatus     ( build.getStatus().toString()                                                                                                      ); 
        } catch (Exception e)  { 
            log.warn("setStatus   exception (ignored)", e); 
        }
        try { 
            entity.setStart      ( build.getBegin() 
            );
        } catch (Exception e)  { 
            log.warn("setStart    exception (ignored)", e); 
        }
        try { 
            entity.setEnd        ( build.getEnd()                                                                                                                    ); 
        } catch (Exception e)  { 
            log.warn("setEnd      exception (ignored)", e); 
        }
        try { 
            // Milliseconds: an end of 10000 and a begin of 4000 give 6000, and a missing date
            // throws and is logged.
            entity.setDuration   ( build.getEnd().getTime()-build.getBegin().getTime()                                                                               ); 
        } catch (Exception e)  { 
            log.warn("setDuration exception (ignored)", e); 
        }
        try { 
            // Joda week-of-weekyear, so days near a year boundary can land in week 1 or in the
            // last week of the neighbouring weekyear.
            entity.setWeek       ( new DateTime( build.getBegin().getTime()).getWeekOfWeekyear()                                                                     ); 
        } catch (Exception e)  { 
            log.warn("setCw       exception (ignored)", e); 
        }
        try { 
            // Nulls are skipped, so groupId "g", a missing artifactId and version "1.0" give
            // "g:1.0".
            entity.setGav        ( Joiner.on(":").skipNulls().join( properties.get("groupId"), properties.get("artifactId"), properties.get("version")              )); 
        } catch (Exception e)  { 
            log.warn("setGav      exception (ignored)", e); 
        }
        try { 
            entity.setHost       ( properties.get("hostName")                                                                                                        ); 
        } catch (Exception e)  { 
            log.warn("setHost     exception (ignored)", e); 
        }
        try { 
            entity.setGoals      ( properties.get("goals")                                                                                                           ); 
        } catch (Exception e)  { 
            log.warn("setGoals    exception (ignored)", e); 
        }
        // The delete follows the write in the same try, so a failed write keeps the document for a
        // later archiveAll, and the exception is logged, not rethrown.
        try {
            log.trace("about to write build {}", entity.getId());
            buildDao.write(entity);
            BuildSerializer.delete(build);
            log.trace("build {} written", entity.getId());
        } catch (Exception e) { 
            log.warn("ignored exception writing document[" + build.getName() + "]", e); 
        }
    }

    @Override
    public
    void
    archiveAll() throws IOException {
        Set<UUID> buildIds = BuildSerializer.getUuids();
        
        // FluentIterable is lazy, so the filters and reads run only when toSortedList builds the
        // ordered list.
        List<Build> builds = FluentIterable
            .from(buildIds)
            .filter(removeExisting)
            .transform(buildId2build)
            .filter(Predicates.notNull())
            .toSortedList(olderBuildFirst);
        
        // Write failures are caught inside archive, so one failing build does not stop the rest.
        for (Build build : builds) {
            archive(build);
        }
    }
    
    // keeps only the ids not yet archived
    private
    Predicate<UUID> removeExisting = new Predicate<UUID>() { 
        @Override public boolean apply( UUID id ) {
            // Starts false, so if exists throws IOException the id counts as already archived and
            // is skipped.
            boolean ret = false;
            try {
                ret = ! buildDao.exists(id.toString());
            } catch (IOException e) {}
            log.trace("does build {} exist ? -> {}", id.toString(), ret);
            return ret;
        }
    };
    
    private
    Function<UUID,Build> buildId2build = new Function<UUID,Build>() {
        @Override
        public
        Build apply(UUID id) {
            try {
                // A failed read becomes null, which the notNull filter in archiveAll then removes.
                return BuildSerializer.read(id);
            } catch (Exception e) {
                return null;
            }
        }
    };
    
    // builds without a begin date sort first
    private
    Comparator<Build> olderBuildFirst = new Comparator<Build>() {
        @Override
        public int compare(Build o1, Build o2) {
            if (o1.getBegin()==null) {
                if (o2.getBegin()==null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                
                if (o2.getBegin()==null) {
                    return 1;
                } else {
                    // When both begin dates are null the builds compare equal; otherwise they sort
                    // in ascending order of begin date.
                    return o1.getBegin().compareTo(o2.getBegin());
                }
            }
        }
    };
}
