/*
 * Prints Aether transfer events to standard output, one line per event. The repository system
 * calls the four overridden callbacks as a transfer starts, succeeds, fails or is found corrupted.
 * Each callback builds its line around the location that url() derives from the event's resource.
 */
package net.veltano.neo.quintessence.aether.utils;

import org.eclipse.aether.transfer.AbstractTransferListener;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;

/**
 * Prints each download and upload, with its result, to the console.
 */
public class ConsoleTransferListener extends AbstractTransferListener {

    @Override
    public void transferInitiated(TransferEvent event) {
        // PUT requests are reported as uploads; every other request type, GET included, is
        // reported as a download.
        String message = event.getRequestType() == TransferEvent.RequestType.PUT ? "Uploading" : "Downloading";
        System.out.println(message + ": " + url(event.getResource()));
    }

    @Override
    public void transferSucceeded(TransferEvent event) {
        System.out.println("Transferred: " + url(event.getResource()) + " (" + event.getTransferredBytes() + " B)");
    }

    @Override
    public void transferFailed(TransferEvent event) {
        // The exception is appended through string concatenation, so an event without one prints
        // the text null.
        System.out.println("Transfer failed: " + url(event.getResource()) + " " + event.getException());
    }

    @Override
    public void transferCorrupted(TransferEvent event) {
        System.out.println("Transfer corrupted: " + url(event.getResource()) + " " + event.getException());
    }

    private static String url(TransferResource resource) {
        // Plain concatenation with no separator, e.g. a repository URL without a trailing slash
        // runs straight into the resource name.
        return resource.getRepositoryUrl() + resource.getResourceName();
    }
}
