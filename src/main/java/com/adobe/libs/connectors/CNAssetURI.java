/*
 * Identifies an asset by the pair of user ID and connector-specific asset ID, and can be passed
 * through a Parcel. equals and hashCode both use exactly those two fields and tolerate nulls, so
 * instances behave consistently as map or set keys.
 */
package com.adobe.libs.connectors;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class
CNAssetURI implements Parcelable
{
    // User ID
    private final String mUserID;
    // Connector specific asset ID
    private final String mAssetID;

    public CNAssetURI(String userID, String assetID)
    {
        mUserID = userID;
        mAssetID = assetID;
    }


    /***********************************
     *
     * Parcelable methods
     *
     ***********************************/

    private CNAssetURI(Parcel in)
    {
        // Fields are read in the same order writeToParcel writes them; changing the order on one
        // side only would swap user and asset IDs.
        mUserID = in.readString();
        mAssetID = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mUserID);
        dest.writeString(mAssetID);
    }

    public static final Creator<CNAssetURI> CREATOR = new Creator<CNAssetURI>() {
        @Override
        public CNAssetURI createFromParcel(Parcel in) {
            return new CNAssetURI(in);
        }

        @Override
        public CNAssetURI[] newArray(int size) {
            return new CNAssetURI[size];
        }
    };

    /***********************************
     *
     * Getters
     *
     ***********************************/

    public String getUserID()
    {
        return mUserID;
    }

    public String getAssetID()
    {
        return mAssetID;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal when both IDs match by TextUtils.equals, which treats two nulls as equal; any
        // non-CNAssetURI argument gives false.
        boolean rV = false;

        if(o instanceof CNAssetURI)
        {
            CNAssetURI assetURI = (CNAssetURI) o;

            if ( TextUtils.equals(assetURI.getAssetID(), mAssetID) &&
                    TextUtils.equals(assetURI.getUserID(), mUserID) ) {
                rV = true;
            }
        }

        return rV;
    }

    @Override
    public int hashCode()
    {
        // The usual 17/31 combination over asset ID and then user ID, with null contributing 0,
        // which keeps it consistent with equals.
        int rV = 17;
        rV = 31*rV + (mAssetID == null ? 0 : mAssetID.hashCode());
        rV = 31*rV + (mUserID == null ? 0 : mUserID.hashCode());
        return rV;
    }

}
