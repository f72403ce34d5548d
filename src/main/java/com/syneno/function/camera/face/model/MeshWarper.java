/*
 * Holds a vertex grid plus a snapshot of it. createMesh builds both; the warp methods read
 * positions from the snapshot and add offsets into mesh.vertices; apply copies the current
 * vertices into the snapshot. setCellSize must come before createMesh, and createMesh before any
 * warp. Strength and mode are read at each warp call, so changing them affects only later warps.
 */
package com.syneno.function.camera.face.model;

/**
 * A grid of cells over a photo that warps move. The vertices run from -1 to 1 with y up, row by
 * row from the bottom. Warp points and radii are in the photo's pixels with y up (origin at the
 * bottom left); each warp moves the vertices within its radius, the most at its point.
 * Warps take effect at once. They measure distances on the grid as the last apply() left it, so
 * warps between two applies do not push each other's vertices again.
 * Modes: 1 moves the vertices near a line's start along the line, 2 pulls the vertices near a
 * point towards it (other modes push them away), 3 moves the vertices near the whole line along it.
 */
public class MeshWarper {
    public static class Mesh {
        public final float[] vertices;

        Mesh(float[] vertices) {
            this.vertices = vertices;
        }
    }

    public Mesh mesh;
    public int rows;
    public int columns;

    private final int width;
    private final int height;
    private ImageSize cellSize;
    private float[] base;
    private float strength = 1f;
    private int mode = 1;

    public MeshWarper(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCellSize(ImageSize cellSize) {
        this.cellSize = cellSize;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** An even grid of cells of about the cell size, covering the whole photo. */
    public void createMesh() {
        // Integer division: 1000 by 64 gives 15 columns, so each cell comes out a little wider
        // than asked, at about 66.7 pixels.
        columns = width / cellSize.width;
        rows = height / cellSize.height;
        // Two floats per vertex, with one more vertex than cells along each axis: 15 by 10 cells
        // make 176 vertices and 352 floats.
        float[] vertices = new float[(columns + 1) * (rows + 1) * 2];
        for (int j = 0; j <= rows; j++) {
            for (int i = 0; i <= columns; i++) {
                int pos = (j * (columns + 1) + i) * 2;
                // i = 0 maps to -1 and i = columns maps to 1, so the grid's edges lie exactly on
                // the photo's edges.
                vertices[pos] = -1f + 2f * i / columns;
                vertices[pos + 1] = -1f + 2f * j / rows;
            }
        }
        mesh = new Mesh(vertices);
        // A separate copy, so warps can write into mesh.vertices while still measuring on unmoved
        // positions.
        base = vertices.clone();
    }

    public void addLineWarp(Vec2 start, Vec2 end, float radius) {
        Vec2 line = Vec2.subtract(end, start);
        float lengthSquared = line.x * line.x + line.y * line.y;
        for (int pos = 0; pos < base.length; pos += 2) {
            Vec2 p = toPixels(pos);
            Vec2 near = start;
            // Mode 3 measures each vertex against the nearest point of the segment. t is the
            // projection, clamped to 0..1, so vertices beyond either end measure to that end. A
            // zero-length line keeps measuring to start.
            if (mode == 3 && lengthSquared > 0) {
                float t = ((p.x - start.x) * line.x + (p.y - start.y) * line.y) / lengthSquared;
                near = Vec2.add(start, Vec2.scale(line, Math.max(0f, Math.min(1f, t))));
            }
            // Every vertex moves parallel to the line, by up to strength times its whole length.
            // At strength 1, a vertex sitting on start moves exactly to end.
            move(pos, Vec2.scale(line, strength * falloff(Vec2.distance(p, near), radius)));
        }
    }

    public void addPointWarp(Vec2 centre, float radius) {
        for (int pos = 0; pos < base.length; pos += 2) {
            Vec2 p = toPixels(pos);
            // Halved: at strength 1, a vertex next to the centre moves halfway towards it in mode
            // 2, or the same distance away in other modes.
            float amount = strength * falloff(Vec2.distance(p, centre), radius) / 2;
            move(pos, Vec2.scale(Vec2.subtract(centre, p), mode == 2 ? amount : -amount));
        }
    }

    /** Makes the grid as it is now the one that later warps measure on. */
    public void apply() {
        base = mesh.vertices.clone();
    }

    private Vec2 toPixels(int pos) {
        return Vec2.point((base[pos] + 1f) / 2f * width, (base[pos + 1] + 1f) / 2f * height);
    }

    private void move(int pos, Vec2 pixels) {
        // Converts pixels to grid units. The grid spans 2 units across the width, so 50 pixels on
        // a 1000-wide photo add 0.1.
        mesh.vertices[pos] += pixels.x * 2f / width;
        mesh.vertices[pos + 1] += pixels.y * 2f / height;
    }

    /** 1 at the centre, easing to 0 at the radius and beyond. */
    private static float falloff(float distance, float radius) {
        if (distance >= radius) return 0f;
        // Squared ease: half the radius away gives (1 − 0.25)² = 0.5625.
        float f = 1f - distance * distance / (radius * radius);
        return f * f;
    }

    @Override
    public String toString() {
        return "MeshWarper(" + columns + "x" + rows + " cells over " + width + "x" + height + ", mode " + mode + ", strength " + strength + ")";
    }
}
