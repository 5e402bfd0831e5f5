/*
 * Holds an immutable description of an asset: its source, source type and include value, plus a
 * list of operations. Each operation pairs a command with an angle and a page string.
 */
package com.adobe.libs.services;

import java.util.ArrayList;

public class SVAssetSpec {

    public final String mSource;
    public final String mSourceType;
    public final String  mInclude;

    public final ArrayList<Operations> mOps;

    public SVAssetSpec(String source, String type, String include, ArrayList<Operations> ops) {
        this.mSource = source;
        this.mSourceType = type;
        this.mInclude = include;
        this.mOps = ops;
    }

    public static class Operations {

        public final String mCmd; //Operation command
        public final int mAngle;
        public final String mPages;

        /**
         * Package-private, so operations can only be built by code in this package; the ops list
         * itself is stored as passed, not copied.
         */
        Operations(String cmd, int angle, String pages){
            this.mCmd = cmd;
            this.mAngle = angle;
            this.mPages = pages;
        }
    }
}
