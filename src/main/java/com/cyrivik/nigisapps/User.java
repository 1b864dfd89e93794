/*
 * A plain holder of three strings, each null until its setter runs. Nothing here parses or checks
 * the date and time, so any text is kept exactly as given.
 */
package com.cyrivik.nigisapps;

/**
 * One entry of a file's history on the track-file screen: when the file was received, where it
 * is and which officer holds it.
 */
public class User {
    private String datetime;
    private String location;
    private String responsible;

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }
}
