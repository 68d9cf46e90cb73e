/*
 * Immutable pair of a title and a message text: one row of the messages list, as
 * CustomAdapterMessages reads it.
 */
package com.jalrevex.profusionio;

public class ListModelMessages {

    private final String title;
    private final String message;

    public ListModelMessages(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
