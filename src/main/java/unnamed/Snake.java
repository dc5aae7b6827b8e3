package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

/**
 * A snake in fixed point. headPosition packs x and y into one long through GameUtil.packPosition,
 * and heading indexes angleSteps.
 */
public final class Snake extends BoundedWalker {

	private static int rows = 2;
	private static int cols = 3;
	/**
	 * Shared by all snakes and filled only when player 0 is built. They are used only when
	 * playMode is 0.
	 */
	private static AnimatedSprite[][] cells = new AnimatedSprite[rows][cols];

	/**
	 * One direction vector per heading, packed like headPosition. Indices run 0..11 and
	 * nextHeading wraps them.
	 */
	public static final long[] angleSteps = { 1099511627776L, 953482739584L, 554050780963L, 4294967040L, -545460846813L,
			-944892805248L, -1099511627776L, -949187772288L, -549755813667L, 256L, 549755814109L, 949187772544L };

	public long headPosition;
	public long velocity;

	private long pendingMove;
	private long pendingDelta;
	private long extraDelta = 0L;
	private int growthTicks = 0;

	public int heading;
	public int targetHeading;
	public int length;

	public AnimatedSprite head;
	public int baseLength = 13;

	private int tickPhase;
	private boolean lengthening;
	private int autoTurnCounter = 0;
	public int moveCount;
	public int pauseCounter;
	public int lockCount;
	public int level;
	public int lives;
	public int bonus;
	public boolean slowed;
	public int tailX;
	public int tailY;

	private int phase;
	private int turnTimer = 0;
	private int ticks;
	private int lastTicks;
	private boolean turnLeftPending = false;
	private boolean turnRightPending = false;
	private boolean spawnPending;
	private boolean soundPlayed;
	private int blinkTimer = 6;

	public boolean musicOn;
	public boolean blink = false;
	public boolean invulnerable = false;
	public int invulnerableTicks = 0;

	public Snake(int playerIndex, int startSlot) {
		super(playerIndex, 1);

		heading = 3;
		targetHeading = 3;
		velocity = 0L;
		headPosition = 0L;
		pendingDelta = 0L;
		pendingMove = 0L;
		length = 0;
		lengthening = true;
		spawnPending = false;
		tickPhase = 0;
		level = 1;
		int spriteIndex;
		AnimatedSprite bodySprite = GameUtil.createSprite(spriteIndex = playerIndex - 0 + 0);
		head = GameUtil.createSprite(4);
		int inLevel = 0;
		int outLevel = 0;
		bodySprite.setSize(13, 13);
		attachSprite(bodySprite, 0);
		head.setSize(13, 13);
		int startX = GameUtil.pointPositions[startSlot][0] + 13;
		int startY = GameUtil.pointPositions[startSlot][1] + 13;
		setPosition(startX, startY);
		headPosition = GameUtil.makeLong(GameUtil.toFixed(startX), GameUtil.toFixed(startY));
		phase = 0;
		moveCount = 0;
		pauseCounter = 0;

		if (playerIndex == 0) {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					cells[i][j] = GameUtil.createSprite(5);
					cells[i][j].setFrameSequence(new int[] { 0, 0, 1, 1, 2, 2 });
					cells[i][j].visible = false;
				}
			}
		}
	}

	public final void turnLeft() {
		targetHeading = targetHeading == heading ? heading : targetHeading;
		// Turns apply only on ticks where tickPhase is 1. A second turn within two ticks of the
		// previous one sets a pending flag, and update turns that flag into the side effect.
		if (tickPhase == 1) {
			heading = nextHeading(heading, true);
			if (ticks - lastTicks <= 2) {
				turnRightPending = true;
				turnLeftPending = false;
			} else {
				turnRightPending = turnLeftPending = false;
			}
			lastTicks = ticks;
		}
	}

	public final void turnRight() {
		targetHeading = targetHeading == heading ? heading : targetHeading;
		if (tickPhase == 1) {
			heading = nextHeading(heading, false);
			if (ticks - lastTicks <= 2) {
				turnRightPending = false;
				turnLeftPending = true;
			} else {
				turnRightPending = turnLeftPending = false;
			}
			lastTicks = ticks;
		}
	}

	/**
	 * Zero unless the other head lies ahead with a projection of 1 to 20479 and within 102400 of
	 * the heading line. The offset is scaled by 102400/dot, so nearer targets weigh more. A head
	 * exactly on the line uses the negated heading so the result is not zero.
	 */
	public final long computeScore(Snake other) {
		long score = 0L;
		long relative;
		long sum;
		long diff;
		int dot;
		int dist;

		if ((dot = GameUtil.fixedDot(relative = GameUtil.fixedSubtract(other.headPosition, headPosition),
				angleSteps[heading])) > 0 && dot < 20480
				&& (dist = GameUtil.fixedNormSquared(diff = GameUtil.fixedSubtract(
						sum = GameUtil.fixedAdd(GameUtil.fixedScale(angleSteps[heading], dot), headPosition),
						other.headPosition))) < 102400) {
			int gain = GameUtil.fixedDiv(102400, dot);
			if (dist == 0) {
				diff = GameUtil.fixedNegate(angleSteps[heading]);
			}
			score = GameUtil.fixedScale(diff, gain);
		}
		return score;
	}

	public final void attack(Snake other) {
		long relative;
		int dist;

		// Does nothing while invulnerable, or when toInt of the distance is 0 or above 400.
		// Otherwise both snakes are pushed apart and each gets a drift scaled by the other's
		// length.
		if (!invulnerable && GameUtil.fromFixed(dist = GameUtil.fixedNormSquared(relative = GameUtil.fixedSubtract(headPosition, other.headPosition))) <= 400
				&& GameUtil.fromFixed(dist) != 0) {
			long gain = computeGain(relative, dist, 10, 10);
			addDelta(gain);
			other.addDelta(GameUtil.fixedNegate(gain));
			long otherRel;
			long impulse = GameUtil.makeLong(
					GameUtil.fixedDiv(
							GameUtil.highInt(otherRel = GameUtil.fixedSubtract(other.headPosition, headPosition)), 5120),
					GameUtil.fixedDiv(GameUtil.lowInt(otherRel), 5120));
			other.extraDelta = GameUtil.fixedScale(GameUtil.vectorTimesInt(impulse, length), 64);
			// The drift is added in the next 4 updates, counted down in update.
			other.growthTicks = 4;
			extraDelta = GameUtil.fixedScale(GameUtil.vectorTimesInt(GameUtil.fixedNegate(impulse), other.length), 64);
			growthTicks = 4;
		}
	}

	public final void applyForce(long force) {
		long delta;
		int dist = GameUtil.fixedNormSquared(delta = GameUtil.fixedSubtract(GameUtil.fixedAdd(headPosition, velocity), force));
		long gain;
		// On contact the push is scaled by 256 and all speed is lost. The next lengthening step is
		// skipped.
		if ((gain = computeGain(delta, dist, 10, 6)) != 0L) {
			addDelta(GameUtil.fixedScale(gain, 256));
			length = 0;
			lengthening = false;
		}
	}

	/**
	 * Returns 0 beyond the combined radius r. Otherwise fromPos is scaled by (r - sqrt(distSq)) /
	 * r: a full push at distance 0 and none at r, e.g. half at r/2.
	 */
	public static final long computeGain(long fromPos, int distSq, int radiusA, int radiusB) {
		if (distSq > GameUtil.toFixed((radiusA + radiusB) * (radiusA + radiusB))) {
			return 0L;
		}
		int lenOf = GameUtil.fixedSqrt(distSq);
		int e;
		long result;
		return result = GameUtil.fixedScale(fromPos, GameUtil.fixedDiv(
				(e = GameUtil.toFixed(radiusA + radiusB)) - lenOf, e));
	}

	public final void resetTurnCounter() {
		// Starts a forced spin whose length is drawn from 12..24 ticks (12 headings).
		autoTurnCounter = GameUtil.randomInRange(angleSteps.length, 2 * angleSteps.length);
	}

	/**
	 * Projects the planned motion onto the straight, left and right headings. It keeps course when
	 * straight is at least as good as both, and otherwise turns toward the larger one. A tie is
	 * random: 0 keeps course, 1 turns right, 2 turns left. It slows first when the chosen
	 * projection is below the current length.
	 */
	public final void chooseTurn() {
		long projected = GameUtil.fixedAdd(velocity, pendingMove);
		int straight = GameUtil.fromFixed(GameUtil.fixedDot(projected, angleSteps[targetHeading]));
		int left = GameUtil.fromFixed(GameUtil.fixedDot(projected, angleSteps[nextHeading(targetHeading, true)]));
		int right = GameUtil.fromFixed(GameUtil.fixedDot(projected, angleSteps[nextHeading(targetHeading, false)]));

		if (straight >= left && straight >= right) {
			return;
		}

		if (left > right) {
			if (left < length) {
				slowDown();
			}
			turnLeft();
			return;
		}

		if (left < right) {
			if (right < length) {
				slowDown();
			}
			turnRight();
			return;
		}

		int choice;
		switch (choice = GameUtil.randomInRange(0, 2)) {
		case 1:
			if (right < length) {
				slowDown();
			}
			turnRight();
			return;
		case 2:
			if (left < length) {
				slowDown();
			}
			turnLeft();
			break;
		}
	}

	public final long getVelocity() {
		// Returns a position, not a velocity: the head advanced along the heading scaled by 96.
		return GameUtil.fixedAdd(GameUtil.vectorTimesInt(angleSteps[heading], 96), headPosition);
	}

	public final long getDirectionVector() {
		return angleSteps[heading];
	}

	public final void addVelocity(long velocity) {
		pendingMove = GameUtil.fixedAdd(pendingMove, velocity);
	}

	/**
	 * 11 wraps to 0 when clockwise is true, and 0 wraps to 11 otherwise. The parameter shadows the
	 * field, which stays unchanged.
	 */
	public final int nextHeading(int heading, boolean clockwise) {
		if (clockwise) {
			if (heading >= 11) {
				heading = 0;
			} else {
				heading++;
			}
		} else {
			if (heading <= 0) {
				heading = 11;
			} else {
				heading--;
			}
		}
		return heading;
	}

	private void addDelta(long delta) {
		pendingDelta = GameUtil.fixedAdd(pendingDelta, delta);
	}

	public final void slowDown() {
		lengthening = false;
		if (length > 0) {
			length--;
		}
	}

	public final void incrementLock() {
		lockCount++;
	}

	public final void decrementLock() {
		lockCount--;
	}

	public final void drawSnake(Graphics g) {
		int frameX = 0;
		// Maps each of the 12 headings to a frame and anchor. Headings 7 to 9 keep anchor 0.
		int frameY = heading;

		switch (heading) {
		case 0:
			frameY = 0;
			frameX = 6;
			break;
		case 1:
			frameY = 2;
			frameX = 3;
			break;
		case 2:
			frameY = 1;
			frameX = 3;
			break;
		case 3:
			frameY = 0;
			frameX = 3;
			break;
		case 4:
			frameY = 1;
			frameX = 1;
			break;
		case 5:
			frameY = 2;
			frameX = 1;
			break;
		case 6:
			frameY = 0;
			frameX = 5;
			break;
		case 7:
			frameY = 2;
			break;
		case 8:
			frameY = 1;
			break;
		case 9:
			frameY = 0;
			break;
		case 10:
			frameY = 1;
			frameX = 2;
			break;
		case 11:
			frameY = 2;
			frameX = 2;
		}

		if (playMode == 0) {
			for (int j = 0; j < cols; j++) {
				for (int i = 0; i < rows; i++) {
					cells[i][j].paint(g);
					// Effects advance only when tickPhase is 0 and switch off on their last frame.
					if (cells[i][j].visible && tickPhase == 0) {
						cells[i][j].nextFrame();
					}
					if (cells[i][j].frame >= cells[i][j].getFrameCount() - 1) {
						cells[i][j].visible = false;
					}
				}
			}
		}

		sprite.setFrame(frameY);
		head.setFrame(frameY);
		sprite.setAnchor(frameX);
		head.setAnchor(frameX);

		// While invulnerable, blink toggles each tick, so the snake is drawn every other tick. The
		// head overlay repeats faster at higher length: length 13 resets to 0 and shows every 2nd
		// draw, while length 3 resets to 5 and shows every 7th.
		if (!blink) {
			sprite.paint(g);
			if (length > 0) {
				if (blinkTimer < 0) {
					head.setPosition(posX, posY);
					head.paint(g);
					blinkTimer = (14 - length) / 2;
					return;
				}
				blinkTimer--;
			}
		}
	}

	public final void die() {
		phase = 1;
	}

	public final void update(int keys) {
		ticks++;
		invulnerableTicks++;
		// Invulnerability ends 20 updates after makeInvulnerable.
		invulnerable = invulnerableTicks < 20 ? invulnerable : false;
		if (invulnerable) {
			blink = !blink;
		}

		switch (phase) {
		case 0:
			if (playMode == 0) {
				// Left wins when both turn keys are held. Slowing can combine with either turn.
				if ((keys & 524292) != 0) {
					turnLeft();
				} else if ((keys & 2097184) != 0) {
					turnRight();
				}
				if ((keys & 8388672) != 0) {
					slowDown();
				}
			} else {
				chooseTurn();
			}

			tickPhase = tickPhase >= 1 ? 0 : tickPhase + 1;

			// Speed (length) grows by one per tick up to baseLength, and a tick that slowed skips
			// growth once. With baseLength 3, an excess drops by 4 per tick but never below 3.
			if (lengthening) {
				if (length < baseLength) {
					length++;
				} else if (length > baseLength && baseLength == 3) {
					length -= 4;
					if (length < 3) {
						length = 3;
					}
				}
			} else {
				lengthening = true;
			}
			break;
		case 1:
			// While dying, speed drops by one every third tick until it reaches 0.
			turnTimer = turnTimer == 2 ? 0 : turnTimer + 1;
			if (turnTimer == 2 && length > 0) {
				length--;
			}
		}

		// length acts as speed: velocity is the target heading vector times length.
		velocity = GameUtil.makeLong(
				GameUtil.highInt(angleSteps[targetHeading]) * length,
				GameUtil.lowInt(angleSteps[targetHeading]) * length);

		// Forced spin, skipped in playMode 1. When speed reaches 0 the counter goes to -1, ending
		// the spin early.
		if (playMode != 1 && autoTurnCounter > 0) {
			heading = nextHeading(heading, false);
			slowDown();
			if (length == 0) {
				autoTurnCounter = 0;
			}
			autoTurnCounter--;

			if (playMode == 0 && musicOn && !soundPlayed) {
				MIDletController.getMusicPlayer().play(2);
				soundPlayed = true;
			}
		} else if (heading != targetHeading) {
			// A quick double turn marks a spawn. While speed is above 11, the snake keeps slowing
			// and targetHeading lags behind heading.
			if (turnLeftPending || turnRightPending) {
				turnLeftPending = turnRightPending = false;
				spawnPending = true;
			}
			if (spawnPending) {
				if (playMode == 0) {
					for (int j = 0; j < cols; j++) {
						if (!cells[0][j].visible && !cells[1][j].visible && tickPhase == 0) {
							// The opposite heading is heading + 6 wrapped at 12, e.g. 9 gives 3.
							int backDir = (heading + 6) % 12;
							long rotated;
							long scaled;
							long negated = GameUtil.fixedNegate(
									scaled = GameUtil.vectorTimesInt(rotated = GameUtil.fixedRotate90(angleSteps[backDir]), 10));
							cells[0][j].setPosition(posX + GameUtil.fromFixed(GameUtil.highInt(scaled)),
									posY + GameUtil.fromFixed(GameUtil.lowInt(scaled)));
							cells[0][j].visible = true;
							cells[0][j].setFrame(0);
							cells[1][j].setPosition(posX + GameUtil.fromFixed(GameUtil.highInt(negated)),
									posY + GameUtil.fromFixed(GameUtil.lowInt(negated)));
							cells[1][j].visible = true;
							cells[1][j].setFrame(0);

							if (musicOn && !soundPlayed) {
								MIDletController.getMusicPlayer().play(2);
								soundPlayed = true;
							}
							// At most one free column is used per spawn.
							break;
						}
					}
				}

				if (length > 11) {
					slowDown();
				} else {
					targetHeading = heading;
					spawnPending = false;
				}
			} else {
				targetHeading = heading;
				if (playMode == 0 && soundPlayed) {
					soundPlayed = false;
				}
			}
		}

		// Order per tick: collision push, then velocity, then any drift from attack.
		headPosition = GameUtil.fixedAdd(headPosition, pendingDelta);
		headPosition = GameUtil.fixedAdd(headPosition, velocity);

		if (growthTicks > 0) {
			headPosition = GameUtil.fixedAdd(headPosition, extraDelta);
			growthTicks--;
		}

		int headX = GameUtil.fromFixed(GameUtil.highInt(headPosition));
		int headY = GameUtil.fromFixed(GameUtil.lowInt(headPosition));

		// Keeps the head 13 inside the 0..1008 range on each axis. An axis that leaves the range
		// steps back twice its velocity.
		int outLevel = headX - 13 < 0 || headX + 13 > 1008 ? 1 : 0;
		int outLevelY = headY - 13 < 0 || headY + 13 > 1008 ? 1 : 0;

		if (outLevel != 0) {
			headX -= GameUtil.fromFixed(GameUtil.highInt(velocity)) * 2;
		}
		if (outLevelY != 0) {
			headY -= GameUtil.fromFixed(GameUtil.lowInt(velocity)) * 2;
		}

		setPosition(headX, headY);

		if (outLevel != 0 || outLevelY != 0) {
			// Resynchronises the fixed-point position with the pixel position after stepping back,
			// so the two do not drift apart.
			headPosition = GameUtil.makeLong(GameUtil.toFixed(posX), GameUtil.toFixed(posY));
		}

		// The accumulators hold only one tick's pushes and addVelocity input.
		pendingMove = pendingDelta = 0L;
	}

	public final void makeInvulnerable() {
		invulnerable = true;
		invulnerableTicks = 0;
	}

	public final boolean isDead() {
		if (phase == 1) {
			return true;
		}
		return false;
	}
}
