import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

// Actor.java — the player, the level's actors (enemies, switches, pickups, objective, speech),
// the pooled shots and missiles, and the fixed helper effects. Positions are 10-bit fixed point.
//
// Level record types (parameters P1.. are params[0..]):
//   10 objective: P1 kind (1 switches turned on, 2 enemies destroyed), P2 count, P3 label string,
//      P4 time limit in seconds (0 = none)
//   11 speech: P1 string, spoken when the player comes within P2 units
//   12 quake (level 1): when the player passes it, debris falls and the camera shakes by P1 units
//   20..22 floating robot with 1..3 hits: chases and shoots; P1 > 0 respawns it P1 seconds after
//      it is destroyed
//   30 gun: aims at the player and fires missiles; P1 hits
//   32 switch: a shot turns it on
//   40 health, 41 power: a pickup giving P1 back
final class Actor {
    static int pickedIndex;
    static boolean pickEnabled;
    static int pickedSlot;
    static Actor pickedActor;
    static int shakeStrength;
    int x;
    int y;
    int z;
    int velX;
    int velY;
    int type;
    int state;
    int flags;
    // [0] player: standing; others: hit blink frames. [1] heading of the gun. [2] facing, 1 = left.
    // [3] hits left (a switch: 1 once counted).
    byte[] animData;
    int[] params;
    int[] bounds = new int[4];
    Node node;
    AssetLoader controller;
    int animFrame;
    int animLength;
    long spawnTime;

    Actor(FantasticFour app) {
    }

    void load() {
        // 0 means the actor has no node; for example, robots 20..22 use models 1..3 and the
        // helpers 90..95 use 19..24.
        int model = 0;
        if (type == 97)
            model = 25;
        else if (type >= 90 && type <= 95)
            model = type - 71;
        else if (type == 40 || type == 41)
            model = type == 40 ? 6 : 5;
        else if (type == 32)
            model = 7;
        else if (type == 30)
            model = 17;
        else if (type >= 20 && type <= 22)
            model = type - 19;
        // Every load starts from fresh blink, heading, facing and hit counters.
        animData = new byte[4];
        if (model != 0) {
            Group group = new Group();
            Node mesh = GameScene.loadNode(model);
            if (mesh != null) {
                // Each actor gets its own copy, so the cached mesh is never itself placed in the
                // world.
                group.addChild((Node) mesh.duplicate());
                animLength = GameScene.nodeCacheIds[model];
            }
            // Stays hidden until update enables it.
            group.setRenderingEnable(false);
            GameScene.world.addChild(group);
            node = group;
        }
        state = 1;
        switch (type) {
            case 10:
                GameScene.objectiveActive = true;
                GameScene.objectiveKind = params[0];
                GameScene.objectiveTarget = params[1];
                GameScene.objectiveProgress = 0;
                GameScene.objectiveLabel = FantasticFour.strings[params[2]];
                // Measured with ": 00" to leave room for a two-digit count.
                GameScene.objectiveLabelWidth = GameScene.textWidth(FantasticFour.smallFont, GameScene.objectiveLabel + ": 00");
                if (params[3] > 0) {
                    GameScene.timerRunning = true;
                    // Seconds to milliseconds: P4 90 gives 90000.
                    GameScene.timeLeft = params[3] * 1000;
                }
                state = 0;
                break;

            case 20:
            case 21:
            case 22:
                // Flag 8 lets collidesWith take hits; without it the actor ignores them.
                flags = 8;
                // 0x40 marks a robot that respawns.
                if (params[0] > 0)
                    flags |= 0x40;
                // Type 20 starts with 1 hit left, 21 with 2 and 22 with 3.
                animData[3] = (byte) (type - 19);
                // Holds the first shot back 1.5 s after loading.
                spawnTime = FantasticFour.lastTime + 1500L;
                break;

            case 30:
                flags = 8;
                animData[3] = (byte) params[0];
                spawnTime = FantasticFour.lastTime + 1500L;
                break;

            case 32:
                flags = 16;
                state = 0;
                break;

            default:
                // The helper effects (90..95, 97) stay idle until shown.
                if (type >= 90 && type != 96)
                    state = 0;
                break;
        }
    }

    void setBounds(int left, int bottom, int right, int top) {
        bounds[0] = left;
        bounds[1] = bottom;
        bounds[2] = right;
        bounds[3] = top;
    }

    void init() {
        state = 1;
        velX = 0;
        velY = 0;
        animData[0] = 0;
        animData[2] = 0;
    }

    void setAnimation(int take) {
        controller.setAnimation(take, true);
    }

    /** The player's step: input (none while recovering or after a failed level), move, shots, power, hits, takes. */
    void stopMoving() {
        int keys = FantasticFour.keyState;
        int pressed = FantasticFour.keyBits;
        // Any pending event, not only a hit, removes control.
        boolean control = !GameScene.recoveringFromHit && GameScene.pendingEvent == 0;
        if (!control) {
            keys = 0;
            pressed = 0;
        }
        // Left 1 or 4, right 2 or 6, up 4 or 2, down 8 or 8, fire select or 5.
        int dir = 0;
        if ((keys & 0x10001) != 0) {
            animData[2] = 1;
            dir = -1;
        }
        else if ((keys & 0x40002) != 0) {
            animData[2] = 0;
            dir = 1;
        }
        // The dash (state 6) keeps running in the facing direction at twice the speed.
        int speed = 10240;
        if (state == 6) {
            speed = 20480;
            dir = animData[2] == 1 ? -1 : 1;
        }
        if (dir != 0)
            velX = dir * speed;
        else
            velX /= 2;
        // Type 1 flies on both axes; the others fall.
        if (type == 1) {
            if ((keys & 0x4004) != 0)
                velY = speed;
            else if ((keys & 0x100008) != 0)
                velY = -speed;
            else
                velY /= 2;
        }
        else {
            // A jump (46 a frame) rises about 350 units.
            if (animData[0] != 0 && (keys & 0x4004) != 0)
                velY = 47104;
            velY += GameScene.launchVelocity;
            // The fall is capped at 48 units a frame.
            if (velY < -49152)
                velY = -49152;
        }
        // The result of moveActor becomes the standing flag that the jump test reads.
        animData[0] = (byte) (GameScene.moveActor(this, true) ? 1 : 0);

        // Fire reads newly pressed keys, so holding it does not repeat; with shots 0..2 all live,
        // nothing fires.
        if ((pressed & 0x20800) != 0)
            for (int i = 0; i < 3; i++) {
                Actor shot = GameScene.projectiles[i];
                if (shot.state != 1) {
                    shot.state = 1;
                    // A shot starts 30 units ahead and 110 units (0x1b800) up, and travels at 24
                    // units a frame.
                    shot.x = x + (animData[2] == 1 ? -30720 : 30720);
                    shot.y = y + 0x1b800;
                    shot.velX = animData[2] == 1 ? -24576 : 24576;
                    shot.velY = 0;
                    shot.type = 25;
                    shot.setBounds(-16384, -16384, 16384, 16384);
                    controller.setAnimation((2 + GameScene.comboIndex) * 4 + type, false);
                    FantasticFour.soundPlayer.playSfx(7);
                    break;
                }
            }

        // The power runs ten seconds of the bar; GameScene drains it in state 6, this in 4 and 9.
        if (state == 1) {
            // A power needs a full bar.
            if (GameScene.playerHealth == 100 && (pressed & 0x200) != 0) {
                state = type == 1 ? 9 : type == 2 ? 4 : 6;
                GameScene.inputTimer = 10000L;
                controller.setAnimation(64 + type, false);
                FantasticFour.soundPlayer.playSfx(6);
            }
        }
        else {
            if (state != 6) {
                GameScene.inputTimer -= FantasticFour.frameDelta;
                // The bar is the milliseconds left / 100: 10000 gives 100 and 5000 gives 50.
                GameScene.playerHealth = (int) (GameScene.inputTimer / 100L);
            }
            if (GameScene.playerHealth <= 0) {
                GameScene.playerHealth = 0;
                state = 1;
            }
        }

        if (control) {
            // Missiles live while type > 0 and enemy shots are projectiles 3..5; both are used up
            // on contact even when the hit does no damage.
            for (int i = 0; i < 5; i++) {
                Actor missile = GameScene.enemies[i];
                if (missile.type > 0 && overlaps(missile) && collidesWith(missile))
                    missile.type = 0;
            }
            for (int i = 3; i < 6; i++) {
                Actor shot = GameScene.projectiles[i];
                if (shot.state == 1 && overlaps(shot) && collidesWith(shot))
                    shot.state = 0;
            }
        }

        // One-shot takes (attack, power) run to their end; otherwise the take follows the movement.
        boolean ended = controller.advanceAnim();
        if (controller.loop || ended) {
            int group = 0;
            // Airborne takes use group 10 while rising and 11 while falling.
            if (type != 1 && animData[0] == 0)
                group = velY > 0 ? 10 : 11;
            else if (velX != 0 || type == 1 && velY != 0)
                group = 1;
            // A missing take falls back to group 0.
            if (controller.animRanges[type][group][0] == -1)
                group = 0;
            // A looping take is restarted only when the group changes, so it is not reset every
            // frame.
            if (group != controller.animGroup || !controller.loop)
                setAnimation(group * 4 + type);
        }
    }

    /** A scene actor's step. */
    void resetState() {
        Actor player = GameScene.player;
        // Counts the hit blink down to 0.
        if (animData[0] > 0)
            animData[0]--;
        switch (type) {
            case 11:
                if (GameScene.speechActor == this) {
                    if (FantasticFour.lastTime - spawnTime > 4000L || (FantasticFour.keyBits & 0x20800) != 0) {
                        GameScene.speechActive = false;
                        GameScene.speechActor = null;
                        // State -1 ends the speech, so it never plays again.
                        state = -1;
                    }
                }
                else if (state == 1 && !GameScene.speechActive && Math.abs(player.x - x) < params[1] << 10) {
                    GameScene.speechActive = true;
                    GameScene.speechIndex = params[0];
                    GameScene.speechActor = this;
                    spawnTime = FantasticFour.lastTime;
                }
                break;

            case 12:
                // Fires once, and only after the level is ready.
                if (GameScene.levelReady && player.x >= x) {
                    GameScene.spawnEnabled = true;
                    shakeStrength = params[0] << 10;
                    state = -1;
                }
                break;

            case 20:
            case 21:
            case 22:
            case 30:
                // Robots waiting to respawn (state 3) and destroyed actors do nothing.
                if (state != 1)
                    break;
                boolean seen = GameScene.isInsideView(x, y);
                // Aims at the player's chest, 110 units above his position.
                int heading = GameScene.computeHeading(player.x - x, player.y + 0x1b800 - y);
                if (type == 30)
                    animData[1] = (byte) heading;
                else {
                    // Robots in view keep 100 to 150 units from the player, level with his chest.
                    int dx = player.x - x;
                    int dy = player.y + 0x1b800 - y;
                    velX = 0;
                    velY = 0;
                    // 0x25800 is 150 units, 0x19000 is 100 and 0x5000 is 20; types 20..22 move
                    // 2..4 units a frame and climb 2.
                    if (seen && Math.abs(dx) > 0x25800)
                        velX = dx > 0 ? (type - 18) << 10 : -((type - 18) << 10);
                    else if (seen && Math.abs(dx) < 0x19000)
                        velX = dx > 0 ? -((type - 18) << 10) : (type - 18) << 10;
                    if (seen && Math.abs(dy) > 0x5000)
                        velY = dy > 0 ? 2048 : -2048;
                    x += velX;
                    y += velY;
                }
                // Only what is on screen fires.
                if (x > GameScene.nearLeftX && x < GameScene.nearRightX && FantasticFour.lastTime > spawnTime) {
                    Actor shot = null;
                    if (type == 30) {
                        // These loops take the last free slot; guns use the missile pool and
                        // robots use enemy shots 3..5.
                        for (int i = 0; i < 5; i++)
                            if (GameScene.enemies[i].type <= 0)
                                shot = GameScene.enemies[i];
                    }
                    else
                        for (int i = 3; i < 6; i++)
                            if (GameScene.projectiles[i].state != 1)
                                shot = GameScene.projectiles[i];
                    if (shot != null) {
                        shot.x = x;
                        shot.y = y;
                        shot.velX = -GameScene.sin(heading) * 8;
                        shot.velY = GameScene.cos(heading) * 8;
                        shot.setBounds(-16384, -16384, 16384, 16384);
                        if (type == 30) {
                            shot.type = 800;
                            spawnTime = FantasticFour.lastTime + 3000L;
                        }
                        else {
                            shot.state = 1;
                            shot.type = 60;
                            // Reload time is 3.5 s for type 20, 3 s for 21 and 2.5 s for 22; a gun
                            // waits 3 s.
                            spawnTime = FantasticFour.lastTime + 3500L - (type - 20) * 500;
                        }
                        FantasticFour.soundPlayer.playSfx(3);
                    }
                }
                // A power destroys what it touches; otherwise contact hurts the player.
                if (overlaps(player))
                    if (player.state != 1)
                        collidesWith(player);
                    else
                        player.collidesWith(this);
                break;

            case 32:
                // A switch counts once: the 1 in animData[3] keeps it from counting again.
                if (state == 1 && animData[3] == 0) {
                    animData[3] = 1;
                    if (GameScene.objectiveKind == 1)
                        GameScene.objectiveProgress++;
                    FantasticFour.soundPlayer.playSfx(2);
                }
                break;

            case 40:
            case 41:
                if (state == 1 && overlaps(player)) {
                    // Health adds to displayedHealth; power is added only outside a power, while
                    // the bar is not being drained.
                    if (type == 40)
                        GameScene.displayedHealth = Math.min(100, GameScene.displayedHealth + params[0]);
                    else if (player.state == 1)
                        GameScene.playerHealth = Math.min(100, GameScene.playerHealth + params[0]);
                    state = -1;
                    FantasticFour.soundPlayer.playSfx(5);
                }
                break;
        }
    }

    /** Hides the node of an actor not shown this frame; the gun (30) is placed by GameScene itself. */
    void update() {
        if (node != null)
            node.setRenderingEnable(type == 30 && state == 1 && isActive());
    }

    void settle() {
        if (velX != 0)
            animData[2] = (byte) (velX < 0 ? 1 : 0);
    }

    /** Shows pooled shot or missile i, which has no node, as a particle for one frame. */
    void animate(int i) {
        int p = AssetLoader.spawnParticle(GameScene.projectiles[i] == this ? 1 : 2, x, y);
        AssetLoader.particleData[p + 3] = 0;
        AssetLoader.particleData[p + 4] = 0;
        AssetLoader.particleData[p + 7] = 1;
    }

    /** False on the odd frames of a hit actor's blink. */
    boolean isActive() {
        // An 8-frame blink hides the actor on 4 of those frames.
        return (animData[0] & 1) == 0;
    }

    /** Back to its level record's place, waiting P1 seconds to return. */
    void recycle() {
        state = 3;
        // P1 seconds to milliseconds.
        spawnTime = FantasticFour.lastTime + params[0] * 1000L;
        animData[3] = (byte) (type - 19);
        // levelData[4] holds 4 x record width, as MakeData writes it; scene actor i owns object
        // record i, with x at +1 and y at +2.
        int size = GameScene.levelData[4] / 4;
        for (int i = 0; i < GameScene.actorCount; i++)
            if (GameScene.sceneActors[i] == this) {
                x = GameScene.levelData[GameScene.objectsOffset + i * size + 1];
                y = GameScene.levelData[GameScene.objectsOffset + i * size + 2];
            }
    }

    void release() {
        if (node != null)
            node.setRenderingEnable(false);
        node = null;
        params = null;
        // With bounds gone, overlaps on this actor would throw, so it must not be tested again.
        bounds = null;
    }

    void activate() {
        state = 1;
        spawnTime = FantasticFour.lastTime + 1500L;
    }

    boolean overlaps(Actor o) {
        // Bounds are left, bottom, right, top relative to the position; the comparison is strict,
        // so touching edges do not overlap.
        return x + bounds[0] < o.x + o.bounds[2] && o.x + o.bounds[0] < x + bounds[2]
                && y + bounds[1] < o.y + o.bounds[3] && o.y + o.bounds[1] < y + bounds[3];
    }

    /** Takes a hit from o; true when the hit is taken. */
    boolean collidesWith(Actor o) {
        if (this == GameScene.player) {
            // A power, or the two seconds after a hit (one of them recovering), takes hits
            // without damage.
            if (state != 1 || FantasticFour.lastTime - spawnTime < 2000L)
                return true;
            // Ten hits empty a full health bar.
            GameScene.displayedHealth -= 10;
            spawnTime = FantasticFour.lastTime;
            GameScene.recoveringFromHit = true;
            // Knocks the player back 48 units a frame, away from o.
            velX = o.x < x ? 49152 : -49152;
            // Relies on the hit effect being the sixth actor from the end of sceneActors.
            Actor hit = GameScene.sceneActors[GameScene.actorCount - 6];
            hit.x = x;
            hit.y = y + 0x19000;
            hit.state = 1;
            hit.animFrame = 0;
            FantasticFour.soundPlayer.playSfx(4);
            if (GameScene.displayedHealth <= 0) {
                GameScene.displayedHealth = 0;
                GameScene.startEvent(2);
            }
            return true;
        }
        if ((flags & 8) == 0)
            return false;
        // Contact with the player destroys outright; a shot removes one hit and gives back 10
        // power outside a power.
        if (o == GameScene.player)
            animData[3] = 0;
        else {
            animData[3]--;
            if (GameScene.player.state == 1)
                GameScene.playerHealth = Math.min(100, GameScene.playerHealth + 10);
        }
        animData[0] = 8;
        if (animData[3] <= 0) {
            state = -1;
            // An 80 x 80 unit effect centred on the actor (40960 is 40 units).
            GameScene.spawnEffect(x - 40960, y - 40960, 80, 80);
            if (GameScene.objectiveKind == 2)
                GameScene.objectiveProgress++;
            FantasticFour.soundPlayer.playSfx(4);
        }
        return true;
    }

    static boolean canHit(Actor a, int state, int flagMask) {
        // A null actor never matches.
        return a != null && a.state == state && (a.flags & flagMask) != 0;
    }
}
