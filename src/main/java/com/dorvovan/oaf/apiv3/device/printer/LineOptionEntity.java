/*
 * Carries the styling for one printed line: bold, inverted, underlined, horizontal and vertical
 * zoom flags, and a left margin. The Printer appendPrnStr overloads accept it alongside the text.
 * An instance can be filled through its own setters, or values can be collected in the nested
 * Builder and copied into a new entity by build(). Fields never set stay false or 0.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public class LineOptionEntity {
    private boolean isBold;
    private boolean isInvert;
    private boolean isUnderline;
    private boolean isZoomX;
    private boolean isZoomY;
    /**
     * Any int is accepted with no range check, so its unit and limits depend on the printer code
     * that reads it.
     */
    private int marginLeft;

    public int getMarginLeft() {
        return marginLeft;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isInvert() {
        return isInvert;
    }

    public void setInvert(boolean invert) {
        isInvert = invert;
    }

    public boolean isUnderline() {
        return isUnderline;
    }

    public boolean isZoomX() {
        return isZoomX;
    }

    public boolean isZoomY() {
        return isZoomY;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }

    /**
     * Mirrors the entity's six fields. Every setter except setInvert returns the builder, so calls
     * can be chained: new Builder().setBold(true).setMarginLeft(8).build() gives a bold line with
     * margin 8 and all other flags false.
     */
    public static class Builder {
        private boolean isBold;
        private boolean isInvert;
        private boolean isUnderline;
        private boolean isZoomX;
        private boolean isZoomY;
        private int marginLeft;

        public Builder setBold(boolean bold) {
            isBold = bold;
            return this;
        }

        public void setInvert(boolean invert) {
            isInvert = invert;
        }

        public Builder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public Builder setUnderline(boolean underline) {
            isUnderline = underline;
            return this;
        }

        public Builder setZoomX(boolean zoomX) {
            isZoomX = zoomX;
            return this;
        }

        public Builder setZoomY(boolean zoomY) {
            isZoomY = zoomY;
            return this;
        }

        /**
         * Each call creates and fills a fresh entity, so later builder changes do not alter
         * entities already built.
         */
        public LineOptionEntity build() {
            LineOptionEntity lineOptionEntity = new LineOptionEntity();
            lineOptionEntity.setUnderline(isUnderline);
            lineOptionEntity.setMarginLeft(marginLeft);
            lineOptionEntity.setZoomX(isZoomX);
            lineOptionEntity.setZoomY(isZoomY);
            lineOptionEntity.setBold(isBold);
            lineOptionEntity.setInvert(isInvert);
            return lineOptionEntity;
        }

    }
}
