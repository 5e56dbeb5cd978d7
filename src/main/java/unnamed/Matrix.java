package unnamed;

/**
 * A 3 x 4 transform kept as 12 floats, one row after another. Elements 0, 1 and 2 hold the right
 * axis, 4, 5 and 6 the down axis (world Y points down), 8, 9 and 10 the forward direction, and
 * 3, 7 and 11 the position.
 */
public final class Matrix {
    public float[] elements = new float[12];

    /**
     * Identity orientation at the origin.
     */
    public final void setIdentity() {
        reset();
        elements[3] = 0.0F;
        elements[7] = 0.0F;
        elements[11] = 0.0F;
    }

    /**
     * Identity orientation; the position is kept.
     */
    public final void reset() {
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 3; ++column) {
                elements[row * 4 + column] = row == column ? 1.0F : 0.0F;
            }
        }
    }

    /**
     * Puts back the identity axes after a forward direction turned out invalid.
     */
    public final void restoreDefault() {
        reset();
    }

    /**
     * Right = world down x forward, so a level forward gets a level right axis.
     */
    public final void computeRight() {
        elements[0] = elements[10];
        elements[1] = 0.0F;
        elements[2] = -elements[8];
        normalizeRow(0);
    }

    /**
     * Down = forward x right.
     */
    public final void computeUp() {
        cross(8, 0, 4);
    }

    /**
     * Normalizes forward, makes right perpendicular to it and rebuilds down from both.
     */
    public final void orthonormalize() {
        normalizeRow(8);
        float dot = elements[0] * elements[8] + elements[1] * elements[9] + elements[2] * elements[10];
        for (int i = 0; i < 3; ++i) {
            elements[i] -= dot * elements[8 + i];
        }

        normalizeRow(0);
        computeUp();
    }

    /**
     * Turns the right and down axes about forward by the given degrees.
     */
    public final void roll(float degrees) {
        turn(0, 4, degrees);
    }

    /**
     * Turns the axes about the chosen local axes (x right, y down, z forward), in that order.
     */
    public final void rotate(float degrees, boolean x, boolean y, boolean z) {
        if (x) {
            turn(8, 4, degrees);
        }

        if (y) {
            turn(0, 8, degrees);
        }

        if (z) {
            roll(degrees);
        }
    }

    // Rotates row a toward row b by the angle; b is rebuilt so both stay perpendicular.
    private void turn(int a, int b, float degrees) {
        double radians = degrees * Math.PI / 180.0;
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        for (int i = 0; i < 3; ++i) {
            float first = elements[a + i];
            float second = elements[b + i];
            elements[a + i] = first * cos + second * sin;
            elements[b + i] = second * cos - first * sin;
        }
    }

    private void cross(int a, int b, int target) {
        float x = elements[a + 1] * elements[b + 2] - elements[a + 2] * elements[b + 1];
        float y = elements[a + 2] * elements[b] - elements[a] * elements[b + 2];
        float z = elements[a] * elements[b + 1] - elements[a + 1] * elements[b];
        elements[target] = x;
        elements[target + 1] = y;
        elements[target + 2] = z;
    }

    private void normalizeRow(int row) {
        float length = (float) Math.sqrt(elements[row] * elements[row] + elements[row + 1] * elements[row + 1] + elements[row + 2] * elements[row + 2]);
        if (length > 1.0E-6F) {
            elements[row] /= length;
            elements[row + 1] /= length;
            elements[row + 2] /= length;
        }
    }
}
