/*
 * Connects the engine to WaveRenderer. initSize sets the pixel size and allocates the vertex
 * buffer. refresh copies the engine's frequency grid and EQ response and lays them out as
 * vertices. selectedPoint finds the vertex to mark. All three lock the instance, which the
 * renderer also locks while drawing; until initSize succeeds, refresh only fills the arrays.
 */
package com.belnefen.earstudio.prefs;

import android.content.Context;

import com.belnefen.library.BelnefenEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The EQ response curve shown above the sliders, pulled from the engine. WaveRenderer is built
 * with only a Context, so it draws the most recently created state, {@link #current}.
 */
public class WaveState {

    /** The curve spans ±12 dB around the middle of the surface, the sliders' range. */
    private static final float RANGE_DB = 12f;

    /**
     * Package-visible and static, so the most recently created WaveState replaces the one being
     * drawn.
     */
    static WaveState current;

    /**
     * Curve vertices (x, y pairs in surface pixels, y up) for WaveRenderer. Made by initSize once
     * the surface has a size; null until then.
     */
    public FloatBuffer vertices;

    /** Band being dragged (0 to 9), marked on the curve; -1 for none. */
    public int selectedBand = -1;

    int width, height;
    private float[] grid, response;

    public WaveState(Context context) {
        // Constructing a WaveState makes it the one drawn; the context is not kept.
        current = this;
    }

    /** Does nothing while the size is still unknown (0), so a later call can make the vertices. */
    public synchronized void initSize(int w, int h) {
        if (w <= 0 || h <= 0)
            return;
        width = w;
        height = h;
        int n = BelnefenEngine.getInstance().getFreqZGridCount();
        // Allocates n points at two floats each and four bytes per float. The buffer is direct and
        // in native order, as glVertexPointer needs.
        vertices = ByteBuffer.allocateDirect(n * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        refresh();
    }

    /**
     * Reads the grid and the EQ response (dB) from the engine and, once sized, lays the curve out:
     * grid points evenly across the width (the engine's grid is log-spaced for x scale 1), 0 dB in
     * the middle.
     */
    public synchronized void refresh() {
        BelnefenEngine engine = BelnefenEngine.getInstance();
        int n = engine.getFreqZGridCount();
        // The arrays are made again only when the engine's point count changes.
        if (grid == null || grid.length != n) {
            grid = new float[n];
            response = new float[n];
        }
        engine.getFreqZGrid(grid);
        engine.getEqFreqZ(response, n);
        if (vertices == null)
            return;
        vertices.clear();
        for (int i = 0; i < n && vertices.remaining() >= 2; i++) {
            // Points are spread evenly from x = 0 to x = width, so point 0 is the left edge and
            // point n−1 is the right edge.
            vertices.put(width * i / (float) (n - 1));
            // For example, with height 400: 0 dB gives 200, +6 dB gives 300 and −12 dB gives 0.
            // Values beyond ±12 dB fall outside the surface.
            vertices.put(height / 2f * (1 + response[i] / RANGE_DB));
        }
        // flip sets the limit to the number of floats written and the position to 0, ready for
        // drawing.
        vertices.flip();
    }

    /** Index of the curve point nearest the selected band's centre (1 kHz × 2^(band − 5)), or -1. */
    synchronized int selectedPoint() {
        if (selectedBand < 0 || grid == null)
            return -1;
        // Band 5 gives 1000 Hz, band 0 gives 31.25 Hz and band 9 gives 16000 Hz.
        double centre = 1000 * Math.pow(2, selectedBand - 5);
        int best = 0;
        // Distance is measured on a log scale: for a 1 kHz centre, 900 Hz (|ln 0.9| ≈ 0.105) beats
        // 1150 Hz (|ln 1.15| ≈ 0.140). On a tie the earlier point is kept.
        for (int i = 1; i < grid.length; i++)
            if (Math.abs(Math.log(grid[i] / centre)) < Math.abs(Math.log(grid[best] / centre)))
                best = i;
        return best;
    }
}
