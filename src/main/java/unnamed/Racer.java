package unnamed;

import c3d.MainClass;

/**
 * One bike: the player's or an AI rider's. It rides the racing line of the loaded track, counts
 * laps and times, and raises the race's sounds, warnings and tutorials for the player.
 * <p>
 * Track data, as RaceCanvas.loadTrackMesh reads it. Each of the N nodes has 13 shorts: 0, 1, 2
 * the position x, y, z; 3 the half width of the tarmac; 4 the half width of the run-off, past
 * which a bike crashes; 5 the highest speed (progress) at which the segment that starts there can
 * be ridden; 6 the warning before that segment, 0 none, 1 a corner, 2 a sharp corner (flash); 7
 * the warning sign, a LIGHT_FRAMES pair; 8 the grip in percent, which scales how far overspeed
 * carries a bike wide; 9 the segment's length; 10 the distance from the start line to the node;
 * 11 the racing line, in percent of the half width to the right; 12 the scenery piece drawn along
 * the segment. Segment i runs from node i to node i + 1 as a cubic curve whose two inner control
 * points are the 6 shorts of set i (x, y, z twice); the last node lies on the first, where the
 * start line is. The index list of node i names the segments drawn from it, and each of the M
 * extras is a trackside camera post: first and last segment it covers, its x, y, z, then its
 * scenery piece and yaw.
 */
public final class Racer implements GameData {
    /** Distance units a second for one unit of progress. */
    static final float SPEED_SCALE = 15.0F;
    static final float BRAKING = 40.0F;
    static final float ACCELERATION = 20.0F;
    static final float OFF_TRACK_SPEED = 30.0F;

    private static short[] loadedFaces;
    static int segmentCount;
    static float[] lineX;
    static float[] lineY;
    static float[] lineZ;

    public Matrix matrix = new Matrix();
    public Figure shadow = new Figure();
    public Figure marker;
    public int renderLayer;
    public String name;
    public byte aiFlag;
    public byte gridIndex;
    /** 0 on the grid, 1 started, 2 past the start line. */
    public byte raceState;
    /** 0 riding, 1 down after a crash, 5 past the finish (the player's, watched by Camera). */
    public byte mode;
    public byte finished;
    public byte lap;
    public byte lapsToGo;
    public int segment;
    public int segmentStep;
    public byte rankIndex;
    public int raceTime;
    public int lineTime;
    public int lastLapTime;
    public int gapToAhead;
    public int points;
    public int wins;
    public float progress;
    public int gear;
    public float baseSpeed;
    public float minSpeed;
    public float speedLimit;
    public int drivingMode;
    public int boostLevel;
    public boolean inRange;
    public byte countdown;
    public byte blocked;
    public byte pitting;
    public int warnDistance;
    public int lastTarget;
    public int speedReading;
    public float dirX;
    public float dirZ;
    public int steerSide;
    public float[] steerValues = new float[4];
    public int steerIndex;
    public int targetFlag;
    public float targetX;
    public float targetY;
    public float targetZ;
    float along;
    float offset;
    private float lane;
    private float cornering;
    private long lastTime;
    private int frameMillis = 1;
    private int recoverTime;
    private boolean drifting;
    private byte warnedSegment;
    private byte lastThrottle;

    /** A part drawn with the bike, such as its shadow or the player's marker. */
    public static final class Figure {
        public int renderLayer;
    }

    /**
     * Puts the bike on the grid. In the championship points race the second value is the
     * qualifying place; in other races it is the skill of the rider (5 for the player).
     */
    public final void init(byte isPlayer, byte placeOrSkill, byte driver, byte track) {
        buildLine();
        boolean pointsRace = RaceCanvas.raceMode == 2 && RaceCanvas.championshipFlag == 0;
        int place = pointsRace ? placeOrSkill : driver;
        int skill = pointsRace ? driver - 1 : placeOrSkill;
        aiFlag = (byte) (1 - isPlayer);
        gridIndex = driver;
        name = driverNames[driver];
        points = CHAMP_POINT_INIT[driver << 1];
        wins = CHAMP_POINT_INIT[(driver << 1) + 1];
        marker = isPlayer == 1 ? new Figure() : null;
        baseSpeed = isPlayer == 1 ? SPEED_GAUGE_TABLE[5] : 90.0F + 1.5F * skill;
        cornering = isPlayer == 1 ? 1.0F : 0.9F + 0.016F * skill;
        minSpeed = baseSpeed * 0.85F;
        speedLimit = baseSpeed;
        lane = ((driver % 3) - 1) * 50.0F;
        raceState = 0;
        mode = 0;
        finished = 0;
        lap = 0;
        lapsToGo = RaceCanvas.lapCount;
        raceTime = Integer.MAX_VALUE;
        lineTime = 0;
        lastLapTime = 0;
        gapToAhead = 0;
        progress = 0.0F;
        gear = 0;
        blocked = 0;
        pitting = 0;
        lastTarget = targetIndex;
        targetFlag = 0;
        steerSide = 0;
        drifting = false;
        warnedSegment = -1;
        lastThrottle = 0;
        lastTime = 0L;
        if (isPlayer == 1) {
            RaceCanvas.overtakeState = 0;
            RaceCanvas.throttleState = 0;
        }

        // Grid places alternate between the two columns of trackCoordinates, front row first.
        int point = (track * 6 + (place % 2) * 3 + place / 2) * 3;
        placeOnLine(trackCoordinates[point], trackCoordinates[point + 2]);
        updateMatrix();
    }

    /**
     * Hands the rider's championship points and wins back to CHAMP_POINT_INIT.
     */
    public final void reset() {
        CHAMP_POINT_INIT[gridIndex << 1] = points;
        CHAMP_POINT_INIT[(gridIndex << 1) + 1] = wins;
    }

    public final void update() {
        long now = System.currentTimeMillis();
        int elapsed = lastTime == 0L ? 0 : (int) Math.min(100L, Math.max(0L, now - lastTime));
        lastTime = now;
        frameMillis = Math.max(1, elapsed);
        float seconds = elapsed / 1000.0F;
        renderLayer = 0;
        shadow.renderLayer = 0;
        if (marker != null) {
            marker.renderLayer = 0;
        }

        if (raceState != 0) {
            if (raceTime == Integer.MAX_VALUE) {
                raceTime = 0;
            }

            if (finished == 0) {
                raceTime += elapsed;
            }

            if (blocked != 0 && segment != warnDistance) {
                blocked = 0;
            }

            if (aiFlag == 0) {
                ridePlayer(seconds, elapsed);
            } else {
                rideAi(seconds);
            }

            gear = gearOf(progress);
            move(seconds);
        }

        updateMatrix();
    }

    /**
     * Keeps two close bikes apart and slows the one behind to the pace of the one ahead.
     */
    public final void interact(Racer other) {
        float gap = other.distance() - distance();
        float side = other.offset - offset;
        if (Math.abs(gap) >= 70.0F || Math.abs(side) >= 60.0F) {
            return;
        }

        float push = (60.0F - Math.abs(side)) / 2.0F;
        if (side < 0.0F) {
            push = -push;
        }

        offset -= push;
        other.offset += push;
        Racer behind = gap > 0.0F ? this : other;
        Racer ahead = gap > 0.0F ? other : this;
        if (behind.progress > ahead.progress) {
            behind.progress = ahead.progress;
        }

        behind.blocked = 1;
        behind.warnDistance = behind.segment;
    }

    private void ridePlayer(float seconds, int elapsed) {
        if (mode == 5) {
            progress += (40.0F - progress) * seconds;
            steerSide = 0;
            return;
        }

        if (mode == 1) {
            // Down after a crash: the bike stands while lastTarget steps up to targetIndex.
            progress = 0.0F;
            recoverTime += elapsed;
            if (recoverTime >= 200 && lastTarget < targetIndex) {
                recoverTime = 0;
                ++lastTarget;
            }

            if (lastTarget == targetIndex) {
                mode = 0;
                pitting = 0;
                offset = offset > 0.0F ? face(segment, 3) / 2 : -face(segment, 3) / 2;
            }

            return;
        }

        if (RaceCanvas.throttleState == 3) {
            progress = Math.max(0.0F, progress - BRAKING * seconds);
        } else {
            if (lastThrottle == 3) {
                RaceCanvas.soundRequest = 3;
            }

            progress = accelerate(baseSpeed, seconds);
        }

        lastThrottle = RaceCanvas.throttleState;
        steerSide = RaceCanvas.steerDirection;
        float steer = 0.0F;
        if (steerSide == 1) {
            steer = 100.0F + 60.0F * steerLimits[gear];
        } else if (steerSide == 2) {
            steer = -100.0F - 60.0F * steerLimits[gear];
        }

        // Taking a segment faster than its speed carries the bike to the outside of the turn.
        float over = progress - face(segment, 5);
        int turn = turnAt(segment * 20 + segmentStep);
        if (over > 0.0F && turn != 0) {
            steer -= turn * over * SPEED_SCALE * (1.0F - gripFactors[gear]) * face(segment, 8) / 100.0F;
            if (!drifting) {
                drifting = true;
                RaceCanvas.soundRequest = 4;
                queueTutorial(4);
            }
        } else {
            drifting = false;
        }

        steerIndex = (steerIndex + 1) % steerValues.length;
        steerValues[steerIndex] = steer;
        offset += steer * seconds;
        float width = Math.abs(offset);
        pitting = (byte) (width > face(segment, 3) ? 1 : 0);
        if (width > face(segment, 4)) {
            crash();
        } else if (pitting != 0) {
            queueTutorial(10);
            if (progress > OFF_TRACK_SPEED) {
                progress = Math.max(OFF_TRACK_SPEED, progress - 2.0F * BRAKING * seconds);
            }
        }

        warnCorner();
    }

    private void crash() {
        mode = 1;
        progress = 0.0F;
        lastTarget = 0;
        recoverTime = 0;
        RaceCanvas.throttleState = 4;
        RaceCanvas.soundRequest = 5;
        queueTutorial(10);
        if (MainClass.instance.vibration == 1) {
            RaceCanvas.vibrate(300);
        }
    }

    private void rideAi(float seconds) {
        float limit = speedLimit;
        if (drivingMode == 10) {
            limit = minSpeed;
        } else if (drivingMode == 12) {
            limit = SPEED_GAUGE_TABLE[5];
        }

        // Brake in time for the corners ahead: v^2 = vc^2 + 2 * BRAKING * distance / SPEED_SCALE.
        float distance = face(segment, 9) - along;
        limit = Math.min(limit, face(segment, 5) * cornering);
        for (int i = 1; i <= 3; ++i) {
            int ahead = (segment + i) % segmentCount;
            float corner = face(ahead, 5) * cornering;
            limit = Math.min(limit, (float) Math.sqrt(corner * corner + 2.0F * BRAKING * distance / SPEED_SCALE));
            distance += face(ahead, 9);
        }

        if (progress < limit) {
            progress = accelerate(limit, seconds);
        } else {
            progress = Math.max(limit, progress - BRAKING * seconds);
        }

        // Near the camera an AI rider eases across to its line; out of sight it keeps to it.
        float target = face(segment, 11) * face(segment, 3) / 100.0F + (blocked != 0 ? -lane - 60.0F : lane);
        float step = 150.0F * seconds;
        float move = boostLevel == 2 ? target - offset : Math.max(-step, Math.min(step, target - offset));
        steerSide = move > 0.0F ? 1 : (move < 0.0F ? 2 : 0);
        steerIndex = (steerIndex + 1) % steerValues.length;
        steerValues[steerIndex] = seconds > 0.0F ? move / seconds : 0.0F;
        offset += move;
        float width = face(segment, 3);
        offset = Math.max(-width, Math.min(width, offset));
    }

    // Each gear pulls less than the one below it.
    private float accelerate(float limit, float seconds) {
        return Math.min(limit, progress + ACCELERATION / (0.5F + gearRatioValues[gear]) * seconds);
    }

    // Arms the corner light before a segment that warns; it shows while the bike is faster than
    // that segment allows, and goes out once past.
    private void warnCorner() {
        int next = (segment + 1) % segmentCount;
        int warned = face(next, 6) != 0 ? next : (face(segment, 6) != 0 ? segment : -1);
        speedReading = (int) progress;
        if (RaceCanvas.cornerLightFrames != 0 && speedReading <= RaceCanvas.cornerSpeedLimit) {
            RaceCanvas.cornerLightFlags |= 1;
        }

        if (warned != warnedSegment) {
            warnedSegment = (byte) warned;
            if (warned >= 0) {
                RaceCanvas.cornerLightFlags = 3;
                RaceCanvas.cornerSign = (byte) face(warned, 7);
                RaceCanvas.flashVariant = (byte) (face(warned, 6) == 2 ? 1 : 0);
                RaceCanvas.cornerSpeedLimit = (byte) face(warned, 5);
            } else {
                RaceCanvas.cornerLightFlags = 1;
            }
        }
    }

    private void move(float seconds) {
        along += Math.max(0.0F, progress) * SPEED_SCALE * seconds;
        while (along >= face(segment, 9)) {
            along -= face(segment, 9);
            if (++segment == segmentCount) {
                segment = 0;
                crossLine();
            }
        }

        segmentStep = Math.min(19, (int) (along * 20.0F / face(segment, 9)));
    }

    private void crossLine() {
        ++lap;
        if (lap == 1) {
            raceState = 2;
        } else if (finished == 0) {
            lastLapTime = raceTime - lineTime;
        }

        if (finished == 0) {
            lineTime = raceTime;
        }

        lapsToGo = (byte) Math.max(0, RaceCanvas.lapCount - lap);
        if (finished == 0 && lap > RaceCanvas.lapCount) {
            finished = 1;
            if (aiFlag == 0) {
                finish();
            }
        } else if (aiFlag == 0 && lap > 1 && RaceCanvas.racerCount > 1) {
            if (rankIndex > 0) {
                Racer ahead = RaceCanvas.racers[RaceCanvas.rankOrder[rankIndex - 1]];
                gapToAhead = ahead.lap < lap ? 0 : Math.abs(lineTime - ahead.lineTime);
            }

            RaceCanvas.overtakeState = 0;
            RaceCanvas.gapDisplayFrames = 30;
        }
    }

    // The player's finish: the fixed camera post beside the line watches the bike ride on.
    private void finish() {
        mode = 5;
        targetFlag = 1;
        targetX = matrix.elements[3] + matrix.elements[8] * 600.0F + matrix.elements[0] * 400.0F;
        targetY = matrix.elements[7];
        targetZ = matrix.elements[11] + matrix.elements[10] * 600.0F + matrix.elements[2] * 400.0F;
        short[] posts = RaceCanvas.meshExtra;
        for (int i = 0; posts != null && i + 6 < posts.length; i += 7) {
            if (posts[i] <= segment && segment <= posts[i + 1]) {
                targetX = posts[i + 2];
                targetY = posts[i + 3];
                targetZ = posts[i + 4];
            }
        }

        // About three seconds of that view, counted in frames.
        RaceCanvas.raceStartCountdown = (short) Math.min(3000, 3000 / frameMillis);
    }

    private float distance() {
        return lap * (float) face(segmentCount, 10) + face(segment, 10) + along;
    }

    private static void queueTutorial(int index) {
        if (tutorialFlags[index] == 0) {
            tutorialFlags[index] = -1;
        }
    }

    static int gearOf(float speed) {
        int gear = 0;
        while (gear < 5 && speed > SPEED_GAUGE_TABLE[gear]) {
            ++gear;
        }

        return gear;
    }

    static short face(int node, int field) {
        return RaceCanvas.meshFaces[node * 13 + field];
    }

    // +1 where the line turns right at this step, -1 left, 0 straight.
    private static int turnAt(int step) {
        int next = (step + 1) % (segmentCount * 20);
        float ax = lineX[step + 1] - lineX[step];
        float az = lineZ[step + 1] - lineZ[step];
        float bx = lineX[next + 1] - lineX[next];
        float bz = lineZ[next + 1] - lineZ[next];
        float cross = az * bx - ax * bz;
        float scale = (ax * ax + az * az) * 1.0E-3F;
        return cross > scale ? 1 : (cross < -scale ? -1 : 0);
    }

    // Samples every segment's curve at the 20 bezierTable steps, once per loaded track.
    private static void buildLine() {
        if (loadedFaces == RaceCanvas.meshFaces) {
            return;
        }

        loadedFaces = RaceCanvas.meshFaces;
        segmentCount = (int) RaceCanvas.meshCount - 1;
        lineX = new float[segmentCount * 20 + 1];
        lineY = new float[segmentCount * 20 + 1];
        lineZ = new float[segmentCount * 20 + 1];
        float[] weights = RaceCanvas.bezierTable;
        short[] controls = RaceCanvas.meshEdges;
        for (int segment = 0; segment < segmentCount; ++segment) {
            for (int step = 0; step < 20; ++step) {
                int i = segment * 20 + step;
                float[] w = {weights[step * 4], weights[step * 4 + 1], weights[step * 4 + 2], weights[step * 4 + 3]};
                lineX[i] = w[0] * face(segment, 0) + w[1] * controls[segment * 6] + w[2] * controls[segment * 6 + 3] + w[3] * face(segment + 1, 0);
                lineY[i] = w[0] * face(segment, 1) + w[1] * controls[segment * 6 + 1] + w[2] * controls[segment * 6 + 4] + w[3] * face(segment + 1, 1);
                lineZ[i] = w[0] * face(segment, 2) + w[1] * controls[segment * 6 + 2] + w[2] * controls[segment * 6 + 5] + w[3] * face(segment + 1, 2);
            }
        }

        lineX[segmentCount * 20] = lineX[0];
        lineY[segmentCount * 20] = lineY[0];
        lineZ[segmentCount * 20] = lineZ[0];
    }

    // Finds the step of the line nearest to (x, z) and the offset across it.
    private void placeOnLine(float x, float z) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i < segmentCount * 20; ++i) {
            float dx = lineX[i + 1] - lineX[i];
            float dz = lineZ[i + 1] - lineZ[i];
            float length = dx * dx + dz * dz;
            float t = Math.max(0.0F, Math.min(1.0F, ((x - lineX[i]) * dx + (z - lineZ[i]) * dz) / length));
            float ex = x - lineX[i] - t * dx;
            float ez = z - lineZ[i] - t * dz;
            if (ex * ex + ez * ez < best) {
                best = ex * ex + ez * ez;
                segment = i / 20;
                segmentStep = i % 20;
                along = (segmentStep + t) * face(segment, 9) / 20.0F;
                offset = (ex * dz - ez * dx) / (float) Math.sqrt(length);
            }
        }
    }

    // Position and axes from the line, the offset across it and the heading along it.
    private void updateMatrix() {
        float u = along * 20.0F / face(segment, 9) - segmentStep;
        int i = segment * 20 + segmentStep;
        float[] e = matrix.elements;
        e[8] = lineX[i + 1] - lineX[i];
        e[9] = lineY[i + 1] - lineY[i];
        e[10] = lineZ[i + 1] - lineZ[i];
        matrix.computeRight();
        matrix.orthonormalize();
        float length = (float) Math.sqrt(e[8] * e[8] + e[10] * e[10]);
        dirX = e[8] / length;
        dirZ = e[10] / length;
        e[3] = lineX[i] + (lineX[i + 1] - lineX[i]) * u + e[0] * offset;
        e[7] = lineY[i] + (lineY[i + 1] - lineY[i]) * u;
        e[11] = lineZ[i] + (lineZ[i + 1] - lineZ[i]) * u + e[2] * offset;
    }
}
