import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One pooled sprite for an active scene object. Types: 0 the hero, 1 an enemy, 2 a bonus, 3
 * scenery, 5 the exit (open in state 4), 21 the goal of the last level. A scene object record
 * is u16 size, then type (+2), animation (+3), flags (+4: 0x10 enabled, 0x08 always active),
 * state (+5), x (+6, u16), y (+8, u16) and health (+10, u16). The hero's states: 0 entering, 5
 * in play, 6 hanging on a vine, 45 dead.
 */
public class Player2 {
    public static Player2 hero;
    public static int maxHealth = 100;
    public static int energy;
    public static Animation defaultAnimation;
    /**
     * The goal of the last level, which the camera is sent to after its opening dialog.
     */
    public static Player2 pendingSprite;
    public static int effectX;
    public static int effectY;
    public static int effectStep = -1;
    public GameView view;
    public Animation animation;
    public int x;
    public int y;
    public int type;
    public int state;
    public int action;
    public int step;
    public int velocityX;
    public int velocityY;
    public int flags;
    public int health;
    public int timer;
    public int hurtTime;
    public int grabDelay;
    public int attackTime;
    public int lastX;
    public int lastY;
    public boolean onGround;
    public boolean right = true;
    /**
     * The current frame's box {left, top, right, bottom} from x, y; y + frames[3] is the feet.
     */
    public int[] frames = new int[4];
    public short poolIndex;
    public int sceneIndex;

    public Player2(GameView view) {
        this.view = view;
    }

    /**
     * A fresh level starts with full energy and maxHealth 100; a level continuing a save takes
     * the saved energy and keeps the vine grip that loadMap put back. The hero is activated here,
     * so the level's first frame has it.
     */
    public static void resetLevel() {
        if (Controller.freshLevel) {
            maxHealth = 100;
            energy = 1000;
            Vine.reset();
        } else {
            energy = Controller.saveEnergies[Controller.saveSlotIndex];
        }
        effectStep = -1;
        Camera.clear();
        for (int i = 0; i < GameView.sceneObjectCount; ++i) {
            if (readSceneValue(i, 2, 1) == 0) {
                GameView.activateSprite(i);
            }
        }
    }

    public static int readSceneValue(int i, int offset, int length) {
        int value = 0;
        for (int k = 0; k < length; ++k) {
            value = value << 8 | GameView.sceneData[GameView.sceneOffsets[i] + offset + k] & 0xff;
        }
        return value;
    }

    public static boolean isSolid(int tile) {
        return tile >= 1 && tile <= 3;
    }

    public static int getEnergy() {
        return energy;
    }

    public int getHealth() {
        return health;
    }

    public boolean facesRight() {
        return right;
    }

    public void load(byte[] data, int offset) {
        type = data[offset + 2];
        animation = GameView.animations[data[offset + 3]];
        flags = data[offset + 4];
        state = data[offset + 5];
        x = GameView.readUShort(data, offset + 6);
        y = GameView.readUShort(data, offset + 8);
        health = GameView.readUShort(data, offset + 10);
        lastX = x;
        lastY = y;
        velocityX = type == 1 ? -1 : 0;
        right = true;
        setAction(0, true);
        if (type == 0) {
            hero = this;
            Camera.follow(this, false);
        } else if (type == 21) {
            pendingSprite = this;
        }
    }

    public void save(byte[] data, int offset) {
        data[offset + 4] = (byte) flags;
        data[offset + 5] = (byte) state;
        put(data, offset + 6, x);
        put(data, offset + 8, y);
        put(data, offset + 10, health);
    }

    private static void put(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    // Clears a pool sprite. Health stays, since the stat panel reads the hero's after the level.
    public void reset() {
        animation = null;
        state = 0;
        velocityX = 0;
        velocityY = 0;
        hurtTime = 0;
        grabDelay = 0;
        attackTime = 0;
        timer = 0;
    }

    public void setAction(int newAction, boolean restart) {
        if (restart || action != newAction) {
            action = newAction;
            step = 0;
        }
        short[] f = animation.frame(action, step);
        frames[0] = -(f[2] >> 1);
        frames[1] = 0;
        frames[2] = f[2] - (f[2] >> 1);
        frames[3] = f[3];
    }

    public boolean touches(Player2 other) {
        return other != null && x + frames[0] < other.x + other.frames[2] && other.x + other.frames[0] < x + frames[2]
                && y + frames[1] < other.y + other.frames[3] && other.y + other.frames[1] < y + frames[3];
    }

    public void update() {
        step = (step + 1) % animation.actions[action].length;
        setAction(action, false);
        switch (type) {
            case 0:
                updateHero();
                break;
            case 1:
                updateEnemy();
                break;
            case 2:
                if (touches(hero)) {
                    ++Controller.bonusCount;
                    energy = Math.min(energy + 300, 1000);
                    Controller.spawnParticles(0, x, y);
                    remove();
                }
                break;
            case 5:
                if (state == 4 && touches(hero)) {
                    Controller.finishLevel();
                }
                break;
            case 21:
                updateGoal();
                break;
        }
        // A sprite whose place has left the view's range goes back to the pool, its state saved.
        if (animation != null && (flags & 8) == 0) {
            save(GameView.sceneData, GameView.sceneOffsets[sceneIndex]);
            if (!view.isSpriteVisible(sceneIndex)) {
                view.releaseSprite(this);
            }
        }
    }

    // Gone for good: the enabled flag is cleared before the state is saved.
    private void remove() {
        flags &= ~0x10;
        view.releaseSprite(this);
    }

    private void updateHero() {
        if (state == 45) {
            return;
        }
        if (hurtTime > 0) {
            --hurtTime;
        }
        if (grabDelay > 0) {
            --grabDelay;
        }
        if (attackTime > 0) {
            --attackTime;
        }
        // Vine.update moves a hanging hero; once the vine has let go, the hero falls again.
        if (state == 6) {
            velocityY = 0;
            if (Vine.activeVineId >= 0) {
                return;
            }
            state = 5;
        }
        int side = velocityX > 0 ? frames[2] : frames[0];
        if (velocityX != 0 && !isSolid(Camera.tileAt(x + side + velocityX, y + (frames[3] >> 1)))) {
            x += velocityX;
        }
        velocityY = Math.min(velocityY + 1, 10);
        onGround = false;
        if (velocityY > 0 && isSolid(Camera.tileAt(x, y + frames[3] + velocityY))) {
            y = (y + frames[3] + velocityY) / Camera.tileWidth * Camera.tileWidth - frames[3];
            velocityY = 0;
            onGround = true;
            lastX = x;
            lastY = y;
            if (state == 0) {
                state = 5;
            }
        } else if (velocityY < 0 && isSolid(Camera.tileAt(x, y + velocityY))) {
            velocityY = 0;
        } else {
            y += velocityY;
        }
        if (Camera.tileAt(x, y + frames[3]) == 4) {
            // In the water: health lost, a miss counted, and back where the hero last stood.
            ++Controller.missCount;
            hurt(10);
            x = lastX;
            y = lastY;
            velocityX = 0;
            velocityY = 0;
            return;
        }
        if (velocityY != 0 && grabDelay == 0) {
            for (int i = 0; i < Controller.vineCount; ++i) {
                if (Controller.vines[i].tryGrab(x, y)) {
                    Vine.activeVineId = i;
                    state = 6;
                    setAction(17, true);
                    return;
                }
            }
        }
        if (attackTime == 0) {
            setAction(onGround ? (velocityX != 0 ? 1 : 0) : (velocityY < 0 ? 2 : 3), false);
        }
        Camera.focusOffset = right ? 40 : -40;
    }

    private void updateEnemy() {
        int ahead = x + (velocityX > 0 ? frames[2] : frames[0]) + velocityX;
        // Turns at walls and where the ground ends.
        if (isSolid(Camera.tileAt(ahead, y + (frames[3] >> 1))) || !isSolid(Camera.tileAt(ahead, y + frames[3] + 1))) {
            velocityX = -velocityX;
        } else {
            x += velocityX;
        }
        right = velocityX > 0;
        if (touches(hero) && hero.hurtTime == 0 && hero.state != 45) {
            hero.hurt(10);
        }
    }

    // After the last level's dialog the camera travels here; once it has arrived the banner
    // shows, hides, and the level ends.
    private void updateGoal() {
        if (Camera.target != this || Camera.active) {
            return;
        }
        if (state == 0) {
            Controller.initBanner();
            state = 1;
        } else if (state == 1 && ++timer > 40) {
            Controller.hideBanner();
            state = 2;
        } else if (state == 2 && !Controller.bannerActive) {
            Controller.finishLevel();
            state = 3;
        }
    }

    // Damage is doubled on the hard difficulty; the bar blinks and the handset vibrates.
    public void hurt(int amount) {
        health -= Controller.difficulty == 1 ? amount * 2 : amount;
        hurtTime = 20;
        view.gameState.healthBlink = 16;
        if (Controller.vibrationOn) {
            Display.getDisplay(GameView.midlet).vibrate(200);
        }
        if (health <= 0) {
            health = 0;
            state = 45;
            Vine.reset();
            setAction(6, true);
        }
    }

    private void letGo(int speedX, int speedY) {
        Vine.reset();
        state = 5;
        velocityX = speedX;
        velocityY = speedY;
        grabDelay = 10;
        setAction(30, true);
    }

    public static void updateInput() {
        Player2 p = hero;
        if (p == null || p.state == 45 || GameView.paused) {
            return;
        }
        if (p.state == 6) {
            Vine vine = Controller.vines[Vine.activeVineId];
            if (GameView.isJustPressed(1)) {
                p.right = false;
                vine.applyForce(-5);
            } else if (GameView.isJustPressed(2)) {
                p.right = true;
                vine.applyForce(5);
            }
            if (GameView.isJustPressed(4)) {
                // Jumps off with the swing's speed.
                p.letGo(vine.swing + (p.right ? 3 : -3), -10);
            } else if (GameView.isJustPressed(8)) {
                p.letGo(0, 0);
            }
            return;
        }
        int speed = GameView.isHeld(1) ? -3 : GameView.isHeld(2) ? 3 : 0;
        // In the air the hero keeps its speed, so a jump off a vine carries on.
        if (p.onGround || p.velocityX == 0) {
            p.velocityX = speed;
        }
        if (speed != 0) {
            p.right = speed > 0;
        }
        if (GameView.isJustPressed(4) && p.onGround) {
            p.velocityY = -12;
        }
        if (GameView.isJustPressed(16)) {
            p.attack();
        }
    }

    // Fire costs 50 energy and kills the enemies in reach; without enough the energy bar flashes.
    private void attack() {
        if (energy < 50) {
            view.gameState.energyBlink = 10;
            return;
        }
        energy -= 50;
        attackTime = 6;
        setAction(4, true);
        for (int i = GameView.activeSpriteCount - 1; i >= 0; --i) {
            Player2 enemy = GameView.spritePool[i];
            if (enemy.type == 1 && Math.abs(enemy.x - (x + (right ? 20 : -20))) < 30 && Math.abs(enemy.y + enemy.frames[3] - y - frames[3]) < 24) {
                ++Controller.killCount;
                Controller.spawnWave(enemy.x, enemy.y, 10);
                effectX = enemy.x;
                effectY = enemy.y;
                effectStep = 0;
                enemy.remove();
            }
        }
    }

    public void draw(Graphics g, int camX, int camY) {
        if (animation != null) {
            animation.draw(g, action, step, x - camX, y - camY, !right);
        }
    }

    // The hit effect, defaultAnimation's first action played once.
    public static void drawEffects(Graphics g, int camX, int camY) {
        if (effectStep >= 0 && effectStep < defaultAnimation.actions[0].length) {
            defaultAnimation.draw(g, 0, effectStep, effectX - camX, effectY - camY, false);
            if (!GameView.paused) {
                ++effectStep;
            }
        }
    }

    public static void drawForeground(Graphics g, int camX, int camY) {
        Camera.drawLayer(g, Camera.frontTiles, camX, camY);
    }

    // Marks the goal of the last level with a blinking frame.
    public static void drawFinalLevel(Graphics g, int camX, int camY) {
        Player2 goal = pendingSprite;
        if (goal != null && goal.animation != null && Controller.frameTick % 8 < 4) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffff00);
            g.drawRect(goal.x + goal.frames[0] - camX - 2, goal.y - camY - 2, goal.frames[2] - goal.frames[0] + 4, goal.frames[3] + 4);
        }
    }
}
