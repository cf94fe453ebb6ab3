/*
 * Holds one alarm record as eight plain string fields plus two long timestamps. Every field is
 * read through a getter, and all but sa are written through a setter; toString prints every field.
 */
package org.lorrefen.apager.android2.model;

public class AlarmDataLightSMS {


    private String id;
    private String g;
    private String m;
    private String la;
    private String ln;
    private String l;
    private String fo;
    private String sa;
    /**
     * t is kept as a raw long, separate from timestampReceived; nothing in this class relates the
     * two values.
     */
    private long t;
    private long timestampReceived;


    @Override
    public String toString() {
        // The fields are printed in a different order than they are declared, with id placed after
        // fo, and each value is written as stored, including null.
        return "AlarmDataLightSMS{" +
                "g='" + g + '\'' +
                ", m='" + m + '\'' +
                ", la='" + la + '\'' +
                ", ln='" + ln + '\'' +
                ", l='" + l + '\'' +
                ", fo='" + fo + '\'' +
                ", id='" + id + '\'' +
                ", sa='" + sa + '\'' +
                ", t=" + t +
                ", timestampReceived=" + timestampReceived +
                '}';
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public long getTimestampReceived() {
        return timestampReceived;
    }

    public void setTimestampReceived(long timestampReceived) {
        this.timestampReceived = timestampReceived;
    }

    /**
     * sa has a getter but no setter in this class, so none of this class's methods assign it and
     * it reads null unless its private field is written some other way.
     */
    public String getSa() {
        return sa;
    }

    public String getG() {
        return g;
    }

    public void setG(String g) {
        this.g = g;
    }

    public String getM() {
        return m;
    }

    /**
     * getMsg is a second accessor for the field m and always returns the same value as getM, so
     * changing either getter's behaviour splits the two.
     */
    public String getMsg() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getLa() {
        return la;
    }

    public void setLa(String la) {
        this.la = la;
    }

    public String getLn() {
        return ln;
    }

    public void setLn(String ln) {
        this.ln = ln;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getFo() {
        return fo;
    }

    public void setFo(String fo) {
        this.fo = fo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
