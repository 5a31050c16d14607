/*
 * Runs the player unit: place sets it up, and update is called once per frame. update first picks
 * an animation state from commandState, then runs that state: 1 moves, 2 idles, 3 fires and 4
 * reloads after death. It then checks any collectible, trigger, sprite and monster under the unit.
 * Selected targets follow a two-step handshake: while interactPending is set, the unit stops and
 * shows marker 4, and the action runs on a later frame once interactReady is set. firstInit,
 * chargeBonus, stunned and fired are static, so every PlayerUnit shares them.
 */
package wellarel;

import javax.microedition.lcdui.Image;

public class PlayerUnit extends MarkerUnit {

	/**
	 * Index of the last slot recordValue wrote in GameScreen.levelCounters. It is pre-incremented,
	 * so the first recorded value lands in slot 1.
	 */
	static byte itemCount = 0;
    /**
     * place resets health, ammo and chargeBonus only while this is true, and it turns false after
     * the first place. Later calls to place keep the running values.
     */
    static boolean firstInit=true;
    static boolean fired;
    /**
     * Starting value of stunTimer. tickStun counts it down to 0 and clears stunned on the next
     * call, so a stun lasts 31 calls.
     */
    final static int STUN_FRAMES=30;
	int stunTimer ;
    /**
     * Set by addHealth when amount is negative. Cleared by tickStun, resetState, or health
     * reaching zero. While it is set, sprite contact in update skips its health changes, but
     * pushTarget still moves the hero.
     */
    static boolean stunned;
	int weaponSlot;
	int pendingDamage;
	/**
	 * resetState replaces this with a fresh zeroed array of 30.
	 */
	byte missionStates[] = new byte[30];
	
	/**
	 * addChargeBonus caps this at MAX_CHARGE_BONUS. addHealth can also raise it and does not apply
	 * that cap.
	 */
	static int chargeBonus;
	final static int MAX_CHARGE_BONUS=100;
	
	
/**
 * Indexed by stateIndex, which executeCommand keeps at 0 to 2 through animTable's three rows.
 * Passed to canvas.isNpcInRange.
 */
final static byte YOffset[] = {0, 48, 120};

/**
 * place reads column 0 of row cartoon as kind. With one row, any cartoon other than 0 throws
 * ArrayIndexOutOfBoundsException.
 */
byte typeTable[][] = {
    {0, 0, 0, 0, 0 }
    };

// frame ids per state, indexed by (state << 3) + direction
  final static byte animTable[][] = {
    {
    0x01, -1,0x02, -1,  0x00, -1,0x03, -1,
    0x04, -1,0x05, -1,  0x07, -1,0x06, -1,
    0x01, -1,0x02, -1,  0x00, -1,0x03, -1,
    0x01, -1,0x02, -1,  0x00, -1,0x03, -1,
    0x01, -1,0x02, -1,  0x00, -1,0x03, -1,
    },

    {
    0x15, -1,0x17, -1,  0x14, -1,0x16, -1,
    0x18, -1,0x19, -1,  0x1B, -1,0x1A, -1,
    0x15, -1,0x16, -1,  0x14, -1,0x17, -1,
    0x1C, -1,0x1D, -1,  0x1F, -1,0x1E, -1,
    0x15, -1,0x17, -1,  0x14, -1,0x16, -1,
    },

    {
    0x09, -1,0x0B, -1,  0x08, -1,0x0A, -1,
    0x0C, -1,0x0E, -1,  0x0F, -1,0x0D, -1,
    0x09, -1,0x0A, -1,  0x08, -1,0x0B, -1,
    0x10, -1,0x11, -1,  0x13, -1,0x12, -1,
    0x09, -1,0x0B, -1,  0x08, -1,0x0A, -1,
    },
    };
  final static byte drawOffsets[][] = {
    {0,   (byte)-44,  19,     (byte)-45,     34,      (byte)-31,   19,    (byte)-15,       1,    (byte)-11,   (byte)-11,  (byte)-14,  (byte)-32,     (byte)-31,     (byte)-19,    (byte)-42},
    {2,   (byte)-40,  15,     (byte)-37,     22,       (byte)-21,   11,     (byte)-9,       2,    (byte)-2,    (byte)-9,   (byte)-12,   (byte)-22,    (byte)-20,    (byte)-11,   (byte)-37},
     };
	// per level, groups of 7: id, x, y, width, height, map, kill limit
	int[][] hitZones = {
			new int[] {},
			new int[] { 0,160, 64,112,80, 20,4},
			new int[] {},
		    new int[] {1, 16, 224, 64 , 48 ,44, 2},
		    new int[] {},
		    new int[] {},
	};

    /**
     * Resets the unit for a (re)spawn: it derives size, speed, animations and weapon from kind and
     * clears cooldown, path and targets. It sets commandState to 2, so the first update idles.
     */
    public void place(byte id, byte cartoonId2, byte cartoon, int x, int y,
                    byte actType, int direction) {
        this.actionId = id;

		kind = typeTable[cartoon][0];

        this.x = x;
        this.y = y;
        this.width  = unitWidths[kind];
        this.height = unitHeights[kind];
        setState(actType);
        frameIndex = 0;

        lastState = actType;
        this.direction = direction;
        // moveSpeed comes from attackRanges[kind]; clampCamera later copies it into
        // GameCanvas.heroMoveSpeed.
        moveSpeed = attackRanges[kind];
		// stateIndex still holds the previous value here. States 4 and 5 fall back to slot 0; any
		// other state re-selects the current weaponSlot.
		if (stateIndex != 4 && stateIndex != 5) executeCommand(weaponSlot);
		else executeCommand(0);
        this.actType = unitLevels[kind];
        // frameTable must be set before update calls setFrameDelay or updateFire, because both
        // index it through cartoonIds.
        frameTable = GameScreen.animations[this.actType];
        attackCooldown = 0;
        if (firstInit)	{
        	chargeBonus = 0;
        	health = maxHealthByType[kind];
        	// ammo init
        	ammo[kind] = new byte[maxAmmo[kind].length];
        	// ammo[kind] gets its own copy of the maxAmmo row, so spending ammo never lowers the
        	// caps that addAmmo clamps to.
        	System.arraycopy(maxAmmo[kind], 0, ammo[kind], 0, maxAmmo[kind].length);
        	firstInit = false;
        }
        commandState = 2;
        stunTimer = STUN_FRAMES;
		// State 1 passes score and combo to tryMoveTo, so the unit starts by heading for the spawn
		// point; setTarget changes goalX and goalY, not these.
		pathPoints = new int[1];
		score = GameScreen.spawnX;
		combo = GameScreen.spawnY;
		goalX = GameScreen.spawnX;
		goalY = GameScreen.spawnY;
        targetX = 0;
        targetY = 0;
		pathLength = 0;
		pathIndex = 0;
    }

    /**
     * Linear scan; any value already in levelCounters is skipped. For example, recordValue(2) on a
     * fresh start moves itemCount from 0 to 1 and stores 2 at index 1. Once itemCount reaches the
     * array length, the write throws.
     */
    public static void recordValue(int value) {
    	for (int i = 0; i < GameScreen.levelCounters.length; i++) {
    		if (GameScreen.levelCounters[i] == value) return;
    	}
    	itemCount++;
    	GameScreen.levelCounters[itemCount] = value;
    }

    /**
     * Commands 0 to 2 choose the weapon slot and, through transitionTable, the stateIndex row of
     * animTable. Commands 3 and 4 hand off to levelMap, and others only clear the cooldown.
     */
    public void executeCommand(int command) {
        switch (command) {
            case 0:
            case 1:
            case 2:
                weaponSlot = command;
                stateIndex = transitionTable[kind][weaponSlot];
                cartoonIds = animTable[stateIndex];
                break;
            case 3:
                levelMap.startDrug();
                break;
            case 4:
            	// The pulse gets the unit's screen position, found by subtracting the camera
            	// offset.
            	levelMap.startPulse(x - GameCanvas.cameraX, y - GameCanvas.cameraY);
            	break;
            default:
                break;
        }
        // Every command clears attackCooldown, so the rest left from the last attack is cancelled.
        attackCooldown = 0;
    }
    /**
     * Runs once per frame in state 3. It spends one ammo per frame while the cooldown is zero and
     * ends the attack on the animation's last frame.
     */
    public void updateFire(){

    	// Records the last step reached, so the catch message shows where an exception happened.
    	int debug=0;
    	try {
    		// While attackCooldown is above zero, firing does nothing.
    		if (attackCooldown > 0) {
    			return;
    		}
    		// ammo holds this unit's own copy of the maxAmmo row. Decrementing it in
    		// updateFire never changes maxAmmo, so addAmmo can still clamp against the
    		// original values.
    		debug=3;
        	if (ammo[kind][weaponSlot] > 0) {
        		debug=4;
        		ammo[kind][weaponSlot]--;
        		debug=5;
        	} else {
        		debug=6;
            	// An empty slot whose maxAmmo is -1 stays selected. Any other empty slot makes
            	// GameCanvas.hero switch back to slot 0.
            	if (maxAmmo[kind][weaponSlot] != -1) {
            		GameCanvas.hero.executeCommand(0);
            	}
        	}
        	// For stateIndex 2, fired is set on every firing frame, and levelMap.startHint runs
        	// only when frameIndex is 3.
        	if (stateIndex == 2) {
        		if (frameIndex == 3) {
        			levelMap.startHint();
        		}
        		fired = true;
        	}

            // On the last frame of the animation, the cooldown is set from attackCooldowns and the unit
            // returns to state 2.
            if (frameIndex >= frameTable[cartoonIds[(state << 3) + direction]].length - 1) {
                frameIndex = 0;
                attackCooldown = attackCooldowns[stateIndex];
                setState(2);
                finished = true;
            }

		} catch (Exception e) {
			System.out.println("player fire err--------"+e+"  debug="+debug);
		}
    }

    public void setTarget(int tx, int ty) {
        goalX = tx;
        goalY = ty;
    }

    /**
     * Rows of animTable hold 40 entries, so (state << 3) + direction covers states 0 to 4 and
     * directions 0 to 7. For example, state 3 and direction 4 give index 28.
     */
    public void setFrameDelay() {
		nextFrame(frameTable[cartoonIds[(state << 3) + direction]].length);
	}

    private byte getYOffset()
    {
    	return YOffset[stateIndex];
    }
    /**
     * Picks direction 0, 2, 4 or 6 along the larger distance, and ties go horizontal. For example,
     * unit (100,100) and target (130,90): 30 >= 10 and x < 130, so direction 2.
     */
    private void faceMajorAxis(int targetX, int targetY) {
    	if (Math.abs(x - targetX) >= Math.abs(y - targetY)) {
    		if (x > targetX) direction = 6;
        	else direction = 2;
    	} else {
    		if (y > targetY) direction = 0;
			else direction = 4;
    	}
    }

    /**
     * update calls this only while visible, and both branches hide the selection. A blocked
     * destination sends the unit idle, unless stateIndex is 1. Otherwise, an NPC in range starts
     * firing (state 3) facing the touch point.
     */
    public void handleTouch() {
    	// Touch coordinates are shifted right by 4 to get 16-pixel tile indices. isAreaBlocked
    	// takes the column first, then the row.
    	if (	isAreaBlocked(GameCanvas.destX >> 4, GameCanvas.destY >> 4) && stateIndex != 1) {
    		commandState = 2;
        	  visible = false;

    	}
    	else if (canvas.isNpcInRange(x, y, getYOffset()))
    	{
    		commandState = 0;
    		setState(3);
    		if(state != 3)	frameIndex = 0;
    		faceMajorAxis(GameCanvas.destX, GameCanvas.destY);
        	  visible = false;
    	}
    }
    /**
     * Runs every frame in state 2, so idling keeps finished and the canvas selection cleared.
     */
    public void clearSelection() {
    	visible = false;
    	finished = false;
    	 GameCanvas.selectState = 0;
    }
    /**
     * The effect is drawn up to 40 pixels above the unit. pendingDamage goes to addHealth
     * unchanged, so a negative value also stuns.
     */
    private void takeHit() {
		int wx = y - (levelMap.nextRandom(40));
    	if (levelMap.nextRandom(3)/2 == 0) {
    	addHealth(pendingDamage);
    	if (canvas.getNpcState() != -1) canvas.spawnEffect(-1, 1, x, wx);
    	}
	}
    /**
     * Walks the level's row in groups of 7 and tests only the rectangle, with inclusive edges. The
     * first match stores its id in canvas.messageIndex. For example, a unit at (200,100) in level
     * row 1 lies in 160..272 by 64..144, so the result is true with id 0. An empty row returns
     * false.
     */
    boolean isInHitZone() {
    	for (int i= 0;i<hitZones[GameCanvas.levelIndexB].length / 7;i++) {
    		int id = hitZones[GameCanvas.levelIndexB][0 + i*7];
    		int x1 = hitZones[GameCanvas.levelIndexB][1 + i*7];
    		int y1 = hitZones[GameCanvas.levelIndexB][2 + i*7];
    		int w = hitZones[GameCanvas.levelIndexB][3 + i*7];
    		int h = hitZones[GameCanvas.levelIndexB][4 + i*7];
    		if (x >= x1 && x <= x1 + w && y >= y1 && y <= y1 + h) {
    			canvas.messageIndex = id;
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Order matters: the animation advances, then the state is picked, then the touch is handled
     * and incoming damage applied, and only then does the state act and contacts get checked.
     */
    public void update() {
        cartoonPos = (state << 3) + direction;
        setFrameDelay();
        updateMarker();
        if (attackCooldown > 0) attackCooldown --;
        // State 4 (dead) is never overridden by commandState, so the death branch below gets to
        // run.
        if (state != 4) {
			if (commandState == 1) setState(1);
			else if (commandState == 2) setState(2);
		}
        if (visible) handleTouch();
        // a finished enemy swing hits
        if (	canvas.hasWaitingNpc())	takeHit();

        try {
        switch (state) {
            case 1:
            	tryMoveTo(score, combo);
            	// Field 5 is the map and field 6 is the rescue limit. The message shows only while
            	// rescuedCount is below that limit and the unit is inside a zone.
            	if (hitZones[GameCanvas.levelIndexB].length != 0 && GameCanvas.levelIndexA == hitZones[GameCanvas.levelIndexB][5]) {
                	if (GameScreen.rescuedCount < hitZones[GameCanvas.levelIndexB][6] && isInHitZone())	canvas.messageVisible = true;
            	}
                break;

            case 2:
                clearSelection();
                break;

			case 3:
				updateFire();
				break;

            case 4:
                	 try {
						// The image load failure is only logged, so reset and the slot 0 reselect
						// still happen.
						GameScreen.missionImages[0] = Image.createImage(GameScreen.resourcePath("E0"));
					} catch (Exception e) {
						System.out.println("load dead image error");
					}
					reset();
					executeCommand(0);
                break;

            default:
                break;
        }
        }
        catch (Exception e) {
			System.out.println("AT_update:   "
					+ e + "   id:   "
					+ actionId + "  State" + state);
		}
		// Shows bonus marker 2 sixty pixels above the unit once, then clears the flag.
		if (bonusActive) {
			marker.state = 0;
			spawnMarker(2, x, y - 60);
			bonusActive = false;
		}
		if (stunned) tickStun();
		// item under the unit
		Collectible pi;
		// Because && binds before ||, an item with cartoonIndex 2 is handled even when it is not
		// the selected target.
		if ((pi = canvas.projectileAt(x, y)) != null) {
		if (	GameCanvas.selectedTarget instanceof Collectible && pi.actionId == GameCanvas.selectedObjectIndex
				|| pi.cartoonIndex == 2)
		{
			// Items with cartoonIndex 0 are never picked up here, but they still reach
			// checkMissions.
			if (pi.cartoonIndex != 0) {
				// A moving unit is halted first. The pickup itself runs only once
				// MarkerUnit.interactReady is set.
				if (this.interactPending)
				{
					pathLength = 0;

    				spawnMarker(4, x, y - 50);
    				commandState = 2;
				}
				else if (MarkerUnit.interactReady)
				{
					pi.activate();
					if (pi.cartoonIndex != 2) spawnMarker(7, x, y - 60);
						// Only cartoonIndex 1 items count as rescues, which the state 1 hit-zone
						// message compares against.
						if (pi.cartoonIndex == 1) GameScreen.rescuedCount++;
						interactReady = false;
						interactPending = false;
						GameCanvas.lastEventId = -1;
				}
			}
		}
		// checkMissions runs on each frame that lastEventId differs from this item's id. Leaving
		// every item resets lastEventId to -1.
		if (GameCanvas.lastEventId != pi.actionId) {
			canvas.checkMissions( pi.actionId);
		}
		}
		else {
			GameCanvas.lastEventId = -1;
		}
		// trigger under the unit
		Trigger ht;
		// Only the selected trigger with a matching id and type 2, 6, 7, 8 or 15 takes part. When
		// neither flag is set, type 8 is removed at once.
		if ((ht = canvas.triggerAtCell(x, y)) != null) {

				if (GameCanvas.selectedTarget instanceof Trigger) {
				if (ht.actionId == GameCanvas.selectedSpriteIndex
					&& (ht.getType() == 7 ||ht.getType() == 15
						|| ht.getType() == 6
						|| ht.getType() == 2 || ht.getType() == 8))
				{
					if (this.interactPending)
					{
						pathLength = 0;
						spawnMarker(4, x, y - 50);
						commandState = 2;
					}
					else if (MarkerUnit.interactReady)
					{
						// Types 2 and 8 do nothing in the ready step except clear the flags. Type
						// 6 runs the block below, and types 7 and 15 run the else branch.
						if (ht.getType() != 7 && ht.getType() != 15)  {
						if (ht.getType() == 6) {
					if (ht.state == 1) {
						for (int i = 0; i < GameCanvas.triggers.length; i++) {
							if (GameCanvas.triggers[i].cartoonIndex == 6) {
								GameCanvas.triggers[i].markDying();
							}
						}
						Monster mon;
						// If the first active monster is in state 1, every monster with
						// cartoonIndex 12 is defeated and its cells made walkable; otherwise only
						// that monster is defeated.
						if ((mon = canvas.firstActiveMonster()) != null) {
							if (mon.state == 1) {
								for (int i = 0; i < GameCanvas.monsters.length; i++) {
									if (GameCanvas.monsters[i].cartoonIndex == 12) {
											GameCanvas.monsters[i].defeat();
											canvas.markWalkable(GameCanvas.monsters[i].cartoonIndex);
									}
								}
							}
							else mon.defeat();
						}
						if (GameCanvas.levelIndexA == 12) {
							GameCanvas.spawnCollectible(16, 0, 168, 336, 45);
							GameCanvas.spawnFixedTrigger((byte)13, 136, 384, 48, 16, -1, -1, 1, 0);
						}
						if (GameCanvas.levelIndexA == 29) {
							spawnMarker(9, x, y - 50);
								// Raises the health cap of kind 0, which addEnergy clamps to.
								maxHealthByType[0] = 100;
						}
					}
					else {
						ht.markDying();
					}
						}
						}
						else {
							if (ht.state == 1) {
							for (int i = 0; i < GameCanvas.triggers.length; i++) {
								if (GameCanvas.triggers[i].cartoonIndex == 2) {
									GameCanvas.triggers[i].markDying();
								}
							}
							if (GameCanvas.levelIndexA == 64) {
								GameScreen.rescuedCount++;
								// On level 64, the third rescue ends the level and starts a screen
								// shake.
								if (GameScreen.rescuedCount == 3) {
									GameCanvas.levelDonePending = true;
									GameCanvas.startShake(3, 3, 40);
								}
							}
							}
								ht.markDying();
						}
					interactReady = false;
					interactPending = false;
					GameCanvas.lastEventId = -1;
					}
				else if (ht.getType() == 8) {
						ht.markDying();
				}
				}
				}
		}
		else {
			Monster my_enemy;
			if ((my_enemy = canvas.findMonster(getHitBox())) != null && Monster.pausedFlag) {
			}
		}
		int debug=0;
		try {
		Trigger target;
		// pushTarget runs before the stun check, so a type 14 sprite moves the hero even while
		// stunned.
		if ((target = canvas.findSprite(getHitBox())) != null)
		{
			pushTarget(target);
			if (!stunned) {
				debug=1;
				if (target.getType() == 8) {
					debug=7;
					addHealth(target.getAmount());
					for (int i = 0; i < GameCanvas.triggers.length; i++) {
						if (GameCanvas.triggers[i].state == 1)
						{
							debug=8;
							target.markDying();
							debug=9;
						}
					}
				}
				else if (	target.getType() == 3 && target.drawEnabled)
				{
				debug=2;
				addHealth(target.getAmount());
				}
				else if (	target.getType() != 1 && target.getType() != 4 &&
							target.getType() != 5 && target.getType() != 0)
				{
				if (	target.getType() == 12) {
					addHealth(target.getAmount());
				}
				else if (	target.getType() == 2) {
					debug=3;
					if (target.state == 1) {
						debug=4;
						addHealth(target.getAmount());
					}
				}
				// switch: opens doors
				else if (	target.getType() == 9) {
					debug=5;
					for (int i = 0; i < GameCanvas.triggers.length; i++) {
						if (GameCanvas.triggers[i].state == 1 && (GameCanvas.triggers[i].cartoonIndex == 10
								 || GameCanvas.triggers[i].cartoonIndex == 11
								 || GameCanvas.triggers[i].cartoonIndex == 14))
						{
							// On level 59, opening a gate also sets the shared Trigger.gateOpened
							// flag.
							if (GameCanvas.levelIndexA == 59) Trigger.gateOpened = true;
							GameCanvas.triggers[i].markDying();
						}
					}
					target.markDying();
				}
				else if (	target.getType() != 10 && target.getType() != 11) {
					if (target.cartoonIndex == 13) {
					Monster mon = canvas.firstActiveMonster();
					int idx_boss = 0, idx_trg = 0;
					if (mon != null) {
					for (int i = 0; i < GameCanvas.triggers.length; i++) {
						if (GameCanvas.triggers[i].state == 1)
						{
							if (GameCanvas.triggers[i].cartoonIndex == 13 && GameScreen.ready) {
								GameCanvas.triggers[i].markDying();
								idx_trg = i;
							}
						}
						else {
							GameCanvas.triggers[idx_trg].markDying();
						}
					}
					for (int i = 0; i < GameCanvas.monsters.length; i++) {
						if (GameCanvas.monsters[i].cartoonIndex == 10 || GameCanvas.monsters[i].cartoonIndex == 11)
						{
							if (GameCanvas.monsters[i].state != 1)	{
								GameCanvas.monsters[idx_boss].defeat();
								continue;
							}
						}
							if (GameCanvas.monsters[i].cartoonIndex == 10 || GameCanvas.monsters[i].cartoonIndex == 11) {
								if (GameScreen.ready) {
									GameCanvas.monsters[i].defeat();
									canvas.markWalkable(GameCanvas.monsters[i].cartoonIndex);
									idx_boss = i;
								}
							}
					}
					}
					}
				}
				else {
					addHealth(target.getAmount());
				}
				}
				else if (target.frameIndex == 11 || target.frameIndex == 12 || target.frameIndex == 13 || target.frameIndex == 14) {
					addHealth(target.getAmount());
				}
			}
			debug=6;
		// Checked even while stunned; contact with cartoonIndex 99 or 100 idles the unit and loads
		// target.targetMap.
		if (target.cartoonIndex == 99 || target.cartoonIndex == 100) {
			commandState = 2;
			canvas.loadSavedLevel(target.targetMap);
		}
		}
		}
		catch (Exception e) {
			System.out.println( "$$$$$$$$$$$ ," +debug+" ," + "ex = "+e);
		}
		Monster target2;
		if ((target2 = canvas.findMonster(x, y)) != null)
		if (	GameCanvas.selectedTarget instanceof Monster && target2.actionId == GameCanvas.selectedMonster)
		{
			if (this.interactPending)
			{
				pathLength = 0;
				spawnMarker(4, x, y - 40);
				commandState = 2;
			}
			else if (MarkerUnit.interactReady)
			{
				// The stage is read after advance. Stages below levelCounters.length spawn items,
				// fly an icon and get recorded; stage 5 logs the level; any other stage adds that
				// many health points.
				if (target2.getStage() > 0) {
					target2.advance();

					if (target2.getStage() < GameScreen.levelCounters.length) {
					switch (target2.getStage()) {
					case 1:
						GameCanvas.spawnCollectible(2, 0, 144, 112, 45);
						break;
					case 2:
						if (GameCanvas.levelIndexA == 5) GameCanvas.spawnCollectible(11, 0, 96, 233, 45);
						break;
					default:
						break;
					}
						GameCanvas.startFlyIcon(target2.x-6, target2.y-13, target2.getStage());
						recordValue(target2.getStage());
					}
					else if (target2.getStage() == 5) {
						// Level indexes fill monsterLevels in order, and monsterFlag is set when
						// the last slot is filled.
						Monster.monsterLevels[GameCanvas.coinsEarned] = GameCanvas.levelIndexA;
						GameCanvas.coinsEarned++;
						if (GameCanvas.coinsEarned == Monster.monsterLevels.length) Monster.monsterFlag = true;
					}
					else
					{
						addEnergy(target2.getStage());
						pathLength = 10;
		    			spawnMarker(8, x, y - 40);
					}
				}
				// Every ready interaction deactivates the monster, even when its stage was 0.
				target2.active = false;
				interactReady = false;
				interactPending = false;
				GameCanvas.lastEventId = -1;
			}
		}
		}

		/**
		 * For type 14, GameCanvas.hero is placed at a fixed offset from the sprite on the side it
		 * came from, and health changes only when not stunned. For example, direction 6 and
		 * target.x 100 give hero.x 130.
		 */
		void pushTarget(Trigger target) {
			if (target.getType() == 14)	{
				if (!stunned) {
				addHealth(target.getAmount());
				if (direction == 6)	GameCanvas.hero.x = target.x + 30;
				else if (direction == 2)	GameCanvas.hero.x = target.x - 30;
				else if (direction == 0)	GameCanvas.hero.y = target.y + 25;
				else if (direction == 4)	GameCanvas.hero.y = target.y - 35;
				}
				else {
				if (direction == 6)	GameCanvas.hero.x = target.x + 30;
				else if (direction == 2)	GameCanvas.hero.x = target.x - 30;
				else if (direction == 0)	GameCanvas.hero.y = target.y + 25;
				else if (direction == 4)	GameCanvas.hero.y = target.y - 35;
				}
			}
		}
		public void resetState() {
			missionStates = null;
			missionStates = new byte[30];
			stunTimer = STUN_FRAMES;
			stunned=false;
		}
		/**
		 * Counts 30 down to 0 over 30 calls. The next call clears stunned and reloads the timer.
		 */
		public void tickStun() {
	    	if (stunTimer > 0) stunTimer--;
	    	else {
				stunned=false;
	    		stunTimer = STUN_FRAMES;
	    	}
		}
		/**
		 * Only the upper bound is enforced; for example, 90 + 25 with a cap of 100 gives 100.
		 */
		public void addEnergy(int amount) {
			health += amount;
			if (health >= maxHealthByType[kind])
			{
				health = maxHealthByType[kind];
			}
		}

		/**
		 * The byte compound assignment narrows the sum, then clamps it to the slot's maxAmmo; for
		 * example, 3 + 5 with max 6 gives 6.
		 */
		public void addAmmo(int amount) {
			ammo[kind][weaponSlot] += amount;
			if (ammo[kind][weaponSlot] >= maxAmmo[kind][weaponSlot])
			{
				ammo[kind][weaponSlot] = maxAmmo[kind][weaponSlot];
			}
		}

		public void addChargeBonus(int amount) {
			chargeBonus += amount;
			if (chargeBonus > MAX_CHARGE_BONUS)	chargeBonus = MAX_CHARGE_BONUS;
		}

		/**
		 * x is the horizontal centre and y the bottom of the unit. The result is true only when
		 * the whole box fits in a screen whose top-left corner is (screenX, screenY).
		 */
		public boolean isInRange(int screenX, int screenY) {
			if (x - screenX - (width >> 1) < 0 || x - screenX + (width >> 1) > GameScreen.screenWidth
				|| y - screenY - height < 0 || y - screenY > GameScreen.screenHeight) {
				return false;
			}
			return true;
		}

		/**
		 * The else-if chain corrects at most one edge per call. The horizontal edges are checked
		 * first, so a vertical fix waits until x is in view.
		 */
		public void clampCamera() {
			GameCanvas.heroMoveSpeed = moveSpeed;
			if ((x + (width >> 1)) - GameCanvas.cameraX > GameScreen.screenWidth)	GameCanvas.cameraX = x + (width >> 1) - GameScreen.screenWidth;
	    else      if ((x - (width >> 1)) - GameCanvas.cameraX < 0) 			GameCanvas.cameraX = x - (width >> 1);
	    else if ((y - GameCanvas.cameraY) > GameScreen.screenHeight)					GameCanvas.cameraY = y - GameScreen.screenHeight;
	    	else if ((y - height) - GameCanvas.cameraY < 0)		GameCanvas.cameraY = y - height;
		}

		/**
		 * True when the unit is within one screen width of the area on each side, its top is no
		 * more than two screen heights above screenY, and its bottom is no more than one screen
		 * height below it.
		 */
		public boolean overlapsRect(int screenX, int screenY, int areaW) {
			 int w1 = GameScreen.screenWidth, h1 = GameScreen.screenHeight;
			 if (	x + (width>>1) - (screenX+(areaW>>1)) <= w1
			 && screenX - (areaW>>1) - (x-(width>>1)) <= w1 && screenY - (y-height) <= h1<<1
			 && y-screenY <= h1) return true;
		        	return false;
		}
	    /**
	     * With a positive bonus, any negative amount takes the first branch. For example, amount
	     * -10 with bonus 20: 4/5 of -10 is -8, so the bonus drops to 12 and health loses 2. For
	     * positive amounts, a large bonus grows by 4/5 of the amount while health gains only 1/5;
	     * a smaller bonus is added in full and spent.
	     */
	    public void addHealth(int amount) {
	    	if (chargeBonus > 0) {
	        	if (chargeBonus >= (amount << 2) / 5) {
	    			chargeBonus += ((amount << 2) / 5);
	    			health += amount/5;
	        	}
	        	else {
	        		health += amount + chargeBonus;
	        		chargeBonus=0;
	        	}
	      }
	    	else {
	    		chargeBonus=0;
	    		health += amount;
			}
	    	if (amount < 0) stunned = true;
			// Death clears the stun and idles the unit, and it enters state 4 unless state is 0.
			if (health <= 0) {
				stunned = false;
				commandState = 2;
				if (state != 0) {
					setState(4);
				}
			}
	    }

}
