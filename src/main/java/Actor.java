import javax.microedition.lcdui.Graphics;

/**
 * The level's actors. An actor bound to a sprite record (spawnId >= 0) reads and writes that
 * record in GameScreen.spriteData: big-endian shorts at byte 0 type, 2 flags, 4 x px, 6 y px,
 * 8 animation, 10..17 rect (left, top, right, bottom) and 18.. params. Positions are 8.8 world
 * coordinates of the actor's feet; bounds is its box in world px and moves with it. Flags: 2
 * never spawns again, 4 always live, 8 drawn, 0x10 a used checkpoint. Per type,
 * GameScreen.typeInts[type] holds speeds in 8.8 and GameScreen.typeShorts[type] animation ids.
 */
public final class Actor {
	
	static final int PLAYER = 0, ENEMY = 1, CHECKPOINT = 2, TRIGGER = 3, EXIT = 4;
	
	static Actor player;
	/**
	 * Score stays in 0..99, which the HUD draws as two digits.
	 */
	static int score, lives, itemsCollected, enemiesDefeated;
	static int checkpointX, checkpointY;
	/**
	 * Where the camera looks, in px from the player.
	 */
	static int focusOffsetX, focusOffsetY;
	static short[] tempRect = new short[4];
	static byte[] sharedBuffer;
	/**
	 * The markers row of the script blocks: -1 failed, 0 open, 1 done.
	 */
	static boolean showMarkers;
	static int[] markers = new int[3];
	static Actor pauseHandler;
	/**
	 * The type an unbound actor made by create takes in spawn.
	 */
	private static int createType;
	
	int listIndex;
	int spawnId;
	int type;
	int posX, posY;
	int flags;
	int drawLayer;
	short[] bounds = new short[4];
	int state, health;
	int animSlot;
	Animation animation;
	int animId;
	boolean animFinished;
	int animFrame, animTime;
	/**
	 * Index of this actor in the running script block, or -1; scriptTime is its next command.
	 */
	int scriptIndex, scriptTime;
	
	/**
	 * bounds relative to the position in px.
	 */
	private short[] box = new short[4];
	private int velX, velY, timer;
	private boolean onGround, facingLeft;
	private boolean moving, fading;
	private int moveX, moveY, moveSpeed, fadeLo, fadeHi;
	
	final void reset() {
		type = 0;
		spawnId = -1;
		posX = posY = 0;
		flags = 0;
		drawLayer = -1;
		state = health = 0;
		animation = null;
		animId = animFrame = animTime = 0;
		animFinished = false;
		scriptIndex = -1;
		scriptTime = 0;
		velX = velY = timer = 0;
		onGround = facingLeft = moving = fading = false;
		for (int i = 0; i < 4; i++) {
			bounds[i] = box[i] = 0;
		}
	}
	
	/**
	 * Takes the pool index and, for a record, its type. Declines when the type's constants are
	 * not loaded for this level.
	 */
	final boolean spawn(int index, int slot) {
		listIndex = index;
		spawnId = slot;
		type = slot >= 0 ? readValue(0) : createType;
		return GameScreen.typeInts[type] != null;
	}
	
	/**
	 * Reads position, flags, animation and bounds from the record, and the type's animation
	 * slot, draw layer and health.
	 */
	final void loadParams() {
		posX = readValue(4) << 8;
		posY = readValue(6) << 8;
		flags = readValue(2);
		GameScreen.readActorRect(spawnId, bounds);
		for (int i = 0; i < 4; i++) {
			box[i] = (short) (bounds[i] - (((i & 1) == 0 ? posX : posY) >> 8));
		}
		initType();
		setAnimation(readValue(8));
		if (type == PLAYER) {
			player = this;
		}
	}
	
	private void initType() {
		animSlot = GameScreen.lookupData(type, 2);
		animation = GameScreen.animations[animSlot];
		drawLayer = GameScreen.lookupData(type, 3);
		health = GameScreen.lookupData(type, 4);
	}
	
	/**
	 * Writes the actor back into its record from byte from on: flags, position, animation and
	 * bounds as rect.
	 */
	final void commit(int from) {
		int[] values = {flags, posX >> 8, posY >> 8, animId, bounds[0], bounds[1], bounds[2], bounds[3]};
		for (int k = from; k < 18; k += 2) {
			writeValue(k, values[k / 2 - 1]);
		}
	}
	
	/**
	 * The short at byte k of the actor's own record; unbound actors have none.
	 */
	final int readValue(int k) {
		if (spawnId < 0) {
			return 0;
		}
		int base = GameScreen.spriteOffsets[spawnId] + k;
		return GameScreen.makeShort(GameScreen.spriteData[base], GameScreen.spriteData[base + 1]);
	}
	
	final void writeValue(int k, int value) {
		if (spawnId < 0) {
			return;
		}
		int base = GameScreen.spriteOffsets[spawnId] + k;
		GameScreen.spriteData[base] = (byte) (value >> 8);
		GameScreen.spriteData[base + 1] = (byte) value;
	}
	
	/**
	 * Agrees to be freed, committing first, unless it acts in the running script block.
	 */
	final boolean despawn() {
		if (GameScreen.currentBlock >= 0 && scriptIndex >= 0) {
			return false;
		}
		commit(2);
		return true;
	}
	
	/**
	 * Unless keep, the record never spawns again.
	 */
	final void destroy(boolean keep) {
		if (!keep) {
			flags |= 2;
		}
		if (GameScreen.freeActor(listIndex) != null) {
			reset();
		}
	}
	
	/**
	 * A made actor without a record, at x, y px.
	 */
	static Actor create(int type, int anim, int x, int y, boolean visible) {
		createType = type;
		Actor actor = GameScreen.spawnActor(-1, false);
		if (actor != null) {
			actor.posX = x << 8;
			actor.posY = y << 8;
			actor.initType();
			actor.setAnimation(anim);
			if (visible) {
				actor.flags |= 8;
			}
		}
		return actor;
	}
	
	final void setAnimation(int id) {
		animId = id;
		animFrame = animTime = 0;
		animFinished = false;
	}
	
	/**
	 * Advances the frame by its duration; at the end of the sequence sets animFinished and starts
	 * over.
	 */
	final void animate() {
		if (animation == null) {
			return;
		}
		int[] sequence = animation.frameData[animId];
		if (++animTime >= (sequence[animFrame] & 0x3f)) {
			animTime = 0;
			if (++animFrame >= sequence.length) {
				animFrame = 0;
				animFinished = true;
			}
		}
	}
	
	/**
	 * Draws the current frame at the position less the camera; a hurt actor blinks.
	 */
	final void draw(Graphics g) {
		if (animation == null || state == 1 && (GameScreen.frameTick & 2) != 0) {
			return;
		}
		animation.draw(0, animation.frameData[animId][animFrame] >> 6, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, facingLeft);
	}
	
	private void placeBounds() {
		for (int i = 0; i < 4; i++) {
			bounds[i] = (short) (box[i] + (((i & 1) == 0 ? posX : posY) >> 8));
		}
	}
	
	/**
	 * The first layer-2 cell under rect that holds value, as row * width + col, or -1.
	 */
	private static int findCell(short[] rect, int value) {
		int width = GameScreen.layerWidths[2];
		for (int row = rect[1] / 24; row <= (rect[3] - 1) / 24; row++) {
			for (int col = rect[0] / 24; col <= (rect[2] - 1) / 24; col++) {
				if (col >= 0 && row >= 0 && col < width && row < GameScreen.layerHeights[2] && GameScreen.layerTiles[2][row * width + col] == value) {
					return row * width + col;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Moves by dx, dy in 8.8 a pixel at a time; a solid cell (1) of layer 2 stops it there.
	 * Returns false when stopped.
	 */
	private boolean move(int dx, int dy) {
		int targetX = posX + dx;
		int targetY = posY + dy;
		while (posX >> 8 != targetX >> 8 || posY >> 8 != targetY >> 8) {
			int oldX = posX;
			int oldY = posY;
			if (posX >> 8 != targetX >> 8) {
				posX += dx < 0 ? -256 : 256;
			}
			if (posY >> 8 != targetY >> 8) {
				posY += dy < 0 ? -256 : 256;
			}
			placeBounds();
			if (findCell(bounds, 1) >= 0) {
				posX = oldX;
				posY = oldY;
				placeBounds();
				return false;
			}
		}
		posX = targetX;
		posY = targetY;
		placeBounds();
		return true;
	}
	
	private boolean touchesPlayer() {
		return player != null && GameScreen.rectsOverlap(bounds, player.bounds);
	}
	
	final void update() {
		switch (type) {
		case PLAYER:
			updatePlayer();
			break;
		case ENEMY:
			updateEnemy();
			break;
		case CHECKPOINT:
			if ((flags & 0x10) == 0 && touchesPlayer()) {
				flags |= 0x10;
				checkpointX = posX;
				checkpointY = posY;
				setAnimation(GameScreen.typeShorts[type][1]);
				GameScreen.saveState();
				GameScreen.flashTimer = 1;
			}
			break;
		case TRIGGER:
			if (GameScreen.currentBlock < 0 && touchesPlayer()) {
				GameScreen.currentBlock = GameScreen.findBlockOf(spawnId);
				GameScreen.selectedActor = spawnId;
				GameScreen.playerActor = this;
			}
			break;
		case EXIT:
			if (!GameScreen.paused && touchesPlayer()) {
				GameScreen.elapsedMs = System.currentTimeMillis() - GameScreen.playTimeMs;
				GameScreen.paused = true;
			}
			break;
		}
	}
	
	/**
	 * typeInts[0]: walk speed, jump speed, gravity, fastest fall. typeShorts[0]: animations for
	 * standing, walking, jumping and hurt.
	 */
	private void updatePlayer() {
		int[] speeds = GameScreen.typeInts[PLAYER];
		velX = 0;
		if (!GameScreen.paused) {
			if (GameScreen.alternateMode && GameScreen.isPressed(256)) {
				GameScreen.changeScreen(-1);
			}
			if (GameScreen.isHeld(4)) {
				velX = -speeds[0];
				facingLeft = true;
			} else if (GameScreen.isHeld(8)) {
				velX = speeds[0];
				facingLeft = false;
			}
			if (onGround && GameScreen.isPressed(1)) {
				velY = -speeds[1];
			}
		}
		if ((velY += speeds[2]) > speeds[3]) {
			velY = speeds[3];
		}
		move(velX, 0);
		onGround = false;
		if (!move(0, velY)) {
			onGround = velY > 0;
			velY = 0;
		}
		focusOffsetX = facingLeft ? -40 : 40;
		if (state == 1 && --timer <= 0) {
			state = 0;
		}
		int anim = GameScreen.typeShorts[PLAYER][state == 1 ? 3 : !onGround ? 2 : velX != 0 ? 1 : 0];
		if (anim != animId) {
			setAnimation(anim);
		}
		int cell;
		while ((cell = findCell(bounds, 2)) >= 0) {
			int width = GameScreen.layerWidths[2];
			GameScreen.setTile(2, cell % width, cell / width, 0);
			GameScreen.setTile(1, cell % width, cell / width, 127);
			if (score < 99) {
				++score;
			}
			++itemsCollected;
			GameScreen.addHudFlag(0x1000);
			GameScreen.playMusic(6);
		}
		if (findCell(bounds, 3) >= 0 || bounds[1] >= GameScreen.mapPixelH[2]) {
			--lives;
			GameScreen.addHudFlag(0x10);
			GameScreen.changeScreen(29);
		}
	}
	
	/**
	 * Walks between param 0 and param 1 (x px) at typeInts[1][0]. The player landing on it
	 * defeats it; touching it from the side hurts the player.
	 */
	private void updateEnemy() {
		if (posX >> 8 >= readValue(20)) {
			facingLeft = true;
		} else if (posX >> 8 <= readValue(18)) {
			facingLeft = false;
		}
		posX += facingLeft ? -GameScreen.typeInts[ENEMY][0] : GameScreen.typeInts[ENEMY][0];
		placeBounds();
		if (!touchesPlayer()) {
			return;
		}
		if (player.velY > 0 && player.bounds[3] <= bounds[1] + 8) {
			++enemiesDefeated;
			player.velY = -GameScreen.typeInts[PLAYER][1] / 2;
			destroy(false);
		} else if (player.state == 0) {
			player.state = 1;
			player.timer = 20;
			--player.health;
			GameScreen.addHudFlag(0x100);
			GameScreen.startShake();
			if (player.health <= 0) {
				--lives;
				GameScreen.changeScreen(24);
			}
		}
	}
	
	/**
	 * Runs the commands of GameScreen.blockData[currentBlock][scriptIndex] whose frame blockStep
	 * has reached. A command is short frame, byte op, byte arg, short a, short b.
	 */
	final void runScript() {
		if (fading && GameScreen.fadeActor != null) {
			GameScreen.animateFade(posX, posY, true, fadeLo, fadeHi);
		}
		byte[] data = GameScreen.blockData[GameScreen.currentBlock][scriptIndex];
		int k;
		while ((k = scriptTime * 8) < data.length && GameScreen.makeShort(data[k], data[k + 1]) <= GameScreen.blockStep) {
			++scriptTime;
			int arg = data[k + 3];
			int a = GameScreen.makeShort(data[k + 4], data[k + 5]);
			int b = GameScreen.makeShort(data[k + 6], data[k + 7]);
			switch (data[k + 2]) {
			case 0:
				moveX = a;
				moveY = b;
				moveSpeed = arg;
				moving = true;
				break;
			case 1:
				setAnimation(arg);
				facingLeft = a != 0;
				break;
			case 2:
				GameScreen.messageText = arg < 0 ? null : GameScreen.titleLines[arg];
				GameScreen.confirmPending = true;
				break;
			case 3:
				if (arg < 0) {
					GameScreen.clearHighlight();
				} else {
					GameScreen.setHighlight(arg);
				}
				break;
			case 4:
				if (arg == 1) {
					GameScreen.toggleFadeBox(true, false, a);
					fadeLo = a;
					fadeHi = b;
					fading = true;
				} else {
					GameScreen.toggleFadeBox(false, false, 0);
				}
				break;
			case 5:
				GameScreen.slideDirection = arg;
				GameScreen.slideDone = a != 0;
				break;
			case 6:
				if (arg < 0) {
					showMarkers = false;
				} else {
					markers[arg] = a;
					showMarkers = true;
				}
				break;
			}
		}
		if (moving) {
			int dx = clamp(moveX - (posX >> 8), moveSpeed);
			int dy = clamp(moveY - (posY >> 8), moveSpeed);
			posX += dx << 8;
			posY += dy << 8;
			placeBounds();
			moving = dx != 0 || dy != 0;
		}
	}
	
	private static int clamp(int value, int limit) {
		return value > limit ? limit : value < -limit ? -limit : value;
	}
	
	final void stop() {
		velX = velY = 0;
		moving = false;
	}
	
	final void resetPose() {
		state = 0;
		setAnimation(GameScreen.typeShorts[type][0]);
	}
	
	final void endScript() {
		scriptIndex = -1;
		moving = false;
	}
	
	/**
	 * Clears the per-level statics.
	 */
	static void resetGlobals() {
		focusOffsetX = focusOffsetY = 0;
		showMarkers = false;
		markers = new int[3];
		pauseHandler = null;
	}
	
	/**
	 * Spawns the player from its record (type 0) and starts the checkpoint at its position.
	 */
	static void initLevel() {
		for (int i = 0; i < GameScreen.spriteCount; i++) {
			int base = GameScreen.spriteOffsets[i];
			if (GameScreen.makeShort(GameScreen.spriteData[base], GameScreen.spriteData[base + 1]) == PLAYER) {
				GameScreen.getOrSpawnActor(i);
			}
		}
		checkpointX = player.posX;
		checkpointY = player.posY;
		pauseHandler = player;
	}
}
