import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RenderContext extends Canvas {
  public static RenderContext instance;
  public static Graphics graphics;
  private static boolean doubleBuffered;
  private static int[] tempPixels = new int[83520];
  private static int[] screenPixels = new int[334080];
  private static int[] sourcePixels = new int[83520];
  private static int[] rotatedPixels = new int[83520];
  public static int canvasWidth;
  public static int canvasHeight;
  private static Image offscreenImage;
  private static Graphics offscreenGraphics;
  private static boolean musicEnabled = true;
  private static Player player;
  private static int playingTrack = -1;
  public static boolean useWav;
  private static int pendingTrack = -1;
  private static boolean wasPaused = false;
  private static boolean vibrateEnabled = true;
  private static int track0 = -1;
  private static int track1 = -1;
  private static int track2 = -1;
  public static int activeTrack = -1;
  private static int selectedTrack = -1;
  public static boolean pointerDown = false;
  public static int pointerX = 0;
  public static int pointerY = 0;
  public static int pressedSnapshot;
  public static int releasedSnapshot;
  public static int heldSnapshot;
  public static boolean repeatSnapshot;
  private static int keysPressed;
  private static int keysReleased;
  private static int keysHeld;
  public static boolean keyRepeatPending;
  public static int pointerPressXSnap;
  public static int pointerPressYSnap;
  public static int pointerPressX;
  public static int pointerPressY;
  public static int spareValue = 0;
  public static boolean pointerPressSnap;
  public static boolean pointerPressFlag;
  private static long lastTapTime;
  private static long lastReleaseTime;
  private static int tapStartX = -1;
  private static int tapStartY = -1;
  private static boolean tapReady = true;
  private static int doubleTapWindow = 1000;
  public static long timestamp = 0L;
  public static int clipWidth;
  public static int clipHeight;
  private static final byte[][] recordCache = new byte[5][];
  public static int storageFlags = 15;
  private static String[] resourceNames;
  static int[] resourceTypes;
  static byte[][] resourceData;
  static String[] resourcePaths;
  private static int[] resourceFlags;
  private static int[] crcTable;
  private static final byte[] pngSignature = {(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
  private static final byte[] pngEndChunk = {(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) 174, (byte) 66, (byte) 96, (byte) 130};
  private static final byte[] pngTransparencyChunk = {(byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 116, (byte) 82, (byte) 78, (byte) 83, (byte) 0, (byte) 64, (byte) 230, (byte) 216, (byte) 102};
  public static boolean reverseRemap = false;
  private static byte[] remapFromR;
  private static byte[] remapFromG;
  private static byte[] remapFromB;
  private static byte[] remapToR;
  private static byte[] remapToG;
  private static byte[] remapToB;
  private static int[] rowColors;
  private static int currentColor;

  public RenderContext() {
    this.setFullScreenMode(true);
    instance = this;
    doubleBuffered = this.isDoubleBuffered();
    offscreenImage = Image.createImage(696, 480);
    offscreenGraphics = offscreenImage.getGraphics();
  }

  protected void sizeChanged(int width, int height) {
    GameMidlet.handleState(4);
  }

  public void paint(Graphics graphics) {
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    if (!GameMidlet.frameReady) {
      return;
    } else {
      int offX = 0;
      int offY = 0;
      int srcW = 348;
      int srcH = 240;
      RenderContext.graphics = offscreenGraphics;
      GameMidlet.paintFrame();
      offscreenImage.getRGB(sourcePixels, 0, srcW, 0, 0, srcW, srcH);

      // Rotate the 348x240 frame by 90 degrees.
      for (int row = 0; row < srcW; ++row) {
        int srcIndex = row;
        int dstIndex = srcH * row + srcH - 1;

        for (int col = 0; col < srcH; ++col) {
          rotatedPixels[dstIndex] = sourcePixels[srcIndex];
          srcIndex += srcW;
          --dstIndex;
        }
      }

      int srcIdx = 0;
      int dstA = 0;
      int dstB = 480;

      // Scale the rotated frame up by two in both directions.
      for (int y = 0; y < 348; ++y) {
        for (int x = 0; x < 240; ++x) {
          screenPixels[dstA] = rotatedPixels[srcIdx];
          screenPixels[dstA | 1] = rotatedPixels[srcIdx];
          screenPixels[dstB] = rotatedPixels[srcIdx];
          screenPixels[dstB | 1] = rotatedPixels[srcIdx];
          ++srcIdx;
          dstA += 2;
          dstB += 2;
        }

        dstA += 480;
        dstB += 480;
      }

      System.out.println("s_height_s: 480");
      System.out.println("s_width_s: 696");
      graphics.drawRGB(screenPixels, 0, 480, offX, offY, 480, 696, false);
      GameMidlet.frameReady = false;

      try {
        Thread.sleep(2L);
      } catch (Exception e) {
      }
    }
  }

  protected void showNotify() {
    GameMidlet.handleState(3);
  }

  protected void hideNotify() {
    GameMidlet.handleState(1);
  }

  private static void pauseBriefly() {
    try {
      Thread.sleep(10L);
    } catch (Exception e) {
    }
  }

  private static void stopPlayer() {
    if(player != null) {
      playingTrack = -1;

      try {
        player.stop();
      } catch (Exception e) {
      }

      pauseBriefly();

      try {
        player.close();
      } catch (Exception e) {
      }

      pauseBriefly();

      try {
        player = null;
      } catch (Exception e) {
      }

    }
  }

  public static void setMusicEnabled(boolean enabled) {
    musicEnabled = enabled;
    if(!enabled) {
      stopPlayer();
    }

  }

  private static void loadPlayer() {
    stopPlayer();

    try {
        DataInputStream stream = openResourceStream(pendingTrack);
        if (useWav) {
            player = Manager.createPlayer(stream, "audio/x-wav");
        } else {
            player = Manager.createPlayer(stream, "audio/midi");
        }

      pauseBriefly();
      playingTrack = pendingTrack;
      if(!useWav) {
        player.prefetch();
        pauseBriefly();
      }
    } catch (Exception e) {
    }

  }

  public static int queueTrack(int track, boolean wav) {
    pendingTrack = track;
    useWav = wav;
    return 0;
  }

  public static void playLooped(int slot, int loops) {
    if(slot == 0 && musicEnabled) {
      loadPlayer();
      if(useWav) {
        loops = 1;
      }

      try {
        player.setLoopCount(loops);
      } catch (Exception e) {
      }

      pauseBriefly();

      try {
        player.start();
      } catch (Exception e) {
      }

    }
  }

  public static void handleVisibility(int visible) {
    if(visible == 0) {
      stopPlayer();
    }

  }

  public static void idle() {
  }

  public static void preUpdate() {
  }

  public static void update(int delta) {
  }

  public static void endFrame() {
  }

  public static void clearTrackState() {
    pendingTrack = -1;
    playingTrack = -1;
    player = null;
  }

  public static boolean getVibrateEnabled() {
    return vibrateEnabled;
  }

  public static void setVibrateEnabled(boolean enabled) {
    try {
      vibrateEnabled = enabled;
      if(!enabled) {
        GameMidlet.display.vibrate(0);
      }
    } catch (Exception e) {
    }

  }

  public static void vibrate(int duration) {
    try {
      if(vibrateEnabled) {
        GameMidlet.display.vibrate(duration);
      }
    } catch (Exception e) {
    }

  }

  public static void ignoreInput(int i) {
  }

  public static void resetTrackSlots() {
    track0 = -1;
    track1 = -1;
    track2 = -1;
    activeTrack = -1;
    selectedTrack = -1;
  }

  public static void commitTrackSelection() {
    activeTrack = selectedTrack;
    selectedTrack = -1;
  }

  public static void selectTrack(int index) {
    if(index == 0 && track0 >= 0) {
      selectedTrack = track0;
    } else if(index == 1 && track1 >= 0) {
      selectedTrack = track1;
    } else if(index == 2 && track2 >= 0) {
      selectedTrack = track2;
    }

  }

  public static void resetFrameInput() {
    pressedSnapshot = 0;
    releasedSnapshot = 0;
    heldSnapshot = 0;
    repeatSnapshot = false;
    keysPressed = 0;
    keysReleased = 0;
    keysHeld = 0;
    keyRepeatPending = false;
    pointerPressXSnap = 0;
    pointerPressYSnap = 0;
    pointerPressX = 0;
    pointerPressY = 0;
    pointerPressFlag = false;
    pointerPressSnap = false;
  }

  public void keyPressed(int key) {
    if(key == -6 || key == -7) {
      if(key != 0) {
        keyRepeatPending = true;
      }

      int flag = keyToFlag(key);
      if((flag & 262144) != 0) {
        selectTrack(0);
      } else if((flag & 524288) != 0) {
        selectTrack(1);
      } else if((flag & 1048576) != 0) {
        selectTrack(2);
      }

      keysPressed |= flag;
      keysHeld |= flag;
    }
  }

  protected void keyReleased(int key) {
    int flag = keyToFlag(key);
    keysReleased |= flag;
  }

  protected void keyRepeated(int key) {
    int flag = keyToFlag(key);
    if(key != 0) {
      keyRepeatPending = true;
    }

    keysHeld |= flag;
    keysPressed &= ~flag;
  }

  public void pointerPressed(int x, int y) {
    int halfY = y / 2;
    int halfX = (480 - x) / 2;
    int gx = halfY;
    int gy = halfX;
    gx -= 116;
    handlePointerSoftkey(gx + 116, gy, true);
    gx += 30;
    pointerDown = true;
    pointerX = gx;
    pointerY = gy;
    pointerPressFlag = true;
    pointerPressX = gx;
    pointerPressY = gy;
    handlePointerSoftkey(gx, gy, true);
    if(System.currentTimeMillis() - lastTapTime > doubleTapWindow) {
      tapReady = true;
    }

    if(tapReady) {
      tapStartX = gx;
      tapStartY = gy;
      lastTapTime = System.currentTimeMillis();
      lastReleaseTime = 0L;
      tapReady = false;
    } else if(gx - tapStartX < 25 && gx - tapStartX > -25 && gy - tapStartY < 25 && gy - tapStartY > -25) {
      lastReleaseTime = System.currentTimeMillis();
      tapStartX = -1;
      tapStartY = -1;
      tapReady = true;
    } else {
      lastTapTime = 0L;
      lastReleaseTime = 0L;
      tapStartX = -1;
      tapStartY = -1;
      tapReady = true;
    }

  }

  public void pointerReleased(int x, int y) {
    pointerDown = false;
    pointerX = 0;
    pointerY = 0;
    handlePointerSoftkey(y / 2, (480 - x) / 2, false);
    handlePointerSoftkey(y / 2 - 86, (480 - x) / 2, false);
  }

  public void dispatchKey(int key, boolean pressed) {
    if(pressed) {
      keyPressed(key);
    } else {
      keyReleased(key);
    }

  }

  public static boolean isDoubleTap(int window) {
    doubleTapWindow = window;
    if(lastReleaseTime != 0L && lastTapTime != 0L) {
      if(lastReleaseTime - lastTapTime < window) {
        lastTapTime = 0L;
        lastReleaseTime = 0L;
        return true;
      } else {
        lastTapTime = 0L;
        lastReleaseTime = 0L;
        return false;
      }
    } else {
      return false;
    }
  }

  public void handlePointerSoftkey(int x, int y, boolean pressed) {
    if(x > 0 && x < 75 && y < 240 && y > 220) {
      dispatchKey(-6, pressed);
    } else if(x < 348 && x > 273 && y < 240 && y > 220) {
      dispatchKey(-7, pressed);
    }

  }

  public static void snapshotInput() {
    pressedSnapshot = keysPressed;
    releasedSnapshot = keysReleased;
    heldSnapshot = keysHeld;
    repeatSnapshot = keyRepeatPending;
    keysPressed = 0;
    keysReleased = 0;
    keysHeld &= ~releasedSnapshot;
    keyRepeatPending = false;
    pointerPressSnap = pointerPressFlag;
    pointerPressXSnap = pointerPressX;
    pointerPressYSnap = pointerPressY;
    pointerPressFlag = false;
    pointerPressX = 0;
    pointerPressY = 0;
  }

  private static int keyToFlag(int key) {
    if(key != 0) {
      if(key != -6 && key != 6) {
        if(key != -7 && key != 7) {
          if(key != 0) {
            int flag = 0;
            switch(key) {
              case 35:
                flag = 2048;
                break;
              case 42:
                flag = 4096;
                break;
              case 48:
                flag = 2;
                break;
              case 49:
                flag = 4;
                break;
              case 50:
                flag = 8;
                break;
              case 51:
                flag = 16;
                break;
              case 52:
                flag = 32;
                break;
              case 53:
                flag = 64;
                break;
              case 54:
                flag = 128;
                break;
              case 55:
                flag = 256;
                break;
              case 56:
                flag = 512;
                break;
              case 57:
                flag = 1024;
            }

            if(flag == 0) {
              try {
                switch(instance.getGameAction(key)) {
                  case 1:
                    flag = 32768;
                    break;
                  case 2:
                    flag = 8192;
                    break;
                  case 5:
                    flag = 16384;
                    break;
                  case 6:
                    flag = 65536;
                    break;
                  case 8:
                    flag = 131072;
                }
              } catch (IllegalArgumentException e) {
                flag = 0;
              }
            }

            return flag;
          } else {
            return 1048576;
          }
        } else {
          return 524288;
        }
      } else {
        return 262144;
      }
    } else {
      return 0;
    }
  }

  public static void setClipRect(int x, int y, int width, int height) {
    clipWidth = width;
    clipHeight = height;
    if(graphics != null) {
      graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
      graphics.setClip(0, 0, width, height);
    }

  }

  public static void saveRecord(String name, int slot, byte[] data) {
    try {
      if((storageFlags & 2) != 0) {
        recordCache[slot] = data;
      }

      if((storageFlags & 1) != 0) {
        try {
          RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }

        if(data == null) {
          return;
        }

        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
          store.addRecord(data, 0, data.length);
        } finally {
          store.closeRecordStore();
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }

  }

  public static byte[] loadRecord(String name, int slot) {
    try {
      if((storageFlags & 8) != 0) {
        byte[] cached = recordCache[slot];
        if(cached != null) {
          return cached;
        }
      }

      if((storageFlags & 4) == 0) {
        return null;
      } else {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record;
        try {
          record = store.getRecord(1);
        } finally {
          store.closeRecordStore();
        }
        if((storageFlags & 2) != 0) {
          recordCache[slot] = record;
        }

        return record;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static void setResourceTables(String[] names, int[] types, String[] paths, int[] flags) {
    resourceNames = names;
    resourceTypes = types;
    resourceData = new byte[names.length][];
    resourcePaths = paths;
    resourceFlags = flags;
  }

  public static void clearResourceData() {
    for(int i = 0; i < resourceData.length; ++i) {
      resourceData[i] = null;
    }

  }

  static int extractType(int i) {
    return i >>> 24;
  }

  static int extractIndex(int i) {
    return i & 0xffffff;
  }

  static void loadResource(int i) {
    try {
      int type = resourceTypes[i];
      if(type != 0) {
        if(type == 1 && resourceData[i] == null) {
          DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[i]));
          int readInt = stream.readInt();
          resourceData[i] = new byte[readInt];
          stream.readFully(resourceData[i]);
          stream.close();
          stream = null;
        }

      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static DataInputStream openResourceStream(int i) {
    try {
      int index = extractIndex(i);
      int type = extractType(i);
      int resType = resourceTypes[type];
      loadResource(type);
      DataInputStream stream = null;
      if(resType == 0) {
        stream = openResource(resourcePaths[index]);
      } else if(resType == 1) {
        stream = new DataInputStream(new ByteArrayInputStream(resourceData[type]));
        int tableSize = stream.readInt();
        stream.readInt();
        stream.skipBytes(index << 3);
        stream.readInt();
        int offset = stream.readInt();
        stream.reset();
        stream.skipBytes(4 + tableSize + 4 + offset);
      }

      return stream;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static DataInputStream openResource(String path) {
    StringBuffer buffer = new StringBuffer(path.length() + 1);
    if(path.indexOf('/') != 0) {
      buffer.append('/');
    }

    buffer.append(path);
    InputStream resourceAsStream = instance.getClass().getResourceAsStream(buffer.toString());
    return new DataInputStream(resourceAsStream);
  }

  public static int readPackedInt(DataInputStream stream) {
    try {
      int value = -1;
      switch(stream.readUnsignedByte()) {
        case 1:
          int readUnsignedByte = stream.readUnsignedByte();
          value = (readUnsignedByte & 192) << 18 | readUnsignedByte & 63;
          break;
        case 2:
          int readUnsignedShort = stream.readUnsignedShort();
          value = (readUnsignedShort & 0xf000) << 12 | readUnsignedShort & 0xfff;
          break;
        case 4:
          value = stream.readInt();
      }

      return value;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static Image loadImage(int i) {
    try {
      int index = extractIndex(i);
      int type = extractType(i);
      int resType = resourceTypes[type];
      loadResource(type);
      Image image;
      if(resType == 0) {
        String s = resourcePaths[index];
        image = Image.createImage("/" + s);
      } else {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resourceData[type]));
        int tableSize = stream.readInt();
        stream.readInt();
        stream.skipBytes(index << 3);
        int size = stream.readInt();
        int offset = stream.readInt();
        stream.close();
        stream = null;
        image = Image.createImage(resourceData[type], 4 + tableSize + 4 + offset, size);
      }

      return image;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static Image loadRemappedImage(int i) {
    try {
      DataInputStream stream = openResourceStream(i);
      if(stream == null) {
        return null;
      } else {
        byte[] png = new byte[stream.available()];
        stream.readFully(png);
        if(null != remapFromR && null != remapFromG && null != remapFromB && null != remapToR && null != remapToG && null != remapToB) {
          // Palette entries start at offset 41 and run up to the tRNS chunk.
          int offset = 41;
          int count = 0;
          int n;
          int length;
          if(reverseRemap) {
            for(n = 0; n < remapToR.length; ++n) {
              png[41 + n * 3] = remapToR[n];
              png[41 + n * 3 + 1] = remapToG[n];
              png[41 + n * 3 + 2] = remapToB[n];
            }

            while(png[offset + 2] != 116 || png[offset + 3] != 82 || png[offset + 4] != 78 || png[offset + 5] != 83) {
              offset += 3;
              ++count;
            }
          } else {
            while(png[offset + 2] != 116 || png[offset + 3] != 82 || png[offset + 4] != 78 || png[offset + 5] != 83) {
              ++count;

              for(int k = 0; k < remapFromR.length; ++k) {
                if(png[offset] == remapFromR[k] && png[offset + 1] == remapFromG[k] && png[offset + 2] == remapFromB[k]) {
                  png[offset] = remapToR[k];
                  png[offset + 1] = remapToG[k];
                  png[offset + 2] = remapToB[k];
                }
              }

              offset += 3;
            }
          }

          n = count - 1;
          n *= 3;
          remapFromR = null;
          remapFromG = null;
          remapFromB = null;
          remapToR = null;
          remapToG = null;
          remapToB = null;
          length = n + 1;
          // Rewrite the PLTE chunk CRC after changing its contents.
          int crc = crc32(png, 37, length);
          png[37 + length] = (byte) ((crc & 0xff000000) >> 24);
          png[37 + length + 1] = (byte) ((crc & 0xff0000) >> 16);
          png[37 + length + 2] = (byte) ((crc & 0xff00) >> 8);
          png[37 + length + 3] = (byte) (crc & 255);
        }

        Image image = Image.createImage(png, 0, png.length);
        stream = null;
        return image;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static Image loadImageWithPalette(int id, byte[] png, int[] palette) {
    if(png == null) {
      return null;
    } else {
      int i1 = 41;
      int i2 = 0;
      if(null != remapFromR && null != remapFromG && null != remapFromB && null != remapToR && null != remapToG && null != remapToB) {
        int i3;
        if(!reverseRemap) {
          for(; png[i1 + 2] != 116 || png[i1 + 3] != 82 || png[i1 + 4] != 78 || png[i1 + 5] != 83; i1 += 3) {
            ++i2;

            for(i3 = 0; i3 < remapFromR.length; ++i3) {
              if(png[i1] == remapFromR[i3] && png[i1 + 1] == remapFromG[i3] && png[i1 + 2] == remapFromB[i3]) {
                png[i1] = remapToR[i3];
                png[i1 + 1] = remapToG[i3];
                png[i1 + 2] = remapToB[i3];
              }
            }
          }
        } else {
          for(i3 = 0; i3 < remapToR.length; ++i3) {
            png[41 + i3 * 3] = remapToR[i3];
            png[41 + i3 * 3 + 1] = remapToG[i3];
            png[41 + i3 * 3 + 2] = remapToB[i3];
            ++i2;
          }

          ++i2;
        }

        --i2;
        i1 = 41;

        for(i3 = 0; i3 < i2; ++i3) {
          palette[i3] = 0;
          palette[i3] |= png[i1] << 16 & 0xff0000;
          palette[i3] |= png[i1 + 1] << 8 & 0xff00;
          palette[i3] |= png[i1 + 2] & 255;
          i1 += 3;
        }

        remapFromR = null;
        remapFromG = null;
        remapFromB = null;
        remapToR = null;
        remapToG = null;
        remapToB = null;
        i3 = 0;

        for(i1 = 41; png[i1 + 2] != 116 || png[i1 + 3] != 82 || png[i1 + 4] != 78 || png[i1 + 5] != 83; i1 += 3) {
          ++i3;
        }

        --i3;
        int i4 = i3 * 3;
        ++i4;
        int crc = crc32(png, 37, i4);
        png[37 + i4] = (byte) ((crc & 0xff000000) >> 24);
        png[37 + i4 + 1] = (byte) ((crc & 0xff0000) >> 16);
        png[37 + i4 + 2] = (byte) ((crc & 0xff00) >> 8);
        png[37 + i4 + 3] = (byte) (crc & 255);
      } else {
        i1 = 0;

        int i3;
        for(i3 = 41; png[i3 + 2] != 116 || png[i3 + 3] != 82 || png[i3 + 4] != 78 || png[i3 + 5] != 83; i3 += 3) {
          ++i1;
        }

        --i1;
        i3 = 41;

        for(int i4 = 0; i4 < i1; ++i4) {
          palette[i4] = 0;
          palette[i4] |= png[i3] << 16 & 0xff0000;
          palette[i4] |= png[i3 + 1] << 8 & 0xff00;
          palette[i4] |= png[i3 + 2] & 255;
          i3 += 3;
        }
      }

      return Image.createImage(png, 0, png.length);
    }
  }

  public static void setColorRemap(int[] from, int[] to) {
    if(from.length <= to.length) {
      remapFromR = new byte[from.length];
      remapFromG = new byte[from.length];
      remapFromB = new byte[from.length];
      remapToR = new byte[from.length];
      remapToG = new byte[from.length];
      remapToB = new byte[from.length];

      for(int i = 0; i < from.length; ++i) {
        remapFromR[i] = (byte) ((from[i] & 0xff0000) >> 16);
        remapFromG[i] = (byte) ((from[i] & 0xff00) >> 8);
        remapFromB[i] = (byte) (from[i] & 255);
        remapToR[i] = (byte) ((to[i] & 0xff0000) >> 16);
        remapToG[i] = (byte) ((to[i] & 0xff00) >> 8);
        remapToB[i] = (byte) (to[i] & 255);
      }
    } else {
      GameMidlet.logDebug("Error: setColorRemap , bad parameters length ");
    }

  }

  // Standard CRC-32 with a lazily built table.
  private static int crc32(byte[] data, int offset, int length) {
    if(crcTable == null) {
      crcTable = new int[256];
      int n = 256;

      while(--n >= 0) {
        int c = n;
        int bit = 8;

        while(--bit >= 0) {
          if((c & 1) != 0) {
            c = 0xedb88320 ^ c >>> 1;
          } else {
            c >>>= 1;
          }
        }

        crcTable[n] = c;
      }
    }

    int crc = -1;

    while(--length >= 0) {
      crc = crcTable[(crc ^ data[offset]) & 255] ^ crc >>> 8;
      ++offset;
    }

    return ~crc;
  }

  public static SpriteSheet loadSprite(int id, boolean z) {
    try {
      GameMidlet.releaseResources();
      DataInputStream stream = openResourceStream(id);
      int imageId = readPackedInt(stream);
      int frameCount = stream.readUnsignedByte();
      long[] frames = new long[frameCount];

      for(int i = 0; i < frameCount; ++i) {
        frames[i] = stream.readLong();
      }

      int pairCount = stream.readUnsignedByte();
      byte[] pairFirst = new byte[pairCount];
      byte[] pairSecond = new byte[pairCount];

      for(int i = 0; i < pairCount; ++i) {
        pairFirst[i] = (byte) stream.readUnsignedByte();
        pairSecond[i] = (byte) stream.readUnsignedByte();
      }

      stream.close();
      stream = null;
      GameMidlet.releaseResources();
      SpriteSheet sprite = SpriteSheet.create(imageId, frames, pairFirst, pairSecond, z);
      GameMidlet.releaseResources();
      return sprite;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static SpriteSheet loadSpriteWithPalette(int id, boolean z, byte[] png, int[] palette) {
    try {
      GameMidlet.releaseResources();
      DataInputStream stream = openResourceStream(id);
      int imageId = readPackedInt(stream);
      int frameCount = stream.readUnsignedByte();
      long[] frames = new long[frameCount];

      for(int i = 0; i < frameCount; ++i) {
        frames[i] = stream.readLong();
      }

      int pairCount = stream.readUnsignedByte();
      byte[] pairFirst = new byte[pairCount];
      byte[] pairSecond = new byte[pairCount];

      for(int i = 0; i < pairCount; ++i) {
        pairFirst[i] = (byte) stream.readUnsignedByte();
        pairSecond[i] = (byte) stream.readUnsignedByte();
      }

      stream.close();
      stream = null;
      GameMidlet.releaseResources();
      SpriteSheet sprite = SpriteSheet.create(imageId, frames, pairFirst, pairSecond, z, png, palette);
      GameMidlet.releaseResources();
      return sprite;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static void allocRowBuffer() {
    rowColors = new int[348];
  }

  public static void freeRowBuffer() {
    rowColors = null;
    currentColor = 0;
  }

  public static void fillRowColor(int color) {
    if(currentColor != color) {
      currentColor = color;
      int[] row = RenderContext.rowColors;
      int i1 = row.length - 1;

      while(true) {
        if(i1 < 0) {
          return;
        }

        row[i1] = color;
        --i1;
      }
    }

  }

  public static void drawRowStrips(int x, int y, int width, int count) {
    while(--count >= 0) {
      graphics.drawRGB(rowColors, 0, rowColors.length, x, y + count, width, 1, true);
    }

  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
