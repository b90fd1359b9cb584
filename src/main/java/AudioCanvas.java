import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * AudioCanvas is the abstract base Canvas class for the game's main UI canvases.
 * It manages a background animation thread (frame ticks at ~10ms intervals),
 * MIDI music playback via the JSR-135 PlayerListener API, vibration, LCDUI
 * image parsing helpers for compact sprite-set blobs, and static key-code
 * normalization helpers shared by all canvas subclasses.
 *
 * <p>Music is loaded once at construction into {@code musicData} (byte arrays from
 * resources); each track has a matching loop count in {@code loopCounts}.</p>
 *
 * <p>Subclasses must implement {@link #drawContent(Graphics)} to render their
 * specific content.</p>
 */
abstract class AudioCanvas extends Canvas implements Runnable, PlayerListener {

    /** Animation thread; non-null while running. */
    Thread thread;

    /** Reusable scratch buffer used during sprite-set image parsing. */
    static byte[] scratch = new byte[1];

    /** Loaded MIDI byte arrays, one per track. */
    static byte[][] musicData;

    /** Resource paths for each music track. */
    static String[] musicFiles = new String[]{"/b1.mid", "/shot.mid", "/die.mid", "/bs.mid", "/bw.mid", "/jmp.mid", "/li.mid", "/lo.mid"};

    /** MIME type for each track (all {@code audio/midi}). */
    static String[] mimeTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
            "audio/midi", "audio/midi"};

    /** Loop count for each track: 1000 for background music; 1 for SFX. */
    static int[] loopCounts = new int[]{1000, 1, 1, 1, 1, 1, 1, 1};

    /** Expected byte size of each MIDI resource, used to pre-allocate the buffer. */
    static int[] musicSizes = new int[]{13860, 122, 122, 117, 129, 122, 218, 265};

    /** Currently active JSR-135 player; null when silent. */
    static Player player;

    /** Index of the currently playing track; -1 when nothing is playing. */
    static int currentTrack = -1;

    /** Reference timestamp for the previous animation tick (ms). */
    static long lastTick;

    /** Write position in {@link #scratch} while building an image. */
    static int writePos;

    /** Length of the raw pixel data of the last image read. */
    static int pixelDataLength;

    /** Pixel width of the last image read. */
    static int rowWidth;

    /** Checksum written into the mirrored image's zlib stream. */
    static int mirrorChecksum;

    /** CRC written into the mirrored image's IDAT chunk. */
    static int mirrorCrc;

    /** Pixel height (row count) of the last image read. */
    static int imageRows;

    /**
     * Constructs the canvas, enables full-screen mode, and synchronously loads
     * all MIDI resources into memory. Exceptions from resource I/O are silently
     * swallowed.
     *
     * @param full unused
     */
    AudioCanvas(boolean full) {
        // Full-screen mode is set first so the canvas has its final size before any subclass lays
        // itself out.
        this.setFullScreenMode(true);
        musicData = new byte[musicFiles.length][];

        // One try covers the whole loop, so the first failing track leaves it and every later
        // entry of musicData null.
        try {
            for(int track = 0; track < musicFiles.length; ++track) {
                // resources are looked up through String's class
                InputStream in = "L".getClass().getResourceAsStream(musicFiles[track]);
                // The buffer is sized from musicSizes, so each entry there must match its
                // resource; a shorter file leaves trailing zero bytes. Reads repeat until the
                // buffer is full or the stream ends.
                byte[] data = new byte[musicSizes[track]];
                for(int n = 0, count; n < data.length && (count = in.read(data, n, data.length - n)) > 0; n += count) {}
                in.close();
                musicData[track] = data;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stops the music when {@code Config.musicOn} is off or a
     * track is playing, then starts track 0 when music is on and
     * {@code Config.state} is not 2.
     */
    static void checkState() {
        // Stopping comes first so that turning music off silences a running track, and the
        // branch below never starts the menu track over one that still plays.
        if(!Config.musicOn || player != null) {
            stopMusic(0);
        }

        // Track 0 is the looping background track (loop count 1000).
        if(Config.state != 2 && Config.musicOn) {
            playMusic(0);
        }
    }

    /** Resets the scratch buffer to a single zero byte. */
    static void resetBuffer() {
        // This shrinks the buffer that readSpriteSet only ever grows, freeing the largest image's
        // worth of memory between loads.
        scratch = new byte[1];
    }

    /**
     * Reads a sprite-set from the data stream and returns a
     * {@link SpriteSet} containing the decoded images.
     *
     * <p>The blob layout is: frame width (short), frame height (short) and
     * image count (short), then for each image its byte length (int), the
     * packed image read by {@link #readImage(int, DataInputStream)}, and its
     * x and y offsets (shorts).
     * When {@code id >= 1024}, a horizontally mirrored copy of every
     * image is appended, its x offset measured from the other side of the
     * frame.</p>
     *
     * @param id      the sprite set's id; 1024 and up adds mirrored images
     * @param stream  data input stream positioned at the sprite data
     * @return a populated {@link SpriteSet}
     * @throws Exception propagated from I/O reads or image decoding
     */
    static SpriteSet readSpriteSet(short id, DataInputStream stream) throws Exception {
        SpriteSet sprites = new SpriteSet();
        sprites.frameWidth = stream.readShort();
        sprites.frameHeight = stream.readShort();
        short count = stream.readShort();
        int total;
        // With mirroring, the second half of each array holds the mirrored copies: image i's copy
        // sits at count + i.
        if(id >= 1024) {
            total = count << 1;
        } else {
            total = count;
        }

        sprites.images = new Image[total];
        sprites.offsetX = new short[total];
        sprites.offsetY = new short[total];

        for(int index = 0; index < count; ++index) {
            int length = stream.readInt();
            // The buffer only grows; it must hold the whole rebuilt PNG, whose size the stream
            // gives as length.
            if(length > scratch.length) {
                scratch = new byte[length];
            }

            // readImage leaves the PNG and its position state in scratch; mirrorImage must run
            // right after it, before the next readImage overwrites that state.
            sprites.images[index] = readImage(length, stream);
            sprites.offsetX[index] = stream.readShort();
            sprites.offsetY[index] = stream.readShort();
            if(id >= 1024) {
                // The image is stored before getWidth is read. The offset is measured from the
                // frame's right edge: frame 32, offset 4, width 10 gives 32 - 4 - 10 = 18.
                sprites.offsetX[count + index] = (short)(sprites.frameWidth - sprites.offsetX[index] - (sprites.images[count + index] = mirrorImage(length)).getWidth());
                sprites.offsetY[count + index] = sprites.offsetY[index];
            }
        }

        return sprites;
    }

    /**
     * Rebuilds an 8-bit indexed PNG in {@link #scratch} from its packed form
     * in the stream and decodes it.
     *
     * <p>The stream supplies width and height, the chunk CRCs, the palette,
     * an optional transparency flag and the raw pixel rows, which are wrapped
     * in a single stored zlib block inside the IDAT chunk. The two checksums
     * needed for the mirrored copy are kept in {@link #mirrorChecksum} and
     * {@link #mirrorCrc} for {@link #mirrorImage(int)}.</p>
     *
     * @param length total byte length of the rebuilt PNG (used to slice the buffer)
     * @param stream stream positioned at the image header
     * @return the decoded {@link Image}
     * @throws Exception if decoding fails
     */
    static Image readImage(int length, DataInputStream stream) throws Exception {
        // The rebuilt PNG must end exactly at length bytes, because createImage decodes scratch[0,
        // length).
        writePos = 0;
        // PNG signature
        writePos = writeInt(scratch, -1991225785, writePos);
        writePos = writeInt(scratch, 218765834, writePos);
        // IHDR
        writePos = writeInt(scratch, 13, writePos);
        writePos = writeInt(scratch, 1229472850, writePos);
        rowWidth = stream.readInt();
        imageRows = stream.readInt();
        writePos = writeInt(scratch, rowWidth, writePos);
        writePos = writeInt(scratch, imageRows, writePos);
        // Bit depth 8 and colour type 3 (indexed); compression, filter and interlace are 0. With
        // one byte per pixel, mirrorImage can swap single bytes.
        scratch[writePos++] = 8;
        scratch[writePos++] = 3;
        scratch[writePos++] = 0;
        scratch[writePos++] = 0;
        scratch[writePos++] = 0;
        int headerCrc = stream.readInt();
        writePos = writeInt(scratch, headerCrc, writePos);
        // PLTE
        int paletteLength = stream.readInt();
        writePos = writeInt(scratch, paletteLength, writePos);
        writePos = writeInt(scratch, 1347179589, writePos);
        // Palette bytes are copied straight into the chunk body.
        stream.read(scratch, writePos, paletteLength);
        writePos += paletteLength;
        int paletteCrc = stream.readInt();
        writePos = writeInt(scratch, paletteCrc, writePos);
        boolean hasTransparency = stream.readBoolean();
        // A one-byte tRNS body makes only the first palette entry transparent.
        if(hasTransparency) {
            // tRNS: palette entry 0 fully transparent
            writePos = writeInt(scratch, 1, writePos);
            writePos = writeInt(scratch, 1951551059, writePos);
            scratch[writePos++] = 0;
            writePos = writeInt(scratch, 1088870502, writePos);
        }

        // IDAT holding one stored zlib block
        int dataLength = stream.readInt();
        pixelDataLength = dataLength;
        // The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the
        // 4-byte checksum that follows the data.
        writePos = writeInt(scratch, dataLength + 11, writePos);
        writePos = writeInt(scratch, 1229209940, writePos);
        // These two bytes are the zlib header.
        scratch[writePos++] = 120;
        scratch[writePos++] = -38;
        // This byte marks a final stored (uncompressed) block, so the pixel bytes are copied
        // verbatim and can be rearranged in place.
        scratch[writePos++] = 1;
        // LEN is little-endian and 16 bits wide, so dataLength must not exceed 65535.
        scratch[writePos++] = (byte)pixelDataLength;
        scratch[writePos++] = (byte)(pixelDataLength >> 8);
        // NLEN is the one's complement of LEN, because -(b + 1) == ~b. LEN 0x0130 is written as 30
        // 01, and NLEN as CF FE.
        scratch[writePos++] = (byte)(-(scratch[writePos - 3] + 1));
        scratch[writePos++] = (byte)(-(scratch[writePos - 3] + 1));
        stream.read(scratch, writePos, pixelDataLength);
        writePos += pixelDataLength;
        int checksum = stream.readInt();
        writePos = writeInt(scratch, checksum, writePos);
        int dataCrc = stream.readInt();
        writePos = writeInt(scratch, dataCrc, writePos);
        // IEND
        writePos = writeInt(scratch, 0, writePos);
        writePos = writeInt(scratch, 1229278788, writePos);
        writePos = writeInt(scratch, -1371381630, writePos);
        // These two values are only needed if mirrorImage follows. They replace the checksum and
        // the IDAT CRC, which both change when the rows are reversed.
        mirrorChecksum = stream.readInt();
        mirrorCrc = stream.readInt();
        return Image.createImage(scratch, 0, length);
    }

    /**
     * Subclasses override this method to render their content. Called from
     * {@link #paint(Graphics)}.
     *
     * @param graphics the graphics context to render onto
     */
    abstract void drawContent(Graphics graphics);

    /**
     * Creates a horizontally-mirrored copy of the already-built image data
     * in {@code scratch}. Used when the sprite set id is 1024 or more to synthesize
     * mirrored sprite variants.
     *
     * <p>The method writes the stored checksums at {@code writePos-20} and
     * {@code writePos-16}, moves {@code writePos} back to the start of the
     * pixel data, then reverses every pixel row in place.</p>
     *
     * @param length image byte length (forwarded to {@link Image#createImage(byte[], int, int)})
     * @return the mirrored {@link Image}
     */
    static Image mirrorImage(int length) {
        // The last 20 bytes are the checksum (4), the IDAT CRC (4) and IEND (12), so the checksum
        // sits at -20 and the CRC at -16.
        writeInt(scratch, mirrorChecksum, writePos - 20);
        writeInt(scratch, mirrorCrc, writePos - 16);
        // This points writePos at the first pixel-data byte. Calling mirrorImage twice for one
        // image would therefore start at the wrong place.
        writePos -= pixelDataLength + 20;
        int half = rowWidth >> 1;
        // each row starts with a filter byte
        int stride = rowWidth + 1;
        // After half swaps, adding skip brings left to the first pixel of the next row: start + 1
        // + half + (stride - half).
        int skip = stride - half;
        // The + 1 skips the first row's filter byte.
        int left = writePos + 1;

        for(int row = 0; row < imageRows; ++row) {
            // right is the last pixel of the row. With an odd width, the middle pixel stays in
            // place.
            int right = left + stride - 2;

            for(int n = 0; n < half; ++n) {
                byte swap = scratch[left];
                scratch[left++] = scratch[right];
                scratch[right--] = swap;
            }

            left += skip;
        }

        return Image.createImage(scratch, 0, length);
    }

    /**
     * Normalizes a raw key code to canonical constants:
     * <ul>
     *   <li>digits 0-9 (48..57), '*' (42), '#' (35) pass through as unchanged ASCII</li>
     *   <li>-1, -4, -59..-62, -26 map to constants 1, 2, 3, 4, 5, 6, 7 respectively</li>
     *   <li>All other codes return 0.</li>
     * </ul>
     *
     * @param keyCode the raw key code from {@link Canvas#keyPressed(int)}
     * @return the normalized key constant
     */
    static int mapKeyCode(int keyCode) {
        int mapped = 0;
        switch(keyCode) {
            // These map to constants 1-7 as below. Callers such as MenuWidget.handleKey rely on 1
            // and 7 meaning confirm and 2 meaning back.
            case -62:
                mapped = 6;
                break;
            case -61:
                mapped = 5;
                break;
            case -60:
                mapped = 4;
                break;
            case -59:
                mapped = 3;
                break;
            case -26:
                mapped = 7;
                break;
            case -4:
                mapped = 2;
                break;
            case -1:
                mapped = 1;
                break;
            // Digit, '*' and '#' codes stay as ASCII, so the multi-tap code can index tapLabels
            // with key - KEY_NUM0.
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return keyCode;
        }

        return mapped;
    }

    public void paint(Graphics g) {
        this.drawContent(g);
    }

    /**
     * Creates and starts a new JSR-135 MIDI player for the given track index,
     * using {@code loopCounts[track]} for the loop count. Sets
     * {@link #currentTrack} to the requested track; sets {@code player} to
     * null on failure.
     *
     * @param track index into {@code musicData} and {@code mimeTypes}
     */
    static void playMusic(int track) {
        try {
            // Any previous player is not stopped here; callers stop it first when needed.
            player = Manager.createPlayer(new ByteArrayInputStream(musicData[track]), mimeTypes[track]);
            player.setLoopCount(loopCounts[track]);
            player.addPlayerListener(Game.config);
            player.start();
            // currentTrack changes only after start succeeds.
            currentTrack = track;
        } catch(Exception e) {
            player = null;
        }
    }

    /**
     * JSR-135 PlayerListener callback. Uses reference ({@code ==}) comparisons
     * against the event names CLOSED, STOPPED, END_OF_MEDIA and
     * DEVICE_UNAVAILABLE — only when {@code currentTrack} is not -1 or 0, sets
     * {@code currentTrack} to -1 and stops the player. Only ERROR is the one
     * not guarded: it sets {@code currentTrack} to -1 and stops.
     *
     * @param player the player that changed state
     * @param event  the event name string
     * @param data   additional data (unused)
     */
    public void playerUpdate(Player player, String event, Object data) {
        if(event == CLOSED || event == STOPPED || event == END_OF_MEDIA || event == DEVICE_UNAVAILABLE) {
            // The looping track 0 is not stopped by end or stop events; only the one-shot effects
            // clear their state here.
            if(currentTrack != -1 && currentTrack != 0) {
                currentTrack = -1;
                stopMusic(0);
            }
        } else if(event == ERROR) {
            currentTrack = -1;
            stopMusic(0);
        }
    }

    /**
     * Animation thread entry point. On each tick:
     * <ol>
     *   <li>Reads the current wall-clock time</li>
     *   <li>Sleeps 10ms</li>
     *   <li>Requests a repaint and flushes pending repaints</li>
     *   <li>Stores the time read before sleeping in {@code lastTick}</li>
     *   <li>Yields the thread</li>
     * </ol>
     * The loop runs while the current thread matches {@link #thread} (allowing
     * {@link #stopThread()} to gracefully exit).
     */
    public void run() {
        Thread current = Thread.currentThread();

        try {
            // Once stopThread nulls or replaces thread, this loop ends after the current tick.
            while(current == thread) {
                // The time is read before the sleep and paint, so lastTick lags the real time by
                // at least 10 ms.
                long now = System.currentTimeMillis();
                Thread.sleep(10L);
                this.repaint();
                this.serviceRepaints();
                // lastTick is updated after serviceRepaints, so everything painted in this tick
                // sees the previous tick's time.
                lastTick = now;
                Thread.yield();
            }
        } catch(Exception ignored) {}
    }

    /**
     * Starts the background animation thread, creating a new {@link Thread}
     * and calling {@link Thread#start()}; assigns the thread to the
     * {@link #thread} field.
     */
    public synchronized void startThread() {
        (thread = new Thread(this)).start();
    }

    /**
     * Sets the {@link #thread} field to null, causing the animation loop
     * to exit at the next iteration.
     */
    public synchronized void stopThread() {
        // Nothing interrupts the thread; it exits when it next checks the field, up to one tick
        // later.
        thread = null;
    }

    /**
     * Stops and closes the current player, sets {@link #player} to null, and sets
     * {@link #currentTrack} to -1. The {@code track} parameter is unused;
     * the method always stops whatever player is currently playing.
     *
     * @param track track index (unused)
     */
    static void stopMusic(int track) {
        try {
            if(player != null) {
                player.stop();
                player.close();
            }
        } catch(Exception ignored) {}

        // These are cleared even when stop throws, so a failed player is never reused.
        player = null;
        currentTrack = -1;
    }

    /**
     * Triggers a 300ms vibration if {@code Config.vibrationOn} is true.
     * Uses {@link Display#vibrate(int)} and swallows exceptions silently.
     */
    static void vibrate() {
        try {
            if(Config.vibrationOn) {
                Display.getDisplay(Game.instance).vibrate(300);
            }
        } catch(Exception ignored) {}
    }

    /**
     * Writes a 4-byte big-endian integer into the buffer at the given
     * position and returns the incremented position.
     *
     * @param buffer the byte array (typically {@link #scratch})
     * @param value  the integer value to write
     * @param pos    the starting write position
     * @return the position after the 4 written bytes
     */
    static int writeInt(byte[] buffer, int value, int pos) {
        // The 4 bytes are written big-endian, as PNG requires for lengths, chunk types and CRCs.
        buffer[pos++] = (byte)(value >> 24);
        buffer[pos++] = (byte)(value >> 16);
        buffer[pos++] = (byte)(value >> 8);
        buffer[pos++] = (byte)value;
        return pos;
    }
}
