// Stand-in for Minecraft 1.21.1 (Blaze3D): a stack of translate/scale transforms applied to what is drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** Current pose: a point p maps to t + s·p; entries tx, ty, tz, sx, sy, sz. */
    private double[] pose = {0, 0, 0, 1, 1, 1};
    private final Deque<double[]> saved = new ArrayDeque<>();

    public void pushPose() {
        this.saved.push(this.pose.clone());
    }

    public void popPose() {
        this.pose = this.saved.pop();
    }

    public void translate(float x, float y, float z) {
        translate((double) x, (double) y, (double) z);
    }

    public void translate(double x, double y, double z) {
        this.pose[0] += this.pose[3] * x;
        this.pose[1] += this.pose[4] * y;
        this.pose[2] += this.pose[5] * z;
    }

    public void scale(float x, float y, float z) {
        this.pose[3] *= x;
        this.pose[4] *= y;
        this.pose[5] *= z;
    }

    public double mapX(double x) {
        return this.pose[0] + this.pose[3] * x;
    }

    public double mapY(double y) {
        return this.pose[1] + this.pose[4] * y;
    }

    public double mapZ(double z) {
        return this.pose[2] + this.pose[5] * z;
    }

    public double scaleY() {
        return this.pose[4];
    }
}
