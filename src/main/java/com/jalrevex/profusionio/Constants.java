package com.jalrevex.profusionio;

public class Constants {

    public static class Settings {

        /**
         * Ping timeouts in milliseconds, shortest first. FragmentSettings offers them and keeps
         * the chosen position as "ping_time_position", which the connect-existing scan reads.
         */
        public static final int[] spinnerList = {100, 250, 500, 1000, 2000};
    }
}
