// Stand-in for the IntelliJ Platform API: a point on the screen.
package com.intellij.ui.awt;

import java.awt.Point;

public class RelativePoint {
    private final Point screenPoint;

    public RelativePoint(Point screenPoint) {
        this.screenPoint = screenPoint;
    }

    public Point getScreenPoint() {
        return screenPoint == null ? null : new Point(screenPoint);
    }
}
