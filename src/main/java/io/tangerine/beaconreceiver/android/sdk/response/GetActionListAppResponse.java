/*
 * Holds the server's action list as flat lists that refer to one another by integer ids instead of
 * by nesting. A Beacon names its Floor by floorID and its actions through bare actionID entries, a
 * Floor names its Site by siteID, and a Site names its Service by serviceID. To give a beacon its
 * site name and floor, as the example prints them, each id has to be looked up in the matching
 * list. lastCheckDate comes back as a string.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

import java.util.List;

public class GetActionListAppResponse extends Response {
    private List<Beacon> beacons;
    private List<Action> actions;
    private List<Service> services;
    private List<Site> sites;
    private List<Floor> floors;
    private String lastCheckDate;

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<Site> getSites() {
        return sites;
    }

    public List<Floor> getFloors() {
        return floors;
    }

    public String getLastCheckDate() {
        return lastCheckDate;
    }

    /**
     * A beacon is identified by uuid plus major and minor. iBeacon advertisements carry major and
     * minor as 16-bit numbers, but here they are strings, so matching a scanned beacon against
     * this list needs a conversion.
     */
    public static class Beacon {
        private int beaconID;
        private String uuid;
        private String major;
        private String minor;
        private int floorID;
        private List<Action> actions;

        public int getBeaconID() {
            return beaconID;
        }

        public String getUuid() {
            return uuid;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

        public int getFloorID() {
            return floorID;
        }

        public List<Action> getActions() {
            return actions;
        }

        /**
         * Only an id. The action's name and trigger settings are found by looking up the same
         * actionID in the outer actions list.
         */
        public static class Action {
            private int actionID;

            public int getActionID() {
                return actionID;
            }
        }
    }

    /**
     * Summary of one action. GetActionDetailsAppResponse repeats the trigger fields for a single
     * action and adds display text, type, url and images.
     */
    public static class Action {
        private int actionID;
        private String name;
        private String triggerTiming;
        private String triggerDistance;
        private String actionDetailHash;
        private String triggerCondition;

        public int getActionID() {
            return actionID;
        }

        public String getName() {
            return name;
        }

        public String getTriggerTiming() {
            return triggerTiming;
        }

        public String getTriggerDistance() {
            return triggerDistance;
        }

        public String getActionDetailHash() {
            return actionDetailHash;
        }

        public String getTriggerCondition() {
            return triggerCondition;
        }
    }

    public static class Service {
        private int serviceID;
        private String name;

        public int getServiceID() {
            return serviceID;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * latitude and longitude are strings here, unlike the doubles a LocationManager returns in the
     * example.
     */
    public static class Site {
        private int siteID;
        private String name;
        private String address;
        private String latitude;
        private String longitude;
        private int serviceID;

        public int getSiteID() {
            return siteID;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public int getServiceID() {
            return serviceID;
        }
    }

    /**
     * siteID links a floor to its entry in sites, which in turn links through serviceID to
     * services.
     */
    public static class Floor {
        private int floorID;
        private String name;
        private int siteID;

        public int getFloorID() {
            return floorID;
        }

        public String getName() {
            return name;
        }

        public int getSiteID() {
            return siteID;
        }
    }
}
