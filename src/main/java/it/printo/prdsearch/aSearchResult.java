/*
 * Wraps a list of strings so it can travel in a Parcel; writeToParcel writes the list and CREATOR
 * rebuilds it through the private Parcel constructor.
 */
package it.printo.prdsearch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class aSearchResult implements Parcelable
{
    private List<String> mData;
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    public aSearchResult(List<String> data)
    {
        // The list is kept as given, so get returns the caller's own list.
        mData = data;
    }
    
    public List<String> get()
    {
        return mData;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeStringList(mData);
    }
    
    public static final Parcelable.Creator<aSearchResult> CREATOR = new Parcelable.Creator<aSearchResult>()
            {
        public aSearchResult createFromParcel(Parcel in)
        {
            return new aSearchResult(in);
        }
        
        public aSearchResult[] newArray(int size)
        {
            return new aSearchResult[size];
        }
            };
            
            private aSearchResult(Parcel in)
            {
                // readStringList fills an existing list, so an empty one has to be created first.
                mData = new ArrayList<String>();
                in.readStringList(mData);
            }
}
