/*
 * Stand-in for the Lakala card reader's track data: the card number read.
 */
package com.lkl.cloudpos.aidl.magcard;

public class TrackData {
    private final String cardno;

    public TrackData(String cardno) {
        this.cardno = cardno;
    }

    public String getCardno() {
        return cardno;
    }
}
