/*
 * Keeps a camera matrix that tracks a racer once per update. init sets up the matrix and calls
 * setDistance, which resets the trailing distance, the smoothed direction and the lean. follow
 * then either aims a fixed camera at the racer from the racer's target point, or, in chase mode,
 * eases the direction, distance and lean toward values taken from the racer's heading, progress,
 * gear and steering. Elements 8-10 of the matrix hold the forward direction, 3, 7 and 11 the
 * position, and 4-6 the axis the lateral offset uses. normalizeMatrix guards the forward
 * components against NaN and tiny values.
 */
package unnamed;

public final class Camera implements GameData {
    public Matrix matrix;
    public int lateralOffset;
    /**
     * Upper bound of the chase distance. Three quarters of it is the lower bound at low gears.
     */
    public int maxDistance;
    public int trailDistance;
    /**
     * Largest target distance reached since setDistance or since the racer was last on segment 3.
     */
    public int peakDistance;
    public int targetDistance;
    public float cameraHeight;
    /**
     * accumX, accumY and accumZ are the smoothed forward direction, of unit length after each
     * chase update.
     */
    public float accumX;
    public float accumY;
    public float accumZ;
    /**
     * Moves at most 0.02 per update toward targetLean, which stays within -1 to 1.
     */
    public float leanAngle;
    public float targetLean;
    public int cameraMode;
    public int cameraPitch;
    public int cameraRoll;

    /**
     * Resets the matrix to identity, then the distances and the lean.
     */
    public final void init(int offset, int distance, float height, int mode,  int pitch, int roll) {
        matrix = new Matrix();
        matrix.setIdentity();
        // setDistance also zeroes the lean and the accumulated direction, so init starts the chase
        // from rest.
        setDistance(distance);
        cameraHeight = height;
        cameraMode = mode;
        this.cameraPitch = pitch;
        this.cameraRoll = roll;
        lateralOffset = offset;
        leanAngle = 0.0F;
    }

    public final void setDistance(int distance) {
        // Multiplying before dividing keeps integer precision. A distance of 41 starts
        // trailDistance at 30.
        trailDistance = distance * 3;
        trailDistance /= 4;
        targetDistance = distance;
        maxDistance = distance;
        peakDistance = 0;
        leanAngle = 0.0F;
        accumX = 0.0F;
        accumY = 0.0F;
        accumZ = 0.0F;
    }

    public final void follow(Racer racer) {
        // The matrix is reset on every call, so nothing carries over in it between frames; only
        // the fields carry state.
        matrix.reset();
        if (racer.mode == 5 && racer.targetFlag != 0) {
            // fixed camera looking at the racer
            matrix.elements[3] = racer.targetX;
            // The fixed camera sits at the racer's target point, 200 less on y.
            matrix.elements[7] = racer.targetY - 200.0F;
            matrix.elements[11] = racer.targetZ;
            float dx = racer.matrix.elements[3] - matrix.elements[3];
            float dy = racer.matrix.elements[7] - matrix.elements[7];
            float dz = racer.matrix.elements[11] - matrix.elements[11];
            float length;
            // Normalizing is skipped when the length is NaN or below 1.0E-4, which avoids dividing
            // by zero and leaves the reset forward values.
            if (!Float.isNaN(length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz)) && !(length < 1.0E-4F)) {
                matrix.elements[8] = dx / length;
                matrix.elements[9] = dy / length;
                matrix.elements[10] = dz / length;
            }

            // The forward axis is cleaned before the other two axes are built from it and the
            // result is made orthonormal.
            normalizeMatrix();
            matrix.computeRight();
            matrix.computeUp();
            matrix.orthonormalize();
        } else {
            // chase camera: smoothly follow the racer's heading
            accumX += racer.matrix.elements[8] * 0.2F;
            accumY += racer.matrix.elements[9] * 0.2F;
            accumZ += racer.matrix.elements[10] * 0.2F;
            float length;
            if (!Float.isNaN(length = (float) Math.sqrt(accumX * accumX + accumY * accumY + accumZ * accumZ)) && !(length < 1.0E-4F)) {
                accumX /= length;
                accumY /= length;
                accumZ /= length;
                matrix.elements[8] = accumX;
                matrix.elements[9] = accumY;
                matrix.elements[10] = accumZ;
            }

            matrix.computeRight();
            // With maxDistance 40 this lower bound is 30.
            int minDistance = maxDistance * 3;
            minDistance /= 4;
            // Segment 3 clears the peak, so the distance floor at high gears starts over from
            // there.
            if (racer.segment == 3) {
                peakDistance = 0;
            }

            // Goes linearly from 3/4 of maxDistance at progress 0 up to maxDistance at progress 49.
            // With maxDistance 40 and progress 24.5 the target is 35.
            this.targetDistance = (int) (minDistance + (maxDistance - minDistance) * racer.progress / SPEED_GAUGE_TABLE[3]);
            if (racer.gear > 3) {
                // Uses the progress span 49..99 instead. The target is then held at or above
                // minDistance and peakDistance: with maxDistance 40 and progress 74 it gives 20,
                // raised to 30.
                this.targetDistance = (int) (maxDistance * (racer.progress - SPEED_GAUGE_TABLE[3]) / (SPEED_GAUGE_TABLE[5] - SPEED_GAUGE_TABLE[3]));
                if (this.targetDistance < minDistance) {
                    this.targetDistance = minDistance;
                }

                if (this.targetDistance < peakDistance) {
                    this.targetDistance = peakDistance;
                }
            }

            if (this.targetDistance > peakDistance) {
                peakDistance = this.targetDistance;
            }

            // Example: trailDistance 30 and target 35 give a difference of -5, so the step is 2
            // and trailDistance becomes 32.
            int difference = trailDistance - this.targetDistance;
            // Moves by 1 per update, or by 2 when the gap is over 2. The distance therefore never
            // passes the target.
            int step = 1;
            if (Math.abs(difference) > 2) {
                step = 2;
            }

            if (difference < 0) {
                trailDistance += step;
            } else if (difference > 0) {
                trailDistance -= step;
            }

            // The camera trails trailDistance behind the racer along forward. lateralOffset
            // shifts the camera along elements 4-6.
            matrix.elements[3] = racer.matrix.elements[3] - (matrix.elements[8] * trailDistance + matrix.elements[4] * lateralOffset);
            matrix.elements[7] = racer.matrix.elements[7] - (matrix.elements[9] * trailDistance + matrix.elements[5] * lateralOffset);
            matrix.elements[11] = racer.matrix.elements[11] - (matrix.elements[10] * trailDistance + matrix.elements[6] * lateralOffset);
            // targetLean changes only when the steer value's sign matches steerSide; otherwise it
            // keeps its last value. A steer of 200 gives 0.5, and 600 is clamped to 1.
            if (racer.steerSide != 0) {
                float steer = racer.steerValues[racer.steerIndex];
                if (racer.steerSide == 1 && steer >= 0.0F || racer.steerSide == 2 && steer < 0.0F) {
                    this.targetLean = steer / 400.0F;
                    if (this.targetLean > 1.0F) {
                        this.targetLean = 1.0F;
                    } else if (this.targetLean < -1.0F) {
                        this.targetLean = -1.0F;
                    }
                }
            } else {
                this.targetLean = 0.0F;
            }

            // Stepping by 0.02 takes 25 updates to move from 0 to a target of 0.5.
            if (leanAngle > this.targetLean) {
                leanAngle -= 0.02F;
                if (leanAngle < this.targetLean) {
                    leanAngle = this.targetLean;
                }
            } else if (leanAngle < this.targetLean) {
                leanAngle += 0.02F;
                if (leanAngle > this.targetLean) {
                    leanAngle = this.targetLean;
                }
            }

            // The roll is applied before normalizing and before the up axis is computed, so the
            // lean tilts the final frame.
            matrix.roll(-leanAngle * 20.0F);
            normalizeMatrix();
            matrix.computeUp();
            matrix.orthonormalize();
            // The pitch by cameraHeight is applied last, after orthonormalizing.
            matrix.rotate(cameraHeight, true, false, false);
        }
    }

    // snaps tiny forward components to zero, or resets the matrix if any is NaN
    private void normalizeMatrix() {
        if (!Float.isNaN(matrix.elements[8]) && !Float.isNaN(matrix.elements[9]) && !Float.isNaN(matrix.elements[10])) {
            if (Math.abs(matrix.elements[8]) < 1.0E-4F) {
                matrix.elements[8] = 0.0F;
            }

            if (Math.abs(matrix.elements[9]) < 1.0E-4F) {
                matrix.elements[9] = 0.0F;
            }

            if (Math.abs(matrix.elements[10]) < 1.0E-4F) {
                matrix.elements[10] = 0.0F;
            }
        } else {
            // Any NaN component makes the whole matrix go back to its default instead of carrying
            // NaN into later frames.
            matrix.restoreDefault();
        }

    }
}
