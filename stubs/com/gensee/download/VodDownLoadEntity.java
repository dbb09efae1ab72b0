/*
 * Stand-in for the Gensee VOD SDK's download entry, which no package registry serves:
 * one recording in VodDownLoader's list.
 */
package com.gensee.download;

public class VodDownLoadEntity
{
    final String downLoadId;
    final String vodSubject;
    volatile int nStatus;
    volatile int nPercent;
    volatile long nLength;
    volatile String localPath = "";

    VodDownLoadEntity(String downLoadId, String vodSubject)
    {
        this.downLoadId = downLoadId;
        this.vodSubject = vodSubject;
    }

    public String getDownLoadId()
    {
        return downLoadId;
    }

    public String getVodSubject()
    {
        return vodSubject;
    }

    /** The name the download is listed under: its subject. */
    public String getNickName()
    {
        return vodSubject;
    }

    public int getnStatus()
    {
        return nStatus;
    }

    public int getnPercent()
    {
        return nPercent;
    }

    public long getnLength()
    {
        return nLength;
    }
}
