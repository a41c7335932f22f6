/*
 * Runs a pool of up to 14 fighters: spawn reads a character's animation, box, state-table and
 * chain data from a resource stream into static per-character tables, and each active fighter then
 * runs a timed state machine. updateAll calls update, which applies recoil, advances the animation
 * and calls updateLogic; that runs player input or AI, automatic chains, training settings and
 * then the state transitions. Player input comes from an on-screen panel and held-key masks, kept
 * in a 15-slot history that matchSequence turns into moves through stateTable. collide decides
 * throw, block or hit and leaves hit data that getMoveVelocity consumes; tickAll draws fighters in
 * layered passes.
 */
import java.io.DataInputStream;

public class Fighter implements Combatant {

   /**
    * Fixed pool built by loadAll; spawn hands out its slots in order, using fighterCount as the
    * next free index.
    */
   public static Fighter[] fighters;
   /**
    * Sprite sheets indexed [character][palette], 8 by 8; loadCharacter fills a cell the first time
    * that character and palette pair is spawned.
    */
   public static SpriteSheet[][] images;
   /**
    * Animations per character, indexed by spriteFrame: a state number for most states, or the
    * animation index from row 0 of a move's hitBoxes while attacking. Built once per character,
    * whatever the palette.
    */
   public static SpriteAnimation[][] frames;
   /**
    * Per character, 28 rows indexed by state number, each a flat run of 6-short boxes: start time,
    * end time, then top, left, right and bottom offsets scaled to 24/32 at load.
    */
   public static short[][][] collisionBoxes;
   /**
    * Per character, four rows per move: row 0 holds the move's animation index, row 1 its boxes of
    * 8 shorts (type, start, end, top, left, right, bottom, push index) and row 2 its impulse
    * entries of 5 shorts.
    */
   public static short[][][] hitBoxes;
   /**
    * Flat runs of 6 shorts per entry; getPushBox copies all six, and spawn copies field 4 into
    * slot 3 of each move's moveRanges.
    */
   public static short[][] pushBoxes;
   /**
    * 68 bytes per character, read as 17 rows of 4 columns; setInputMove picks a move id by row and
    * button column, and entries 60 and 64 get special treatment in findMatchingMove, pickNextMove,
    * collide and the AI.
    */
   public static byte[][] stateTable;
   /**
    * Chain rows of 8 shorts per character; field 0 is the group number computed at load and fields
    * 1 to 7 come from the stream. spawn turns them into each fighter's moves.
    */
   public static short[][] frameData;

   /**
    * Number of pool slots handed out; once it reaches 14, spawn returns null.
    */
   public static int fighterCount;
   /**
    * Ring buffer of 15 packed input entries with historyIndex at the newest. Each entry keeps one
    * input bit in the low 9 bits and the time that input has been held, summed from frameDelta,
    * above them.
    */
   private int[] inputHistory;
   /**
    * Chain groups built by spawn: moves[group][step] holds 6 shorts, step 0 being the opening move
    * and each later step a follow-up with its button, timing window and delay.
    */
   short[][][] moves;
   /**
    * Hits taken in the current combo; applyDamage scales damage down by it, and resetCounters
    * turns it into comboScore and zeroes it.
    */
   public int hitCount;
   /**
    * Block wishes for this frame, set by input, AI or training settings, and read by collide and
    * by the exits of block states 16 and 17.
    */
   private boolean blockHigh;
   private boolean blockLow;
   private int historyIndex;
   /**
    * 0 while waiting for a landing choice in state 15, 2 once a variant is chosen and
    * recoveryTimer runs, 1 when the window has closed and landing gives state 20.
    */
   private int recoveryState;
   private int recoveryTimer;
   /**
    * Set as a pair by a successful throw in collide: the thrower's opponent is the thrown fighter,
    * and the thrown fighter's target is the thrower.
    */
   private Fighter opponent;
   private Fighter target;
   /**
    * Palette column of images used when drawing this fighter.
    */
   public int imageIndex;
   /**
    * Longest hold a neutral history entry may have and still link motion inputs or taps; a pause
    * held for 200 or more breaks the sequence.
    */
   private static int maxHoldTime = 200;
   /**
    * Stun time in milliseconds; while positive, update skips animation and updateLogic but still
    * applies recoil.
    */
   int stunTimer;
   /**
    * Resource ids of the two side-button arrow sprites, loaded into arrowSprites; drawHud draws
    * index 0 for a pressed button and 1 otherwise.
    */
   public static final int[] spriteIds;
   public static SpriteSheet stageImage;
   private static SpriteAnimation[] ringSprites;
   public static final int[] buttonIds;
   private static SpriteSheet buttonImage;
   private static SpriteSheet crosshairImage;
   /**
    * Cleared by tickAll and set by drawHud, so render draws the HUD only for the first fighter
    * rendered in a tick.
    */
   public static boolean drawingHud = false;
   private static SpriteAnimation[] arrowSprites;
   private static SpriteAnimation[] keySprites;
   /**
    * Layout of the on-screen panel in pixels: keys of keySize separated by keyGap from panelX and
    * panelY, and side buttons at sideX and sideY spaced by sideSize plus sideGap; values come from
    * the static block.
    */
   public static int keySize;
   public static int keyGap;
   public static int panelX;
   public static int panelY;
   public static int sideX;
   public static int sideY;
   public static int sideSize;
   public static int sideGap;
   /**
    * 3 by 3 panel of input codes returned by readInput for a fighter facing 1; -1 cells hold no
    * key.
    */
   public static final int[][] keyGrid;
   /**
    * Used by readInput when facing is not 1; it swaps codes 0 with 2 and 3 with 4 so the panel
    * follows the fighter's facing.
    */
   public static final int[][] mirroredKeyGrid;
   public static final String[][] keyLabels;
   /**
    * Input codes of the three side buttons, drawn and hit-tested one per row.
    */
   public static final int[] sideKeys;
   public static final String[] sideLabels;
   /**
    * One row per controlType, 26 masks each: entries 0 to 12 serve facing 1 and 13 to 25 the other
    * facing; readInput returns the first code whose mask meets RenderContext.heldSnapshot.
    */
   public static final int[][] directionMasks;
   // Entries: move row, input count, then the expected input bits oldest first.
   private static final int[] moveSequences;
   public static boolean debugMode = false;
   /**
    * Sheet and animation for the shadow effect played under a fighter landing from state 15.
    */
   public static SpriteSheet shadowImage;
   private static SpriteAnimation shadowSprite;
   /**
    * Five ints; [0] and [1] are x and y in 8.8 fixed point, since spawn shifts pixel values left
    * by 8 and drawing shifts them back. updateLogic also needs [2] and [3] at 0 to detect a
    * landing.
    */
   public int[] position;
   /**
    * Hit data saved by collide for getMoveVelocity, which applies it once and sets this back to
    * null. It is the caller's array itself, so collide's write to index 7 also changes that array.
    */
   public int[] pendingHit = null;
   /**
    * Copy of fields 0, 1, 4, 6 and 7 of the last hit taken; isNewHit compares fields 0, 1, 4 and 6
    * with incoming data so the same hit reported again is not counted twice.
    */
   public int[] lastHitData = null;
   /**
    * GameMidlet.frameCounter when the current attack began; getPushBox passes it out in slot 6.
    */
   public int startTick;
   /**
    * Counts follow-ups that setState(28) has promoted from nextMove.
    */
   public int hitIndex;
   /**
    * Move row index into hitBoxes and moveRanges while attacking, -1 when no move is active.
    */
   public short currentMove;
   /**
    * Group index into moves being followed, -1 before one is chosen; chainStep is the position
    * within that group.
    */
   public short chainIndex;
   /**
    * True while updateChain plays a group by itself, as the AI plans start it; selectChain does
    * nothing while it is set.
    */
   public boolean chaining;
   public short chainStep;
   /**
    * Move being thrown with, saved on entering state 18; when the throw animation ends the next
    * row, lastMove + 1, is played.
    */
   public short lastMove;
   /**
    * Follow-up queued by selectChain; updateLogic re-enters state 28 once stateTime reaches
    * chainFrame, and setState(28) promotes it to currentMove.
    */
   public short nextMove;
   public int chainFrame;
   /**
    * Packed animation position from SpriteAnimation.advance; unpackTime gives the elapsed time
    * used by the box windows, and unpackFlags of 0 means the animation has ended.
    */
   public int frameTime;
   /**
    * Index into frames for this character, -1 for no animation.
    */
   public int spriteFrame;
   /**
    * Health, 100 after reset; at 0 or below readInput returns -1, and the fighter cannot get up
    * from state 20.
    */
   public int energy;
   /**
    * Minimum time in a block state, summed from blocked hits and capped at 400 ms by collide.
    */
   public int blockTime;
   /**
    * Length of the current hit reaction in milliseconds, from field 3 of the hit data.
    */
   public int moveEnd;
   /**
    * State number, -1 when cleared; nearly all per-frame logic switches on it, and only setState
    * should change it so exit and entry actions run.
    */
   public int state;
   /**
    * Milliseconds since the last setState, advanced by frameDelta in updateLogic.
    */
   public int stateTime;
   public int characterId;
   /**
    * 1 faces the default way; any other value mirrors boxes, velocities, sprites and input tables.
    */
   public int facing;
   /**
    * Bit 1 means landed and bit 2 comes from addFlags(2) or addFlags(4); updateLogic clears the
    * field at its end, so a flag set between updates is seen by one update.
    */
   public int inputFlags;
   /**
    * Facing restored by updateLogic whenever the fighter is in state 0, 1, 3, 5 or 8.
    */
   public int defaultFacing;
   public boolean active;
   /**
    * When set, handleInput ignores input and updateAi may drive the fighter instead.
    */
   public boolean paused;
   /**
    * Enables updateTrainingDummy, which applies the training settings every frame.
    */
   public boolean trainingDummy;
   /**
    * Returned by isActive. It goes false on entering state 15 and when a state 6 launch fires in
    * getMoveVelocity, and true again on entering 0, 8, 16, 17 or 20; while false, setInputMove
    * reads row 15 and move choice is limited to stateTable entry 60.
    */
   public boolean confirmed;
   /**
    * Counted up on each entry to state 15 and cleared by resetCounters.
    */
   public int specialCount;
   /**
    * Per-character move ids from GameMidlet.fighterMoveIds; indexes 0, 1, 2 and 4 feed scripted
    * attacks from input, AI plans and training actions.
    */
   public byte[] moveIds;
   /**
    * Four ints per move: earliest start and latest end of its typed boxes, the push index chosen
    * with them, and field 4 of that push entry; a move without typed boxes keeps all four at -1.
    */
   private int[] moveRanges;
   /**
    * Bit n is set when move id n appears anywhere in stateTable. Java uses only the low six bits
    * of a long shift count, so the mask covers ids 0 to 63.
    */
   private long moveMask;
   /**
    * Base speed for the first-frame dash impulses of getCollisionVelocity, where 12800 * 24 / 32
    * gives 9600.
    */
   private int walkSpeed = 12800;
   /**
    * State 9 lasts until its animation ends and more than this many milliseconds have passed.
    */
   private int dashTime = 750;
   private boolean flipPending = false;
   private int lastBlockedMove = -1;
   /**
    * Chooses the state 6 launch in getMoveVelocity: 2 goes backward, 1 straight up, any other
    * value forward; reset to 0 after launch.
    */
   private int dashDirection = 0;
   public int comboBase;
   public int comboScore;
   /**
    * Set on landing from state 15; update runs shadowTime through shadowSprite and clears this
    * when the animation ends, and tickAll draws it in its last pass.
    */
   private boolean hasShadow = false;
   private int shadowTime;
   public boolean frozen;
   public boolean allowAi;
   /**
    * Move input that arrived while busy, kept for bufferTimer (300 ms) and started once the
    * fighter is back in states 0 to 10.
    */
   private short bufferedMove;
   private int bufferTimer;
   /**
    * Move chosen this frame by matchSequence through setInputMove, -1 if none; handleInput resets
    * it before recording input.
    */
   private short inputMove;
   /**
    * Horizontal push from the last block or hit, copied into recoilVelocity, which update drains
    * at a capped rate. State 15 adds to pushVelocity instead of replacing it.
    */
   private int pushVelocity;
   private int recoilVelocity;
   /**
    * Set when a button press fitted no chain step; selectChain stays blocked until resetChain.
    */
   private boolean chainAbort;
   /**
    * Set by onHit and cleared when state 28 starts or ends.
    */
   private boolean hitPending;
   /**
    * Cap on chainStep for updateChain; 99 after resetChain, lowered to 3 or 5 by AI plan 6 and by
    * AI skill.
    */
   private short chainMaxHits;
   /**
    * Milliseconds before any fighter can be thrown again; canBeThrown requires it at 0.
    */
   private static int throwCooldown;
   /**
    * Set from input 3, 6 or 4 by updateRecovery, or directly by the AI and the training settings.
    */
   private int recoveryVariant;
   /**
    * Selects the row of directionMasks. With type 1 a held key can return code 1 (a state 6
    * launch), collide guards a hittable fighter both ways, and handleInput keeps code 1; any other
    * type turns code 1 into 10, which enters state 9.
    */
   public static int controlType = 0;
   /**
    * Current AI plan, one of cases 0 to 15 of updateAi, or -1 when none; aiStep is the step within
    * that plan.
    */
   public int aiMove;
   public int aiStep;
   /**
    * Plan lists; updateAi draws from row 0 when the opponent is in state 20.
    */
   public static final int[][] aiMoveTable;
   public int aiPrevStep = -1;
   /**
    * Skill from 0 to 10, recomputed every AI frame; it shortens aiThreshold, enters the guard
    * rolls and caps chain length.
    */
   private int aiSkill;
   /**
    * When set, the next free frame with no plan tries an immediate counter through
    * findMatchingMove and then clears it.
    */
   private boolean aiWait;
   private boolean aiAggro;
   /**
    * Milliseconds a plan waits in its current idle or moving state before its first action.
    */
   private int aiThreshold;
   /**
    * Age of the current plan; past 3000 ms the plan is dropped.
    */
   private int aiTimer;
   /**
    * Time since the last contact in game mode 2; the training dummy refills energy once it passes
    * 2000 ms.
    */
   private int idleTimer;
   /**
    * Shared by all fighters: the last of buttons 6, 7 or 8 pressed fresh, how many times in a row
    * it has come back while repeatTimer was positive, and that timer, which only updateAi drains.
    */
   private static int lastInputMove;
   private static int repeatCount;
   private static int repeatTimer;
   private final int repeatWindow = 1000;
   private final int moveIdle = 0;
   private final int moveWalkForward = 1;
   private final int moveWalkBack = 2;
   private final int moveJump = 3;
   private final int moveCrouch = 4;
   private final int moveLight = 5;
   private final int moveMedium = 6;
   private final int moveHeavy = 7;
   private final int moveSpecial = 8;
   private final int moveFinisher = 9;
   private final int lookLeft = 0;
   private final int lookCenter = 1;
   private final int lookRight = 2;
   private final int phaseStart = 0;
   private final int phaseWindup = 1;
   private final int phaseActive = 2;
   private final int phaseRecover = 3;
   private final int phaseEnd = 4;

   /**
    * Instances come only from loadAll, which fills the pool.
    */
   private Fighter() {
   }

   /**
    * Reads the animation table and sprite sheet at the head of a character stream, leaving the
    * stream where spawn reads the box data. Needs images and frames allocated by loadAll. Errors
    * are logged and not rethrown.
    */
   public static void loadCharacter(int character, int palette, DataInputStream dataInputStream) {
      try {
         // Pairs of animation id and flag, so the array is twice the count byte.
         int[] animationIds = new int[dataInputStream.readByte() * 2];

         for(int i = 0; i < animationIds.length / 2; ++i) {
            animationIds[2 * i] = dataInputStream.readInt();
            // The flag is kept as 1 or 0 and passed to SpriteAnimation.load as its second
            // argument.
            if (dataInputStream.readBoolean()) {
               animationIds[2 * i + 1] = 1;
            } else {
               animationIds[2 * i + 1] = 0;
            }
         }

         // One byte is read and discarded to reach the image id.
         dataInputStream.readByte();
         int imageId = dataInputStream.readInt();
         // Palette 0 sets no remap, so the sheet keeps its own colours; other palettes map the
         // base costume table onto the chosen one.
         if (palette > 0) {
            int[] base = GameMidlet.costumeColors[character][0];
            int[] alt = null;
            // Palette 7 takes its table from randomCostumeColors. When that table exists,
            // reverseRemap makes setColorRemap map the random table onto itself.
            if (palette == 7) {
               GameMidlet.prepareRandomCostumes();
               if (GameMidlet.randomCostumeColors[character] != null) {
                  alt = GameMidlet.randomCostumeColors[character];
                  RenderContext.reverseRemap = true;
               }
            } else {
               alt = GameMidlet.costumeColors[character][palette];
            }

            // A missing table falls back to palette 0, which then maps the base table onto itself.
            if (alt == null) {
               alt = GameMidlet.costumeColors[character][0];
            }

            if (RenderContext.reverseRemap) {
               RenderContext.setColorRemap(alt, alt);
            } else {
               RenderContext.setColorRemap(base, alt);
            }
         }

         // Each character and palette sheet is loaded once; the resource loaded is the stored id
         // plus one.
         if (null == images[character][palette]) {
            ++imageId;
            images[character][palette] = RenderContext.loadSprite(imageId, false);
         }

         // reverseRemap must be cleared here, even when no image was loaded, or the next character
         // would inherit the alternate mapping.
         RenderContext.reverseRemap = false;
         int slot = 0;

         // slot advances for every pair, even id -1, so each animation keeps its table position
         // and skipped ones stay null.
         if (null == frames[character]) {
            frames[character] = new SpriteAnimation[animationIds.length / 2];

            for(int i = 0; i < animationIds.length; i += 2) {
               if (animationIds[i] != -1) {
                  frames[character][slot] = SpriteAnimation.load(animationIds[i], animationIds[i + 1]);
               }

               ++slot;
            }
         }
      } catch (Exception e) {
         GameMidlet.logDebug(e.getMessage());
         e.printStackTrace();
      }

   }

   /**
    * Loads the shared HUD and shadow sprites, builds the 14-fighter pool and allocates empty
    * per-character tables. Running it again discards every cached character, so spawn must follow
    * it. A sprite failure is logged and the rest still runs.
    */
   public static void loadAll() {
      try {
         stageImage = RenderContext.loadSprite(16777440, false);
         ringSprites = new SpriteAnimation[2];
         ringSprites[0] = SpriteAnimation.load(16777400, 0);
         ringSprites[1] = SpriteAnimation.load(16777401, 0);
         crosshairImage = RenderContext.loadSprite(16777435, false);
         keySprites = new SpriteAnimation[9];

         // Zero ids are skipped, leaving slots 5 and 7 null; drawHud uses index i*3+j+1, and those
         // indexes belong to the -1 cells (1,1) and (2,0) of keyGrid, so they are never drawn.
         for(int i = 0; i < 9; ++i) {
            if (buttonIds[i] != 0) {
               keySprites[i] = SpriteAnimation.load(buttonIds[i], 0);
            }
         }

         buttonImage = RenderContext.loadSprite(16777437, false);
         arrowSprites = new SpriteAnimation[2];

         for(int i = 0; i < 2; ++i) {
            arrowSprites[i] = SpriteAnimation.load(spriteIds[i], 0);
         }
      } catch (Exception e) {
         GameMidlet.logDebug(e.toString());
      }

      fighters = new Fighter[14];
      fighterCount = 0;

      // Each slot gets its own position, hit-record and history arrays, and clearState leaves it
      // inactive with state -1.
      for(int i = 0; i < fighters.length; ++i) {
         fighters[i] = new Fighter();
         fighters[i].position = new int[5];
         fighters[i].lastHitData = new int[8];
         fighters[i].clearState();
         fighters[i].inputHistory = new int[15];
         fighters[i].historyIndex = 0;
      }

      // Room for 8 characters with 8 palettes each; a character id or palette of 8 or more is out
      // of range.
      images = new SpriteSheet[8][8];
      frames = new SpriteAnimation[8][];
      collisionBoxes = new short[8][][];
      hitBoxes = new short[8][][];
      pushBoxes = new short[8][];
      stateTable = new byte[8][];
      frameData = new short[8][];

      try {
         shadowImage = RenderContext.loadSprite(16777416, false);
         shadowSprite = SpriteAnimation.load(16777255, 0);
      } catch (Exception e) {
         GameMidlet.logDebug("Error during shadows loading : " + e.getMessage());
      }

   }

   /**
    * Inactive pool slots are skipped; each active fighter updates once per call.
    */
   public static void updateAll() {
      for(int i = 0; i < fighters.length; ++i) {
         if (fighters[i].active) {
            fighters[i].update();
         }
      }

   }

   /**
    * Draws active fighters in three passes: ground shadows for all, then fighters in states 9, 10
    * and 19, then the rest along with any landing shadow, so later passes paint over earlier ones.
    * Clearing drawingHud first lets the first render call draw the HUD.
    */
   public static void tickAll() {
      drawingHud = false;

      for(int pass = 0; pass < 3; ++pass) {
         for(int i = 0; i < fighters.length; ++i) {
            if (fighters[i].active) {
               // Airborne here means only states 9, 10 and 19. It is separate from
               // isKnockedDown, which covers states 20 to 26.
               boolean airborne = fighters[i].state == 9 || fighters[i].state == 10 || fighters[i].state == 19;
               if (pass == 0) {
                  fighters[i].drawShadow();
               } else if (pass == 1 && airborne || pass == 2 && !airborne) {
                  fighters[i].render();
               }

               // The landing shadow is drawn at ground level under the fighter's x, over that
               // fighter.
               if (pass == 2 && fighters[i].hasShadow) {
                  int x = (fighters[i].position[0] >> 8) - GameMidlet.cameraX;
                  int y = (GameMidlet.groundY >> 8) - GameMidlet.cameraY;
                  shadowSprite.draw(fighters[i].shadowTime, shadowImage, x, y, 0);
               }
            }
         }
      }

   }

   private void drawShadow() {
      // Height above the ground line in pixels, from the two 8.8 values.
      int i = (GameMidlet.groundY - this.position[1]) >> 8;
      // shadowSize steps every 12 pixels: a height of 30 gives 2, anything over 36 gives 3.
      int shadowSize = 0;
      if (i > 36) {
         shadowSize = 3;
      } else if (i > 24) {
         shadowSize = 2;
      } else if (i > 12) {
         shadowSize = 1;
      }

      int x = (this.position[0] >> 8) - GameMidlet.cameraX;
      int y = (GameMidlet.groundY >> 8) - GameMidlet.cameraY;
      // The ellipse is a fixed 48 by 4 pixels centred on the fighter's x at ground level.
      RenderContext.graphics.setColor(0);
      RenderContext.graphics.fillArc(x - 24, y - 3, 48, 4, 0, 360);
   }

   /**
    * Drops the pool and per-character tables so they can be collected; the HUD sprites stay.
    * loadAll must run again before spawn or updateAll.
    */
   public static void releaseAll() {
      frames = null;
      images = null;
      fighters = null;
      collisionBoxes = null;
      hitBoxes = null;
      pushBoxes = null;
      stateTable = null;
      frameData = null;
      shadowImage = null;
      shadowSprite = null;
   }

   /**
    * Turns a matched motion row and the button entry into a move id. An unconfirmed fighter uses
    * row 15 and a fighter in state 9 row 16, state 9 taking precedence.
    */
   private void setInputMove(int moveRow, int inputBits) {
      if (!this.confirmed) {
         moveRow = 15;
      }

      // During an attack the press may also queue a chain follow-up; selectChain runs first, so
      // one press can set both.
      if (this.state == 28) {
         this.selectChain();
      }

      if (this.state == 9) {
         moveRow = 16;
      }

      this.inputMove = -1;
      // Shifting left then right by 23 keeps the low 9 bits and drops the hold time: hold 3 with
      // bit 32 is 3*512+32 = 1568, which becomes 32. Bit 256 sign-extends to a negative value,
      // which no case matches.
      switch(inputBits << 23 >> 23) {
         // Bits 16, 32, 64 and 128 select columns 0 to 3 of the row; row 16 reaches index 67, the
         // last of the 68 bytes.
         case 16:
            this.inputMove = stateTable[this.characterId][(moveRow << 2) + 0];
            break;
         case 32:
            this.inputMove = stateTable[this.characterId][(moveRow << 2) + 1];
            break;
         case 64:
            this.inputMove = stateTable[this.characterId][(moveRow << 2) + 2];
            break;
         case 128:
            this.inputMove = stateTable[this.characterId][(moveRow << 2) + 3];
      }

   }

   /**
    * Scans columns 1 and 3 of all 17 rows; a later match overwrites an earlier one, so the result
    * is the last index holding moveId (row*4 + column), or -1.
    */
   public int findMoveIndex(int moveId) {
      int moveIndex = -1;

      for(int i = 0; i < 17; ++i) {
         if (stateTable[this.characterId][i * 4 + 1] == moveId) {
            moveIndex = i * 4 + 1;
         }

         if (stateTable[this.characterId][i * 4 + 3] == moveId) {
            moveIndex = i * 4 + 3;
         }
      }

      return moveIndex;
   }

   /**
    * Returns the button code for the first row holding moveId: 6 for column 1, 7 for column 3, -1
    * when absent, matching the codes selectChain compares.
    */
   public short findMoveButton(int moveId) {
      int moveFrame = -1;

      for(int i = 0; i < 17; ++i) {
         if (stateTable[this.characterId][i * 4 + 1] == moveId) {
            return 6;
         }

         if (stateTable[this.characterId][i * 4 + 3] == moveId) {
            return 7;
         }
      }

      return (short)moveFrame;
   }

   /**
    * Tries the entries of moveSequences in order and applies the first whose inputs end just
    * before the button press; index is the slot before the press, and the history is walked
    * backwards from it.
    */
   private void matchSequence(int index) {
      int length;

      // Each entry is row, length and length bits, so i advances by length + 2.
      for(int i = 0; i < moveSequences.length; i += length + 1, i++) {
         length = moveSequences[i + 1];
         int back = 0;
         boolean matched = true;

         // step runs from the newest expected bit down to the oldest; moveSequences[i + 1 + step]
         // is the bit for that step.
         for(int step = length; step > 0; --step) {
            // A negative slot wraps by adding 15; reaching slot 15 + index - back == 0 fails the
            // match, so a sequence cannot look back around the whole buffer.
            if (index - back < 0) {
               if (15 + index - back == 0) {
                  matched = false;
                  break;
               }

               // A neutral entry (256) between inputs is skipped if held under maxHoldTime, and
               // ++step keeps the same expected bit for the next older entry; a longer pause fails
               // the sequence.
               if ((this.inputHistory[15 + index - back] & 256) != 0) {
                  if (this.inputHistory[15 + index - back] >> 9 >= maxHoldTime) {
                     matched = false;
                     break;
                  }

                  ++step;
                  ++back;
               } else {
                  // The entry must contain the expected bit. For row 3's bits 8, 2, 4, the entry
                  // before the press must hold 4, the one before it 2 and the one before that 8,
                  // with short neutrals allowed between.
                  if ((this.inputHistory[15 + index - back] & moveSequences[i + 1 + step]) == 0) {
                     matched = false;
                     break;
                  }

                  ++back;
               }
            } else if ((this.inputHistory[index - back] & 256) != 0) {
               if (this.inputHistory[index - back] >> 9 >= maxHoldTime) {
                  matched = false;
                  break;
               }

               ++step;
               ++back;
            } else {
               if ((this.inputHistory[index - back] & moveSequences[i + 1 + step]) == 0) {
                  matched = false;
                  break;
               }

               ++back;
            }
         }

         // The last entry, row 14 with length 0, runs no steps and always matches, so every fresh
         // press of 6 or 7 reaches setInputMove with some row.
         if (matched) {
            this.setInputMove(moveSequences[i], this.inputHistory[this.historyIndex]);
            return;
         }
      }

   }

   // History entries keep the input bits in the low 9 bits and the hold time above them.
   private void updateInputHistory() {
      // The branches below extend the newest entry while the same input is still held: code 4
      // keeps bit 8, 3 bit 4, 1 bit 1, -1 bit 256, 5 bit 2, 6 bit 32 and 7 bit 128.
      int currentInput = this.readInput();
      if ((this.inputHistory[this.historyIndex] & 8) != 0 && currentInput == 4) {
         // Adds frameDelta to the hold time above bit 9 and restores the bit: a bit-8 entry with
         // hold 0 becomes 40*512+8 = 20488 after a 40 ms frame, and 20488 >> 9 reads back 40.
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         this.inputHistory[this.historyIndex] += 8;
      } else if ((this.inputHistory[this.historyIndex] & 4) != 0 && currentInput == 3) {
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         this.inputHistory[this.historyIndex] += 4;
      } else if ((this.inputHistory[this.historyIndex] & 1) != 0 && currentInput == 1) {
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         ++this.inputHistory[this.historyIndex];
      } else if ((this.inputHistory[this.historyIndex] & 256) != 0 && currentInput == -1) {
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         this.inputHistory[this.historyIndex] += 256;
      } else if ((this.inputHistory[this.historyIndex] & 2) != 0 && currentInput == 5) {
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         this.inputHistory[this.historyIndex] += 2;
      } else if ((this.inputHistory[this.historyIndex] & 32) != 0 && currentInput == 6) {
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         this.inputHistory[this.historyIndex] += 32;
      } else if ((this.inputHistory[this.historyIndex] & 128) != 0 && currentInput == 7) {
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] >> 9;
         this.inputHistory[this.historyIndex] += GameMidlet.frameDelta;
         this.inputHistory[this.historyIndex] = this.inputHistory[this.historyIndex] << 9;
         this.inputHistory[this.historyIndex] += 128;
      } else {
         // A fresh input: the shared repeat count grows when the same code returns while
         // repeatTimer is positive, and a fresh 6, 7 or 8 starts a new count. Code 8 has no hold
         // branch, so it reaches here on every frame it is held.
         if (lastInputMove == currentInput && repeatTimer > 0) {
            ++repeatCount;
            repeatTimer = 1000;
         } else if (currentInput == 6 || currentInput == 7 || currentInput == 8) {
            lastInputMove = currentInput;
            repeatCount = 0;
            repeatTimer = 1000;
         }

         // Each fresh input advances historyIndex around the 15 slots and starts a new entry with
         // zero hold time.
         if (currentInput == 4) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 8;
         } else if (currentInput == 3) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 4;
         } else if (currentInput == 1) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 1;
         } else if (currentInput == 5) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 2;
         } else if (currentInput == 6) {
            // Only fresh presses of 6 and 7 try motion sequences, starting from the slot before
            // the press; slot 0 wraps to 14.
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 32;
            if (this.historyIndex > 0) {
               this.matchSequence(this.historyIndex - 1);
            } else {
               this.matchSequence(14);
            }
         } else if (currentInput == 7) {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 128;
            if (this.historyIndex > 0) {
               this.matchSequence(this.historyIndex - 1);
            } else {
               this.matchSequence(14);
            }
         } else {
            this.historyIndex = (this.historyIndex + 1) % 15;
            this.inputHistory[this.historyIndex] = 256;
         }
      }

   }

   /**
    * Takes the next pool slot and sets it up for a character at pixel x, y with a palette; returns
    * null once all 14 slots are used. Character tables are read from the stream only when not
    * cached, while moveRanges, moveMask and moves are rebuilt on every spawn. Stream errors are
    * logged and the fighter is still returned.
    */
   public static Fighter spawn(int character, int x, int y, int palette) {
      RenderContext.resetFrameInput();
      if (fighterCount < 14) {
         Fighter fighter = fighters[fighterCount];
         fighter.active = true;
         fighter.characterId = character;
         fighter.position[0] = x << 8;
         fighter.position[1] = y << 8;
         fighter.moveIds = GameMidlet.fighterMoveIds[character];
         fighter.comboScore = 0;
         fighter.imageIndex = palette;
         // Cached only if all five tables and this palette's sheet exist; a new palette for a
         // known character rereads the stream and replaces the box, state and chain tables.
         boolean loaded = hitBoxes[character] != null && pushBoxes[character] != null && stateTable[character] != null && collisionBoxes[character] != null && images[character][palette] != null;

         try {
            DataInputStream dataInputStream = RenderContext.openResourceStream(GameMidlet.fighterFiles[character]);
            if (!loaded) {
               loadCharacter(character, palette, dataInputStream);
            }

            int moveCount;
            if (!loaded) {
               moveCount = dataInputStream.readUnsignedByte();
               hitBoxes[character] = new short[moveCount * 4][];
            } else {
               // Cached: the move count comes back from four rows per move.
               moveCount = hitBoxes[character].length / 4;
            }

            // -1 marks no start, end or push index found yet.
            fighter.moveRanges = new int[moveCount * 4];

            for(int i = 0; i < fighter.moveRanges.length; ++i) {
               fighter.moveRanges[i] = -1;
            }

            for(int i = 0; i < moveCount; ++i) {
               int base = i * 4;
               int checkCount;
               if (!loaded) {
                  // Row 0 holds only the move's animation index, later used as spriteFrame.
                  hitBoxes[character][base] = new short[1];
                  hitBoxes[character][base][0] = (short)dataInputStream.readUnsignedByte();
                  checkCount = dataInputStream.readUnsignedByte();
                  hitBoxes[character][base + 1] = new short[checkCount * 8];
               } else {
                  checkCount = hitBoxes[character][base + 1].length / 8;
               }

               for(int j = 0; j < checkCount; ++j) {
                  int box = j * 8;
                  int row = base + 1;
                  if (!loaded) {
                     hitBoxes[character][row][box + 0] = (short)dataInputStream.readUnsignedByte();
                     hitBoxes[character][row][box + 1] = (short)dataInputStream.readUnsignedShort();
                     hitBoxes[character][row][box + 2] = (short)dataInputStream.readUnsignedShort();
                     // Coordinates are scaled by 24/32 with integer division toward zero: 40
                     // becomes 30 and -5 becomes -3.
                     hitBoxes[character][row][box + 3] = (short)(dataInputStream.readByte() * 24 / 32);
                     hitBoxes[character][row][box + 4] = (short)(dataInputStream.readByte() * 24 / 32);
                     hitBoxes[character][row][box + 5] = (short)(dataInputStream.readByte() * 24 / 32);
                     hitBoxes[character][row][box + 6] = (short)(dataInputStream.readByte() * 24 / 32);
                     hitBoxes[character][row][box + 7] = (short)dataInputStream.readByte();
                  }

                  // Only boxes with a non-zero type widen the range. Boxes 100-200 with push 2 and
                  // then 80-150 with push 5 give start 80, end 200 and push 5, since the push
                  // index follows whichever bound changed last.
                  if (hitBoxes[character][row][box + 0] != 0) {
                     int range = i * 4;
                     short start = hitBoxes[character][row][box + 1];
                     short end = hitBoxes[character][row][box + 2];
                     short pushIndex = hitBoxes[character][row][box + 7];
                     if (fighter.moveRanges[range + 0] > start || fighter.moveRanges[range + 0] == -1) {
                        fighter.moveRanges[range + 0] = start;
                        fighter.moveRanges[range + 2] = pushIndex;
                     }

                     if (fighter.moveRanges[range + 1] < end || fighter.moveRanges[range + 1] == -1) {
                        fighter.moveRanges[range + 1] = end;
                        fighter.moveRanges[range + 2] = pushIndex;
                     }
                  }
               }

               if (!loaded) {
                  // Impulse rows: getCollisionVelocity checks field 0 against -1 before using an
                  // entry, and fields 3 and 4 are scaled like box coordinates.
                  int impulseCount = dataInputStream.readUnsignedByte();
                  hitBoxes[character][i * 4 + 2] = new short[impulseCount * 5];

                  for(int j = 0; j < impulseCount; ++j) {
                     int row = base + 2;
                     hitBoxes[character][row][j * 5 + 0] = (short)dataInputStream.readByte();
                     hitBoxes[character][row][j * 5 + 1] = dataInputStream.readShort();
                     hitBoxes[character][row][j * 5 + 2] = dataInputStream.readShort();
                     hitBoxes[character][row][j * 5 + 3] = (short)(dataInputStream.readShort() * 24 / 32);
                     hitBoxes[character][row][j * 5 + 4] = (short)(dataInputStream.readShort() * 24 / 32);
                  }
               }
            }

            if (!loaded) {
               int pushCount = dataInputStream.readUnsignedByte();
               pushBoxes[character] = new short[pushCount * 6];

               for(int i = 0; i < pushCount; ++i) {
                  int box = i * 6;
                  pushBoxes[character][box + 0] = (short)(dataInputStream.readShort() * 24 / 32);
                  pushBoxes[character][box + 1] = (short)(dataInputStream.readShort() * 24 / 32);
                  // Field 3 comes before field 2 in the stream.
                  pushBoxes[character][box + 3] = (short)dataInputStream.readUnsignedShort();
                  pushBoxes[character][box + 2] = (short)dataInputStream.readUnsignedShort();
                  pushBoxes[character][box + 4] = (short)dataInputStream.readUnsignedShort();
                  pushBoxes[character][box + 5] = (short)dataInputStream.readUnsignedByte();
               }
            }

            if (!loaded) {
               // 17 rows of 4 columns; every entry also sets its bit in moveMask.
               stateTable[character] = new byte[68];
               fighter.moveMask = 0L;

               for(int i = 0; i < 68; ++i) {
                  stateTable[character][i] = (byte)dataInputStream.readUnsignedByte();
                  fighter.moveMask |= 1L << stateTable[character][i];
               }

               // Row 11's columns 1 and 3 (indexes 45 and 47) are replaced by row 14's columns 0
               // and 2 (56 and 58), after moveMask was built from the stream values.
               stateTable[character][45] = stateTable[character][56];
               stateTable[character][47] = stateTable[character][58];
            } else {
               fighter.moveMask = 0L;

               for(int i = 0; i < 68; ++i) {
                  fighter.moveMask |= 1L << stateTable[character][i];
               }
            }

            if (!loaded) {
               // One row per state number 0 to 27, as getHitBox and countHitBoxes index it by
               // state.
               collisionBoxes[character] = new short[28][];

               for(int i = 0; i < 28; ++i) {
                  int boxCount = dataInputStream.readUnsignedByte();
                  collisionBoxes[character][i] = new short[boxCount * 6];

                  for(int j = 0; j < boxCount; ++j) {
                     int box = j * 6;
                     collisionBoxes[character][i][box + 0] = (short)dataInputStream.readUnsignedShort();
                     collisionBoxes[character][i][box + 1] = (short)dataInputStream.readUnsignedShort();
                     collisionBoxes[character][i][box + 2] = (short)(dataInputStream.readShort() * 24 / 32);
                     collisionBoxes[character][i][box + 3] = (short)(dataInputStream.readShort() * 24 / 32);
                     collisionBoxes[character][i][box + 4] = (short)(dataInputStream.readShort() * 24 / 32);
                     collisionBoxes[character][i][box + 5] = (short)(dataInputStream.readShort() * 24 / 32);
                  }
               }
            }

            int groupCount;
            if (!loaded) {
               int rowCount = dataInputStream.readUnsignedByte();
               frameData[character] = new short[8 * rowCount];
               short group = -1;

               // A row whose field 1 is 0 starts a new group: field 1 values 0, 1, 2, 0, 1 give
               // groups 0, 0, 0, 1, 1 and a count of 2.
               for(int i = 0; i < rowCount; ++i) {
                  frameData[character][i * 8 + 1] = (short)dataInputStream.readUnsignedByte();
                  frameData[character][i * 8 + 2] = (short)dataInputStream.readUnsignedByte();
                  frameData[character][i * 8 + 3] = (short)dataInputStream.readUnsignedShort();
                  frameData[character][i * 8 + 4] = (short)dataInputStream.readUnsignedShort();
                  frameData[character][i * 8 + 5] = (short)dataInputStream.readUnsignedByte();
                  frameData[character][i * 8 + 6] = (short)dataInputStream.readUnsignedByte();
                  frameData[character][i * 8 + 7] = (short)dataInputStream.readUnsignedShort();
                  if (frameData[character][i * 8 + 1] == 0) {
                     ++group;
                  }

                  frameData[character][i * 8 + 0] = group;
               }

               groupCount = group + 1;
            } else {
               // Cached: the last row's group plus one.
               groupCount = frameData[character][(frameData[character].length / 8 - 1) * 8 + 0] + 1;
            }

            fighter.moves = new short[groupCount][][];
            short row = -1;
            int moveSize = -1;

            // First pass sizes each group. Every row writes its own step and the step after it, so
            // a group of n rows needs n + 1 steps: 3 rows count 2, 3, 4.
            for(int i = 0; i < frameData[character].length; i += 8) {
               short group = frameData[character][i + 0];
               if (group > row) {
                  if (row >= 0) {
                     fighter.moves[row] = new short[moveSize][6];
                  }

                  moveSize = 2;
               } else {
                  ++moveSize;
               }

               row = group;
            }

            // A group is sized when the next one begins, so the last group is sized here.
            fighter.moves[row] = new short[moveSize][6];
            int step = 0;
            short[] frameDataRef = frameData[character];

            // Second pass fills the steps. row still holds the last group from the sizing pass, so
            // the first group does not trigger the reset; step starts at 0 for it instead.
            for(int i = 0; i < frameDataRef.length; i += 8) {
               short group = frameDataRef[i + 0];
               if (group > row) {
                  step = 0;
               }

               short fromMove = frameDataRef[i + 2];
               short toMove = frameDataRef[i + 6];
               short delay = frameDataRef[i + 7];
               short windowStart = frameDataRef[i + 3];
               short windowEnd = frameDataRef[i + 4];
               short flags = frameDataRef[i + 5];
               int button = -1;
               // Flag bits 48 mean button 6 and bits 192 button 7; 192 is tested second, so it
               // wins if both are set. selectChain reads the pressed button from history bits the
               // same way.
               if ((flags & 48) != 0) {
                  button = 6;
               }

               if ((flags & 192) != 0) {
                  button = 7;
               }

               // Each step's column layout is move, unused, button, window start, window end,
               // delay. Step 0 gets its button from findMoveButton and zero timing.
               int next = step + 1;
               fighter.moves[group][step][0] = fromMove;
               fighter.moves[group][next][0] = toMove;
               fighter.moves[group][next][1] = -1;
               fighter.moves[group][next][2] = (short)button;
               fighter.moves[group][next][3] = windowStart;
               fighter.moves[group][next][4] = windowEnd;
               fighter.moves[group][next][5] = delay;
               if (step == 0) {
                  fighter.moves[group][step][2] = fighter.findMoveButton(fromMove);
                  fighter.moves[group][step][3] = 0;
                  fighter.moves[group][step][4] = 0;
                  fighter.moves[group][step][5] = 0;
               }

               row = group;
               ++step;
            }

            // Slot 3 gets field 4 of each move's push entry; moves without typed boxes keep -1.
            for(int i = 0; i < fighter.moveRanges.length; i += 4) {
               int pushIndex = fighter.moveRanges[i + 2];
               if (pushIndex != -1) {
                  fighter.moveRanges[i + 3] = pushBoxes[character][pushIndex * 6 + 4];
               }
            }
         } catch (Exception e) {
            GameMidlet.logDebug(e.toString());
         }

         fighter.position[4] = 1920;
         fighter.reset();
         ++fighterCount;
         boolean searching = true;

         // Counts up to the first id that has no entry in columns 1 or 3 of stateTable.
         for(int i = 0; searching; ++i) {
            if (fighter.findMoveIndex(i) == -1) {
               searching = false;
            }
         }

         // Resource data is released after reading, then the onLoad hook runs.
         RenderContext.clearResourceData();
         onLoad(character);
         return fighter;
      } else {
         return null;
      }
   }

   /**
    * Puts a spawned fighter in state 0 with full energy facing 1; setState still runs the exit
    * action of whatever state came before.
    */
   public void reset() {
      this.facing = 1;
      this.active = true;
      this.energy = 100;
      this.lastBlockedMove = -1;
      this.setState(0);
   }

   public boolean isStunned() {
      return this.stunTimer > 0;
   }

   /**
    * Per-frame entry for an active fighter. stunTimer is decremented first; recoil applies even
    * during stun, while animation and updateLogic wait for it to run out.
    */
   public void update() {
      this.stunTimer -= GameMidlet.frameDelta;
      int maxStep;
      if (this.recoilVelocity != 0) {
         // Recoil moves at most 49152 per second: with a 50 ms frame the cap is 2457, so a recoil
         // of 3000 moves 2457 and then 543.
         maxStep = 49152 * GameMidlet.frameDelta / 1000;
         if (this.recoilVelocity > 0) {
            if (this.recoilVelocity > maxStep) {
               GameMidlet.applyPush(this, maxStep, 0);
               this.recoilVelocity -= maxStep;
            } else {
               GameMidlet.applyPush(this, this.recoilVelocity, 0);
               this.recoilVelocity = 0;
            }
         } else if (this.recoilVelocity < 0) {
            if (this.recoilVelocity < -maxStep) {
               GameMidlet.applyPush(this, -maxStep, 0);
               this.recoilVelocity += maxStep;
            } else {
               GameMidlet.applyPush(this, this.recoilVelocity, 0);
               this.recoilVelocity = 0;
            }
         }
      }

      if (this.stunTimer <= 0) {
         this.stunTimer = 0;
         if (this.spriteFrame != -1) {
            SpriteAnimation animation = frames[this.characterId][this.spriteFrame];
            // In hit states 11 to 14 the animation restarts from the beginning and advances by the
            // whole stateTime each frame, so it follows the reaction time.
            if (this.state != 13 && this.state != 11 && this.state != 14 && this.state != 12) {
               this.frameTime = animation.advance(this.frameTime, GameMidlet.frameDelta);
            } else {
               this.frameTime = animation.advance(1, this.stateTime);
            }
         }

         if (this.hasShadow) {
            this.shadowTime = shadowSprite.advance(this.shadowTime, GameMidlet.frameDelta);
            // Flags of 0 mean the animation has stopped at its end.
            if (SpriteAnimation.unpackFlags(this.shadowTime) == 0) {
               this.hasShadow = false;
            }
         }

         this.updateLogic();
      }
   }

   /**
    * Draws the on-screen control panel, highlighting the key or side button under the pointer. The
    * clip rectangle is saved first and restored at the end.
    */
   public static void drawHud() {
      drawingHud = true;
      int clipY = RenderContext.graphics.getClipY();
      int clipX = RenderContext.graphics.getClipX();
      int clipWidth = RenderContext.graphics.getClipWidth();
      int clipHeight = RenderContext.graphics.getClipHeight();
      RenderContext.graphics.setClip(0 - GameMidlet.screenOffsetX, 0, 348, 240);
      GameMidlet.setColor(0);
      // Black bars fill the screenOffsetX-wide margins to the left and right of the play area.
      RenderContext.graphics.fillRect(0 - GameMidlet.screenOffsetX, 0, 0 + GameMidlet.screenOffsetX, GameMidlet.barHeight);
      RenderContext.graphics.fillRect(0 + GameMidlet.screenRight, 0, 0 + GameMidlet.screenOffsetX, GameMidlet.barHeight);
      if (!GameMidlet.menuHidden) {
         keySprites[0].draw(1, crosshairImage, panelX, panelY, 0);

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               if (keyGrid[i][j] != -1) {
                  // A cell spans panelX + keyGap + (keyGap + keySize) * j to panelX + (keyGap +
                  // keySize) * (j + 1), ends excluded; with 28 and 2, column 1 covers offsets 32
                  // to 60. Rows use panelY the same way.
                  if (!RenderContext.pointerDown || RenderContext.pointerX <= panelX + (keyGap + (keyGap + keySize) * j) || RenderContext.pointerX >= panelX + (keyGap + keySize) * (j + 1) || RenderContext.pointerY <= panelY + (keyGap + (keyGap + keySize) * i) || RenderContext.pointerY >= panelY + (keyGap + keySize) * (i + 1)) {
                     GameMidlet.setColor(2882298);
                     GameMidlet.applyNormalStyle(0);
                  } else {
                     GameMidlet.setColor(16628992);
                     GameMidlet.applyHighlight();
                     // Only the pressed cell's sprite is drawn over the panel background.
                     keySprites[i * 3 + j + 1].draw(1, crosshairImage, panelX, panelY, 0);
                  }
               }
            }
         }

         for(int i = 0; i < sideKeys.length; ++i) {
            if (sideKeys[i] != -1) {
               // Side button i spans x from sideX + sideSize + sideSize + sideGap for sideGap
               // pixels, and y from sideY + (sideSize + sideGap) * i for sideGap pixels; with the
               // static values, i = 0 covers x 206 to 251 and y 33 to 78.
               if (!RenderContext.pointerDown || RenderContext.pointerX <= sideX + sideSize + (sideSize + sideGap) || RenderContext.pointerX >= sideX + sideSize + (sideSize + sideGap) + sideGap || RenderContext.pointerY <= sideY + (sideSize + sideGap) * i || RenderContext.pointerY >= sideY + (sideSize + sideGap) * i + sideGap) {
                  GameMidlet.setColor(2882298);
                  GameMidlet.applyNormalStyle(0);
                  arrowSprites[1].draw(1, buttonImage, sideX + sideSize + (sideSize + sideGap) + sideGap / 2, sideY + (sideSize + sideGap) * i + sideGap / 2, 0);
               } else {
                  GameMidlet.setColor(16628992);
                  GameMidlet.applyHighlight();
                  arrowSprites[0].draw(1, buttonImage, sideX + sideSize + (sideSize + sideGap) + sideGap / 2, sideY + (sideSize + sideGap) * i + sideGap / 2, 0);
               }
            }

            // Labels are drawn for every side entry, whether or not sideKeys holds -1 there.
            GameMidlet.drawLabel(sideLabels[i], sideX + sideSize + (sideSize + sideGap) + sideGap / 2 - 5, sideY + (sideSize + sideGap) * i + sideGap / 3, 0);
         }
      }

      RenderContext.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws this fighter, then the HUD if no fighter has drawn it since tickAll began.
    */
   public void render() {
      this.draw();
      if (!drawingHud) {
         drawHud();
      }

   }

   /**
    * Returns a pool slot to its empty defaults: inactive, state -1, no character and no move.
    * Arrays are kept, and position is zeroed in place.
    */
   public void clearState() {
      this.blockTime = 0;
      this.moveEnd = 0;
      this.energy = 0;
      this.state = -1;
      this.stateTime = 0;
      this.characterId = -1;
      this.active = false;
      this.confirmed = true;
      this.nextMove = -1;
      this.currentMove = -1;
      // No AI plan yet: the first one is picked with its reaction delay, not carried over.
      this.aiMove = -1;
      this.blockHigh = false;
      this.inputFlags = 0;
      this.hitCount = 0;
      this.energy = 0;
      this.chainIndex = -1;
      this.chainStep = -1;
      this.defaultFacing = 1;
      this.facing = 1;
      if (this.position != null) {
         for(int i = 0; i < this.position.length; ++i) {
            this.position[i] = 0;
         }
      }

   }

   /**
    * All state changes go through here: onStateExit for the old state, entry actions for the new
    * one, then the animation choice. stateTime restarts at 0 even when the state is unchanged.
    */
   public void setState(int newState) {
      this.onStateExit(this.state);
      boolean isMove = false;
      switch(newState) {
         // Entering states 0 to 8 closes any combo through resetCounters and drops chain progress.
         case 0:
            this.confirmed = true;
            this.currentMove = -1;
            this.nextMove = -1;
            this.blockHigh = false;
            this.resetCounters(true);
            this.resetChain();
            break;
         case 1:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 2:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 3:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 4:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 5:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 6:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 7:
            this.resetCounters(true);
            this.resetChain();
            break;
         case 8:
            this.confirmed = true;
            this.resetCounters(true);
            this.resetChain();
            break;
         // Hit reactions take their length from pendingHit, so collide must store it before
         // calling setState with 11 to 14.
         case 11:
         case 12:
         case 13:
         case 14:
            this.moveEnd = this.pendingHit[3];
            ++this.hitCount;
            this.resetChain();
            break;
         // Entering 15 makes the fighter unconfirmed and reopens the landing choice through
         // resetRecovery.
         case 15:
            this.confirmed = false;
            ++this.specialCount;
            ++this.hitCount;
            this.resetRecovery();
            this.resetChain();
            break;
         case 16:
         case 17:
            this.blockHigh = true;
            this.confirmed = true;
            this.resetCounters(true);
            this.resetChain();
            break;
         // The throw move is saved here because the block after the switch clears currentMove for
         // every state except 28; updateLogic later plays lastMove + 1.
         case 18:
            this.lastMove = this.currentMove;
            break;
         case 19:
            this.blockLow = false;
            this.blockHigh = false;
            ++this.hitCount;
            break;
         case 20:
            GameMidlet.playSound();
            GameMidlet.stopSound();
            this.confirmed = true;
            break;
         case 24:
         case 25:
         case 26:
            GameMidlet.playSound();
            break;
         // Starting or re-entering an attack promotes a queued follow-up to currentMove and
         // records the start tick.
         case 28:
            this.hitPending = false;
            if (this.nextMove != -1) {
               this.currentMove = this.nextMove;
               this.nextMove = -1;
               ++this.hitIndex;
            }

            this.resetCounters(true);
            this.startTick = GameMidlet.frameCounter;
            isMove = true;
            GameMidlet.spawnEffect(this);
      }

      if (!isMove) {
         this.currentMove = -1;
         this.nextMove = -1;
      }

      // Re-entering 28 always restarts the move's animation. Otherwise the animation restarts only
      // on a state change, except when leaving 15 or 11 to 14: then it always restarts with the
      // new state number as the animation, so a repeated hit reaction starts over.
      if (this.state == newState && isMove) {
         this.spriteFrame = hitBoxes[this.characterId][this.currentMove * 4 + 0][0];
         this.frameTime = 1;
      } else if (this.state != 15 && this.state != 13 && this.state != 11 && this.state != 14 && this.state != 12) {
         if (this.state != newState) {
            if (!isMove) {
               this.spriteFrame = newState;
               this.frameTime = 1;
            } else {
               this.spriteFrame = hitBoxes[this.characterId][this.currentMove * 4 + 0][0];
               this.frameTime = 1;
            }
         }
      } else {
         this.spriteFrame = newState;
         this.frameTime = 1;
      }

      this.state = newState;
      this.stateTime = 0;
   }

   public static void onLoad(int characterId) {
   }

   /**
    * This is true for forward, short neutral, forward, short neutral, with the newest entry last. It
    * is a double tap of input 4 with gaps under maxHoldTime.
    */
   public boolean hasForwardDoubleTap() {
      if ((this.inputHistory[this.historyIndex] & 256) != 0 && this.inputHistory[this.historyIndex] >> 9 < maxHoldTime) {
         int slot = this.historyIndex - 1;
         if (slot < 0) {
            slot += 15;
         }

         if ((this.inputHistory[slot] & 8) != 0) {
            slot = this.historyIndex - 2;
            if (slot < 0) {
               slot += 15;
            }

            if ((this.inputHistory[slot] & 256) != 0 && this.inputHistory[slot] >> 9 < maxHoldTime) {
               slot = this.historyIndex - 3;
               if (slot < 0) {
                  slot += 15;
               }

               if ((this.inputHistory[slot] & 8) != 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * This is the same pattern as hasForwardDoubleTap, for input 3 (back).
    */
   public boolean hasBackDoubleTap() {
      if ((this.inputHistory[this.historyIndex] & 256) != 0 && this.inputHistory[this.historyIndex] >> 9 < maxHoldTime) {
         int slot = this.historyIndex - 1;
         if (slot < 0) {
            slot += 15;
         }

         if ((this.inputHistory[slot] & 4) != 0) {
            slot = this.historyIndex - 2;
            if (slot < 0) {
               slot += 15;
            }

            if ((this.inputHistory[slot] & 256) != 0 && this.inputHistory[slot] >> 9 < maxHoldTime) {
               slot = this.historyIndex - 3;
               if (slot < 0) {
                  slot += 15;
               }

               if ((this.inputHistory[slot] & 4) != 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * A high or low block wish is only registered while the fighter is hittable. Otherwise both are
    * cleared.
    */
   public void updateInputState() {
      int input = this.readInput();
      this.blockHigh = false;
      this.blockLow = false;
      if (this.isHittable()) {
         // Code 3 is the panel key labelled BACK and 5 the one labelled CROUCH.
         if (input == 3) {
            this.blockHigh = true;
         } else if (input == 5) {
            this.blockLow = true;
         }

      }
   }

   /**
    * Returns one input code, checking the on-screen panel by pointer position first, then the side
    * buttons while the pointer is down, then held keys in code order 0 to 12, so the lowest held
    * code wins. -1 means nothing held, or no energy left.
    */
   public int readInput() {
      if (this.energy <= 0) {
         return -1;
      } else {
         // offset 13 picks the second half of the controlType row and mirroredKeyGrid for a
         // fighter not facing 1.
         int offset = this.facing == 1 ? 0 : 13;

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 3; ++j) {
               if (keyGrid[i][j] != -1 && RenderContext.pointerX > panelX + (keyGap + (keyGap + keySize) * j) && RenderContext.pointerX < panelX + (keyGap + keySize) * (j + 1) && RenderContext.pointerY > panelY + (keyGap + (keyGap + keySize) * i) && RenderContext.pointerY < panelY + (keyGap + keySize) * (i + 1)) {
                  if (offset == 0) {
                     return keyGrid[i][j];
                  }

                  return mirroredKeyGrid[i][j];
               }
            }
         }

         for(int i = 0; i < 3; ++i) {
            if (sideKeys[i] != -1 && RenderContext.pointerDown && RenderContext.pointerX > sideX + sideSize + (sideSize + sideGap) && RenderContext.pointerX < sideX + sideSize + (sideSize + sideGap) + sideGap && RenderContext.pointerY > sideY + (sideSize + sideGap) * i && RenderContext.pointerY < sideY + (sideSize + sideGap) * i + sideGap) {
               return sideKeys[i];
            }
         }

         // A mask of 0 never matches, so with controlType 0 no held key gives code 1; the key
         // whose mask is 32776 gives 10 in row 0 and 1 in row 1.
         for(int key = 0; key < 13; ++key) {
            if ((RenderContext.heldSnapshot & directionMasks[controlType][offset + key]) != 0) {
               return key;
            }
         }

         return -1;
      }
   }

   /**
    * States 0 to 10: idle, movement, crouch, jumps and landings, the states that accept a new
    * attack.
    */
   public boolean isIdleOrMoving() {
      return this.state == 0 || this.state == 5 || this.state == 3 || this.state == 1 || this.state == 2 || this.state == 4 || this.state == 6 || this.state == 7 || this.state == 8 || this.state == 9 || this.state == 10;
   }

   public void clearBuffer() {
      this.bufferedMove = -1;
      this.bufferTimer = 0;
   }

   /**
    * Handles one frame of player input, skipped while paused or frozen. Recording the history can
    * set inputMove; the move starts at once in states 0 to 10 and is buffered otherwise. The raw
    * direction code then drives movement states.
    */
   public void handleInput() {
      if (!this.paused && !this.frozen) {
         this.updateInputState();
         this.inputMove = -1;
         this.updateInputHistory();
         this.bufferTimer -= GameMidlet.frameDelta;
         if (this.bufferTimer < 0) {
            this.clearBuffer();
         }

         if (this.isIdleOrMoving()) {
            // An attack starts only when no move is active; the return skips movement handling for
            // this frame.
            if (this.inputMove != -1) {
               if (this.currentMove == -1) {
                  this.currentMove = this.inputMove;
                  this.setState(28);
                  return;
               }
            } else if (this.bufferedMove >= 0) {
            }
         } else if (this.inputMove != -1 && this.bufferedMove == -1) {
            if (this.confirmed) {
               this.bufferedMove = this.inputMove;
               this.bufferTimer = 300;
            } else {
               this.clearBuffer();
            }
         }

         if (this.bufferTimer < 0) {
            this.bufferTimer = 0;
         }

         // A buffered move fires on the first frame back in states 0 to 10 while its timer is
         // positive, and the timer is refilled to 300.
         if (this.bufferedMove != -1 && this.isIdleOrMoving()) {
            if (this.bufferTimer > 0) {
               this.currentMove = this.bufferedMove;
               this.bufferedMove = -1;
               this.bufferTimer = 300;
               this.setState(28);
            } else {
               this.bufferedMove = -1;
               this.bufferTimer = 0;
            }
         }

         int fit = -1;
         int input = this.readInput();
         // Outside controlType 1, code 1 is handled as 10, which enters state 9.
         if (controlType != 1 && input == 1) {
            input = 10;
         }

         // fit is the state a direction asks for. Holding a direction calls setState with the same
         // state every frame, which zeroes stateTime but does not restart the animation.
         switch(this.state) {
            // From 0 and 8: codes 0, 1, 2 enter state 6 with dashDirection 2, 1, 0; 3 enters 3, 4
            // enters 1, 5 enters 5, 8 attacks with moveIds[0] and 10 enters 9. With no such code,
            // a double tap enters 2 (forward) or 4 (back).
            case 0:
            case 8:
               switch(input) {
                  case -1:
                  default:
                     break;
                  case 0:
                     this.dashDirection = 2;
                     fit = 6;
                     break;
                  case 1:
                     this.dashDirection = 1;
                     fit = 6;
                     break;
                  case 2:
                     this.dashDirection = 0;
                     fit = 6;
                     break;
                  case 3:
                     fit = 3;
                     break;
                  case 4:
                     fit = 1;
                     break;
                  case 5:
                     fit = 5;
                     break;
                  case 8:
                     if (this.isIdleOrMoving()) {
                        this.currentMove = this.moveIds[0];
                     }

                     fit = 28;
                     break;
                  case 10:
                     fit = 9;
               }

               if (fit >= 0) {
                  this.setState(fit);
               } else if (this.hasForwardDoubleTap()) {
                  this.setState(2);
               } else if (this.hasBackDoubleTap()) {
                  this.setState(4);
               }
               break;
            // In state 1, releasing (-1) returns to 0, and only the forward double tap is checked.
            case 1:
               switch(input) {
                  case -1:
                     fit = 0;
                     break;
                  case 0:
                     this.dashDirection = 2;
                     fit = 6;
                     break;
                  case 1:
                     this.dashDirection = 1;
                     fit = 6;
                     break;
                  case 2:
                     this.dashDirection = 0;
                     fit = 6;
                     break;
                  case 3:
                     fit = 3;
                     break;
                  case 4:
                     fit = 1;
                     break;
                  case 5:
                     fit = 5;
                     break;
                  case 8:
                     if (this.isIdleOrMoving()) {
                        this.currentMove = this.moveIds[0];
                     }

                     fit = 28;
                     break;
                  case 10:
                     fit = 9;
               }

               if (fit >= 0) {
                  this.setState(fit);
               } else if (this.hasForwardDoubleTap()) {
                  this.setState(2);
               }
               break;
            // State 2 has no entries for -1 and 4, so it runs until updateLogic ends it when the
            // animation finishes.
            case 2:
               switch(input) {
                  case -1:
                  default:
                     break;
                  case 0:
                     this.dashDirection = 2;
                     fit = 6;
                     break;
                  case 1:
                     this.dashDirection = 1;
                     fit = 6;
                     break;
                  case 2:
                     this.dashDirection = 0;
                     fit = 6;
                     break;
                  case 3:
                     fit = 3;
                     break;
                  case 5:
                     fit = 5;
                     break;
                  case 8:
                     if (this.isIdleOrMoving()) {
                        this.currentMove = this.moveIds[0];
                     }

                     fit = 28;
                     break;
                  case 10:
                     fit = 9;
               }

               if (fit >= 0) {
                  this.setState(fit);
               }
               break;
            // In state 3, releasing returns to 0, holding 3 changes nothing, and a back double tap
            // enters 4.
            case 3:
               switch(input) {
                  case -1:
                     fit = 0;
                     break;
                  case 0:
                     this.dashDirection = 2;
                     fit = 6;
                     break;
                  case 1:
                     this.dashDirection = 1;
                     fit = 6;
                     break;
                  case 2:
                     this.dashDirection = 0;
                     fit = 6;
                     break;
                  case 3:
                  default:
                     break;
                  case 4:
                     fit = 1;
                     break;
                  case 5:
                     fit = 5;
                     break;
                  case 8:
                     if (this.isIdleOrMoving()) {
                        this.currentMove = this.moveIds[0];
                     }

                     fit = 28;
                     break;
                  case 10:
                     fit = 9;
               }

               if (fit >= 0) {
                  this.setState(fit);
               } else if (this.hasBackDoubleTap()) {
                  this.setState(4);
               }
               break;
            // In state 5, -1 leaves the state as it is; holding 5 re-enters it each frame.
            case 5:
               switch(input) {
                  case -1:
                  default:
                     break;
                  case 0:
                     this.dashDirection = 2;
                     fit = 6;
                     break;
                  case 1:
                     this.dashDirection = 1;
                     fit = 6;
                     break;
                  case 2:
                     this.dashDirection = 0;
                     fit = 6;
                     break;
                  case 3:
                     fit = 3;
                     break;
                  case 4:
                     fit = 1;
                     break;
                  case 5:
                     fit = 5;
                     break;
                  case 8:
                     if (this.isIdleOrMoving()) {
                        this.currentMove = this.moveIds[0];
                     }

                     fit = 28;
                     break;
                  case 10:
                     fit = 9;
               }

               if (fit >= 0) {
                  this.setState(fit);
               }
               break;
            // Once the down animation has ended, a direction picks the get-up: 3 gives 21, 4 gives
            // 23, and 0, 1, 2, 5, 6 or 7 give 22.
            case 20:
               if (this.isAnimFinished()) {
                  switch(input) {
                     case 0:
                     case 1:
                     case 2:
                     case 5:
                     case 6:
                     case 7:
                        fit = 22;
                        break;
                     case 3:
                        fit = 21;
                        break;
                     case 4:
                        fit = 23;
                  }
               }

               if (fit >= 0) {
                  this.setState(fit);
               }
         }

      }
   }

   public void resetRecovery() {
      this.recoveryState = 0;
      this.recoveryTimer = 0;
   }

   /**
    * In state 15 this picks a landing variant from input 3, 6 or 4 within 300 ms. With no energy,
    * recoveryState is forced to 1, which lands in the plain down state 20.
    */
   public void updateRecovery() {
      int input = this.readInput();
      if (this.energy <= 0) {
         this.recoveryState = 1;
      } else {
         boolean pressed = input == 6 || input == 4 || input == 3;
         // recoveryState 0 waits for a press, and 2 runs a 300 ms timer that decays to 1; a press
         // must therefore come at most 300 ms before landing to take effect.
         switch(this.recoveryState) {
            case 0:
               if (!this.frozen && !this.paused && pressed) {
                  this.recoveryState = 2;
                  this.recoveryTimer = 300;
                  switch(input) {
                     case 3:
                        this.recoveryVariant = 0;
                        break;
                     case 4:
                        this.recoveryVariant = 2;
                        break;
                     case 6:
                        this.recoveryVariant = 1;
                  }
               }
               break;
            case 2:
               this.recoveryTimer -= GameMidlet.frameDelta;
               if (this.recoveryTimer <= 0) {
                  this.recoveryState = 1;
               }
         }

      }
   }

   /**
    * throwCooldown is static and shared by all fighters. It is drained by every fighter's update,
    * so it falls faster with more fighters active.
    */
   public void updateLogic() {
      this.stateTime += GameMidlet.frameDelta;
      throwCooldown -= GameMidlet.frameDelta;
      if (throwCooldown < 0) {
         throwCooldown = 0;
      }

      // Facing is restored only in grounded neutral states, so moves, jumps and reactions keep the
      // facing they began with.
      if (this.defaultFacing != this.facing && (this.state == 0 || this.state == 5 || this.state == 1 || this.state == 3 || this.state == 8)) {
         this.facing = this.defaultFacing;
      }

      // Input, AI, automatic chains and training settings all run before this frame's transitions
      // below, so states they start are checked in the same frame.
      this.handleInput();
      this.updateAi();
      this.updateChain();
      this.updateTrainingDummy();
      // Only state 15 detects its own landing here, once position [1], [2] and [3] are 0 and the
      // animation is over; other states rely on addFlags(8).
      boolean landed = this.position[1] == 0 && this.position[2] == 0 && this.position[3] == 0 && this.isAnimFinished() && this.state == 15;
      if (landed) {
         this.inputFlags |= 1;
      }

      switch(this.state) {
         case 2:
            if (this.isAnimFinished()) {
               this.setState(0);
            }
            break;
         case 4:
            if (this.isAnimFinished()) {
               this.setState(0);
            }
            break;
         case 6:
            // A state 6 jump moves to 7 once position[3] turns positive, and 7 goes to 8 on the
            // landed flag.
            if (this.position[3] > 0) {
               this.setState(7);
            }
            break;
         case 7:
            if ((this.inputFlags & 1) != 0) {
               this.setState(8);
            }
            break;
         case 8:
            if (this.isAnimFinished()) {
               this.setState(0);
            }
            break;
         case 9:
            if (this.isAnimFinished() && this.stateTime > this.dashTime) {
               this.setState(10);
            }
            break;
         case 10:
            if (this.isAnimFinished()) {
               this.setState(0);
            }
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            // Hit reactions last moveEnd milliseconds, taken from the hit data.
            if (this.stateTime >= this.moveEnd) {
               this.moveEnd = 0;
               this.setState(0);
            }
            break;
         case 15:
            if ((this.inputFlags & 1) != 0) {
               this.moveEnd = 0;
               // Landing from state 15 starts the landing shadow drawn by tickAll.
               this.hasShadow = true;
               this.shadowTime = 1;
               // recoveryState 2 means a variant was chosen in time. Variants 0, 1 and 2 map to
               // states 24, 25 and 26.
               if (this.recoveryState == 2) {
                  switch(this.recoveryVariant) {
                     case 0:
                        this.setState(24);
                        break;
                     case 1:
                        this.setState(25);
                        break;
                     case 2:
                        this.setState(26);
                  }
               } else {
                  this.setState(20);
               }
            }
            break;
         case 16:
            // Blocking reactions last at least the accumulated blockTime, and longer while the
            // block is still held.
            if (this.stateTime >= this.blockTime && !this.blockHigh) {
               this.blockTime = 0;
               this.setState(0);
            }
            break;
         case 17:
            if (this.stateTime >= this.blockTime && !this.blockLow) {
               this.blockTime = 0;
               this.setState(5);
            }
            break;
         case 18:
            if (this.isAnimFinished()) {
               // After the throw animation the thrower plays the move row after the throw move.
               this.currentMove = (short)(this.lastMove + 1);
               this.setState(28);
            }
            break;
         case 19:
            // The thrown fighter is released once the thrower leaves states 28 and 18.
            if (this.target == null || this.target.state != 28 && this.target.state != 18) {
               this.setState(0);
            }
            break;
         case 20:
            // A fighter with energy left gets up through 22 after 500 ms; handleInput can choose
            // 21, 22 or 23 as soon as the animation ends.
            if (this.isAnimFinished() && this.stateTime > 500 && this.energy > 0) {
               this.setState(22);
            }
            break;
         case 21:
         case 22:
         case 23:
            if (this.isAnimFinished()) {
               this.setState(0);
            }
            break;
         case 24:
         case 25:
         case 26:
            if (this.isAnimFinished()) {
               this.setState(0);
            }
            break;
         case 28:
            // In an attack, landing goes to 8; a finished confirmed move returns to 0; a queued
            // follow-up starts when stateTime reaches chainFrame.
            if ((this.inputFlags & 1) != 0) {
               this.setState(8);
            } else if (this.isAnimFinished() && !this.confirmed) {
            } else if (this.isAnimFinished() && this.confirmed) {
               this.currentMove = -1;
               this.setState(0);
            } else if (this.nextMove != -1 && this.stateTime >= this.chainFrame) {
               this.setState(28);
            }
      }

      switch(this.state) {
         case 15:
            this.updateRecovery();
            break;
         case 18:
            if (this.opponent != null) {
               // While throwing, the opponent is pinned 9216 units (36 pixels in 8.8) in front at
               // the same height; getPosition returns the array itself, so these writes move the
               // opponent.
               int reach = 9216 * this.facing;
               int[] ownPosition = this.getPosition();
               int[] oppPosition = this.opponent.getPosition();
               oppPosition[0] = ownPosition[0] + reach;
               oppPosition[1] = ownPosition[1];
            }
      }

      // Cleared so each flag set through addFlags is seen by a single update.
      this.inputFlags = 0;
   }

   public void resetChain() {
      this.chainIndex = -1;
      this.chainStep = 0;
      this.chaining = false;
      this.chainAbort = false;
      this.chainMaxHits = 99;
   }

   /**
    * True only when steps is positive and both groups have at least that many steps with equal
    * move and button in each; with steps 2, groups that both begin A on button 6 then B on button
    * 7 agree whatever follows.
    */
   public boolean chainsAgree(int first, int second, int steps) {
      if (steps == 0) {
         return false;
      } else {
         boolean agree = false;
         short[][] move1 = this.moves[first];
         short[][] move2 = this.moves[second];

         for(int step = 0; step < steps; ++step) {
            agree = move1.length > step && move2.length > step && move1[step][0] == move2[step][0] && move1[step][2] == move2[step][2];
            if (!agree) {
               break;
            }
         }

         return agree;
      }
   }

   /**
    * Plays a chain group without button presses while chaining is set. The first step needs the
    * fighter in states 0 to 10; each step fires once stateTime reaches its delay, up to
    * chainMaxHits steps. If a delay outlasts a confirmed move's animation, updateLogic returns to
    * 0 first and setState(0) ends the chain.
    */
   public void updateChain() {
      if (this.chaining && this.chainIndex != -1 && (this.chainStep != 0 || this.isIdleOrMoving())) {
         short[][] move = this.moves[this.chainIndex];
         if (this.chainStep < move.length && this.stateTime >= move[this.chainStep][5] && this.chainStep < this.chainMaxHits) {
            this.currentMove = move[this.chainStep][0];
            this.setState(28);
            ++this.chainStep;
         }

      }
   }

   /**
    * Queues a chain follow-up for a button pressed during an attack; it does nothing once a
    * follow-up is queued, after an abort, or during an automatic chain.
    */
   private void selectChain() {
      if (this.nextMove != -1 || this.chainAbort || this.chaining) {
         return;
      }

      // The newest history entry is the button just pressed: bits 48 mean 6 and 192 mean 7,
      // matching the button column spawn stored.
      int entry = this.inputHistory[this.historyIndex];
      int pressed = -1;
      if ((entry & 48) != 0) {
         pressed = 6;
      } else if ((entry & 192) != 0) {
         pressed = 7;
      }

      int candidates = 0;

      // Candidates are every group before one is chosen, otherwise the current group and those
      // whose first chainStep steps agree with it; the int mask holds groups 0 to 31.
      for(int i = 0; i < this.moves.length; ++i) {
         if (this.chainIndex == -1 || this.chainIndex == i || this.chainsAgree(this.chainIndex, i, this.chainStep)) {
            candidates |= 1 << i;
         }
      }

      boolean rejected = false;

      for(short i = 0; i < this.moves.length; ++i) {
         if ((candidates & 1 << i) != 0) {
            short[][] move = this.moves[i];
            if (this.chainStep < move.length - 1) {
               short from = move[this.chainStep][0];
               short to = move[this.chainStep + 1][0];
               short windowStart = move[this.chainStep + 1][3];
               short windowEnd = move[this.chainStep + 1][4];
               short button = move[this.chainStep + 1][2];
               short delay = move[this.chainStep + 1][5];
               // The lowest candidate whose step chainStep is the current move and whose next
               // step's window holds stateTime for the pressed button wins; at stateTime 180, a
               // window of 150 to 250 for button 6 accepts a press of 6.
               if (this.currentMove == from && this.stateTime >= windowStart && this.stateTime <= windowEnd && button == pressed) {
                  this.chainIndex = i;
                  this.nextMove = to;
                  this.chainFrame = delay;
                  ++this.chainStep;
                  this.chainAbort = false;
                  return;
               }

               // A press that fits no candidate with a further step sets chainAbort.
               if (pressed != -1) {
                  rejected = true;
               }
            }
         }
      }

      if (rejected) {
         this.chainAbort = true;
      }

   }

   /**
    * Draws at the 8.8 position minus the camera; a facing other than 1 passes 4 instead of 0 as
    * the draw flag.
    */
   public void draw() {
      if (this.state != -1) {
         int x = (this.position[0] >> 8) - GameMidlet.cameraX;
         int y = (this.position[1] >> 8) - GameMidlet.cameraY;
         if (this.spriteFrame != -1) {
            frames[this.characterId][this.spriteFrame].draw(this.frameTime, images[this.characterId][this.imageIndex], x, y, this.facing == 1 ? 0 : 4);
         }

      }
   }

   /**
    * Leaving a get-up or landing state arms the static throwCooldown for 3000 ms, which blocks
    * canBeThrown.
    */
   public void onStateExit(int previousState) {
      switch(previousState) {
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
            throwCooldown = 3000;
            break;
         case 28:
            // Leaving an attack with nothing queued and no automatic chain drops the chain, so the
            // next attack starts choosing groups from step 0.
            if (this.nextMove == -1 && !this.chaining) {
               this.resetChain();
            }

            this.hitPending = false;
      }

   }

   public boolean isAnimFinished() {
      return SpriteAnimation.unpackFlags(this.frameTime) == 0;
   }

   public int[] getPosition() {
      return this.position;
   }

   /**
    * Fills seven slots: the six fields of push entry index and startTick. Returns false only when
    * the character's table is missing.
    */
   public boolean getPushBox(int[] outBox, int index) {
      if (pushBoxes[this.characterId] != null) {
         int box = 6 * index;
         outBox[0] = pushBoxes[this.characterId][box + 0];
         outBox[1] = pushBoxes[this.characterId][box + 1];
         outBox[2] = pushBoxes[this.characterId][box + 2];
         outBox[3] = pushBoxes[this.characterId][box + 3];
         outBox[4] = pushBoxes[this.characterId][box + 4];
         outBox[5] = pushBoxes[this.characterId][box + 5];
         outBox[6] = this.startTick;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Writes box number index (from 0) of the given type into outBox at boxOffset as top, left,
    * right and bottom in pixels; type 1 adds the push index as a fifth value. Returns false when
    * there is no box source.
    */
   public boolean getHitBox(int type, int index, int[] outBox, int boxOffset) {
      int fx = this.position[0] >> 8;
      int fy = this.position[1] >> 8;
      switch(type) {
         case 0:
            // Type 0 in states 18 and 19 is a fixed 12 by 72 box, and in 21, 23, 24 and 26 a fixed
            // 24 by 24 box.
            if (this.state != 19 && this.state != 18) {
               if (this.state != 24 && this.state != 26 && this.state != 21 && this.state != 23) {
                  if (this.state != 28) {
                     int currentBoxIndex = 0;

                     int i;
                     // A box counts when its window holds the animation time or the time one frame
                     // earlier (not below 0), so a window passed between two samples still counts.
                     // The loop stops with i at the requested box.
                     for(i = 0; i < collisionBoxes[this.characterId][this.state].length; i += 6) {
                        if (collisionBoxes[this.characterId][this.state][i + 0] <= SpriteAnimation.unpackTime(this.frameTime) && collisionBoxes[this.characterId][this.state][i + 1] >= SpriteAnimation.unpackTime(this.frameTime) || collisionBoxes[this.characterId][this.state][i + 0] <= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta) && collisionBoxes[this.characterId][this.state][i + 1] >= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta)) {
                           ++currentBoxIndex;
                        }

                        if (currentBoxIndex == index + 1) {
                           break;
                        }
                     }

                     // If no box matched, i ends past the array and the read throws; the catch
                     // logs it and uses a default 45 by 100 box.
                     try {
                        outBox[boxOffset + 0] = fy + collisionBoxes[this.characterId][this.state][i + 2];
                        // Facing other than 1 mirrors around fx and swaps the sides so left stays
                        // below right: offsets 10 to 40 at fx 100 give 110-140 facing 1 and 60-90
                        // otherwise.
                        if (this.facing == 1) {
                           outBox[boxOffset + 1] = fx + collisionBoxes[this.characterId][this.state][i + 3];
                           outBox[boxOffset + 2] = fx + collisionBoxes[this.characterId][this.state][i + 4];
                        } else {
                           outBox[boxOffset + 2] = fx - collisionBoxes[this.characterId][this.state][i + 3];
                           outBox[boxOffset + 1] = fx - collisionBoxes[this.characterId][this.state][i + 4];
                        }

                        outBox[boxOffset + 3] = fy + collisionBoxes[this.characterId][this.state][i + 5];
                     } catch (Exception e) {
                        GameMidlet.logDebug("ERROR: Collision box not found for state: " + this.state + " current time: " + SpriteAnimation.unpackTime(this.frameTime));
                        outBox[boxOffset + 0] = fy - 100;
                        outBox[boxOffset + 1] = fx - 20;
                        outBox[boxOffset + 2] = fx + 25;
                        outBox[boxOffset + 3] = fy;
                     }

                     return true;
                  }

                  if (this.currentMove == -1) {
                     break;
                  }

                  int currentBoxIndex = 0;

                  int i;
                  // While attacking, type 0 boxes come from the move's own box list, filtered by
                  // type.
                  for(i = 0; i < hitBoxes[this.characterId][this.currentMove * 4 + 1].length; i += 8) {
                     if (hitBoxes[this.characterId][this.currentMove * 4 + 1][i] == type && (hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= SpriteAnimation.unpackTime(this.frameTime) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= SpriteAnimation.unpackTime(this.frameTime) || hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta))) {
                        ++currentBoxIndex;
                     }

                     if (currentBoxIndex == index + 1) {
                        break;
                     }
                  }

                  outBox[boxOffset + 0] = fy + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 3];
                  if (this.facing == 1) {
                     outBox[boxOffset + 1] = fx + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 4];
                     outBox[boxOffset + 2] = fx + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 5];
                  } else {
                     outBox[boxOffset + 2] = fx - hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 4];
                     outBox[boxOffset + 1] = fx - hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 5];
                  }

                  outBox[boxOffset + 3] = fy + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 6];
                  return true;
               }

               outBox[boxOffset + 0] = fy - 24;
               outBox[boxOffset + 1] = fx - 12;
               outBox[boxOffset + 2] = fx + 12;
               outBox[boxOffset + 3] = fy;
               return true;
            }

            outBox[boxOffset + 0] = fy - 72;
            outBox[boxOffset + 1] = fx - 6;
            outBox[boxOffset + 2] = fx + 6;
            outBox[boxOffset + 3] = fy;
            return true;
         case 1:
            // Type 1 exists only while attacking; otherwise case 1 falls through to default and
            // returns false.
            if (this.state == 28) {
               if (this.currentMove == -1) {
                  break;
               }

               int currentBoxIndex = 0;

               int i;
               for(i = 0; i < hitBoxes[this.characterId][this.currentMove * 4 + 1].length; i += 8) {
                  if (hitBoxes[this.characterId][this.currentMove * 4 + 1][i] == type && (hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= SpriteAnimation.unpackTime(this.frameTime) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= SpriteAnimation.unpackTime(this.frameTime) || hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta))) {
                     ++currentBoxIndex;
                  }

                  if (currentBoxIndex == index + 1) {
                     break;
                  }
               }

               if (this.facing > 0) {
                  outBox[boxOffset + 0] = fy + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 3];
                  outBox[boxOffset + 1] = fx + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 4];
                  outBox[boxOffset + 2] = fx + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 5];
                  outBox[boxOffset + 3] = fy + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 6];
                  outBox[boxOffset + 4] = hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 7];
               } else {
                  outBox[boxOffset + 0] = fy + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 3];
                  outBox[boxOffset + 1] = fx - hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 5];
                  outBox[boxOffset + 2] = fx - hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 4];
                  outBox[boxOffset + 3] = fy + hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 6];
                  outBox[boxOffset + 4] = hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 7];
               }

               return true;
            }
         default:
            break;
      }

      return false;
   }

   /**
    * Counts the boxes of a type that are active now, using the same window test as getHitBox,
    * which gives the range of index values getHitBox accepts.
    */
   public int countHitBoxes(int type) {
      switch(type) {
         case 0: {
            if (this.state != 28) {
               int count = 0;

               for(int i = 0; i < collisionBoxes[this.characterId][this.state].length; i += 6) {
                  if (collisionBoxes[this.characterId][this.state][i + 0] <= SpriteAnimation.unpackTime(this.frameTime) && collisionBoxes[this.characterId][this.state][i + 1] >= SpriteAnimation.unpackTime(this.frameTime) || collisionBoxes[this.characterId][this.state][i + 0] <= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta) && collisionBoxes[this.characterId][this.state][i + 1] >= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta)) {
                     ++count;
                  }
               }

               return count;
            }

            int count = 0;

            for(int i = 0; i < hitBoxes[this.characterId][this.currentMove * 4 + 1].length; i += 8) {
               if (hitBoxes[this.characterId][this.currentMove * 4 + 1][i] == type && (hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= SpriteAnimation.unpackTime(this.frameTime) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= SpriteAnimation.unpackTime(this.frameTime) || hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta))) {
                  ++count;
               }
            }

            return count;
         }
         case 1:
            if (this.state == 28) {
               int count = 0;

               for(int i = 0; i < hitBoxes[this.characterId][this.currentMove * 4 + 1].length; i += 8) {
                  if (hitBoxes[this.characterId][this.currentMove * 4 + 1][i] == type && (hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= SpriteAnimation.unpackTime(this.frameTime) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= SpriteAnimation.unpackTime(this.frameTime) || hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 1] <= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta) && hitBoxes[this.characterId][this.currentMove * 4 + 1][i + 2] >= Math.max(0, SpriteAnimation.unpackTime(this.frameTime) - GameMidlet.frameDelta))) {
                     ++count;
                  }
               }

               return count;
            }
      }

      return 0;
   }

   /**
    * Walking speed: state 1 gives 18432 times facing and state 3 its negation; other states report
    * nothing.
    */
   public boolean getVelocityForState(int[] velTriplet, int velIndex) {
      int velocity = 18432;
      switch(this.state) {
         case 1:
            velTriplet[velIndex + 0] = velocity * this.facing;
            velTriplet[velIndex + 1] = 0;
            return true;
         case 3:
            velTriplet[velIndex + 0] = velocity * this.facing * -1;
            velTriplet[velIndex + 1] = 0;
            return true;
         default:
            return false;
      }
   }

   /**
    * Reports a one-off velocity: a pending hit first, then a state 6 launch, then the first frame
    * of state 17.
    */
   public boolean getMoveVelocity(int[] velTriplet, int velIndex) {
      int airMul = 1;
      // Vertical knock is divided by 8 for a fighter already in states 20 to 26.
      if (this.isKnockedDown()) {
         airMul = 8;
      }

      if (this.pendingHit != null) {
         // A blocked hit (index 7 is 1) stops the fighter. A hit moves it only with flag 256 or
         // while unconfirmed, pushing away from its facing. Either way pendingHit is consumed
         // here.
         if (this.pendingHit[7] == 1) {
            velTriplet[velIndex + 1] = 0;
            velTriplet[velIndex + 0] = 0;
            this.pendingHit = null;
            return true;
         } else {
            if ((this.pendingHit[4] & 256) != 0 || !this.confirmed) {
               velTriplet[velIndex + 1] = (this.pendingHit[1] << 8) / airMul;
               velTriplet[velIndex + 0] = (this.pendingHit[0] << 8) * this.facing * -1;
            }

            this.pendingHit = null;
            return true;
         }
      } else if (this.state == 6 && this.stateTime >= 50 && this.confirmed) {
         if (this.dashDirection == 2) {
            velTriplet[velIndex + 0] = -65280 * this.facing;
            velTriplet[velIndex + 1] = -480000;
         } else if (this.dashDirection == 1) {
            velTriplet[velIndex + 0] = 0 * this.facing;
            velTriplet[velIndex + 1] = -480000;
         } else {
            velTriplet[velIndex + 0] = 65280 * this.facing;
            velTriplet[velIndex + 1] = -480000;
         }

         this.dashDirection = 0;
         this.confirmed = false;
         return true;
      } else if (this.state == 17 && this.stateTime == 0) {
         velTriplet[velIndex + 0] = 256000 * this.facing * -1;
         velTriplet[velIndex + 1] = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills five slots with a move impulse or a dash. States 18 and 19 report -1 in slot 0; hit
    * states and 15 write -1 and zeros and return false.
    */
   public boolean getCollisionVelocity(int[] velTriplet, int velIndex) {
      if (this.state != 19 && this.state != 18) {
         // On an attack's first frame, the move's first impulse entry is used unless its field 0
         // is -1; slot 3 is multiplied by facing and negated once when flipPending is set.
         if (this.state == 28 && this.stateTime == 0 && hitBoxes[this.characterId][this.currentMove * 4 + 2][0] != -1) {
            velTriplet[velIndex + 0] = hitBoxes[this.characterId][this.currentMove * 4 + 2][0];
            velTriplet[velIndex + 1] = hitBoxes[this.characterId][this.currentMove * 4 + 2][1];
            velTriplet[velIndex + 2] = hitBoxes[this.characterId][this.currentMove * 4 + 2][2];
            velTriplet[velIndex + 4] = hitBoxes[this.characterId][this.currentMove * 4 + 2][4];
            if (!this.flipPending) {
               velTriplet[velIndex + 3] = this.facing * hitBoxes[this.characterId][this.currentMove * 4 + 2][3];
            } else {
               velTriplet[velIndex + 3] = -1 * this.facing * hitBoxes[this.characterId][this.currentMove * 4 + 2][3];
               this.flipPending = false;
            }

            return true;
         } else {
            this.flipPending = false;
            // On their first frame, states 2, 26 and 23 move forward and 4, 24 and 21 backward at
            // walkSpeed * 24 / 32 = 9600, for the animation's whole duration.
            if (this.state != 2 && this.state != 26 && this.state != 23 || this.stateTime != 0) {
               if (this.state != 4 && this.state != 24 && this.state != 21 || this.stateTime != 0) {
                  if (this.state == 15 || this.state == 13 || this.state == 11 || this.state == 12 || this.state == 14) {
                     velTriplet[velIndex + 0] = -1;
                     velTriplet[velIndex + 1] = 0;
                     velTriplet[velIndex + 2] = 0;
                     velTriplet[velIndex + 4] = 0;
                     velTriplet[velIndex + 3] = 0;
                  }

                  return false;
               }

               velTriplet[velIndex + 0] = 1;
               velTriplet[velIndex + 1] = 0;
               velTriplet[velIndex + 2] = frames[this.characterId][this.spriteFrame].getTotalDuration();
               velTriplet[velIndex + 4] = 0;
               velTriplet[velIndex + 3] = -1 * this.facing * this.walkSpeed * 24 / 32;
               return true;
            }

            velTriplet[velIndex + 0] = 1;
            velTriplet[velIndex + 1] = 0;
            velTriplet[velIndex + 2] = frames[this.characterId][this.spriteFrame].getTotalDuration();
            velTriplet[velIndex + 4] = 0;
            velTriplet[velIndex + 3] = this.facing * this.walkSpeed * 24 / 32;
            return true;
         }
      } else {
         velTriplet[velIndex + 0] = -1;
         return true;
      }
   }

   public boolean isNewHit(int[] hitData) {
      return this.lastHitData[0] != hitData[0] || this.lastHitData[1] != hitData[1] || this.lastHitData[4] != hitData[4] || this.lastHitData[6] != hitData[6];
   }

   /**
    * Resolves an attack from other on this fighter as a throw, block or hit, each changing both
    * fighters' state, stun and push. It returns 0 in every case.
    */
   public int collide(Combatant other, int[] hitData, int[] effectPos) {
      // Block wishes count only while hittable; with controlType 1, a hittable fighter that is not
      // paused or frozen guards both ways.
      if (!this.isHittable()) {
         this.blockHigh = false;
         this.blockLow = false;
      } else if (!this.paused && !this.frozen && controlType == 1) {
         this.blockHigh = true;
         this.blockLow = true;
      }

      Fighter attacker = (Fighter)other;
      boolean blocking = GameMidlet.isBlocking(this);
      // In game mode 2 any contact restarts both idle timers, delaying the training dummy's
      // refill.
      if (GameMidlet.gameMode == 2) {
         this.idleTimer = 0;
         attacker.idleTimer = 0;
      }

      // The hit is ignored only when it is new, this fighter is in state 9 or 10, and its flags
      // lack 512 and are not 64 without 256; flags 8 on a state 9 fighter do nothing, while 64
      // alone still goes through.
      if (!this.isNewHit(hitData) || this.state != 9 && this.state != 10 || (hitData[4] & 512) != 0 || (hitData[4] & 64) != 0 && (hitData[4] & 256) == 0) {
         // Throws (flag 512) need canBeThrown; the pair is linked and the cooldown armed, so
         // another throw must wait 3000 ms.
         if ((hitData[4] & 512) != 0) {
            if (!this.canBeThrown()) {
               return 0;
            }

            throwCooldown = 3000;
            this.setState(19);
            attacker.setState(18);
            this.target = attacker;
            attacker.opponent = this;
         } else if (this.isNewHit(hitData) && this.blockHigh && (hitData[4] & 4) == 0 || this.isNewHit(hitData) && this.blockLow && (hitData[4] & 2) == 0 && other.isActive()) {
            GameMidlet.playHit(1, effectPos, 0, hitData, this.facing);
            this.storeLastHit(hitData);
            this.pendingHit = hitData;
            this.pendingHit[7] = 1;
            // Block time accumulates but is capped: blocks of 250 and 250 give 400.
            this.blockTime += hitData[2];
            if (this.blockTime > 400) {
               this.blockTime = 400;
            }

            // A low block against a flag 4 hit uses state 17; every other block uses 16.
            if (this.blockLow && (hitData[4] & 4) != 0) {
               this.setState(17);
            } else {
               this.setState(16);
            }

            // Flag 64 doubles stun and push: 100 ms and 768 instead of 50 and 384, applied away
            // from facing.
            int stun = (hitData[4] & 64) != 0 ? 100 : 50;
            attacker.stunTimer = stun;
            this.stunTimer = stun;
            int push = (hitData[4] & 64) != 0 ? 768 : 384;
            this.pushVelocity = this.facing * -1 * push;
            this.recoilVelocity = this.pushVelocity;
         } else if (this.isNewHit(hitData) && (this.inputFlags & 1) == 0) {
            this.storeLastHit(hitData);
            this.pendingHit = hitData;
            this.pendingHit[7] = 0;
            this.moveEnd = hitData[3];
            this.applyDamage();
            RenderContext.queueTrack(135, true);
            RenderContext.playLooped(0, 1);
            GameMidlet.applyHitReaction(this);
            // Score bonuses: 30 if the attacker is unconfirmed, then the first that fits of 100
            // for the attacker's stateTable entry 64 move, 30 for flag 4, and for flag 16 or 8 a
            // bonus set by flag 32 (20 or 15) or 64 (50).
            if (!attacker.confirmed) {
               attacker.comboScore += 30;
            }

            if (attacker.currentMove == stateTable[attacker.characterId][64]) {
               attacker.comboScore += 100;
            } else if ((hitData[4] & 512) != 0) {
               attacker.comboScore += 100;
            } else if ((hitData[4] & 4) != 0) {
               attacker.comboScore += 30;
            } else if ((hitData[4] & 16) != 0) {
               if ((hitData[4] & 32) != 0) {
                  attacker.comboScore += 20;
               } else if ((hitData[4] & 64) != 0) {
                  attacker.comboScore += 50;
               }
            } else if ((hitData[4] & 8) != 0) {
               if ((hitData[4] & 32) != 0) {
                  attacker.comboScore += 15;
               } else if ((hitData[4] & 64) != 0) {
                  attacker.comboScore += 50;
               }
            }

            int stun = (hitData[4] & 64) != 0 ? 100 : 50;
            attacker.stunTimer = stun;
            this.stunTimer = stun;
            boolean knockedDown = false;
            // A confirmed, non-blocking fighter with energy left and not in states 20 to 26 reacts
            // in place: flag 4 gives 12, 2 gives 13, 1 gives 14, otherwise 11. Flag 256, no energy
            // or being down sends it to 15.
            if (this.confirmed && (hitData[4] & 256) == 0 && !blocking && this.energy > 0 && !this.isKnockedDown()) {
               if ((this.pendingHit[4] & 4) != 0) {
                  this.setState(12);
               } else if ((this.pendingHit[4] & 2) != 0) {
                  this.setState(13);
               } else if ((this.pendingHit[4] & 1) != 0) {
                  this.setState(14);
               } else {
                  this.setState(11);
               }
            } else {
               this.setState(15);
               knockedDown = true;
            }

            // In state 15 the push adds to pushVelocity, otherwise it replaces it: a fighter
            // facing 1 with -1228 left goes to -2456.
            int push = (hitData[4] & 64) != 0 ? 2457 : 1228;
            if (knockedDown) {
               this.pushVelocity += this.facing * -1 * push;
            } else {
               this.pushVelocity = this.facing * -1 * push;
            }

            this.recoilVelocity = this.pushVelocity;
            GameMidlet.playHit(2, effectPos, 0, hitData, this.facing);
            // Flags 128 or 256 add an extra sound and effect.
            if ((this.pendingHit[4] & 384) != 0) {
               GameMidlet.playSound();
               GameMidlet.playHit(3, effectPos, 0, hitData, this.facing);
            }
         }

         return 0;
      } else {
         return 0;
      }
   }

   private boolean canBeThrown() {
      return this.confirmed && throwCooldown == 0 && this.state != 5 && this.state != 17 && this.state != 20 && this.state != 21 && this.state != 22 && this.state != 23 && this.state != 24 && this.state != 25 && this.state != 26;
   }

   private boolean isKnockedDown() {
      return this.state == 20 || this.state == 21 || this.state == 22 || this.state == 23 || this.state == 24 || this.state == 25 || this.state == 26;
   }

   private void applyDamage() {
      // Damage is worked in 8.8 fixed point and reduced to 245/256 for each prior hit after the
      // first. hitCount rises in setState after this runs, so base 10 with hitCount 3 scales
      // twice: 2560, 2450, 2344, and 9 is taken.
      int damage = this.pendingHit[5] << 8;

      for(int hit = 1; hit < this.hitCount; ++hit) {
         damage = (int)(damage * 245L >> 8);
      }

      this.energy -= damage >> 8;
   }

   public void storeLastHit(int[] hitData) {
      this.lastHitData[0] = hitData[0];
      this.lastHitData[1] = hitData[1];
      this.lastHitData[4] = hitData[4];
      this.lastHitData[6] = hitData[6];
      this.lastHitData[7] = hitData[7];
   }

   public void onHit(Combatant other, int[] hitData) {
      // hitPending is cleared again by setState(28) and onStateExit(28).
      this.hitPending = true;
   }

   /**
    * Ends a combo: more than one hit adds 30 per hit to comboScore, so 4 hits add 120; then push,
    * special and hit counts are zeroed.
    */
   private void resetCounters(boolean force) {
      if (this.hitCount > 1) {
         this.comboScore += 30 * this.hitCount;
      }

      this.pushVelocity = 0;
      this.specialCount = 0;
      this.hitCount = 0;
   }

   /**
    * Bit 1 marks landing, read by states 7, 15 and 28 and by collide; flags 2 and 4 both set bit
    * 2.
    */
   public void addFlags(int flag) {
      switch(flag) {
         case 2:
         case 4:
            this.inputFlags |= 2;
            break;
         case 8:
            this.inputFlags |= 1;
      }

   }

   public boolean isActive() {
      return this.confirmed;
   }

   public String toString() {
      return this.characterId >= 0 ? GameMidlet.characterName(this.characterId) : "ErrMac";
   }

   public void cancelIdle() {
      if (this.state == 3 || this.state == 1 || this.state == 5) {
         this.setState(0);
      }

   }

   /**
    * Phase of the current move against its active window: 0 before, 1 inside, 2 after, -1 with no
    * move. For 80 to 200, stateTime 50 gives 0, 120 gives 1 and 250 gives 2; a move without typed
    * boxes has -1 bounds and reads as 2 at once.
    */
   public int getTimingZone() {
      if (this.currentMove == -1) {
         return -1;
      } else {
         int range = this.currentMove * 4;
         if (this.stateTime < this.moveRanges[range + 0]) {
            return 0;
         } else {
            return this.stateTime > this.moveRanges[range + 1] ? 2 : 1;
         }
      }
   }

   /**
    * Time left in the current phase: to the window's start, to its end, or to the end of the
    * animation.
    */
   public int getTimingRemaining() {
      int zone = this.getTimingZone();
      if (zone == -1) {
         return -1;
      } else {
         int range = this.currentMove * 4;
         int start = this.moveRanges[range + 0];
         int end = this.moveRanges[range + 1];
         int duration = frames[this.characterId][this.spriteFrame].getTotalDuration();
         if (zone == 0) {
            return start - this.stateTime;
         } else if (zone == 1) {
            return end - this.stateTime;
         } else {
            return duration - this.stateTime;
         }
      }
   }

   /**
    * Slot 3 of the move's moveRanges, field 4 of its push entry; updateAi tests bits of this
    * value.
    */
   public int getMoveFrameCount() {
      return this.currentMove == -1 ? -1 : this.getMoveDuration(this.currentMove);
   }

   public int getMoveDuration(int move) {
      return this.moveRanges[move * 4 + 3];
   }

   public int getMoveStart(int move) {
      return this.moveRanges[move * 4 + 0];
   }

   /**
    * Lowest move id that can answer within timeLimit: present in moveMask with its earliest start
    * below the limit, and only stateTable entry 64 in states 9 and 10. Confirmed fighters exclude
    * entry 60; unconfirmed ones may use only entry 60, whatever the timing.
    */
   public int findMatchingMove(int timeLimit) {
      long moveMask = 0L;
      int count = hitBoxes[this.characterId].length / 4;

      for(int i = 0; i < count; ++i) {
         // Moves without typed boxes have start -1, so they pass whenever timeLimit is 0 or more.
         if ((this.moveMask & 1L << i) != 0L && this.getMoveStart(i) < timeLimit) {
            moveMask |= 1L << i;
         }
      }

      if (this.state == 10 || this.state == 9) {
         moveMask &= 1L << stateTable[this.characterId][64];
      }

      long candidates;
      if (this.confirmed) {
         candidates = moveMask & ~(1L << stateTable[this.characterId][60]);
      } else {
         candidates = 1L << stateTable[this.characterId][60];
      }

      return GameMidlet.lowestBitIndex(candidates);
   }

   /**
    * Same choice as findMatchingMove without the timing filter.
    */
   public int pickNextMove() {
      long moveMask = this.moveMask;
      if (this.state == 10 || this.state == 9) {
         moveMask &= 1L << stateTable[this.characterId][64];
      }

      long candidates;
      if (this.confirmed) {
         candidates = moveMask & ~(1L << stateTable[this.characterId][60]);
      } else {
         candidates = 1L << stateTable[this.characterId][60];
      }

      return GameMidlet.lowestBitIndex(candidates);
   }

   public Fighter getOpponent() {
      return this == GameMidlet.player ? GameMidlet.opponent : GameMidlet.player;
   }

   /**
    * Idle, blocking, crouching and walking back are hittable at once; states 21 to 26 only after
    * 200 ms.
    */
   public boolean isHittable() {
      return this.state == 0 || this.state == 16 || this.state == 5 || this.state == 17 || this.state == 3 || (this.state == 24 || this.state == 25 || this.state == 26 || this.state == 21 || this.state == 22 || this.state == 23) && this.stateTime > 200;
   }

   /**
    * Computer control for one frame. The body runs only for an active fighter with paused set and
    * allowAi clear; paused also stops handleInput, so input and AI never drive a fighter in the
    * same frame. Otherwise a frozen fighter drops its plan and guard.
    */
   public void updateAi() {
      if (!this.active || !this.paused || this.paused && this.allowAi) {
         if (this.frozen) {
            this.aiMove = -1;
            this.aiStep = 0;
            this.blockHigh = false;
            this.blockLow = false;
         }

      } else {
         this.aiTimer += GameMidlet.frameDelta;
         // Skill is 3 per base level, plus repeats beyond 5 while the repeat timer runs, plus
         // arcade stage or survival wins, capped at 10: base 1, 8 repeats and stage 2 give 3 + 3 +
         // 2 = 8.
         this.aiSkill = GameMidlet.aiSkillBase * 3;
         // repeatTimer is static, so every AI fighter drains it.
         repeatTimer -= GameMidlet.frameDelta;
         if (repeatTimer > 0) {
            this.aiSkill += Math.max(0, repeatCount - 5);
         }

         if (GameMidlet.gameMode == 0) {
            this.aiSkill += GameMidlet.arcadeStage;
         } else if (GameMidlet.gameMode == 1) {
            this.aiSkill += GameMidlet.survivalWins;
         }

         if (this.aiSkill > 10) {
            this.aiSkill = 10;
         }

         Fighter opponent = this.getOpponent();
         // The AI leaves block states as soon as blockTime passes, without waiting for the guard
         // to drop.
         if (this.state == 16 && this.stateTime >= this.blockTime) {
            this.setState(0);
         } else if (this.state == 17 && this.stateTime >= this.blockTime) {
            this.setState(5);
         }

         // A pending wait ends in a counter if some move starts before the opponent's current
         // phase ends.
         if (this.isIdleOrMoving() && this.currentMove == -1 && this.aiMove == -1 && this.aiWait) {
            int counter = this.findMatchingMove(opponent.getTimingRemaining());
            if (counter != -1) {
               this.currentMove = (short)counter;
               this.setState(28);
            }

            this.aiMove = -1;
            this.aiWait = false;
         }

         if (this.aiTimer > 3000) {
            this.aiMove = -1;
            this.aiStep = 0;
            this.aiTimer = 0;
         }

         // New plan when free: from row 0 of aiMoveTable against an opponent in state 20, plan 9
         // or 6 against one in state 15, otherwise randomInt(0, 12).
         if (this.isIdleOrMoving() && this.currentMove == -1 && this.aiMove == -1 && !this.aiWait) {
            if (opponent.state == 20) {
               int row = 0;
               this.aiMove = aiMoveTable[row][GameMidlet.randomInt(0, aiMoveTable[row].length - 1)];
            } else if (opponent.state == 15) {
               this.aiMove = GameMidlet.randomInt(0, this.aiSkill) == 0 ? 9 : 6;
            } else {
               this.aiMove = GameMidlet.randomInt(0, 12);
            }

            // Reaction delay shrinks with skill: skill 0 gives 300 plus randomInt(0, 700), skill
            // 10 gives 0 plus randomInt(0, 0).
            this.aiThreshold = 300 - this.aiSkill * 30 + GameMidlet.randomInt(0, 700 - 70 * this.aiSkill);
            this.aiAggro = GameMidlet.randomInt(this.aiSkill, 10) > 9;
            this.aiStep = 0;
            this.aiTimer = 0;
         }

         // Guards are rerolled every frame, each guarding when randomInt(aiSkill, 10) exceeds 6;
         // an aggressive plan guards both ways whenever hittable.
         this.blockHigh = GameMidlet.randomInt(this.aiSkill, 10) > 6;
         this.blockLow = GameMidlet.randomInt(this.aiSkill, 10) > 6;
         if (this.aiAggro && this.isHittable()) {
            this.blockHigh = true;
            this.blockLow = true;
         }

         // When aggressive, free and confirmed, the AI reads the opponent's phase. In phase 0 it
         // counters at once if a move fits and the opponent is confirmed, else picks plan 13 or 14
         // from bits 513 or 64 of getMoveFrameCount, or waits. Phase 1 uses the same bit choice,
         // or plan 15 against an unconfirmed opponent; phase 2 waits.
         if (this.aiAggro && this.isIdleOrMoving() && this.confirmed) {
            int zone = opponent.getTimingZone();
            if (zone != -1) {
               int counter = this.findMatchingMove(opponent.getTimingRemaining());
               int moveFlags = opponent.getMoveFrameCount();
               if (zone == 0) {
                  if (counter == -1) {
                     if (opponent.confirmed) {
                        if ((moveFlags & 513) != 0) {
                           this.aiMove = 13;
                           this.aiStep = 0;
                        } else if ((moveFlags & 64) != 0) {
                           this.aiMove = 14;
                           this.aiStep = 0;
                        } else {
                           this.aiWait = true;
                        }
                     } else {
                        this.aiWait = true;
                     }
                  } else if (opponent.confirmed) {
                     this.aiMove = -1;
                     this.currentMove = (short)counter;
                     this.setState(28);
                  } else {
                     this.aiWait = true;
                  }
               } else if (zone == 1) {
                  if (opponent.confirmed) {
                     if ((moveFlags & 513) != 0) {
                        this.aiMove = 13;
                        this.aiStep = 0;
                     } else if ((moveFlags & 64) != 0) {
                        this.aiMove = 14;
                        this.aiStep = 0;
                     } else {
                        this.aiWait = true;
                     }
                  } else {
                     this.aiMove = 15;
                     this.aiStep = 0;
                  }
               } else if (zone == 2) {
                  this.aiWait = true;
               }
            }
         }

         // ready: free to act, confirmed, and the reaction delay has passed in the current state.
         boolean ready = this.isIdleOrMoving() && this.confirmed && this.stateTime >= this.aiThreshold;
         switch(this.aiMove) {
            // Plan 0: enter 2, then attack with moveIds[0] once the animation ends or 150 ms pass.
            case 0:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(2);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (this.state == 2 && (this.isAnimFinished() || this.stateTime > 150)) {
                        this.currentMove = this.moveIds[0];
                        this.setState(28);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 1: state 6 with dashDirection 0, which getMoveVelocity launches forward.
            case 1:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.dashDirection = 0;
                        this.setState(6);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 2: state 6 forward, then moveIds[2] 100 ms into state 6 or state 7, chosen at
            // random in step 1.
            case 2:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.dashDirection = 0;
                        this.setState(6);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (GameMidlet.randomInt(0, 1) == 0) {
                        ++this.aiStep;
                     } else {
                        this.aiStep += 2;
                     }
                     break;
                  case 2:
                     if (this.state == 6 && this.stateTime > 100) {
                        this.currentMove = this.moveIds[2];
                        this.setState(28);
                        this.aiMove = -1;
                     }
                     break;
                  case 3:
                     if (this.state == 7 && this.stateTime > 100) {
                        this.currentMove = this.moveIds[2];
                        this.setState(28);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 3: walk in state 1 for aiThreshold milliseconds, then continue as plan 2 from
            // state 6.
            case 3:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(1);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (this.state == 1 && this.stateTime > this.aiThreshold) {
                        this.setState(6);
                        ++this.aiStep;
                     }
                     break;
                  case 2:
                     if (GameMidlet.randomInt(0, 1) == 0) {
                        ++this.aiStep;
                     } else {
                        this.aiStep += 2;
                     }
                     break;
                  case 3:
                     if (this.state == 6 && this.stateTime > 100) {
                        this.currentMove = this.moveIds[2];
                        this.setState(28);
                        this.aiMove = -1;
                     }
                     break;
                  case 4:
                     if (this.state == 7 && this.stateTime > 100) {
                        this.currentMove = this.moveIds[2];
                        this.setState(28);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 4: state 6 with a random dashDirection.
            case 4:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.dashDirection = GameMidlet.randomInt(0, 2);
                        this.setState(6);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 5: state 9, then the stateTable entry 64 move as soon as state 10 begins.
            case 5:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(9);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (this.state == 10) {
                        this.currentMove = stateTable[this.characterId][64];
                        this.setState(28);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 6: state 2, then an automatic chain on a random group capped at 99, 3 or 5
            // steps; step 1 waits 90 ms and step 2 the end of the animation, and step 3 waits
            // until the chain ends.
            case 6:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(2);
                        this.aiStep = GameMidlet.randomInt(1, 2);
                     }
                     break;
                  case 1:
                     if (this.stateTime >= 90) {
                        this.chaining = true;
                        this.chainIndex = (short)GameMidlet.randomInt(0, this.moves.length - 1);
                        switch(GameMidlet.randomInt(0, 2)) {
                           case 0:
                              this.chainMaxHits = 99;
                              break;
                           case 1:
                              this.chainMaxHits = 3;
                              break;
                           case 2:
                              this.chainMaxHits = 5;
                        }

                        this.aiStep = 3;
                     }
                     break;
                  case 2:
                     if (this.isAnimFinished()) {
                        this.chaining = true;
                        this.chainIndex = (short)GameMidlet.randomInt(0, this.moves.length - 1);
                        switch(GameMidlet.randomInt(0, 2)) {
                           case 0:
                              this.chainMaxHits = 99;
                              break;
                           case 1:
                              this.chainMaxHits = 3;
                              break;
                           case 2:
                              this.chainMaxHits = 5;
                        }

                        this.aiStep = 3;
                     }
                     break;
                  case 3:
                     if (!this.chaining) {
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 7: automatic chain on the last group.
            case 7:
               switch(this.aiStep) {
                  case 0:
                     if (ready && this.isIdleOrMoving()) {
                        this.chaining = true;
                        this.chainIndex = (short)(this.moves.length - 1);
                        this.chainMaxHits = 99;
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 8: attack with moveIds[4].
            case 8:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.currentMove = this.moveIds[4];
                        this.setState(28);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 9: state 2, then pickNextMove after 80 + aiThreshold ms or the animation's end,
            // then randomly repeat or stop.
            case 9:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(2);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (this.stateTime <= 80 + this.aiThreshold && !this.isAnimFinished()) {
                        break;
                     }

                     this.currentMove = (short)this.pickNextMove();
                     this.setState(28);
                     ++this.aiStep;
                     break;
                  case 2:
                     if (GameMidlet.randomInt(0, 1) == 0) {
                        this.aiStep = 0;
                     } else {
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 10: state 4, then pickNextMove after 150 ms or the animation's end.
            case 10:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(4);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (this.stateTime <= 150 && !this.isAnimFinished()) {
                        break;
                     }

                     this.currentMove = (short)this.pickNextMove();
                     this.setState(28);
                     this.aiMove = -1;
               }
               break;
            // Plan 11: crouch, then moveIds[1] after 200 ms.
            case 11:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        this.setState(5);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (this.state == 5 && this.stateTime > 200) {
                        this.currentMove = this.moveIds[1];
                        this.setState(28);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 12: walk in state 1 or 3, chosen at random, for 500 ms.
            case 12:
               switch(this.aiStep) {
                  case 0:
                     if (ready) {
                        if (GameMidlet.randomInt(0, 1) == 0) {
                           this.setState(1);
                           ++this.aiStep;
                        } else {
                           this.setState(3);
                           ++this.aiStep;
                        }
                     }
                     break;
                  case 1:
                     if (this.stateTime > 500) {
                        this.setState(0);
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 13: crouch until the opponent's move leaves phases 0 and 1, then counter if a
            // move fits.
            case 13:
               switch(this.aiStep) {
                  case 0:
                     if (this.isIdleOrMoving()) {
                        this.setState(5);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (opponent.getTimingZone() != 0 && opponent.getTimingZone() != 1) {
                        ++this.aiStep;
                     }
                     break;
                  case 2:
                     int counter = this.findMatchingMove(opponent.getTimingRemaining());
                     if (counter != -1) {
                        this.currentMove = (short)counter;
                        this.setState(28);
                     }

                     this.aiMove = -1;
               }
               break;
            // Plan 14: state 9 until the opponent's move reaches phase 2, then wait to counter.
            case 14:
               switch(this.aiStep) {
                  case 0:
                     if (this.isIdleOrMoving()) {
                        this.setState(9);
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (opponent.getTimingZone() == 2) {
                        this.aiWait = true;
                        this.aiMove = -1;
                     }
               }
               break;
            // Plan 15: walk back in state 3 and wait; return to 0 once the opponent's move leaves
            // phases 0 and 1.
            case 15:
               switch(this.aiStep) {
                  case 0:
                     if (this.isIdleOrMoving()) {
                        this.setState(3);
                        this.aiWait = true;
                        ++this.aiStep;
                     }
                     break;
                  case 1:
                     if (opponent.getTimingZone() != 0 && opponent.getTimingZone() != 1) {
                        this.setState(0);
                        this.aiMove = -1;
                     }
               }
               break;
            default:
               break;
         }

         // Skill caps chain length: below 2 one step, below 4 two, below 6 three, below 8 four,
         // otherwise 99; skill 5 gives 3. The cap only ever lowers chainMaxHits.
         int maxHits;
         if (this.aiSkill < 2) {
            maxHits = 1;
         } else if (this.aiSkill < 4) {
            maxHits = 2;
         } else if (this.aiSkill < 6) {
            maxHits = 3;
         } else if (this.aiSkill < 8) {
            maxHits = 4;
         } else {
            maxHits = 99;
         }

         if (maxHits < this.chainMaxHits) {
            this.chainMaxHits = (short)maxHits;
         }

         // Reacting states drop the plan. In state 15 with energy the AI always takes variant 1,
         // refreshing the 300 ms window every frame; in 20 it gets up through 22 once the
         // animation ends, or closes the combo with no energy.
         switch(this.state) {
            case 11:
            case 12:
            case 13:
            case 14:
               this.aiMove = -1;
               break;
            case 15:
               this.aiMove = -1;
               if (this.energy > 0) {
                  this.recoveryState = 2;
                  this.recoveryTimer = 300;
                  this.recoveryVariant = 1;
               }
               break;
            case 16:
            case 17:
               this.aiMove = -1;
               break;
            case 20:
               if (this.isAnimFinished()) {
                  if (this.energy > 0) {
                     this.aiMove = -1;
                     this.setState(22);
                     break;
                  }

                  this.resetCounters(true);
               }
         }

      }
   }

   /**
    * Applies training settings each frame for a dummy: guard mode, energy refill, a repeated
    * action and the landing choice.
    */
   private void updateTrainingDummy() {
      if (this.trainingDummy) {
         this.idleTimer += GameMidlet.frameDelta;
         // After 2000 ms without contact the dummy refills to 100 and drops its guard; guard mode
         // 1 guards both ways only before that point.
         if (this.idleTimer > 2000) {
            this.energy = 100;
            if (this.state == 16 || this.state == 17) {
               this.setState(0);
            }

            this.blockHigh = false;
            this.blockLow = false;
         } else if (this.isHittable() && GameMidlet.trainingGuard == 1) {
            this.blockHigh = true;
            this.blockLow = true;
         }

         // Guard mode 0 never guards; mode 2 guards both ways whenever hittable, ignoring the idle
         // timer.
         switch(GameMidlet.trainingGuard) {
            case 0:
               this.blockHigh = false;
               this.blockLow = false;
               break;
            case 2:
               if (this.isHittable()) {
                  this.blockHigh = true;
                  this.blockLow = true;
               } else {
                  this.blockHigh = false;
                  this.blockLow = false;
               }
         }

         // Action 8 hands the dummy to updateAi (paused with allowAi clear); every other action
         // clears paused and sets allowAi, which keeps updateAi from running.
         if (GameMidlet.trainingAction == 8) {
            this.paused = true;
            this.allowAi = false;
         } else {
            this.paused = false;
            this.allowAi = true;
         }

         switch(this.state) {
            // After 1000 ms in state 0 the dummy performs the chosen action: 1 crouches, 2, 3 and
            // 4 launch state 6 up, forward or back, 5 attacks with moveIds[4], 6 and 7 with move
            // rows 1 and 3, and 9 with moveIds[0].
            case 0:
               if (this.stateTime < 1000) {
                  break;
               }

               switch(GameMidlet.trainingAction) {
                  case 1:
                     this.setState(5);
                     break;
                  case 2:
                     this.dashDirection = 1;
                     this.setState(6);
                     break;
                  case 3:
                     this.dashDirection = 0;
                     this.setState(6);
                     break;
                  case 4:
                     this.dashDirection = 2;
                     this.setState(6);
                     break;
                  case 5:
                     this.currentMove = this.moveIds[4];
                     this.setState(28);
                     break;
                  case 6:
                     this.currentMove = 1;
                     this.setState(28);
                     break;
                  case 7:
                     this.currentMove = 3;
                     this.setState(28);
                     break;
                  case 9:
                     this.currentMove = this.moveIds[0];
                     this.setState(28);
               }
               break;
            case 5:
               // Crouching is held only for actions 1 and 8.
               if (GameMidlet.trainingAction != 1 && GameMidlet.trainingAction != 8) {
                  this.setState(0);
               }
               break;
            case 15:
               // Set on every frame of state 15, so the choice is always in time: 0 lands in 20,
               // 1, 2 and 3 give variants 2, 0 and 1, and 4 rerolls among these four each frame,
               // so the roll on the landing frame counts.
               switch(GameMidlet.trainingRecovery) {
                  case 0:
                     this.recoveryState = 1;
                     break;
                  case 1:
                     this.recoveryState = 2;
                     this.recoveryTimer = 300;
                     this.recoveryVariant = 2;
                     break;
                  case 2:
                     this.recoveryState = 2;
                     this.recoveryTimer = 300;
                     this.recoveryVariant = 0;
                     break;
                  case 3:
                     this.recoveryState = 2;
                     this.recoveryTimer = 300;
                     this.recoveryVariant = 1;
                     break;
                  case 4:
                     switch(GameMidlet.randomInt(0, 3)) {
                        case 0:
                           this.recoveryState = 1;
                           break;
                        case 1:
                           this.recoveryState = 2;
                           this.recoveryTimer = 300;
                           this.recoveryVariant = 2;
                           break;
                        case 2:
                           this.recoveryState = 2;
                           this.recoveryTimer = 300;
                           this.recoveryVariant = 0;
                           break;
                        case 3:
                           this.recoveryState = 2;
                           this.recoveryTimer = 300;
                           this.recoveryVariant = 1;
                     }
               }
               break;
            case 19:
               this.blockHigh = false;
               this.blockLow = false;
               break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
               if (this.isHittable() && GameMidlet.trainingGuard == 1) {
                  this.blockHigh = true;
                  this.blockLow = true;
               }
         }

      }
   }

   static {
      spriteIds = new int[]{16777379, 16777378};
      buttonIds = new int[]{16777370, 16777373, 16777376, 16777375, 16777372, 0, 16777374, 0, 16777371};
      keySize = 28;
      keyGap = 2;
      // panelX is computed once, when the class initializes, from screenOffsetX at that moment.
      panelX = -GameMidlet.screenOffsetX - 15 + 10;
      panelY = 73;
      sideX = 141;
      sideY = 33;
      sideSize = 10;
      sideGap = 45;
      // Rows top to bottom: codes 0, 1, 2, then 3 and 4 at the sides, then 5 at the bottom centre.
      keyGrid = new int[][]{{0, 1, 2}, {3, -1, 4}, {-1, 5, -1}};
      mirroredKeyGrid = new int[][]{{2, 1, 0}, {4, -1, 3}, {-1, 5, -1}};
      keyLabels = new String[][]{{"JB", "JN", "JF"}, {"BACK", " ", "FORW"}, {" ", "CROUCH", " "}};
      sideKeys = new int[]{6, 7, 8};
      sideLabels = new String[]{"A", "B", "C"};
      // In each row the second 13 masks swap codes 0 with 2 and 3 with 4, like mirroredKeyGrid.
      directionMasks = new int[][]{{4, 0, 16, 8224, 16512, 66048, 131136, 1024, 256, 2048, 32776, 262144, 524288, 16, 0, 4, 16512, 8224, 66048, 131136, 1024, 256, 2048, 32776, 262144, 524288}, {4, 32776, 16, 8224, 16512, 66048, 131136, 1024, 256, 2048, 0, 262144, 524288, 16, 32776, 4, 16512, 8224, 66048, 131136, 1024, 256, 2048, 0, 262144, 524288}};
      // Parsed from the start: 3,3,8,2,4 is row 3 needing bits 8, 2 then 4, and 1,3,4,2,8 is row 1
      // needing 4, 2 then 8.
      moveSequences = new int[]{3, 3, 8, 2, 4, 1, 3, 4, 2, 8, 4, 3, 2, 4, 8, 2, 2, 2, 4, 5, 2, 4, 8, 6, 2, 8, 4, 7, 2, 8, 8, 8, 2, 2, 2, 0, 2, 2, 8, 9, 2, 4, 4, 10, 1, 4, 11, 1, 8, 12, 1, 1, 13, 1, 2, 14, 0};
      aiMoveTable = new int[][]{{12}, {10, 5}, {3, 5, 6, 7, 9, 0, 11, 2}};
   }
}
