package kd.bos.db;

/**
 * Stand-in for the kd.bos platform's database routes. Every route leads to the one database of the
 * DB stand-in.
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
}
