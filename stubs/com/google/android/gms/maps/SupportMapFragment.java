// Stand-in for Google Play services' SupportMapFragment (not available here): a support Fragment
// whose view stands for the map (a FrameLayout, see MapSurface) and which owns one GoogleMap for
// its whole life; getMap() is null until the view has been created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        MapSurface view = new MapSurface(inflater.getContext(), mMap);
        mMap.attach(view);
        return view;
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
