/*
 * A singleton enum that reports per-node cleaning durations to a Garance HTTP service and keeps
 * the bus subscriptions that feed it. The constructor picks the service base URL once from
 * DagrConfig. HC_APPLICATION_URL can replace it when the configured endpoint is local.
 * _initGaranceSubscription subscribes to one scope's bus, keeps only CLEAN_OK events and posts
 * each node's cleaner duration through put2garance. It stores the subscription in
 * garanceSubscriptions under the dag name and scope. The two close methods dispose those stored
 * subscriptions, either for all dags or for one.
 */
package net.veltano.neo.dagr.jaxrs;

import com.google.common.collect.Lists;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.veltano.neo.dagr.DagOnSteroids;
import net.veltano.neo.dagr.Scope;
import net.veltano.neo.dagr.bus.Bus;
import net.veltano.neo.dagr.bus.BusEvent;
import net.veltano.neo.dagr.config.DagrConfig;
import net.veltano.neo.dagr.model.Dag;
import net.veltano.neo.geppaequo.config.ConfigRegistry;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

enum GaranceWrapper {

    THIS;
    
    // Map<Scope, Disposable> <=> Map<Scope, Bus<Dag.Node, Scope>>
    final Map<String, EnumMap<Scope, Disposable>> garanceSubscriptions = new HashMap<>();

    private final Base64.Encoder base64encoder = Base64.getEncoder();
    private final String garanceEndPoint;
    private final String garanceApi;

    GaranceWrapper() {
        String appURL;
        final DagrConfig dagrConfig = ConfigRegistry.CONFIG_REGISTRY.getConfig(DagrConfig.class);
        // The environment override applies only when the configured endpoint contains "localhost";
        // an unset or empty HC_APPLICATION_URL falls back to the configured value.
        if (dagrConfig.getGaranceEndPoint().contains("localhost")) {
            appURL = System.getenv("HC_APPLICATION_URL");
            if (null == appURL || appURL.isEmpty()) {
                appURL = dagrConfig.getGaranceEndPoint();
            }
        }
        else {
            appURL = dagrConfig.getGaranceEndPoint();
        }
            
        garanceEndPoint = appURL;
        garanceApi = "/api/garance/v1";
    }

    /**
     * Returns the HTTP status of the POST, or -1 when either argument is null or the request fails
     * with an IOException.
     */
    int put2garance(final String nodeName, final Long value) throws UnsupportedEncodingException {
        
        if ( nodeName == null || value == null )
            return -1;
        
        // A new HTTP client is built on every call.
        final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        // The series name is the Base64 of the key's UTF-8 bytes, and the value is written as a
        // double, so 1500 is sent as 1500.0.
        final HttpPost postRequest = new HttpPost(garanceEndPoint + garanceApi + "/series/"+base64encoder.encodeToString(nodeName.getBytes("UTF-8"))+"/values/"+String.valueOf(value.doubleValue()));
        
        try (CloseableHttpResponse httpResponse = httpClient.execute(postRequest)) {
            return httpResponse.getStatusLine().getStatusCode();
        } 
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        
    }


    /**
     * Returns any exceptions raised while subscribing as (simple class name, message) pairs; an
     * empty collection means the subscription was created and stored.
     */
    Collection<Entry<String, String>> _initGaranceSubscription(DagOnSteroids dagOnSteroids, Entry<Scope, Bus<Dag.Node, Scope>> busEntry) {
        Collection<Entry<String, String>> exceptions = Lists.<Entry<String, String>> newArrayList();
        try {

            Disposable subscription = busEntry.getValue().toObservable()
                    // watch only CLEAN_OK
                    .filter(event -> event.getType().equals(BusEvent.Type.CLEAN_OK))
                    // send node's final status to garance
                    .map( ev -> ev.get())
                    .subscribe(node -> {
                        // Nodes missing any of these fields, or lacking a cleaner for this scope,
                        // are skipped without any report.
                        if ( busEntry != null
                          && busEntry.getKey() != null
                          && node != null 
                          && node.getId() != null 
                          && node.getDag() != null
                          && node.getDag().getName() != null 
                        ) {
                            // The key has the form dagName::scope::nodeName, built from the node's
                            // own dag and the bus entry's scope.
                            String key =  node.getDag().getName() + "::" + busEntry.getKey() + "::" + node.getName();
                            if (  dagOnSteroids != null 
                               && dagOnSteroids.getDagCleaner(busEntry.getKey()) != null
                               && dagOnSteroids.getDagCleaner(busEntry.getKey()).getNodeCleaner( node ) != null
                            ) {
                                // A null duration makes put2garance return -1 without sending
                                // anything.
                                Long duration = dagOnSteroids.getDagCleaner(busEntry.getKey()).getNodeCleaner( node ).getDuration();
                                put2garance(key, duration);
                            }
                        }
                    });

            // remember me
            String dagName = dagOnSteroids.getDag().getName();
            // The dag name comes from dagOnSteroids rather than from a node; a null dagOnSteroids
            // throws here and is reported in the returned collection.
            EnumMap<Scope, Disposable> dagSubscriptions = garanceSubscriptions.get(dagName);
            if (null == dagSubscriptions) {
                dagSubscriptions = new EnumMap<Scope, Disposable>(Scope.class);
                garanceSubscriptions.put(dagName, dagSubscriptions);
            }
            dagSubscriptions.put(busEntry.getKey(), subscription);
            
        }
        catch (Exception e) {
            exceptions.add(tuple(e.getClass().getSimpleName(), e.getMessage()));
        }
        return exceptions;
    }
    
    /**
     * Disposes every stored subscription and then empties the map, so a later call finds nothing
     * left to dispose.
     */
    void _closeGaranceSubscriptions() {
        for (EnumMap<Scope, Disposable> dagSubscriptions : garanceSubscriptions.values()) {
            for (Disposable aSubscription : dagSubscriptions.values()) {
                aSubscription.dispose();
            }       
        }
        garanceSubscriptions.clear();
    }
    
    /**
     * Unknown dag names are ignored. Otherwise each non-null subscription of that dag is disposed,
     * and the dag's entry is dropped once one of them has been disposed.
     */
    void _closeGaranceSubscription(String dagName) {
        EnumMap<Scope, Disposable> dagSubscriptions = garanceSubscriptions.get(dagName);
        if (null == dagSubscriptions) {
            return;
        }
        
        for (Disposable aSubscription : dagSubscriptions.values()) {
            if ( aSubscription != null ) {
                aSubscription.dispose();
                garanceSubscriptions.remove(dagName);
            }
        }

    }

    /**
     * Builds an immutable pair, used here to report an exception's simple class name and message.
     */
    static <T> Entry<String, T> tuple(String a, T b) {
        return new AbstractMap.SimpleImmutableEntry<String, T>(a, b);
    }

}
