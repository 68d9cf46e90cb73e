package com.jalrevex.profusionio;

/**
 * Gson model of the device's JSON replies: a status code and the data the request asked for.
 */
public class ResponseInit {

    private Status status;
    private Data data;

    public Status getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Status {

        private String code;

        public String getCode() {
            return code;
        }
    }

    public static class Data {

        private String deviceId;
        private String type;
        private NetworkInterface eth0;
        private NetworkInterface ra0;
        private Network[] networks;

        public String getDeviceId() {
            return deviceId;
        }

        public String getType() {
            return type;
        }

        public NetworkInterface getEth0() {
            return eth0;
        }

        public NetworkInterface getRa0() {
            return ra0;
        }

        public Network[] getNetworks() {
            return networks;
        }
    }

    /**
     * One of the device's interfaces, eth0 (wired) or ra0 (Wi-Fi).
     */
    public static class NetworkInterface {

        private Ip ip;

        public Ip getIp() {
            return ip;
        }
    }

    public static class Ip {

        private String address;

        public String getAddress() {
            return address;
        }
    }

    /**
     * A Wi-Fi network the device scanned.
     */
    public static class Network {

        public String essid;
        public String security;
    }
}
