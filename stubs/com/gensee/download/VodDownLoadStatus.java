/*
 * Stand-in for the Gensee VOD SDK's download states, which no package registry serves.
 * Each state has its own number; none is 100, which the app stores while a download prepares.
 */
package com.gensee.download;

public enum VodDownLoadStatus
{
    /** queued */
    WAIT(0),
    /** preparing */
    BEGIN(1),
    /** copying */
    START(2),
    STOP(3),
    FINISH(4),
    /** the recording could not be read */
    FAILED(5),
    /** refused; this stand-in refuses nothing */
    DENY(6);

    private final int status;

    VodDownLoadStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
