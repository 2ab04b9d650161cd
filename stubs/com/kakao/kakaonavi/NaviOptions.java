// Stand-in for Kakao Navi's NaviOptions (not served by any registry): the coordinate type and the
// start position (x = longitude, y = latitude) of a navigation request.
package com.kakao.kakaonavi;

import com.kakao.kakaonavi.options.CoordType;

public class NaviOptions {
    private final CoordType coordType;
    private final double startX;
    private final double startY;

    private NaviOptions(Builder builder) {
        this.coordType = builder.coordType;
        this.startX = builder.startX;
        this.startY = builder.startY;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public CoordType getCoordType() {
        return coordType;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public static class Builder {
        private CoordType coordType = CoordType.WGS84;
        private double startX;
        private double startY;

        Builder() {
        }

        public Builder setCoordType(CoordType coordType) {
            this.coordType = coordType;
            return this;
        }

        public Builder setStartX(double startX) {
            this.startX = startX;
            return this;
        }

        public Builder setStartY(double startY) {
            this.startY = startY;
            return this;
        }

        public NaviOptions build() {
            return new NaviOptions(this);
        }
    }
}
