/*
 * Holds one video's strings with a boolean paid flag, plus status flags such as download, thumb,
 * fail and iap that all start false. toString lists every field, quoting the string fields.
 */
package com.torvatro.bg.utils;

public class VideoDB {
    public String caption = null;
    public String image = null;
    public String name = null;
    public boolean paid = false;
    public String video = null;

    public boolean download = false;
    public boolean thumb = false;
    public boolean fail = false;
    public boolean iap = false; //IAP related
    public boolean etc = false;

    @Override
    public String toString() {
        // Null strings still print inside the quotes, e.g. caption='null'.
        return "VideoDB{" +
                "caption='" + caption + '\'' +
                ", image='" + image + '\'' +
                ", name='" + name + '\'' +
                ", paid=" + paid +
                ", video='" + video + '\'' +
                ", download=" + download +
                ", thumb=" + thumb +
                ", fail=" + fail +
                ", iap=" + iap +
                ", etc=" + etc +
                '}';
    }
}
