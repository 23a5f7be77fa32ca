/*
 * Runs a par-3 golf game as one state machine: reset() loops while the host runs, switches on
 * gameState once per frame, then flushes dirty areas and advances 16 ms. Each hole comes from a
 * color-coded course image whose pixels become terrain tiles, and those tiles are shared by the 3D
 * landscape view, the overhead course map and the ball physics. Menus translate polled keys, which
 * handleSwing and handleMap then act on. tickPower charges a shot, and hitBall turns club,
 * charge, aim and wind into a launch velocity that updateBall steps until the ball is holed, lost
 * or stops. Progress, the sound setting and key data persist in a ten-byte record of little-endian
 * 16-bit words.
 */
package golf;

import graphics.BitmapFont;
import graphics.Vector3;
import graphics.Display2;
import graphics.TextureRenderer;
import graphics.Sprites;
import graphics.Renderer;
import graphics.Component;
import graphics.TreeNavigator;
import graphics.AnimationDecoder;
import graphics.Landscape;
import graphics.Label;
import graphics.BallPhysics;
import graphics.GameHost;

public class Golf extends Display2 {

    /**
     * Five little-endian words read and written by readWord/writeWord: offset 0 hole index, 2
     * total strokes, 4 sound flag in bit 0, 6 a random 16-bit number made on first run, 8 the
     * entered key.
     */
    byte[] saveData = new byte[10];
    /**
     * Angles in this class wrap at 0x8000; adjustAim folds differences with a 0x7fff mask, and
     * random wind targets are masked to 32767.
     */
    int aimAngle;
    /**
     * Counts frames since the aim marker last restarted at the ball; handleSwing resets it after
     * 20 frames with the putter and after 40 otherwise.
     */
    int turnCounter;
    Component ball;
    /**
     * Distance to the hole from the previous updateBall call that moved the ball noticeably; it is
     * used to detect a ball that has stopped making progress.
     */
    int lastDistance;
    int idleFrames;
    Component aimMarker;
    Component mapBall;
    Component mapShadow;
    BallPhysics physics = new BallPhysics();
    /**
     * Ball position at the start of the current shot, so water and out-of-bounds shots can put the
     * ball back there.
     */
    Vector3 ballPos = new Vector3();
    int eyeHeight;
    int clubIndex;
    TextureRenderer texRenderer;
    Component aboutPanel;
    boolean firstRun = true;
    Label pinLabel;
    Component keyPanel;
    Label keyInput;
    /**
     * Swing charge from 0 up to 6553600 (100 << 16); the upper 16 bits are the meter height in
     * pixels.
     */
    int chargeLevel;
    Component hole;
    Component powerMeter;
    Component powerFill;
    Component golfer;
    int holeIndex;
    Sprites sprites;
    /**
     * True while the player has dismissed the side menus with key 6 or '0'; while it is set, raw
     * keys skip the menu translation.
     */
    boolean menusHidden;
    TreeNavigator mainMenu;
    TreeNavigator clubPicker;
    TreeNavigator titleMenu;
    TreeNavigator mapMenu;
    Label messageLabel;
    Component course;
    Component hud;
    Label clubLabel;
    Label holeLabel;
    Label windLabel;
    Label yardsLabel;
    int cameraX;
    int cameraY;
    /**
     * Smallest course-map scale allowed, set in setSize to the larger screen dimension shifted
     * left by 6.
     */
    int minZoom;
    int totalStrokes;
    Component scorePanel;
    Label holeScore;
    Label strokesLabel;
    Label scoreLabel;
    Label titleLabel;
    Label soundLabel;
    boolean soundOff;
    int strokes;
    AnimationDecoder courseAnim = new AnimationDecoder();
    /**
     * Selects the branch run by reset() each frame; values 0 to 13 are described at the cases
     * there.
     */
    int gameState;
    Landscape landscape;
    String loadedTexture;
    Component splash;
    int viewFloor;
    Vector3 toHole = new Vector3();
    int windAngle;
    int windTarget;
    int windSpeed;
    int windNoise;
    Renderer windArrow;
    AnimationDecoder arrowAnim;
    String[] clubNames = { "1 1i-230", "2 2i-215", "3 3i-200", "4 4i-185", "5 5i-170", "6 6i-155", "7 7i-140", "8 8i-125", "9 9i-110", "# PW-90", "* PT-100" };
    /**
     * Two ints per club, indexed by clubIndex << 1: carry distance in the same units as the hypot
     * distance in placeBall, then launch angle. An angle of 0 marks the putter, which hitBall
     * treats specially.
     */
    int[] clubData = { 15434610, 728, 14428005, 1092, 13421400, 1456, 12414795, 1820, 11408190, 2184, 10401585, 2548, 9394980, 2912, 8388375, 3276, 7381770, 3640, 6039630, 5461, 2236900, 0 };
    /**
     * Four ints per hole: tee x and z, then hole x and z, in course-image pixels; setupSprite
     * shifts them left by 15 into world units.
     */
    int[] holeData = { 89, 447, 112, 172, 255, 148, 213, 305, 413, 420, 403, 124, 94, 456, 86, 105, 231, 77, 235, 406, 376, 445, 385, 114, 86, 448, 77, 104, 221, 209, 238, 438, 396, 307, 406, 92, 89, 407, 116, 191, 206, 113, 247, 343, 395, 352, 322, 152, 116, 357, 109, 126, 255, 174, 266, 274, 394, 459, 405, 74, 112, 413, 107, 256, 241, 158, 268, 378, 407, 432, 412, 141 };
    /**
     * One texture file per group of three holes, so loadCourseTexture only decodes a new image
     * when the group changes.
     */
    String[] holeFiles = { "holes_1-3", "holes_1-3", "holes_1-3", "holes_4-6", "holes_4-6", "holes_4-6", "holes_7-9", "holes_7-9", "holes_7-9", "holes_10-12", "holes_10-12", "holes_10-12", "holes_13-15", "holes_13-15", "holes_13-15", "holes_16-18", "holes_16-18", "holes_16-18" };

    /**
     * Turns the aim by delta and restarts the aim marker at the ball. The 3D view is only re-yawed
     * once the aim is more than 1024 away from the view's yaw, folded over the 0x8000 wrap. For
     * example, four steps of 128 (512) leave the view alone, and nine steps (1152) swing it to
     * face the aim.
     */
    private final void adjustAim(int delta) {
        aimAngle += delta;
        turnCounter = 0;
        
        int angle = aimAngle - landscape.getYaw();
        
        angle &= 0x7fff;
        // Folds the difference into 0..0x4000, so aims just either side of the wrap point count as
        // close.
        if (angle > 0x4000) {
            angle = 0x8000 - angle;
        }
        if (angle > 1024) {
            // Undoes the -15 << 16 tilt that placeBall applies, sets the yaw, then tilts back, so
            // the pitch stays the same after turning.
            landscape.tilt(15 << 16);
            landscape.setYaw(aimAngle);
            landscape.tilt(-15 << 16);
            repaintColumns();
        }
    }

    /**
     * Turns the charge into a launch velocity. The charge is shifted right by 15, so the 6553600
     * maximum gives 200 and full power keeps the club's full distance, while half charge gives 100
     * and half the distance. The wind is written into the physics before the velocity is set.
     */
    private final void hitBall() {
        int swingPower = chargeLevel >> 15;
        
        playSoundOnce("hit");
        
        // Apply wind.
        int wind = multiply(windSpeed, 134376);
        int windX = multiply(wind, sin(windAngle));
        int windZ = multiply(wind, cos(windAngle));
        // Z is negated to match the aim convention below, where forward is minus cos along z.
        physics.wind.set(windX, 0, -windZ);
        
        idleFrames = 0;
        // The stroke is counted here, at launch, before the ball's outcome is known.
        strokes++;

        // Scale the club power by the swing amount.
        int clubPower = clubData[clubIndex << 1];
        int clubAngle = clubData[(clubIndex << 1) + 1];
        clubPower = (int) ((long) clubPower * swingPower / 200);
        
        int speed;
        if (clubAngle == 0) {
            // Putting.
            speed = clubPower;
        } else {
            // Launch speed needed to carry the distance at the club's angle.
            speed = sqrt(clubPower * 736945L / sin(clubAngle << 1));
        }
  
        // Split speed into elevation (Y) and ground speed (XZ).
        int playerElevation = multiply(sin(clubAngle), speed);
        speed = multiply(cos(clubAngle), speed);

        // Get X and Z factors of player direction.
        int directionX = sin(aimAngle);
        int directionZ = cos(aimAngle);
     
        // Multiply speed by direction vector.
        physics.setPosition(ball.getX(), ball.getY(), ball.getZ());
        ballPos.copy(physics.getPosition());
        physics.setVelocity(multiply(directionX, speed), playerElevation, multiply(-directionZ, speed));
    }

    /**
     * Advances the ball one step and moves its sprites. It returns false when the ball is holed or
     * has stalled, and true while flight continues or after a penalty has already repositioned the
     * ball. A frame time outside 1..80 ms is replaced by 80, so a long pause cannot produce one
     * huge physics step.
     */
    private final boolean updateBall() {
        int time = elapsed;
        if (time <= 0 || time > 80) {
            time = 80;
        }
        physics.step(time << 5);

        int x = physics.position.x;
        int y = physics.position.y;
        int z = physics.position.z;
        // Both coordinates must be below 1 << 24, which is the 512-pixel course image times 32768
        // per pixel. Anything outside counts as out of bounds.
        if ((x >> 24) == 0 && (z >> 24) == 0) {
            int floor = texRenderer.heightAt(x, z);
            ball.setWorldPosition(x, y, z);
            aimMarker.setWorldPosition(x, floor, z);
            // mapBall and mapShadow track the ball on the course map; the shadow is pushed down
            // the map by half the ball's height above the terrain.
            mapBall.setFixedPosition(x, z);
            mapShadow.setFixedPosition(x, z + ((y - floor) >> 1));

            toHole.set(hole.getX() - x, hole.getY() - y, hole.getZ() - z);
            int distance = toHole.length();
            // Counts as holed only when within 11184 of the cup and slower than 745600, so a fast
            // ball rolls over the hole.
            if (distance < 11184 && physics.velocity.length() < 745600) {
                playSoundOnce("incup");
                physics.setVelocity(0, 0, 0);
                ball.clear();
                aimMarker.clear();
                mapBall.clear();
                mapShadow.clear();
                finishHole();
                return false;
            }

            // Movement under 1864 per step counts as idle, and 20 idle steps in a row end the shot
            // even if the physics has not fully stopped.
            if (abs(distance - lastDistance) < 1864) {
                idleFrames++;
            } else {
                idleFrames = 0;
                lastDistance = distance;
            }
            
            boolean bail = (idleFrames >= 20);
            
            Vector3 vel = physics.velocity;
            // A water penalty applies when the ball is grounded with zero velocity or has stalled,
            // and the terrain under it is type 3. Pure blue pixels get type 3 in
            // loadCourseTexture.
            if ((physics.grounded && vel.x == 0 && vel.y == 0 && vel.z == 0 || bail)
                    && texRenderer.typeAt(x, z) == 3) {
                // Ball stopped in water.
                playSoundOnce("water");
                strokes++;
                // In the 3D flight view (state 0), the camera first switches to the course map, so
                // the sinking shown in state 5 is seen from above.
                if (gameState == 0) {
                    placeBall();
                    showMap(4);
                }
                // The ball returns to the shot origin with one penalty stroke added, and state 5
                // then fades mapBall before leaveMap.
                ball.setWorldPosition(ballPos.x, ballPos.y, ballPos.z);
                placeBall();
                mapShadow.setScreenPosition(-1000, -1000);
                gameState = 5;
                return true;
            }
            return !bail;
        } else {
            // Out of bounds also costs one stroke; the ball goes back to the shot origin and play
            // resumes on the course map (state 4) with a message that handleMap removes.
            strokes++;
            if (gameState == 0) {
                showMap(4);
            }
            showMessage("Out of bounds");
            ball.setWorldPosition(ballPos.x, ballPos.y, ballPos.z);
            placeBall();
            gameState = 4;
        }
        return true;
    }

    private final void setClub(int index) {
        clubIndex = index;
        // The first two characters of each club name are its menu key and a space, and they are
        // dropped for the HUD.
        clubLabel.setText(clubNames[index].substring(2));
    }

    /**
     * Picks the shortest of the first nine clubs whose carry still reaches distance. For example,
     * for 14000000 the loop passes entries 15434610 and 14428005 and stops at 13421400 (i = 4),
     * then halves and decrements to club 1. Under 6710700 it takes club 10 on terrain type 4 and
     * club 9 elsewhere. If every carry reaches the distance, club 8 is chosen.
     */
    private final void chooseClub(int distance) {
        if (distance < 6710700) {
            if (texRenderer.typeAt(ball.worldX, ball.worldZ) == 4) {
                setClub(10);
            } else {
                setClub(9);
            }
        } else {
            for (int i = 0; i < 18; i += 2) {
                if (clubData[i] < distance) {
                    i >>= 1;
                    // When the very first club is already short, club 0 is used, because there is
                    // no longer club to step back to.
                    if (i != 0) {
                        i--;
                    }
                    setClub(i);
                    return;
                }
            }
            setClub(8);
        }
    }

    private final boolean isUnlocked() {
        // Compares the stored key word at offset 8 with checksum() of the random word at offset 6,
        // and returns true when they differ.
        return checksum(readWord(6)) != readWord(8);
    }

    private final int checksum(int pin) {
        // A 16-bit left rotation by 5 bits of pin's low 16 bits.
        return ((pin << 5) & 0xffff) | ((pin >> 11) & 0x1f);
    }

    /**
     * Discards every queued key so that presses made during loading or a transition are not acted
     * on afterwards.
     */
    private final void drainKeys() {
        while (pollChar() != 0) {
        }
    }

    /**
     * Called once per frame in state 11. Each call adds elapsed time (capped at 50 ms) shifted
     * left by 11, so at 50 ms per frame the meter fills in 64 frames (64 * 102400 = 6553600). Key
     * 6 cancels back to aiming.
     */
    private final void tickPower() {
        char key = pollChar();
        if (key == 6) {
            removeComponent(powerMeter);
            gameState = 6;
            return;
        }
        
        int time = elapsed;
        if (time > 50) {
            time = 50;
        }

        int level = chargeLevel + (time << 11);
        if (level > 6553600) {
            level = 6553600;
        }

        // chargeLevel is 0 on the first call from handleSwing, so the action key that started the
        // swing cannot also release it. The shot is taken on a later action key or when the meter
        // is full.
        if (chargeLevel != 0 && (chargeLevel >= 6553600 || isActionKey(key))) {
            removeComponent(powerMeter);
            if (!isActionKey(key)) {
                // A shot released by a full meter rather than a key gets a random aim error of
                // -1024 to 1023.
                aimAngle += (output.random() & 2047) - 1024;
            }
            if (clubIndex == 10) {
                gameState = 13;
            } else {
                gameState = 12;
            }
        } else {
            chargeLevel = level;
            level >>= 16;
            powerFill.setSize(12, level);
            // The fill grows upward from the bottom of the 100-pixel meter.
            powerFill.setScreenPosition(0, 100 - level);
            powerFill.setBackground(-32704);
        }
    }

    /**
     * Shows one swing frame, then spends about 160 ms either waiting or, once the ball has
     * velocity, running ten 16 ms ball updates. updateBall can change gameState (for example to 4,
     * 5 or 10), which is why the loop re-checks the state on every iteration.
     */
    private final void animateSwing(int frame) {
        golfer.invalidate();
        golfer.setFrame(frame);
        flushDirty();
        if (physics.velocity.length() != 0) {
            for (int i = 0; i < 10; i++) {
                if (gameState == 13 || gameState == 12) {
                    updateBall();
                    flushDirty();
                }
                advanceTime(16);
            }
        } else {
            advanceTime(160);
        }
    }

    /**
     * Sets up the hole at holeIndex: it resets strokes, loads the texture group if needed,
     * rebuilds the 3D sprites and the course-map markers, places the ball, and shows the swing
     * menu unless menus are hidden.
     */
    private final void startHole() {
        holeLabel.setValue(holeIndex + 1);
        strokes = 0;

        gameState = 6;
        if (landscape != null) {
            landscape.removeAll();
        }
        // A loaded texture creates a new course component, so the landscape is taken out and put
        // back around the reload.
        if (!holeFiles[holeIndex].equals(loadedTexture)) {
            removeComponent(landscape);
            loadCourseTexture(holeFiles[holeIndex]);
            insertComponent(landscape);
        }
        if (!landscape.isShown()) {
            insertComponent(landscape);
        }
        if (course != null) {
            course.removeAll();
        }
        course.insertComponent(texRenderer);

        int i = holeIndex << 2;
        int ballX = holeData[i + 0];
        int ballZ = holeData[i + 1];
        aimMarker = createSprite(12, ballX, ballZ, 11184, 24576);
        aimMarker.setShade(16384);
        ball = createSprite(11, ballX, ballZ, 11184, 24576);
    
        mapShadow = addSprite(course, 12, ballX, ballZ, 0, 24576);
        mapShadow.setScale(8192);
        mapShadow.setShade(16384);
        mapBall = addSprite(course, 11, ballX, ballZ, 0, 24576);
        mapBall.setScale(8192);

        // The field hole is the 3D cup sprite used for distances and the camera target; mapHole is
        // a separate flat marker on the course map.
        hole = createSprite(8, holeData[i + 2], holeData[i + 3], 134214, 8192);
        hole.pinned = true;
        Component mapHole = addSprite(course, 8, holeData[i + 2], holeData[i + 3], 0, 10922);
        mapHole.pinned = true;
        mapHole.setScale(8192);

        createSprite(9, ballX - 10, ballZ - 15, 559225, 1);
        createSprite(10, ballX + 10, ballZ - 15, 67107, 1);

        golfer = createSprite(13, ballX, ballZ, 134214, 32768);
        golfer.setOrigin(32768);

        // placeBall needs ball, hole and golfer to exist, so it runs last.
        placeBall();
        repaintColumns();

        if (!menusHidden && !mainMenu.isShown()) {
            mainMenu.selectByTag(53);
            showMenu(mainMenu);
        }
    }

    /**
     * Makes the ball's position the start of a new shot. It puts the swing sprite at the ball,
     * moves the 3D camera there facing the hole, resets the aim to that view, picks a club and
     * shows the distance. Putts under 2236900 are shown in feet (divisor 22369) and everything
     * else in yards (divisor 67107). For example, 2236900 reads as 100 feet or 33 yards.
     */
    private final void placeBall() {
        int x = ball.getX(), y = ball.getY(), z = ball.getZ();

        golfer.setWorldPosition(x, y, z);
        golfer.setFrame(13);

        landscape.setWorldPosition(x, y, z);
        int holeX = hole.getX();
        int holeZ = hole.getZ();
        landscape.lookAt(holeX, holeZ);
        landscape.setEyeHeight(eyeHeight);

        // The camera's height here becomes the floor for lowering the view with '8' in
        // handleSwing.
        viewFloor = landscape.groundLevel;

        landscape.tilt(-15 << 16);
        // Read after the tilt, so the first aim points straight at the hole.
        aimAngle = landscape.getYaw();
        gameState = 6;
        
        int distance = hypot(x - holeX, z - holeZ);
        
        chooseClub(distance);
        if (clubIndex == 10 && distance < 2236900) {
            yardsLabel.setText("Feet ");
            yardsLabel.setValue(distance / 22369);
        } else {
            yardsLabel.setText("Yards ");
            yardsLabel.setValue(distance / 67107);
        }
    }

    public final void setOutput(GameHost host) {
        super.setOutput(host);
        // State 7 makes the next pass of reset() build the title screen.
        gameState = 7;
    }

    final boolean isActionKey(char key) {
        // Key code 5 and the '5', space and newline characters all count as select.
        return key == 5 || key == '5' || key == 32 || key == '\n';
    }

    /**
     * Handles the overhead course map (state 4). Keys 1-4 and '4','6','2','8' pan by 0x100000 in
     * fixed units, '1' and '3' change the zoom within limits, and '0' or key 6 restores the menu.
     * Any other key returns to the 3D view through leaveMap. The loop handles every queued key and
     * stops when none is left.
     */
    private final void handleMap() {
        updateWind();
        while (true) {
            char key = pollChar();
            if (!menusHidden) {
                if (!mapMenu.isShown()) {
                    mapMenu.selectByTag(55);
                    showMenu(mapMenu);
                }

                key = handleMenuInput(mapMenu, key);
                // '9' only hides the menu; the key is still processed below, where it reaches the
                // default case and leaves the map.
                if (key == '9') {
                    hideMenu(mapMenu);
                } else if (key == 6 || key == '0') {
                    menusHidden = true;
                    hideMenu(mapMenu);
                    key = 0;
                }
            }

            if (key == 0) {
                break;
            }

            int scale = course.getScale();

            switch (key) {
            case 0:
                break;

            case 1:
            case '4':
                course.translate(0x100000, 0);
                clampCamera();
                break;

            case 2:
            case '6':
                course.translate(-0x100000, 0);
                clampCamera();
                break;

            case 3:
            case '2':
                course.translate(0, 0x100000);
                clampCamera();
                break;

            case 4:
            case '8':
                course.translate(0, -0x100000);
                clampCamera();
                break;

            case 6:
            case '0':
                menusHidden = false;
                showMenu(mapMenu);
                break;

            case '1':
                if (scale < (1 << 18)) { // Zoom in.
                    zoomCamera((3 << 16) / 4);
                }
                break;

            case '3':
                if (scale > 1024 << 2) { // Zoom out.
                    zoomCamera((1 << 16) / 3);
                }
                break;

            default:
                if (messageLabel != null) {
                    removeComponent(messageLabel);
                    messageLabel = null;
                }
                gameState = 6;
                leaveMap();
                return;
            }
        }
    }

    /**
     * Handles the 3D aiming view (state 6): it updates the wind, applies all queued keys, and then
     * steps the aim marker out from the ball along the aim line. An action key starts charging and
     * switches to state 11.
     */
    private final void handleSwing() {
        updateWind();
        while (true) {
            char key = pollChar();
            if (!menusHidden) {
                if (!mainMenu.isShown()) {
                    mainMenu.selectByTag(53);
                    showMenu(mainMenu);
                }

                key = handleMenuInput(mainMenu, key);
                if (isActionKey(key)) {
                    hideMenu(mainMenu);
                } else if (key == 6 || key == '0') {
                    menusHidden = true;
                    hideMenu(mainMenu);
                    key = 0;
                }
            }

            if (key == 0) {
                break;
            }

            switch (key) {
            case 5:
            case '\n':
            case ' ':
            case '5':
                turnCounter = 0;

                aimMarker.setFrame(12);
                aimMarker.setWorldPosition(ball.getX(), ball.getY(), ball.getZ());
                aimMarker.setOpacity(24576);

                // Position the power meter to the right.
                powerMeter.setScreenPosition((width >> 1) + (width >> 2) - 6, height - 100 - 8);
                insertComponent(powerMeter);
                physics.setVelocity(0, 0, 0);
                chargeLevel = 0;
                // Restarts frame timing before the first tickPower call, so the first charge step
                // is small.
                advanceTime(0);
                tickPower();

                gameState = 11;
                return;

            case 2:
            case '6':
                adjustAim(128);
                break;

            case 1:
            case '4':
                adjustAim(-128);
                break;

            case 4:
            case '8':
                // Lowers the camera by 1 << 16, but never below the ground level recorded in
                // placeBall.
                int y = landscape.getY() - (1 << 16);
                if (y < viewFloor) {
                    y = viewFloor; // Keep above the ground.
                }
                landscape.setWorldPosition(landscape.getX(), y, landscape.getZ());

                repaintColumns();
                break;

            case 3:
            case '2':
                landscape.setWorldPosition(landscape.getX(), landscape.getY() + (1 << 16), landscape.getZ());

                repaintColumns();
                break;

            case 6:
            case '0':
                menusHidden = false;
                showMenu(mainMenu);
                break;

            case '9':
                hideMenu(mainMenu);
                gameState = 9;
                return;

            case '7':
                hideMenu(mainMenu);
                showMap(4);
                return;

            case '1':
                hideMenu(mainMenu);
                pickClub();
                if (!menusHidden) {
                    mainMenu.selectByTag(53);
                    showMenu(mainMenu);
                }
                break;
            }
        }

        // The marker travels 20 steps for the putter and 40 for other clubs before it restarts at
        // the ball.
        if (clubIndex == 10) {
            if (turnCounter >= 20) {
                turnCounter = 0;
            }
        } else {
            if (turnCounter >= 40) {
                turnCounter = 0;
            }
        }

        // Position the aim marker, stepping it out from the ball.
        int x, z;

        if (turnCounter == 0) {
            x = ball.getX();
            z = ball.getZ();
        } else {
            x = aimMarker.getX();
            z = aimMarker.getZ();
        }
        turnCounter++;

        // Each frame moves the marker half a unit of direction further along the aim, using the
        // same sin and minus cos convention as hitBall.
        x += sin(aimAngle) >> 1;
        z -= cos(aimAngle) >> 1;

        aimMarker.setFrame(11);
        aimMarker.setOpacity(1);
        aimMarker.setWorldPosition(x, texRenderer.heightAt(x, z), z);
    }

    /**
     * Reads and consumes one key and returns true unless it was none or a direction code (1 to 4),
     * so scrolling or steering does not dismiss a screen.
     */
    private final boolean hasPendingKey() {
        char c = pollChar();
        return c != 0 && c != 3 && c != 4 && c != 1 && c != 2;
    }

    /**
     * Shows the club list at the current club and runs its own 16 ms frame loop until the menu
     * yields a key. '0' leaves the club unchanged, and any other key takes the highlighted entry.
     */
    private final void pickClub() {
        clubPicker.selectByIndex(clubIndex);
        showMenu(clubPicker);

        while (isRunning()) {
            flushDirty();
            advanceTime(16);

            char key = pollChar();
            key = handleMenuInput(clubPicker, key);
            if (key == 0) {
                continue;
            }

            if (key != '0') {
                setClub(clubPicker.currentIndex());
            }
            break;
        }

        hideMenu(clubPicker);
    }

    /**
     * Reads a key of up to six digits into a buffer that keeps '_' at the cursor pos. Up and down
     * (3, 4) edit the digit before the cursor with wrap-around, key 2 enters '0', and backspace
     * codes delete. On select with at least two digits, the cursor and the first digit are removed
     * and the rest is stored at offset 8; for example, "123456_" stores 23456. writeWord keeps
     * only the low 16 bits.
     */
    private final void enterPin() {
        activate(keyPanel);
        
        StringBuffer buf = new StringBuffer("_");
        
        keyInput.setBuffer(buf);
        
        int pos = 0;
        char key;
        
        while (isRunning()) {
            key = pollChar();
            
            boolean up = (key == 3);

            if (up || key == 4) {
                if (pos > 0) {
                    // The digit before the cursor is taken out and changed, and the digit check
                    // below inserts it again.
                    key = buf.charAt(--pos);
                    buf.deleteCharAt(pos);
                    
                    if (up) {
                        if (key == '9') { // Wrap around.
                            key = '0';
                        } else {
                            key++; // Use up arrow to increment.
                        }
                    } else {
                        if (key == '0') { // Wrap around.
                            key = '9';
                        } else {
                            key = (char) (key - 1); // Use down arrow to decrement.
                        }
                    }
                } else {
                    // With no digit to edit, up or down starts a new digit at '0'.
                    key = '0';
                }
            } else if (key == 2) {
                key = '0';
            }

            if (key >= '0' && key <= '9') {
                // At six digits the oldest one is dropped, so the buffer keeps the latest six.
                if (pos == 6) {
                    buf.deleteCharAt(0);
                    pos--;
                }
                buf.insert(pos++, key);
                keyInput.setBuffer(buf);
            } else if (key == 1 || key == 8 || key == 127) { // Back key.
                if (pos > 0) {
                    buf.deleteCharAt(--pos);
                    keyInput.setBuffer(buf);
                }
            } else if (key == 5 || key == '\n') { // Select.
                if (pos > 1) {
                    buf.deleteCharAt(pos);
                    buf.deleteCharAt(0);

                    writeWord(8, Integer.parseInt(buf.toString()));
                    saveProgress();
                }
                break;
            } else if (key == 3 || key == 6) { // Menu key. Exit.
                break;
            }
            flushDirty();
            advanceTime(16);
        }

        // buildMainMenu only adds the Unlock entry when isUnlocked() is true, so rebuilding here
        // removes it.
        if (!isUnlocked()) {
            // Rebuild the title menu without the unlock entry.
            titleMenu.removeAll();
            titleMenu.setSize(0, 0);
            buildMainMenu(titleMenu);
            titleMenu.selectByTag(78);
        }

        removeComponent(keyPanel);
    }

    /**
     * Passes the key together with the pointer position to the menu. It clears the position once
     * it is used so it does not press again, and redraws.
     */
    private final char handleMenuInput(TreeNavigator m, char key) {
        key = m.handleInput(key, pointerX, pointerY);
        if (pointerX != 0 || pointerY != 0) {
            pointerX = 0;
            pointerY = 0;
            flushDirty();
        }
        return key;
    }

    /**
     * Runs the title screen (state 9). On the first visit it shows the about panel and a loading
     * label while the landscape and the first texture group are built. After that it acts on the
     * returned key, which matches the first letter of an entry from buildMainMenu.
     */
    private final void handleTitle() {
        TreeNavigator m = titleMenu;

        if (!m.isShown()) {
            if (landscape == null) {
                // Load the first course while showing the about panel.
                advanceTime(0);
                Label label = new Label("Loading...");
                int labelY = height - aboutPanel.getHeight();
                aboutPanel.setScreenPosition((width - aboutPanel.getWidth()) >> 1, height - aboutPanel.getHeight());
                addComponent(aboutPanel);
                addComponent(label);
                label.setBounds(0, splash.bottom, width, labelY - 2);
                flushDirty();
                createCourse();
                loadCourseTexture(holeFiles[0]);
                removeComponent(label);
                removeComponent(aboutPanel);
                // Keys pressed during loading are dropped so they cannot pick a menu entry.
                drainKeys();
            }

            activate(m);
            if (splash != null) {
                playSoundOnce("music");
                m.setBounds(0, splash.bottom, width, height - 8);
            }
        }

        char key = pollChar();
        key = handleMenuInput(m, key);
        boolean exit = false;

        switch (key) {
        case 'R':
            // A shown landscape means a hole is in progress, so Resume only goes back to it
            // through state 3.
            if (landscape.isShown()) {
                gameState = 3;
                exit = true;
                break;
            }
            // When isUnlocked() is true, Resume starts over at hole 0; otherwise it restores the
            // saved hole and total.
            if (isUnlocked()) {
                holeIndex = 0;
                totalStrokes = 0;
            } else {
                holeIndex = readWord(0);
                totalStrokes = readWord(2);
            }
            gameState = 2;
            exit = true;
            break;

        case 'N':
            holeIndex = 0;
            totalStrokes = 0;
            gameState = 2;
            exit = true;
            break;

        case 'E':
            output.exit();
            break;

        case 'T':
            // Passing the current off flag toggles the sound: off becomes on and on becomes off.
            setSoundEnabled(soundOff);
            break;

        case 'U':
            m.clear();
            enterPin();
            addComponent(m);
            break;

        case 'A':
            removeComponent(m);
            aboutPanel.setBackground(0x80008080);
            activate(aboutPanel);
            flushDirty();
            // Waits in 16 ms steps until a non-direction key is pressed.
            while (!hasPendingKey() && isRunning()) {
                advanceTime(16);
            }
            removeComponent(aboutPanel);
            addComponent(m);
            break;

        case 'H':
            m.clear();

            Label help = new Label();
            help.setBackground(0x80008080);

            int helpWidth = 232;
            if (helpWidth > width) {
                helpWidth = width;
            }

            help.setSize(helpWidth, 0);
            help.loadText("help.txt");
            activate(help);
            // Positions are fixed-point with 15 fraction bits, so a shift of 14 is half the spare
            // width, which centres the help text.
            int scrollX = (width - helpWidth) << 14;
            int scrollY = 0;
            help.setFixedPosition(scrollX, scrollY);
            // One scroll step moves four lines, since << 17 is four times << 15.
            int stepY = Label.font().getLineHeight() << 17;

            while (isRunning()) {
                char k = pollChar();

                if (matchesKey(k, '2') || matchesKey(k, (char) 3)) {
                    if (scrollY < 0) {
                        scrollY += stepY;
                    }
                    help.setFixedPosition(scrollX, scrollY);
                } else if (matchesKey(k, '8') || matchesKey(k, (char) 4)) {
                    // Scrolls down only while the text's bottom edge is still below the screen.
                    if ((scrollY >> 15) + help.getHeight() > this.height) {
                        scrollY -= stepY;
                    }
                    help.setFixedPosition(scrollX, scrollY);
                } else if (k != 0) {
                    break;
                }
                if (k == 0) {
                    flushDirty();
                    advanceTime(16);
                }
            }

            removeComponent(help);
            addComponent(m);
            break;
        }

        // Leaving for a game clears the title menu, the splash and the title colors.
        if (exit) {
            m.clear();
            flushDirty();
            if (splash != null) {
                removeComponent(splash);
                splash = null;
            }
            setBackground(0);
            setForeground(0);
        }
    }

    /**
     * Runs once from reset(). It loads or creates the save record, sets the font and colors, and
     * builds every menu and panel. It also shows the PIN: the random word at offset 6, padded to
     * five digits, with a check digit in front.
     */
    private final void buildMenus() {
        if (output.loadRecord("par3golf", saveData)) {
            if ((readWord(4) & 1) != 0) // Sound off?
            {
                soundOff = true;
            }
        } else {
            // No record yet: a random 16-bit word is stored at offset 6 and saved at once, so it
            // stays the same on later runs.
            writeWord(6, output.random() & 0xffff);
            saveProgress();
        }

        BitmapFont font = new BitmapFont();
        boolean smallDevice = (height <= 160);
        font.load("f10.bin");
        Label.setFont(font);

        TreeNavigator.setDefaultStyle(0x80008080);
        Label.setTextColor(0xffffffff);

        buildMainMenu(new TreeNavigator());

        TreeNavigator m;
        m = new TreeNavigator();
        mainMenu = m;
        m.createText("1 Club");
        m.createText("4 Left");
        m.createText("5 Swing");
        m.createText("6 Right");
        m.createText("7 Above");
        m.createText("9 Exit");

        m = new TreeNavigator();
        mapMenu = m;
        m.createText("1 In");
        m.createText("3 Out");
        m.createText("2 Up");
        m.createText("8 Down");
        m.createText("4 Left");
        m.createText("6 Right");
        m.createText("7 Back");

        m = new TreeNavigator();
        clubPicker = m;
        for (int i = 0; i < clubNames.length; i++) {
            m.createText(clubNames[i]);
        }

        Component p = new Component();
        scorePanel = p;
        p.setBackground(0x80008080);
        titleLabel = p.addLabel("Score");
        holeScore = p.addLabel("Hole 1: +000");
        strokesLabel = p.addCounter("Strokes: ", 3);
        scoreLabel = p.addCounter("Score: ", 4);

        p = new Component();
        hud = p;
        p.setScreenPosition(2, 2);
        p.setBackground(0x80008080);
        holeLabel = p.addCounter("Hole ", 2);
        yardsLabel = p.addCounter("Yards ", 3);

        clubLabel = p.addLabel("PW-90");

        windLabel = p.addCounter("Wind ", 2);

        windArrow = new Renderer();
        windArrow.angle = 16384;
        arrowAnim = new AnimationDecoder();

        windArrow.setSize(24, 24);
        // The arrow sits beside the wind counter, raised by 256 << 10 on screens 160 pixels high
        // or less and by 192 << 10 otherwise.
        windArrow.setFixedPosition(windLabel.getFixedX() + ((windLabel.getWidth() - 10) << 15), windLabel.getFixedY() - ((smallDevice) ? 256 << 10 : 192 << 10));
        p.addComponent(windArrow);
        // Draws the first arrow; this relies on windLabel and windArrow already existing.
        updateWind();

        p = new Component();
        powerMeter = p;
        powerFill = new Component();
        p.insertComponent(powerFill);

        // Four 25-pixel bands make up the 100-pixel meter, running from light at the top to dark
        // at the bottom.
        p.insertComponent(new Component(0, 0, 12, 25, 0x80E0E0E0));
        p.insertComponent(new Component(0, 25, 12, 25, 0x80A0A0A0));
        p.insertComponent(new Component(0, 50, 12, 25, 0x80606060));
        p.insertComponent(new Component(0, 75, 12, 25, 0x80202020));

        p = new Component();
        keyPanel = p;
        p.setBackground(0x80008080);
        p.setSize(Label.font().measureText("www.greenline.example") + (Component.BORDER << 1), 0);
        p.addLine("Trial Version");
        p.addLine("1 of 18 Holes");
        p.addLine("Buy key at");
        p.addLine("www.greenline.example");
        pinLabel = p.addEntry("PIN: ", 6);

        int pin = readWord(6);
        StringBuffer buf = new StringBuffer(String.valueOf(pin));

        // Add leading zeros.
        while (buf.length() < 5) {
            buf.insert(0, '0');
        }

        // Prefix a check digit.
        int check = 0;
        for (int i = 0; i < 5; i++) {
            check += buf.charAt(i) - '0';
        }
        check %= 10;
        if (check == 0) {
            check = 1;
        }
        buf.insert(0, (char) (check + '0'));
        pinLabel.setBuffer(buf);

        keyInput = p.addEntry("Enter key: ", 7);

        p = new Component();
        aboutPanel = p;
        p.setSize(Label.font().measureText("Par 3 Golf Version 1.04"), 0);
        p.addLine("Par 3 Golf Version 1.04");
        p.addLine("Copyright 2006");
        p.addLine("Greenline Soft");
        p.addLine("All rights reserved");
    }

    /**
     * Fills m with the title entries and keeps it as titleMenu. The sound entry appears only when
     * the platform has sound, and the Unlock entry only when isUnlocked() is true.
     */
    private final void buildMainMenu(TreeNavigator m) {
        titleMenu = m;

        m.createText("New game");
        m.createText("Resume game");
        if (output.supportsWav()) {
            if (soundOff) {
                soundLabel = m.createText("Turn sound on");
            } else {
                soundLabel = m.createText("Turn sound off");
            }
        }
        m.createText("Help");
        m.createText("About");
        if (isUnlocked()) {
            m.createText("Unlock");
        }
        m.createText("Exit");
    }

    private final void hideMenu(TreeNavigator m) {
        m.clear();
        hud.clear();
    }

    private final void showMenu(TreeNavigator m) {
        // Puts the menu in the top-right corner with a 2-pixel margin, and always shows the HUD
        // with it.
        m.setScreenPosition(width - m.getWidth() - 2, 2);
        addComponent(m);
        addComponent(hud);
    }

    private final void showMessage(String msg) {
        messageLabel = new Label(msg);
        activate(messageLabel);
    }

    private final void hideMap() {
        hideMenu(mapMenu);
        removeComponent(course);
    }

    /**
     * Keeps the course map covering the screen. The map is scale * 512 wide and high in the same
     * fixed units as the screen, which is width and height shifted left by 15. An edge that would
     * leave a gap is pulled back, and an axis smaller than the screen is centered.
     */
    private final void clampCamera() {
        int scale = course.getScale();
        
        int x = course.getFixedX();
        int y = course.getFixedY();
        int x2 = x + scale * 512;
        int y2 = y + scale * 512;
        int w = width << 15;
        int h = height << 15;

        if (x > 0 && x2 > w) {
            x2 = x2 - x;
            x = 0;
        }
        if (x2 < w && x < 0) {
            x += w - x2;
            x2 = w;
        }
        if (x >= 0 && x2 < w) {
            // Center horizontally.
            x2 = x2 - x;
            x = w - x2 >> 1;
            x2 += x;         
        }            
        if (y > 0 && y2 > h) {
            y2 = y2 - y;
            y = 0;
        }
        if (y2 < h && y < 0) {
            y += h - y2;
            y2 = h;
        }
        if (y >= 0 && y2 < h) {
            // Center vertically.
            y2 = y2 - y;
            y = h - y2 >> 1;
            y2 += y;
        }
        
        course.setFixedPosition(x, y);
      
        // Only a real move causes a full repaint; showMap decrements cameraX so the first fit
        // always repaints.
        if (x != cameraX || y != cameraY) {
            cameraX = x;
            cameraY = y;
            repaintAll();
        }
    }

    /**
     * Switches to the overhead course map for the given state and fits the camera to the ball and
     * hole. State 4 also shows the map menu unless menus are hidden.
     */
    private final void showMap(int state) {
        gameState = state;
        removeComponent(landscape);
        insertComponent(course);

        cameraX--;
        fitCameraToBall();
        if (!menusHidden && state == 4) {
            mapMenu.selectByTag(55);
            showMenu(mapMenu);
        }
        advanceTime(0);
    }

    /**
     * Zooms and centers the course map so the ball and hole both fit. XOR swaps put the smaller x
     * and z in the hole variables, and each side gets a margin of 1 << 20, which is 32 image
     * pixels. The longer span sets the zoom, clamped between minZoom and 1 << 16.
     */
    private final void fitCameraToBall() {
        int holeX = hole.getX();
        int holeY = hole.getZ();
        int ballX = ball.getX();
        int ballY = ball.getZ();
        
        if (holeX > ballX) {
            ballX = ballX ^ holeX;
            holeX = holeX ^ ballX;
            ballX = ballX ^ holeX;
        }
        if (holeY > ballY) {
            ballY = ballY ^ holeY;
            holeY = holeY ^ ballY;
            ballY = ballY ^ holeY;
        }

        int pad = 1 << 20;
        holeX -= pad;
        ballX += pad;
        holeY -= pad;
        ballY += pad;
        int deltaX = ballX - holeX;
        int deltaY = ballY - holeY;
        int zoom;

        if (deltaX > deltaY) {
            zoom = (width << 15) / (deltaX >> 15);
        } else {
            zoom = (height << 15) / (deltaY >> 15);
        }
        if (zoom < minZoom) {
            zoom = minZoom;
        }
        if (zoom > (1 << 16)) {
            zoom = 1 << 16;
        }

        int midX = multiply(zoom, ballX + holeX >> 1) >> 15;
        int midY = multiply(zoom, ballY + holeY >> 1) >> 15;

        course.setScreenPosition((width >> 1) - midX, (height >> 1) - midY);
        course.setScale(zoom);
        
        // While following the ball (state 8), mapBall and mapShadow are taken out while clamping
        // and put back afterwards, with mapBall inserted last.
        if (gameState == 8) {
            // Re-add the ball sprites after clamping.
            course.removeComponent(mapBall);
            course.removeComponent(mapShadow);
            clampCamera();

            course.insertComponent(mapShadow);
            course.insertComponent(mapBall);
        } else {
            clampCamera();
        }
    }

    /**
     * Sets the new scale to multiply(delta, current scale), clamped up to minZoom. The map point
     * at the screen centre is found using the reciprocal of the old scale and stays at the centre
     * after the change.
     */
    private final void zoomCamera(int delta) {
        int scale = course.getScale();
        int rscale = (1 << 30) / scale;

        delta = multiply(delta, scale);

        int x = ((width >> 1) - (course.getFixedX() >> 15)) * rscale;
        int y = ((height >> 1) - (course.getFixedY() >> 15)) * rscale;

        // Has the screen zoomed out past the minimum zoom level?
        if (delta < minZoom) {
            delta = minZoom;
        }

        // Calculate zoom center so that it appears to be at the middle of the screen.
        int dx = (width << 14) - multiply(x, delta);
        int dy = (height << 14) - multiply(y, delta);

        course.setScale(delta);
        course.setFixedPosition(dx, dy);
        clampCamera();
    }

    /**
     * Returns from the course map to the 3D view and shows the swing menu unless menus are hidden.
     * It then drops queued keys so the key that left the map does nothing more.
     */
    private final void leaveMap() {
        hideMap();
        insertComponent(landscape);
        repaintColumns();

        if (!menusHidden) {
            showMenu(mainMenu);
        }
        drainKeys();
    }

    private final int readWord(int index) {
        // Reads a little-endian 16-bit word, so every saved value is in the range 0 to 65535.
        return ((saveData[index + 0] & 255)) + ((saveData[index + 1] & 255) << 8);
    }

    /**
     * The hole, total and sound flag are always rewritten before the record is saved, so words 6
     * and 8 keep whatever was last set.
     */
    private final void saveProgress() {
        writeWord(0, holeIndex);
        writeWord(2, totalStrokes);
        writeWord(4, soundOff ? 1 : 0);
        output.saveRecord("par3golf", saveData);
    }

    private final void writeWord(int index, int value) {
        saveData[index + 0] = (byte) (value);
        saveData[index + 1] = (byte) (value >> 8);
    }

    /**
     * Main loop. On first entry it creates the sprites and menus. Each pass then runs the handler
     * for gameState, flushes and advances 16 ms until the host stops. Cases that change state and
     * need no frame use continue to skip the flush.
     */
    public final void reset() {
        if (sprites == null) {
            sprites = new Sprites(output, "golf", 0);
            buildMenus();
        }

        while (isRunning()) {
            switch (gameState) {
            case 0: // Ball in flight.
                // The 3D view follows the flight only while the ball is on screen (20 pixels of
                // slack above) or the aim marker is visible.
                boolean onScreen = (ball.clipFlags == 0 && ball.screenRight > 0 && ball.screenLeft < width && ball.screenBottom > -20)
                        || (aimMarker.clipFlags == 0 && intersects(aimMarker));

                char key = pollChar();
                // Keys 5, '7' and space, or a ball leaving view, switch to the course map that
                // follows the ball (state 8).
                if (key != 5 && key != '7' && key != ' ' && onScreen) {
                    // False with no hole-out means the ball stopped, so the next shot starts where
                    // it lies.
                    if (!updateBall() && gameState != 10) {
                        placeBall();
                        repaintColumns();
                    }
                    break;
                }
                showMap(8);
                break;

            case 1:
                createCourse();
                gameState = 2;
                continue;

            case 2:
                startHole();
                break;

            case 3:
                placeBall();
                continue;

            case 4:
                handleMap();
                break;

            case 5: // Dropping ball into water.
                // Fades mapBall's shade by 512 per frame while moving it 2048 down the map; once
                // the shade would go negative, it is restored and moved off screen, and play
                // returns to the 3D view.
                int shade = mapBall.getShade() - 512;
                if (shade >= 0) {
                    mapBall.setShade(shade);
                    mapBall.setFixedPosition(mapBall.getFixedX(), mapBall.getFixedY() + 2048);
                } else {
                    mapBall.setShade(32768);
                    mapBall.setScreenPosition(-1000, -1000);
                    gameState = 6;
                    leaveMap();
                }
                break;

            case 6:
                handleSwing();
                break;

            case 7: // Show the title screen.
                setBackground(0xFF005995);
                setForeground(0xFF3399FF);

                splash = new Component();
                splash.setSprite(sprites, 0);
                splash.setScreenPosition(width >> 1, 64);
                insertComponent(splash);

                gameState = 9;
                break;

            case 8: // Follow the ball
                if (!updateBall()) {
                    if (gameState != 10) {
                        placeBall();
                        landscape.refresh();
                        gameState = 6;
                        leaveMap();
                    }
                    break;
                }

                if (intersects(mapBall) || intersects(mapShadow)) {
                    break;
                }

                fitCameraToBall();
                break;

            case 9: // Title screen.
                handleTitle();
                break;

            case 10: // Show score.
                if (hasPendingKey()) {
                    removeComponent(scorePanel);

                    // holeIndex is 0 here only after finishHole has wrapped from 18, so the round
                    // is over and the title returns.
                    if (holeIndex == 0) {
                        gameState = 7;
                        removeComponent(course);
                        removeComponent(landscape);
                    } else {
                        // When isUnlocked() is true the key prompt appears, and if it is still
                        // true afterwards the round restarts at hole 0.
                        if (isUnlocked()) {
                            enterPin();
                            if (isUnlocked()) {
                                holeIndex = 0;
                                totalStrokes = 0;
                            }
                        }
                        removeComponent(course);
                        gameState = 2;
                    }

                    drainKeys();
                    continue;
                }
                break;

            case 11: // Charging swing power.
                tickPower();
                break;

            case 12: // Full swing.
                animateSwing(14);
                animateSwing(15);
                animateSwing(16);
                animateSwing(17);
                animateSwing(18);

                // A charge of at least half (50 << 16) plays the full backswing and the swing
                // sound; a weaker one plays frames 17 to 15 backwards instead.
                if (chargeLevel >= 50 << 16) {
                    animateSwing(19);
                    animateSwing(20);

                    playSoundOnce("swing");

                    animateSwing(21);
                    animateSwing(22);
                } else {
                    animateSwing(17);
                    animateSwing(16);
                    animateSwing(15);
                }

                // The host may have stopped during the frames, and the shot is skipped if so.
                if (!isRunning()) {
                    break;
                }

                hitBall();

                animateSwing(23);
                animateSwing(24);

                // A ball that ends or is penalised during the follow-through has already changed
                // gameState, and that state is kept.
                if (gameState == 12) {
                    gameState = 0;
                }
                break;

            case 13: // Putting stroke.
                animateSwing(14);
                animateSwing(15);

                if (chargeLevel > 50 << 16) {
                    animateSwing(16);
                    animateSwing(15);
                }
                animateSwing(14);
                animateSwing(13);

                if (!isRunning()) {
                    break;
                }

                hitBall();

                animateSwing(22);

                if (gameState == 13) {
                    gameState = 0;
                }
                break;

            default:
                break;
            }
            flushDirty();
            advanceTime(16);
        }
    }

    /**
     * Shows the score panel (state 10) with a title from the stroke count, the score against 3
     * strokes, and the totals. Then it moves to the next hole, saves, and preloads that hole's
     * texture. For example, four strokes on the fifth hole reads "Hole 5: +1".
     */
    private final void finishHole() {
        gameState = 10;

        String score;
        switch (strokes) {
        case 1:
            score = "Eagle!";
            break;

        case 2:
            score = "Birdie!";
            break;

        case 3:
            score = "Par";
            break;

        default:
            score = "Score";
            break;
        }

        // The last hole always shows "Game Over", whatever the stroke count.
        if (holeIndex == 17) {
            score = "Game Over";
        }

        titleLabel.setText(score);
        titleLabel.setScreenPosition(scorePanel.getWidth() - titleLabel.getWidth() >> 1, 0);

        score = "Hole " + (holeIndex + 1);
        int par = strokes - 3;

        if (par < 0) {
            score = score + ": -" + (-par);
        } else {
            score = score + ": +" + par;
        }
        holeScore.setText(score);

        strokesLabel.setValue(strokes);
        totalStrokes += strokes;
        scoreLabel.setValue(totalStrokes);

        activate(scorePanel);
        flushDirty();

        holeIndex++;
        // After hole 18 the index and total return to 0, so the saved record starts a new round;
        // the state 10 handler relies on this.
        if (holeIndex == 18) {
            holeIndex = 0;
            totalStrokes = 0;
        }

        if (strokes <= 3 || holeIndex == 0) {
            playSoundOnce("music");
        }

        saveProgress();
        flushDirty();
        removeComponent(course);
        loadCourseTexture(holeFiles[holeIndex]);
    }

    public final void setSize(int width, int height) {
        // Odd widths are rounded up to even.
        if ((width & 1) != 0) {
            width++;
        }
        super.setSize(width, height);

        // A resize during aiming goes through state 1 so the landscape is rebuilt at the new size.
        if (gameState == 6) {
            gameState = 1;
        }
        // The course map's initial scale in loadCourseTexture is 64 times the larger dimension, so
        // it starts at exactly this minimum.
        minZoom = this.width << 6;
        int threshold = this.height << 6;
        if (threshold > minZoom) {
            minZoom = threshold;
        }
    }

    /**
     * Replaces the 3D landscape at the current screen size and clears loadedTexture so the next
     * load always decodes. Screens over 160 pixels high get a horizon 150 pixels above the bottom
     * and a higher eye; smaller screens use 128, never below 0. For example, 208 gives 58 and 128
     * gives 0.
     */
    private final void createCourse() {
        if (landscape != null) {
            removeComponent(landscape);
            landscape.dispose();
        }

        landscape = new Landscape(width, this.height, false);
        loadedTexture = null;

        int horizon = this.height;
        if (horizon > 160) {
            horizon = horizon - 150;
            eyeHeight = 4 << 16;
        } else {
            horizon = horizon - 128;
            if (horizon < 0) {
                horizon = 0;
            }
            eyeHeight = 221184;
        }

        landscape.setHorizon(horizon);

        landscape.setSkyColors(0xFF005995, 0xFF3399FF);
        landscape.setFarClip(0x7fffff);
    }

    private final void playSoundOnce(String name) {
        // The first failed playback turns sound off, so later calls skip playback until the player
        // turns sound back on.
        if (!soundOff && isRunning() && !output.playSound(name)) {
            soundOff = true;
        }
    }

    private final void setSoundEnabled(boolean state) {
        soundOff = !state;

        if (soundLabel != null) {
            if (state) {
                soundLabel.setText("Turn sound off");
            } else {
                soundLabel.setText("Turn sound on");
            }
        }
        saveProgress();
    }

    /**
     * Adds a sprite to a course-map component at the given screen position, depth and opacity.
     */
    private final Component addSprite(Component parent, int spriteIndex, int centerX, int centerY, int depth, int opacity) {
        Component sprite = new Component();
        sprite.setSprite(sprites, spriteIndex);
        sprite.setScreenPosition(centerX, centerY);
        sprite.setDepth(depth);
        sprite.setOpacity(opacity);
        parent.insertComponent(sprite);
        return sprite;
    }

    private final Component createSprite(int spriteIndex, int x, int y, int depth, int opacity) {
        Component sprite = new Component();
        setupSprite(sprite, spriteIndex, x, y, depth, opacity);
        return sprite;
    }

    /**
     * Places a sprite in the 3D landscape at course-image coordinates shifted into world units,
     * resting on the terrain height there. Its scale is the requested depth relative to the
     * sprite's height. texRenderer must already be loaded.
     */
    private final void setupSprite(Component sprite, int spriteIndex, int x, int y, int depth, int opacity) {
        x <<= 15;
        y <<= 15;
        sprite.setSprite(sprites, spriteIndex);
        sprite.setScale(divide(depth, sprite.getHeight() << 15));
        sprite.setOpacity(opacity);
        sprite.setWorldPosition(x, texRenderer.heightAt(x, y), y);

        landscape.insertComponent(sprite);
    }

    /**
     * Decodes a 512 by 512 course image into the shared terrain tiles and builds a new course-map
     * component. The physics, landscape and map all use this one renderer. A file that is already
     * loaded is skipped, so the groups of three in holeFiles share one decode.
     */
    private final void loadCourseTexture(String file) {
        if (file.equals(loadedTexture)) {
            return;
        }

        loadedTexture = file;

        TextureRenderer terrain = texRenderer;
        if (terrain == null) {
            terrain = new TextureRenderer();
        } else {
            terrain.clear();
        }

        physics.setTerrain(terrain);
        // Gravity must match the 736945 used in hitBall's launch formula, or clubs would not carry
        // their listed distance.
        BallPhysics.setGravity(-736945);

        texRenderer = terrain;
        landscape.texture = terrain;
        landscape.sprites = sprites;
        terrain.setFarClip(0x7fffff);

        courseAnim.open(terrain, file, 512, 512, 12110, 48, 0);

        // Derive each tile's terrain from its color.
        int[] pixels = terrain.pixels;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = p >> 16 & 255, gr = p >> 8 & 255, b = p & 255;

            int tileHeight = 128,
                    type = 7,
                    friction = 16384,
                    bounce = 2048;

            // Only pure hues are classified: one or two non-zero channels decide the type, and the
            // non-zero channel becomes the height. Type 3 (water) and type 4 (green) are tested by
            // updateBall and chooseClub.
            if (r == 0 && gr == 0 && b != 0) { // Blue
                // Water.
                type = 3;
                friction = 32768;
                bounce = 0;
                tileHeight = b;
            } else if (r == 0 && gr != 0 && b == 0) { // Green
                type = 2;
                friction = 9830;
                tileHeight = gr;
            } else if (r != 0 && gr == 0 && b == 0) { // Red
                type = 1;
                friction = 19660;
                tileHeight = r;
            } else if (r == 0 && gr != 0 && b != 0) { // Cyan
                // Putting green.
                type = 4;
                friction = 6553;
                tileHeight = b;
            } else if (r != 0 && gr == 0 && b != 0) { // Magenta
                type = 5;
                tileHeight = b;
            } else if (r != 0 && gr != 0 && b == 0) { // Yellow
                type = 6;
                friction = 22937;
                tileHeight = r;
            } else {
                // Default
                if (pixels[i] == 0) {
                    tileHeight = 128;
                } else {
                    tileHeight = b;
                }
            }

            terrain.setTileSprite(i, sprites, type);
            terrain.setTileHeight(i, tileHeight);
            terrain.setTileMotion(i, friction, bounce);
        }
        
        terrain.buildTable();

        course = new Component();
        
        course.setFarClip(0x7fffff);
        terrain.setScale(1 << 15);
        course.insertComponent(terrain);

        if (width > height) {
            course.setScale(64 * width);
        } else {
            course.setScale(64 * height);
        }
    }

    /**
     * Called once per frame from the swing and aiming handlers. Speed moves by 128 toward a random
     * target (0 to 262143), and direction moves by 2 toward a random angle, with a new target
     * chosen once the value is within 128 below it. The label rounds speed over 32768; for
     * example, 49152 shows 2.
     */
    private final void updateWind() {
        // Update wind speed.
        int delta = windNoise - windSpeed >> 7;
        if (delta == 0) {
            windNoise = output.random() & 262143;
        } else if (delta > 0) {
            windSpeed += 1 << 7;
        } else {
            windSpeed -= 1 << 7;
        }
        
        // Update wind direction.
        delta = windTarget - windAngle >> 7;
        if (delta == 0) {
            windTarget = output.random() & 32767;
        } else if (delta > 0) {
            windAngle += 2;
        } else {
            windAngle -= 2;
        }

        windLabel.setValue(windSpeed + (1 << 14) >> 15);

        int direction = windAngle;
        if (gameState != 4 && landscape != null) {
            direction -= landscape.getYaw(); // Keep arrow relative to view.
        }
        // The arrow angle snaps down to a multiple of 1024, so the arrow image is only decoded
        // when it crosses into a new step.
        direction &= (31 << 10);
        if (direction != windArrow.angle) {
            windArrow.angle = direction;
            arrowAnim.open(windArrow, "arrow", 24, 24, 48, 2, direction);
        }
    }
}
