/*
 * One download row's status and file path, both empty by default.
 */
package com.solvito.tiku.json;

public class LiveVod
{
    public String status = "";
    public String localPath = "";
}
