/*
 * Runs a side-view vehicle simulation in fixed-point integers and draws it with MIDP graphics.
 * initRace builds each vehicle as eight linked objects packed into the flat objectData array.
 * update drives a state machine whose playing states call advanceTicks, and render reads the same
 * arrays to draw ground, a finish post and sprites. Each 30 ms tick collides parts with a hashed
 * height profile, applies velocity and spin, steers bodies from live keys, a recorded key list or
 * a simple rule, and eases the camera toward the player. Sprite frames are made at load time by
 * scaling and rotating indexed bitmaps and wrapping them as PNG bytes for Image.createImage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Each object in objectData has header slots: position (0, 1), velocity (2,
 * 3), angle with eight fraction bits and spin (4, 5), type (6), flag bits (7), point and link
 * counts (8, 9), its index (10), the attachment offset (11), energy and tuning (12 to 17), and
 * drawing data (21 to 30). These are followed by nine ints per point and three per link.
 */
public final class RaceEngine {
	/**
	 * Width of one terrain cell in world units; world coordinates carry eight fraction bits, so a
	 * cell spans cellSize << 8 = 28160 fixed units.
	 */
	public static int cellSize = 110;

	/**
	 * Screen size in pixels, refreshed from GameScreen by updateViewport before every draw and in
	 * state 0.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Visible world span in fixed units; toScreenX and toScreenY divide by these, updateCamera
	 * eases viewHeight toward targetCameraStep, and viewWidth follows from the screen aspect.
	 */
	public static int viewWidth;

	public static int viewHeight;

	/**
	 * Initial view size: initRace sets 280 units of height shifted into fixed point and a width
	 * for the screen aspect, and updateViewport later overwrites both from the tile height.
	 */
	public static int scaleWidth;

	public static int baseHeight;

	/**
	 * Running totals of pixel area encoded and pixels sampled while building tile frames;
	 * loadProgress zeroes both when called with zero or less.
	 */
	public static int allocatedBytes = 0;

	public static int pixelCount = 0;

	/**
	 * initRace always leaves this at 0 before passing it to the player's vehicle, where it lands
	 * in slot 17 as the image set.
	 */
	public static int subMode;

	/**
	 * Start offset in objectData of each object, in build order; there are 50 entries, and each
	 * vehicle uses eight.
	 */
	public static int[] objectOffsets;

	/**
	 * A vehicle takes 148 + 79 + 88 + 88 + 79 + 79 + 43 + 43 = 647 ints. Starting at offset 1,
	 * four vehicles fit in the 3000 ints (2589), and a fifth would run past the end.
	 */
	public static int[] objectData;

	/**
	 * Offset where the next object will start; it begins at 1, so 0 in an attachment slot can mean
	 * detached.
	 */
	public static int objectTop;

	public static int objectCount;

	/**
	 * Indexed [row][set][rotation column][size frame]: drawObjectAt maps object types to rows,
	 * columns are rotations of 128 steps, and steering picks one of three sizes.
	 */
	public static Image[][][][] tileImages;

	/**
	 * Mixed into every terrain hash; initRace derives it from slope, roughness and bumpiness, so
	 * equal settings give the same ground.
	 */
	private static int randomSeed;

	/**
	 * Spin added each tick while the steer key is up, 150 to 200 depending on the grip setting.
	 */
	private static int turnStep;

	/**
	 * heightOffset lowers the ground by that much per coarse segment, heightScale bounds the
	 * coarse random rise, and heightBase bounds the per-cell random rise.
	 */
	public static int heightOffset;

	public static int heightScale;

	public static int heightBase;

	/**
	 * Number of terrain cells per coarse height segment in heightAt.
	 */
	public static int segmentLength = Constants.segmentLength;

	/**
	 * Grows by 30 per simulated tick, so it counts simulated milliseconds since initRace.
	 */
	public static int distanceTravelled;

	/**
	 * Counts the player's ground contacts handled in updateCollision.
	 */
	public static int finishedCount;

	/**
	 * Sum in degrees of the rotation getSpeedOf measured each time a type 5 or 6 part of any
	 * vehicle pushed off the ground.
	 */
	public static int totalSpin;

	/**
	 * Counts how often the player's tracked object was handed to the freed type 2 part during the
	 * phase 4 bounce.
	 */
	public static int pitCount;

	/**
	 * Counts type 5 and 6 parts that broke off the player's vehicle.
	 */
	public static int passCount;

	/**
	 * Counts ground hits of a type 2 part while it was still attached to the player's vehicle.
	 */
	public static int passes;

	/**
	 * Best values of the race kept by updateStats: largest height above ground, largest horizontal
	 * velocity and largest getSpeedOf result.
	 */
	public static int maxGap;

	public static int maxVelocityX;

	public static int maxSpeed;

	/**
	 * Finish x in whole world units; it is compared with the player's x >> 8 and drawn as a post
	 * by drawShadow.
	 */
	public static int startPosition;

	public static int playerProgress;

	/**
	 * Step of the state machine in update. States 7 to 9 keep simulating for 3 s and then become
	 * -1. Change it only through setState, which also resets the tick clock and the start time.
	 */
	public static int state;

	public static int stateStartTime;

	public static int playerRank;

	/**
	 * Mode 1 ends the race at startPosition; mode 3 records the player's keys and can replay a
	 * loaded record.
	 */
	public static int mode;

	/**
	 * Start x for the player and the replay vehicle: 110 * 7 / 4 = 192 units, which is 49152 in
	 * fixed point.
	 */
	public static final int startOffset = cellSize * 7 / 4 << 8;

	/**
	 * Player tuning as derived in initRace; serializeRecord writes these first so a replay can
	 * rebuild the same vehicle.
	 */
	public static int tuneSpeed;

	public static int tuneAccel;

	public static int tuneGrip;

	public static int tuneBrake;

	/**
	 * Tuning read back by loadRecord and used as the replay vehicle's energy, slot 13, slot 14 and
	 * flagA.
	 */
	public static int restoredA;

	public static int restoredB;

	public static int restoredC;

	public static int restoredD;

	/**
	 * Index of the object being updated; updateCollision compares it with objectCount - 8 to
	 * recognise the player's vehicle, which initRace builds last.
	 */
	public static int currentIndex;

	/**
	 * hitCount counts type 5 or 6 pushes with no other contact between them, and resetCount counts
	 * the other contacts; states 14 and 15 watch both.
	 */
	public static int hitCount;

	public static int resetCount;

	/**
	 * Ground frame set by updateViewCache: the current cell's direction scaled to 256, plus its
	 * start point; the getLocal and moveObject helpers use it.
	 */
	public static int dirCos;

	public static int dirSin;

	public static int originX;

	public static int originY;

	/**
	 * Cell whose direction is cached in normalX, normalY and cachedHeight; 0xFFFFF forces the
	 * first lookup to compute.
	 */
	public static int cachedSegment = 0xFFFFF;

	public static int normalX;

	public static int normalY;

	public static int cachedHeight;

	/**
	 * View centre in fixed world units, eased toward the player by updateCamera.
	 */
	public static int cameraX = 0;

	public static int cameraY = 0;

	/**
	 * Object index of the player; it moves to the freed type 2 part when the body drops out in
	 * updateCollision.
	 */
	public static int playerIndex = 0;

	/**
	 * Stepped by multiplying with the same constant the terrain hash uses; its low bits set the
	 * random kick and spin of parts that break off.
	 */
	public static int randomState = (int) System.currentTimeMillis();

	/**
	 * timeNow adds each update delta, timeRef trails it in 30 ms ticks, and tickCount counts the
	 * ticks run.
	 */
	private static int timeRef;

	private static int timeNow;

	private static int tickCount;

	/**
	 * Key bits from the last update; bit 256 is the player's steer key.
	 */
	private static int inputKeys;

	/**
	 * Key bits currently replayed for the kind 4 vehicle.
	 */
	private static int eventValue;

	/**
	 * One entry per opponent: the body's object index and, after getCarPositions, the x in whole
	 * units of the object right after the body.
	 */
	public static int[] carPositions;

	public static int[] carIndices;

	public static int recordCount;

	public static int frameCounter;

	/**
	 * Loaded record: key bits and the tick at which each takes effect. eventIndex points at the
	 * next entry, and eventTick counts replay ticks.
	 */
	public static int[] eventValues;

	public static int[] eventTimes;

	public static int eventIndex;

	public static int eventTick;

	/**
	 * Frame size index from 0 to 2, set by updateViewport; drawTiled uses it, so the most
	 * zoomed-out view gets the smallest frame.
	 */
	public static int steering;

	/**
	 * Height of the largest body frame, 50 until images load; updateViewport derives the zoom
	 * range from it.
	 */
	public static int tileHeight = 50;

	/**
	 * targetCameraStep is the view height updateCamera eases toward; cameraSpeed is the matching
	 * width for the screen aspect.
	 */
	public static int cameraSpeed = 25600;

	public static int targetCameraStep = 25600;

	/**
	 * sqrtTable[i] is floor(16 * sqrt(i)), used as seeds by isqrt.
	 */
	private static short[] sqrtTable;

	/**
	 * 1024 entries per turn with amplitude 1023. Index 0 holds 1023 and index 256 holds 0, and
	 * cosValue reads it shifted by 256.
	 */
	public static short[] sinTable;

	/**
	 * Palette read once, with each colour packed into the top three bytes of an int.
	 */
	public static int[] paletteColors;

	/**
	 * CRC of the PLTE chunk, computed on the first encodePng call and then reused, because
	 * paletteColors is loaded only once; 0 means not yet computed.
	 */
	public static int pngCrc;

	/**
	 * Last resource read by loadTileFrames and its id, so the eight rotation columns of one row
	 * share a single read.
	 */
	public static byte[] tileBytes;

	public static int tileSet;

	private static int[] crcTable;

	/**
	 * Two animations: index 0 is drawn during the countdown in state 1, and index 1 drives state
	 * 2.
	 */
	public static SpriteAnimation[] sprites;

	/**
	 * Set once loadProgress reaches 100; initRace clears it when the mode changes.
	 */
	public static boolean finished;

	/**
	 * One-shot guards for the player's vehicle: allowA to allowD each allow one locked break-off
	 * for types 3, 4, 5 and 6, and allowE drops when the body's energy goes negative. initRace
	 * sets all of them back to true.
	 */
	public static boolean allowA = true;

	public static boolean allowB = true;

	public static boolean allowC = true;

	public static boolean allowD = true;

	public static boolean allowE = true;

	/**
	 * For each locked break-off, with types 5, 6, 3 and 4 at indices 0 to 3, the objectData offset
	 * of the cleared attachment slot and the value it held.
	 */
	public static int[] lockValues = new int[4];

	public static int[] lockIndices = new int[4];

	/**
	 * Recorded key changes and the tick at which each began; 1000 entries, filled by recordKey in
	 * mode 3.
	 */
	public static int[] recordKeys;

	public static int[] recordTicks;

	// keeps the sway of a part within limits and stores its drawing angle and position
	private static void steerObject(int x, int y, int angle, int baseAngle, int obj) {
		// Called for parts of types 3, 4, 7 and 8; slot 22 still holds last tick's y, so dy is the
		// vertical move since then.
		int type = objectData[obj + 6];
		int delta = 0;
		// For types 3 and 7 the heading is angle + 10240, which stays at or above 512 unless the
		// angle is below -9728, so the sway steps down. Types 4 and 8 subtract 1048576 and
		// normally step up.
		int heading = angle + 10240;
		if (type == 4 || type == 8) {
			heading = angle - 1048576;
		}
		int dy;
		if ((dy = y - objectData[obj + 22]) * dy < 0) {
			dy <<= 3;
		}
		// Example: a type 3 part at angle 0 rising 600 units gives step 10 and delta -10. Sway 0
		// becomes -10, and dir = ((0 - 10 + 768) & 1023) - 80 = 678.
		int step = dy / 60;
		if (type == 7 || type == 8) {
			step = dy / 40;
		}
		if (type != 2) {
			delta = heading < 512 ? 0 + step : 0 - step;
		}
		int sway = objectData[obj + 25];
		switch (type) {
			case 3:
			case 4:
				// Sway changes only if the new value stays strictly inside the limit, so a step
				// that would cross it is dropped entirely rather than clipped.
				if (sway + delta < 150 && sway + delta > -150) {
					objectData[obj + 25] += delta;
				}
				break;
			case 7:
			case 8:
				if (sway + delta < 210 && sway + delta > -210) {
					objectData[obj + 25] += delta;
				}
				break;
			default:
				break;
		}
		int dir = angle + objectData[obj + 25] + baseAngle & 1023;
		switch (type) {
			case 3:
			case 7:
				dir -= 80;
				break;
			case 4:
			case 8:
				dir += 80;
				break;
			default:
				break;
		}
		// Slots 26, 21 and 22 are what drawSprite later draws from, and slot 22 becomes the
		// reference for next tick's dy.
		objectData[obj + 26] = dir;
		objectData[obj + 21] = x;
		objectData[obj + 22] = y;
		if (type == 3) {
			objectData[obj + 29] = obj;
		} else if (type == 4) {
			objectData[obj + 28] = obj;
		}
		objectData[obj + 27] = angle;
	}

	/**
	 * Types 7 and 8 first take their position from the part they hang on, placed four times that
	 * part's cosine and sine ahead of its drawing position.
	 */
	private static void drawSprite(Graphics g, Image[][] images, int objOff) {
		int type = objectData[objOff + 6];
		int angle = objectData[objOff + 26];
		if (type == 7 || type == 8) {
			int childIndex = objectData[objOff + 11];
			int parentIndex = objectData[childIndex + 7];
			int parentAngle = objectData[parentIndex + 26];
			objectData[objOff + 21] = objectData[parentIndex + 21] + (cosValue(parentAngle) * 4);
			objectData[objOff + 22] = objectData[parentIndex + 22] + (sinValue(parentAngle) * 4);
		}
		// Values of up to 1023 times 4 shift the image by up to 4092 fixed units, about 16 world
		// units, along its own angle.
		int cosOff = cosValue(angle) * 4;
		int sinOff = sinValue(angle) * 4;
		// Types 4 and 8 get a half turn (512 of 1024), so they face the opposite way.
		switch (type) {
			case 4:
			case 8:
				angle += 512;
		}
		drawTiled(g, objectData[objOff + 21] + cosOff, objectData[objOff + 22] + sinOff, 0, (angle + 255) << 8, images);
	}

	public static int getPasses() {
		return passes;
	}

	public static int getDistanceTravelled() {
		return distanceTravelled;
	}

	public static int getFinishedCount() {
		return finishedCount;
	}

	public static int getTotalSpin() {
		return totalSpin;
	}

	private static void setState(int newState) {
		// Resetting timeRef to now starts the new state with no backlog, so advanceTicks does not
		// replay time spent in the previous state.
		state = newState;
		timeRef = timeNow;
		stateStartTime = timeRef;
	}

	private static void updateRaceState() {
		if (state == 9 || state == 8 || state == 7)
			return;
		if (state == -1)
			return;
		// Rank counts opponents whose second object lies ahead of the player's x; equal positions
		// do not count, so a tie keeps the player ahead.
		playerProgress = (objectData[objectOffsets[playerIndex] + 0]) >> 8;
		playerRank = 1;
		for (int i = 0; i < carPositions.length; i++) {
			int objOff = objectOffsets[carIndices[i] + 1];
			int opponentProgress = (objectData[objOff + 0]);
			if (opponentProgress > (playerProgress << 8)) {
				playerRank++;
			}
		}
		// In mode 1, passing startPosition ends the race with state 8 for first place and 9
		// otherwise. State 6, set when the player's last part comes to rest, leads to 9 in mode 1
		// and to 7 in other modes.
		if (mode == 1 && playerProgress > startPosition) {
			int dest = playerRank == 1 ? 8 : 9;
			setState(dest);
		} else {
			if (state == 6) {
				int dest = mode == 1 ? 9 : 7;
				setState(dest);
			}
		}
	}

	public final static int getMaxSpeed() {
		// Converts 1024ths of a turn to degrees: 512 gives 512 * 360 >> 10 = 180.
		return maxSpeed * 360 >> 10;
	}

	public final static int getPlayerSpeed() {
		int playerOff, speed;
		return (speed = getSpeedOf(playerOff = objectOffsets[playerIndex])) * 360 >> 10;
	}

	public final static int getMaxVelocityX() {
		return maxVelocityX;
	}

	public final static int getMaxGap() {
		// Drops the eight fraction bits to give whole world units.
		return maxGap >> 8;
	}

	public final static int getPlayerProgress() {
		return playerProgress;
	}

	public final static int getPlayerVelocityX() {
		return objectData[objectOffsets[playerIndex] + 2];
	}

	public final static int[] getCarPositions() {
		// Refreshes carPositions in place and returns that same array, so a held reference changes
		// on the next call.
		for (int i = 0; i < carPositions.length; i++) {
			int off = objectOffsets[carIndices[i] + 1];
			carPositions[i] = (objectData[off + 0]) >> 8;
		}
		return carPositions;
	}

	public final static int getPlayerRank() {
		return playerRank;
	}

	public final static int getPlayerGap() {
		// Height of the player's object above the ground under its x, in whole units; negative
		// while sunk in.
		return ((objectData[objectOffsets[playerIndex] + 1]) - heightFixed(objectData[objectOffsets[playerIndex] + 0])) >> 8;
	}

	public final static boolean isFinished() {
		return finished;
	}

	/**
	 * Can be called repeatedly with a rising percent; each call loads only what is still missing
	 * up to that share.
	 */
	public static void loadProgress(int percent) {
		if (percent <= 0) {
			allocatedBytes = pixelCount = 0;
			percent = 0;
		}
		if (percent > 100) {
			percent = 100;
		}
		loadSpriteSet(percent);
		loadTileImages(0, percent);
		if (percent >= 100) {
			finished = true;
		}
	}

	private static void loadSpriteSet(int percent) {
		int[] flags = { 0x00040012, 0x00040057 };
		if (sprites == null) {
			sprites = new SpriteAnimation[flags.length];
		}
		// With two sprites, percent 49 loads none (49 * 2 / 100 = 0), 50 loads the first and 100
		// loads both; entries already loaded are kept.
		for (int i = 0; i < percent * flags.length / 100; i++) {
			if (sprites[i] == null && flags[i] != -1) {
				sprites[i] = new SpriteAnimation(SpriteAnimation.decodeFrames(flags[i]), (0 & 1 << i) != 0);
			}
		}
	}

	private static void loadTileImages(int set, int percent) {
		int[][] ids = { { 65539, 65540, 65541, 65542, 65543, 65544, 65545 },
				{ 65546, 65547, 65548, 65549, 65550, 65551, 65552 }, { -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1 }, { 65553, 65554, 65555, 65556, 65557, 65558, 65559 },
				{ 65588, 65589, 65590, 65591, 65592, 65593, 65594 },
				{ 65574, 65575, 65576, 65577, 65578, 65579, 65580 },
				{ 65581, 65582, 65583, 65584, 65585, 65586, 65587 },
				{ 65560, 65561, 65562, 65563, 65564, 65565, 65566 },
				{ 65567, 65568, 65569, 65570, 65571, 65572, 65573 } };
		if (tileImages == null) {
			tileImages = new Image[10][7][8][3];
		}
		// Loads rows 0 to 10 * percent / 100 - 1 of one image set. Rows 2 and 3 have no resource
		// (-1) and stay empty, and each row gets eight rotations of 128 steps with three sizes
		// each.
		for (int row = 0; row < 10 * percent / 100; row++) {
			for (int col = 0; col < 8; col++) {
				if (tileImages[row][set][col][0] == null && ids[row][set] != -1) {
					tileImages[row][set][col] = loadTileFrames(ids[row][set], 3, 50, 100, col * 1024 / 8);
				}
			}
		}
		// The largest frame of the first body rotation sets tileHeight, which updateViewport uses
		// for the zoom range.
		if (tileImages[0][set][0][2] != null) {
			tileHeight = tileImages[0][set][0][2].getHeight();
		}
	}

	private static void buildTrack(int startX, int kind, int energy, int variant, int group, int flagA, int flagB) {
		// Builds one vehicle of eight objects in a fixed order. First comes a type 1 body with six
		// collision points (flag 1) and seven attachment points (flag 2). Parts of types 2 to 6
		// hang on body points 6 to 10, and types 7 and 8 hang on point 4 of the type 3 and type 4
		// parts. The body's index plus 1 to 7 therefore reaches the parts, which updateCollision
		// and updateRaceState rely on.
		addObject(10, -1, 0, 1);
		addChildPart(20, 0, 0, 1);
		addChildPart(10, 20, 0, 1);
		addChildPart(-10, 20, 0, 1);
		addChildPart(-20, 0, 0, 1);
		addChildPart(-10, -20, 0, 1);
		addChildPart(10, -20, 0, 1);
		addChildPart(0, 38, 0, 2);
		addChildPart(-12, 10, 0, 2);
		addChildPart(17, 10, 0, 2);
		addChildPart(-13, -36, 0, 2);
		addChildPart(13, -36, 0, 2);
		addChildPart(-40, 10, 0, 2);
		addChildPart(40, 10, 0, 2);
		finishObject();
		// finishObject has already moved objectTop on, so the body's offset comes from
		// objectOffsets.
		int objOff = objectOffsets[objectCount - 1];
		objectData[objOff + 0] = startX;
		// Places the body 50 units (12800 fixed) above the ground at startX.
		objectData[objOff + 1] = heightFixed(objectData[objOff + 0]) + 12800;
		objectData[objOff + 16] = kind;
		objectData[objOff + 12] = energy;
		objectData[objOff + 13] = variant;
		objectData[objOff + 14] = group;
		objectData[objOff + 15] = flagA;
		objectData[objOff + 17] = flagB;
		// Kind 2 starts tilted by 128 of 1024 steps (32768 with fraction bits); other kinds start
		// with a forward speed of 3200 per tick.
		if (kind == 2) {
			objectData[objOff + 4] = 32768;
		} else {
			objectData[objOff + 2] = 3200;
		}
		randomState *= -1644122275;
		// The points must be placed again after the position is set, or their world positions
		// would stay at their build offsets.
		updateChildren(objOff);
		// objectTop already points at the next object, so its slot 17 can be set before addObject;
		// drawObjectAt reads it as the image set.
		objectData[objectTop + 17] = flagB;
		addObject(10, objectCount - 1, 6, 2);
		addChildPart(-7, -7, 0, 1);
		addChildPart(-7, 7, 0, 1);
		addChildPart(7, 7, 0, 1);
		addChildPart(7, -7, 0, 1);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
		// lastA and lastB are the indices the type 3 and type 4 parts are about to receive, used
		// later to hang the type 7 and 8 parts on them.
		int lastA = objectCount;
		objectData[objectTop + 17] = flagB;
		// objectCount - 2 steps back over the type 2 part to the body; each later part reaches
		// back one object further.
		addObject(10, objectCount - 2, 7, 3);
		addChildPart(-10, -3, 0, 1);
		addChildPart(-10, 3, 0, 1);
		addChildPart(10, 3, 0, 1);
		addChildPart(10, -3, 0, 1);
		addChildPart(0, -2, 0, 2);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
		int lastB = objectCount;
		objectData[objectTop + 17] = flagB;
		addObject(10, objectCount - 3, 8, 4);
		addChildPart(-10, -3, 0, 1);
		addChildPart(-10, 3, 0, 1);
		addChildPart(10, 3, 0, 1);
		addChildPart(10, -3, 0, 1);
		addChildPart(0, -2, 0, 2);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
		objectData[objectTop + 17] = flagB;
		addObject(10, objectCount - 4, 9, 5);
		addChildPart(5, -10, 0, 1);
		addChildPart(-5, -10, 0, 1);
		addChildPart(-5, 10, 0, 1);
		addChildPart(5, 10, 0, 1);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
		objectData[objectTop + 17] = flagB;
		addObject(10, objectCount - 5, 10, 6);
		addChildPart(5, -10, 0, 1);
		addChildPart(-5, -10, 0, 1);
		addChildPart(-5, 10, 0, 1);
		addChildPart(5, 10, 0, 1);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
		objectData[objectTop + 17] = flagB;
		addObject(10, lastA, 4, 7);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
		objectData[objectTop + 17] = flagB;
		addObject(10, lastB, 4, 8);
		addLink(100, 0, 1);
		addLink(100, 1, 2);
		addLink(100, 2, 3);
		addLink(100, 3, 0);
		finishObject();
	}

	public static void initRace(int speed, int accel, int grip, int brake, int finishLine, int slope, int roughness,
			int bumpiness, int opponentVariant, int opponentCount, int spareValue, int raceMode, int spareOption) {
		if (!allowC) {
			allowC = true;
		}
		if (!allowD) {
			allowD = true;
		}
		if (!allowA) {
			allowA = true;
		}
		if (!allowB) {
			allowB = true;
		}
		if (!allowE) {
			allowE = true;
		}
		// Changing mode clears finished, so isFinished reports false until loadProgress reaches
		// 100 again.
		if (mode != raceMode || subMode != 0) {
			mode = raceMode;
			subMode = 0;
			finished = false;
		}
		passes = 0;
		heightOffset = slope;
		heightScale = roughness;
		heightBase = bumpiness;
		// Tables are built once; heightFixed, updateChildren and isqrt all read them.
		if (sqrtTable == null) {
			initTables();
		}
		// Each setting runs from 0 to 100. Speed gives 1200 to 3000 (50 gives 2100, stored as the
		// body's energy), accel gives 25 to 35, grip gives 6300 to 7000 plus a turn step of 150 to
		// 200, and brake gives 80 to 200.
		int carSpeed = 1200 + speed * 1800 / 100;
		int carAccel = 25 + accel * 10 / 100;
		int carGrip = 6300 + grip * 700 / 100;
		turnStep = 150 + grip * 50 / 100;
		int carBrake = 80 + brake * 120 / 100;
		randomSeed = slope + roughness * bumpiness;
		// Old objects are dropped by allocating fresh zeroed arrays; zero in every slot is the
		// detached, unflagged state the builders rely on.
		objectCount = 0;
		objectTop = 1;
		objectOffsets = new int[50];
		objectData = new int[3000];
		maxGap = 0;
		maxVelocityX = 0;
		maxSpeed = 0;
		finishedCount = 0;
		totalSpin = 0;
		pitCount = 0;
		distanceTravelled = 0;
		passCount = 0;
		startPosition = finishLine;
		playerProgress = 0;
		carPositions = new int[opponentCount];
		carIndices = new int[opponentCount];
		// Opponents are built before the player, so the player's eight objects come last. Because
		// eventTimes is cleared in this loop, a loaded record is replayed only when opponentCount
		// is 0. Opponent i starts at 110 * (i + 19) / 4 units (522 for the first), and its variant
		// steps by 4.
		for (int i = 0; i < opponentCount; i++) {
			eventTimes = null;
			carIndices[i] = objectCount;
			buildTrack(cellSize * (i + 19) / 4 << 8, 2, 3000, opponentVariant, 9000, carBrake, 0);
			opponentVariant += 4;
		}
		// a recorded run is replayed as the only opponent
		if (eventTimes != null && raceMode == 3) {
			carPositions = new int[1];
			carIndices = new int[1];
			carIndices[0] = objectCount;
			buildTrack(startOffset, 4, restoredA, restoredB, restoredC, restoredD, 0);
		}
		tuneSpeed = carSpeed;
		tuneAccel = carAccel;
		tuneGrip = carGrip;
		tuneBrake = carBrake;
		// playerIndex is taken before building, so it is the body's index.
		playerIndex = objectCount;
		buildTrack(startOffset, 1, carSpeed, carAccel, carGrip, carBrake, subMode);
		// The width is computed from the unshifted height, then both are moved into fixed point.
		baseHeight = 280;
		scaleWidth = baseHeight * GameScreen.getScreenWidth() / GameScreen.getScreenHeight() << 8;
		baseHeight <<= 8;
		viewWidth = scaleWidth;
		viewHeight = baseHeight;
		cameraX = startOffset;
		cameraY = heightFixed(cameraX) + 12800;
		// Each call closes a quarter of the camera's gap, so ten calls leave about (3/4)^10,
		// roughly 6 percent, of it.
		for (int i = 0; i < 10; i++) {
			updateCamera();
		}
		setState(0);
	}

	// pseudo-random terrain height at a segment index
	private static int heightAt(int worldX) {
		// The argument here is a cell index. It is split into coarse segments of segmentLength
		// cells, each with a hashed height that falls by heightOffset per segment. The two ends
		// are interpolated across the segment, and a second hash of the cell index adds up to
		// heightBase of per-cell roughness.
		int invSeg = 65536 / segmentLength;
		int seg;
		int nextSeg = 1 + (seg = worldX * invSeg >> 16);
		int offA = -seg * heightOffset;
		int offB = -nextSeg * heightOffset;
		int hA;
		int hB;
		int hC = (hB = (hA = ((seg + 1) * -1644122275 + randomSeed) << 9) ^ ((hA + 1) * -1644122275) >> 13);
		hC = ((hC + 1) * -1644122275);
		int hD;
		int hE;
		int hF = (hE = (hD = ((nextSeg + 1) * -1644122275 + randomSeed) << 9) ^ ((hD + 1) * -1644122275) >> 13);
		hF = ((hF + 1) * -1644122275);
		// Bits 10 to 17 of each hash give 0 to 255, scaled by heightScale / 256.
		int baseA = offA + ((hC >> 10 & 255) * heightScale >> 8);
		int baseB = offB + ((hF >> 10 & 255) * heightScale >> 8);
		// The cells past the segment start, times invSeg / 65536, approximate the share of the
		// segment covered.
		int lerp = ((baseB - baseA) * (worldX - seg * segmentLength) * invSeg >> 16) + baseA;
		int hG = (worldX - 1) * -1644122275;
		int hH = hG ^ (hG + 1) * -1644122275 + worldX >> 10;
		int hI = (hH + 1) * -1644122275 - worldX;
		hI = ((hI + 1) * -1644122275);
		int result = lerp + (heightBase * (hI >> 15 & 255) >> 8);
		// Cells 0 to 2 all get one fixed height, so the start is level.
		if (worldX <= 2) {
			result = heightBase + (heightScale * invSeg >> 16);
		}
		result -= 300;
		return result;
	}

	// terrain height in fixed point, interpolated between segments
	private static int heightFixed(int worldX) {
		// inv = 65536 / 110 = 595 stands in for division by cellSize. Example: x = 165 units
		// (42240) gives cell 1 and frac 55 units (14080). If heightAt gives 100 and 120, the rise
		// is ((20 * 14080 >> 8) * 595) >> 16 = 9, so the result is 109 << 8. The truncated
		// reciprocal makes this 9 rather than 10.
		int inv = 65536 / cellSize;
		int seg = (worldX >> 8) * inv >> 16;
		int frac = worldX - ((seg) * cellSize << 8);
		int baseH = heightAt(seg);
		return (baseH + (((heightAt(seg + 1) - baseH) * frac >> 8) * inv >> 16)) << 8;
	}

	private static void addObject(int ownerOffset, int linkIndex, int slot, int type) {
		// Starts an object at objectTop; nothing moves on until finishObject. With a linkIndex,
		// slot 11 gets the offset of that earlier object's point number slot, which
		// updateFromParent follows each tick.
		objectOffsets[objectCount] = objectTop;
		objectData[objectTop + 7] = ownerOffset;
		objectData[objectTop + 6] = type;
		if (linkIndex != -1) {
			objectData[objectTop + 11] = objectOffsets[linkIndex] + 31 + slot * 9;
		}
	}

	private static void addChildPart(int x, int y, int z, int flag) {
		// Points go after the existing ones and record their owner in slot 7. Add all points
		// before any link, because addLink places links past the current point count.
		int px = x << 8;
		int py = y << 8;
		int child = objectTop + 31 + objectData[objectTop + 8] * 9;
		objectData[child + 0] = px;
		objectData[child + 2] = 0;
		objectData[child + 1] = py;
		objectData[child + 3] = 0;
		objectData[child + 7] = objectTop;
		objectData[child + 8] = flag;
		objectData[objectTop + 8]++;
	}

	private static void addLink(int kind, int fromChild, int toChild) {
		// fromChild and toChild are point indices within this object, stored as absolute offsets.
		int link = objectTop + 31 + objectData[objectTop + 8] * 9 + objectData[objectTop + 9] * 3;
		int fromOff = objectTop + 31 + fromChild * 9;
		int toOff = objectTop + 31 + toChild * 9;
		objectData[link + 0] = kind;
		objectData[link + 1] = fromOff;
		objectData[link + 2] = toOff;
		objectData[objectTop + 9]++;
	}

	private static void finishObject() {
		// Order matters. Offsets are taken from the build positions before updateFromParent moves
		// the object, then the points are placed around the new position. Types 3, 4, 7 and 8 get
		// their first sway and drawing data at angle 0, and only after that does objectTop move
		// past the points and links.
		objectData[objectTop + 10] = objectCount;
		computeOffsets(objectTop);
		updateFromParent(objectTop);
		updateChildren(objectTop);
		int top = objectTop;
		if (objectData[top + 6] == 4) {
			steerObject(objectData[top + 0], objectData[top + 1], 0, 256, top);
		}
		if (objectData[top + 6] == 3) {
			steerObject(objectData[top + 0], objectData[top + 1], 0, 768, top);
		}
		if (objectData[top + 6] == 8) {
			steerObject(objectData[top + 0], objectData[top + 1], 0, 256, top);
		}
		if (objectData[top + 6] == 7) {
			steerObject(objectData[top + 0], objectData[top + 1], 0, 768, top);
		}
		// Object size is 31 header ints, 9 per point and 3 per link.
		objectTop += 31 + objectData[objectTop + 8] * 9 + objectData[objectTop + 9] * 3;
		objectCount++;
	}

	private static void updateChildren(int obj) {
		// Rotates each point's stored offset by the object's angle and adds the position. A
		// point's velocity is the object's velocity plus the spin, with its fraction bits dropped,
		// times the rotated offset.
		int childCount = objectData[obj + 8];
		int childBase = obj + 31;
		if (childCount <= 0)
			return;
		int x = objectData[obj + 0];
		int y = objectData[obj + 1];
		// The whole part of the angle is taken modulo 1024.
		int angleIdx = (objectData[obj + 4]) >> 8 & 1023;
		short sinA = sinTable[angleIdx];
		short cosA = sinTable[256 - angleIdx & 1023];
		for (int c = 0; c < childCount; c++) {
			int child = childBase + c * 9;
			int rotX = (objectData[child + 4] * sinA + objectData[child + 5] * cosA) >> 10;
			int rotY = (objectData[child + 5] * sinA - objectData[child + 4] * cosA) >> 10;
			objectData[child + 0] = x + rotX;
			objectData[child + 1] = y + rotY;
			int negSpin = -objectData[obj + 5];
			int dvx = rotY * (negSpin >> 8) >> 10;
			int dvy = rotX * (negSpin >> 8) >> 10;
			objectData[child + 2] = objectData[obj + 2] + dvx;
			objectData[child + 3] = objectData[obj + 3] + dvy;
		}
	}

	private static void computeOffsets(int obj) {
		int childCount = objectData[obj + 8];
		int childBase = obj + 31;
		if (childCount <= 0)
			return;
		int x = objectData[obj + 0];
		int y = objectData[obj + 1];
		// Only objects with flag bit 2 record offsets; every builder call passes 10, which
		// includes that bit.
		if ((objectData[obj + 7] & 2) != 0) {
			for (int c = 0; c < childCount; c++) {
				int child = childBase + c * 9;
				objectData[child + 4] = objectData[child + 0] - x;
				objectData[child + 5] = objectData[child + 1] - y;
			}
		}
	}

	private static void updateFromParent(int obj) {
		// Each link is a point of the parent object. The object takes that point's position and
		// velocity and the parent's angle and spin, then the parent is handled the same way, until
		// a detached object (slot 11 = 0) ends the walk.
		while (objectData[obj + 11] != 0) {
			int link = objectData[obj + 11];
			int parent = objectData[link + 7];
			objectData[obj + 0] = objectData[link + 0];
			objectData[obj + 1] = objectData[link + 1];
			objectData[obj + 4] = objectData[parent + 4];
			objectData[obj + 2] = objectData[link + 2];
			objectData[obj + 3] = objectData[link + 3];
			objectData[obj + 4] = objectData[parent + 4];
			objectData[obj + 5] = objectData[parent + 5];
			obj = parent;
		}
	}

	private static void updateAll() {
		// Runs from the last object to the first, so the player's vehicle, built last, moves
		// before the opponents.
		for (int i = objectCount - 1; i >= 0; i--) {
			updateObject(i);
		}
	}

	private static void updateObject(int index) {
		currentIndex = index;
		int objOff = objectOffsets[index];
		int flags;
		// Objects with flag bit 1, set when a body drops out, no longer move.
		if (((flags = objectData[objOff + 7]) & 1) != 0)
			return;
		int childCount = objectData[objOff + 8];
		int childBase = objOff + 31;
		// Collision runs first on the flag 1 points at last tick's positions. Then the attachment
		// is resynced, spin is added to the angle, velocity is applied and the points are placed
		// again.
		for (int c = 0; c < childCount; c++) {
			int child = childBase + c * 9;
			if (objectData[child + 8] == 1) {
				updateCollision(child);
			}
		}
		updateFromParent(objOff);
		objectData[objOff + 4] += objectData[objOff + 5];
		applyVelocity(objOff);
		updateChildren(objOff);
		// Only bodies steer, and they do it by changing spin.
		if (objectData[objOff + 6] == 1) {
			applySteering(objOff);
		}
		int copy = objOff;
		int angle = getAngleOf(objOff);
		if (objectData[objOff + 6] == 4) {
			int px = objectData[objOff + 0];
			int py = objectData[objOff + 1];
			steerObject(px, py, angle, 256, copy);
		} else if (objectData[objOff + 6] == 3) {
			int px = objectData[objOff + 0];
			int py = objectData[objOff + 1];
			steerObject(px, py, angle, 768, copy);
		} else if (objectData[objOff + 6] == 8) {
			int px = objectData[objOff + 0];
			int py = objectData[objOff + 1];
			steerObject(px, py, angle, 256, copy);
		} else if (objectData[objOff + 6] == 7) {
			int px = objectData[objOff + 0];
			int py = objectData[objOff + 1];
			steerObject(px, py, angle, 768, copy);
		}
	}

	private static void updateCollision(int slot) {
		// Handles one collision point. First the owning part may break off if the root's energy is
		// below that part type's threshold; then, if the point is below the ground, the root is
		// pushed out and bounced. rootObj is the detached end of the attachment chain.
		int rootObj = objectData[slot + 7];
		int owner = rootObj;
		int kind = objectData[rootObj + 6];
		int objectKind = objectData[rootObj + 16];
		while (objectData[rootObj + 11] != 0) {
			int linkSlot = objectData[rootObj + 11];
			rootObj = objectData[linkSlot + 7];
		}
		int energy = objectData[rootObj + 12];
		int phase = objectData[rootObj + 30];
		// parts break loose when the root runs out of energy
		switch (kind) {

			case 1:
				if (energy < 0 && currentIndex >= objectCount - 8) {
					allowE = false;
				}
				break;
			case 5: {
				// Break-off thresholds: type 5 below 350, type 6 below 0, type 3 below 700, type 4
				// below 1000. Parts of other vehicles come off at once with an x kick and a spin
				// of 1500 to 2523. Each type of the player's vehicle, the last eight objects,
				// comes off only once per race and keeps its old link in lockValues.
				if (energy < 350 && objectData[owner + 11] != 0) {
					if (currentIndex < objectCount - 8) {
						if (rootObj == objectOffsets[playerIndex]) {
							passCount++;
						}
						objectData[owner + 11] = 0;
						objectData[owner + 2] += 1000;
						int v = objectData[owner + 5];
						randomState *= -1644122275;
						objectData[owner + 5] = v + (1500 + (randomState & 1023));
					} else if (allowC) {
						allowC = false;
						if (rootObj == objectOffsets[playerIndex]) {
							passCount++;
						}
						lockIndices[0] = owner + 11;
						lockValues[0] = objectData[owner + 11];
						objectData[owner + 11] = 0;
					}
				}
				break;
			}
			case 6: {
				if (energy < 0 && objectData[owner + 11] != 0) {
					if (currentIndex < objectCount - 8) {
						if (rootObj == objectOffsets[playerIndex]) {
							passCount++;
						}
						objectData[owner + 11] = 0;
						objectData[owner + 2] += 1000;
						int v = objectData[owner + 5];
						randomState *= -1644122275;
						objectData[owner + 5] = v + (1500 + (randomState & 1023));
					} else if (allowD) {
						allowD = false;
						if (rootObj == objectOffsets[playerIndex]) {
							passCount++;
						}
						lockIndices[1] = owner + 11;
						lockValues[1] = objectData[owner + 11];
						objectData[owner + 11] = 0;
					}
				}
				break;
			}
			case 3: {
				if (energy < 700 && objectData[owner + 11] != 0) {
					if (currentIndex < objectCount - 8) {
						objectData[owner + 11] = 0;
						objectData[owner + 2] = objectData[owner + 2] - (randomState & 511);
						int v = objectData[owner + 5];
						randomState *= -1644122275;
						objectData[owner + 5] = v + (1500 + (randomState & 1023));
					} else if (allowA) {
						allowA = false;
						lockIndices[2] = owner + 11;
						lockValues[2] = objectData[owner + 11];
						objectData[owner + 11] = 0;
					}
				}
				break;
			}
			case 4: {
				if (energy < 1000 && objectData[owner + 11] != 0) {
					if (currentIndex < objectCount - 8) {
						objectData[owner + 11] = 0;
						objectData[owner + 2] = objectData[owner + 2] + (randomState & 511);
						int v = objectData[owner + 5];
						randomState *= -1644122275;
						objectData[owner + 5] = v + (1500 + (randomState & 1023));
					} else if (allowB) {
						allowB = false;
						lockIndices[3] = owner + 11;
						lockValues[3] = objectData[owner + 11];
						objectData[owner + 11] = 0;
					}
				}
				break;
			}
			default:
				break;
		}
		int groundH = heightFixed(objectData[slot + 0]);
		// localX is the point's signed distance from the ground line, negative below it, and
		// lateral is the root's velocity across the line. Only motion into the ground (lateral <
		// 0) is handled.
		if (objectData[slot + 1] < groundH) {
			updateViewCache(objectData[slot + 0]);
			int localX = getLocalX(slot);
			int localY = getLocalY(rootObj);
			int lateral = getLocalLateral(rootObj);
			if (lateral < 0) {
				// Moving by -localX along the normal puts the point back onto the ground line.
				moveObjectPos(rootObj, 0, -localX);
				int sinIdx = (objectData[rootObj + 4]) >> 8 & 1023;
				int sinV = sinValue(sinIdx);
				int cosV = cosValue(sinIdx);
				// For bodies and type 2 parts the phase slot goes from 0 or 3 to 4 once energy is
				// negative, then 5, then 6 at rest. In phase 4 the body is frozen and its type 2
				// part (index plus one) is freed. That part inherits the kind, phase 5 and the
				// velocity plus a push of flagA << 6 along the angle; if it was the player's,
				// playerIndex moves to it.
				if (kind == 1 || kind == 2) {
					switch (phase) {
						case 0:
						case 3:
							if (energy < 0) {
								objectData[rootObj + 30] = 4;
								// Returning here skips the bounce for this tick.
								return;
							}
							break;
						case 4:
							moveObjectVel(rootObj, 0, -lateral);
							objectData[rootObj + 30] = 5;
							int newIdx = objectData[rootObj + 10] + 1;
							objectData[objectOffsets[newIdx] + 11] = 0;
							objectData[objectOffsets[newIdx] + 16] = objectData[rootObj + 16];
							objectData[objectOffsets[newIdx] + 30] = 5;
							objectData[rootObj + 16] = 3;
							objectData[rootObj + 7] |= 1;
							int boost = objectData[rootObj + 15] << 6;
							objectData[objectOffsets[newIdx] + 2] = objectData[rootObj + 2];
							objectData[objectOffsets[newIdx] + 3] = objectData[rootObj + 3];
							objectData[objectOffsets[newIdx] + 2] += (boost * cosV) >> 10;
							objectData[objectOffsets[newIdx] + 3] += (boost * sinV) >> 10;
							if (objectData[objectOffsets[newIdx] + 16] == 1) {
								pitCount++;
								playerIndex = newIdx;
								setState(5);
							}
							break;
						default:
							break;
					}
				}
				objectData[rootObj + 19] = 0;
				switch (kind) {
					case 1:
						// Energy lost per contact: 210 for the body, 310 for a type 2 part, 230
						// for attached type 3 and 4 parts.
						objectData[rootObj + 12] -= 210;
						objectData[rootObj + 5] = 0;
						if (rootObj == objectOffsets[playerIndex]) {
							hitCount = 0;
							resetCount++;
							finishedCount++;
						}
						break;
					case 2:
						objectData[rootObj + 12] -= 310;
						// A freed type 2 part in phase 5 stops dead on its next contact and enters
						// phase 6. objectKind 1 marks the player's, and state 6 then ends the race
						// in updateRaceState.
						if (phase == 5) {
							objectData[rootObj + 5] = 0;
							objectData[rootObj + 2] = 0;
							objectData[rootObj + 3] = 0;
							objectData[rootObj + 30] = 6;
							if (objectKind == 1) {
								setState(6);
							}
							return;
						}
						if (rootObj == objectOffsets[playerIndex]) {
							if (objectData[owner + 11] != 0) {
								passes++;
							}
							hitCount = 0;
							resetCount++;
							finishedCount++;
						}
						break;
					case 3:
					case 4:
						if (objectData[owner + 11] != 0) {
							objectData[rootObj + 12] -= 230;
							objectData[rootObj + 5] = 0;
						}
						if (rootObj == objectOffsets[playerIndex]) {
							hitCount = 0;
							resetCount++;
							finishedCount++;
						}
						break;
					case 5:
					case 6: {
						// Types 5 and 6 act at most once every four ticks. Each push adds the
						// rotation since the last bounce, in degrees, to totalSpin and drives the
						// root along its angle. Example: slot 13 = 30 and speed 512 give spinAdd 6
						// and a push of 36 << 6 = 2304 times cos or sin over 1024.
						if (objectData[rootObj + 18] + 3 < tickCount) {
							int speedOf = getSpeedOf(rootObj);
							totalSpin += speedOf * 360 >> 10;

							int spinAdd = 12 * speedOf >> 10;

							if (objectData[owner + 11] != 0) {
								objectData[rootObj + 12] -= 110;
							}
							if ((objectData[owner + 7] & 16) != 0) {
								objectData[owner + 7] = objectData[owner + 7] & ~16;
								spinAdd += 20;
							}
							int mix = objectData[rootObj + 13] + spinAdd + 0;
							mix = mix << 6;
							objectData[rootObj + 2] += (mix * cosV) >> 10;
							objectData[rootObj + 3] += (mix * sinV) >> 10;
							objectData[rootObj + 18] = tickCount;
							if (rootObj == objectOffsets[playerIndex]) {
								hitCount++;
								finishedCount++;
							}
							break;
						}
						// Within the wait the contact is ignored completely, with no bounce.
						return;
					}
					default:
						if (rootObj == objectOffsets[playerIndex]) {
							hitCount = 0;
							resetCount++;
							finishedCount++;
						}
						break;
				}
				// Along the ground, friction removes 180/256 of the velocity. Across it, the
				// inward velocity is cancelled and 1281 outward is added, because shifting an int
				// by 255 uses 255 & 31 = 31, which gives -1 for a negative product. Example:
				// lateral -2000 gives 2000 + 1 + 1280 = 3281.
				moveObjectVel(rootObj, -localY * 180 >> 8, -lateral - (lateral * 255 >> 255) + 1280);
				// Saving the angle here makes getSpeedOf measure rotation since the last bounce.
				saveOldPosition(rootObj);
				// The point's owner and its points are resynced to the moved root.
				updateFromParent(objectData[slot + 7]);
				updateChildren(objectData[slot + 7]);
			}
		}
	}

	private static void saveOldPosition(int obj) {
		// Stores the angle, not the position, so getSpeedOf has a reference.
		objectData[obj + 20] = objectData[obj + 4];
	}

	private static void updateStats() {
		// Tracks only while the player is still on the body (type 1).
		if (objectData[objectOffsets[playerIndex] + 6] != 1)
			return;
		int off, speed;
		if ((speed = getSpeedOf(off = objectOffsets[playerIndex])) > maxSpeed) {
			maxSpeed = speed;
		}
		if (objectData[off + 2] > maxVelocityX) {
			maxVelocityX = objectData[off + 2];
		}
		int gap;
		if ((gap = objectData[objectOffsets[playerIndex] + 1] - heightFixed(objectData[objectOffsets[playerIndex] + 0])) > maxGap) {
			maxGap = gap;
		}
	}

	private static int getSpeedOf(int obj) {
		int speed;
		// Rotation in 1024ths of a turn since slot 20 was saved, rounded down; turning the other
		// way reads as 0.
		if ((speed = objectData[obj + 4] - objectData[obj + 20] >> 8) < 0) {
			speed = 0;
		}
		return speed;
	}

	private static int getAngleOf(int obj) {
		return objectData[obj + 4] >> 8;
	}

	private static void applyVelocity(int obj) {
		// Gravity takes 82 per tick from the vertical velocity (y grows upward), then both
		// components lose 3/1024 as drag; for example vx 3200 becomes 3200 - 9 = 3191.
		objectData[obj + 0] += objectData[obj + 2];
		objectData[obj + 1] += objectData[obj + 3];
		objectData[obj + 3] -= 82;
		objectData[obj + 2] -= objectData[obj + 2] * 3 >> 10;
		objectData[obj + 3] -= objectData[obj + 3] * 3 >> 10;
	}

	private static void updateViewCache(int worldX) {
		int seg;
		int segStart = (seg = worldX / (cellSize << 8)) * (cellSize << 8);
		// The direction is computed only when the cell changes. Example: a flat cell gives dx 110,
		// dy 0, len 110 | 1 = 111, and normalX 28160 / 111 = 253; the | 1 keeps the divisor
		// non-zero.
		if (cachedSegment != seg) {
			int nextSeg = seg + 1;
			cachedSegment = seg;
			cachedHeight = heightAt(seg) << 8;
			int nextStart = segStart + (cellSize << 8);
			int nextH = heightAt(nextSeg) << 8;
			int dx = nextStart - segStart >> 8;
			int dy = nextH - cachedHeight >> 8;
			int len = isqrt(dx * dx + dy * dy) | 1;
			normalX = (dx << 8) / len;
			normalY = (dy << 8) / len;
		}
		dirCos = normalX;
		dirSin = normalY;
		originX = segStart;
		originY = cachedHeight;
	}

	private static int getLocalX(int obj) {
		int px = objectData[obj + 0];
		int py = objectData[obj + 1];
		int dx = px - originX;
		int dy = py - originY;
		// Cross product of the offset from the cell start with the ground direction: the point's
		// signed distance from the ground line, positive above it.
		return (dy * dirCos - dx * dirSin) >> 8;
	}

	private static int getLocalY(int obj) {
		int vx = objectData[obj + 2];
		int vy = objectData[obj + 3];
		// Root velocity along the ground direction; getLocalLateral gives the part across it,
		// positive away from the ground.
		return (vx * dirCos + vy * dirSin) >> 8;
	}

	private static int getLocalLateral(int obj) {
		int vx = objectData[obj + 2];
		int vy = objectData[obj + 3];
		int lx = vx;
		int ly = vy;
		return (ly * dirCos - lx * dirSin) >> 8;
	}

	private static void moveObjectPos(int obj, int along, int across) {
		// Rotates a vector given along and across the ground back to world axes before adding it.
		objectData[obj + 0] += (along * dirCos - across * dirSin) >> 8;
		objectData[obj + 1] += (along * dirSin + across * dirCos) >> 8;
	}

	private static void moveObjectVel(int obj, int along, int across) {
		objectData[obj + 2] += (along * dirCos - across * dirSin) >> 8;
		objectData[obj + 3] += (along * dirSin + across * dirCos) >> 8;
	}

	private static void drawAll(Graphics g) {
		// Draws in build order, so later vehicles, including the player's, cover earlier ones.
		for (int i = 0; i < objectCount; i++) {
			drawObjectAt(g, i);
		}
	}

	private static void drawShadow(Graphics g, int worldPos) {
		// Draws a post standing on the ground at worldPos from stacked rectangles sized in fixed
		// world units; negative positions and posts off either edge are skipped.
		if (worldPos < 0)
			return;
		int sx = toScreenX(worldPos);
		int span = scaleX(10240);
		if (sx >= screenWidth || sx <= -(screenWidth + span))
			return;
		int sy = toScreenY(heightFixed(worldPos));
		int w1 = scaleX(4096);
		// scaleY goes through long because 5120000 times a 480-pixel screen height is 2457600000,
		// which exceeds the int range.
		int h1 = scaleY(5120000);
		int w2 = scaleX(2048);
		int w3 = scaleX(8192);
		int t1 = scaleX(1024);
		int w4 = scaleX(2048);
		int w5 = scaleX(7680);
		int w6 = scaleX(7168);
		int w7 = scaleX(5120);
		g.setColor(10551040);
		g.fillRect(sx - w1 / 2, sy - h1, w1, h1);
		g.setColor(0xffffff);
		g.fillRect(sx - w2 / 2, sy - h1, w2, h1);
		g.setColor(811266);
		g.fillRect(sx - w3 / 2, sy - w6 + t1, w3, w4);
		g.setColor(10551040);
		g.fillRect(sx - w3 / 2, sy - w6, w3, t1);
		g.setColor(2599936);
		g.fillRect(sx - span / 2, sy - w7, span, t1);
		g.setColor(0);
		g.fillRect(sx - span / 2, sy - w7 + t1, span, w5);
	}

	private static void drawObjectAt(Graphics g, int index) {
		int objOff = objectOffsets[index];
		int flags;
		// Frozen objects (bit 1) and those without bit 8 are not drawn. Types 1, 2, 5 and 6 draw
		// with their own position and angle from rows 0, 1, 4 and 5. Types 3, 4, 7 and 8 go
		// through drawSprite with rows 6, 8, 7 and 9.
		if (((flags = objectData[objOff + 7]) & 1) != 0)
			return;
		if ((objectData[objOff + 7] & 8) == 0)
			return;
		int variant = objectData[objOff + 17];
		Image[][] images;
		switch (objectData[objOff + 6]) {
			case 1:
				images = tileImages[0][variant];
				break;
			case 2:
				images = tileImages[1][variant];
				break;
			case 3:
				drawSprite(g, tileImages[6][variant], objOff);
				return;
			case 4:
				drawSprite(g, tileImages[8][variant], objOff);
				return;
			case 5:
				images = tileImages[4][variant];
				break;
			case 6:
				images = tileImages[5][variant];
				break;
			case 7:
				drawSprite(g, tileImages[7][variant], objOff);
				return;
			case 8:
				drawSprite(g, tileImages[9][variant], objOff);
				return;
			default:
				return;
		}
		drawTiled(g, objectData[objOff + 0], objectData[objOff + 1], 0, objectData[objOff + 4], images);
	}

	private static void drawSegment(Graphics g, int segIdx) {
		// Fills the ground under one cell black, then draws its edge. The fill is a rectangle
		// below the lower end plus, through SpriteAnimation.fillStrip, the three corners of the
		// sloped wedge above it; a flat cell needs only the rectangle.
		int worldX = segIdx * cellSize << 8;
		int worldH = heightAt(segIdx) << 8;
		int sx0 = toScreenX(worldX);
		int sy0 = toScreenY(worldH);
		int nextX = (segIdx + 1) * cellSize << 8;
		int nextH = heightAt(segIdx + 1) << 8;
		int sx1 = toScreenX(nextX);
		int sy1 = toScreenY(nextH);
		g.setColor(0);
		if (sy1 > sy0 && screenHeight > sy0) {
			if (screenHeight > sy1) {
				g.fillRect(sx0, sy1, sx1 - sx0, screenHeight - sy1);
			}
			SpriteAnimation.fillStrip(g, sx0, sy0, sx0, sy1, sx1, sy1, 1);
		} else {
			if (sy1 <= sy0 && screenHeight > sy1) {
				if (screenHeight > sy0) {
					g.fillRect(sx0, sy0, sx1 - sx0, screenHeight - sy0);
				}
				if (sy1 != sy0) {
					SpriteAnimation.fillStrip(g, sx0, sy0, sx1, sy1, sx1, sy0, 1);
				}
			}
		}
		g.setColor(10801636);
		drawLine(g, sx0, sy0, sx1, sy1);
	}

	private static void drawTrack(Graphics g) {
		// Covers from one cell left of the view's left edge to two cells past its width. Example:
		// cameraX 100000 and viewWidth 71680 give first = 64160 / 28160 - 1 = 1 and last = 1 + 2 +
		// 2 = 5.
		int first, last = (first = ((cameraX - viewWidth / 2) / (cellSize << 8) - 1))
				+ viewWidth / (cellSize << 8) + 2;
		for (int seg = first; seg <= last; seg++) {
			drawSegment(g, seg);
		}
	}

	private static void updateViewport() {
		screenWidth = GameScreen.getScreenWidth();
		screenHeight = GameScreen.getScreenHeight();
		// Zoom range: low = 11520 * screenHeight / tileHeight, and high is twice that, e.g. 73728
		// and 147456 for a 320-pixel screen with 50-pixel frames. The target view height is twice
		// the player's height above ground, clamped to this range.
		int low = 11520 * screenHeight / tileHeight;
		int high = low * 100 / 50;
		baseHeight = low;
		scaleWidth = baseHeight * GameScreen.getScreenWidth() / GameScreen.getScreenHeight();
		int diff = (objectData[objectOffsets[playerIndex] + 1]) - heightFixed(objectData[objectOffsets[playerIndex] + 0]);
		int target = diff * 2;
		if (target < low) {
			target = low;
		}
		if (target > high) {
			target = high;
		}
		targetCameraStep = target;
		cameraSpeed = targetCameraStep * screenWidth / screenHeight;
		int level;
		if (viewHeight >= high) {
			viewHeight = high;
			level = 0;
		} else if (viewHeight <= low) {
			viewHeight = low;
			level = 2;
		} else {
			// Between the limits the level is 2 minus three times the share: halfway gives 2 - 1 =
			// 1, and 70 percent gives 2 - 2 = 0.
			level = 2 - (3 * (viewHeight - low)) / (high - low);
		}
		int levelCopy = level;
		steering = level;
	}

	public final static int render(Graphics g) {
		// Drawing order sets layering: background, ground, finish post, then objects.
		updateViewport();
		g.setColor(89);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		drawTrack(g);
		drawShadow(g, startPosition << 8);
		drawAll(g);
		if (state == 1) {
			int frame;
			// The countdown sprite shows while 12 * elapsed / 3000 < 12, i.e. for the first 3000
			// ms of state 1.
			if ((frame = (timeNow - stateStartTime) * 12 / 3000) < 12) {
				sprites[0].draw(g, screenWidth / 2, screenHeight / 2);
			}
		}
		return state;
	}

	private static void drawTiled(Graphics g, int x, int y, int z, int angle, Image[][] images) {
		int frame = steering;
		int sx = toScreenX(x);
		int sy = toScreenY(y);
		int region;
		// eight directions; the mirrored ones reuse the first two images with a transform
		int col = ((angle >> 8) + 64 & 1023) * 8 >> 10;
		switch (region = 1024 * col / 8) {
			case 256:
				col = 0;
				region = 5;
				break;
			case 384:
				col = 1;
				region = 5;
				break;
			case 512:
				col = 0;
				region = 3;
				break;
			case 640:
				col = 1;
				region = 3;
				break;
			case 768:
				col = 0;
				region = 6;
				break;
			case 896:
				col = 1;
				region = 6;
				break;
			default:
				region = 0;
		}
		int width = images[col][frame].getWidth();
		int height = images[col][frame].getHeight();
		// Images more than their width off either side are not drawn.
		if (sx > -width && sx < screenWidth + width) {
			g.drawRegion(images[col][frame], 0, 0, images[col][frame].getWidth(),
					images[col][frame].getHeight(), region, sx, sy, 3);
		}
	}

	private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		// Skips lines whose ends both lie past the same screen edge.
		if (x1 < 0 && x2 < 0)
			return;
		if (y1 < 0 && y2 < 0)
			return;
		if (x1 > screenWidth && x2 > screenWidth)
			return;
		if (y1 > screenHeight && y2 > screenHeight)
			return;
		g.drawLine(x1, y1, x2, y2);
	}

	private static int toScreenX(int worldX) {
		int dx;
		int sx;
		// Maps the view centre to the screen centre: x = cameraX gives (viewWidth / 2) *
		// screenWidth / viewWidth = screenWidth / 2.
		return sx = ((dx = worldX + (-cameraX + (viewWidth >> 1))) * screenWidth / viewWidth);
	}

	private static int toScreenY(int worldY) {
		// Same mapping, but flipped, because world y grows upward and screen y grows downward.
		int dy = worldY + (-cameraY + (viewHeight >> 1));
		int sy;
		return sy = (screenHeight - (dy * screenHeight / viewHeight));
	}

	private static int scaleX(int v) {
		int r;
		return r = v * screenWidth / viewWidth;
	}

	private static int scaleY(int v) {
		int r;
		return r = (int) ((long) v * screenHeight / viewHeight);
	}

	// square root seeds and a 1024-step sine table scaled to 1023
	private static void initTables() {
		// sqrtTable[i] is the largest value whose square is at most 256 * i, found bit by bit from
		// 256 down; i = 100 gives 160.
		int idx;
		sqrtTable = new short[256];
		for (idx = 0; idx < 256; idx++) {
			int target = idx << 8;
			int acc = 0;
			int bit;
			for (bit = 256; bit != 0; bit >>= 1) {
				if ((acc ^= bit) * acc > target) {
					acc ^= bit;
				}
			}
			sqrtTable[idx] = (short) acc;
		}
		sinTable = new short[1024];
		// The wave comes from a rotating pair stepped by 201 / 32768 of a radian, about a 1024th
		// of a turn; each quarter-turn sample is written to its mirrored positions.
		int velocity = 0;
		int position = 32768;
		int step;
		for (step = 1; step <= 256; step++) {
			velocity += 201 * position >> 15;
			position -= 201 * velocity >> 15;
			short sample;
			if ((sample = (short) (velocity >> 5)) > 1023) {
				sample = 1023;

			}
			sinTable[256 - step] = sample;
			sinTable[768 + (step - 1)] = sample;
			sinTable[256 + (step - 1)] = (short) -sample;
			if (sample > 1023) {
				sample = 1023;

			}
			sinTable[256 - step] = sample;
			sinTable[768 + (step - 1)] = sample;
			sinTable[256 + (step - 1)] = (short) -sample;
			sinTable[768 - step] = (short) -sample;
		}
		// The four quarter points are set exactly, so index 0 is 1023 and index 512 is -1023.
		sinTable[0] = 1023;
		sinTable[256] = 0;
		sinTable[512] = -1023;
		sinTable[768] = 0;
	}

	private static int cosValue(int angle) {
		return sinTable[256 - angle & 1023];
	}

	private static int sinValue(int angle) {
		return sinTable[angle & 1023];
	}

	private static int isqrt(int n) {
		// Integer square root rounded down; negative input returns 1. Large inputs start from a
		// scaled table guess and refine with Newton steps. Example: n = 500 reads table[125] =
		// 178, and 178 >> 3 = 22; 23 is tried (529 > 500), so 22 is returned.
		if (n < 0)
			return 1;
		if (sqrtTable == null) {
			initTables();
		}
		short[] table = sqrtTable;
		if (n >= 65536) {
			if (n >= 16777216) {
				int guess;
				if (n >= 268435456) {
					if (n >= 1073741824) {
						guess = table[n >> 24] << 8;
					} else {
						guess = table[n >> 22] << 7;
					}
				} else {
					if (n >= 67108864) {
						guess = table[n >> 20] << 6;
					} else {
						guess = table[n >> 18] << 5;
					}
				}
				int mid;
				int nxt;
				if ((nxt = (mid = guess + 1 + n / guess >> 1) + 1 + n / mid >> 1) * nxt > n) {
					nxt--;
				}
				return nxt;
			}
			short seed;
			int guess;
			if (n >= 1048576) {
				if (n >= 4194304) {
					seed = table[n >> 16];
					guess = 4;
				} else {
					seed = table[n >> 14];
					guess = 3;
				}
			} else {
				if (n >= 262144) {
					seed = table[n >> 12];
					guess = 2;
				} else {
					seed = table[n >> 10];
					guess = 1;
				}
			}
			int mid;
			int nxt;
			if ((nxt = (mid = seed << guess) + 1 + n / mid >> 1) * nxt > n) {
				nxt--;
			}
			return nxt;
		}
		if (n >= 256) {
			int guess;
			short seed;
			int shift;
			if (n >= 4096) {
				if (n >= 16384) {
					guess = table[n >> 8];
				} else {
					seed = table[n >> 6];
					shift = 1;
					guess = seed >> shift;
				}
			} else {
				if (n >= 1024) {
					seed = table[n >> 4];
					shift = 2;
				} else {
					seed = table[n >> 2];
					shift = 3;
				}
				guess = seed >> shift;
			}
			int nxt;
			if ((nxt = guess + 1) * nxt > n) {
				nxt--;
			}
			return nxt;
		}
		// For n below 256, table[n] is 16 times the root, so table[100] = 160 gives 10.
		return table[n] >> 4;
	}

	private static Image[] loadTileFrames(int tileSetId, int count, int from, int to, int rotation) {
		// palette entries, three bytes each
		byte[] bytes;
		// The three resource bytes are stored reversed in the top bytes, and encodePng writes from
		// the top down, so bytes 10, 20, 30 reach the PLTE chunk as 30, 20, 10.
		if (paletteColors == null && (bytes = GameScreen.readResource(65595)) != null) {
			paletteColors = new int[bytes.length / 3];
			for (int i = 0; i < bytes.length; i += 3) {
				paletteColors[i / 3] = (bytes[i] & 255) << 8 | (bytes[i + 1] & 255) << 16
						| (bytes[i + 2] & 255) << 24;
			}
		}
		// read image resources
		if (tileSet != tileSetId) {
			tileBytes = GameScreen.readResource(tileSetId);
			tileSet = tileSetId;
		}
		byte[] source = tileBytes;
		// scale and rotate the indexed bitmap, then wrap it in a PNG
		byte[] scaled;
		int i;
		Image[] images = new Image[count];
		// With count 3, from 50 and to 100, the frames are 66, 83 and 100 percent; a null from
		// scaleImage leaves that frame empty.
		for (i = 0; i < count; i++) {
			if ((scaled = scaleImage(source, from + (i + 1) * (to - from) / count, rotation)) != null) {
				byte[] png;
				png = encodePng(paletteColors, scaled);
				images[i] = Image.createImage(png, 0, png.length);
			}
		}
		return images;
	}

	// the last four bytes of a bitmap hold its width and height
	private static byte[] scaleImage(byte[] bytes, int percent, int rot) {
		// sinValue and cosValue below need sinTable, which may not exist yet when images load
		// before the first race.
		if (sqrtTable == null) {
			initTables();
		}
		// At full size with no rotation, the source array itself is returned with its own
		// dimensions.
		if (percent == 100 && rot == 0)
			return bytes;
		// The six rotations other than 0 and 128 give no image; drawTiled covers them with
		// transforms.
		switch (rot) {
			case 256:
			case 512:
			case 768:
			case 384:
			case 640:
			case 896:
				return null;
		}
		int width = (bytes[bytes.length - 4] & 255) << 8 | bytes[bytes.length - 3] & 255;
		int height = (bytes[bytes.length - 2] & 255) << 8 | bytes[bytes.length - 1] & 255;
		int outW = width * percent / 100;
		int outH = height * percent / 100;
		// The output is square, taking the smaller side. Pixels outside the inscribed disc stay 0,
		// which the tRNS chunk makes transparent.
		if (outW > outH) {
			outW = outH;
		} else {
			outH = outW;
		}
		int sin = sinValue(rot);
		int cos = cosValue(rot);
		byte[] out;
		(out = new byte[width * height + 4])[out.length - 4] = (byte) (outW >> 8);
		out[out.length - 3] = (byte) outW;
		out[out.length - 2] = (byte) (outH >> 8);
		out[out.length - 1] = (byte) outH;
		int halfOutW = outW >> 1;
		int halfOutH = outH >> 1;
		int halfW = width >> 1;
		int halfH = height >> 1;
		// 102300 / percent approximates 1024 * 100 / percent: at 50 percent it is 2046, so each
		// output pixel steps about two source pixels.
		int scaleFactor = 102300 / percent;
		int radius = halfOutH;
		int radiusSq = halfOutH * radius;
		if (rot == 0) {
			for (int dy = -radius; dy < radius; dy++) {
				int rowBase = (halfOutH + dy) * outW + halfOutW;
				int halfSpan;
				for (int dx = -(halfSpan = isqrt(radiusSq - dy * dy)); dx < halfSpan; dx++) {
					out[rowBase + dx] = bytes[(halfH + (dy * scaleFactor >> 10)) * width + halfW
							+ (dx * scaleFactor >> 10)];
					pixelCount++;
				}
			}
		} else {
			for (int dy = -radius; dy < radius; dy++) {
				int rowBase = (halfOutH + dy) * outW + halfOutW;
				int halfSpan;
				for (int dx = -(halfSpan = isqrt(radiusSq - dy * dy)); dx < halfSpan; dx++) {
					// With sin and cos up to 1023, shifting by 6 and then 14 keeps the same scale
					// as the unrotated shift of 10.
					out[rowBase + dx] = bytes[(halfH + ((dy * sin - dx * cos >> 6) * scaleFactor >> 14)) * width
							+ halfW + ((dx * sin + dy * cos >> 6) * scaleFactor >> 14)];
					pixelCount++;
				}
			}
		}
		return out;
	}

	// builds an indexed PNG with an uncompressed deflate block
	private static byte[] encodePng(int[] palette, byte[] pixels) {
		int width = (pixels[pixels.length - 4] & 255) << 8 | pixels[pixels.length - 3] & 255;
		int height = (pixels[pixels.length - 2] & 255) << 8 | pixels[pixels.length - 1] & 255;
		allocatedBytes += width * height;
		// 93 fixed bytes for the signature, chunk headers, CRCs and zlib and block headers, plus
		// three per palette entry, the pixels and one filter byte per row.
		byte[] png = new byte[41 + 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4
				+ 12];
		int pos = 0;
		png[pos++] = (byte) 0x89;
		png[pos++] = (byte) 0x50;
		png[pos++] = (byte) 0x4e;
		png[pos++] = (byte) 0x47;
		png[pos++] = (byte) 0x0d;
		png[pos++] = (byte) 0x0a;
		png[pos++] = (byte) 0x1a;
		png[pos++] = (byte) 0x0a;
		// The array starts zeroed, so skipping three bytes and writing 13 forms the IHDR length.
		pos += 3;
		png[pos++] = (byte) 0x0d;
		png[pos++] = (byte) 0x49;
		png[pos++] = (byte) 0x48;
		png[pos++] = (byte) 0x44;
		png[pos++] = (byte) 0x52;
		pos += 2;
		png[pos++] = (byte) (width >> 8);
		png[pos++] = (byte) (width);
		pos += 2;
		png[pos++] = (byte) (height >> 8);
		png[pos++] = (byte) (height);
		// Bit depth 8 and colour type 3 (indexed); compression, filter and interlace stay 0.
		png[pos++] = (byte) 0x08;
		png[pos++] = (byte) 0x03;
		pos += 3;
		// The CRC covers the chunk type and data: 4 + 13 = 17 bytes from offset 12.
		int ihdrCrc = crc32(png, 12, 17);
		png[pos++] = (byte) (ihdrCrc >> 24);
		png[pos++] = (byte) (ihdrCrc >> 16);
		png[pos++] = (byte) (ihdrCrc >> 8);
		png[pos++] = (byte) (ihdrCrc);
		int paletteBytes = palette.length * 3;
		pos += 2;
		png[pos++] = (byte) (paletteBytes >> 8);
		png[pos++] = (byte) (paletteBytes);
		png[pos++] = (byte) 0x50;
		png[pos++] = (byte) 0x4c;
		png[pos++] = (byte) 0x54;
		png[pos++] = (byte) 0x45;
		for (int ci = 0; ci < palette.length; ci++) {
			png[pos++] = (byte) (palette[ci] >> 24);
			png[pos++] = (byte) (palette[ci] >> 16);
			png[pos++] = (byte) (palette[ci] >> 8);
		}
		if (pngCrc == 0) {
			pngCrc = crc32(png, pos - paletteBytes - 4, paletteBytes + 4);
		}
		int palCrc = pngCrc;
		png[pos++] = (byte) (palCrc >> 24);
		png[pos++] = (byte) (palCrc >> 16);
		png[pos++] = (byte) (palCrc >> 8);
		png[pos++] = (byte) (palCrc);
		// tRNS with a single entry of 0 makes palette index 0 fully transparent.
		pos += 3;
		png[pos++] = (byte) 0x01;
		png[pos++] = (byte) 0x74;
		png[pos++] = (byte) 0x52;
		png[pos++] = (byte) 0x4e;
		png[pos++] = (byte) 0x53;
		png[pos++] = (byte) 0x00;
		int crcStart = pos - 5;
		int trnsCrc;
		trnsCrc = crc32(png, crcStart, 5);
		png[pos++] = (byte) (trnsCrc >> 24);
		png[pos++] = (byte) (trnsCrc >> 16);
		png[pos++] = (byte) (trnsCrc >> 8);
		png[pos++] = (byte) (trnsCrc);
		int rawLen;
		// The IDAT data is zlib: a 2-byte header, a stored-block header of 1 + 2 + 2 bytes, the
		// raw rows, then Adler-32. A stored block holds at most 65535 bytes, so width * height +
		// height must stay below that; 250 by 250 gives 62750.
		int idatLen = (rawLen = width * height + height) + 7 + 4;
		// The top byte of the 4-byte length is skipped as zero.
		pos++;
		png[pos++] = (byte) (idatLen >> 16);
		png[pos++] = (byte) (idatLen >> 8);
		png[pos++] = (byte) (idatLen);
		png[pos++] = (byte) 0x49;
		png[pos++] = (byte) 0x44;
		png[pos++] = (byte) 0x41;
		png[pos++] = (byte) 0x54;
		png[pos++] = (byte) 0x78;
		png[pos++] = (byte) 0x01;
		// 0x01 marks a final stored block; LEN and its complement follow low byte first, as
		// deflate requires.
		png[pos++] = (byte) 0x01;
		png[pos++] = (byte) rawLen;
		png[pos++] = (byte) (rawLen >> 8);
		int nlen = rawLen ^ 0xffff;
		png[pos++] = (byte) nlen;
		png[pos++] = (byte) (nlen >> 8);
		int src = 0;
		int row;
		int col;
		for (row = 0; row < height; row++) {
			// Each row begins with filter type 0 (none).
			png[pos++] = 0;
			for (col = 0; col < width; col++) {
				png[pos++] = pixels[src++];
			}
		}
		int adler;
		adler = adler32(png, pos - rawLen, rawLen);
		png[pos++] = (byte) (adler >> 24);
		png[pos++] = (byte) (adler >> 16);
		png[pos++] = (byte) (adler >> 8);
		png[pos++] = (byte) (adler);
		int idatCrc;
		// The CRC covers the chunk type and all of its data.
		idatCrc = crc32(png, pos - idatLen - 4, idatLen + 4);
		png[pos++] = (byte) (idatCrc >> 24);
		png[pos++] = (byte) (idatCrc >> 16);
		png[pos++] = (byte) (idatCrc >> 8);
		png[pos++] = (byte) (idatCrc);
		// IEND: zero length, the type, then its constant CRC.
		pos += 4;
		png[pos++] = (byte) 0x49;
		png[pos++] = (byte) 0x45;
		png[pos++] = (byte) 0x4e;
		png[pos++] = (byte) 0x44;
		png[pos++] = (byte) 0xae;
		png[pos++] = (byte) 0x42;
		png[pos++] = (byte) 0x60;
		png[pos] = (byte) 0x82;
		return png;
	}

	private static int adler32(byte[] bytes, int start, int length) {
		// Standard Adler-32, taking the modulo after every byte.
		int a = 1;
		int b = 0;
		int end = length + start;
		for (int i = start; i < end; i++) {
			a = (a + (bytes[i] & 255)) % 65521;
			b = (b + a) % 65521;
		}
		return (b << 16) + a;
	}

	private static int crc32(byte[] bytes, int start, int length) {
		// Standard reflected CRC-32 with polynomial 0xEDB88320 and a table built on first use; the
		// masks after >> give an unsigned shift.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int idx = 0; idx < 256; idx++) {
				int value = idx;
				for (int bit = 0; bit < 8; bit++) {
					value = (value & 1) != 0 ? 0xedb88320 ^ (value >> 1 & 0x7fffffff) : value >>> 1;
					crcTable[idx] = value;
				}
			}
		}
		int crc = -1;
		int end = length + start;
		for (int i = start; i < end; i++) {
			crc = crcTable[(crc ^ bytes[i]) & 255] ^ (crc >> 8 & 0xffffff);
		}
		return ~crc;
	}

	public static byte[] serializeRecord() {
		// Layout: four tuning ints, the change count, then key and tick pairs, which loadRecord
		// reads in the same order. Stream errors are ignored, and whatever was written is
		// returned.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			DataOutputStream out;
			(out = new DataOutputStream(stream)).writeInt(tuneSpeed);
			out.writeInt(tuneAccel);
			out.writeInt(tuneGrip);
			out.writeInt(tuneBrake);
			// Only the recorded changes go out, so the replay ends with the last one held.
			out.writeInt(recordCount);
			for (int i = 0; i < recordCount; i++) {
				out.writeInt(recordKeys[i]);
				out.writeInt(recordTicks[i]);
			}
		} catch (Exception ex) {
		}
		return stream.toByteArray();
	}

	public static void loadRecord(byte[] bytes) {
		// A short input stops at the failure; if the count was read, the entries after the failure
		// stay 0.
		try {
			DataInputStream stream;
			restoredA = (stream = new DataInputStream(new ByteArrayInputStream(bytes))).readInt();
			restoredB = stream.readInt();
			restoredC = stream.readInt();
			restoredD = stream.readInt();
			int count;
			eventValues = new int[count = stream.readInt()];
			eventTimes = new int[count];
			for (int i = 0; i < eventValues.length; i++) {
				eventValues[i] = stream.readInt();
				eventTimes[i] = stream.readInt();
			}
		} catch (Exception ex) {
		}
	}

	private static void resetEvents() {
		// Replay restarts at the first event with no keys held.
		eventIndex = 0;
		eventTick = 0;
		eventValue = 0;
	}

	public final static int update(int delta, int keys) {
		// Advances timeNow by delta, runs one state step and returns the state; states 0, 1, 2,
		// 10, 11, 14, 16, 18 and 20 run no simulation ticks.
		inputKeys = keys;
		timeNow += delta;
		switch (state) {
			case 0:
				// In mode 3, state 0 starts a new recording and rewinds the replay before the
				// countdown begins.
				updateViewport();
				updateCamera();
				if (mode == 3) {
					initRecord();
					resetEvents();
				}
				sprites[0].seekKey(0);
				setState(1);
				break;
			case 1:
				sprites[0].advance(delta);
				// The countdown lasts 3000 ms, then racing begins in state 3.
				if (timeNow - stateStartTime > 3000) {
					setState(3);
				}
				break;
			case 2:
				sprites[1].advance(delta);
				int zero = 0;
				if (sprites[1].keyIndex >= 1) {
					setState(3);
				}
				break;
			case 7:
			case 8:
			case 9:
				// End states keep simulating for 3000 ms, then become -1.
				if (timeNow - stateStartTime > 3000) {
					setState(-1);
				} else {
					advanceTicks();
				}
				break;
			case 10:
				setState(11);
				break;
			case 11:
				setState(12);
				break;
			case 12: {
				advanceTicks();
				int off = objectOffsets[playerIndex];
				// Moves on once the player's vertical velocity is positive after at least one
				// second.
				if (objectData[off + 3] > 0 && timeNow - stateStartTime > 1000) {
					setState(14);
				}
				break;
			}
			case 14:
				hitCount = 0;
				resetCount = 0;
				setState(15);
				break;
			case 15: {
				advanceTicks();
				int off = objectOffsets[playerIndex];
				// Energy is pinned at 1200 each tick. Three type 5 or 6 pushes with no other
				// contact between them advance the state, and more than six other contacts go back
				// to 14.
				objectData[off + 12] = 1200;
				if (hitCount >= 3) {
					setState(16);
				}
				if (resetCount > 6) {
					setState(14);
				}
				break;
			}
			case 16: {
				int off;
				// Saving the angle makes getPlayerSpeed measure rotation from this point.
				saveOldPosition(off = objectOffsets[playerIndex]);
				setState(17);
				break;
			}
			case 17: {
				advanceTicks();
				int off = objectOffsets[playerIndex];
				objectData[off + 12] = 1200;
				// Passes once the rotation reaches 300 degrees; after 20 s it restarts at 16.
				if (getPlayerSpeed() >= 300) {
					setState(18);
				} else if (timeNow - stateStartTime > 20000) {
					setState(16);
				}
				break;
			}
			case 18:
				setState(19);
				break;
			case 19: {
				advanceTicks();
				int off = objectOffsets[playerIndex];
				// Waits until the player's energy slot has run out.
				if (objectData[off + 12] <= 0) {
					setState(20);
				}
				break;
			}
			case 20:
				setState(21);
				break;
			case 21:
				advanceTicks();
				break;
			default:
				advanceTicks();
				updateRaceState();
				break;
		}
		return state;
	}

	// runs the simulation in fixed 30 ms steps
	private static void advanceTicks() {
		// The clamps keep at most 180 ms (6 ticks) of backlog and at most 30 ms of credit.
		// Example: with timeRef 100 ms behind, ticks run at -70, -40, -10 and +20, four in all,
		// and 20 ms is carried into the next call.
		if (timeRef < timeNow - 180) {
			timeRef = timeNow - 180;
		}
		if (timeRef > timeNow + 30) {
			timeRef = timeNow + 30;
		}
		while (timeRef < timeNow) {
			timeRef += 30;
			distanceTravelled += 30;
			// Keys are recorded and the replay advanced before objects move, so both use the same
			// tick number.
			if (mode == 3) {
				recordKey(inputKeys);
				playEvents();
			}
			updateAll();
			// Stats stop once the race has ended.
			switch (state) {
				case -1:
				case 7:
				case 8:
				case 9:
					break;
				default:
					updateStats();
					break;
			}
			updateCamera();
			tickCount++;
		}
	}

	private static void applySteering(int obj) {
		// Controls a body's spin: kind 1 reads live keys, kind 4 the replayed keys, and kind 2 a
		// fixed rule. Each result is clamped between a floor and slot 14.
		int steer = objectData[obj + 5];
		int kind;
		switch (kind = objectData[obj + 16]) {
			case 1:
			case 4:
				int keyBits;
				// Holding bit 256 cuts spin by 4000, down to -1900; otherwise spin rises by
				// turnStep up to slot 14. Example: from 0 with turnStep 175 and slot 14 at 7000,
				// 40 ticks without the key reach the cap.
				if (((keyBits = kind == 1 ? inputKeys : eventValue) & 256) != 0) {
					steer -= 4000;
				} else {
					steer += turnStep;

				}
				if (steer < -1900) {
					steer = -1900;

				}
				if (steer > objectData[obj + 14]) {
					steer = objectData[obj + 14];
				}

				break;
			case 2:
				// While 1.25 times the height above ground is within the limit, spin is cut by
				// 6000 in two cases: the angle index is below margin - 128 with spin over 300, or
				// it lies above margin and at most margin + 64 with positive spin. Otherwise spin
				// rises by 150.
				int diff = ((objectData[obj + 1]) - heightFixed(objectData[obj + 0])) * 5 / 4;
				int angleIdx = objectData[obj + 4] >> 8 & 1023;
				int margin = 139;
				int limit;
				// Behind the camera centre: margin 139 and limit 76800. Within a view width ahead:
				// 75 and 102400. Further ahead: 39 and 76800.
				if (objectData[obj + 0] < cameraX) {
					limit = 76800;
				} else if (objectData[obj + 0] < cameraX + viewWidth) {
					limit = 102400;
					margin -= 64;
				} else {
					limit = 76800;
					margin -= 100;
				}
				if (diff <= limit) {
					int ref;
					if ((ref = angleIdx + 1024) <= 1024 + margin + 64) {
						if (ref < 1024 + margin - 128 && steer > 300) {
							steer -= 6000;
						} else {
							if ((ref >= 1024 + margin || steer >= 0) && ref > 1024 + margin && steer > 0) {
								steer -= 6000;
							} else {
								steer += 150;
							}
						}
					} else {
						steer += 150;
					}
				} else {
					steer += 150;
				}
				if (steer < -1200) {
					steer = -1200;
				}
				if (steer > objectData[obj + 14]) {
					steer = objectData[obj + 14];
				}
				break;
			default:
				break;
		}
		objectData[obj + 5] = steer;
	}

	private static void playEvents() {
		// At most one event takes effect per tick, once its tick is reached; this keeps pace
		// because recordKey stores at most one change per tick.
		if (eventTimes == null || eventIndex >= eventValues.length)
			return;
		eventTick++;
		if (eventTimes[eventIndex] <= eventTick) {
			eventValue = eventValues[eventIndex];
			eventIndex++;
		}
	}

	// stores a key state only when it changes
	private static void recordKey(int keys) {
		// Tick numbers start at 1, matching playEvents, which increments eventTick before
		// comparing. Once 1000 changes are stored, further changes are dropped.
		if (recordKeys == null || recordCount >= recordKeys.length)
			return;
		frameCounter++;
		// The frameCounter == 1 test also keeps the previous-entry lookup from reading index -1 on
		// the first tick.
		if (frameCounter == 1 || keys != recordKeys[recordCount - 1]) {
			recordKeys[recordCount] = keys;
			recordTicks[recordCount] = frameCounter;
			recordCount++;
		}
	}

	private static void initRecord() {
		recordKeys = new int[1000];
		recordTicks = new int[1000];
		recordCount = 0;
		frameCounter = 0;
	}

	private static void updateCamera() {
		// Aims below the player by 5/16 of its height above ground and closes a quarter of the gap
		// per call, holding still once the player's object is at rest (phase 6). The view height
		// eases the same way toward targetCameraStep, and the width follows the screen aspect.
		int off = objectOffsets[playerIndex];
		int px = objectData[off + 0];
		int py = (objectData[off + 1])
				- ((objectData[objectOffsets[playerIndex] + 1]) - heightFixed(objectData[objectOffsets[playerIndex] + 0]))
						* 5 / 4
						/ 4;
		if (objectData[off + 30] != 6) {
			cameraX += px - cameraX >> 2;
			cameraY += py - cameraY >> 2;
		}
		viewHeight += targetCameraStep - viewHeight >> 2;
		viewWidth = ((viewHeight >> 8) * GameScreen.getScreenWidth()) / GameScreen.getScreenHeight() << 8;
	}
}
