/*
 * Moves and draws one scrolling world object. Positions are kept in fixed point with 1024 units
 * per pixel. update culls the object by its distance from World.cameraX, advances its animation
 * and applies movement by type. draw renders the sprite and, when a label is set, a rising,
 * blinking text. getBounds, overlapsRect and containsPoint test collisions in whole pixels. A
 * child object is updated and drawn together with its parent.
 */
package foster.game;

class GameObject {

    /**
     * Scroll step per millisecond in fixed-point units, scaled to the screen width: 36 at width
     * 320, 27 at 240. It is computed once, when the class loads.
     */
    private static final int speedUnit = 36 * Screen.screenWidth / 320;
    public int type;
    int animSet;
    int animId;
    int frameIndex;
    int animTime;
    boolean active;
    public String label;
    boolean visible;
    private int cullLimit;
    private int velocity = 0;
    private int labelY;
    GameObject child;
    int x;
    int heightOffset;
    int y;

    public GameObject(int type, int x, int y) {
        this.type = type;
        // type counts from 1 into World.objectTypes. Column 0 gives the sprite set, column 1 the
        // animation, and column 2 the scroll flag read in update.
        this.animSet = World.objectTypes[type - 1][0];
        this.animId = World.objectTypes[type - 1][1];
        this.animTime = 0;
        this.active = true;
        this.visible = true;
        this.heightOffset = 0;
        this.label = null;
        this.x = x;
        this.y = y;
        // Right culling edge in fixed point: the screen width plus two cells, shifted left by 10.
        this.cullLimit = (Screen.screenWidth + (World.cellSize << 1)) << 10;
    }

    public void prepare() {
    }

    public void update(int dt) {
        // Only objects between two cells left of the camera and cullLimit to its right are
        // updated; any others become inactive.
        if (this.x - World.cameraX <= this.cullLimit && this.x - World.cameraX >= -(World.cellSize << 1) << 10) {
            // An unlabeled object comes back into play unless its animTime has reached 1500
            // outside phase 1.
            if (this.label == null && (this.animTime < 1500 || World.phase == 1)) {
                this.active = true;
            }

            if (this.child != null) {
                this.child.update(dt);
            }

            this.animTime += dt;
            if (this.type == 7 && this.animId == 8 && this.animTime >= 1000) {
                this.animId = 9;
                this.animTime = 0;
            }

            this.frameIndex = World.sprites[this.animSet].frameAt(this.animId, this.animTime);
            if (World.objectTypes[this.type - 1][2] == 1) {
                this.x -= dt * speedUnit;
            }

            // Gravity adds dt*26/16 per update, 65 for a 40 ms frame, until the object reaches the
            // floor 31 pixels above the screen bottom. There velocity is set to -2000, so it
            // bounces up again.
            if (this.type == 1) {
                if (this.y < (Screen.screenHeight - 31) << 10) {
                    this.velocity += dt * 26 >> 4;
                } else {
                    this.y = (Screen.screenHeight - 31) << 10;
                    this.velocity = 0;
                }

                if (this.y == (Screen.screenHeight - 31) << 10) {
                    this.velocity = -2000;
                }

                this.y += this.velocity;
            } else if (this.type == 13 && this.active) {
                this.x -= dt * speedUnit >> 1;
                // Spawns a type 12 child at its own position when the random call returns 0 and no
                // child exists.
                if (MathUtil.random(0, 200) == 0 && this.child == null) {
                    this.child = new GameObject(12, this.x, this.y);
                }
            } else if (this.type == 10) {
                this.heightOffset = MathUtil.sin(this.x + this.y >> 8) * 24;
            } else if (this.type == 12) {
                this.x -= dt * (speedUnit << 1);
            }

            if (this.type == 11) {
                this.x += dt * (speedUnit << 3);
            }

            // A label shows for 1500 ms after setLabel outside phase 1; after that the object
            // hides.
            if (this.label != null && this.animTime > 1500 && World.phase != 1) {
                this.label = null;
                this.active = false;
            }

        } else {
            this.active = false;
        }
    }

    public void draw() {
        if (this.active || this.label != null) {
            if (this.child != null) {
                this.child.draw();
            }

            int x = this.x - World.cameraX >> 10;
            int y = this.y - this.heightOffset >> 10;
            // While unlabeled, labelY follows 31 pixels above the sprite, so a new label starts
            // from there.
            if (this.label == null) {
                this.labelY = y - 31 << 10;
            } else {
                if (this.type == 7) {
                    TextRenderer.setFont(4);
                } else {
                    TextRenderer.setFont(3);
                }

                // The label rises about one pixel per draw, scaled to the width. It is drawn only
                // when the low three bits of its pixel y are below 4, so it blinks every four
                // pixels.
                this.labelY -= 1024 * Screen.screenWidth / 320;
                int bob = Math.abs(this.labelY >> 10) & 7;
                if (bob < 4) {
                    TextRenderer.drawString(this.label, this.x - World.cameraX >> 10, this.labelY >> 10, 1);
                }
            }

            if (this.active) {

                World.sprites[this.animSet].draw(x, y, this.animId, this.frameIndex);
            }
        }
    }

    public final void setLabel(String label) {
        this.label = label;
        this.animTime = 0;
    }

    /**
     * Edges are inclusive: boxes that only touch along an edge count as overlapping.
     */
    public final boolean overlapsRect(int[] region) {
        int[] bounds = this.getBounds();
        if (bounds[0] > region[2]) {
            return false;
        } else if (bounds[1] > region[3]) {
            return false;
        } else if (bounds[2] < region[0]) {
            return false;
        } else {
            return bounds[3] >= region[1];
        }
    }

    public final boolean containsPoint(int x, int y) {
        int[] bounds = this.getBounds();
        if (bounds[0] > x) {
            return false;
        } else if (bounds[1] > y) {
            return false;
        } else if (bounds[2] < x) {
            return false;
        } else {
            return bounds[3] >= y;
        }
    }

    /**
     * Adds the pixel position to the sprite's frame box, ordered left, top, right, bottom.
     */
    public int[] getBounds() {
        int[] bounds = World.sprites[this.animSet].bounds(this.animId, this.frameIndex);
        int worldX = this.x >> 10;
        int worldY = this.y >> 10;
        bounds[1] += worldY;
        bounds[3] += worldY;
        bounds[0] += worldX;
        bounds[2] += worldX;
        return bounds;
    }
}
