/**
 * An enemy that runs its behaviour once per tick and draws itself relative to the camera. update
 * sends every type other than 4, 100 and 101 to updateBehavior when chasing is set, and to
 * chaseOrWander otherwise. Both read scanForPlayer, which also writes shared Game fields:
 * sightDir, the hover target, alarmBar and spotterId. One timer serves as turn delay, reload
 * counter, waypoint wait and give-up clock, and update advances it after the behaviour runs.
 * Movement follows waypoints held in Game.unitX, unitY and unitLinks, addressed by prevIndex and
 * targetIndex.
 */
public class Enemy
{
    /**
     * Also the row index into Game.dirOffsets and the shot offset tables, and it is multiplied by
     * 5 to pick leg sprites.
     */
    public int facing; // direction 0-7
    /**
     * Identifies this enemy in Game.hoverEnemy and Game.spotterId and as the owner passed to
     * spawnShot.
     */
    public int slot;
    /**
     * Waypoint left last, passed to findLink so the walk can pick a different next link.
     */
    public int prevIndex;
    /**
     * Current waypoint index into Game.unitX and Game.unitY. A findLink result of 255 means there
     * is none.
     */
    public int targetIndex;

    /**
     * Goes up by one each update and is reset to 0 or to a turnDelays value. It is compared with
     * reloadTable, unitWait, 75 and multiples of 10.
     */
    public int timer;
    /**
     * Once set positive, update counts it up and clears it at 8. render draws the overlay while
     * bit 1 is set, that is at 2, 3, 6 and 7.
     */
    public int flashTimer;
    /**
     * Facing that state 1 of updateBehavior turns towards, one step at a time.
     */
    public int wanderDir;
    public int unitIndex;
    /**
     * When true, update runs updateBehavior instead of chaseOrWander.
     */
    public boolean chasing;
    /**
     * Pixels moved per axis each step: 3 + alarmSpeed when advancing on the player, 2 after a
     * re-route. Values of 2 or less animate at half rate.
     */
    public int stepSize;
    public int state;
    public int hitPoints;
    /**
     * Squared distance to the waypoint at the previous step. Reset to 40000 so the first measured
     * distance always counts as progress.
     */
    public int bestDist;
    /**
     * Types 1 to 4 and 100 are drawn. Other values, such as 101, are neither drawn nor given
     * behaviour.
     */
    public int type;

    public int worldX;
    public int worldY;
    public int frame;
    /**
     * 0 lets render animate the legs from frame. Any other value shows the base leg pose for the
     * facing.
     */
    public int gait;

    /**
     * Per-axis step sign, -1, 0 or 1, multiplied by stepSize to get the next position.
     */
    public int dirX;
    public int dirY;
    private int lastPlayerX;  // stored player pos
    private int lastPlayerY;  // stored player pos

    /**
     * Indexed by stageIndex + alarmLevel, so that sum must stay within 0 to 5. Negative
     * entries start the timer below zero, and the timer is later compared against reloadTable, so
     * -3 adds three ticks before the first shot.
     */
    private static final byte[] turnDelays = new byte[] {
        -3, -2, -1, -1, 0, 1
    };

    public void render()
    {
        // World position minus camera gives the screen position. All sprites are placed relative
        // to it.
        int screenX = worldX - Game.cameraX;
        int screenY = worldY - Game.cameraY;
        int tile = 0;
        int tileOffset = 0;

        // flash effect
        if (((flashTimer >> 1) & 1) != 0)
        {
            // The overlay sits 4 pixels left of and 3 above the body.
            Game.drawSprite(Game.graphics, 135, screenX - 4, screenY - 3);
        }


        // Type 1 draws two sprites, legs first at +11 and then the body. For example, with gait 0,
        // frame 6 and facing 2, the leg offset is 1 + (6 & 3) + 10 = 13, giving sprite 56, and the
        // body is 116 + 2 = 118.
        switch (type)
        {
        case 1:
            // lower sprite drawn first, varying with gait and frame
            if (gait == 0)
            {
                tileOffset = 1 + (frame & 3);
                tileOffset = tileOffset + 5 * facing;
            }
            else
            {
                tileOffset = 5 * facing;
            }
            Game.drawSprite(Game.graphics, 43 + tileOffset, screenX, screenY + 11);

            tile = 116;
            tileOffset = facing;
            break;
        case 2:
            tile = 84;
            tileOffset = facing;
            break;
        case 3:
            tile = 92;
            tileOffset = facing;
            break;
        case 4:
            tile = 134;
            break;
        case 100: // not drawn while timer is non-negative
            if (timer >= 0)
            {
                return;
            }
            tile = 112;
            // update stops raising frame once it passes 4. Starting from 0, the offset therefore
            // runs 0, 0, 1, 1, 2, 2 and then stays at 2.
            tileOffset = frame >>> 1;
            break;
        default:
            return;
        }
        Game.drawSprite(Game.graphics, tile + tileOffset, screenX, screenY + 1);
    }

    /** Returns the direction towards the player if this enemy can see the player, otherwise 255. */
    private int scanForPlayer()
    {
        // Player centre is +8,+8 and enemy centre is +8,+12. The line of sight and all deltas use
        // these points.
        int distX = Game.playerX + 8;
        int distY = Game.playerY + 8;
        int centerX = worldX + 8;
        int centerY = worldY + 12;

        // only while on screen
        if (worldX - Game.cameraX >= 128
            || worldX - Game.cameraX <= -15
            || worldY - Game.cameraY <= -15
            || worldY - Game.cameraY >= 127
            )
        {
            // Taken when the enemy's top-left corner lies outside x -14..127 or y -14..126
            // relative to the camera.
            return 255;
        }

        // line of sight check
        if (!Game.hasLineOfSight(distX, distY, centerX, centerY))
        {
            return 255;
        }

        int deltaX = distX - centerX;
        int deltaY = distY - centerY;

        // The direction found here is left in Game.sightDir; the caller reads it back when
        // sight is lost.
        Game.sightDir = Game.stepDirection(Game.sightDir, deltaX, deltaY, true);
        // The expression reduces to (facingDir - sightDir + 5) & 7. A player facing straight at
        // the enemy has facingDir = sightDir + 4, which gives 1, so 0 to 2 means within one
        // direction step. For example, sightDir 2 and facingDir 6 give 9 & 7 = 1.
        int directionDiff = 16 + Game.facingDir - (Game.sightDir + 4) + 1 & 7;

        // remember the nearest enemy the player is facing
        if (directionDiff <= 2 && Game.distSq < Game.targetDistSq)
        {
            // Game.distSq is not computed here. The same value feeds this nearest-target test and
            // the sight-range test below.
            Game.hoverEnemy = slot;
            Game.targetDistSq = Game.distSq;
            Game.shotTargetX = centerX;
            Game.shotTargetY = centerY;
            Game.targetFacingDiff = directionDiff;
        }

        // sight range for this type and difficulty
        if (Game.distSq > Game.sightRanges[Game.stageIndex][2 + type + Game.alarmLevel])
        {
            // The column grows with type and alarmLevel, so each type and alarm level can have its
            // own reach per stage.
            return 255;
        }

        // player behind the enemy (dot product with facing)
        if (deltaX * Game.dirOffsets[facing][0] + deltaY * Game.dirOffsets[facing][1] < 0)
        {
            // A negative dot product means the player is more than 90 degrees from the facing, so
            // the enemy does not react.
            return 255;
        }

        // With the alarm on, each sighting refills alarmBar to 40. Otherwise only the first enemy
        // to see the player is recorded, while spotterId is still -1.
        if (Game.alarmActive)
        {
            Game.alarmBar = 40;
        }
        else if (Game.spotterId == -1)
        {
            Game.spotterId = slot;
        }

        return Game.sightDir;
    }

    public void update()
    {
        // Type 4 runs no behaviour, but its timer and flash still advance.
        if (type != 4)
        {
            if (type == 100)
            {
                if (frame <= 4)
                {
                    frame++;
                }
            }
            else if (type != 101)
            {
                if (chasing)
                {
                    updateBehavior();
                }
                else
                {
                    chaseOrWander();
                }
            }
        }
        // Runs after the behaviour, so a timer reset to 0 reads 1 on the next call.
        timer++;
        // From 1, seven updates bring it to 8, where it is cleared to 0.
        if (flashTimer > 0)
        {
            flashTimer++;
            if (flashTimer >= 8)
            {
                flashTimer = 0;
            }
        }
    }



    /** Fires a shot towards the player if toPlayer is true, otherwise towards the current target point. */
    private void fireShot(boolean toPlayer)
    {
        // Shots leave from the enemy centre at +8,+9. The same offset is applied to the target
        // point.
        int centerX = worldX + 8;
        int centerY = worldY + 9;

        int targetX, targetY;
        if (toPlayer)
        {
            targetX = Game.playerX + 8 - centerX;
            targetY = Game.playerY + 9 - centerY;
            // Manhattan distance. Dividing by it scales the delta so that |x| + |y| is about the
            // shot speed.
            int distance = (targetX >= 0 ? targetX : -targetX) + (targetY >= 0 ? targetY : -targetY);
            if (distance == 0)
            {
                distance = 1;
            }

            // For example, a delta of (30, -10) gives distance 40 and velocity (300/40, -100/40) =
            // (7, -2), since integer division truncates towards zero.
            targetX = 10 * targetX / distance;
            targetY = 10 * targetY / distance;
        }
        else
        {
            // Waypoint shots use the waypoint at targetIndex and are scaled to 20 instead of 10.
            targetX = Game.unitX[targetIndex] + 8 - centerX;
            targetY = Game.unitY[targetIndex] + 9 - centerY;
            int distance = (targetX >= 0 ? targetX : -targetX) + (targetY >= 0 ? targetY : -targetY);
            targetX = 20 * targetX / distance;
            targetY = 20 * targetY / distance;
        }

        // The spawn point depends on type and facing. The third argument is the height of the
        // centre below the spawn point.
        int spawnX = worldX + Game.shotOffsetX[type][facing];
        int spawnY = worldY + Game.shotOffsetY[type][facing];

        Game.spawnShot(spawnX, spawnY, centerY - spawnY, targetX, targetY, slot);
        // Every shot, whichever target it aims at, starts the alarm.
        Game.startAlarm();
    }

    /** Behaviour used while the chasing flag is set. */
    private void updateBehavior()
    {
        // 255 means no waypoint.
        targetIndex = Game.findLink(prevIndex, 255);
        // With no onward waypoint the enemy stands still and only turns, watches and shoots.
        if (targetIndex == 255)
        { // no target point
            // State 4 skips sighting and is resolved by the switch below.
            if (this.state != 4)
            {
                // During an alarm the enemy turns one step towards the player each tick before
                // scanning.
                if (Game.alarmActive)
                {
                    facing = Game.stepDirection(facing, Game.playerX - worldX,
                                              Game.playerY - worldY, true);
                }
                int newDir = scanForPlayer();
                if (newDir != 255)
                { // player seen
                    facing = newDir;
                    // Only states below 3 restart the turn delay, so seeing the player again while
                    // attacking keeps the reload timer running.
                    if (this.state < 3)
                    {
                        timer = turnDelays[Game.stageIndex + Game.alarmLevel];
                        this.state = 3;
                    }
                }
                else if (this.state == 3)
                {
                    // Very close to the player, the enemy keeps facing the last sight direction
                    // even without line of sight. Farther away it gives up into idle state 2.
                    if (Game.distSq < 10)
                    {
                        if (Game.sightDir != 255)
                        {
                            facing = Game.sightDir;
                        }
                    }
                    else
                    {
                        this.state = 2;
                    }
                }
            }

            switch (this.state)
            {
            case 1: // turning towards wanderDir
                // Turns one step every 10 ticks. Each turn resets timer to 0 and update raises it,
                // so the next turn comes 10 ticks later.
                if (timer % 10 == 0)
                {
                    // Clockwise distance to wanderDir. Up to 4 turns clockwise, otherwise
                    // counter-clockwise. For example, facing 6 and wanderDir 1 give (8 + 1 - 6) &
                    // 7 = 3, so it turns to 7, 0, then 1 and returns to state 0.
                    int delta = (8 + wanderDir - facing) & 7;
                    if (delta <= 4)
                    {
                        facing = facing + 1 & 7;
                        gait = 0;
                    }
                    else
                    {
                        facing = facing + 7 & 7;
                        gait = 2;
                    }
                    if (facing == wanderDir)
                    {
                        state = 0;
                    }
                    timer = 0;
                }
                break;
            case 3: // attacking
                // A negative turn delay from turnDelays adds that many ticks before the first
                // shot.
                if (timer > Game.reloadTable[Game.stageIndex][2 + type])
                {
                    fireShot(true);
                    timer = 0;
                }
                gait = 0;
                break;
            // State 4 aims at the player at once and enters the attack with a fresh turn delay.
            case 4:
                facing = Game.stepDirection(facing, Game.playerX - worldX, Game.playerY - worldY,
                                          true);
                state = 3;
                timer = turnDelays[Game.stageIndex + Game.alarmLevel];
                break;
            case 0:
            case 2:
            default:
                break;
            }
        }

        else
        {
            // With a waypoint, the enemy faces the waypoint centre, and reacts if it sees the
            // player or is in state 4.
            facing = Game.stepDirection(facing, Game.unitX[targetIndex] + 8
                                      - worldX, Game.unitY[targetIndex] + 9 -
                                      worldY, true);
            if (this.scanForPlayer() != 255 || this.state == 4)
            {
                if (state != 3)
                {
                    timer = turnDelays[Game.stageIndex + Game.alarmLevel];
                    state = 3;
                }

                // Looks up the turret index tied to the waypoint.
                byte turret = Game.turretOf[targetIndex];
                // A non-negative entry is an index into the turret arrays.
                if (turret >= 0)
                {
                    // A linked turret is set to count down from 109, detection is turned off and
                    // prevIndex is unlinked. This runs again on every tick that the condition
                    // holds.
                    Game.playSound(148);
                    Game.turretCountdown[turret] = 109;
                    Game.detectable = false;
                    Game.unlinkUnit(prevIndex);
                    facing = Game.stepDirection(facing,
                                              Game.playerX - worldX,
                                              Game.playerY - worldY, true);
                    Game.showMessage(Game.getString(10682406), null, null);
                }
                else if (timer > Game.reloadTable[Game.stageIndex][2 + type])
                {
                    // Without a turret, a reloaded enemy fires at the waypoint, not at the player.
                    fireShot(false);
                    timer = 0;
                }
                else
                {
                    Game.showMessage(Game.getString(10682407), Game.getString(10682408), null);
                }
            }

        }
    }

    /**
     * Drives enemies whose chasing flag is clear: they follow waypoints, advance on or hold
     * against the player in sight, and re-route after staying 75 ticks in states 1 or 2. State 5
     * blocks the alarm turn and the sighting reaction.
     */
    private void chaseOrWander()
    {
        int oldFacing = 0;
        int dx = Game.playerX - worldX;
        int dy = Game.playerY - worldY;
        // State 4, or an active alarm outside state 5, turns the enemy one step towards the
        // player. The turn delay is reloaded only when no alarm is active.
        if (this.state == 4 ||
            (this.state != 5 && Game.alarmActive)
            )
        {
            this.facing = Game.stepDirection(this.facing, dx, dy,
                                           true);
            if (!Game.alarmActive)
            {
                timer = turnDelays[Game.stageIndex + Game.alarmLevel];
            }
        }
        // This scan runs whatever the state, so it also updates the hover target and spotter.
        int newDir = this.scanForPlayer();
        if (this.state == 5)
        {
            oldFacing = facing;
        }
        else
        {
            lastPlayerX = Game.playerX;
            lastPlayerY = Game.playerY;
            // A sighting overrides any other state except 5.
            if (newDir != 255)
            {
                // 900 is 30 squared: farther than 30 pixels, the enemy advances at 3 + alarmSpeed;
                // closer, it holds position in state 2.
                if (dx * dx + dy * dy > 900)
                {
                    if (this.state != 1)
                    {
                        this.state = 1;
                        timer = turnDelays[Game.stageIndex + Game.alarmLevel];
                    }
                    gait = 0;
                    stepSize = 3 + Game.alarmSpeed;
                }
                else
                {
                    // Within 30 pixels the enemy stops and turns to hold position, shooting from
                    // the switch.
                    this.state = 2;
                    gait = 0;
                }
            }
        }
        switch (this.state)
        {
        case 0: // move to target
        {
            // Waypoint positions are top-left corners, compared directly with worldX and worldY.
            int deltaMoveX = Game.unitX[targetIndex] - worldX;
            int deltaMoveY = Game.unitY[targetIndex] - worldY;
            int newDist = deltaMoveX * deltaMoveX + deltaMoveY * deltaMoveY;
            // The waypoint counts as reached once the distance stops shrinking, which handles
            // overshoot. For example, starting at x 100 towards 105 with step 3, the squared
            // distances run 25, 4, 1, then 4 at x 103, and since 4 is not below 1 it snaps to 105.
            if (newDist == 0 || newDist >= bestDist)
            {
                // target reached: snap onto it unless the player stands there
                int targetX = Game.unitX[targetIndex];
                int targetY = Game.unitY[targetIndex];
                // Snaps only if the player's box does not overlap a 10 by 18 region at the
                // waypoint, so the enemy never jumps onto the player.
                if (Game.playerX >= targetX + 10 ||
                    Game.playerX + 10 < targetX ||
                    Game.playerY >=
                    targetY + 18 ||
                    Game.playerY + 18 < targetY
                    )
                {
                    worldX = targetX;
                    worldY = targetY;
                }
                // The timer restarts so the waypoint's unitWait is counted from arrival.
                this.state = 3; // Targeting
                this.timer = 0;
            }
            else
            {
                dirX = dirY = 0;
                if (deltaMoveX > 0)
                {
                    dirX = 1;
                }
                else if (deltaMoveX < 0)
                {
                    dirX = -1;
                }
                if (deltaMoveY > 0)
                {
                    dirY = 1;
                }
                else if (deltaMoveY < 0)
                {
                    dirY = -1;
                }
                // The false argument is passed to stepDirection here, unlike the true passed when
                // aiming.
                this.facing = Game.stepDirection(this.facing, dirX, dirY,
                                               false);
                int nextPosX = worldX + (this.dirX * stepSize);
                int nextPosY = worldY + (this.dirY * stepSize);

                // Same overlap test at the next position. If the player is in the way, the enemy
                // does not move that tick but still animates.
                if (Game.playerX >= nextPosX + 10 ||
                    Game.playerX + 10 < nextPosX ||
                    Game.playerY >= nextPosY + 18 ||
                    Game.playerY + 18 < nextPosY
                    )
                {
                    if (this.state == 0 || this.state == 3)
                    {
                        worldX = nextPosX;
                        worldY = nextPosY;
                    }
                    else if (!Game.tryMove(worldX, worldY, dirX,
                                           dirY, stepSize, facing,
                                           true))
                    {
                        worldX = Game.probeX;
                        worldY = Game.probeY;
                        facing = Game.probeDir;
                    }
                }
                // With a step of 2 or less, the frame only advances on odd ticks.
                if (stepSize <= 2)
                {
                    frame += (Game.tickCount & 1);
                }
                else
                {
                    frame++;
                }
            }
            // Stored even on arrival, so the next arrival test compares against the latest
            // distance.
            bestDist = newDist;
            break;
        }
        case 3: // waiting at the target point
            // A unitWait of 0 never ends the wait. Otherwise the enemy leaves once timer reaches
            // it.
            if (Game.unitWait[targetIndex] != 0 && timer >= Game.unitWait[targetIndex])
            {
                // If findLink finds no next waypoint, the target is unchanged and case 0 soon
                // re-arrives and waits again.
                int nextIndex = Game.findLink(targetIndex, prevIndex);
                if (nextIndex != 255)
                {
                    this.prevIndex = this.targetIndex;
                    this.targetIndex = nextIndex;
                    this.bestDist = 40000;
                }
                state = 0;
            }
            break;
        case 1:
        case 2:
            // Scans a second time this tick so the shot uses the latest direction.
            newDir = scanForPlayer();
            if (newDir != 255)
            {
                facing = newDir;
                if (this.timer > Game.reloadTable[Game.stageIndex][2 + type])
                {
                    fireShot(true);
                    timer = 0;
                }
            }

            // After more than 75 ticks, the current waypoint slot is moved to the enemy and its
            // link is reused as a new goal.
            if (this.timer > 75)
            { // pick a new target point next to the current position
                Game.unitX[targetIndex] = (short)this.worldX;
                Game.unitY[targetIndex] = (short)this.worldY;
                // The two slots are cleared and linked only to each other, so later findLink calls
                // move between these two points.
                int linked = Game.findLink(targetIndex, prevIndex);
                for (int i = 0; i < 4; i++)
                {
                    Game.unitLinks[i][targetIndex] = -1;
                    Game.unitLinks[i][linked] = -1;
                }
                Game.unitLinks[0][targetIndex] = (byte)linked;
                Game.unitLinks[0][linked] = (byte)targetIndex;
                // scanLine is probed in all four directions. Results of 16383 are skipped.
                int upDist = Game.scanLine(worldX, worldY, 0, -1, true) - 1;
                int downDist = Game.scanLine(worldX, worldY, 0, 1, true) - 1;
                int leftDist = Game.scanLine(worldX, worldY, -1, 0, true) - 1;
                int rightDist = Game.scanLine(worldX, worldY, 1, 0, true) - 1;
                int dist = 0;
                int targetX = worldX;
                int targetY = worldY;
                // The longest probe wins, and ties keep the earlier direction in the order up,
                // down, left, right. For example, up 20, down 35, left 35 and right 10 pick down,
                // at y + 35.
                if (upDist != 16383)
                {
                    dist = upDist;
                    targetY = worldY - upDist;
                }
                if (downDist != 16383 && dist < downDist)
                {
                    targetY = worldY + downDist;
                    dist = downDist;
                }
                if (leftDist != 16383 && dist < leftDist)
                {
                    targetX = worldX - leftDist;
                    targetY = worldY;
                    dist = leftDist;
                }
                if (rightDist != 16383 && dist < rightDist)
                {
                    targetX = worldX + rightDist;
                    targetY = worldY;
                }
                Game.unitX[linked] = (short)targetX;
                Game.unitY[linked] = (short)targetY;
                // The enemy then walks to the new point at step 2, in waypoint state 0.
                this.stepSize = 2;
                this.state = 0;
                this.prevIndex = this.targetIndex;
                this.targetIndex = linked;
                this.bestDist = 40000; //200*200
            }
            else if (
                this.state != 2 &&
                (newDir != 255) &&
                (this.timer <= 75))
            {
                // In state 1 with the player seen, the enemy steps along its facing. State 2 holds
                // position.
                dirX = Game.dirOffsets[facing][0];
                dirY = Game.dirOffsets[facing][1];
                int nextPosX = worldX + (dirX * stepSize);
                int nextPosY = worldY + (dirY * stepSize);

                if (Game.playerX >= nextPosX + 10 ||
                    Game.playerX + 10 < nextPosX ||
                    Game.playerY >= nextPosY + 18 ||
                    Game.playerY + 18 < nextPosY
                    )
                {
                    // Movement is delegated to tryMove here, unlike the direct position update in
                    // case 0.
                    boolean moveState = Game.tryMove(
                        worldX, worldY, dirX,
                        dirY, stepSize, facing,
                        true);
                    // Only a false result applies the probe values and advances the walk
                    // frame.
                    if (!moveState)
                    {
                        worldX = Game.probeX;
                        worldY = Game.probeY;
                        facing = Game.probeDir;
                    }
                    if (!moveState)
                    {
                        if (stepSize <= 2)
                        {
                            frame += (Game.tickCount & 1);
                        }
                        else
                        {
                            frame++;
                        }
                    }
                }
            }
            break;
        }
    }
}
