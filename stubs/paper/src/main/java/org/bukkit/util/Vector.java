// Stand-in for the Paper API (org.bukkit): only what the plugin calls; not Paper's code.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}
    public Vector(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(int m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        // Bukkit also requires both objects to be of the same class; here any Vector within the
        // 1e-6 tolerance matches.
        return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
