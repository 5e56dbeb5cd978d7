package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the phone's 3D renderer, which drew the track pieces and the bikes. It
 * reads the texture names and the mesh packs and keeps them, and each race frame it clears the
 * screen and draws the tarmac's two edges ahead of the player and one mark for every racer that
 * is shown, seen through RaceCanvas.camera. Like the phone's renderer it takes a frame of the
 * phone's pace, about 18 a second: the race counts its start bar, tutorial boxes, gap display and
 * corner light in frames.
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
     * A cleared sky and ground, the tarmac's edges ahead, then a mark for each shown racer.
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
        drawEdges(g, RaceCanvas.racers[RaceCanvas.playerRacerIndex], eye);
        int[] point = new int[3];
        for (int i = 0; i < RaceCanvas.racerCount; ++i) {
            Racer racer = RaceCanvas.racers[i];
            float[] at = racer.matrix.elements;
            if (racer.renderLayer == 6 || !project(at[3], at[7], at[11], eye, point)) {
                continue;
            }

            int size = Math.max(2, 40 * width / point[2]);
            g.setColor(racer.aiFlag == 0 ? 0xFFD000 : 0xE02020);
            g.fillRect(point[0] - size / 2, point[1] - size, size, size);
        }
    }

    /**
     * The tarmac's two edges along the line, from the player's step on for three segments: the
     * line point plus or minus the right axis (as Racer.updateMatrix forms it) times the half width.
     */
    private static void drawEdges(Graphics g, Racer player, float[] eye) {
        int steps = Racer.segmentCount * 20;
        int[] point = new int[3];
        g.setColor(0xE0E0E0);
        for (int side = -1; side <= 1; side += 2) {
            int lastX = 0;
            int lastY = 0;
            boolean shown = false;
            for (int k = 0; k <= 60; ++k) {
                int s = (player.segment * 20 + player.segmentStep + k) % steps;
                float fx = Racer.lineX[s + 1] - Racer.lineX[s];
                float fz = Racer.lineZ[s + 1] - Racer.lineZ[s];
                float half = side * Racer.face(s / 20, 3) / (float) Math.sqrt(fx * fx + fz * fz);
                boolean seen = project(Racer.lineX[s] + fz * half, Racer.lineY[s], Racer.lineZ[s] - fx * half, eye, point);
                if (seen && shown) {
                    g.drawLine(lastX, lastY, point[0], point[1]);
                }

                shown = seen;
                lastX = point[0];
                lastY = point[1];
            }
        }
    }

    // Screen x, y and depth of a world point seen through the camera; false when too near or behind.
    private static boolean project(float x, float y, float z, float[] eye, int[] point) {
        int width = RaceCanvas.screenWidth;
        float dx = x - eye[3];
        float dy = y - eye[7];
        float dz = z - eye[11];
        float depth = dx * eye[8] + dy * eye[9] + dz * eye[10];
        if (depth < 10.0F) {
            return false;
        }

        float scale = width / depth;
        point[0] = width / 2 + (int) ((dx * eye[0] + dy * eye[1] + dz * eye[2]) * scale);
        point[1] = RaceCanvas.screenHeight / 2 + (int) ((dx * eye[4] + dy * eye[5] + dz * eye[6]) * scale);
        point[2] = (int) depth;
        return true;
    }
}
