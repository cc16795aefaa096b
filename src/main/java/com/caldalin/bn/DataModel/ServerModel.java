/*
 * Holds a server's display name and address as a plain serializable bean; both fields start null
 * and are read and written only through the accessors below.
 */
package com.caldalin.bn.DataModel;

import java.io.Serializable;

public class ServerModel implements Serializable {
    private String mServerName;
    private String mServerAddress;

    public void setServerName(String serverName){
        mServerName = serverName;
    }

    public String getServerName(){
        return mServerName;
    }

    public void setServerAddress(String serverAddress){
        mServerAddress = serverAddress;
    }

    public String getServerAddress(){
        return mServerAddress;
    }
}
