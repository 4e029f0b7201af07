/*
 * Spawns, moves, animates and retires up to eight computer-controlled units around the player
 * during one level. initLevel clears the pool, scales the wave size, the concurrent cap and the
 * spawn interval by Game.difficulty, then loads the sprite for the script's unit type. update runs
 * once per frame: when its randomized timer expires it spawns a unit off-screen or at the script's
 * fixed point, then sends each live slot to updateGuard (type 2) or updateUnit and queues it for
 * drawing. A unit's lives field is its state: 0 free, 8 fresh, 5 or 6 active, 2 dying. damageUnit
 * moves a unit to 2, and finishUnit frees the slot once its timer passes, counting it toward the
 * wave end, which either spawns an entity or starts a timed phase that resumes the script.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps a pool of 8 Entity slots that are reused across spawns; a slot is free while its lives is
 * 0. x and y are the unit's world position.
 */
final class SpawnManager {
    /**
     * Units placed in this wave, checked against maxSpawn; a civilian's death decrements it so
     * update can place a replacement.
     */
    private byte spawned = 0;
    private byte maxSpawn = 0;
    /**
     * Target for arrived; countArrival fires the wave-end action only when arrived equals it
     * exactly.
     */
    private byte baseSpawn = 0;
    /**
     * Game time after which update tries the next spawn; starting at 0 lets the first update spawn
     * at once.
     */
    private long nextSpawn = 0L;
    private short spawnGap = 2100;
    /**
     * Slots are created lazily by spawnUnit and then reused, so entries stay null until a spawn
     * first reaches them.
     */
    private Entity[] units = new Entity[8];
    private long now;
    /**
     * Player position in screen x but world y, matching how units are compared: x through
     * toScreenX, y raw.
     */
    private short playerX;
    private short playerY;
    /**
     * One config per type id 0 to 10, always indexed by a unit's animTick, which holds its type.
     */
    private LevelConfig[] unitTypes = new LevelConfig[11];
    private byte pendingType;
    private byte arrived;
    private byte maxUnits;
    /**
     * Number of occupied slots; spawnUnit increments it and finishUnit decrements it when it frees
     * a slot.
     */
    private byte active;
    /**
     * Passed to spawnUnit as alpha. The value -2 makes a unit hit the player directly and skip the
     * spawned entity at attack time.
     */
    private byte startFrame;
    /**
     * Position before this frame's step, restored when the step lands on a tile that is not
     * walkable.
     */
    private short lastX;
    private short lastY;
    /**
     * 0 spawns normally, 1 suspends spawning until phaseEnd, and 2 resumes spawning after
     * Game.resumeScript has been set.
     */
    private byte phase;
    private long phaseEnd;
    /**
     * Shared images indexed by type 0 to 6, assigned to units whose spawn passes no sprite.
     */
    private Sprite[] sprites = new Sprite[7];

    public SpawnManager() {
        // Type ids run 0 to 10, filling every unitTypes entry so later lookups by animTick find a
        // config.
        for (byte typeId = 0; typeId < 11; typeId++) {
            unitTypes[typeId] = new LevelConfig(typeId);
        }
    }

    public final boolean initLevel() {
        try {
            this.releaseAll();
            // Zeroes the wave counters and sets phase 0 so spawning is not left suspended from the
            // previous level.
            this.arrived = this.spawned = this.active = this.phase = 0;
            // Must run before maxUnits and spawnGap are set, since it zeroes spawned and arrived
            // and sets maxSpawn and baseSpawn.
            this.reset(Game.script.waveSize);
            // With difficulty 4 this is 7 concurrent units, still below the 8 slots. spawnGap
            // drops to 525 ms.
            this.maxUnits = (byte)this.scaleUp(4);
            this.spawnGap = (short)this.scaleDown(2100);
            this.startFrame = 2;
            this.pendingType = Game.script.counters[0];
            // Type 3 starts with alpha -2, which updateUnit treats as a direct-hit attacker; every
            // other type starts with 2.
            switch (Game.script.counters[0]) {
                case 3:
                    this.startFrame = -2;
                    break;
                default:
                    break;
            }

            // loadSprites returns true for every type id, so this path returns true.
            if (this.loadSprites(this.pendingType)) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    public final void releaseAll() {
        // Entity objects are kept, so spawnUnit reuses them; only lives and image are cleared,
        // which frees every slot.
        for (int index = 0; index < 8; ++index) {
            if (this.units[index] != null) {
                this.units[index].lives = 0;
                if (this.units[index].image != null) {
                    this.units[index].image.releaseImage();
                }

                this.units[index].image = null;
            }
        }

        // Nulling the entries makes loadSprites build new Sprite objects on the next initLevel.
        for (int index = 0; index < 7; ++index) {
            if (this.sprites[index] != null) {
                this.sprites[index].releaseImage();
            }

            this.sprites[index] = null;
        }

        System.gc();
    }

    /**
     * First-fit search over the 8 slots; returns false when every slot is occupied, and update
     * then retries 3500 ms later.
     */
    public final boolean spawnUnit(byte type, byte alpha, short worldX, short worldY, Sprite sprite) {
        for (int index = 0; index < 8; ++index) {
            if (this.units[index] == null) {
                // A newly created slot also gets its index stored in stats.level; reused slots
                // keep the index they got then.
                this.units[index] = new Entity();
                this.units[index].stats.level = (byte)index;
            }

            // a slot with lives == 0 is free
            if (this.units[index].lives == 0) {
                Entity unit;
                (unit = this.units[index]).animTick = type;
                unit.x = worldX;
                unit.y = worldY;
                unit.health = this.unitTypes[type].baseHealth;
                unit.group = 0;
                // 8 marks a fresh unit: updateUnit sends it toward a rank-3 unit, and updateGuard
                // turns it into 6.
                unit.lives = 8;
                unit.updatedAt = 0L;
                unit.createdAt = 0L;
                // score is the movement divisor: step = Game.frameTime / score, so a frameTime of
                // 50 and score 5 move 10 units per frame. ammoCount must be nonzero.
                unit.score = this.unitTypes[type].ammoCount;
                unit.kind = 0;
                unit.stance = 0;
                unit.facing = 0;
                unit.alpha = alpha;
                // Type 6 always becomes a direct-hit attacker regardless of the alpha passed in.
                if (type == 6) {
                    unit.alpha = -2;
                }

                unit.slot = 0;
                unit.frameDelay = 200;
                unit.expiresAt = 0L;
                // With no sprite given, types 0 to 6 use the shared image; higher types keep
                // whatever image the slot already had.
                if (sprite == null) {
                    if (type < 7) {
                        this.units[index].image = this.sprites[this.units[index].animTick];
                    }
                } else {
                    this.units[index].image = sprite;
                }

                ++this.active;
                return true;
            }
        }

        return false;
    }

    public final void update() {
        // now is cached once per frame and read by the update helpers instead of querying the
        // clock again.
        this.now = Game.getGameTime();
        this.playerX = Game.level.toScreenX(Game.player.posX);
        this.playerY = Game.player.posY;
        // Phase 1 replaces the spawn step entirely, so no unit is placed until phaseEnd passes.
        if (this.phase == 1) {
            if (this.phaseEnd < this.now) {
                this.phase = 2;
                Game.resumeScript = true;
            }
        } else if (this.nextSpawn < this.now) {
            // The timer is reset before the caps are checked, so a blocked or failed attempt still
            // waits a full gap. With spawnGap 525 the next try comes after now + 525 +
            // Game.randomInt(525).
            this.nextSpawn = this.now + (long)this.spawnGap + (long)Game.randomInt(this.spawnGap);
            if (this.spawned < this.maxSpawn && this.active < this.maxUnits) {
                boolean found = false;
                short offX = Game.script.offsetX;
                short offY = Game.script.offsetY;
                // A script offset of (0, 0) means no fixed spawn point.
                if (offX == 0 && offY == 0) {
                    // no fixed spawn point: try off-screen on one side, then the other
                    offX = (short)(Game.player.posX + Game.screenWidth + Game.randomInt(20));
                    offY = (short)(Game.player.posY + Game.randomInt(50) - 25);
                    if (Game.randomInt(3) != 0) {
                        found = Game.level.isWalkable(offX, offY);
                    }

                    if (!found) {
                        offX = (short)(Game.player.posX - Game.screenWidth - Game.randomInt(20));
                        found = Game.level.isWalkable(offX, offY);
                    }
                } else {
                    // A fixed script point is used without a walkability check.
                    found = true;
                }

                if (found) {
                    // spawned counts only successful placements; when all slots are busy, the next
                    // try is pushed to 3500 ms.
                    if (this.spawnUnit(this.pendingType, this.startFrame, offX, offY, (Sprite)null)) {
                        ++this.spawned;
                    } else {
                        this.nextSpawn = this.now + 3500L;
                    }
                }
            }
        }

        if (this.units != null) {
            for (byte slot = 0; slot < 8; ++slot) {
                if (this.units[slot] != null && this.units[slot].lives != 0) {
                    // Type 2 uses the wandering logic in updateGuard; every other type uses the
                    // attack logic in updateUnit.
                    switch (this.units[slot].animTick) {
                        case 2:
                            this.updateGuard(this.units[slot]);
                            break;
                        default:
                            this.updateUnit(this.units[slot]);
                    }

                    // Copies the current y into stats.score before queuing, refreshed every frame
                    // because y changes as the unit moves.
                    this.units[slot].stats.score = this.units[slot].y;
                    Game.drawQueue.insert(this.units[slot].stats);
                }
            }
        }

    }

    /**
     * slot must name an allocated unit, since lives is read before the null test.
     */
    public final void render(Graphics graphics, byte slot) {
        if (this.units[slot].lives == 0 || this.units[slot] == null) {
            return;
        }


        // x and y are world coordinates; toScreenPoint gives the draw position, and facing and
        // stance select the image set by the update and animation methods.
        Point screenPos = Game.level.toScreenPoint(this.units[slot].x, this.units[slot].y);
        this.units[slot].image.drawFrame(graphics, screenPos.x, screenPos.y, this.units[slot].facing, this.units[slot].stance, true);
    }

    /**
     * Returns the lowest slot, not the closest, whose unit is alive and not dying and lies
     * strictly within range on both axes; otherwise -1. With range 20, dx 19 matches and dx 20
     * does not. x is compared in screen space.
     */
    final short findUnitNear(short worldX, short worldY, short range) {
        short screenX = Game.level.toScreenX(worldX);

        for (short index = 0; index < 8; ++index) {
            if (this.units[index] != null && this.units[index].lives != 0 && this.units[index].lives != 2) {
                short dx = (short)Math.abs(screenX - Game.level.toScreenX(this.units[index].x));
                short dy = (short)Math.abs(worldY - this.units[index].y);
                if (dx < range && dy < range) {
                    return index;
                }
            }
        }

        return -1;
    }

    final void damageUnit(short index, byte amount) {
        // Counted before the null test, so a hit on an empty slot still counts.
        Game.player.countHit();
        Entity unit;
        if ((unit = this.units[index]) == null) {
            return;
        }

        unit.health -= amount;
        // Health of 0 or less starts dying: lives 2 makes update route the unit to finishUnit,
        // which frees the slot after the 5000 ms set below.
        if (unit.health < 1) {
            // frameDelay becomes the death animation's frame interval for advanceAnim.
            unit.frameDelay = this.unitTypes[unit.animTick].bossTimer;
            Game.player.countDeath();
            unit.lives = 2;
            this.addPoints(unit);
            unit.updatedAt = Game.getGameTime() + 5000L;
            // flags holds the last horizontal direction (0 left, 1 right, set while moving), which
            // selects the mirrored animation.
            if (unit.flags == 0) {
                unit.stance = this.unitTypes[unit.animTick].startY;
                unit.facing = this.unitTypes[unit.animTick].fireDelay;
            } else {
                unit.stance = this.unitTypes[unit.animTick].startX;
                unit.facing = this.unitTypes[unit.animTick].reloadDelay;
            }

            // layer is the frame count and team the first frame; advanceAnim cycles facing within
            // team to team + layer - 1.
            unit.layer = this.unitTypes[unit.animTick].enemyCount;
            unit.team = unit.facing;
            unit.createdAt = Game.getGameTime() + unit.frameDelay;
            if (unit.animTick == 2) {
                Game.getGameCanvas().showStatus("Civilian Killed!", 0);
                // Lowering spawned lets update place a replacement civilian.
                --this.spawned;
                ++Game.player.civiliansKilled;
                // civiliansKilled counts dead civilians here; the tenth loads script 4.
                if (Game.player.civiliansKilled >= 10) {
                    Game.script.loadScript((byte)4);
                    Game.resumeScript = true;
                    return;
                }
            }
        } else {
            // targetY 0 drops any pursuit target, because group 1 steers only while targetY is
            // nonzero. The unit waits timeLimit ms.
            unit.targetY = 0;
            unit.updatedAt = Game.getGameTime() + this.unitTypes[unit.animTick].timeLimit;
            unit.group = 0;
            if (unit.flags == 0) {
                unit.stance = this.unitTypes[unit.animTick].hasIntro;
                unit.facing = this.unitTypes[unit.animTick].hasTutorial;
            } else {
                unit.stance = this.unitTypes[unit.animTick].hasHint;
                unit.facing = this.unitTypes[unit.animTick].hasBoss;
            }

            // The alternate reaction plays at most once per 2 * timeLimit window; with timeLimit
            // 400, a unit hit again within 800 ms keeps the plain pose. A speedLevel of 127
            // disables it.
            if (unit.expiresAt < this.now) {
                unit.expiresAt = this.now + (long)this.unitTypes[unit.animTick].timeLimit * 2L;
                if (this.unitTypes[unit.animTick].speedLevel != 127) {
                    if (unit.flags == 0) {
                        unit.stance = this.unitTypes[unit.animTick].powerupCount;
                        unit.facing = this.unitTypes[unit.animTick].armorLevel;
                    } else {
                        unit.stance = this.unitTypes[unit.animTick].bonusCount;
                        unit.facing = this.unitTypes[unit.animTick].shieldLevel;
                    }

                    unit.layer = this.unitTypes[unit.animTick].speedLevel;
                    unit.team = unit.facing;
                    unit.createdAt = Game.getGameTime() + 200L;
                    // A fresh unit that is hit stops seeking rank-3 units and turns to chasing the
                    // player (lives 5).
                    if (unit.lives == 8) {
                        unit.lives = 5;
                    }
                }
            }
        }

    }

    final void startDelay(int delay) {
        // Suspends spawning; update sets phase 2 and Game.resumeScript once phaseEnd is earlier
        // than now.
        this.phaseEnd = Game.getGameTime() + (long)delay;
        this.phase = 1;
    }

    public final void reset(byte waveSize) {
        this.spawned = 0;
        this.arrived = 0;
        // Worked with difficulty 2: a waveSize of 5 gives 10 units for the wave.
        this.maxSpawn = this.scaleByLevel(waveSize);
        this.baseSpawn = this.maxSpawn;
    }

    /**
     * Called by countArrival for dying units that do not end the wave. Civilians never trigger it,
     * and others spawn an entity at their spot only when Game.randomInt(5) returns 1.
     */
    private void maybeAlert(Entity unit) {
        if (unit == null) {
            return;
        }

        if (unit.animTick == 2) {
            return;
        }

        if (Game.randomInt(5) == 1) {
            Game.entities.spawn((byte)1, (byte)1, (byte)0, unit.x, unit.y, (Sprite)null);
        }
    }

    /**
     * Steps facing through team to team + layer - 1 once per frameDelay. With team 4 and layer 3:
     * 4, 5, 6, then (6+1-4)%3 = 0 wraps to 4. A facing below team is pulled back in, e.g. 2 gives
     * |(-1)%3| + 4 = 5. layer must be nonzero.
     */
    private void advanceAnim(Entity unit) {
        if (unit == null) {
            return;
        }

        if (unit.createdAt < Game.getGameTime()) {
            unit.facing = (byte)(Math.abs((unit.facing + 1 - unit.team) % unit.layer) + unit.team);
            unit.createdAt = Game.getGameTime() + unit.frameDelay;
        }

    }

    /**
     * Selects the attack animation: dir 1 uses the right-facing config values and dir 0 the
     * left-facing ones. Any other dir leaves stance and facing unchanged and only resets team and
     * layer.
     */
    private void setAnimation(Entity unit, byte dir) {
        if (unit == null) {
            return;
        }

        if (dir == 1) {
            unit.stance = this.unitTypes[unit.animTick].checkpointFlag;
            unit.facing = this.unitTypes[unit.animTick].spawnRate;
        } else if (dir == 0) {
            unit.stance = this.unitTypes[unit.animTick].itemCount;
            unit.facing = this.unitTypes[unit.animTick].spawnLimit;
        }

        unit.team = unit.facing;
        unit.layer = this.unitTypes[unit.animTick].musicTrack;
    }

    private void updateUnit(Entity unit) {
        if (unit == null) {
            return;
        }

        short screenX = Game.level.toScreenX(unit.x);

        // Dying units only play out their death animation and wait for release.
        if (unit.lives == 2) {
            this.finishUnit(unit);
            return;
        }

        // Decisions run only once updatedAt has passed; movement and animation below run every
        // frame.
        if (unit.updatedAt < this.now) {

            if (unit.lives == 8) {
                // A fresh unit heads for the nearest rank-3 unit; if there is none it becomes a
                // player chaser (5). updatedAt 0 makes it decide again next frame.
                Entity target;
                // The target's screen x goes into targetX and its y into targetY. targetY 0 means no
                // target.
                if ((target = this.findNearestRunner(unit)) != null) {
                    unit.targetX = Game.level.toScreenX(target.x);
                    unit.targetY = target.y;
                    unit.group = 1;
                } else {
                    unit.lives = 5;
                }

                unit.updatedAt = 0L;
            } else if (unit.group == 2) {
                // After an attack, rank 1 retreats once it has struck at least once, and rank 2
                // needs two strikes plus a coin flip. The pause is 2200 ms plus
                // Game.randomInt(2200).
                if (this.unitTypes[unit.animTick].rankLevel == 1 && unit.slot > 0) {
                    this.faceTowardPlayer(unit);
                    unit.updatedAt = this.now + 2200L + (long) Game.randomInt(2200);
                    unit.slot = 0;
                } else if (this.unitTypes[unit.animTick].rankLevel == 2 && unit.slot > 1 && Game.randomInt(2) == 1) {
                    this.faceTowardPlayer(unit);
                    unit.updatedAt = this.now + 2200L + (long) Game.randomInt(2200);
                    unit.slot = 0;
                } else {
                    // Otherwise it strikes again and walks on, deciding again after 200 ms plus
                    // Game.randomInt(400).
                    this.strikeNearby(unit);
                    unit.group = 1;
                    unit.updatedAt = this.now + 200L + (long) Game.randomInt(400);
                }
            } else {
                if (unit.targetY != 0) {
                    unit.updatedAt = this.now + 200L + (long) Game.randomInt(400);
                }

                if (unit.lives == 5) {
                    this.steerToward(unit, this.playerX, this.playerY);
                    // enemySpeed is the outer reach and enemyRange the inner limit. Outside
                    // enemySpeed the unit just walks toward the player; inside enemyRange it backs
                    // away.
                    if (Math.abs(this.playerX - screenX) < 0 + this.unitTypes[unit.animTick].enemySpeed) {
                        if (Math.abs(this.playerX - screenX) < 0 + this.unitTypes[unit.animTick].enemyRange) {
                            // Backing away: a unit left of the player gets dir 0, which steps x
                            // downward, away from the player, for 600 ms plus
                            // Game.randomInt(2000).
                            if (screenX < this.playerX) {
                                this.setMoveDir(unit, (byte) 0);
                            } else {
                                this.setMoveDir(unit, (byte) 1);
                            }

                            unit.group = 1;
                            unit.updatedAt = this.now + 600L + (long) Game.randomInt(2000);
                        } else {
                            // Inside the band but more than 16 off the player's y: keep walking
                            // with the walk frame count and re-decide after 100 ms.
                            boolean inColumn = this.isInColumn(unit);
                            unit.group = 0;
                            if (!inColumn) {
                                unit.layer = this.unitTypes[unit.animTick].lives;
                                unit.updatedAt = this.now + 100L;
                                unit.group = 1;
                            } else {
                                // frame 1 (right) when the unit is left of the player, used here
                                // as the attack direction for setAnimation.
                                if (screenX - this.playerX < 0) {
                                    unit.frame = 1;
                                } else {
                                    unit.frame = 0;
                                }

                                this.setAnimation(unit, unit.frame);
                                // Units with alpha -2 deal their damage at the end of the attack
                                // instead of spawning an entity.
                                if (unit.alpha != -2) {
                                    Game.entities.spawn(unit.frame, (byte) 1, unit.alpha, unit.x, unit.y, (Sprite) null);
                                }

                                unit.createdAt = Game.getGameTime() + 200L;
                                unit.group = 2;
                                // Attack lasts musicTrack frames of frameDelay ms plus scoreTarget: 4
                                // frames of 200 ms plus 300 gives 1100 ms from now.
                                unit.updatedAt = (long) this.unitTypes[unit.animTick].musicTrack * unit.frameDelay + Game.getGameTime() + (long) this.unitTypes[unit.animTick].scoreTarget;
                                // level 0 marks that this attack has not yet applied its direct
                                // hit to the player.
                                unit.level = 0;
                            }
                        }
                    } else {
                        unit.group = 1;
                    }
                }
            }
        }

        if (unit.group == 1) {
            // Target steering re-runs only when the decision timer has passed; arriving within 30
            // x and 20 y of the target starts an attack and turns the unit into a player chaser.
            if (unit.targetY != 0 && unit.updatedAt < this.now) {
                this.steerToward(unit, unit.targetX, unit.targetY);
                if (Math.abs(screenX - unit.targetX) < 30 && Math.abs(unit.y - unit.targetY) < 20) {
                    unit.targetY = 0;
                    this.setAnimation(unit, unit.flags);
                    unit.createdAt = Game.getGameTime() + 200L;
                    unit.lives = 5;
                    unit.group = 2;
                    unit.updatedAt = (long) this.unitTypes[unit.animTick].musicTrack * unit.frameDelay + Game.getGameTime() + (long) this.unitTypes[unit.animTick].scoreTarget;
                    unit.level = 0;
                    return;
                }
            }

            this.advanceAnim(unit);
            this.lastX = unit.x;
            this.lastY = unit.y;
            // frame holds the move direction: 0 left, 1 right, 2 up, 3 down, 4 up-right, 5
            // down-right, 6 up-left, 7 down-left, with up meaning y decreases. Vertical moves keep
            // the stance saved in priority, so the unit keeps its last horizontal look.
            int step = (int) (Game.frameTime / unit.score);
            switch (unit.frame) {
                case 0:
                    unit.stance = this.unitTypes[unit.animTick].hasIntro;
                    unit.priority = unit.stance;
                    unit.flags = 0;
                    unit.x -= step;
                    break;
                case 1:
                    unit.stance = this.unitTypes[unit.animTick].hasHint;
                    unit.priority = unit.stance;
                    unit.flags = 1;
                    unit.x += step;
                    break;
                case 2:
                    unit.stance = unit.priority;
                    unit.y -= step;
                    break;
                case 3:
                    unit.stance = unit.priority;
                    unit.y += step;
                    break;
                case 4:
                    unit.stance = this.unitTypes[unit.animTick].hasHint;
                    unit.priority = unit.stance;
                    unit.flags = 1;
                    unit.x += step;
                    unit.y -= step;
                    break;
                case 5:
                    unit.stance = this.unitTypes[unit.animTick].hasHint;
                    unit.priority = unit.stance;
                    unit.flags = 1;
                    unit.x += step;
                    unit.y += step;
                    break;
                case 6:
                    unit.stance = this.unitTypes[unit.animTick].hasIntro;
                    unit.priority = unit.stance;
                    unit.flags = 0;
                    unit.x -= step;
                    unit.y -= step;
                    break;
                case 7:
                    unit.stance = this.unitTypes[unit.animTick].hasIntro;
                    unit.priority = unit.stance;
                    unit.flags = 0;
                    unit.x -= step;
                    unit.y += step;
            }

            // on level 0, units past x 664 are held on row 120
            if (Game.level.levelId == 0 && unit.x > 664 && (unit.y <= 114 || unit.y >= 123)) {
                unit.y = 120;
            }

            // A blocked step is undone, and the unit switches to a random vertical direction for
            // 1000 to 1999 ms plus randomness, which lets it slide around obstacles.
            if (!Game.level.isWalkable(unit.x, unit.y)) {
                unit.x = this.lastX;
                unit.y = this.lastY;

                if (Game.randomInt(2) == 1) {
                    unit.frame = 3;
                } else {
                    unit.frame = 2;
                }

                unit.updatedAt = this.now + 1000L + (long) Game.randomInt(1000);
                return;
            }
        } else if (unit.group == 2) {
            // Until facing reaches the attack's last frame (start + musicTrack - 1, e.g. 10 + 4 -
            // 1 = 13), the attack only animates.
            if (unit.flags == 0 && unit.facing + 1 < this.unitTypes[unit.animTick].spawnLimit + this.unitTypes[unit.animTick].musicTrack || unit.flags == 1 && unit.facing + 1 < this.unitTypes[unit.animTick].spawnRate + this.unitTypes[unit.animTick].musicTrack) {
                this.advanceAnim(unit);
                return;
            }

            // The direct hit lands only if the player is within enemySpeed but not within
            // enemyRange and within 16 on y. level stays 0 while the player is out of reach, so
            // this block repeats on later frames until the timer ends the attack.
            if (unit.alpha == -2 && unit.level == 0) {
                if (Math.abs(screenX - this.playerX) < 0 + this.unitTypes[unit.animTick].enemySpeed) {
                    if (0 == (Math.abs(screenX - this.playerX) < 0 + this.unitTypes[unit.animTick].enemyRange ? 1 : 0) && this.isInColumn(unit)) {
                        Game.player.addHealth(-this.unitTypes[unit.animTick].retryCount);
                    }

                    unit.level = 1;
                }

                this.strikeNearby(unit);
                // slot counts strikes; the rank checks in the decision branch read it to decide
                // when to retreat.
                ++unit.slot;
            }

        }
    }

    /**
     * Sets the move direction and walk loop: layer takes the walk frame count from the config
     * field named lives. Directions 2 and 3 keep the current team, so vertical walking reuses the
     * last horizontal frames.
     */
    private void setMoveDir(Entity unit, byte dir) {
        if (unit == null) {
            return;
        }

        unit.frame = dir;
        unit.layer = this.unitTypes[unit.animTick].lives;
        switch (dir) {
            case 0:
            case 6:
            case 7:
                unit.team = this.unitTypes[unit.animTick].hasTutorial;
                break;
            case 1:
            case 4:
            case 5:
                unit.team = this.unitTypes[unit.animTick].hasBoss;
                return;
            default:
                break;
        }
    }

    /**
     * Types 0 to 6 except 2 load a strip into their own Sprite; the pairs 0 and 4, 1 and 5, and 3
     * and 6 read the same file into separate objects. Type 2 and other ids load nothing. The
     * result is true for every input.
     */
    private boolean loadSprites(byte typeId) {
        switch (typeId) {
            case 0: {
                if (this.sprites[0] == null) {
                    this.sprites[0] = new Sprite();
                }

                this.sprites[0].loadImageSized("/chars/snake.png", 10, 1);
                break;
            }
            case 1: {
                if (this.sprites[1] == null) {
                    this.sprites[1] = new Sprite();
                }

                this.sprites[1].loadImageSized("/chars/apophis.png", 12, 1);
                break;
            }
            case 3: {
                if (this.sprites[3] == null) {
                    this.sprites[3] = new Sprite();
                }

                this.sprites[3].loadImageSized("/chars/taran.png", 6, 1);
                break;
            }
            case 4: {
                if (this.sprites[4] == null) {
                    this.sprites[4] = new Sprite();
                }

                this.sprites[4].loadImageSized("/chars/snake.png", 10, 1);
                break;
            }
            case 5: {
                if (this.sprites[5] == null) {
                    this.sprites[5] = new Sprite();
                }

                this.sprites[5].loadImageSized("/chars/apophis.png", 12, 1);
                break;
            }
            case 6: {
                if (this.sprites[6] == null) {
                    this.sprites[6] = new Sprite();
                }

                this.sprites[6].loadImageSized("/chars/taran.png", 6, 1);
            }
        }

        return true;
    }

    /**
     * Values up to 2 are unchanged. For 6 at difficulty 3: 6 + 6 + 2 = 14. At index 4, values
     * above 42 wrap negative in the byte cast.
     */
    private byte scaleByLevel(byte value) {
        if (value <= 2) {
            return value;
        } else {
            switch (Game.difficulty) {
                case 0: {
                    return value;
                }
                case 1: {
                    return (byte) (value + value / 2);
                }
                case 2: {
                    return (byte) (value + value);
                }
                case 3: {
                    return (byte) (value + value + value / 3);
                }
                case 4: {
                    return (byte) (value * 3);
                }
                default: {
                    return value;
                }
            }
        }
    }

    /**
     * finishUnit calls this on every frame after the death animation ends, and kind going from 0
     * to 1 ensures each unit is counted once.
     */
    private void countArrival(Entity unit) {
        if (unit == null) {
            return;
        }

        if (unit.kind == 0) {
            unit.kind = 1;
            ++this.arrived;
            // Equality, not at-least, so the wave-end action fires only on the exact count. Action
            // 0 spawns an entity where the last unit fell, 2 suspends spawning for 3000 ms, and
            // others do nothing.
            if (this.arrived == this.baseSpawn) {
                switch (Game.script.waveEndAction) {
                    case 0: {
                        Game.entities.spawn((byte) 1, (byte) 1, (byte) 1, unit.x, unit.y, (Sprite) null);
                        break;
                    }
                    case 2: {
                        this.startDelay(3000);
                        break;
                    }
                    default:
                        break;
                }

            } else {
                this.maybeAlert(unit);
            }
        }
    }

    /**
     * True when the unit's world y is within 16 of the player's, inclusive. With playerY 100, y
     * from 84 to 116 passes. A null unit counts as in line.
     */
    private boolean isInColumn(Entity unit) {
        if (unit == null) {
            return true;
        }

        boolean inColumn = true;
        if (unit.y < this.playerY - 16) {
            inColumn = false;
        } else if (unit.y > this.playerY + 16) {
            inColumn = false;
        }

        return inColumn;
    }

    private void addPoints(Entity unit) {
        if (unit == null) {
            return;
        }

        Game.player.score += this.unitTypes[unit.animTick].pointReward;
    }

    /**
     * A unit left of the player gets dir 0 and walks left; otherwise it gets dir 1 and walks
     * right. Either way it walks horizontally away from the player.
     */
    private void faceTowardPlayer(Entity unit) {
        if (unit == null) {
            return;
        }

        if (Game.level.toScreenX(unit.x) < this.playerX) {
            this.setMoveDir(unit, (byte) 0);
        } else {
            this.setMoveDir(unit, (byte) 1);
        }

        unit.group = 1;
    }

    /**
     * Within 9 on y the unit moves purely horizontally toward the target; otherwise diagonally.
     * Example: unit at screen x 50, y 130 and target at 100, 100 gives dx -50 and dy 30, so dir 4
     * (up-right).
     */
    private void steerToward(Entity unit, short targetX, short targetY) {
        if (unit == null) {
            return;
        }

        short dx = (short) (Game.level.toScreenX(unit.x) - targetX);
        short dy;
        if ((dy = (short) (unit.y - targetY)) < 10 && dy > -10) {
            if (dx < 0) {
                this.setMoveDir(unit, (byte) 1);
            } else {
                this.setMoveDir(unit, (byte) 0);
            }
        } else if (dx < 0) {
            if (dy > 0) {
                this.setMoveDir(unit, (byte) 4);
            } else {
                this.setMoveDir(unit, (byte) 5);
            }
        } else if (dy > 0) {
            this.setMoveDir(unit, (byte) 6);
        } else {
            this.setMoveDir(unit, (byte) 7);
        }

    }

    /**
     * Damages every living rank-3 unit with health above 0 within 30 in screen x and 20 in y by
     * the attacker's retryCount; the health test skips units already dying. Returns whether any
     * unit was hit.
     */
    private boolean strikeNearby(Entity unit) {
        if (unit == null) {
            return false;
        }

        short screenX = Game.level.toScreenX(unit.x);
        boolean struck = false;

        for (short index = 0; index < 8; ++index) {
            if (this.units[index] != null && this.units[index].lives != 0 && this.unitTypes[this.units[index].animTick].rankLevel == 3 && this.units[index].health > 0 && Math.abs(Game.level.toScreenX(this.units[index].x) - screenX) < 30 && Math.abs(unit.y - this.units[index].y) < 20) {
                this.damageUnit(index, this.unitTypes[unit.animTick].retryCount);
                struck = true;
            }
        }

        return struck;
    }

    private void finishUnit(Entity unit) {
        if (unit == null) {
            return;
        }

        // The death animation runs to its last frame, team + layer - 1, before the arrival is
        // counted.
        if (unit.facing + 1 < unit.layer + unit.team) {
            this.advanceAnim(unit);
        } else {
            this.countArrival(unit);
        }

        // updatedAt was set 5000 ms after death by damageUnit, so the body stays for that long
        // before the slot is freed.
        if (unit.updatedAt < this.now) {
            unit.lives = 0;
            --this.active;
        }

    }

    /**
     * Finds the living, non-dying, non-rank-3 unit closest in screen x, within range on y, and
     * returns its offset from the given point. x stays 10000 when none is found, and ties keep the
     * lower slot.
     */
    final Point nearestOffset(short worldX, short worldY, short range) {
        Point point;
        (point = new Point()).x = 10000;
        short screenX = Game.level.toScreenX(worldX);

        for (int index = 0; index < 8; ++index) {
            short ax;
            if (this.units[index] != null && this.units[index].lives != 0 && this.units[index].lives != 2 && this.unitTypes[this.units[index].animTick].rankLevel != 3 && Math.abs((ax = Game.level.toScreenX(this.units[index].x)) - screenX) < Math.abs(point.x) && Math.abs(this.units[index].y - worldY) < (short) range) {
                point.x = (short) (ax - screenX);
                point.y = (short) (this.units[index].y - worldY);
            }
        }

        return point;
    }

    /**
     * Sets the idle loop used when a wandering unit stops: two frames at 600 ms, starting at 8
     * facing right or 10 facing left. Other frame values keep team.
     */
    private void setChase(Entity unit, byte dir) {
        if (unit == null) {
            return;
        }

        unit.frame = dir;
        unit.layer = 2;
        unit.frameDelay = 600;
        if (unit.frame == 1) {
            unit.team = 8;
        } else if (unit.frame == 0) {
            unit.team = 10;
        }

    }

    /**
     * Nearest by screen x only among living, non-dying rank-3 units; y is ignored and ties keep
     * the lower slot.
     */
    private Entity findNearestRunner(Entity unit) {
        if (unit == null) {
            return null;
        }

        int bestDist = 10000;
        short screenX = Game.level.toScreenX(unit.x);
        Entity nearest = null;

        for (int index = 0; index < 8; ++index) {
            short ax;
            if (this.units[index] != null && this.units[index].lives != 0 && this.units[index].lives != 2 && this.unitTypes[this.units[index].animTick].rankLevel == 3 && Math.abs((ax = Game.level.toScreenX(this.units[index].x)) - screenX) < bestDist) {
                nearest = this.units[index];
                bestDist = Math.abs(ax - screenX);
            }
        }

        return nearest;
    }

    private void updateGuard(Entity unit) {
        if (unit == null) {
            return;
        }

        short screenX = Game.level.toScreenX(unit.x);
        if (unit.lives == 2) {
            this.finishUnit(unit);
            return;
        }

        // Guards re-decide every 1000 ms plus Game.randomInt(800).
        if (unit.updatedAt < this.now) {
            unit.updatedAt = this.now + 1000L + (long) Game.randomInt(800);
            if (unit.lives == 8) {
                unit.lives = 6;
                unit.group = 1;
            }

            // Between 80 and 170 of the player's screen x, the guard walks toward the player;
            // beyond 170 it is removed.
            if (Math.abs(this.playerX - screenX) > 80) {
                // too far from the player: drop the unit
                if (Math.abs(this.playerX - screenX) > 170) {
                    // facing 127 and updatedAt 0 make finishUnit count the unit through
                    // countArrival (unless layer + team exceeds 128) and free the slot in the same
                    // call, decrementing active.
                    unit.lives = 0;
                    unit.facing = 127;
                    unit.updatedAt = 0L;
                    this.finishUnit(unit);
                    return;
                }

                if (this.playerX > screenX) {
                    this.setMoveDir(unit, (byte) 1);
                } else {
                    this.setMoveDir(unit, (byte) 0);
                }
            } else if (unit.group == 0) {
                switch (Game.randomInt(2)) {
                    case 0:
                        break;
                    case 1:
                        // Restores the 200 ms walk speed that setChase slowed to 600; createdAt 0
                        // makes the next advanceAnim step at once.
                        unit.frameDelay = 200;
                        unit.createdAt = 0L;
                        unit.group = 1;
                        if (Game.randomInt(2) == 0) {
                            this.setMoveDir(unit, (byte) 0);
                        } else {
                            this.setMoveDir(unit, (byte) 1);
                        }
                    default:
                }
            } else if (Game.randomInt(2) == 0) {
                // A walking guard stops half the time and switches to the idle loop in its current
                // direction.
                unit.group = 0;
                unit.createdAt = 0L;
                this.setChase(unit, unit.frame);
            }
        }

        this.advanceAnim(unit);
        // Idle guards only animate; movement below applies to walking guards in the four straight
        // directions.
        if (unit.group == 0) {
            return;
        }

        this.lastX = unit.x;
        this.lastY = unit.y;
        int step = (int) (Game.frameTime / unit.score);

        if (unit.frame == 1) {
            unit.stance = this.unitTypes[unit.animTick].hasHint;
            unit.priority = unit.stance;
            unit.flags = 1;
            unit.x += step;
        } else if (unit.frame == 0) {
            unit.stance = this.unitTypes[unit.animTick].hasIntro;
            unit.x -= step;
            unit.priority = unit.stance;
            unit.flags = 0;
        } else if (unit.frame == 2) {
            unit.stance = unit.priority;
            unit.y -= step;
        } else if (unit.frame == 3) {
            unit.stance = unit.priority;
            unit.y += step;
        }

        // A blocked step is undone and the guard turns to a random horizontal direction.
        if (!Game.level.isWalkable(unit.x, unit.y)) {
            unit.x = this.lastX;
            unit.y = this.lastY;
            if (Game.randomInt(2) == 0) {
                this.setMoveDir(unit, (byte) 0);
            } else {
                this.setMoveDir(unit, (byte) 1);
            }

        }
    }

    /**
     * For 4, difficulty 0 to 4 gives 4, 5, 5, 6 and 7. The value 1 is never scaled.
     */
    private int scaleUp(int value) {
        if (value == 1) {
            return 1;
        } else {
            switch (Game.difficulty) {
                case 0: {
                    return value;
                }
                case 1: {
                    return value + 1;
                }
                case 2: {
                    return value + 1;
                }
                case 3: {
                    return value + 2;
                }
                case 4: {
                    return value + 3;
                }
                default: {
                    return value;
                }
            }
        }
    }

    /**
     * For 2100, difficulty 0 to 4 gives 2100, 1400, 1050, 700 and 525 ms.
     */
    private int scaleDown(int value) {
        if (value == 1) {
            return 1;
        } else {
            switch (Game.difficulty) {
                case 0: {
                    return value;
                }
                case 1: {
                    return value - value / 3;
                }
                case 2: {
                    return value / 2;
                }
                case 3: {
                    return value / 3;
                }
                case 4: {
                    return value / 4;
                }
                default: {
                    return value;
                }
            }
        }
    }
}
