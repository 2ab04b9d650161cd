// Stand-in for Kakao Navi's CoordType (not served by any registry): the coordinate system of the
// positions handed to the navigation app.
package com.kakao.kakaonavi.options;

public enum CoordType {
    WGS84
}
