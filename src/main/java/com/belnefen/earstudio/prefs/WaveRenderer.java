/*
 * Runs on the GL thread. Colors are read at construction, and the clear color and vertex-array
 * state are set when the surface is created. Each frame then refreshes WaveState.current and draws
 * its vertices in pixel coordinates. The renderer holds the state's lock while drawing, so
 * initSize and refresh cannot rewrite the vertex buffer in the middle of a frame.
 */
package com.belnefen.earstudio.prefs;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.belnefen.earstudio.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current WaveState's EQ curve with GL ES 1 as a line strip, with a dot on the band
 * being dragged. Each frame pulls the curve again, so a requestRender after a band change is
 * enough to show it.
 */
public class WaveRenderer implements GLSurfaceView.Renderer {

    private final int backgroundColor, curveColor, markerColor;

    public WaveRenderer(Context context) {
        // Colors are read once here, as ARGB ints, and reused for every frame.
        backgroundColor = context.getResources().getColor(R.color.background_color);
        curveColor = context.getResources().getColor(R.color.mainPointColor);
        markerColor = context.getResources().getColor(R.color.buttons_text_color);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Each ARGB channel (0..255) is scaled to 0..1, so 0xFF becomes 1.0 and 0x80 becomes about
        // 0.5.
        gl.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);
        // Enabled once per surface; every draw below uses only the vertex array, with no color or
        // texture arrays.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport follows the surface, while the projection uses the state's own size, so the
        // two must match for the curve to fill the view without stretching.
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        WaveState state = WaveState.current;
        // Until a state exists and initSize has made its vertices, the frame shows only the
        // cleared background.
        if (state == null || state.vertices == null)
            return;
        synchronized (state) {
            // Refreshing here picks up any EQ change made since the last frame.
            state.refresh();
            // Pixel coordinates of the size the state was laid out for, y up.
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrthof(0, state.width, 0, state.height, -1, 1);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // Two floats per vertex, tightly packed (stride 0), read from the buffer's position,
            // which refresh's flip leaves at 0.
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, state.vertices);
            setColor(gl, curveColor);
            gl.glLineWidth(3f);
            // limit counts floats, so dividing by 2 gives the number of points; for example, 200
            // floats draw 100 points.
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, state.vertices.limit() / 2);
            int point = state.selectedPoint();
            if (point >= 0) {
                setColor(gl, markerColor);
                gl.glPointSize(12f);
                // The marker reuses the curve's vertex array, drawing vertex number point again as
                // a 12-pixel dot.
                gl.glDrawArrays(GL10.GL_POINTS, point, 1);
            }
        }
    }

    private static void setColor(GL10 gl, int color) {
        gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }
}
