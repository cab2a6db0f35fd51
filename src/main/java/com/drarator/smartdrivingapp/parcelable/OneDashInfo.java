/*
 * Holds one dashboard entry, either as a triple of title, value and dimension strings or as up to
 * four string lists. It is Parcelable, but only the three strings travel: writeToParcel writes
 * them as one three-element array in the order title, value, dim, and the Parcel constructor reads
 * them back in that same order.
 */
package com.drarator.smartdrivingapp.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OneDashInfo implements Parcelable
{
    private String mTitle;
    private String mValue;
    private String mDim;
    /**
     * The four lists are set only by the list constructors and have no getters; after a parcel
     * round trip they are null.
     */
    private ArrayList<String> data1;
    private ArrayList<String> data2;
    private ArrayList<String> data3;
    private ArrayList<String> data4;

    public OneDashInfo(String mTitle, String mValue, String mDim)
    {
        this.mTitle = mTitle;
        this.mValue = mValue;
        this.mDim = mDim;
    }
    public OneDashInfo(ArrayList<String> arr1){
        this.data1 =arr1;
    }
    public OneDashInfo(ArrayList<String> arr1,ArrayList<String> arr2){
        this.data1 =arr1;
        this.data2 =arr2;
    }
    public OneDashInfo(ArrayList<String> arr1,ArrayList<String> arr2,ArrayList<String> arr3,ArrayList<String> arr4){
        this.data1 =arr1;
        this.data2 =arr2;
        this.data3 =arr3;
        this.data4 =arr4;
    }

    public OneDashInfo(Parcel source)
    {
        // Sized to three to match the array written by writeToParcel; changing the fields means
        // changing both ends together.
        String[] data = new String[3];
        source.readStringArray(data);
        mTitle = data[0];
        mValue = data[1];
        mDim   = data[2];
    }

    public void setTitle(String param_title)
    {
        this.mTitle = param_title;
    }
    public String getTitle()
    {
        return this.mTitle;
    }

    public void setValue(String param_value)
    {
        this.mValue = param_value;
    }
    public String getValue()
    {
        return this.mValue;
    }

    public void setDim(String param_dim) { this.mDim = param_dim; }
    public String getDim() { return this.mDim; }

    public int describeContents() {
        // No file descriptors are written, so no special contents are flagged.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] { mTitle, mValue ,mDim });
    }

    public static final Parcelable.Creator<OneDashInfo> CREATOR = new Parcelable.Creator<OneDashInfo> () {

        @Override
        public OneDashInfo createFromParcel(Parcel source) {
            return new OneDashInfo(source);
        }

        @Override
        public OneDashInfo[] newArray(int size) {
            return new OneDashInfo[size];
        }
    };

};
