package uk.co.synorix.ceo.api;

/** A reported drive-off: the PCN's row id and its back office id (null until it has one). */
public class DriveOff {
    public long id;
    public Integer pmp_dbid;
}
