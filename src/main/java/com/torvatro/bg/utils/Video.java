/*
 * Holds one video's text fields and size, defaulting to empty and zero.
 */
package com.torvatro.bg.utils;

public class Video {
    public String caption = "";
    public String image = "";
    public String name = "";
    public String paid = "";
    public String video = "";
    public float size = 0;
}
