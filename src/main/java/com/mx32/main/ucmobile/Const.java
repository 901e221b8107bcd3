/*
 * Integer codes for touch phases and click kinds. Click_Default shares the value 0 with TouchDown.
 */
package com.mx32.main.ucmobile;

class Const {
    public static final int TouchDown = 0;
    public static final int TouchMove = 1;
    public static final int TouchUp = 2;
    public static final int Click = 3;
    public static final int DoubleClick = 4;
    public static final int Click_Default = 0;

}
