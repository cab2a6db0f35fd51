// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served; a renderer).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
