/*
 * Picks one of eight arrow markers for a heading in degrees, each covering 45° centred on a
 * compass point, with north wrapping round 0.
 */
package com.bratara.MTSafe.common;

import com.bratara.MTSafe.R;

public class IconTool {
    public static int getRealTimeDirectionMarker(float direction) {
        // This default is kept for headings that no branch matches, such as NaN. Values under 0 or
        // over 360 fall into the north test, so 30 gives ne and -10 gives n.
        int markerOpt = R.drawable.s_blue_e;
        if (direction >= 337.5 || direction < 22.5) {
            markerOpt = R.drawable.s_blue_n;
        } else if (direction >= 22.5 && direction < 67.5) {
            markerOpt = R.drawable.s_blue_ne;
        } else if (direction >= 67.5 && direction < 112.5) {
            markerOpt = R.drawable.s_blue_e;
        } else if (direction >= 112.5 && direction < 157.5) {
            markerOpt = R.drawable.s_blue_se;
        } else if (direction >= 157.5 && direction < 202.5) {
            markerOpt = R.drawable.s_blue_s;
        } else if (direction >= 202.5 && direction < 247.5) {
            markerOpt = R.drawable.s_blue_sw;
        } else if (direction >= 247.5 && direction < 292.5) {
            markerOpt = R.drawable.s_blue_w;
        } else if (direction >= 292.5 && direction < 337.5) {
            markerOpt = R.drawable.s_blue_nw;
        }
        return markerOpt;
    }

}
