/*
 * Runs one enemy on the tile map as a tick-driven state machine and draws it. Each draw() call
 * recomputes the tile position, runs update() once (off screen only while the hero is within 5
 * tiles), then paints the sprite, any shot flash, a thrown projectile and a health bar. update()
 * and scanAhead read the hero's row and column, the current stage layer and the tile map from
 * GameScreen's static fields. hurt() is called from outside to take health and can push the enemy
 * into dying or turning. Positions are in pixels, and tiles are 16 pixels square.
 */
import javax.microedition.lcdui.Image;

public class Enemy{
    /**
     * Spawn position and stage copied by the constructor, kept apart from x, y and stage, which
     * change as the enemy moves.
     */
    public int startX = 0;
    public int startY = 0;
    public byte startStage = 0;

    public byte difficulty = 0;
    /**
     * Divisor for the health bar width, set once to the starting health.
     */
    public byte maxHealth = 0;
    public int y = 0;
    /**
     * Pixel y divided by 16; set in the constructor and at the start of each draw(), so update()
     * sees the tile from before its own movement.
     */
    public int tileY = 0;
    public byte type = 0;
    /**
     * Current behaviour: 1 look, 2 stand and attack, 3 walk, 4 die, 5 turn, 6 and 7 move down or
     * up a stage, 8 step back, 9 throw.
     */
    private byte state = 0;
    /**
     * Ticks since the state was entered; update() adds one before acting, and each transition
     * resets it to 0.
     */
    public int stateTimer = 0;
    /**
     * Base image index for each value of frame; the chosen sprites are this base plus a per-state
     * offset.
     */
    private byte[] frameTable;
    /**
     * Bounds for scanAhead: columns 1 to 5 ahead and 4 rows.
     */
    private byte maxSteps = 6;
    private byte steps = 4;
    private Image[] frames;
    public byte health = 3;
    public byte stage = 1;
    /**
     * Added to an image index to pick the right-facing copy: 15 for type 2, 8 otherwise.
     */
    private int frameOffset;
    /**
     * stateLength is the attack period in state 2; stateDelay is the pause before a stage move in
     * states 6 and 7.
     */
    private byte stateLength = 30;
    private byte stateDelay = 10;
    /**
     * Ticks left in a step back; 8 ticks at 2 pixels move the enemy 16 pixels, one tile.
     */
    byte moveCount = 0;
    /**
     * Set to 3 by hurt(); while above 0 the sprite shows only on even ticks, and it counts down
     * one per shown tick.
     */
    private byte blinkTimer = 0;
    public boolean canChangeStage = true;
    /**
     * Length of the patrol in pos steps, each 2 pixels; pos is kept between 0 and range while
     * walking.
     */
    public int range = 0;
    public boolean shotFlying = false;
    public byte shotTicks = 0;
    public int shotDir = 0;
    /**
     * One flag per pellet, all set true again by each type 1 attack.
     */
    public boolean[] pelletsAlive={true,true,true,true,true};
    /**
     * phase counts draw() calls since the throw started; jumpX and jumpY give the projectile's
     * offset from the enemy.
     */
    public int phase = 0;
    public int targetX = 0;
    public int jumpY = 0;
    public int jumpX = 0;
    public boolean throwing = false;
    public boolean bursting = false;
    /**
     * Steps walked from the patrol start, moving by dir in state 3 and against it in state 8.
     */
    private int pos = 0;
    /**
     * Cleared at the end of dying; draw() then does nothing, so the enemy neither updates nor
     * paints.
     */
    public boolean active = true;

    /**
     * Vertical offsets per frame for the limb sprite, the shot flash and the health bar.
     */
    private final byte[] yOffsets = {-8, -6, -6};
    private byte[] walkFrames = {4, 5, 4, 6};
    private byte[] throwFrames = {1, 2, 2, 7, 8, 8};

    /**
     * Facing and sign of horizontal motion, -1 or 1; -1 draws the plain images and 1 the ones
     * offset by frameOffset.
     */
    private byte dir = -1;
    private byte frame = 0;
    public int tileX = 0;
    public int x = 0;
    
    /**
     * cx and cy are pixels, and the tiles come from dividing them by 16. A difficulty outside 0 to
     * 3 keeps the field defaults of 30 and 10; difficulty 2 gives 15 and 5.
     */
    public Enemy(int cx, int cy, byte diff, Image[] img, int range, byte health, byte stage, boolean canChangeStage, byte type){
        this.x = cx;
        this.y = cy;
        this.tileX = this.x / 16;
        this.tileY = this.y / 16;
        this.frameTable = new byte[]{0, 8, 16};
        this.frames = img;
        state = 1;
        
        this.range = range;
        this.health = health;
        this.stage = stage;
        this.startX = cx;
        this.startY = cy;
        startStage = stage;
        this.canChangeStage = canChangeStage;
        maxHealth = health;
        this.type = type;
        
        if (diff == 0 || diff == 1) {
            stateLength = 30;
            stateDelay = 10;
        }
        else if (diff == 2) {
            stateLength = 15;
            stateDelay = 5;
        }
        else if (diff == 3) {
            stateLength = 5;
            stateDelay = 1;
        }
        this.difficulty = diff;
        if (this.type == 2) {
            this.frameOffset = 15;
        }
        else {
            this.frameOffset = 8;
        }
    }

    /**
     * Advances the enemy one tick.
     */
    public void update(){
        stateTimer++;
        switch (state){
        case 1:
            // Seeing the hero resets the timer first, so the 15-tick test below cannot also fire
            // on that tick; without a sighting the enemy turns after 15 ticks.
            if (scanAhead(dir)){
                stateTimer = 0;
                state = 2;
            }
            if (stateTimer >= 15){
                stateTimer = 0;
                state = 5;
            }
            break;
        case 2: //Стоене
            if (scanAhead(dir)){
                // The timer wraps at stateLength, so one attack fires per cycle: every 30 ticks on
                // difficulty 0 or 1, 15 on 2, and 5 on 3. While a shot is flying, no attack fires.
                if (stateTimer % stateLength == 0 && !shotFlying) {
                    startAttack();
                }
            }
            else if (state == 2) {
                    // The state == 2 test keeps a move to 6 or 7, set inside scanAhead, from being
                    // overwritten with 1.
                    state = 1;
            }
            if (stateTimer >= stateLength) {
                stateTimer = 0;
            }
            // With the hero on the same row and no step under way, the enemy backs off one tile:
            // it does so if the hero shares its column while it faces -1 with range above 16, or
            // if the hero is one column ahead while it faces 1.
            if (tileY == GameScreen.heroRow && moveCount == 0) {
                if (tileX == GameScreen.heroCol && dir == -1 && range > 16) {
                    state = 8;
                    moveCount = 8;
                }
                if (tileX == GameScreen.heroCol - 1 && dir == 1) {
                    state = 8;
                    moveCount = 8;
                }
            }
            return;
        case 3: //Ходене
            // Each tick moves 2 pixels and one pos step. The walk ends at pos 0 or range, or once
            // stateTimer reaches range, whichever comes first. Ending at a pos limit keeps
            // stateTimer, so state 1 may turn at once if it is 15 or more.
            if (stateTimer < range){
                x += (dir << 1);
                pos += dir;
                if (pos <= 0 || pos >= range) {
                    state = 1;
                }
            }
            else{
                stateTimer = 0;
                state = 1;
            }
            if (scanAhead(dir)) {
                stateTimer = 0;
                state = 2;
            }
            break;
        case 4: //Умиране
            // The sound plays on the first dying tick only.
            if (stateTimer == 1){
                   SoundManager.instance.playTrack(7);  
            }
            if (stateTimer >= 5){
                // Clearing active stops draw() from calling update(), so this drop runs once.
                active = false;
                int otherTile = 0;
                if (dir == 1) {
                    otherTile = 1;
                }
                // tileMap holds 3 bytes per cell, one per stage, at (row * MAP_COLS + column) * 3
                // + stage. Example with MAP_COLS 10: row 2, column 5, stage 1 gives 60 + 15 + 1 =
                // 76. Facing 1 uses the next column. An empty cell gets tile 88; otherwise a coin
                // is added.
                if (GameScreen.tileMap[tileY*GameScreen.MAP_COLS*3+(tileX+otherTile*dir)*3 + GameScreen.stage] == 0){
                    GameScreen.tileMap[tileY*GameScreen.MAP_COLS*3+(tileX+otherTile*dir)*3 + GameScreen.stage] = 88;
                }
                else{
                    GameScreen.coins++;
                    SoundManager.instance.playTrack(5);
                }
            }
            break;
        case 5: //Обръщане
            if (dir == 1){
                dir = -1;
            }else{
                dir = 1;
            }
            stateTimer = 0;
            state = 3;
            // Turning also moves x 4 pixels in the new direction, with pos unchanged.
            x += (dir << 2);
            break;
        case 6:
            // Waits stateDelay ticks, then moves 4 pixels per tick for 8 ticks, 32 pixels or two
            // tiles down. On difficulty 0 it moves on ticks 11 to 18 and ends on 19. stage then
            // records the new level for scanAhead.
            if (stateTimer > stateDelay && stateTimer < stateDelay + 9){
                shotFlying = false;
                y += 4;
            }
            else if (stateTimer == stateDelay + 8){
                y++;
            }
            else if (stateTimer == stateDelay + 9){
                state = 1;
                stateTimer = 0;
                stage = 2;
            }
            break;
        case 7:
            // Same as state 6 but upward, ending with stage 1.
            if (stateTimer > stateDelay && stateTimer < stateDelay + 9){
                shotFlying = false;
                y -= 4;
            }
            else if (stateTimer == stateDelay + 8){
                y--;
            }
            else if (stateTimer == stateDelay + 9){
                state = 1;
                stateTimer = 0;
                stage = 1;
            }
            break;
        case 8:
            boolean canMove = true;
            moveCount--;
            // The step goes against dir, 2 pixels a tick, only while pos lies within 0 to range;
            // outside it the step ends at once with no attack.
            if (pos >= 0 && pos <= range) {
                x -= (dir << 1);
                pos -= dir;
            }
            else {
                moveCount = 0;
                canMove = false;
            }
            if (moveCount == 0) {
                state = 2;
                // At the end of a full step every type but 2 attacks, unless a shot is already
                // flying.
                if (!shotFlying && canMove && type != 2) {
                    startAttack();
                }
            }
            break;
        case 9:
            // Tick 2 launches the projectile: targetX is the hero's horizontal distance in pixels
            // (32 when the hero is two columns right), and jumpY starts 8 above. The enemy returns
            // to state 1 at tick 5, while draw() keeps moving the projectile because throwing stays
            // true.
            if (stateTimer == 2) {
                phase = 1;
                targetX = (GameScreen.heroCol - tileX) * 16;
                jumpY = -8;
            }
            if (stateTimer == 5) {
                state = 1;
            }
            break;
        }
    }

    private void startAttack() {
        // Type 2 throws only when no projectile is in flight. Other types play the attack sound
        // and fire a shot (shotTicks 1, drawn while shotFlying); type 1 also re-enables
        // every one of its pellets.
        if (type == 2) {
            if (!throwing) {
                throwing = true;
                bursting = false;
                stateTimer = 0;
                state = 9;
            }
        }
        else {
            SoundManager.instance.playTrack(6);
            shotFlying = true;
            shotTicks = 1;
            shotDir = dir;
            if (type != 1) {
                return;
            }
            for (int i = 0; i < pelletsAlive.length; i++) {
                pelletsAlive[i] = true;
            }
        }
    }

    /**
     * Ignored while moving between stages.
     */
    public void hurt() {
        if (state == 6 || state == 7) {
            return;
        }
        // Each hit takes one health and starts a 3-tick blink; at 0 the enemy counts as killed,
        // scores 50 and starts dying.
        health--;
        this.blinkTimer = 3;
        if (health == 0) {
            GameScreen.enemiesKilled++;
            this.state = 4;
            this.stateTimer = 0;
            GameScreen.totalScore += 50;
            return;
        }
        // A hit during a walk makes the enemy turn around.
        if (this.state == 3) {
            this.state = 5;
        }
    }

    /**
     * Anchor 36 in every drawImage call is Graphics.BOTTOM | Graphics.LEFT, so each x, y pair is
     * the image's bottom-left corner.
     */
    public final void draw(int scrollX,int scrollY){
        if (active) {
            this.tileX = this.x / 16;
            this.tileY = this.y / 16;
            byte bodyFrame = 0;
            byte limbFrame = 0;
            // stance lowers the limb sprite by type: 0, 2 for type 1, 4 for type 2; type 2 also
            // shifts its body 2 pixels toward its facing.
            int stance = 0;
            int bodyXOffset = 0;
            if (this.type == 1) {
                stance = 2;
            }
            if (this.type == 2) {
                stance = 4;
                if (this.dir == -1) {
                    bodyXOffset = -2;
                } else {
                    bodyXOffset = 2;
                }
            }
            // The visible window is screen x -32..207 and y 1..236. Off screen, nothing is drawn.
            // throwing keeps the full path so a thrown projectile finishes.
            if (((scrollX + this.x) < -32 || (scrollX + this.x) >= 208 || (scrollY + this.y) >= 237 || (scrollY + this.y) <= 0) && !this.throwing) {
                // off screen: only keep updating while the hero is near
                if (Math.abs(GameScreen.heroRow - this.tileY) < 5 && Math.abs(GameScreen.heroCol - this.tileX) < 5) {
                    update();
                }
            } else {
                update();
                switch (this.state) {
                    case 1:
                        bodyFrame = (byte) (this.frameTable[this.frame] + 4);
                        limbFrame = (byte) (this.frameTable[this.frame] + 1);
                        break;
                    case 2:
                        if (this.type != 2) {
                            bodyFrame = (byte) (this.frameTable[this.frame] + 4);
                            limbFrame = (byte) (this.frameTable[this.frame] + 2);
                            break;
                        } else {
                            bodyFrame = (byte) (this.frameTable[this.frame] + 4);
                            limbFrame = (byte) (this.frameTable[this.frame] + 1);
                            break;
                        }
                    case 3:
                    case 8:
                        // walkFrames cycles 4, 5, 4, 6 over four ticks to animate steps.
                        bodyFrame = (byte) (this.frameTable[this.frame] + this.walkFrames[this.stateTimer % 4]);
                        limbFrame = (byte) (this.frameTable[this.frame] + 1);
                        break;
                    case 5:
                        limbFrame = (byte) (this.frameTable[this.frame] + 7);
                        break;
                    case 6:
                    case 7:
                        if (this.stateTimer > this.stateDelay) {
                            bodyFrame = (byte) (this.frameTable[this.frame] + this.walkFrames[this.stateTimer % 4]);
                            limbFrame = (byte) (this.frameTable[this.frame] + 1);
                            break;
                        } else {
                            bodyFrame = (byte) (this.frameTable[this.frame] + 4);
                            limbFrame = (byte) (this.frameTable[this.frame] + 1);
                            break;
                        }
                    case 9:
                        // Throw frames index the images directly, not through frameTable.
                        limbFrame = (byte) (this.throwFrames[this.stateTimer % 5] + 1);
                        break;
                }
                if (this.state != 4 && this.state != 5 && this.state != 9) {
                    // Example: blinkTimer 3 hides the sprite on odd ticks and counts down 3, 2, 1
                    // on shown ticks, so the blink lasts about six ticks.
                    if (this.stateTimer % 2 == 0 || this.blinkTimer == 0) {
                        if (this.blinkTimer > 0) {
                            this.blinkTimer = (byte) (this.blinkTimer - 1);
                        }
                        if (this.dir == -1) {
                            GameScreen.screenGraphics.drawImage(this.frames[bodyFrame], (scrollX + this.x) + bodyXOffset, (scrollY + this.y) + 1, 36);
                            GameScreen.screenGraphics.drawImage(this.frames[limbFrame], (scrollX + this.x) - 1, (scrollY + this.y) + stance + this.yOffsets[this.frame] + 1, 36);
                            // The flash is drawn only for shotTicks 1 and 2, 4 pixels left of the
                            // enemy facing -1 or 27 right facing 1.
                            if (this.shotTicks > 0 && this.shotTicks < 3 && this.shotFlying) {
                                GameScreen.screenGraphics.drawImage(GameScreen.objectImages[10], (scrollX + this.x) - 4, (scrollY + this.y) + this.yOffsets[this.frame] - 10 + 1, 36);
                            }
                        } else if (this.dir == 1) {
                            GameScreen.screenGraphics.drawImage(this.frames[bodyFrame + this.frameOffset], (scrollX + this.x) + bodyXOffset, (scrollY + this.y) + 1, 36);
                            GameScreen.screenGraphics.drawImage(this.frames[limbFrame + this.frameOffset], (scrollX + this.x) + 1, (scrollY + this.y) + stance + this.yOffsets[this.frame] + 1, 36);
                            if (this.shotTicks > 0 && this.shotTicks < 3 && this.shotFlying) {
                                GameScreen.screenGraphics.drawImage(GameScreen.objectImages[10], (scrollX + this.x) + 27, (scrollY + this.y) + this.yOffsets[this.frame] - 10 + 1, 36);
                            }
                        }
                    }
                } else if (this.state == 5) {
                    if (this.stateTimer % 2 == 0 || this.blinkTimer == 0) {
                        if (this.blinkTimer > 0) {
                            this.blinkTimer = (byte) (this.blinkTimer - 1);
                        }
                        if (this.dir == -1) {
                            GameScreen.screenGraphics.drawImage(this.frames[limbFrame], (scrollX + this.x), (scrollY + this.y) + stance + 1, 36);
                        } else if (this.dir == 1) {
                            GameScreen.screenGraphics.drawImage(this.frames[limbFrame + this.frameOffset], (scrollX + this.x), (scrollY + this.y) + stance + 1, 36);
                        }
                    }
                } else if (this.state == 4) {
                    if (this.stateTimer % 2 == 0) {
                        int yShift = -2;
                        // The death sprite flashes on even ticks; type 0 sits 2 pixels lower than
                        // the others.
                        if (this.type == 0) {
                            yShift = 0;
                        }
                        if (this.dir == -1) {
                            GameScreen.screenGraphics.drawImage(this.frames[this.frameTable[this.frame]], (scrollX + this.x) + 12, (scrollY + this.y) + 6 + yShift, 36);
                        } else if (this.dir == 1) {
                            GameScreen.screenGraphics.drawImage(this.frames[this.frameTable[this.frame] + this.frameOffset], (scrollX + this.x) - 20, (scrollY + this.y) + 6 + yShift, 36);
                        }
                    }
                } else if (this.state == 9) {
                    if (this.dir == -1) {
                        GameScreen.screenGraphics.drawImage(this.frames[limbFrame], (scrollX + this.x) - 4, (scrollY + this.y) + stance, 36);
                    } else {
                        GameScreen.screenGraphics.drawImage(this.frames[limbFrame + this.frameOffset], (scrollX + this.x) + 4, (scrollY + this.y) + stance, 36);
                    }
                }
                // thrown projectile: flies in an arc towards the hero, then bursts
                if (this.phase > 0 && this.throwing) {
                    if (!this.bursting) {
                        int k;
                        // k moves the projectile at most 4 pixels per phase toward targetX, then
                        // holds. Example targetX 32: k is 4, 8, ... 32 over phases 1 to 8, then
                        // stays 32.
                        if (this.targetX > 0) {
                            if (this.targetX > this.phase * 4) {
                                k = this.phase * 4;
                            } else {
                                k = this.targetX;
                            }
                        } else if (this.targetX < this.phase * -4) {
                            k = this.phase * -4;
                        } else {
                            k = this.targetX;
                        }
                        this.jumpX = k;
                        // It rises until half of targetX is covered, by 2 near the top and 4
                        // earlier, then falls, by 2 near the top and 4 later, tracing an arc.
                        if (Math.abs(this.targetX / 2) >= this.phase * 4) {
                            if ((Math.abs(this.targetX / 2) - 1) - (this.phase * 4) < 8) {
                                this.jumpY -= 2;
                            } else {
                                this.jumpY -= 4;
                            }
                        } else if ((Math.abs(this.targetX / 2) - 1) - (this.phase * 4) > -8) {
                            this.jumpY += 2;
                        } else {
                            this.jumpY += 4;
                        }
                        // Phase 1 is not drawn, as the projectile starts at the enemy.
                        if (this.phase != 1) {
                            GameScreen.screenGraphics.drawImage(this.frames[10], (scrollX + this.x) + k, (scrollY + this.y) + this.jumpY, 36);
                        }
                        // The projectile bursts once phase * 5 passes half the distance less one
                        // and its bottom is lower than 8 pixels below the top of the hero's row.
                        // stateTimer -1 becomes 0 at the next update, so the burst shows images
                        // 11, 12, 13 on ticks 0 to 2.
                        if ((Math.abs(this.targetX / 2) - 1) < this.phase * 5 && this.jumpY + this.y > (GameScreen.heroRow * 16) + 8) {
                            this.bursting = true;
                            this.stateTimer = -1;
                        }
                    } else {
                        GameScreen.screenGraphics.drawImage(this.frames[11 + this.stateTimer % 3], (scrollX + this.x) + this.targetX, (scrollY + this.y) + this.jumpY, 36);
                        if (this.stateTimer == 2) {
                            this.throwing = false;
                            this.bursting = false;
                            // phase -1 plus the increment below leaves 0, ready for the next
                            // throw.
                            this.phase = -1;
                        }
                    }
                    this.phase++;
                }
                if (this.health > 0) {
                    int barX = 0;
                    // Example: health 2 of 3 gives 18 / 3 = 6, so the first color covers pixels 5
                    // to 11 and the second 11 to 14.
                    int barWidth = (this.health * 9) / this.maxHealth;
                    // The bar sits 7 pixels right for left-facing enemies of other types and 4
                    // left for left-facing type 2.
                    if (this.dir == -1 && this.type != 2) {
                        barX = 7;
                    }
                    if (this.dir == -1 && this.type == 2) {
                        barX = -4;
                    }
                    GameScreen.screenGraphics.setColor(0);
                    // Two black lines frame the bar from 5 to 14 pixels across, 31 and 29 pixels
                    // above the sprite base plus the frame offset.
                    GameScreen.screenGraphics.drawLine(((scrollX + this.x) + 5) + barX, (((scrollY + this.y) + this.yOffsets[this.frame]) - 29) + 0, (((scrollX + this.x) + 14) + barX) + 0, (((scrollY + this.y) + this.yOffsets[this.frame]) - 29) + 0);
                    GameScreen.screenGraphics.drawLine(((scrollX + this.x) + 5) + barX, (((scrollY + this.y) + this.yOffsets[this.frame]) - 31) + 0, (((scrollX + this.x) + 14) + barX) + 0, (((scrollY + this.y) + this.yOffsets[this.frame]) - 31) + 0);
                    GameScreen.screenGraphics.setColor(3776468);
                    if (this.maxHealth == this.health) {
                        GameScreen.screenGraphics.drawLine(((scrollX + this.x) + 5) + barX, (((scrollY + this.y) + this.yOffsets[this.frame]) - 30) + 0, (((scrollX + this.x) + 14) + barX) + 0, (((scrollY + this.y) + this.yOffsets[this.frame]) - 30) + 0);
                        // A full bar needs no second color, so draw() ends here.
                        return;
                    }
                    GameScreen.screenGraphics.drawLine(((scrollX + this.x) + 5) + barX, (((scrollY + this.y) + this.yOffsets[this.frame]) - 30) + 0, ((((scrollX + this.x) + 5) + barWidth) + barX) + 0, (((scrollY + this.y) + this.yOffsets[this.frame]) - 30) + 0);
                    GameScreen.screenGraphics.setColor(5505281);
                    GameScreen.screenGraphics.drawLine((((scrollX + this.x) + 5) + barWidth) + barX, (((scrollY + this.y) + this.yOffsets[this.frame]) - 30) + 0, (((scrollX + this.x) + 14) + barX) + 0, (((scrollY + this.y) + this.yOffsets[this.frame]) - 30) + 0);
                }
            }
        }
    }

    // looks for the hero ahead; tiles 125 and 94 move the scan one row further
    private final boolean scanAhead(byte direction) {
        boolean result = false;
        byte k = 1;
        // Rows tileY - j go up to 3 above, and columns tileX + i * direction run 1 to 5 ahead. The
        // inner guard repeats j < steps because j can grow inside the loop. The scan does not stop
        // on a match, and it reads the map layer of GameScreen.stage.
        for (byte j = 0; j < this.steps; ++j) {
            for (byte i = k; i < this.maxSteps && j < this.steps; ++i) {
                byte tile = GameScreen.tileMap[((tileY - j) * GameScreen.MAP_COLS * 3) + ((tileX + (i * direction)) * 3) + GameScreen.stage];
                if (tile == 125 || tile == 94) {
                    // i = 0 here, with the loop's increment after it, moves the scan up a row,
                    // with the hero test below checking the enemy's own column first.
                    i = 0;
                    j++;
                }
                // A row j below the enemy also counts, so the hero is found above or below within
                // the scanned rows.
                if (((tileY - j) == GameScreen.heroRow || (tileY + j) == GameScreen.heroRow) && (tileX + (i * direction)) == GameScreen.heroCol) {
                    result = true;
                }
                // Only while standing, with canChangeStage set and the hero on another stage, does
                // spotting the hero start a move down (6) or up (7). false is then returned, so
                // the caller does not attack.
                if (GameScreen.stage != stage && result && canChangeStage && state == 2) {
                    if (stage == 1 && GameScreen.stage != stage && (tileY + j) == GameScreen.heroRow) {
                        stateTimer = 0;
                        state = 6;
                        return false;
                    } else if (stage == 2 && (tileY - j) == GameScreen.heroRow && GameScreen.stage != stage) {
                        stateTimer = 0;
                        state = 7;
                        return false;
                    }
                }
            }
            k = 1;
        }
        return result;
    }

}
