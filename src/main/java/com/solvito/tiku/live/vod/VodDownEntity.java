/*
 * Serializable copy of one download's id, subject, status, percent and length, sent in a broadcast
 * list.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

public class VodDownEntity implements Serializable
{
    private static final long serialVersionUID = 1L;
    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
