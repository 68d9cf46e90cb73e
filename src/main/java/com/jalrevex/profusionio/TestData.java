/*
 * Builds the sample lists for the messages, track history and schedule screens from fixed strings,
 * three rows each.
 */
package com.jalrevex.profusionio;

import java.util.ArrayList;

/**
 * Sample rows for the signed-in lists, which are not read from a device.
 */
public class TestData {

    /**
     * Each call returns a new ArrayList, so a screen may change its own list without touching the
     * one another screen got.
     */
    public static ArrayList<ListModelMessages> createMessages() {
        ArrayList<ListModelMessages> list = new ArrayList<>();
        list.add(new ListModelMessages("Welcome", "Your ProFusion is ready to play."));
        list.add(new ListModelMessages("Update", "A new software version is available."));
        list.add(new ListModelMessages("Schedule", "Tomorrow's schedule starts at 08:00."));
        return list;
    }

    public static ArrayList<ListModelTrackHistory> createTrackHistory() {
        ArrayList<ListModelTrackHistory> list = new ArrayList<>();
        list.add(new ListModelTrackHistory("Morning Light", "The Quiet Hours", "First Days"));
        list.add(new ListModelTrackHistory("Harbour Lights", "Northern Coast", "Tides"));
        list.add(new ListModelTrackHistory("Slow Train", "Amber Road", "Station"));
        return list;
    }

    /**
     * Slot numbers run from 1 to 3, and each time range ends where the next one begins: 12:00 and
     * then 17:00.
     */
    public static ArrayList<ListModelScheduleControl> createScheduleControl() {
        ArrayList<ListModelScheduleControl> list = new ArrayList<>();
        list.add(new ListModelScheduleControl(1, "08:00 - 12:00", "Morning Mix"));
        list.add(new ListModelScheduleControl(2, "12:00 - 17:00", "Lunch Lounge"));
        list.add(new ListModelScheduleControl(3, "17:00 - 22:00", "Evening Jazz"));
        return list;
    }
}
