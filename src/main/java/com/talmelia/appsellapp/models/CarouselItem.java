/*
 * Parcelable carousel entry holding a URL, a title and a linkapp value; WidgetService receives a
 * list of these through an intent extra and puts linkapp into each row's click intent.
 */
package com.talmelia.appsellapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CarouselItem implements Parcelable {
    private String url;
    private String title;
    private String linkapp;

    public CarouselItem(String url, String title, String linkapp) {
        this.url = url;
        this.title = title;
        this.linkapp = linkapp;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkapp() {
        return linkapp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLinkapp(String linkapp) {
        this.linkapp = linkapp;
    }

    @Override
    public String toString() {
        return "CarouselItem{" +
                "url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", linkapp='" + linkapp + '\'' +
                '}';
    }

    /**
     * Constructor for recreating the item from a Parcel
     */
    public CarouselItem (Parcel parcel) {
        // Fields are read in the same order writeToParcel writes them. Changing one order without
        // the other swaps the values.
        url = parcel.readString();
        title = parcel.readString();
        linkapp = parcel.readString();
    }

    /**
     * Creator for Parcel Implementation
     */
    public static final Creator CREATOR=new Parcelable.Creator()   {
        @Override
        public CarouselItem createFromParcel(Parcel source) {
            return new CarouselItem(source);
        }

        @Override
        public CarouselItem[] newArray(int size) {
            return new CarouselItem[size];
        }

    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(linkapp);
    }
}
