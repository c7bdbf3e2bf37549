package kd.bos.db;

/**
 * Stand-in for the kd.bos platform's database kinds: the DB stand-in runs on H2.
 */
public enum DBType {
    Oracle, H2
}
