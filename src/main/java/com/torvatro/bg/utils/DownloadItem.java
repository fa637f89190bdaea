package com.torvatro.bg.utils;

/** A running video download: its video and the progress circle of the cell showing it. */
public class DownloadItem {
    /**
     * The item is found by videoInfo.name. progress holds the last published percent, 0 to 100.
     */
    public CircleProgressBar pb_circle;
    public int progress = 0;
    public VideoDB videoInfo;
}
