/*
 * A plain mutable pair of author and message text. Neither field is checked, so either may be
 * null.
 */
package net.veltano.neo.buildhub.web.atmosphere;

/**
 * A chat message of /hub/live: who wrote it and what.
 */
public class ChatMessage {

    private String author;
    private String message;

    /**
     * Jackson's readValue in ChatMessageEncoderDecoder builds the object empty through this
     * constructor, then fills it through the setters.
     */
    public ChatMessage() {
    }

    public ChatMessage(String author, String message) {
        this.author  = author;
        this.message = message;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
