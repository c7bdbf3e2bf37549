package kd.bos.db;

/**
 * Stand-in for the kd.bos platform's database routes. Every route leads to the one database of the
 * DB stand-in.
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
