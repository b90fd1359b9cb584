/*
 * Runs the game screen as a state machine: the static field state decides what each drawContent
 * call does, moving from splash and main menu through stepwise loading, play, pause, name entry
 * and level results. Key presses, key releases and soft commands change state or the open menu,
 * while drawContent both advances the world and paints it. Loading takes one stage per drawContent
 * call. It first drops the previous menu or level, then reads either the main menu resources or
 * one level from lev.pak, driven by loadStage and loadingMenu. Nearly all data sits in static
 * fields shared by these methods. The record "fxcbcfg" holds settings and high scores, and
 * "fxcbsv" holds the resumable game, which saveGame, loadGame, checkSaveGame and resumeGame read
 * and write in one fixed layout.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance receives soft commands, key events and frame calls, but the game data lives in the
 * static fields below, so every method reads and writes the same shared state.
 */
class Config extends AudioCanvas implements CommandListener {
    // Actor followed by the camera during the lever scene
    static Actor current;
    // 0: title / digits; 1: menu background / status bar; 2: menu marker
    static Resource[] sprites = new Resource[3];
    // A saved game exists
    static boolean saveExists;
    /**
     * When true, camera mode 1 keeps camY and follows the hero only horizontally; every level load
     * clears it.
     */
    static boolean verticalLocked;
    /**
     * Set while a key is down on the main menu; the settings OK command checks it before calling
     * handleKey(1), and keyReleased in state 1 clears it.
     */
    static boolean keyHeld;
    // Level graphics have to be reloaded
    static boolean reset = true;
    // Loading leads to the main menu instead of a level
    static boolean loadingMenu;
    /**
     * Sound effect flag, copied to and from the first settings checkbox and stored in the settings
     * record.
     */
    static boolean soundOn;
    /**
     * Whether the main menu list is shown over the title picture; while it is false, the first key
     * or command only sets it and does nothing else.
     */
    static boolean menuOpen;
    /**
     * Gates the level and result music calls; mirrored by the second settings checkbox.
     */
    static boolean musicOn;
    /**
     * Becomes true once the whole cheatCode sequence has been typed on the main menu; during play
     * it enables the pound and star keys.
     */
    static boolean cheatsUnlocked;
    /**
     * Mirrored by the third settings checkbox, which is only read or written when that menu has
     * more than two checkboxes.
     */
    static boolean vibrationOn;
    /**
     * Starts true and is flipped by the pound key during play once cheats are unlocked.
     */
    static boolean vulnerable = true;
    /**
     * Each actor array pairs with a count field. Only entries below the count are updated, drawn
     * or saved, and shots and debris can carry spare slots left by appendActor.
     */
    static Actor[] items;
    static Actor[] movers;
    static Actor[] shots;
    /**
     * Step of the lever scene in state 10: even steps act once and odd steps wait about a second.
     */
    static byte sceneStep;
    /**
     * Number of cheatCode entries matched so far; a wrong key sets it back to 0.
     */
    static byte cheatIndex;
    /**
     * 0 centres the view on current; 1 follows the hero, moving at most 16 pixels per frame on
     * each axis.
     */
    static byte camMode;
    /**
     * The constructor sets it to -1, and the splash raises it once per 100 ms; at 2 the splash
     * ends.
     */
    static byte introPhase;
    /**
     * Lives besides the current one, shown as lives + 1 and saved with the game; each resume
     * lowers it by one.
     */
    static byte lives;
    /**
     * Six menus while the main menu is loaded, where menu k belongs to bit k of menuMask; two
     * during a level, the pause or result list and the name entry.
     */
    static MenuWidget[] menu;
    /**
     * Open only between level stages 101 and 111; stage 111 closes it and sets it to null.
     */
    static DataInputStream levelStream;
    static Actor[] debris;
    /**
     * Parallel to frameIds. The first baseFrameCount entries come from gr.pak in the constructor
     * and stay; the rest are each level's own images.
     */
    static SpriteSet[] frames;
    static Actor[] springs;
    /**
     * Tick of the last checkpoint save; touching the same checkpoint saves again only after 60000
     * ms.
     */
    static long lastSaveTime;
    /**
     * Tick from which the current stretch of play is timed; playTime plus lastTick minus
     * tickAnchor is the total play time.
     */
    static long tickAnchor;
    /**
     * Milliseconds of play accumulated before tickAnchor; only the end-of-level paths and loadGame
     * change it.
     */
    static long playTime;
    /**
     * Timestamp shared by the splash, the lever scene waits and the death delay; setting it back
     * in time makes a pending wait end sooner.
     */
    static long lastTime;
    static Actor[] monsters;
    static int itemCount;
    static int moverCount;
    static int shotCount;
    /**
     * Compared entry by entry with the values returned by AudioCanvas.mapKeyCode while the main
     * menu is open.
     */
    static int[] cheatCode = new int[]{49, 51, 48, 49, 51, 48};
    static int debrisCount;
    /**
     * Count of shared images loaded from gr.pak; level image entries start at this index.
     */
    static int baseFrameCount;
    /**
     * Four scores, best first, parallel to highScoreNames; addHighScore keeps that order.
     */
    static int[] highScores = new int[4];
    static int springCount;
    /**
     * 1-based number of the checkpoint last saved at; level start sets -1.
     */
    static int lastCheckpoint;
    /**
     * Read from the level file; 0xFFFFFF means the view is not filled before the layers are drawn.
     */
    static int backgroundColor;
    // Loading bar length (0-124)
    static int loadProgress;
    /**
     * Stages 0 to 8 release the previous content, stages from 100 load the menu or a level, and
     * 1024 matches no stage once loading is done.
     */
    static int loadStage;
    // Open submenu bits on the main menu; also used as a counter and score while loading
    static int menuMask;
    // Set to 9 once destroyApp has saved the settings
    static int exitCode;
    /**
     * Number of monsters in the level; also the denominator of the kill line in the results.
     */
    static int monsterCount;
    // 0=splash 1=main menu 2=gameplay 3=pause menu 4=resume loading 5=new high score 6=game over menu 7=level complete 8=game finished 9=loading 10=lever scene 11=state switch
    static int state;
    static int leverCount;
    /**
     * camX and camY are the top-left corner of the 132 by 160 view in map pixels; camRight and
     * camBottom are its far edges, recomputed every frame.
     */
    static int camX;
    static int camRight;
    static int camY;
    static int camBottom;
    /**
     * Null until the first level has loaded; load stage 2 uses this to skip level disposal.
     */
    static Actor hero;
    /**
     * Pause menu and name entry texts from gm.bin; indices 0 to 4 are used.
     */
    static String[] menuItems;
    static String[] highScoreNames = new String[4];
    /**
     * Texts from gm.bin: entries 0 to 3 build the level result lines, entries 5 to 8 the final
     * screen.
     */
    static String[] statusText;
    // Checkpoint rectangles as x1, y1, x2, y2; the last one ends the level
    static short[] checkpoints;
    /**
     * Image ids searched by findImage; each entry matches the frames entry at the same index.
     */
    static short[] frameIds;
    /**
     * Kill count when the level started, so the results show only this level's kills.
     */
    static short killsAtStart;
    /**
     * Level being played; key handling in state 7 treats 12 as past the last level.
     */
    static short levelIndex;
    /**
     * Highest level index entered so far; it limits the level select list and is stored with the
     * settings.
     */
    static short bestLevel;
    static Actor[] levers;
    /**
     * Filled by level stage 106 in the order parallax, backdrop, mapLayer, foreground; mapLayer's
     * size bounds the camera.
     */
    static TileMap backdrop;
    static TileMap foreground;
    static TileMap mapLayer;
    static TileMap parallax;

    /**
     * Reads the settings, prepares the title picture and loads the shared images from gr.pak,
     * which level loading later extends with level images.
     */
    Config() throws Exception {
        super(false);
        introPhase = -1;
        // Only this string list of mn.bin is used here, and only as default high-score names.
        DataInputStream mnBin = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
        String[] texts = Game.readStrings(mnBin);
        mnBin.close();
        // If the settings record can't be read, texts[2] to texts[5] become the default names.
        loadSettings(texts);
        state = 0;
        DataInputStream menuPak = Game.openEntry("menu.pak", 0);
        SpriteSet spr = AudioCanvas.readSpriteSet((short) 0, menuPak);
        sprites[0] = new Resource(spr, spr.frameWidth, spr.frameHeight);
        // 132 - w >> 1 means (132 - w) / 2 because subtraction binds tighter than the shift; a
        // picture 100 pixels wide lands at x 16.
        sprites[0].setPosition(132 - spr.frameWidth >> 1, 176 - spr.frameHeight >> 1);
        menuPak.close();
        Game.openPack("gr.pak");
        // One base entry per id in the pack now open.
        baseFrameCount = Game.currentIds.length;
        frameIds = new short[baseFrameCount];
        frames = new SpriteSet[baseFrameCount];
        for (int n = 0; n < baseFrameCount; n++) {
            // The id comes from Game.currentId before Game.nextStream reads that entry.
            frameIds[n] = Game.currentId;
            frames[n] = AudioCanvas.readSpriteSet(frameIds[n], Game.nextStream());
        }
        Game.closePack();
    }

    /** Inserts the score into the high score table if it beats an entry. */
    static void addHighScore(String name, int score) {
        // A score must be strictly greater to place, so ties do not enter. Example: table 80, 68,
        // 55, 32 and score 60: rows 0 and 1 are skipped, at row 2 the entries 55 and 32 shift
        // down, 32 falls off, and 60 is stored at row 2.
        for (int r = 0; r < 4; r++) {
            if (score <= highScores[r]) continue;
            // Moves rows r to 2 into rows r + 1 to 3; the old fourth row is overwritten.
            System.arraycopy(highScores, r, highScores, r + 1, 3 - r);
            System.arraycopy(highScoreNames, r, highScoreNames, r + 1, 3 - r);
            highScoreNames[r] = name;
            highScores[r] = score;
            return;
        }
    }

    /** Grows the array by 4 when full, stores obj at index count. Returns the array. */
    static Actor[] appendActor(Actor[] arr, int count, Actor obj) {
        // Growth is by four slots, so an array of 24 becomes 28 on the 25th entry. Callers must
        // keep the returned array, since it may be a new one.
        if (count == arr.length) {
            Actor[] grown = new Actor[count + 4];
            System.arraycopy(arr, 0, grown, 0, count);
            arr = grown;
        }
        arr[count] = obj;
        return arr;
    }

    /**
     * Sets saveExists from the saved lives byte without loading the game; a stored lives byte of 0
     * or less counts as no save.
     */
    static void checkSaveGame() {
        try {
            DataInputStream savedata = Game.readRecord("fxcbsv");
            savedata.readShort();
            // Only the level index and lives byte are read. Any failure, including no record,
            // counts as no save.
            saveExists = savedata.readByte() > 0;
            savedata.close();
        } catch (Exception e) {
            saveExists = false;
        }
    }

    /**
     * Handles soft commands per state. Any exception is caught and ignored, so changes made before
     * it stay in place.
     */
    public void commandAction(Command cmd, Displayable scr) {
        try {
            switch (state) {
                case 0: {
                    // Puts lastTime 101 ms behind lastTick, so the next splash frame sees more
                    // than 100 ms passed and advances at once.
                    lastTime = AudioCanvas.lastTick - 100L - 1L;
                    return;
                }
                case 1: {
                    // Bit 0 means the main list itself is the active menu.
                    if ((menuMask & 1) != 0) {
                        if (!menuOpen) {
                            menuOpen = true;
                            return;
                        }
                        if (cmd.getCommandType() == Command.BACK) {
                            menuOpen = false;
                            return;
                        }
                        if (cmd.getCommandType() != Command.OK) return;
                        // without a saved game the first entry is missing
                        int choice = menu[0].selected + (saveExists ? 0 : 1);
                        switch (choice) {
                            case 0: {
                                // Resume: state 4 loads the saved level, and the last load stage
                                // calls loadGame because state is 4.
                                state = 4;
                                levelIndex = Game.readRecord("fxcbsv").readShort();
                                // reset true makes the load free and reload the level images.
                                reset = true;
                                AudioCanvas.stopMusic(0);
                                Game.setActive(false);
                                return;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                // Opens submenu number choice by making its bit the only one set;
                                // choice 2, for example, gives menuMask 4 and menu[2], the
                                // checkbox list.
                                menuMask = 1 << choice;
                                return;
                            }
                            case 6: {
                                Game.quit();
                                return;
                            }
                        }
                        return;
                    }
                    // Level select list.
                    if ((menuMask & 2) != 0) {
                        if (cmd.getCommandType() == Command.BACK) {
                            menuMask = 1;
                            return;
                        }
                        if (cmd.getCommandType() == Command.OK) {
                            int selectedLevel = menu[1].selected;
                            // Every entry except the last starts that level index as a fresh run:
                            // three lives besides the current one, ten ammo, no kills or gems.
                            if (selectedLevel < menu[1].itemCount - 1) {
                                levelIndex = (short) menu[1].selected;
                                lives = 3;
                                Actor.ammoCount = 10;
                                Actor.killCount = 0;
                                Actor.gemCount = 0;
                                AudioCanvas.stopMusic(0);
                                state = 9;
                                reset = true;
                                Game.setActive(false);
                                return;
                            }
                            // The last entry instead shrinks the list to two entries, the first
                            // one and the chosen last one, and selects the second.
                            menu[1].items[1] = menu[1].items[selectedLevel];
                            menu[1].itemCount = 2;
                            menu[1].selected = 1;
                            menu[1].firstVisible = 0;
                            return;
                        }
                    }
                    // Menus 3, 4 and 5 only show content; any command returns to the main list.
                    if ((menuMask & 0x38) != 0) {
                        menuMask = 1;
                        return;
                    }
                    if ((menuMask & 4) != 0) {
                        if (cmd.getCommandType() == Command.BACK) {
                            // BACK copies the checkboxes into the flags and lets
                            // AudioCanvas.checkState react to the new values before returning to
                            // the main list.
                            soundOn = menu[2].checked[0];
                            musicOn = menu[2].checked[1];
                            if (menu[2].checked.length > 2) {
                                vibrationOn = menu[2].checked[2];
                            }
                            menuMask = 1;
                            AudioCanvas.checkState();
                            return;
                        }
                        // keyHeld works as a guard: OK toggles the highlighted entry through
                        // handleKey(1) only when no menu key is held, and the flag is cleared
                        // right after.
                        if (cmd.getCommandType() != Command.OK || keyHeld) return;
                        keyHeld = true;
                        menu[2].handleKey(1);
                        keyHeld = false;
                        return;
                    }
                    return;
                }
                case 2: {
                    // Any command during play opens the pause menu.
                    buildPauseMenu();
                    state = 3;
                    return;
                }
                case 3: {
                    // No break follows: after BACK sets state 2, control falls into case 6, which
                    // returns because the command is not OK; an OK command runs handleSelect for
                    // the pause menu too.
                    if (cmd.getCommandType() == Command.BACK) {
                        state = 2;
                    }
                }
                case 6: {
                    if (cmd.getCommandType() != Command.OK) return;
                    handleSelect();
                    return;
                }
                case 5: {
                    // BACK is passed to the name entry as key 2; the OK check below then returns.
                    if (cmd.getCommandType() == Command.BACK) {
                        menu[1].handleKey(2);
                    }
                    if (cmd.getCommandType() != Command.OK) return;
                    // menuMask still holds the score computed by handleSelect, and the typed name
                    // is the only item of menu[1].
                    addHighScore(menu[1].items[0], menuMask);
                    // State 11 runs one more world frame and then switches to menuMask, here 9,
                    // the loading state.
                    state = 11;
                    menuMask = 9;
                    Game.setActive(true);
                    return;
                }
            }
        }
        catch (Exception exception) {}
    }

    /** Fills menu0 with the level result lines, or the final texts when not completed. */
    static void showResults(boolean completed) {
        MenuWidget mw = menu[0];
        // setItemCount(4) sizes the list, and itemCount 0 empties it before the four lines are
        // added.
        mw.setItemCount(4);
        mw.itemCount = 0;
        mw.title = "";
        mw.type = 2;
        mw.flags = 90;
        if (completed) {
            // Example: playTime 3725000 ms gives 3725 s, so 1 hour, rest 125, 2 minutes and 5
            // seconds, written as 1:2:5 after statusText[3] with no zero padding.
            int totalSeconds = (int) (playTime / 1000L);
            String hr = new StringBuffer().append(statusText[3]).append(totalSeconds / 3600).append(":").toString();
            int rest = totalSeconds % 3600;
            String min = new StringBuffer().append(hr).append(rest / 60).append(":").toString();
            String timeStr = new StringBuffer().append(min).append(rest % 60).toString();
            mw.addItem(statusText[0]);
            mw.addItem(statusText[1]);
            // Kills made in this level, out of the level's monster count.
            mw.addItem(new StringBuffer().append(statusText[2]).append(Actor.killCount - killsAtStart).append("/").append(monsterCount).toString());
            mw.addItem(timeStr);
        } else {
            mw.addItem(statusText[5]);
            mw.addItem(statusText[6]);
            mw.addItem(statusText[7]);
            mw.addItem(statusText[8]);
        }
        mw.measure();
    }

    /** Rebuilds the pause menu (menu0) with the item set for the current state. */
    static void buildPauseMenu() {
        checkSaveGame();
        MenuWidget pm = menu[0];
        pm.itemCount = 0;
        // Starts on the second entry; handleSelect maps entry 0, entry 1 and any later entry to
        // their actions.
        pm.selected = 1;
        pm.addItem(menuItems[2]);
        pm.addItem(menuItems[4]);
        // The game-over menu, state 6, leaves out the third entry, so there only entries 0 and 1
        // exist.
        if (state != 6) {
            pm.addItem(menuItems[3]);
        }
        pm.measure();
        // Capped at the 176-pixel screen height.
        if (pm.height > 176) {
            pm.height = 176;
        }
    }

    /**
     * Called per frame. It draws the screen for the current state, and for states 2, 10 and 11 it
     * first advances the world, the camera, the checkpoints and the death check. Any Throwable
     * ends the frame quietly.
     */
    void drawContent(Graphics g) {
        try {
            g.setClip(0, 0, 132, 176);
            switch (state) {
                case 0: {
                    // The splash only does work, including repainting, on frames where more than
                    // 100 ms have passed since lastTime.
                    if (AudioCanvas.lastTick - lastTime > 100L) {
                        lastTime = AudioCanvas.lastTick;
                        introPhase++;
                        // introPhase goes from -1 to 0, 1 and 2: phase 0 shows the title picture
                        // from the constructor, phase 1 swaps in the splash from sp1.bin, and
                        // phase 2 switches to state 9.
                        if (introPhase >= 2) {
                            state = 9;
                            return;
                        }
                        if (introPhase > 0) {
                            DataInputStream sp1Bin = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp1.bin"));
                            SpriteSet splash = AudioCanvas.readSpriteSet((short) 0, sp1Bin);
                            sp1Bin.close();
                            sprites[0] = new Resource(splash, splash.frameWidth, splash.frameHeight);
                            sprites[0].setPosition(132 - splash.frameWidth >> 1, 176 - splash.frameHeight >> 1);
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, 132, 176);
                        drawLoadingBar(g);
                    }
                    return;
                }
                case 1: {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                    sprites[0].draw(g);
                    if (menuOpen) {
                        // draw the highest open submenu
                        int k = 6;
                        while (--k >= 0) {
                            if ((menuMask & 1 << k) != 0) {
                                menu[k].draw(g);
                                break;
                            }
                        }
                    }
                    // Bit 6 is set by the finished cheat sequence and shows sprites[1] over the
                    // menu until the next key hides it.
                    if ((menuMask & 0x40) != 0) {
                        sprites[1].draw(g);
                    }
                    return;
                }
                // States 2 and 11 draw nothing here and go straight to the world update below.
                case 2:
                case 11:
                    break;
                case 3:
                case 6:
                case 7:
                case 8: {
                    // Pause, game over and result screens draw the world without updating it, then
                    // menu[0] on top.
                    drawWorld(g);
                    menu[0].draw(g);
                    return;
                }
                case 4:
                case 9: {
                    // One loading step per frame, then the bar with the progress it set.
                    updateLoading(g);
                    drawLoadingBar(g);
                    return;
                }
                case 5: {
                    // Name entry is drawn alone, without the world behind it.
                    menu[1].draw(g);
                    return;
                }
                case 10: {
                    // odd steps wait a second before the next step
                    if (AudioCanvas.lastTick - lastTime > 1000L && (sceneStep & 1) == 1) {
                        ++sceneStep;
                    }
                    switch (sceneStep) {
                        case 0: {
                            // Step 0 flips the lever that started the scene and starts a
                            // one-second wait.
                            current.toggleState();
                            ++sceneStep;
                            lastTime = AudioCanvas.lastTick;
                            break;
                        }
                        case 2: {
                            // Step 2 moves the camera focus to the mover whose index is stored in
                            // the lever's rangeEnd and centres on it with camMode 0.
                            current = movers[current.rangeEnd];
                            camMode = 0;
                            ++sceneStep;
                            lastTime = AudioCanvas.lastTick;
                            break;
                        }
                        case 4: {
                            // Step 4 sets that mover's action from its state: 4 when its state is
                            // 0, otherwise 0.
                            current.setAction(current.state == 0 ? 4 : 0);
                            ++sceneStep;
                            lastTime = AudioCanvas.lastTick;
                            break;
                        }
                        case 5: {
                            // Step 5 is odd, so it waits. While this kind of mover is not in state
                            // 0, lastTime is held 333 ms behind lastTick each frame, so the
                            // one-second wait can't run out; once its state is 0, about 667 ms
                            // remain.
                            if (current.kind >> 5 == 9 && current.state != 0) {
                                lastTime = AudioCanvas.lastTick - 333L;
                            }
                            break;
                        }
                        case 6: {
                            // Step 6 returns to play; camX snaps to the hero at once, without the
                            // 16-pixel limit.
                            state = 2;
                            current = null;
                            camMode = 1;
                            camX = cameraX();
                            break;
                        }
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            // Movers move before the hero updates; then the camera, the other actor groups, the
            // checkpoint test and the drawing follow in that order.
            int n = moverCount;
            while (--n >= 0) {
                movers[n].moveAlongPath();
            }
            hero.update();
            switch (camMode) {
                case 0: {
                    // Mode 0 centres on current: posX minus half the 132-pixel width, clamped to 0
                    // and to pixelWidth - 132. Example on a 1000-pixel map: posX 50 gives 0, and
                    // posX 990 gives 924, cut to 868.
                    int cx = current.posX - 66;
                    camX = cx > 0 ? cx : 0;
                    if (camX + 132 > mapLayer.pixelWidth) {
                        camX = mapLayer.pixelWidth - 132;
                    }
                    camY = cameraY(current.posY);
                    break;
                }
                case 1: {
                    int prev = hero.posX;
                    int oldX = camX;
                    camX = cameraX();
                    // Mode 1 moves at most 16 pixels per frame toward the target. Example: old
                    // camX 100 and target 140 give 116, then 132, then 140.
                    if (Math.abs(camX - oldX) > 16) {
                        camX = oldX + (oldX < camX ? 16 : -16);
                    }
                    if (!verticalLocked) {
                        int oldY = camY;
                        camY = cameraY(hero.posY);
                        if (Math.abs(camY - oldY) > 16) {
                            camY = oldY + (oldY < camY ? 16 : -16);
                        }
                    }
                    break;
                }
            }
            camRight = camX + 132;
            // The view is 160 pixels high; the bottom 16 rows of the 176-pixel screen hold the
            // status bar.
            camBottom = camY + 160;
            // Hero box of 16 by 41 pixels at offset 17, 9 from its position; the checkpoint test
            // below uses the same box.
            hero.sprite.setBounds(17, 9, 16, 41);
            int i = monsterCount;
            while (--i >= 0) {
                monsters[i].updatePatrol();
            }
            i = shotCount;
            while (--i >= 0) {
                shots[i].updateShot();
            }
            i = itemCount;
            while (--i >= 0) {
                items[i].tickPickup();
            }
            i = leverCount;
            while (--i >= 0) {
                levers[i].refreshVisible();
            }
            i = springCount;
            while (--i >= 0) {
                springs[i].updateSpring();
            }
            i = debrisCount;
            while (--i >= 0) {
                debris[i].updateDebris();
            }
            // Example: a hero at 200, 100 gives the box 217, 109 to 233, 150.
            int x1 = hero.posX + 17;
            int y1 = hero.posY + 9;
            int x2 = x1 + 16;
            int y2 = y1 + 41;
            int index = 0;
            while (index < checkpoints.length) {
                // Each test consumes four entries left to right, so after a hit index points just
                // past that rectangle. index equal to the array length therefore means the last
                // rectangle, which ends the level, was touched.
                if (!Game.overlaps(x1, y1, x2, y2, checkpoints[index++], checkpoints[index++], checkpoints[index++], checkpoints[index++])) continue;
                // Touching the last rectangle adds the running time to playTime, builds the result
                // lines and switches to state 7, with the level-end music when music is on.
                if (index == checkpoints.length) {
                    playTime += AudioCanvas.lastTick - tickAnchor;
                    showResults(true);
                    state = 7;
                    if (musicOn) {
                        AudioCanvas.stopMusic(0);
                        AudioCanvas.playMusic(7);
                    }
                } else {
                    // save on a new checkpoint, or again after a minute
                    i = index >> 2;
                    // index >> 2 is the 1-based rectangle number: the first rectangle gives index 4
                    // and number 1. The -1 set at level start never matches, so the first
                    // checkpoint touched always saves.
                    if (lastCheckpoint != i || AudioCanvas.lastTick - lastSaveTime > 60000L) {
                        lastCheckpoint = i;
                        lastSaveTime = AudioCanvas.lastTick;
                        saveGame();
                    }
                }
                break;
            }
            drawWorld(g);
            // State 11 bridges one frame: the update and the drawing ran once, and now the state
            // stored in menuMask takes over, such as 9 to load or 4 to resume.
            if (state == 11) {
                state = menuMask;
                return;
            }
            // Once the hero is in state 3 and more than 3000 ms have passed since lastTime, a
            // usable save restarts play through resumeGame; otherwise the game-over menu opens.
            if (hero.state == 3 && AudioCanvas.lastTick - lastTime > 3000L) {
                checkSaveGame();
                if (saveExists) {
                    resumeGame();
                    return;
                }
                state = 6;
                buildPauseMenu();
            }
            return;
        }
        catch (Throwable t) {
            return;
        }
    }

    /** Draws the status bar, the parallax background, the tile layers and all visible actors. */
    static void drawWorld(Graphics g) {
        // The status bar comes first at y 160: lives are shown as lives + 1 ending at x 23, gems
        // at x 76 and ammo at x 119, each right-aligned by drawNumber.
        sprites[1].draw(g);
        drawNumber(g, lives + 1, 23);
        drawNumber(g, Actor.gemCount, 76);
        drawNumber(g, Actor.ammoCount, 119);
        // Any colour other than 0xFFFFFF clears the 132 by 160 view first.
        if (backgroundColor != 0xFFFFFF) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, 132, 160);
        }
        int pcX = 0;
        int pcY = 0;
        // The parallax layer scrolls in proportion: pcX = camX * (parallax width - 132) / (map
        // width - 132). Example: map 1132, parallax 332 and camX 500 give 500 * 200 / 1000 = 100.
        // A map exactly one screen wide keeps the offset at 0 and skips the division.
        if (mapLayer.pixelWidth - 132 != 0) {
            pcX = camX * (parallax.pixelWidth - 132) / (mapLayer.pixelWidth - 132);
        }
        if (mapLayer.pixelHeight - 160 != 0) {
            pcY = camY * (parallax.pixelHeight - 160) / (mapLayer.pixelHeight - 160);
        }
        // clipRect at the translated origin still covers screen 0, 0 to 132, 160, and the
        // translate back restores screen coordinates before the camera translate.
        g.translate(-pcX, -pcY);
        g.clipRect(pcX, pcY, 132, 160);
        parallax.draw(g);
        g.translate(pcX, pcY);
        g.translate(-camX, -camY);
        g.clipRect(camX, camY, 132, 160);
        backdrop.draw(g);
        // Drawing order: movers behind the map layer; monsters, springs, items, shots, debris,
        // hero and levers in front; foreground last.
        int moverIdx = moverCount;
        while (--moverIdx >= 0) {
            Actor mover = movers[moverIdx];
            if (mover.inView) {
                mover.sprite.draw(g);
            }
        }
        mapLayer.draw(g);
        int monsterIdx = monsterCount;
        while (--monsterIdx >= 0) {
            Actor pMonster = monsters[monsterIdx];
            if (pMonster.inView) {
                pMonster.paint(g);
            }
        }
        int springIdx = springCount;
        while (--springIdx >= 0) {
            Actor spring = springs[springIdx];
            if (spring.inView) {
                spring.sprite.draw(g);
            }
        }
        int worldItemIdx = itemCount;
        while (--worldItemIdx >= 0) {
            Actor pItem = items[worldItemIdx];
            if (pItem.inView) {
                pItem.sprite.draw(g);
            }
        }
        // Shots and debris are drawn without the inView check.
        int shotIdx = shotCount;
        while (--shotIdx >= 0) {
            shots[shotIdx].sprite.draw(g);
        }
        int debrisIdx = debrisCount;
        while (--debrisIdx >= 0) {
            debris[debrisIdx].sprite.draw(g);
        }
        hero.sprite.draw(g);
        int leverIdx = leverCount;
        while (--leverIdx >= 0) {
            Actor lever = levers[leverIdx];
            if (lever.inView) {
                lever.sprite.draw(g);
            }
        }
        foreground.draw(g);
        // Undoes the camera translate, so later drawing, such as the menu in states 3 and 6 to 8,
        // uses screen coordinates.
        g.translate(camX, camY);
    }

    /**
     * Draws sprites[0] when present, then a frame at y 169 and a bar of loadProgress pixels from x
     * 4; 124 is the full length.
     */
    static void drawLoadingBar(Graphics g) {
        if (sprites != null && sprites[0] != null) {
            sprites[0].draw(g);
        }
        g.setColor(6316128);
        g.drawRect(2, 169, 127, 5);
        g.setColor(16736352);
        g.fillRect(4, 171, loadProgress, 2);
    }

    /** Draws value right-aligned with the digit sprite, ending at x. */
    static void drawNumber(Graphics g, int value, int x) {
        Resource digits = sprites[0];
        // Draws at least one digit, so 0 shows as a single 0. Example: 107 ending at x 119 draws 7
        // at 119, 0 at 111 and 1 at 103, all at y 165.
        do {
            // The frame index is the digit itself, so frames 0 to 9 of the digit sprite are used.
            digits.frame = value % 10;
            digits.setPosition(x, 165);
            digits.draw(g);
            x -= 8;
            value /= 10;
        } while (value > 0);
    }

    /** Runs one step of the loading sequence (unload, then menu or level load). */
    static void updateLoading(Graphics g) throws Exception {
        // Each call does one stage; drawContent calls this on every frame in states 4 and 9.
        // loadProgress is cleared here and set by the stage that runs.
        loadProgress = 0;
        switch (loadStage) {
            case 0: {
                // The bar is drawn once while sprites[0] still holds the old picture, before the
                // sprites are cleared.
                drawLoadingBar(g);
                AudioCanvas.resetBuffer();
                checkpoints = null;
                Game.clearRefs(menu, 3);
                menu = null;
                Game.clearRefs(sprites, 1);
                loadProgress = 1;
                ++loadStage;
                break;
            }
            case 1: {
                Game.clearRefs(statusText, 0);
                statusText = null;
                Game.clearRefs(menuItems, 0);
                menuItems = null;
                loadProgress = 2;
                ++loadStage;
                break;
            }
            case 2: {
                if (hero == null) {
                    // nothing loaded yet
                    loadProgress = 7;
                    // Without a loaded level, stages 3 to 5, which free the level's actors, are
                    // skipped.
                    loadStage = 6;
                    return;
                }
                hero.dispose();
                hero = null;
                mapLayer.release();
                backdrop.release();
                parallax.release();
                // A level can have fewer than four maps, so foreground may be null here.
                if (foreground != null) {
                    foreground.release();
                }
                foreground = null;
                parallax = null;
                backdrop = null;
                mapLayer = null;
                loadProgress = 3;
                ++loadStage;
                break;
            }
            case 3: {
                Game.clearRefs(monsters, 2);
                monsters = null;
                Game.clearRefs(movers, 2);
                movers = null;
                loadProgress = 4;
                ++loadStage;
                break;
            }
            case 4: {
                Game.clearRefs(items, 2);
                items = null;
                Game.clearRefs(debris, 2);
                debris = null;
                Game.clearRefs(springs, 2);
                springs = null;
                loadProgress = 6;
                ++loadStage;
                break;
            }
            case 5: {
                Game.clearRefs(levers, 2);
                levers = null;
                Game.clearRefs(shots, 2);
                shots = null;
                // Actor's shared carrier, touched actor and touched platform references are
                // disposed and cleared with the rest of the level.
                if (Actor.carrier != null) {
                    Actor.carrier.dispose();
                }
                if (Actor.touchedActor != null) {
                    Actor.touchedActor.dispose();
                }
                if (Actor.touchedPlatform != null) {
                    Actor.touchedPlatform.dispose();
                }
                Actor.touchedPlatform = null;
                Actor.touchedActor = null;
                Actor.carrier = null;
                loadProgress = 7;
                ++loadStage;
                break;
            }
            case 6: {
                // Type data is freed only when images are reloaded; level stage 105 loads types
                // for every level.
                if (reset) {
                    Actor.releaseTypeData();
                }
                loadProgress = 9;
                ++loadStage;
                break;
            }
            case 7: {
                // free the level frames one per step when graphics are reloaded
                if (reset && frames != null) {
                    // menuMask is reused as the index of the next level image to free, starting
                    // just past the shared images.
                    menuMask = baseFrameCount;
                    ++loadStage;
                    break;
                }
                loadProgress = 24;
                loadStage = 100;
                break;
            }
            case 8: {
                // Example with 10 shared and 30 total images: after freeing the 10th level image,
                // menuMask is 20, so 8 + 12 * 10 / 20 = 14 percent and loadProgress 124 * 14 / 100
                // = 17. Over this stage the bar runs from 9 to 24.
                if (menuMask < frameIds.length) {
                    if (frames[menuMask] != null) {
                        frames[menuMask].release();
                    }
                    frames[menuMask] = null;
                    ++menuMask;
                    loadProgress = 124 * (8 + 12 * (menuMask - baseFrameCount) / (frameIds.length - baseFrameCount)) / 100;
                } else {
                    loadProgress = 24;
                    loadStage = 100;
                }
                // Returns early, so stage 8 skips the menu or level switch and the pause below;
                // after the last image, stage 100 runs on the next call.
                return;
            }
        }
        // A stage that has just set loadStage to 100 falls into this switch in the same call, so
        // the jump from stage 7 runs stage 100 at once.
        if (loadingMenu) {
            switch (loadStage) {
                case 100: {
                    checkSaveGame();
                    menuOpen = false;
                    DataInputStream sp1Bin = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp1.bin"));
                    SpriteSet splash = AudioCanvas.readSpriteSet((short) 0, sp1Bin);
                    sp1Bin.close();
                    sprites[0] = new Resource(splash, splash.frameWidth, splash.frameHeight);
                    sprites[0].setPosition(132 - splash.frameWidth >> 1, 176 - splash.frameHeight >> 1);
                    loadProgress = 44;
                    ++loadStage;
                    break;
                }
                case 101: {
                    DataInputStream menuPak = Game.openEntry("menu.pak", 1);
                    SpriteSet overlay = AudioCanvas.readSpriteSet((short) 0, menuPak);
                    sprites[1] = new Resource(overlay, overlay.frameWidth, overlay.frameHeight);
                    sprites[1].setPosition(132 - overlay.frameWidth >> 1, 176 - overlay.frameHeight >> 1);
                    SpriteSet arrows = AudioCanvas.readSpriteSet((short) 1024, menuPak);
                    sprites[2] = new Resource(arrows, arrows.frameWidth, arrows.frameHeight);
                    menuPak.close();
                    loadProgress = 64;
                    ++loadStage;
                    break;
                }
                case 102: {
                    DataInputStream mnBin = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                    // The leading string list of mn.bin is read and dropped to reach the colours
                    // and font stored after it.
                    Game.clearRefs(Game.readStrings(mnBin), 0);
                    int backColor = mnBin.readInt();
                    int frameColor = mnBin.readInt();
                    int selectColor = mnBin.readInt();
                    int textColor = mnBin.readInt();
                    Font font = Font.getFont(mnBin.readInt(), mnBin.readInt(), mnBin.readInt());
                    menu = new MenuWidget[6];
                    int mi = 0;
                    while (mi < 6) {
                        String[] mStrings = Game.readStrings(mnBin);
                        // Each menu reads its strings, an int, then another int. Submenu k takes
                        // its title from the main entry that opens it: index k when a save exists,
                        // else k - 1, because entry 0 is then left out.
                        menu[mi] = new MenuWidget(mnBin.readInt(), mStrings.length, mi == 0 ? "" : menu[0].items[saveExists ? mi : mi - 1], mnBin.readInt(), font, backColor, textColor, frameColor, selectColor);
                        if (mi == 1) {
                            // only levels up to the best reached one, plus the last entry
                            int k = 0;
                            // Example: bestLevel 2 with 13 strings adds entries 0, 1 and 2, then
                            // entry 12. The single & evaluates both comparisons, which only read
                            // values.
                            while (k < mStrings.length & k <= bestLevel) {
                                menu[mi].addItem(mStrings[k++]);
                            }
                            menu[mi].addItem(mStrings[mStrings.length - 1]);
                        } else {
                            int k = 0;
                            // Without a save, the main list starts at the second string, matching
                            // the choice offset in commandAction.
                            if (mi == 0 && !saveExists) {
                                k = 1;
                            }
                            while (k < mStrings.length) {
                                menu[mi].addItem(mStrings[k++]);
                            }
                        }
                        if (mi == 0) {
                            menu[0].x = 4;
                            menu[0].y = 156;
                            menu[0].extra = sprites[2];
                        }
                        menu[mi].measure();
                        menu[mi].listener = Game.config;
                        if (menu[mi].height > 176) {
                            menu[mi].height = 176;
                        }
                        ++mi;
                    }
                    mnBin.close();
                    MenuWidget levelItemMenu = menu[1];
                    // Menus 1 and 3 get the full screen width.
                    menu[3].width = 132;
                    levelItemMenu.width = 132;
                    // The checkboxes start from the stored settings, and the BACK command copies
                    // them back.
                    menu[2].checked[0] = soundOn;
                    menu[2].checked[1] = musicOn;
                    if (menu[2].checked.length > 2) {
                        menu[2].checked[2] = vibrationOn;
                    }
                    loadProgress = 84;
                    ++loadStage;
                    break;
                }
                case 103: {
                    DataInputStream gmBin = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    // Skips 28 bytes, the four colour ints and three font ints that level stage
                    // 100 reads, then skips the pause item list to reach the status texts.
                    gmBin.skip(28L);
                    Game.readStrings(gmBin);
                    statusText = Game.readStrings(gmBin);
                    gmBin.close();
                    int li = 0;
                    menu[4].setItemCount(4);
                    while (li < 4) {
                        // Each line reads name - score, best first.
                        menu[4].addItem(new StringBuffer().append(highScoreNames[li]).append(" - ").append(highScores[li]).toString());
                        ++li;
                    }
                    menu[4].measure();
                    loadProgress = 104;
                    ++loadStage;
                    break;
                }
                case 104: {
                    menuMask = 1;
                    menuOpen = true;
                    // Leaves state 0 as it is; any other state now shows the main menu.
                    if (state != 0) {
                        state = 1;
                    }
                    loadStage = 1024;
                    loadProgress = 124;
                    break;
                }
            }
        } else {
            switch (loadStage) {
                case 100: {
                    // Entering a level raises bestLevel, which later widens the level select list.
                    if (levelIndex > bestLevel) {
                        bestLevel = levelIndex;
                    }
                    DataInputStream gmBin = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    int backColor = gmBin.readInt();
                    int frameColor = gmBin.readInt();
                    int selectColor = gmBin.readInt();
                    int textColor = gmBin.readInt();
                    Font baseFont = Font.getFont(gmBin.readInt(), gmBin.readInt(), gmBin.readInt());
                    menuItems = Game.readStrings(gmBin);
                    statusText = Game.readStrings(gmBin);
                    gmBin.close();
                    menu = new MenuWidget[2];
                    // Pause and result menu, with room for menuItems.length - 2 entries and
                    // menuItems[0] as its title.
                    menu[0] = new MenuWidget(0, menuItems.length - 2, menuItems[0], 90, baseFont, backColor, textColor, frameColor, selectColor);
                    menu[0].listener = Game.config;
                    // name entry for a new high score
                    MenuWidget selectMenu = menu[1] = new MenuWidget(3, 1, menuItems[1], 410, baseFont, backColor, textColor, frameColor, selectColor);
                    // The entry is measured with menuItems[1] as its text, then blanked for
                    // typing; the ten labels follow the phone keypad letter groups of keys 0 to 9.
                    selectMenu.addItem(menuItems[1]);
                    selectMenu.tapLabels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                    selectMenu.measure();
                    selectMenu.items[0] = "";
                    selectMenu.width = 124;
                    selectMenu.listener = Game.config;
                    loadProgress = 29;
                    ++loadStage;
                    break;
                }
                case 101: {
                    levelStream = Game.openEntry("lev.pak", levelIndex);
                    if (reset) {
                        // extend the frame tables by the level's own images
                        int texCount = baseFrameCount + levelStream.readShort();
                        // The level record starts with the number of level images, then one short
                        // id for each.
                        short[] newIds = new short[texCount];
                        SpriteSet[] newFrames = new SpriteSet[texCount];
                        // Copies the shared entries into the new tables; the loop's update step
                        // then clears each copied slot of the old frames array.
                        for (int i = baseFrameCount; --i >= 0; frames[i] = null) {
                            newIds[i] = frameIds[i];
                            newFrames[i] = frames[i];
                        }
                        frameIds = newIds;
                        frames = newFrames;
                        Game.openPack("gr0.pak");
                        // menuMask is the index of the next level image to load.
                        menuMask = baseFrameCount;
                        loadProgress = 31;
                        ++loadStage;
                        break;
                    }
                    // With reset false, the level images still loaded are kept: the id list is
                    // skipped at two bytes per id, and loading goes on at stage 104.
                    levelStream.skip(levelStream.readShort() << 1);
                    loadProgress = 91;
                    loadStage = 104;
                    break;
                }
                case 102: {
                    // one level image per step
                    if (menuMask < frameIds.length) {
                        short id = levelStream.readShort();
                        frameIds[menuMask] = id;
                        // Advances the open gr0.pak until its current entry has the wanted id,
                        // then reads that entry.
                        while (id != Game.currentId) {
                            Game.advance();
                        }
                        frames[menuMask] = AudioCanvas.readSpriteSet(id, Game.nextStream());
                        ++menuMask;
                        // Progress runs from about 32 to 90 over these images: 124 * (25 + 48 *
                        // loaded / total) / 100. Example: 20 of 40 loaded gives 25 + 24 = 49 and
                        // loadProgress 60.
                        loadProgress = 124 * (25 + 48 * (menuMask - baseFrameCount) / (frameIds.length - baseFrameCount)) / 100;
                        break;
                    }
                    ++loadStage;
                    break;
                }
                case 103: {
                    Game.closePack();
                    AudioCanvas.resetBuffer();
                    loadProgress = 91;
                    ++loadStage;
                    break;
                }
                case 104: {
                    // Status bar images are found by id in the frame tables: sprites[0] holds the
                    // 8 by 12 digits drawNumber uses, sprites[1] the 132 by 16 bar at y 160, and
                    // sprites[2] an 18 by 19 image.
                    SpriteSet digitFrame = findImage(802);
                    sprites[0] = new Resource(digitFrame, 8, 12);
                    // Kept off screen until drawNumber positions each digit.
                    sprites[0].setPosition(132, 176);
                    SpriteSet statusFrame = findImage(803);
                    sprites[1] = new Resource(statusFrame, 132, 16);
                    sprites[1].setPosition(0, 160);
                    SpriteSet impactFrame = findImage(801);
                    sprites[2] = new Resource(impactFrame, 18, 19);
                    loadProgress = 94;
                    ++loadStage;
                    break;
                }
                case 105: {
                    Actor.loadTypes(levelStream);
                    loadProgress = 96;
                    ++loadStage;
                    break;
                }
                case 106: {
                    // Maps are read in order; the first four fill parallax, backdrop, mapLayer and
                    // foreground, and with fewer than four the later fields stay null.
                    short mapCount = levelStream.readShort();
                    int mi = 0;
                    while (mi < mapCount) {
                        // Each map header is two shorts, an image id resolved through findImage
                        // and two more shorts, followed by the cells and an origin.
                        TileMap tm = new TileMap(levelStream.readShort(), levelStream.readShort(), findImage(levelStream.readShort()), levelStream.readShort(), levelStream.readShort());
                        Game.readFully(levelStream, tm.cells, 0, tm.cells.length);
                        tm.originX = levelStream.readShort();
                        tm.originY = levelStream.readShort();
                        switch (mi) {
                            case 0: {
                                parallax = tm;
                                break;
                            }
                            case 1: {
                                backdrop = tm;
                                break;
                            }
                            case 2: {
                                mapLayer = tm;
                                break;
                            }
                            case 3: {
                                foreground = tm;
                            }
                        }
                        ++mi;
                    }
                    loadProgress = 105;
                    ++loadStage;
                    break;
                }
                case 107: {
                    // The hero record comes first, then the counted monster records.
                    hero = Actor.readActor(levelStream);
                    monsterCount = levelStream.readShort();
                    monsters = new Actor[monsterCount];
                    for (int i = 0; i < monsterCount; ++i) {
                        monsters[i] = Actor.readActor(levelStream);
                    }
                    debrisCount = 0;
                    shotCount = 0;
                    // Shots and debris start empty with room for 24. appendActor grows them
                    // later.
                    shots = new Actor[24];
                    debris = new Actor[24];
                    loadProgress = 109;
                    ++loadStage;
                    break;
                }
                case 108: {
                    springCount = levelStream.readShort();
                    springs = new Actor[springCount];
                    for (int i = 0; i < springCount; ++i) {
                        springs[i] = Actor.readActor(levelStream);
                    }
                    loadProgress = 112;
                    ++loadStage;
                    break;
                }
                case 109: {
                    moverCount = levelStream.readShort();
                    movers = new Actor[moverCount];
                    for (int i = 0; i < moverCount; ++i) {
                        movers[i] = Actor.readActor(levelStream);
                    }
                    loadProgress = 116;
                    ++loadStage;
                    break;
                }
                case 110: {
                    leverCount = levelStream.readShort();
                    levers = new Actor[leverCount];
                    for (int i = 0; i < leverCount; ++i) {
                        levers[i] = Actor.readActor(levelStream);
                    }
                    itemCount = levelStream.readShort();
                    items = new Actor[itemCount];
                    for (int i = 0; i < itemCount; ++i) {
                        items[i] = Actor.readActor(levelStream);
                    }
                    loadProgress = 120;
                    ++loadStage;
                    break;
                }
                case 111: {
                    // checkpoint rectangles, background color, then start the level
                    int entryCount = levelStream.readShort() << 2;
                    checkpoints = new short[entryCount];
                    // The file stores x, y, width and height, and the table keeps two corners.
                    // Example: 100, 40, 30, 20 becomes 100, 40, 130, 60.
                    for (int i = 0; i < entryCount; i += 4) {
                        checkpoints[i] = levelStream.readShort();
                        checkpoints[i + 1] = levelStream.readShort();
                        checkpoints[i + 2] = (short) (checkpoints[i] + levelStream.readShort());
                        checkpoints[i + 3] = (short) (checkpoints[i + 1] + levelStream.readShort());
                    }
                    backgroundColor = levelStream.readInt();
                    levelStream.close();
                    levelStream = null;
                    // Play time restarts at zero and is replaced by the saved time when resuming
                    // in state 4.
                    playTime = 0L;
                    if (state == 4) {
                        loadGame();
                    }
                    lastCheckpoint = -1;
                    tickAnchor = AudioCanvas.lastTick;
                    verticalLocked = false;
                    // This saves right after loadGame, so the decremented lives byte is written
                    // back before play starts.
                    saveGame();
                    camMode = 1;
                    // camX is placed directly with cameraX, without the 16-pixel limit.
                    camX = cameraX();
                    camRight = camX + 132;
                    camBottom = camY + 160;
                    killsAtStart = Actor.killCount;
                    state = 2;
                    loadStage = 1024;
                    loadProgress = 124;
                    if (musicOn) {
                        AudioCanvas.stopMusic(0);
                        AudioCanvas.playMusic(6);
                    }
                    break;
                }
            }
        }
        // Every call that reaches here ends with System.gc, a 20 ms sleep and a yield.
        System.gc();
        Thread.sleep(20L);
        Thread.yield();
        return;
    }

    /** Reloads the saved level after the hero died. */
    static void resumeGame() throws Exception {
        // State 11 with menuMask 4 makes drawContent run one more frame and then enter state 4,
        // whose last load stage calls loadGame.
        state = 11;
        menuMask = 4;
        DataInputStream s = Game.readRecord("fxcbsv");
        short nextLevel = s.readShort();
        // reset stays false when the saved level is the one already loaded, so level stage 101
        // skips reloading its images.
        reset = nextLevel != levelIndex;
        levelIndex = nextLevel;
        Game.setActive(false);
    }

    void handleSelect() throws Exception {
        int sel = menu[0].selected;
        if (sel == 0) {
            // Final score is gems + 3 * kills + 2 * (ammo - 10). Example: 20 gems, 5 kills and 14
            // ammo give 20 + 15 + 8 = 43; beating the fourth best score opens name entry in state
            // 5, with the score kept in menuMask.
            menuMask = Actor.gemCount + 3 * Actor.killCount + 2 * (Actor.ammoCount - 10);
            if (menuMask > highScores[3]) {
                state = 5;
            } else {
                // Otherwise one bridge frame, then state 9 with images reloaded.
                state = 11;
                menuMask = 9;
                reset = true;
                Game.setActive(true);
            }
            return;
        }
        if (sel == 1) {
            // Entry 1 resets lives, ammo, kills and gems and reloads the same levelIndex through
            // state 9 with reset false, keeping its images.
            state = 11;
            menuMask = 9;
            reset = false;
            lives = 3;
            Actor.ammoCount = 10;
            Actor.killCount = 0;
            Actor.gemCount = 0;
            Game.setActive(false);
            return;
        }
        // Any later entry resumes play, except in the game-over menu, where nothing changes.
        if (state != 6) {
            state = 2;
        }
    }

    /** Disposes victim, removes it from the first count entries and returns the new count. */
    static int removeActor(Actor[] arr, int count, Actor victim) {
        // Searches from the end and removes only the last match: later entries shift down one
        // place and the freed slot is nulled. Example: count 5 with a match at index 1 copies
        // entries 2 to 4 into 1 to 3 and nulls slot 4. If victim is absent, nothing is disposed
        // and count comes back unchanged.
        int index = count;
        while (--index >= 0) {
            if (arr[index] != victim) continue;
            arr[index].dispose();
            System.arraycopy(arr, index + 1, arr, index, count - index - 1);
            --count;
            arr[count] = null;
            break;
        }
        return count;
    }

    /**
     * The layout must match loadSettings: best level, the music, vibration and sound flags, then
     * for rows 3 down to 0 a name followed by its score.
     */
    static void saveSettings() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeShort(bestLevel);
        dos.writeBoolean(musicOn);
        dos.writeBoolean(vibrationOn);
        dos.writeBoolean(soundOn);
        // The for update writes the score after the body writes the name, so each row is the
        // string first, then the int.
        for (int r = 4; --r >= 0; dos.writeInt(highScores[r])) {
            dos.writeUTF(highScoreNames[r]);
        }
        Game.writeRecord("fxcbcfg", out);
    }

    /**
     * Any read failure, including a missing record, sets every value: music off, vibration and
     * sound on, and a table scoring 80, 68, 55 and 32 named by itemNames[2] to itemNames[5].
     */
    static void loadSettings(String[] itemNames) {
        try {
            DataInputStream dis = Game.readRecord("fxcbcfg");
            bestLevel = dis.readShort();
            musicOn = dis.readBoolean();
            vibrationOn = dis.readBoolean();
            soundOn = dis.readBoolean();
            for (int r = 4; --r >= 0; highScores[r] = dis.readInt()) {
                highScoreNames[r] = dis.readUTF();
            }
        }
        catch (Exception e) {
            bestLevel = 0;
            musicOn = false;
            vibrationOn = true;
            soundOn = true;
            highScoreNames[0] = itemNames[2];
            highScoreNames[1] = itemNames[3];
            highScoreNames[2] = itemNames[4];
            highScoreNames[3] = itemNames[5];
            highScores[0] = 80;
            highScores[1] = 68;
            highScores[2] = 55;
            highScores[3] = 32;
        }
    }

    /**
     * Must run after level stages 105 to 110, since it updates the actors just read from the level
     * in the order saveGame wrote them; the counts come from that level, so the save has to belong
     * to it.
     */
    static void loadGame() throws Exception {
        DataInputStream dis = Game.readRecord("fxcbsv");
        dis.readShort();
        // Example: a stored 2 becomes 1, which the status bar shows as 2.
        lives = (byte) (dis.readByte() - 1);
        int r = monsterCount;
        while (--r >= 0) {
            monsters[r].readDelta(dis);
        }
        r = moverCount;
        while (--r >= 0) {
            movers[r].readDelta(dis);
        }
        r = leverCount;
        while (--r >= 0) {
            levers[r].readDelta(dis);
        }
        // Items are replaced wholesale with full actor records, unlike the delta updates above;
        // the array only grows when the saved count exceeds it.
        Game.clearRefs(items, 2);
        itemCount = dis.readShort();
        if (itemCount > items.length) {
            items = new Actor[itemCount];
        }
        r = itemCount;
        while (--r >= 0) {
            items[r] = Actor.readActor(dis);
        }
        hero.readDelta(dis);
        // tickAnchor restarts timing from now on top of the saved total, and camY is placed for
        // the hero's restored height.
        playTime = dis.readLong();
        tickAnchor = AudioCanvas.lastTick;
        camY = cameraY(hero.posY);
        dis.close();
    }

    /** Writes resumable game state to "fxcbsv": level, actors, items and play time. */
    static void saveGame() throws Exception {
        // The whole record is built in memory and written with one Game.writeRecord call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // This order must match loadGame and checkSaveGame: level index, lives byte, monsters,
        // movers and levers from the last down, item count, items, hero, then time.
        dos.writeShort(levelIndex);
        dos.writeByte(lives);
        int r = monsterCount;
        while (--r >= 0) {
            monsters[r].writeState(dos);
        }
        r = moverCount;
        while (--r >= 0) {
            movers[r].writeState(dos);
        }
        r = leverCount;
        while (--r >= 0) {
            levers[r].writeState(dos);
        }
        dos.writeShort((short) itemCount);
        r = itemCount;
        while (--r >= 0) {
            items[r].writeState(dos);
        }
        hero.writeState(dos);
        // Stores the total time so far without changing playTime or tickAnchor.
        dos.writeLong(playTime + AudioCanvas.lastTick - tickAnchor);
        Game.writeRecord("fxcbsv", out);
    }

    protected void keyPressed(int x) {
        try {
            // The raw code is mapped once, and the number-key constants below are compared with
            // the mapped value too. Exceptions are dropped.
            int key = AudioCanvas.mapKeyCode(x);
            switch (state) {
                case 0: {
                    // skip the splash wait
                    lastTime = AudioCanvas.lastTick - 100L - 1L;
                    return;
                }
                case 1: {
                    keyHeld = true;
                    if (!menuOpen) {
                        menuOpen = true;
                        return;
                    }
                    if (menuOpen) {
                        // The cheat sequence advances on each matching key and restarts on any
                        // other; keys typed toward it still reach the menu, except the key that
                        // completes it.
                        if (!cheatsUnlocked) {
                            if (cheatCode[cheatIndex] == key) {
                                ++cheatIndex;
                            } else {
                                cheatIndex = 0;
                            }
                            if (cheatIndex == cheatCode.length) {
                                menuMask |= 0x40;
                                cheatsUnlocked = true;
                                return;
                            }
                        }
                        // While the cheat picture is shown, the next key only hides it.
                        if ((menuMask & 0x40) != 0) {
                            menuMask &= ~0x40;
                            return;
                        }
                        // Sends the key to the highest open submenu, the same one drawContent
                        // draws; with no bit set, the key is dropped.
                        int k = 6;
                        do {
                            if (--k < 0) return;
                        } while ((menuMask & 1 << k) == 0);
                        menu[k].handleKey(key);
                    }
                    return;
                }
                case 2: {
                    // Input is ignored while the hero is in state 3 or 8.
                    if (hero.state != 3 && hero.state != 8 && state != 10) {
                        switch (key) {
                            case 1: {
                                buildPauseMenu();
                                state = 3;
                                return;
                            }
                            case 3:
                            // Each action accepts a mapped code and a number key; keyReleased
                            // clears all held flags together.
                            case KEY_NUM2: {
                                Actor.jumpHeld = true;
                                hero.setMotion(5);
                                return;
                            }
                            case 4:
                            case KEY_NUM8: {
                                Actor.downHeld = true;
                                return;
                            }
                            case 5:
                            case KEY_NUM4: {
                                Actor.leftHeld = true;
                                hero.setMotion(10);
                                return;
                            }
                            case 6:
                            case KEY_NUM6: {
                                Actor.rightHeld = true;
                                hero.setMotion(9);
                                return;
                            }
                            case 7:
                            case KEY_NUM5: {
                                Actor.fireHeld = true;
                                hero.setMotion(4);
                                return;
                            }
                            case KEY_POUND: {
                                if (cheatsUnlocked) {
                                    vulnerable = !vulnerable;
                                }
                                return;
                            }
                            case KEY_STAR: {
                                // cheat: finish the level
                                if (!cheatsUnlocked) return;
                                // The star cheat ends the level the way the last checkpoint does,
                                // but without the result music.
                                playTime += AudioCanvas.lastTick - tickAnchor;
                                showResults(true);
                                state = 7;
                                return;
                            }
                            // Keys 1 and 3 jump diagonally by setting a direction flag together
                            // with the jump flag.
                            case KEY_NUM1: {
                                Actor.leftHeld = true;
                                Actor.jumpHeld = true;
                                hero.setMotion(5);
                                return;
                            }
                            case KEY_NUM3: {
                                Actor.rightHeld = true;
                                Actor.jumpHeld = true;
                                hero.setMotion(5);
                                return;
                            }
                        }
                    }
                    return;
                }
                case 3:
                case 6: {
                    menu[0].handleKey(key);
                    return;
                }
                case 5: {
                    menu[1].handleKey(key);
                    return;
                }
                case 7: {
                    // Any key on the result screen moves on: while the index stays below 12 the
                    // next level loads, and after that the final texts show in state 8.
                    levelIndex++;
                    if (levelIndex < 12) {
                        state = 9;
                        reset = true;
                        sprites[0].setPosition(0, 176);
                        Game.setActive(false);
                        return;
                    }
                    showResults(false);
                    state = 8;
                    return;
                }
                case 8: {
                    // Any key on the final screen goes to loading with images reloaded.
                    state = 9;
                    reset = true;
                    Game.setActive(true);
                    return;
                }
            }
        }
        catch (Exception exception) {
        }
    }

    protected void keyReleased(int raw) {
        try {
            // The mapped value is not used; a release acts by state only.
            AudioCanvas.mapKeyCode(raw);
            switch (state) {
                case 1: {
                    keyHeld = false;
                    return;
                }
                case 2: {
                    if (hero.state == 3 || hero.state == 8 || state == 10) return;
                    // Any release clears all five held flags, not just the one for that key; a
                    // hero moving sideways in state 1 first gets motion 8.
                    if ((Actor.leftHeld || Actor.rightHeld) && hero.state == 1) {
                        hero.setMotion(8);
                    }
                    Actor.rightHeld = false;
                    Actor.leftHeld = false;
                    Actor.downHeld = false;
                    Actor.jumpHeld = false;
                    Actor.fireHeld = false;
                    return;
                }
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Linear search from the end, so with duplicate ids the later entry wins.
     */
    static SpriteSet findImage(int id) {
        int idx = frameIds.length;
        while (--idx >= 0 && id != frameIds[idx]) {}
        return frames[idx];
    }

    /** Calculates camera X offset based on hero position and direction. */
    static int cameraX() {
        // Offsets set where the hero sits in the view, depending on facing and the down key.
        // Example facing right with down not held on a 1000-pixel map: posX 300 gives 295, posX
        // 880 is past 1000 - 127 and gives 868, and posX 4 gives 0.
        int rightOffset;
        int leftOffset;
        if (Actor.downHeld) {
            if (hero.facingLeft) {
                leftOffset = 82;
                rightOffset = 50;
            } else {
                leftOffset = 0;
                rightOffset = 132;
            }
        } else if (hero.facingLeft) {
            leftOffset = 77;
            rightOffset = 55;
        } else {
            leftOffset = 5;
            rightOffset = 127;
        }
        if (hero.posX <= leftOffset) {
            return 0;
        }
        if (hero.posX >= mapLayer.pixelWidth - rightOffset) {
            return mapLayer.pixelWidth - 132;
        }
        return hero.posX - leftOffset;
    }

    /** Calculates camera Y offset for the given Y value. */
    static int cameraY(int y) {
        // Down adds 80, lowering the view by that much. The result is y - 80 with a floor of 0, or
        // pixelHeight - 160 once y reaches pixelHeight - 80. Example on a 480-pixel map: y 50
        // gives 0, y 200 gives 120, and y 420 gives 320.
        if (Actor.downHeld && y > 0) {
            y += 80;
        }
        int topY = y <= 80 ? 0 : (y > 0 ? -(y - 80) : 0);
        return mapLayer.pixelHeight - 80 <= y ? mapLayer.pixelHeight - 160 : -topY;
    }
}
