package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

/**
 * A kart in fixed point. headPosition packs x and y into one long through GameUtil.makeLong,
 * and heading indexes angleSteps.
 */
public final class Snake extends BoundedWalker {

	private static int rows = 2;
	private static int cols = 3;
	/**
	 * Shared by all karts and filled only when player 0 is built. They are used only when
	 * playMode is 0.
	 */
	private static AnimatedSprite[][] skidEffects = new AnimatedSprite[rows][cols];

	/**
	 * One direction vector per heading, packed like headPosition. Indices run 0..11 and
	 * nextHeading wraps them.
	 */
	public static final long[] angleSteps = { 1099511627776L, 953482739584L, 554050780963L, 4294967040L, -545460846813L,
			-944892805248L, -1099511627776L, -949187772288L, -549755813667L, 256L, 549755814109L, 949187772544L };

	public long headPosition;
	public long velocity;

	private long pendingSteering;
	private long pendingPush;
	private long drift = 0L;
	private int driftTicks = 0;

	public int heading;
	public int targetHeading;
	public int speed;

	public AnimatedSprite head;
	public int topSpeed = 13;

	private int tickPhase;
	private boolean accelerating;
	private int spinTicks = 0;
	public int segment;
	public int aimSegment;
	public int pointsPassed;
	public int lap;
	public int segmentProgress;
	public int lostProgress;
	public boolean reversing;
	public int savedPointsPassed;
	public int savedSegmentProgress;

	private int phase;
	private int slowTimer = 0;
	private int ticks;
	private int lastTicks;
	private boolean turnLeftPending = false;
	private boolean turnRightPending = false;
	private boolean skidding;
	private boolean soundPlayed;
	private int blinkTimer = 6;

	public boolean playsSounds;
	public boolean blink = false;
	public boolean invulnerable = false;
	public int invulnerableTicks = 0;

	public Snake(int playerIndex, int startSlot) {
		super(playerIndex, 1);

		heading = 3;
		targetHeading = 3;
		velocity = 0L;
		headPosition = 0L;
		pendingPush = 0L;
		pendingSteering = 0L;
		speed = 0;
		accelerating = true;
		skidding = false;
		tickPhase = 0;
		lap = 1;
		AnimatedSprite bodySprite = GameUtil.createSprite(playerIndex);
		head = GameUtil.createSprite(4);
		bodySprite.setRefPixel(13, 13);
		attachSprite(bodySprite, 0);
		head.setRefPixel(13, 13);
		int startX = GameUtil.startPositions[startSlot][0] + 13;
		int startY = GameUtil.startPositions[startSlot][1] + 13;
		setPosition(startX, startY);
		headPosition = GameUtil.makeLong(GameUtil.toFixed(startX), GameUtil.toFixed(startY));
		phase = 0;
		segment = 0;
		aimSegment = 0;

		if (playerIndex == 0) {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					skidEffects[i][j] = GameUtil.createSprite(5);
					skidEffects[i][j].setFrameSequence(new int[] { 0, 0, 1, 1, 2, 2 });
					skidEffects[i][j].visible = false;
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
	public final long avoidance(Snake other) {
		long score = 0L;
		long diff;
		int dot;
		int dist;

		if ((dot = GameUtil.fixedDot(GameUtil.fixedSubtract(other.headPosition, headPosition),
				angleSteps[heading])) > 0 && dot < 20480
				&& (dist = GameUtil.fixedNormSquared(diff = GameUtil.fixedSubtract(
						GameUtil.fixedAdd(GameUtil.fixedScale(angleSteps[heading], dot), headPosition),
						other.headPosition))) < 102400) {
			int gain = GameUtil.fixedDiv(102400, dot);
			if (dist == 0) {
				diff = GameUtil.fixedNegate(angleSteps[heading]);
			}
			score = GameUtil.fixedScale(diff, gain);
		}
		return score;
	}

	public final void bump(Snake other) {
		long relative;
		int dist;

		// Does nothing while invulnerable, or when toInt of the distance is 0 or above 400.
		// Otherwise both karts are pushed apart and each gets a drift scaled by the other's
		// speed.
		if (!invulnerable && GameUtil.fromFixed(dist = GameUtil.fixedNormSquared(relative = GameUtil.fixedSubtract(headPosition, other.headPosition))) <= 400
				&& GameUtil.fromFixed(dist) != 0) {
			long gain = computeGain(relative, dist, 10, 10);
			addPush(gain);
			other.addPush(GameUtil.fixedNegate(gain));
			long otherRel;
			long impulse = GameUtil.makeLong(
					GameUtil.fixedDiv(
							GameUtil.highInt(otherRel = GameUtil.fixedSubtract(other.headPosition, headPosition)), 5120),
					GameUtil.fixedDiv(GameUtil.lowInt(otherRel), 5120));
			other.drift = GameUtil.fixedScale(GameUtil.vectorTimesInt(impulse, speed), 64);
			// The drift is added in the next 4 updates, counted down in update.
			other.driftTicks = 4;
			drift = GameUtil.fixedScale(GameUtil.vectorTimesInt(GameUtil.fixedNegate(impulse), other.speed), 64);
			driftTicks = 4;
		}
	}

	public final void hitBumper(long force) {
		long delta;
		int dist = GameUtil.fixedNormSquared(delta = GameUtil.fixedSubtract(GameUtil.fixedAdd(headPosition, velocity), force));
		long gain;
		// On contact the push is scaled by 256 and all speed is lost. The next speed-up step is
		// skipped.
		if ((gain = computeGain(delta, dist, 10, 6)) != 0L) {
			addPush(GameUtil.fixedScale(gain, 256));
			speed = 0;
			accelerating = false;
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
		int distance = GameUtil.fixedSqrt(distSq);
		int reach = GameUtil.toFixed(radiusA + radiusB);
		return GameUtil.fixedScale(fromPos, GameUtil.fixedDiv(reach - distance, reach));
	}

	public final void startSpin() {
		// Starts a forced spin whose length is drawn from 12..24 ticks (12 headings).
		spinTicks = GameUtil.randomInRange(angleSteps.length, 2 * angleSteps.length);
	}

	/**
	 * Projects the planned motion onto the straight, left and right headings. It keeps course when
	 * straight is at least as good as both, and otherwise turns toward the larger one. A tie is
	 * random: 0 keeps course, 1 turns right, 2 turns left. It slows first when the chosen
	 * projection is below the current speed.
	 */
	public final void chooseTurn() {
		long projected = GameUtil.fixedAdd(velocity, pendingSteering);
		int straight = GameUtil.fromFixed(GameUtil.fixedDot(projected, angleSteps[targetHeading]));
		int left = GameUtil.fromFixed(GameUtil.fixedDot(projected, angleSteps[nextHeading(targetHeading, true)]));
		int right = GameUtil.fromFixed(GameUtil.fixedDot(projected, angleSteps[nextHeading(targetHeading, false)]));

		if (straight >= left && straight >= right) {
			return;
		}

		if (left > right) {
			if (left < speed) {
				slowDown();
			}
			turnLeft();
			return;
		}

		if (left < right) {
			if (right < speed) {
				slowDown();
			}
			turnRight();
			return;
		}

		switch (GameUtil.randomInRange(0, 2)) {
		case 1:
			if (right < speed) {
				slowDown();
			}
			turnRight();
			return;
		case 2:
			if (left < speed) {
				slowDown();
			}
			turnLeft();
			break;
		}
	}

	public final long lookAhead() {
		// The head advanced along the heading scaled by 96.
		return GameUtil.fixedAdd(GameUtil.vectorTimesInt(angleSteps[heading], 96), headPosition);
	}

	public final long getDirectionVector() {
		return angleSteps[heading];
	}

	public final void addSteering(long velocity) {
		pendingSteering = GameUtil.fixedAdd(pendingSteering, velocity);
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

	private void addPush(long delta) {
		pendingPush = GameUtil.fixedAdd(pendingPush, delta);
	}

	public final void slowDown() {
		accelerating = false;
		if (speed > 0) {
			speed--;
		}
	}

	public final void advancePoint() {
		pointsPassed++;
	}

	public final void retreatPoint() {
		pointsPassed--;
	}

	public final void drawKart(Graphics g) {
		int transform = 0;
		// Maps each of the 12 headings to a frame and transform. Headings 7 to 9 keep transform 0.
		int frame = heading;

		switch (heading) {
		case 0:
			frame = 0;
			transform = 6;
			break;
		case 1:
			frame = 2;
			transform = 3;
			break;
		case 2:
			frame = 1;
			transform = 3;
			break;
		case 3:
			frame = 0;
			transform = 3;
			break;
		case 4:
			frame = 1;
			transform = 1;
			break;
		case 5:
			frame = 2;
			transform = 1;
			break;
		case 6:
			frame = 0;
			transform = 5;
			break;
		case 7:
			frame = 2;
			break;
		case 8:
			frame = 1;
			break;
		case 9:
			frame = 0;
			break;
		case 10:
			frame = 1;
			transform = 2;
			break;
		case 11:
			frame = 2;
			transform = 2;
		}

		if (playMode == 0) {
			for (int j = 0; j < cols; j++) {
				for (int i = 0; i < rows; i++) {
					skidEffects[i][j].paint(g);
					// Effects advance only when tickPhase is 0 and switch off on their last frame.
					if (skidEffects[i][j].visible && tickPhase == 0) {
						skidEffects[i][j].nextFrame();
					}
					if (skidEffects[i][j].frame >= skidEffects[i][j].getFrameCount() - 1) {
						skidEffects[i][j].visible = false;
					}
				}
			}
		}

		sprite.setFrame(frame);
		head.setFrame(frame);
		sprite.setTransform(transform);
		head.setTransform(transform);

		// While invulnerable, blink toggles each tick, so the kart is drawn every other tick. The
		// head overlay repeats faster at higher speed: speed 13 resets to 0 and shows every 2nd
		// draw, while speed 3 resets to 5 and shows every 7th.
		if (!blink) {
			sprite.paint(g);
			if (speed > 0) {
				if (blinkTimer < 0) {
					head.setPosition(posX, posY);
					head.paint(g);
					blinkTimer = (14 - speed) / 2;
					return;
				}
				blinkTimer--;
			}
		}
	}

	public final void finish() {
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

			// Speed grows by one per tick up to topSpeed, and a tick that slowed down skips
			// growth once. With topSpeed 3, an excess drops by 4 per tick but never below 3.
			if (accelerating) {
				if (speed < topSpeed) {
					speed++;
				} else if (speed > topSpeed && topSpeed == 3) {
					speed -= 4;
					if (speed < 3) {
						speed = 3;
					}
				}
			} else {
				accelerating = true;
			}
			break;
		case 1:
			// Once finished, speed drops by one every third tick until it reaches 0.
			slowTimer = slowTimer == 2 ? 0 : slowTimer + 1;
			if (slowTimer == 2 && speed > 0) {
				speed--;
			}
		}

		// velocity is the target heading vector times speed.
		velocity = GameUtil.makeLong(
				GameUtil.highInt(angleSteps[targetHeading]) * speed,
				GameUtil.lowInt(angleSteps[targetHeading]) * speed);

		// Forced spin, skipped in playMode 1. When speed reaches 0 the counter goes to -1, ending
		// the spin early.
		if (playMode != 1 && spinTicks > 0) {
			heading = nextHeading(heading, false);
			slowDown();
			if (speed == 0) {
				spinTicks = 0;
			}
			spinTicks--;

			if (playMode == 0 && playsSounds && !soundPlayed) {
				MIDletController.getMusicPlayer().play(2);
				soundPlayed = true;
			}
		} else if (heading != targetHeading) {
			// A quick double turn starts a skid. While speed is above 11, the kart keeps slowing
			// and targetHeading lags behind heading.
			if (turnLeftPending || turnRightPending) {
				turnLeftPending = turnRightPending = false;
				skidding = true;
			}
			if (skidding) {
				if (playMode == 0) {
					for (int j = 0; j < cols; j++) {
						if (!skidEffects[0][j].visible && !skidEffects[1][j].visible && tickPhase == 0) {
							// The opposite heading is heading + 6 wrapped at 12, e.g. 9 gives 3.
							int backDir = (heading + 6) % 12;
							long scaled = GameUtil.vectorTimesInt(GameUtil.fixedRotate90(angleSteps[backDir]), 10);
							long negated = GameUtil.fixedNegate(scaled);
							skidEffects[0][j].setPosition(posX + GameUtil.fromFixed(GameUtil.highInt(scaled)),
									posY + GameUtil.fromFixed(GameUtil.lowInt(scaled)));
							skidEffects[0][j].visible = true;
							skidEffects[0][j].setFrame(0);
							skidEffects[1][j].setPosition(posX + GameUtil.fromFixed(GameUtil.highInt(negated)),
									posY + GameUtil.fromFixed(GameUtil.lowInt(negated)));
							skidEffects[1][j].visible = true;
							skidEffects[1][j].setFrame(0);

							if (playsSounds && !soundPlayed) {
								MIDletController.getMusicPlayer().play(2);
								soundPlayed = true;
							}
							// At most one free column is used per skid.
							break;
						}
					}
				}

				if (speed > 11) {
					slowDown();
				} else {
					targetHeading = heading;
					skidding = false;
				}
			} else {
				targetHeading = heading;
				if (playMode == 0 && soundPlayed) {
					soundPlayed = false;
				}
			}
		}

		// Order per tick: collision push, then velocity, then any drift from bump.
		headPosition = GameUtil.fixedAdd(headPosition, pendingPush);
		headPosition = GameUtil.fixedAdd(headPosition, velocity);

		if (driftTicks > 0) {
			headPosition = GameUtil.fixedAdd(headPosition, drift);
			driftTicks--;
		}

		int headX = GameUtil.fromFixed(GameUtil.highInt(headPosition));
		int headY = GameUtil.fromFixed(GameUtil.lowInt(headPosition));

		// Keeps the head 13 inside the 0..1008 range on each axis. An axis that leaves the range
		// steps back twice its velocity.
		int outX = headX - 13 < 0 || headX + 13 > 1008 ? 1 : 0;
		int outY = headY - 13 < 0 || headY + 13 > 1008 ? 1 : 0;

		if (outX != 0) {
			headX -= GameUtil.fromFixed(GameUtil.highInt(velocity)) * 2;
		}
		if (outY != 0) {
			headY -= GameUtil.fromFixed(GameUtil.lowInt(velocity)) * 2;
		}

		setPosition(headX, headY);

		if (outX != 0 || outY != 0) {
			// Resynchronises the fixed-point position with the pixel position after stepping back,
			// so the two do not drift apart.
			headPosition = GameUtil.makeLong(GameUtil.toFixed(posX), GameUtil.toFixed(posY));
		}

		// The accumulators hold only one tick's pushes and addSteering input.
		pendingSteering = pendingPush = 0L;
	}

	public final void makeInvulnerable() {
		invulnerable = true;
		invulnerableTicks = 0;
	}

	public final boolean isFinished() {
		if (phase == 1) {
			return true;
		}
		return false;
	}
}
