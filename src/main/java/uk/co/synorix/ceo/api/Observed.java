package uk.co.synorix.ceo.api;

/** A vehicle observed at a site, linked to the PCN issued for it (pmpid: its back office id). */
public class Observed {
    public long dbid;
    public long pcnid;
    public int pmpid;
    public String observed;
    public String observed_last;
    public String photo;
}
