/*
 * Carries a loaded list together with its element Class, so a receiver can check getType before
 * treating getList as that type.
 */
package com.gallavo.rider.events;

import java.util.ArrayList;

public class DataLoadedEvent<T> {
    private Class<T> mType;
    private ArrayList<T> mList;

    public DataLoadedEvent(Class<T> type, ArrayList<T> list) {
        mType = type;
        mList = list;
    }

    public Class<T> getType() {
        return mType;
    }

    public ArrayList<T> getList() {
        return mList;
    }
}
