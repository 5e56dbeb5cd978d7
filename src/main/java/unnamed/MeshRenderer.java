package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the phone's 3D renderer, which drew the track pieces and the bikes. It
 * reads the texture names and the mesh packs and keeps them, and each race frame it clears the
 * screen and draws one mark for every racer that is shown, seen through RaceCanvas.camera. Like
 * the phone's renderer it takes a frame of the phone's pace, about 18 a second: the race counts
 * its start bar, tutorial boxes, gap display and corner light in frames.
 * <p>
 * A mesh pack is a short count, then for each mesh its texture (a short, -1 for none), a short
 * vertex count with x, y, z shorts for each vertex, and a short triangle count with three vertex
 * indices for each triangle.
 */
public final class MeshRenderer {
    private static final int FRAME_MILLIS = 55;
    private long lastFrame;
    public String[] textureNames = new String[0];
    /** Each mesh: vertex count, its x, y, z shorts, triangle count, its vertex indices. */
    public short[][] meshes = new short[0][];
    public short[] meshTextures = new short[0];

    /**
     * Reads count texture names, one a line. The last value, -1 where RaceCanvas calls it, was
     * for the phone's renderer and is not needed here.
     */
    public final void loadTextures(String file, short count, short option) {
        textureNames = new String[count];
        try {
            InputStream input = getClass().getResourceAsStream(file);
            StringBuffer name = new StringBuffer();
            int line = 0;
            for (int c = input.read(); c != -1 && line < count; c = input.read()) {
                if (c == '\n') {
                    textureNames[line++] = name.toString().trim();
                    name.setLength(0);
                } else {
                    name.append((char) c);
                }
            }

            if (line < count && name.length() > 0) {
                textureNames[line] = name.toString().trim();
            }

            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads meshes first .. first + count - 1 of a pack and adds them to the kept ones; a texture
     * other than -1 replaces each mesh's own. Returns how many different textures they use.
     */
    public final short loadMeshes(String file, short count, short first, short texture) {
        short[][] grownMeshes = new short[meshes.length + count][];
        short[] grownTextures = new short[meshes.length + count];
        System.arraycopy(meshes, 0, grownMeshes, 0, meshes.length);
        System.arraycopy(meshTextures, 0, grownTextures, 0, meshes.length);
        int slot = meshes.length;
        meshes = grownMeshes;
        meshTextures = grownTextures;
        boolean[] used = new boolean[256];
        short textures = 0;
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream(file));
            input.readShort();
            for (int i = 0; i < first + count; ++i) {
                short own = input.readShort();
                short[] mesh = readMesh(input);
                if (i >= first) {
                    meshes[slot] = mesh;
                    meshTextures[slot] = texture != -1 ? texture : own;
                    int id = meshTextures[slot++];
                    if (id >= 0 && id < used.length && !used[id]) {
                        used[id] = true;
                        ++textures;
                    }
                }
            }

            input.close();
        } catch (Exception e) {
        }

        return textures;
    }

    // Vertex count, its x, y, z shorts, triangle count, its vertex indices.
    private static short[] readMesh(DataInputStream input) throws IOException {
        short vertices = input.readShort();
        short[] vertexData = new short[vertices * 3];
        for (int j = 0; j < vertexData.length; ++j) {
            vertexData[j] = input.readShort();
        }

        short triangles = input.readShort();
        short[] mesh = new short[2 + vertexData.length + triangles * 3];
        mesh[0] = vertices;
        System.arraycopy(vertexData, 0, mesh, 1, vertexData.length);
        mesh[1 + vertexData.length] = triangles;
        for (int j = 2 + vertexData.length; j < mesh.length; ++j) {
            mesh[j] = input.readShort();
        }

        return mesh;
    }

    /**
     * A cleared sky and ground, then a mark for each shown racer.
     */
    public final void render(Graphics g) {
        long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }

        lastFrame = System.currentTimeMillis();
        int width = RaceCanvas.screenWidth;
        int height = RaceCanvas.screenHeight;
        float[] eye = RaceCanvas.camera.matrix.elements;
        // The horizon: where the level direction ahead of the camera meets the screen.
        int horizon = height / 2 + (int) (width * (eye[8] * eye[4] + eye[10] * eye[6]) / (eye[8] * eye[8] + eye[10] * eye[10]));
        horizon = Math.max(0, Math.min(height, horizon));
        g.setColor(0x6080C0);
        g.fillRect(0, 0, width, horizon);
        g.setColor(0x406030);
        g.fillRect(0, horizon, width, height - horizon);
        for (int i = 0; i < RaceCanvas.racerCount; ++i) {
            Racer racer = RaceCanvas.racers[i];
            if (racer.renderLayer == 6) {
                continue;
            }

            float[] at = racer.matrix.elements;
            float dx = at[3] - eye[3];
            float dy = at[7] - eye[7];
            float dz = at[11] - eye[11];
            float depth = dx * eye[8] + dy * eye[9] + dz * eye[10];
            if (depth < 10.0F) {
                continue;
            }

            float scale = width / depth;
            int x = width / 2 + (int) ((dx * eye[0] + dy * eye[1] + dz * eye[2]) * scale);
            int y = height / 2 + (int) ((dx * eye[4] + dy * eye[5] + dz * eye[6]) * scale);
            int size = Math.max(2, (int) (40.0F * scale));
            g.setColor(racer.aiFlag == 0 ? 0xFFD000 : 0xE02020);
            g.fillRect(x - size / 2, y - size, size, size);
        }
    }
}
