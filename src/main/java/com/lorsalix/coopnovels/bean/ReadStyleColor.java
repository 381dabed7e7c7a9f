/*
 * Describes one reading colour option as a background colour, a text colour and a tick flag. All
 * three values default to 0, 0 and false.
 */
package com.lorsalix.coopnovels.bean;

public class ReadStyleColor extends BaseBean{
    private int bgColor = 0;
    private int txtColor = 0;
    private boolean isTick = false;

    /**
     * Stores the values as given, with no check on the colour ints.
     */
    public ReadStyleColor(int bgColor, int txtColor, boolean isTick) {
        this.bgColor = bgColor;
        this.txtColor = txtColor;
        this.isTick = isTick;
    }

    /**
     * Leaves both colours at 0 and the tick flag at false.
     */
    public ReadStyleColor() {
    }

    @Override
    public String toString() {
        // The printed label is ReadStyleColorBean, not the class name, so searches in logs must
        // use that text.
        return "ReadStyleColorBean{" +
                "bgColor=" + bgColor +
                ", txtColor=" + txtColor +
                ", isTick=" + isTick +
                '}';
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getTxtColor() {
        return txtColor;
    }

    public void setTxtColor(int txtColor) {
        this.txtColor = txtColor;
    }

    public boolean isTick() {
        return isTick;
    }

    /**
     * The accessor pair is isTick and setTick, not isIsTick, even though the field is named
     * isTick.
     */
    public void setTick(boolean isTick) {
        this.isTick = isTick;
    }
}
