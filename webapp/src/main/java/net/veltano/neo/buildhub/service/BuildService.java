/*
 * Declares archiving of a single build by id or of all builds, plus reading every persisted build,
 * each able to throw IOException.
 */
package net.veltano.neo.buildhub.service;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.veltano.neo.buildhub.persist.model.Build;

public 
interface 
BuildService {
    
    void 
    archiveAll() throws IOException;
    
    void
    archive(UUID buildId) throws IOException;
    
    List<Build> 
    all() throws IOException;
}
