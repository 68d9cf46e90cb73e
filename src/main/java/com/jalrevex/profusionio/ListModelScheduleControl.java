/*
 * Immutable row of the schedule list, holding a slot number, its time range text and an audio
 * name, such as 1, "08:00 - 12:00", "Morning Mix" from TestData.
 */
package com.jalrevex.profusionio;

public class ListModelScheduleControl {

    private final int number;
    private final String time;
    private final String audio;

    public ListModelScheduleControl(int number, String time, String audio) {
        this.number = number;
        this.time = time;
        this.audio = audio;
    }

    public int getNumber() {
        return number;
    }

    public String getTime() {
        return time;
    }

    public String getAudio() {
        return audio;
    }
}
