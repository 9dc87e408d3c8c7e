// Stand-in for the Zebra RFID API3 SDK, which no registry serves (see README): called members only.
package com.zebra.rfid.api3;

public class RegulatoryConfig {
    private String[] mEnabledChannels = new String[0];

    public String[] getEnabledchannels() {
        return mEnabledChannels.clone();
    }

    public void setEnabledChannels(String[] channels) {
        mEnabledChannels = channels.clone();
    }
}
