/*
 * Runs every in-game object through one class whose category is kind >> 5: the player (kind 0),
 * patrolling enemies (1), path movers (3, 4, 9, 10), pickups (6, 7), kind 8 actors, shots and
 * debris. Each category has its own per-tick method, and most of them skip work until tickInterval
 * milliseconds of AudioCanvas.lastTick have passed. loadTypes and loadType fill parallel static
 * type tables, and create and readActor build actors from them. The player's update calls
 * applyGravity and then checkContacts, which leaves its results in the static collisionFlags,
 * touchedActor, touchedPlatform, hitRow and wallColumn for update to resolve. writeState and
 * readDelta use the same field order per kind.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Actor {
  /**
   * Mover the player stands on. update sets it on a kind 3 or 4 top contact and clears it when
   * checkContacts finds nothing, and moveAlongPath carries the player by this mover's step.
   */
  static Actor carrier;
  /**
   * First visible enemy and first visible mover overlapping the player's body box in the latest
   * checkContacts call, reset to null at the start of each check made while not dying.
   */
  static Actor touchedActor;
  static Actor touchedPlatform;
  /**
   * Held-input flags read by setMotion and update; readState clears left, right, down and jump
   * when loading a kind 0 actor.
   */
  static boolean fireHeld;
  static boolean downHeld;
  static boolean jumpHeld;
  static boolean rightHeld;
  static boolean leftHeld;
  // Contact bits gathered by checkContacts
  static int collisionFlags;
  /**
   * The player's y when the airborne jump began; update releases Config.verticalLocked once posY
   * is back at or below it.
   */
  static int anchorY;
  /**
   * Tile column and row reported by the map hit test, used by update to snap the player against a
   * wall, ceiling or floor.
   */
  static int wallColumn;
  static int hitRow;
  /**
   * y before the latest gravity step, letting update tell a real landing (ended lower) from a
   * floor snap back to the same height.
   */
  static int fallStartY;
  /**
   * Extra bytes per type, indexed by kind 0-10: kind 1 reads a signed step, kinds 3 and 4 a step
   * and a top inset, kind 5 the four spawn offsets create uses, kinds 9 and 10 a step.
   */
  static byte[] extraByteCounts = {0, 1, 0, 2, 2, 4, 0, 0, 0, 1, 1};
  static byte[] typeBytes[];
  /**
   * Extra shorts read after the four base shorts, by kind: kind 0 reads a shot type id, kind 1 a
   * shot type id and the pause between shots.
   */
  static byte[] extraShortCounts = {1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  static Random random = new Random();
  /**
   * Parallel tables indexed by type index: typeIds holds the id, typeShorts the image id, width,
   * height, tick interval and extra shorts, typeBytes the extra bytes, typeFrames the frame lists
   * (null when a type has none).
   */
  static short[] typeIds;
  static short[] typeShorts[];
  static int[][][] typeFrames;
  /**
   * Player totals, stored and restored with the kind 0 record by writeState and readDelta.
   */
  static short ammoCount;
  static short gemCount;
  static short killCount;
  Resource sprite;
  /**
   * Frame lists per motion; enemies use 0-4 facing right and 5-9 facing left, the player 0-8 and
   * 9-17.
   */
  int[][] frames;
  /**
   * Ticks since the current animation started, compared with sprite.frameCount() to detect the end
   * of one pass.
   */
  int frameCount;
  int state;
  /**
   * Direction a mover had when setAction(0) stopped it, restored by setAction(4).
   */
  int savedState;
  boolean facingLeft;
  boolean inView;

  // Movement delta
  byte dx;
  /**
   * Reused per kind: an enemy keeps its speed in dy and the sign of dx picks its axis, and a kind
   * 3 or 4 mover keeps its collision top inset in dy.
   */
  byte dy;
  /**
   * Type-table index (not id) of the projectile spawnProjectile creates; a negative value from
   * findTypeIndex keeps an enemy from attacking.
   */
  short shotType;
  boolean fromHero;
  /**
   * Type id; every switch uses kind >> 5, so ids 0-31 are kind 0, 32-63 kind 1, and so on.
   */
  short kind;
  int width;
  int height;
  int posX;
  int posY;
  long lastTick;
  /**
   * Milliseconds an enemy waits after stateTime (its last shot or load) before attacking again.
   */
  short pauseTicks;
  long stateTime;
  int tickInterval;
  /**
   * Position along the path, kept between rangeStart and rangeEnd and copied to posX or posY.
   */
  int patrolPos;
  int rangeStart;
  int rangeEnd;

  Actor(SpriteSet spriteSet, int width, int height) {
    // New actors count as visible until their first view test.
    this.inView = true;
    this.width = width;
    this.height = height;
    this.sprite = new Resource(spriteSet, width, height);
  }

  /**
   * Collects the item when its sprite touches the player's: kind 6 adds one ammo and kind 7 one
   * gem, each with a sound, then the item leaves the list; nothing is tested while off screen.
   */
  void tickPickup() {
    boolean isInView = Game.overlaps(Config.camX, Config.camY, Config.camRight, Config.camBottom, this.posX, this.posY, this.posX + this.width, this.posY + this.height);
    this.inView = isInView;
    if (!(AudioCanvas.lastTick - this.lastTick < this.tickInterval)) {
      this.lastTick = AudioCanvas.lastTick;
      if (isInView) {
        this.sprite.animate();
        boolean collides = this.sprite.collidesWith(Config.hero.sprite, false);
        if (collides) {
          switch (this.kind >> 5) {
            case 6:
              ++ammoCount;
              if (Config.soundOn) {
                Config.playMusic(4);
              }
              break;
            case 7:
              ++gemCount;
              if (Config.soundOn) {
                Config.playMusic(3);
              }
              break;
          }
          // A collected item is handed to Config.removeActor with the items list, and the returned
          // count is stored.
          Config.itemCount = Config.removeActor(Config.items, Config.itemCount, this);
        }
      }
    }
  }

  // Switches between the flying phase (0) and the impact phase (1)
  void setPhase(int phase) {
    switch (phase) {
      case 0:
        this.sprite.setFrames(this.frames[1]);
        this.sprite.setBounds(0, 0, this.width, this.height);
        this.state = 0;
        break;
      case 1:
        this.sprite = Config.sprites[2];
        // Centres the impact sprite on the shot before taking its size: a 10 px shot with a 20 px
        // impact sprite shifts by (10 - 20) >> 1 = -5.
        this.posX += this.width - this.sprite.width >> 1;
        this.posY += this.height - this.sprite.height >> 1;
        this.sprite.setPosition(this.posX, this.posY);
        this.width = this.sprite.width;
        this.height = this.sprite.height;
        this.sprite.setFrames(this.frames[0]);
        this.state = 1;
        // The reset lets updateShot remove the shot after exactly one pass of the impact frames.
        this.frameCount = 0;
        break;
    }
  }

  /**
   * A flying shot falls faster by one px per tick and ends on the first hit among terrain, a
   * visible kind 9 mover, an enemy (player shots) or the player (other shots). A shot leaving the
   * view is removed at once.
   */
  void updateShot() {
    boolean inView = Game.overlaps(Config.camX, Config.camY, Config.camRight, Config.camBottom, this.posX, this.posY, this.posX + this.width, this.posY + this.height);
    this.inView = inView;
    if (!inView) {
      this.sprite = null;
      Config.shotCount = Config.removeActor(Config.shots, Config.shotCount, this);
    } else if (!(AudioCanvas.lastTick - this.lastTick < this.tickInterval)) {
      this.lastTick = AudioCanvas.lastTick;
      this.sprite.animate();
      this.frameCount++;
      switch (this.state) {
        case 0: {
          this.dy++;
          this.posX += this.dx;
          this.posY += this.dy;
          this.sprite.setPosition(this.posX, this.posY);
          boolean hitTerrain = this.sprite.collidesWith(Config.mapLayer, false);
          if (hitTerrain) {
            this.setPhase(1);
            return;
          }
          int i = Config.moverCount;
          while (--i >= 0) {
            Actor other = Config.movers[i];
            if (other.inView && other.kind >> 5 == 9 && this.sprite.collidesWith(other.sprite, false)) {
              // Puts the shot flush against the side it came from: a left-moving shot at the
              // mover's right edge, a right-moving one at its left edge minus the shot's width.
              this.sprite.x = this.posX = other.posX + (this.facingLeft ? other.width : -this.width);
              this.setPhase(1);
              return;
            }
          }
          // Shots fired by kind 0 (the hero) hit enemies. Other shots only hit the player
          // while Config.vulnerable is set.
          if (this.fromHero) {
            int j = Config.monsterCount;
            while (--j >= 0) {
              Actor target = Config.monsters[j];
              if (target.inView && this.sprite.collidesWith(target.sprite, false)) {
                ++killCount;
                target.playMotion(3);
                this.setPhase(1);
                return;
              }
            }
            return;
          }
          boolean hitActor = this.sprite.collidesWith(Config.hero.sprite, false);
          if (hitActor && Config.vulnerable) {
            Config.hero.setMotion(3);
            this.setPhase(1);
          }
          return;
        }
        case 1:
          if (this.frameCount == this.sprite.frameCount()) {
            this.sprite = null;
            Config.shotCount = Config.removeActor(Config.shots, Config.shotCount, this);
          }
          break;
      }
    }
  }

  /**
   * Debris moves on a fixed 100 ms tick with gravity and no collision, and is removed 2000 ms
   * after the stateTime set at birth by spawnParticles.
   */
  void updateDebris() {
    if (AudioCanvas.lastTick - this.lastTick < 100L) {
      return;
    }
    this.lastTick = AudioCanvas.lastTick;
    this.dy++;
    this.posX += this.dx;
    this.posY += this.dy;
    this.sprite.setPosition(this.posX, this.posY);
    this.sprite.animate();
    boolean timedOut = AudioCanvas.lastTick - this.stateTime > 2000L;
    if (timedOut) {
      Config.debrisCount = Config.removeActor(Config.debris, Config.debrisCount, this);
    }
  }

  /**
   * Launches the player with dy -26 only while it falls faster than 4 px per tick and touches this
   * sprite; with applyGravity adding 2 per tick an unobstructed climb is 24+22+...+2 = 156 px.
   */
  void updateSpring() {
    boolean inView = Game.overlaps(Config.camX, Config.camY, Config.camRight, Config.camBottom, this.posX, this.posY, this.posX + this.width, this.posY + this.height) && this.state != 3;
    this.inView = inView;
    if (!(AudioCanvas.lastTick - this.lastTick < this.tickInterval)) {
      this.lastTick = AudioCanvas.lastTick;
      if (inView) {
        this.sprite.animate();
        ++this.frameCount;
        if (Config.hero.dy <= 4) {
          return;
        }
        boolean bouncePlayer = this.sprite.collidesWith(Config.hero.sprite, false);
        if (bouncePlayer) {
          Config.hero.dy = -26;
          Config.verticalLocked = false;
          if (Config.soundOn) {
            Config.playMusic(5);
          }
        }
      }
    }
  }

  /**
   * Action 0 stops a mover and remembers its state, 4 restores it, and 3 reverses it (2 becomes 1,
   * anything else 2). After reversing, a kind 9 mover stops. Other kinds pause because lastTick is
   * pushed 3000 ms ahead, so their next step comes about 3000 ms plus tickInterval later.
   */
  void setAction(int action) {
    switch (action) {
      case 0:
        this.savedState = this.state;
        this.state = 0;
        break;
      case 3:
        this.state = this.state == 2 ? 1 : 2;
        if (this.kind >> 5 == 9) {
          this.setAction(0);
        } else {
          this.lastTick += 3000L;
        }
        break;
      case 4:
        this.state = this.savedState;
        break;
    }
  }

  /**
   * State 1 steps patrolPos down by dx to rangeStart and state 2 up to rangeEnd, reversing at
   * either end. Kinds 3, 9 and 10 apply it to posY, the rest to posX. Only kind 10 halts while off
   * screen.
   */
  void moveAlongPath() {
    this.inView = Game.overlaps(Config.camX, Config.camY, Config.camRight, Config.camBottom, this.posX, this.posY, this.posX + this.width, this.posY + this.height);
    int kind = this.kind >> 5;
    if (!(kind == 10 && !this.inView)) {
      if (!(AudioCanvas.lastTick - this.lastTick < this.tickInterval)) {
        this.lastTick = AudioCanvas.lastTick;
        this.sprite.animate();
        switch (this.state) {
          case 0:
            // A stopped mover also skips the position write.
            return;
          case 1:
            this.patrolPos -= this.dx;
            if (this.patrolPos <= this.rangeStart) {
              this.patrolPos = this.rangeStart;
              this.setAction(3);
            }
            break;
          case 2:
            this.patrolPos += this.dx;
            if (this.patrolPos >= this.rangeEnd) {
              this.patrolPos = this.rangeEnd;
              this.setAction(3);
            }
            break;
        }
        switch (kind) {
          case 3:
          case 9:
          case 10:
            if (carrier == this) {
              // The carried player gets the same delta, which must be taken before posY is
              // overwritten below.
              Config.hero.sprite.y = Config.hero.posY += this.patrolPos - this.posY;
            }
            this.sprite.y = this.posY = this.patrolPos;
            break;
          default:
            if (carrier == this) {
              Config.hero.sprite.x = Config.hero.posX += this.patrolPos - this.posX;
            }
            this.sprite.x = this.posX = this.patrolPos;
            break;
        }
      }
    }
  }

  // Enemy animation state: 0-4, where 3 kills the enemy
  void playMotion(int motion) {
    switch (motion) {
      case 0:
        this.sprite.setFrames(this.frames[this.facingLeft ? 6 : 1]);
        this.state = 0;
        break;
      case 1:
        this.sprite.setFrames(this.frames[this.facingLeft ? 5 : 0]);
        this.state = 1;
        break;
      case 2:
        this.sprite.setFrames(this.frames[this.facingLeft ? 8 : 3]);
        this.state = 2;
        this.frameCount = 0;
        break;
      case 3:
        this.state = 3;
        // Death spawns eight debris particles; updatePatrol then reports the enemy as not in view,
        // which hides it from every test that checks inView.
        Actor.spawnParticles(this);
        if (Config.soundOn) {
          Config.playMusic(2);
        }
        Config.vibrate();
        break;
      case 4:
        this.sprite.setFrames(this.frames[this.facingLeft ? 7 : 2]);
        this.state = 4;
        this.frameCount = 0;
        break;
    }
  }

  /**
   * Walks an enemy along patrolPos at speed dy and plays the turn animation at each end. It
   * attacks when shotType is valid and pauseTicks have passed since stateTime. A dx of 0 or more
   * moves it along x, a negative dx along y.
   */
  void updatePatrol() {
    boolean inView = Game.overlaps(Config.camX, Config.camY, Config.camRight, Config.camBottom, this.posX, this.posY, this.posX + this.width, this.posY + this.height) && this.state != 3;
    this.inView = inView;
    if (!(AudioCanvas.lastTick - this.lastTick < this.tickInterval)) {
      this.lastTick = AudioCanvas.lastTick;
      if (inView) {
        this.sprite.animate();
        ++this.frameCount;
        switch (this.state) {
          case 1:
            this.patrolPos += this.facingLeft ? -this.dy : this.dy;
            if (this.facingLeft & this.patrolPos <= this.rangeStart | !this.facingLeft & this.patrolPos >= this.rangeEnd) {
              this.patrolPos = this.facingLeft ? this.rangeStart : this.rangeEnd;
              this.playMotion(2);
            }
            break;
          case 2:
            // The turn animation plays twice: after the first pass the facing flips and the turned
            // frames start, after the second the walk resumes.
            if (this.frameCount == this.sprite.frameCount()) {
              this.facingLeft = !this.facingLeft;
              this.sprite.setFrames(this.frames[this.facingLeft ? 9 : 4]);
            }
            if (this.frameCount == this.sprite.frameCount() << 1) {
              this.playMotion(1);
            }
            break;
          case 4:
            if (this.frameCount == this.sprite.frameCount()) {
              this.spawnProjectile();
              // An enemy whose range is a single point goes back to idle instead of walking.
              this.playMotion(this.rangeStart == this.rangeEnd ? 0 : 1);
            }
            break;
        }
        // Because spawnProjectile resets stateTime, attacks come at least pauseTicks apart.
        if (!(this.shotType < 0 || this.state == 4)) {
          if (!(AudioCanvas.lastTick - this.stateTime < this.pauseTicks)) {
            this.playMotion(4);
          }
        }
        if (this.dx >= 0) {
          this.sprite.x = this.posX = this.patrolPos;
        } else {
          this.sprite.y = this.posY = this.patrolPos;
        }
      }
    }
  }

  // Player movement/attack state: 0-10
  void setMotion(int motion) {
    // Every motion change resets dx to the walking speed of 4.
    this.dx = 4;
    // Motions: 0 idle, 1 run, 2 turn, 3 death, 4 attack, 5 jump windup, 6 airborne, 7 landing, 8
    // run until aligned, 9 and 10 turn a right or left press into a run or turn. Left-facing
    // frames are the right-facing index plus 9.
    switch (motion) {
      case 0:
        this.sprite.setFrames(this.frames[this.facingLeft ? 10 : 1]);
        this.state = 0;
        break;
      case 1:
        this.sprite.setFrames(this.frames[this.facingLeft ? 9 : 0]);
        this.state = 1;
        break;
      case 2:
        this.sprite.setFrames(this.frames[this.facingLeft ? 12 : 3]);
        this.state = 2;
        this.frameCount = 0;
        break;
      case 3:
        this.sprite.setFrames(this.frames[this.facingLeft ? 16 : 7]);
        this.dy = -19;
        this.state = 3;
        Config.lastTime = AudioCanvas.lastTick;
        this.frameCount = 0;
        if (Config.soundOn) {
          Config.playMusic(2);
        }
        Config.vibrate();
        break;
      case 4: {
        // An attack first tests targets with the body box. A hit starts the lever scene and
        // returns without changing state. A throw starts only when some ammo is held.
        this.sprite.setBounds(17, 9, 16, 41);
        int i = Config.leverCount;
        while (--i >= 0) {
          Actor target = Config.levers[i];
          boolean hitTarget = this.sprite.collidesWith(target.sprite, false);
          if (hitTarget) {
            Config.current = target;
            Config.lastTime = AudioCanvas.lastTick;
            Config.state = 10;
            Config.sceneStep = 0;
            return;
          }
        }
        if (ammoCount > 0) {
          this.sprite.setFrames(this.frames[this.facingLeft ? 11 : 2]);
          this.state = 4;
          this.frameCount = 0;
        }
        break;
      }
      case 5:
        if (leftHeld) {
          this.facingLeft = true;
        }
        if (rightHeld) {
          this.facingLeft = false;
        }
        // On the ground the take-off frames depend on whether a direction is held; in the air a
        // held direction only switches to running.
        if (this.dy == 0) {
          if (leftHeld | rightHeld) {
            this.sprite.setFrames(this.frames[this.facingLeft ? 14 : 5]);
          } else {
            this.sprite.setFrames(this.frames[this.facingLeft ? 17 : 8]);
          }
          this.state = 5;
          this.frameCount = 0;
        } else if (leftHeld | rightHeld) {
          this.setMotion(1);
        }
        break;
      case 6: {
        // Freezes the last windup frame: update calls this when frameCount equals the frame count,
        // so frameCount - 1 is the final index, and frameCount must be at least 1.
        int[] frames = new int[]{this.sprite.frames[this.frameCount - 1]};
        this.sprite.setFrames(frames);
        this.dx = 4;
        this.dy = -19;
        this.state = 6;
        anchorY = this.posY;
        Config.verticalLocked = true;
        break;
      }
      case 7:
        this.sprite.setFrames(this.frames[this.facingLeft ? 15 : 6]);
        this.state = 7;
        this.frameCount = 0;
        Config.verticalLocked = false;
        break;
      case 8:
        // Frames are set only when not already running, so an ongoing run animation continues.
        if (this.state != 1) {
          this.setMotion(1);
        }
        this.state = 8;
        break;
      case 9:
        this.setMotion(this.facingLeft ? 2 : 1);
        break;
      case 10:
        this.setMotion(this.facingLeft ? 1 : 2);
        break;
    }
  }

  /**
   * Adds 2 to dy up to a fall speed of 8 and moves by it. A jump at -19 rises 17+15+...+1 = 81 px
   * over nine ticks before falling.
   */
  void applyGravity() {
    this.dy += 2;
    if (this.dy > 8) {
      this.dy = 8;
    }
    fallStartY = this.posY;
    this.sprite.y = this.posY += this.dy;
  }

  /**
   * Tests the player's boxes and sets collisionFlags bits: 1 map, 2 mover, 4 mover side, 8 kind 10
   * inner hit, 16 standing on a kind 3 or 4 mover, 32 head, 64 feet, 128 left wall, 256 right
   * wall, 512 enemy, 1024 stomp. Boxes are relative to the sprite: body at 17,9 sized 16x41, feet
   * at 19,47 sized 12x3. Returns true when any bit is set.
   */
  boolean checkContacts() {
    collisionFlags = 0;
    // While dying, only a feet hit during a fall is reported, as 1 and 64, so update can land the
    // body.
    if (this.state == 3) {
      if (this.dy > 0) {
        this.sprite.setBounds(19, 47, 12, 3);
        boolean blocked = this.sprite.collidesWith(Config.mapLayer, false);
        if (blocked) {
          collisionFlags |= 0x41;
          hitRow = this.sprite.hitRow;
        }
      }
      return collisionFlags != 0;
    }
    touchedActor = null;
    touchedPlatform = null;
    this.sprite.setBounds(17, 9, 16, 41);
    int count = Config.moverCount;
    // Only the first overlapping visible mover and enemy are kept.
    for (int i = 0; i < count; i++) {
      Actor platform = Config.movers[i];
      if (platform.inView && this.sprite.collidesWith(platform.sprite, false)) {
        touchedPlatform = platform;
        collisionFlags |= 2;
        break;
      }
    }
    count = Config.monsterCount;
    for (int i = 0; i < count; i++) {
      Actor enemy = Config.monsters[i];
      if (enemy.inView && this.sprite.collidesWith(enemy.sprite, false)) {
        touchedActor = enemy;
        collisionFlags |= 0x200;
        break;
      }
    }
    if (this.sprite.collidesWith(Config.mapLayer, false)) {
      collisionFlags |= 1;
    }
    if (touchedPlatform != null) {
      Actor platform = touchedPlatform;
      Resource platformResource = platform.sprite;
      switch (platform.kind >> 5) {
        case 3:
        case 4:
          this.sprite.setBounds(19, 47, 12, 3);
          if (this.sprite.collidesWith(platformResource, false)) {
            collisionFlags |= 0x10;
          }
          break;
        case 9:
          collisionFlags |= 4;
          break;
        case 10:
          this.sprite.setBounds(19, 9, 12, 41);
          platformResource.setBounds(2, 0, platform.width - 4, platform.height);
          // Kind 10 uses a narrower body and a platform inset by 2 px a side. An inner hit gives
          // 8, which kills while Config.vulnerable is set. Otherwise 4 treats it as a side wall.
          collisionFlags |= this.sprite.collidesWith(platformResource, false) ? 8 : 4;
          // Restores the mover's bounds to those readState gave it, top inset by its dy.
          platformResource.setBounds(0, platform.dy, platform.width, platform.height - platform.dy);
          break;
      }
    }
    if ((collisionFlags & 1) != 0) {
      // A 2 px strip at the body's leading edge (x 17 facing left, 31 facing right) finds walls. A
      // 3 px strip then tests the feet when falling and the head otherwise.
      this.sprite.setBounds(17 + (this.facingLeft ? 0 : 14), 12, 2, 35);
      if (this.sprite.collidesWith(Config.mapLayer, false)) {
        collisionFlags |= this.facingLeft ? 128 : 256;
        wallColumn = this.sprite.hitColumn;
      }
      this.sprite.setBounds(19, 9 + (this.dy > 0 ? 38 : 0), 12, 3);
      if (this.sprite.collidesWith(Config.mapLayer, false)) {
        collisionFlags |= this.dy > 0 ? 64 : 32;
        hitRow = this.sprite.hitRow;
      }
    }
    if (touchedActor != null && this.dy > 0) {
      Actor enemy = touchedActor;
      Resource enemyBounds = enemy.sprite;
      // Stomp test: the player's lowest 7 px against the enemy's top 5 px, inset 2 px a side, only
      // while falling; the enemy's full bounds are restored afterwards.
      this.sprite.setBounds(17, 43, 16, 7);
      enemyBounds.setBounds(2, 0, enemy.width - 4, 5);
      boolean hitEnemy = this.sprite.collidesWith(enemyBounds, false);
      if (hitEnemy) {
        collisionFlags |= 0x400;
      }
      enemyBounds.setBounds(0, 0, enemy.width, enemy.height);
    }
    return collisionFlags != 0;
  }

  /**
   * One player tick: advance the current motion, apply gravity, resolve what checkContacts found,
   * then sync the sprite and kill the player below the map.
   */
  void update() {
    if (AudioCanvas.lastTick - this.lastTick < this.tickInterval) {
      return;
    }
    this.lastTick = AudioCanvas.lastTick;
    // Idle advances its animation once every 32 ticks; other states animate every tick.
    if ((this.frameCount & 31) == 0 || this.state != 0) {
      this.sprite.animate();
    }
    this.frameCount++;
    switch (this.state) {
      case 1:
        this.moveHorizontal();
        break;
      case 2:
        if (this.frameCount == this.sprite.frameCount()) {
          this.facingLeft = !this.facingLeft;
          this.sprite.setFrames(this.frames[this.facingLeft ? 13 : 4]);
        }
        if (this.frameCount == this.sprite.frameCount() << 1) {
          this.setMotion(this.facingLeft && leftHeld || !this.facingLeft && rightHeld ? 1 : 0);
        }
        break;
      case 3:
        // Dying holds on the second-to-last frame by stepping frameCount back; the last frame is
        // shown only on hitting the floor.
        if (this.frameCount == this.sprite.frameCount() - 1) {
          this.frameCount--;
          this.sprite.frame = this.sprite.frames[this.sprite.frameCount() - 2];
        }
        break;
      case 4:
        if (this.frameCount == this.sprite.frameCount()) {
          // A throw uses up one ammo only when its animation finishes, then fires.
          --ammoCount;
          this.spawnProjectile();
          this.setMotion(0);
        }
        break;
      case 5:
        if (this.frameCount == this.sprite.frameCount()) {
          this.setMotion(6);
        }
        break;
      case 6:
        if (leftHeld | rightHeld) {
          this.moveHorizontal();
        }
        break;
      case 7:
        if (this.frameCount == this.sprite.frameCount()) {
          if (jumpHeld) {
            this.setMotion(5);
            break;
          }
          if (leftHeld) {
            this.setMotion(10);
            break;
          }
          if (rightHeld) {
            this.setMotion(9);
            break;
          }
          this.setMotion(0);
        }
        break;
      case 8:
        this.moveHorizontal();
        // At posX 44 (remainder 4) one more 4 px step reaches 48, remainder 0, and stops.
        if (this.posX % 8 <= 3) {
          this.setMotion(0);
        }
        break;
    }
    this.applyGravity();
    if (this.checkContacts()) {
      if ((collisionFlags & 1) != 0) {
        // Wall pushes are skipped when the head hit the ceiling
        boolean canPush = true;
        if ((collisionFlags & 32) != 0) {
          this.dy = 0;
          // A head hit puts the sprite's top just under the hit tile row: row 4 with 16 px tiles
          // gives posY 80.
          this.posY = (hitRow + 1) * Config.mapLayer.tileHeight;
          canPush = false;
        } else if ((collisionFlags & 64) != 0) {
          this.dy = 0;
          // A feet hit stands the sprite on the tile row. Landing plays only if the snap left it
          // lower than before gravity and not on a mover, so flat walking (2 px gravity pushed
          // back to the same y) does not retrigger it.
          this.posY = hitRow * Config.mapLayer.tileHeight - this.height;
          if (this.state == 3) {
            this.sprite.frame = this.sprite.frames[this.sprite.frameCount() - 1];
          } else if (this.posY > fallStartY && (collisionFlags & 16) == 0) {
            this.setMotion(7);
          }
        }
        if (canPush && (this.state == 1 || this.state == 8 || this.state == 0 || this.state == 6)) {
          if ((collisionFlags & 128) != 0 && this.facingLeft) {
            // Puts the body's left edge (posX + 17) at the wall tile's right side: column 5 with
            // 16 px tiles gives posX 79. If the feet were also lifted this tick, that lift is
            // undone by one tile height.
            this.posX = (wallColumn + 1) * Config.mapLayer.tileWidth - 17;
            if ((collisionFlags & 64) != 0 && this.posY < fallStartY) {
              this.posY += Config.mapLayer.tileHeight;
            }
            this.setMotion(0);
          } else if ((collisionFlags & 256) != 0 && !this.facingLeft) {
            // Mirror case: column 5 with 16 px tiles gives posX 46, keeping the body left of the
            // tile.
            this.posX = wallColumn * Config.mapLayer.tileWidth - 34;
            if ((collisionFlags & 64) != 0 && this.posY < fallStartY) {
              this.posY += Config.mapLayer.tileHeight;
            }
            this.setMotion(0);
          }
        }
      }
      if ((collisionFlags & 2) != 0) {
        Actor platform = touchedPlatform;
        if ((collisionFlags & 16) != 0) {
          // The feet are placed at the mover's top inset. A first contact plays a landing if
          // falling faster than 4, and the mover becomes the carrier.
          this.posY = platform.posY + platform.dy - this.height;
          if (carrier != platform) {
            this.setMotion(this.dy > 4 ? 7 : 0);
          }
          Config.verticalLocked = false;
          carrier = platform;
          this.dy = 0;
        }
        if ((collisionFlags & 4) != 0) {
          // Compares the mover's centre with that of a 50 px wide player: a mover at x 100, width
          // 30, and a player at x 60 give 40 + (-10) = 30, so the mover is to the right. The
          // player is pushed back only when facing into it.
          int centerOffset = platform.posX - this.posX + (platform.width - 50 >> 1);
          if (this.facingLeft && centerOffset < 0) {
            this.posX = platform.posX + platform.width - 17;
            this.setMotion(0);
          }
          if (!this.facingLeft && centerOffset > 0) {
            this.posX = platform.posX - 34;
            this.setMotion(0);
          }
        }
        if ((collisionFlags & 8) != 0 && Config.vulnerable) {
          this.setMotion(3);
        }
      }
      if ((collisionFlags & 512) != 0) {
        if ((collisionFlags & 1024) != 0) {
          ++killCount;
          touchedActor.playMotion(3);
          touchedActor = null;
          // A stomp kills the enemy and bounces the player with dy -9, rising 7+5+3+1 = 16 px.
          this.dy = -9;
        } else if (Config.vulnerable) {
          this.setMotion(3);
        }
      }
    } else {
      // No contact at all ends any carrying.
      carrier = null;
    }
    // The lock ends once the player is back at or below anchorY or more than 9 px above the camera
    // top.
    if (Config.verticalLocked && (anchorY <= this.posY || this.posY + 9 < Config.camY)) {
      Config.verticalLocked = false;
    }
    this.sprite.setPosition(this.posX, this.posY);
    boolean fellOffMap = this.posY > Config.mapLayer.pixelHeight;
    if (fellOffMap && this.state != 3) {
      this.setMotion(3);
    }
  }

  /**
   * Steps dx px in the facing direction and clamps posX between 0 and pixelWidth minus width;
   * reaching either edge drops to idle.
   */
  void moveHorizontal() {
    this.posX += this.facingLeft ? -this.dx : this.dx;
    if (this.facingLeft) {
      if (this.posX < 0) {
        this.posX = 0;
        this.setMotion(0);
      }
    } else {
      int mapLimit = Config.mapLayer.pixelWidth - this.width;
      if (this.posX > mapLimit) {
        this.posX = mapLimit;
        this.setMotion(0);
      }
    }
    this.sprite.x = this.posX;
  }

  void toggleState() {
    // The state is also the shown frame, the same pairing readState and readDelta restore for kind
    // 8.
    this.sprite.setFrame(this.state = this.state == 0 ? 1 : 0);
  }

  void refreshVisible() {
    this.inView = Game.overlaps(Config.camX, Config.camY, Config.camRight, Config.camBottom, this.posX, this.posY, this.posX + this.width, this.posY + this.height);
  }

  void paint(Graphics graphics) {
    // Any actor with a negative dx first gets a line from y rangeStart to its centre.
    if (this.dx < 0) {
      graphics.setColor(1727848);
      int x = this.posX + (this.width >> 1);
      graphics.drawLine(x, this.rangeStart, x, this.posY + (this.height >> 1));
    }
    this.sprite.draw(graphics);
  }

  /**
   * Builds a shot from a type index. The offset comes from typeBytes (bytes 0-1 facing left, 2-3
   * facing right), the launch is 15 px sideways and 5 px up, and the shot starts in the flying
   * phase.
   */
  static Actor create(int x, int y, boolean facingLeft, short type, boolean fromHero) {
    short[] shorts = typeShorts[type];
    byte[] bytes = typeBytes[type];
    Actor actor = new Actor(Config.findImage(shorts[0]), shorts[1], shorts[2]);
    actor.frames = typeFrames[type];
    actor.tickInterval = shorts[3];
    actor.kind = typeIds[type];
    actor.posX = x + bytes[facingLeft ? 0 : 2];
    actor.posY = y + bytes[facingLeft ? 1 : 3];
    actor.facingLeft = facingLeft;
    actor.dx = facingLeft ? (byte) -15 : (byte) 15;
    actor.dy = -5;
    actor.fromHero = fromHero;
    actor.inView = true;
    actor.setPhase(0);
    return actor;
  }

  // Spawn debris particles at position
  static void spawnParticles(Actor source) {
    SpriteSet spriteSet = Config.findImage(800);
    int centerX = source.posX + (source.width >> 1);
    int centerY = source.posY + (source.height >> 1);
    int i = 8;
    while (--i >= 0) {
      Actor particle = new Actor(spriteSet, 4, 4);
      // nextInt() % 8 ranges from -7 to 7; a positive vertical value is negated so every particle
      // starts upward or level, while the horizontal sign is kept.
      int particleDx = Actor.random.nextInt() % 8;
      int particleDy = Actor.random.nextInt() % 8;
      particle.posX = centerX + particleDx;
      particle.posY = centerY + particleDy;
      particle.dx = (byte) particleDx;
      particle.dy = (byte) (particleDy > 0 ? -particleDy : particleDy);
      particle.lastTick = particle.stateTime = AudioCanvas.lastTick;
      Config.debris = Config.appendActor(Config.debris, Config.debrisCount, particle);
      Config.debrisCount++;
    }
  }

  /**
   * Reads one type record in this order: image id, width, height, tick interval, frame list count
   * and lists, the kind's extra shorts, then its extra bytes. The tables must already be sized by
   * loadTypes.
   */
  static void loadType(short typeId, int index, DataInputStream stream) throws Exception {
    int kind = typeId >> 5;
    short[] shorts = typeShorts[index] = new short[4 + extraShortCounts[kind]];
    shorts[0] = stream.readShort();
    shorts[1] = stream.readShort();
    shorts[2] = stream.readShort();
    shorts[3] = stream.readShort();
    short count = stream.readShort();
    // A count of 0 leaves typeFrames[index] null.
    if (count != 0) {
      int[][] frameArr = new int[count][];
      int i = 0;
      while (i < count) {
        frameArr[i++] = Game.readIntArray(stream);
      }
      typeFrames[index] = frameArr;
    }
    short extraCount = extraShortCounts[kind];
    int j = 0;
    while (j < extraCount) {
      shorts[4 + j++] = stream.readShort();
    }
    byte byteCount = extraByteCounts[kind];
    if (byteCount > 0) {
      Game.readFully(stream, typeBytes[index] = new byte[byteCount], 0, byteCount);
    }
  }

  void dispose() {
    // A second call finds sprite null and skips the release.
    if (this.sprite != null) {
      this.sprite.release();
    }
    this.frames = null;
    this.sprite = null;
  }

  static void releaseTypeData() {
    // With typeIds null there is nothing to clear, and only the tables are nulled.
    if (typeIds != null) {
      int i = typeIds.length;
      while (--i >= 0) {
        typeBytes[i] = null;
        typeShorts[i] = null;
        int[][] activeFrames = typeFrames[i];
        typeFrames[i] = null;
        if (activeFrames != null) {
          int j = activeFrames.length;
          while (--j >= 0) {
            activeFrames[j] = null;
          }
        }
      }
    }
    typeIds = null;
    typeBytes = null;
    typeShorts = null;
    typeFrames = null;
  }

  /**
   * Reads a type id, builds the actor from the tables, then reads the per-kind fields in
   * readState. An id missing from typeIds gives -1 and the table access throws.
   */
  static Actor readActor(DataInputStream stream) throws Exception {
    short type = stream.readShort();
    short index = findTypeIndex(type);
    short[] shorts = typeShorts[index];
    Actor actor = new Actor(Config.findImage(shorts[0]), shorts[1], shorts[2]);
    actor.frames = typeFrames[index];
    actor.tickInterval = shorts[3];
    actor.kind = type;
    actor.readState(stream, index);
    return actor;
  }

  static short findTypeIndex(int typeId) {
    // Searches from the end; returns -1 when the id is absent.
    short index = (short) typeIds.length;
    while (--index >= 0) {
      if (typeId == typeIds[index]) {
        return index;
      }
    }
    return -1;
  }

  void readState(DataInputStream stream, int index) throws Exception {
    this.sprite.setPosition(this.posX = stream.readShort(), this.posY = stream.readShort());
    this.sprite.setBounds(0, 0, this.width, this.height);
    short[] shorts = typeShorts[index];
    byte[] bytes = typeBytes[index];
    int kind = this.kind >> 5;
    switch (kind) {
      case 0:
        this.posY--;
        this.facingLeft = stream.readBoolean();
        downHeld = false;
        rightHeld = false;
        leftHeld = false;
        jumpHeld = false;
        this.shotType = findTypeIndex(shorts[4]);
        this.setMotion(0);
        break;
      case 1:
        this.rangeStart = stream.readShort();
        this.rangeEnd = stream.readShort();
        this.patrolPos = stream.readShort();
        this.facingLeft = stream.readBoolean();
        // bytes[0] is signed: its sign picks the axis in updatePatrol and its magnitude becomes
        // the speed in dy.
        this.dy = (byte) Math.abs(this.dx = bytes[0]);
        this.pauseTicks = shorts[5];
        this.shotType = findTypeIndex(shorts[4]);
        this.playMotion(this.rangeStart == this.rangeEnd ? 0 : 1);
        break;
      case 3:
      case 4:
      case 9:
      case 10:
        this.rangeStart = stream.readShort();
        this.rangeEnd = stream.readShort();
        this.patrolPos = stream.readShort();
        // Movers head to rangeStart (state 1) when not already there and, except kind 9, only when
        // starting at rangeEnd: with range 0..100 a start at 100 gives state 1 and a start at 50
        // gives state 2, while kind 9 at 50 gives state 1.
        this.facingLeft = this.rangeStart - this.patrolPos != 0;
        if (kind != 9) {
          this.facingLeft &= this.rangeEnd - this.patrolPos == 0;
        }
        this.state = this.facingLeft ? 1 : 2;
        this.dx = bytes[0];
        if (kind <= 4) {
          this.dy = bytes[1];
        }
        // dy is read only for kinds 3 and 4 and insets the collision box top; kinds 9 and 10 keep
        // the default 0.
        this.sprite.setBounds(0, this.dy, this.width, this.height - this.dy);
        break;
      case 8:
        // A kind 8 actor's state is also its sprite frame. rangeEnd is an index into
        // Config.movers, so it must be valid when this is read. State 0 stops that actor.
        this.sprite.setFrame(this.state = stream.readByte());
        this.rangeStart = stream.readShort();
        this.rangeEnd = stream.readShort();
        if (this.state == 0) {
          Config.movers[this.rangeEnd].setAction(0);
        }
        break;
    }
    // Starts the tick and shot timers from now.
    this.lastTick = this.stateTime = AudioCanvas.lastTick;
  }

  /**
   * Reads a writeState record onto an existing actor: the leading type short is skipped, then
   * position and the kind's fields are read in the same order.
   */
  void readDelta(DataInputStream stream) throws Exception {
    stream.readShort();
    this.sprite.setPosition(this.posX = stream.readShort(), this.posY = stream.readShort());
    switch (this.kind >> 5) {
      case 0:
        this.facingLeft = stream.readBoolean();
        ammoCount = stream.readShort();
        gemCount = stream.readShort();
        killCount = stream.readShort();
        break;
      case 1:
        this.facingLeft = stream.readBoolean();
        if (stream.readBoolean()) {
          this.state = 3;
        }
        // A dead enemy comes back in state 3 and hidden.
        this.inView = this.state != 3;
        this.patrolPos = stream.readInt();
        break;
      case 3:
      case 4:
      case 9:
      case 10:
        this.state = stream.readInt();
        this.savedState = stream.readInt();
        this.patrolPos = stream.readInt();
        if (this.kind >> 5 == 9) {
          // A kind 9 mover is marked as heading to rangeStart when it sits at rangeEnd.
          this.facingLeft = this.posY == this.rangeEnd;
        }
        break;
      case 8:
        this.sprite.setFrame(this.state = stream.readInt());
        break;
    }
  }

  /**
   * Reads the type id list and loads each type from obj.pak. When Config.reset is false the ids
   * are skipped, two bytes each, and the tables are kept. The inner loop exits only when
   * Game.currentId matches the id.
   */
  static void loadTypes(DataInputStream stream) throws Exception {
    if (!Config.reset) {
      stream.skip(stream.readShort() << 1);
      return;
    }
    typeIds = new short[stream.readShort()];
    typeShorts = new short[typeIds.length][];
    typeBytes = new byte[typeIds.length][];
    typeFrames = new int[typeIds.length][][];
    int i = 0;
    Game.openPack("obj.pak");
    for (; i < typeIds.length; i++) {
      short typeId;
      typeIds[i] = typeId = stream.readShort();
      while (typeId != Game.currentId) {
        Game.advance();
      }
      loadType(typeId, i, Game.nextStream());
    }
    Game.closePack();
  }

  /**
   * Writes the record readDelta expects, field for field; posX and posY go out as shorts, so only
   * their low 16 bits are kept.
   */
  void writeState(DataOutputStream stream) throws Exception {
    stream.writeShort(this.kind);
    stream.writeShort(this.posX);
    stream.writeShort(this.posY);
    switch (this.kind >> 5) {
      case 0:
        stream.writeBoolean(this.facingLeft);
        stream.writeShort(ammoCount);
        stream.writeShort(gemCount);
        stream.writeShort(killCount);
        break;
      case 1:
        stream.writeBoolean(this.facingLeft);
        stream.writeBoolean(this.state == 3);
        stream.writeInt(this.patrolPos);
        break;
      case 3:
      case 4:
      case 9:
      case 10:
        stream.writeInt(this.state);
        stream.writeInt(this.savedState);
        stream.writeInt(this.patrolPos);
        break;
      case 8:
        stream.writeInt(this.state);
        break;
    }
  }

  // Fires a projectile of type shotType from the current position
  void spawnProjectile() {
    // Resetting stateTime restarts the enemy's pauseTicks wait in updatePatrol.
    this.stateTime = AudioCanvas.lastTick;
    // The projectile type in shotType is a type-table index, and the shot spawns at this actor's
    // top-left.
    Actor shot = Actor.create(this.posX, this.posY, this.facingLeft, this.shotType, this.kind >> 5 == 0);
    Config.shots = Config.appendActor(Config.shots, Config.shotCount, shot);
    Config.shotCount++;
    if (Config.soundOn) {
      Config.playMusic(1);
    }
  }
}
