/*
 * Draws one I420 video frame as an RGB picture on a full-viewport quad using GLES 2.0. A GL thread
 * first calls buildProgram, which makes the vertex buffers and links the two shaders below. It
 * then calls buildTextures for each frame's Y, U and V bytes and drawFrame to render them. All
 * calls share the program name, the three texture names and the two vertex buffers, so they must
 * run on the thread holding the same GL context.
 */
package www.glinkwin.com.glink.opengles;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES2 program that draws three I420 planes (Y, U, V luminance textures) as one RGB picture
 * over a quad.
 */
public class GLProgram {
    /**
     * Four clip-space x,y corners in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right; together they cover the whole viewport.
     */
    public static float[] squareVertices = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates matching each corner above, with t flipped, so the first row of each
     * plane (t = 0) lands at the top of the screen.
     */
    private static final float[] coordVertices = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() { gl_Position = vPosition; tc = a_texCoord; }\n";
    /**
     * Luminance textures return their byte in .r as 0..1, and U and V are centred by subtracting
     * 0.5; for example y = 0.5 with u = v = 0.5 before centring gives grey (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_y, tex_u, tex_v;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "  float y = texture2D(tex_y, tc).r;\n" +
            "  float u = texture2D(tex_u, tc).r - 0.5;\n" +
            "  float v = texture2D(tex_v, tc).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    /**
     * First texture unit this instance uses; its three planes sit on texBase, texBase + 1 and
     * texBase + 2.
     */
    private final int texBase;
    private int program;
    /**
     * Texture names for Y, U and V; all 0 until buildTextures first runs.
     */
    private final int[] textures = new int[3];
    private int videoWidth, videoHeight;
    private FloatBuffer vertexBuffer, coordBuffer;

    /** position picks the texture units: 0 uses units 0-2, 1 uses 3-5, and so on. */
    public GLProgram(int position) {
        // For example, position 2 gives units 6, 7 and 8, so several instances can keep their
        // planes bound without sharing a unit.
        texBase = position * 3;
    }

    /**
     * True once buildProgram has stored a nonzero name from glCreateProgram.
     */
    public boolean isProgramBuilt() {
        return program != 0;
    }

    /**
     * Needs a current GL context; it also rebuilds vertexBuffer from squareVertices.
     */
    public void buildProgram() {
        createBuffers(squareVertices);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Texture objects are replaced only on the first call or when the size changes; otherwise each
     * frame is uploaded again into the same three textures.
     */
    public void buildTextures(Buffer y, Buffer u, Buffer v, int width, int height) {
        if (width != videoWidth || height != videoHeight || textures[0] == 0) {
            if (textures[0] != 0)
                GLES20.glDeleteTextures(3, textures, 0);
            GLES20.glGenTextures(3, textures, 0);
            videoWidth = width;
            videoHeight = height;
        }
        Buffer[] planes = {y, u, v};
        for (int i = 0; i < 3; i++) {
            // The chroma planes are half size in both directions, e.g. 640x480 gives Y 640x480 and
            // U, V 320x240; an odd width such as 641 truncates to 320.
            int w = i == 0 ? width : width / 2, h = i == 0 ? height : height / 2;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
            // GLES 2.0 allows non-power-of-two textures only without mipmaps and with
            // CLAMP_TO_EDGE, which these four settings satisfy.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    public void drawFrame() {
        GLES20.glUseProgram(program);
        // Attribute locations are looked up each frame rather than cached.
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        int coord = GLES20.glGetAttribLocation(program, "a_texCoord");
        // Stride 8 is two 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
        GLES20.glEnableVertexAttribArray(coord);
        String[] names = {"tex_y", "tex_u", "tex_v"};
        for (int i = 0; i < 3; i++) {
            // The sampler uniform takes the unit index (texBase + i), not the GL_TEXTURE0
            // constant.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texBase + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), texBase + i);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glFinish blocks until GL has carried out the draw.
        GLES20.glFinish();
        // Turned off again so later draws by other programs don't read these arrays.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    /**
     * The position buffer is rebuilt on each call, so a caller can pass other corners; the
     * coordinate buffer is fixed and is built only once.
     */
    public void createBuffers(float[] vert) {
        vertexBuffer = floatBuffer(vert);
        if (coordBuffer == null)
            coordBuffer = floatBuffer(coordVertices);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL pointer calls read direct memory in native byte order, at 4 bytes per float;
        // position(0) makes GL read from the first value.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
