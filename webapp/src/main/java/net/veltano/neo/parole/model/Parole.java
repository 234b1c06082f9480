/*
 * Holds one parole record as a mutable bean with a title, track id, user id, list of days,
 * paragraph number and secret token. Paroles stores these records keyed by track id, so that field
 * is the record's identity there. The no-argument constructor leaves every field null.
 */
package net.veltano.neo.parole.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;

public class Parole {

    @JsonProperty
    private String       title;
    private String       trackId;
    private String       userId;
    private List<DateTime> days;
    private Integer      paragraph;
    private String       secretToken;

    public Parole() {
        super();
    }

    public Parole(String title, String trackId, String userId, List<DateTime> days, Integer paragraph, String secretToken) {
        super();
        this.title   =  title;
        this.trackId = trackId;
        this.userId  =  userId;
        // The list is stored by reference, so later changes the caller makes to it show through
        // getDays.
        this.days    =  days;
        this.paragraph=paragraph;
        this.setSecretToken(secretToken);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<DateTime> getDays() {
        return days;
    }

    public void setDays(List<DateTime> days) {
        this.days = days;
    }

    public Integer getParagraph() {
        return paragraph;
    }

    public void setParagraph(Integer paragraph) {
        this.paragraph = paragraph;
    }

    public String getSecretToken() {
        return secretToken;
    }

    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

}
