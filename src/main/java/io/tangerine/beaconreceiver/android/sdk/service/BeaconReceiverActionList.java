package io.tangerine.beaconreceiver.android.sdk.service;

public class BeaconReceiverActionList {
    public Site[] sites;
    public static class Site {
        /**
         * This indicates the site-id
         */
        public int siteID;

        /**
         * This indicates the site-name
         */
        public String name;

        /**
         * This indicates the site-address
         */
        public String address;

        /**
         * This indicates the latitude coordinates of the
         * site
         */
        public String latitude;

        /**
         * This indicates the longitude coordinates of the
         * site
         */
        public String longitude;

        /**
         * This indicates the service-id to which the site is
         * associated
         */
        public int serviceID;
    }

    public Service[] services;
    public static class Service {
        /**
         * This indicates the service-id
         */
        public int serviceID;

        /**
         * This indicates the service-name
         */
        public String name;
    }

    public Floor[] floors;
    public static class Floor {
        /**
         * This indicates the floor-id
         */
        public int floorID;

        /**
         * This indicates the floor-name
         */
        public String name;

        /**
         * This indicates the site-id to which the floor is
         * associated
         */
        public int siteID;
    }

    public Beacon[] beacons;
    public static class Beacon {
        /**
         * Beacon identifier
         */
        public int beaconId;

        /**
         * iBeacon Proximity UUID
         */
        public String uuid;

        /**
         * iBeacon Major
         */
        public int major;

        /**
         * iBeacon Minor
         */
        public int minor;

        /**
         * Floor associated with the Beacon
         */
        public int floorId;

        /**
         * Action Ids associated with the Beacon
         */
        public int[] actionIds;
    }

    public Action[] actions;
    public static class Action {
        /**
         * This indicates the action-id
         */
        public int actionID;

        /**
         * This indicates the action-name
         */
        public String name;

        /**
         * This indicates the action timing
         */
        public String triggerTiming;

        /**
         * This indicates the action trigger distance
         */
        public String triggerDistance;

        /**
         * This indicates the action trigger condition
         */
        public String triggerCondition;

        /**
         * Comparison Hash for action-detail
         */
        public String actionDetailHash;
    }

    public String lastCheckDate;
}
