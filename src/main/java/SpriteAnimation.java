/*
 * Loads a frame animation from a resource stream and plays it through one packed int of state that
 * the caller keeps: advance steps that state by elapsed time, draw renders the frame it names, and
 * the bounds methods measure frames under a transform. Each frame is a run of parts, each a
 * SpriteSheet image id with an anchor offset, and cumulative frame end times map a time to a
 * frame. The low two bits of the mode choose play-once (0), loop (1) or ping-pong (2).
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteAnimation {
   /**
    * Slots 0..1 take the offsets computeOffset writes and slots 2..5 the bounds, so getBounds can
    * call getBoundsOfFrame on the same array; one array serves every instance.
    */
   private static final int[] scratch = new int[6];
   // Three shorts per part: image id, x, y
   private short[] frameData;
   // Index of the last part of each frame, only when frames hold several parts
   private byte[] frameIndex;
   /**
    * End time of each frame, summed from the durations: durations 100 and 50 give {100, 150} and a
    * total of 150.
    */
   private short[] frameEndTimes;
   /**
    * Mode in the low byte and the stream's header byte above it; advance reads only bits 0..1.
    */
   private int flags;
   private int totalDuration;

   public SpriteAnimation(int frameCount, int partCount, int mode, int header) {
      this.frameData = new short[partCount * 3];
      // With one part per frame the part index equals the frame index, so no table is kept.
      if (frameCount != partCount) {
         this.frameIndex = new byte[frameCount];
      }

      this.frameEndTimes = new short[frameCount];
      this.flags = mode | header << 8;
   }

   /**
    * Called once per part in stream order; frameIndex keeps the last call's part, so frames of 2
    * and 3 parts end as {1, 4}.
    */
   public void setFrameData(int frame, int part, int imageId, int duration, int x, int y) {
      int index = part * 3;
      this.frameData[index++] = (short)imageId;
      this.frameData[index++] = (short)x;
      this.frameData[index] = (short)y;
      if (this.frameIndex != null) {
         this.frameIndex[frame] = (byte)part;
      }

      // Only the first part of a frame adds its duration, since load gives every part of the frame
      // the same one.
      if (this.frameEndTimes[frame] == 0) {
         this.frameEndTimes[frame] = (short)(frame == 0 ? duration : this.frameEndTimes[frame - 1] + duration);
         this.totalDuration += duration;
      }
   }

   private boolean hasFrameIndex() {
      return this.frameIndex != null;
   }

   public int getTotalDuration() {
      return this.totalDuration;
   }

   /**
    * Returns a part index, not an array offset: the part after the previous frame's last, so 2 for
    * frame 1 in the {1, 4} example. The & 255 undoes the byte's sign, which is enough because the
    * part count is read as an unsigned byte.
    */
   private int getFirstIndex(int frame) {
      int index = frame;
      if (this.hasFrameIndex() && frame != 0) {
         index = (this.frameIndex[frame - 1] & 255) + 1;
      }

      return index;
   }

   private int getLastIndex(int frame) {
      int index = frame;
      if (this.hasFrameIndex()) {
         index = this.frameIndex[frame] & 255;
      }

      return index;
   }

   private int getFrameId(int index) {
      return this.frameData[index];
   }

   private int getFrameX(int index) {
      return this.frameData[index + 1];
   }

   private int getFrameY(int index) {
      return this.frameData[index + 2];
   }

   /**
    * Writes left, top, right and bottom of the union of every frame's box at
    * out[offset..offset+3]; seeding from frame 0 keeps the origin out of the box unless a part
    * covers it.
    */
   public void getBounds(SpriteSheet sheet, int transform, int[] out, int offset) {
      int frameCount = this.frameEndTimes.length;
      int[] bounds = scratch;
      this.getBoundsOfFrame(0, sheet, transform, bounds, 2);
      int left = bounds[2];
      int top = bounds[3];
      int right = bounds[4];
      int bottom = bounds[5];

      for(int frame = 0; frame < frameCount; ++frame) {
         this.getBoundsOfFrame(frame, sheet, transform, bounds, 2);
         left = Math.min(left, bounds[2]);
         top = Math.min(top, bounds[3]);
         right = Math.max(right, bounds[4]);
         bottom = Math.max(bottom, bounds[5]);
      }

      out[offset++] = left;
      out[offset++] = top;
      out[offset++] = right;
      out[offset++] = bottom;
   }

   public void getBoundsOfFrame(int frame, SpriteSheet sheet, int transform, int[] out, int offset) {
      int index = this.getFirstIndex(frame) * 3;
      int lastIndex = this.getLastIndex(frame) * 3;
      int[] offsets = scratch;
      this.computeOffset(index, sheet, transform, offsets, 0);
      int left = -offsets[0];
      int top = -offsets[1];
      int right = left;
      int bottom = top;

      for(; index <= lastIndex; index += 3) {
         int imageId = this.getFrameId(index);
         this.computeOffset(index, sheet, transform, offsets, 0);
         int partLeft = -offsets[0];
         int partTop = -offsets[1];
         int partRight = partLeft + sheet.getTransformedWidth(imageId, transform);
         int partBottom = partTop + sheet.getTransformedHeight(imageId, transform);
         left = Math.min(left, partLeft);
         top = Math.min(top, partTop);
         right = Math.max(right, partRight);
         bottom = Math.max(bottom, partBottom);
      }

      out[offset++] = left;
      out[offset++] = top;
      out[offset++] = right;
      out[offset++] = bottom;
   }

   /**
    * Turns a part's stored offset into its anchor inside the transformed image, which draw
    * subtracts from the draw point. Transform 4 flips x, so x 10 in a 32 px wide frame gives 22; 2
    * flips both axes, 6 flips y, 5 swaps them, and 1, 3 and 7 swap with flips.
    */
   public void computeOffset(int index, SpriteSheet sheet, int transform, int[] out, int offset) {
      int x = this.getFrameX(index);
      int y = this.getFrameY(index);
      int offsetX = x;
      int offsetY = y;
      switch (transform) {
         case 1:
            offsetX = y;
            offsetY = sheet.getFrameWidth(this.getFrameId(index)) - x;
            break;
         case 2:
            offsetX = sheet.getFrameWidth(this.getFrameId(index)) - x;
            offsetY = sheet.getFrameHeight(this.getFrameId(index)) - y;
            break;
         case 3:
            offsetX = sheet.getFrameHeight(this.getFrameId(index)) - y;
            offsetY = x;
            break;
         case 4:
            offsetX = sheet.getFrameWidth(this.getFrameId(index)) - x;
            offsetY = y;
            break;
         case 5:
            offsetX = y;
            offsetY = x;
            break;
         case 6:
            offsetX = x;
            offsetY = sheet.getFrameHeight(this.getFrameId(index)) - y;
            break;
         case 7:
            offsetX = sheet.getFrameHeight(this.getFrameId(index)) - y;
            offsetY = sheet.getFrameWidth(this.getFrameId(index)) - x;
            break;
         default:
            break;
      }

      out[offset + 0] = offsetX;
      out[offset + 1] = offsetY;
   }

   private static void reserveSlot(int time, int frame) {
   }

   // Packed state: time in the upper 16 bits, frame in bits 2..15, direction in bits 0..1
   private int pack(int time, int frame, int direction) {
      // Time 150, frame 1, direction 1 packs as 0x960005. Direction 1 plays forward, 2 backward
      // and 0 means stopped.
      return time << 16 | frame << 2 | direction;
   }

   /**
    * The end time and last frame, set to play backward.
    */
   public int packLast() {
      return this.pack(this.totalDuration, this.frameEndTimes.length - 1, 2);
   }

   public static int unpackTime(int packed) {
      // The signed shift keeps the sign, so the negative time of a ping-pong turn at the start
      // comes back as it was packed.
      return (packed & ~0xffff) >> 16;
   }

   public static int unpackFrame(int packed) {
      return (packed & 0xfffc) >>> 2;
   }

   public static int unpackFlags(int packed) {
      return packed & 3;
   }

   /**
    * Moves the time by delta in the packed direction, applies the mode's rule at the ends, then
    * steps the frame on from where it was, never past the first or last frame.
    */
   public int advance(int packed, int delta) {
      int direction = unpackFlags(packed);
      int frame = unpackFrame(packed);
      int time = unpackTime(packed);
      switch (direction) {
         case 1:
            time += delta;
            break;
         case 2:
            time -= delta;
            break;
         default:
            break;
      }

      switch (this.flags & 3) {
         // Play-once stops when the time reaches the total or falls to 0 or below; the time is not
         // clamped and the frame is not stepped. Total 150, time 90 plus 70 gives 160 and a stop,
         // and GameMidlet.drawEffect then sees flags 0 and stops drawing.
         case 0:
            if (time < this.totalDuration && time > 0) {
               break;
            }
            direction = 0;
            break;
         case 1:
            // One wrap only: total 150, time 140 plus 30 gives 20 from frame 0. A delta longer
            // than the whole loop leaves the time past the end and the frame on the last one.
            if (time >= this.totalDuration) {
               time -= this.totalDuration;
               frame = 0;
            }
            break;
         case 2:
            // The turn does not clamp the time, so the next step comes back from beyond the end.
            if (time < 0) {
               direction = 1;
            } else if (time >= this.totalDuration) {
               direction = 2;
            }
            break;
         default:
            break;
      }

      switch (direction) {
         case 1:
            int lastFrame = this.frameEndTimes.length - 1;

            while(frame < lastFrame && time >= this.frameEndTimes[frame]) {
               ++frame;
            }
            break;
         case 2:
            while(frame > 0 && time < this.frameEndTimes[frame - 1]) {
               --frame;
            }
            break;
         default:
            break;
      }

      reserveSlot(time, frame);
      return this.pack(time, frame, direction);
   }

   /**
    * Only the frame of the packed state is used; each of its parts is drawn with its anchor at (x,
    * y).
    */
   public void draw(int packed, SpriteSheet sheet, int x, int y, int transform) {
      this.ignoreFlags(transform);
      int frame = unpackFrame(packed);
      int first = this.getFirstIndex(frame);
      int last = this.getLastIndex(frame);
      int lastIndex = last + (last << 1);
      int[] offsets = scratch;

      for(int index = first + (first << 1); index <= lastIndex; index += 3) {
         this.computeOffset(index, sheet, transform, offsets, 0);
         sheet.draw(this.getFrameId(index), transform, x - offsets[0], y - offsets[1]);
      }

   }

   private void ignoreFlags(int transform) {
   }

   /**
    * Reads a header byte, a frame count and a part count, then per frame a signed short duration
    * and a part count, then per part an unsigned byte image id and signed short x and y.
    */
   public static SpriteAnimation load(int resourceId, int mode) throws IOException {
      GameMidlet.releaseResources();
      DataInputStream stream = RenderContext.openResourceStream(resourceId);
      int header = stream.readUnsignedByte();
      int frameCount = stream.readUnsignedByte();
      int partCount = stream.readUnsignedByte();
      SpriteAnimation animation = new SpriteAnimation(frameCount, partCount, mode, header);
      int part = 0;

      for(int frame = 0; frame < frameCount; ++frame) {
         short duration = stream.readShort();
         int framePartCount = stream.readUnsignedByte();

         for(int i = 0; i < framePartCount; ++i) {
            animation.setFrameData(frame, part, stream.readUnsignedByte(), duration, stream.readShort(), stream.readShort());
            ++part;
         }
      }

      stream.close();
      GameMidlet.releaseResources();
      return animation;
   }
}
