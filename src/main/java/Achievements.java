/*
 * Runs per-frame game logic on the shared GameState.units array, where each unit keeps its
 * behaviour in its state[] slots and its position in 16.16 fixed point, with the integer part as
 * the cell column or row. Gameplay events call applyTriggers, which counts ids, unlocks rows of
 * GameTables.achievementRows, queues them in pendingIds and starts a banner that tickBanner runs
 * down. Unit behaviours cover patrols, lifts, wandering, cover-seeking moves, attacks, vaults,
 * fuses and knock-downs, and several of them save slot 6 into slot 10 and restore it later.
 * setActionState starts one of two timed scenes, each a step machine driven by its own
 * elapsed-time field. triggered, pendingIds, hitCounts and totalCounts are not allocated here, and
 * slotIds needs initSlots before addSlot or containsSlot.
 */
import javax.microedition.lcdui.Graphics;

public final class Achievements {

public static final int frameTable[] = {
196639, 196642, 196645, 196648, 196651, 196654, 196657, 196660, 196663, 196666,
196669, 196672, 196675, 196678, 196681, 196684, 196687, 196690, 262145, 262148,
262151, 262154, 262157, 262160
};


    /**
     * Holds 50 entries, with -1 marking a free one. countInRow reads each id as row*10 + column,
     * which is the packing toCell produces, so each row covers ten ids.
     */
    public static int slotIds[];

    public static int slotTotal;

    static {
        // Built once at class load and then discarded.
        int[][] rows = {{5, -2, -2, -2, -2, -2, -2, -2}, {0, -2, -2, -2, -2, -2, -2, -2}, {2, -2, -2, -2, -2, -2},
                {3, -2, -2, -2, -2, -2, -2, -2}, {4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2}, {6, -2, -2}};
    }

public static final void stopUnit(int i) {
        SpriteAnimator unit;
        if ((unit = GameState.units[i]).getSequenceIndex() == 1)
            return;
        unit.selectSequence(1, 1);
        unit.health = 0;
        TileMap.placeUnit(i);
        TileMap.hideUnit(i);
        unit.active = 0;
    }



	/**
	 * Uses ten columns per row, e.g. row 3, column 4 gives 34. A column of 10 or more falls into
	 * the next row's range.
	 */
	public final static int toCell(int row, int column) {
		return row * 10 + column;
	}

	/**
	 * Allocating a new array drops any slots added earlier, then every one of the 50 entries is
	 * set free.
	 */
	public final static void initSlots() {
		Achievements.slotIds = new int[50];
		for (int i = 0; i < 50; i++)
			Achievements.slotIds[i] = -1;
	}

	/**
	 * Counts ids from row*10 to row*10+9, e.g. row 2 counts ids 20 to 29. Free entries (-1) never
	 * match for row 0 or above. It returns 0 before initSlots has run.
	 */
	public final static int countInRow(int row) {
		if (Achievements.slotIds == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < 50; i++)
			if ((Achievements.slotIds[i] >= row * 10) && (Achievements.slotIds[i] < (row + 1) * 10)) {
				count++;
			}
		return count;
	}

	/**
	 * Skips ids already stored, then writes into the first free entry. When all 50 are taken the
	 * id is not stored. Passing -1 stores nothing while any entry is free, because containsSlot
	 * finds the free marker. containsSlot has no null check, so initSlots must run first.
	 */
	public final static void addSlot(int slot) {
		if (containsSlot(slot)) {
			return;
		}
		for (int i = 0; i < 50; i++)
			if (Achievements.slotIds[i] == -1) {
				Achievements.slotIds[i] = slot;
				return;
			}
	}

	/**
	 * Scans all 50 entries, including free ones.
	 */
	public final static boolean containsSlot(int slot) {
		for (int i = 0; i < 50; i++) {
			if (Achievements.slotIds[i] == slot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks triggered from the last row index of GameTables.achievementRows down to 0, so
	 * triggered must be at least as long as that table.
	 */
	public final static int countTriggered() {
		int count = 0;
		for (int i = GameTables.achievementRows.length; --i >= 0;) {
			if (Achievements.triggered[i]) {
				count++;
			}
		}
		return count;
	}
	
    public static final int unsetMarks[] = {
            -2, -2, -2, -2, -2, -2
    };

    /**
     * Holds one flag per row of GameTables.achievementRows. applyTriggers sets a flag and never
     * clears it, and countTriggered counts the set flags.
     */
    public static boolean triggered[];
    /**
     * applyTriggers writes unlocked row indexes here in order, starting at index 0.
     */
    public static int pendingIds[];
    /**
     * Gives the next write position in pendingIds. resetState sets it back to 0.
     */
    static int queueLength;
    /**
     * Counts each trigger id below 18, and applyTriggers compares these counts with each row's
     * threshold. Index 12 also goes up by one each time any row unlocks.
     */
    public static int hitCounts[];
    public static int totalCounts[];

	/**
	 * Holds the last value passed to setActionState. Cases 1 and 2 set it back to 0 once their
	 * scene has started.
	 */
	public static int actionState;
	/**
	 * applyTriggers sets this to 3000, tickBanner keeps it at 1 while the banner animates and sets
	 * it to 0 when the banner ends. Only whether it is above 0 is ever tested.
	 */
	public static int bannerTime;
	/**
	 * Marks the start of the current 10-second window in which knockDown counts knock-downs.
	 */
	public static long lastTimeMillis;
	/**
	 * Counts knock-downs of kinds 1 to 4 inside the current window.
	 */
	public static int recentCount;

	/**
	 * Holds the current step of tickCrashScene: 0, 1, 2, 3, then 50.
	 */
	public static int crashStep;
	/**
	 * Each step of tickCrashScene compares this with its limit and zeroes it on the step change.
	 * Nothing in this class increases it.
	 */
	public static int crashTime;
	/**
	 * Holds the current step of tickLeaderScene: 0, 2, 5, then 50.
	 */
	public static int leaderStep;
	public static int leaderTime;
	/**
	 * Holds the descent rate for crash step 2. It is zeroed when step 1 ends and grows by 30 per
	 * ms of dt.
	 */
	private static int accumulated;
	/**
	 * Keeps a running total of the dt values passed to tickLeaderScene.
	 */
	private static int accumulator;

	// Neighbour scores used while planning a move.
	private static int costRight;
	/**
	 * These four are overwritten for each cover cell that planMove examines, so a value only holds
	 * within one pass of its inner loop.
	 */
	private static int costDown;
	private static int costLeft;
	private static int costUp;

	/**
	 * Clears only the queue and the action state. triggered and the counters keep their values.
	 * Only the first 8 pendingIds entries are reset, so pendingIds must hold at least 8.
	 */
	public static void resetState() {
		Achievements.actionState = 0;
		Achievements.queueLength = 0;
		for (int i = 0; i < 8; i++)
			Achievements.pendingIds[i] = -1;
	}

	/**
	 * Records one or two trigger ids and unlocks every row of GameTables.achievementRows whose condition
	 * now holds. Ids below 18 are counted in hitCounts and totalCounts, and a row keyed on such an
	 * id fires once its count reaches the row's threshold in column 1. Ids of 18 or more are not
	 * counted and fire their row on the first match. A row fires only once: triggered[l] guards
	 * it, its index is queued in pendingIds, the banner restarts for 3000 ms, and hitCounts[12]
	 * goes up by one. The method always returns false.
	 */
	public static boolean applyTriggers(int i, int j, int k) {
		// Id -1 stands for no trigger in that position. The bound of 18 keeps ids such as 20, 21
		// and 51, which setActionState and knockDown pass, out of the counters.
		if ((i != -1) && (i < 18)) {
			Achievements.hitCounts[i]++;
			Achievements.totalCounts[i]++;
		}
		// Counts the second id in the same way. When i equals j, that id's count rises by two in
		// one call.
		if ((j != -1) && (j < 18)) {
			Achievements.hitCounts[j]++;
			Achievements.totalCounts[j]++;
		}
		// Scans the rows from last to first, so one call can unlock several rows. Column 0 of a
		// row is its trigger id and column 1 its threshold.
		int l = GameTables.achievementRows.length;
		do {
			if (--l < 0) {
				break;
			}
			// Worked example: a row {3, 10} fires on the call that brings hitCounts[3] to 10. At 9
			// it waits, and a later call that passes id 3 fires it.
			if (((GameTables.achievementRows[l][0] == i) && ((i >= 18) || (Achievements.hitCounts[i] >= GameTables.achievementRows[l][1])))
					|| ((GameTables.achievementRows[l][0] == j) && ((j >= 18) || (Achievements.hitCounts[j] >= GameTables.achievementRows[l][1])))
					|| ((GameTables.achievementRows[l][0] == -1)
					&& (Achievements.hitCounts[-1] >= GameTables.achievementRows[l][1]))) {
				if (!Achievements.triggered[l]) {
				Achievements.bannerTime = 3000;
				// Restarts the banner at sequence 0. When several rows fire in one call, each is
				// queued but the banner plays once.
				GameState.banner.selectSequence(0, 1);
				Achievements.pendingIds[Achievements.queueLength++] = l;
				Achievements.triggered[l] = true;
				// Index 12 acts as a tally of unlocked rows. A row keyed on id 12 compares its
				// threshold with this tally, but that row is only checked on a call that passes id
				// 12.
				Achievements.hitCounts[12]++;
				}
			}
		} while (true);
		return false;
	}

    /**
     * The absolute value of titleBars, from 0 to 500, scales to a bar height k of 0 to 25 pixels.
     * For example, titleBars 250 gives (250*25)/500 = 12. GameState.dirty forces the full 25.
     */
    public static final void paintTitleCard(Graphics graphics) {
        int i=Display2.getScreenWidth();
        int j=Display2.getScreenHeight();
        if(GameState.titleBars!=0 || GameState.dirty) {

        int k=(Math.abs(GameState.titleBars)*25)/500;
        if(GameState.dirty)
            k=25;

        graphics.setColor(0);
        graphics.fillRect(0, 0, i, k);

        // Once titleTime has run out, the bottom bar matches the top one. While the title shows,
        // the bottom bar is scaled by titleHeight/25 instead. For example, titleHeight 40 and k 25
        // give ((400/25)*25)/10 = 40 pixels, and k 12 gives 19.
        if(GameState.titleTime<=0 && !GameState.dirty)
        {
            graphics.fillRect(0, j-k, i, k);
        } else {
            int l=((10*GameState.titleHeight)/25)*k/10;
            graphics.fillRect(0, j-l, i, l);
        }
        }

    	// The clock and card are drawn only during titleTime with titleBars at exactly 500, or at
    	// any time while dirty is set.
    	if((GameState.titleTime>0 && GameState.titleBars==500) || GameState.dirty) {
    		// timeSlot is capped at the last phase, and subLevel is clamped to that phase's
    		// entries. A cell value of 17 suppresses the clock.
    		int phaseIdx = Math.min(GameTables.levelMap.length - 1, GameState.timeSlot);
			int cell = GameTables.levelMap[phaseIdx][Math.max(0,Math.min(GameTables.levelMap[phaseIdx].length - 1, GameState.subLevel))];
    		if (cell != 17) {
				GameState.paintClock(graphics, 12, false);
			}
	        // Raises the card from the bottom edge by half of titleHeight plus the last text
	        // height, plus 5 pixels. For example, screen height 480, titleHeight 40 and text
	        // height 20 give 480-30-5 = 445. Menu.upArrowSpan is subtracted as well when the text
	        // is shorter than titleHeight.
	        j-=((GameState.titleHeight+Menu.getLastTextHeight())>>1)+5;
	        if(Menu.getLastTextHeight()<GameState.titleHeight)
    	    	j-=Menu.upArrowSpan;
	        GameState.titleCard.paintAt(graphics, 0, j);
        }
    }

	/**
	 * Any value other than 1 or 2 is only stored. Value 1 starts the leader scene under mode 5,
	 * during which turnTo refuses to turn units. Value 2 starts the crash scene under mode 6.
	 */
	public final static void setActionState(int i) {
		Achievements.actionState = i;
		switch (i) {
		default:
			break;

		case 1:
			// Ids 20 and 21 are 18 or more, so rows keyed on them unlock on the first call without
			// any counting.
			applyTriggers(20, -1, -1);
			Achievements.actionState = 0;
			GameState.mode = 5;
			leaderStep = 0;
			GameState.resetSceneTimes();
			return;
		case 2:
			applyTriggers(21, -1, -1);
			Achievements.actionState = 0;
			GameState.mode = 6;
			crashStep = 0;
			GameState.resetSceneTimes();
			break;
		}
	}


	/**
	 * While the banner runs, bannerTime is held at 1 so it stays active. When the banner finishes,
	 * bannerTime goes to 0 and item 0 may be used.
	 */
	public static void tickBanner(int delta) {
		// delta only advances the banner animation. bannerTime is not counted down, so the
		// banner's own length decides when it ends.
		if (Achievements.bannerTime > 0) {
			GameState.banner.advance(delta);
			if (GameState.banner.isFinished()) {

				// Offers the first tip only when tips are not hidden, debug mode is off, and unit
				// 0 exists and is alive. showTip also checks whether that tip is still available.
				if (!TileMap.tipsHidden && !GameState.debugMode && GameState.units != null && GameState.units[0].health > 0) {
					showTip(0);
				}
				Achievements.bannerTime = 0;
				return;
			}
			Achievements.bannerTime = 1;
		}
	}

    /**
     * Horizontal patrol in 16.16 fixed point between cell columns state[0] and state[2]. posX is
     * offset by 0x30000 (three cells). state[8] is the stage: 1 moving, 0 waiting for state[5] ms,
     * 5 holding near the player. State[4] picks the mode: 1 patrols the bounds, 0 chases the
     * player's x.
     */
    public static final void updatePatrol(int i, int j)
    {
        SpriteAnimator unit;
        // The bounds are shifted into 16.16 so they can be compared directly with posX. state[7] 0
        // means moving right, and any other value means moving left.
        int startX=(unit=GameState.units[i]).state[0]<<16;
        int endX=unit.state[2]<<16;
        int mode=unit.state[4];
        int direction=unit.state[7]==0 ? 1 : -1;
        if(unit.state[8]==1)
        {
            // Moves 200 units per ms, e.g. j = 50 moves 10000, about 0.15 of a cell.
            unit.posX+=direction*200*j;
            int offset;
            // Rightward motion stops at endX when patrolling or at the player's posX when chasing,
            // tested on posX minus the three-cell offset. A chase then snaps beside the player and
            // holds for 1000 ms in stage 5. A patrol snaps to the bound and waits 2000 ms in stage
            // 0. Either way the direction flips.
            if((((offset=unit.posX-0x30000)>=endX && mode==1) || (mode==0 && offset>=GameState.units[0].posX)) && direction==1)
            {
                if(mode==0)
                {
                    unit.state[8]=5;
                    unit.posX=GameState.units[0].posX+0x30000;
                    unit.state[5]=1000;
                } else
                {
                    unit.state[8]=0;
                    unit.posX=endX+0x30000;
                    unit.state[5]=2000;
                }
                unit.state[7]=1;
            } else
            if(((unit.posX<startX && mode==1) || (mode==0 && offset<=GameState.units[0].posX)) && direction==-1)
            {
                if(mode==0)
                {
                    unit.state[8]=5;
                    unit.posX=GameState.units[0].posX+0x30000;
                    unit.state[5]=1000;
                } else
                {
                    unit.state[8]=0;
                    unit.posX=startX;
                    unit.state[5]=2000;
                }
                unit.state[7]=0;
            }
            // While patrolling, state[6] is a fire cooldown. Every 150 ms the unit performs an
            // action with target -1 and its corners are refreshed.
            if(mode==1)
            {
                unit.state[6]-=j;
                if(unit.state[6]<0)
                {
                    GameState.performAction(i, -1,0,-1);
                    GameState.updateCorners(i);
                    unit.state[6]=150;
                }
            }
        } else
        if(unit.state[8]==0)
        {
            // After the wait, the first GameTables.scoreThresholds row whose column 0 the health
            // percentage meets sets the new mode. If the rows were {50,1} then {0,0}, a unit at
            // 60% would patrol and one at 30% would chase. If no row matches, the mode is kept.
            if((unit.state[5]-=j)<=0)
            {
                unit.state[8]=1;
                // Gives health as a percentage of Board.unitFlags[18][9], e.g. 30 out of 120 gives
                // 25.
                int healthPercent=(unit.health*100)/Board.unitFlags[18][9];
                for(int row=0; row<GameTables.scoreThresholds.length; row++)
                    if(healthPercent>=GameTables.scoreThresholds[row][0])
                    {
                        unit.state[4]=GameTables.scoreThresholds[row][1];
                        // Entering chase mode faces the unit toward the player. It faces right
                        // (state[7] 0) when the player's x is at or past the unit's offset x.
                        if(unit.state[4]==0)
                        {
                            if(GameState.units[0].posX-(unit.posX-0x30000)>=0)
                            {
                                unit.state[7]=0;
                            } else
                            {
                                unit.state[7]=1;
                            }
                        }
                        break;
                    }

            }
        } else
        if(unit.state[8]==5)
        {
            // Holding beside the player still fires every 150 ms. After 1000 ms the unit falls
            // back to a 2000 ms wait in stage 0.
            unit.state[6]-=j;
            unit.state[5]-=j;
            if((unit.state[5])<=0)
            {
                unit.state[8]=0;
                unit.state[5]=2000;
            }
            if((unit.state[6])<0)
            {
                GameState.performAction(i, -1,0,-1);
                GameState.updateCorners(i);
                unit.state[6]=150;
            }
        }
        // Whatever the stage, the animation advances and the unit's map cell is updated.
        unit.advance(j);
        TileMap.placeUnit(i);
    }

    /**
     * Two unrelated behaviours share this method. When GameState.timeSlot is 0, it runs a periodic
     * strike loop and a vertical lift. Otherwise it runs a rise, wait and slide cycle in state[10]
     * and posY.
     */
    public static final void updateHelicopter(int i, int j)
    {
        // state[11] gets a small bob offset: the sine of elapsedTime/8, doubled and divided by
        // 1024.
        SpriteAnimator unit;
        (unit=GameState.units[i]).state[11]=((GameState.getSine(GameState.elapsedTime>>3)<<1)>>10);
        if(GameState.timeSlot==0)
        {
            // k, l and self are local copies of j, i and unit.
            int k=j;
            int l=i;
            SpriteAnimator self=GameState.units[l];
            // While soldiersDown is set, state[5] counts down a 200 ms volley timer, and state[6]
            // goes up by one on every call.
            if(GameState.soldiersDown)
            {

                self.state[5]-=k;
                self.state[6]++;
                if(self.state[5]<0)
                {
                    self.state[5]=200;
                    // Walks the sprites from spriteCount-1 down to 1, so unit 0 is never scanned.
                    // Unless the end scene has started, the first living kind 22 or 15 unit past
                    // column 17 becomes the volley target.
                    int other=GameState.spriteCount;
                    boolean noTargetYet=true;
                    do
                    {
                        if(--other<=0)
                            break;
                        if(noTargetYet && !GameState.endSceneStarted)
                        {
                            if((GameState.units[other].kind==22 || GameState.units[other].kind==15) && GameState.units[other].posX>>16>17 && GameState.units[other].health>0)
                            {
                                GameState.performAction(l, other,0,-1);
                                noTargetYet=false;
                            }
                        }
                        // A kind 22 unit re-aims at the helicopter unit when the call count modulo
                        // its aimPeriod is below 3. For example, aimPeriod 10 re-aims on counts
                        // ending in 0, 1 or 2, and only on calls where a volley fires.
                        if(GameState.units[other].kind==22 && self.state[6]%GameState.units[other].aimPeriod<3)
                        {
                            GameState.aimAt(other, GameState.units[GameState.helicopterIndex].posX, GameState.units[GameState.helicopterIndex].posY);
                            GameState.updateCorners(other);
                        }
                    } while(true);
                    // With no target found, the volley goes at unit 0.
                    if(noTargetYet)
                        GameState.performAction(l, 0,0,-1);
                    GameState.updateCorners(l);
                }
            }
            if(self.state[8]==4)
            {
                if(self.state[10]>19660800)
                {
                    self.health=0;
                } else
                {
                    // The player's lift speed in state[9] climbs by 551 per tick up to 16550.
                    // Above 19660800 (300 cells in 16.16) the unit's health drops to 0.
                    if(GameState.units[GameState.helicopterIndex].state[9]<16550)
                        GameState.units[GameState.helicopterIndex].state[9]=(Math.min(GameState.units[GameState.helicopterIndex].state[9]+551, 16550));
                    // At the full speed of 16550 and k = 20, state[10] grows by 331000 per call,
                    // about five cells in 16.16.
                    self.state[10]+=GameState.units[GameState.helicopterIndex].state[9]*k;
                }
            } else
            if(self.state[8]==5)
                if(GameState.units[GameState.helicopterIndex].state[10]>655360)
                    self.state[10]-=k*8550;
        } else
        {
            // Units with active set to 1 are frozen in this branch.
            if(unit.active!=1)
            {
                int lowY=unit.state[1]<<16;
                int highY=unit.state[3]<<16;
                int direction=unit.state[7]==0 ? 1 : -1;
                // Keeps state[10] between maxLift (20 cells) and minLift (-160 cells) in 16.16.
                // Mode 0 waits 2000 ms, mode 1 waits 1000 ms, and any other mode waits 4000 ms.
                int maxLift=0x140000;
                int minLift=-10485760;
                int mode=unit.state[4];
                int waitTime=mode==0 ? 2000 : ((mode==1 ? 1000 : 4000));
                // Stage 2 moves state[10] up when state[7] is 0 and down otherwise. Rising speeds
                // per ms are 12000, 9550 or 16550 by mode, and falling speeds are 8000 or 8550.
                if(unit.state[8]==2)
                {
                    int speed;
                    if(mode==0)
                        speed=direction==1 ? 12000 : 8000;
                    else
                    if(mode==1)
                        speed=direction==1 ? 9550 : 8550;
                    else
                    speed=direction==1 ? 16550 : 8550;
                    unit.state[10]+=direction*speed*j;
                    // At the top, mode 0 waits, and mode 2 waits after firing action 4. Mode 1
                    // goes to slide stage 3, with state[9] set only when posY sits exactly on lowY
                    // or highY. Any other posY keeps the previous state[9].
                    if(unit.state[10]>=maxLift && direction==1)
                    {
                        unit.state[10]=maxLift;
                        unit.state[7]=1;
                        unit.state[5]=waitTime;
                        if(mode==0)
                            unit.state[8]=0;
                        else
                        if(mode==2)
                        {
                            unit.state[8]=0;
                            GameState.performAction(i, 0,4,-1);
                            GameState.updateCorners(i);
                        } else
                        if(mode==1)
                        {
                            unit.state[8]=3;
                            if(unit.posY==lowY)
                            {
                                unit.state[9]=0;
                            } else
                            if(unit.posY==highY)
                            {
                                unit.state[9]=1;
                            }
                        }
                    } else
                    if(unit.state[10]<=minLift && direction==-1)
                    {
                        // At the bottom, the unit waits and turns to rise. Its health percentage
                        // against Board.unitFlags[19][9] then picks the next mode from the first
                        // GameTables.penaltyTable row it meets, and if no row matches the mode is
                        // kept.
                        unit.state[10]=minLift;
                        unit.state[8]=0;
                        unit.state[7]=0;
                        unit.state[5]=waitTime;
                        int healthPercent=(unit.health*100)/Board.unitFlags[19][9];
                        for(int row=0; row<GameTables.penaltyTable.length; row++)
                            if(healthPercent>=GameTables.penaltyTable[row][0])
                            {
                                unit.state[4]=GameTables.penaltyTable[row][1];
                                break;
                            }

                    }
                } else
                if(unit.state[8]==3)
                {
                    // Stage 3 slides posY by 150 per ms toward highY (state[9] 0) or toward lowY.
                    // It then waits in stage 0 with state[9] flipped for the next slide, and fires
                    // every 150 ms while sliding.
                    int slideDir=unit.state[9]==0 ? 1 : -1;
                    unit.posY+=slideDir*150*j;
                    if(unit.posY>=highY && slideDir==1)
                    {
                        unit.posY=highY;
                        unit.state[8]=0;
                        unit.state[9]=1;
                    } else
                    if(unit.posY<=lowY && slideDir==-1)
                    {
                        unit.posY=lowY;
                        unit.state[8]=0;
                        unit.state[9]=0;
                    }
                    unit.state[6]-=j;
                    if((unit.state[6])<=0)
                    {
                        unit.state[6]=150;
                        GameState.performAction(i, -1,0,-1);
                        GameState.updateCorners(i);
                        return;
                    }
                } else
                if(unit.state[8]==0)
                {
                    // In mode 0 the unit also fires every 200 ms while waiting at or above lift
                    // level 0.
                    if(mode==0 && unit.state[10]>=0)
                    {
                        unit.state[6]-=j;
                        if((unit.state[6])<=0)
                        {
                            unit.state[6]=200;
                            GameState.performAction(i, -1,0,-1);
                            GameState.updateCorners(i);
                        }
                    }
                    unit.state[5]-=j;
                    if(unit.state[5]<0)
                    {
                        // Before rising again, modes 0 and 2 take the player's posY when state[10]
                        // is at or below 0.
                        if(unit.state[10]<=0 && (mode==0 || mode==2))
                            unit.posY=GameState.units[0].posY;
                        unit.state[8]=2;
                    }
                }
            }
        }
    }

    /**
     * Scripted sequence 0 → 1 → 2 → 3 → 50. Each step ends when crashTime reaches its limit, and
     * crashStep 50 does nothing further.
     */
    public static final void tickCrashScene(int dt)
    {
        // The helicopter unit's animation advances on every call, including in step 50.
        SpriteAnimator player;
        (player=GameState.units[GameState.helicopterIndex]).advance(dt);
        switch(crashStep)
        {
        case 0:
        {
            // Step 0 moves the unit up by 37 per ms, stopping at row state[1]. It also raises
            // state[10] by 2137 per ms up to 1310720, which 4000 ms at that rate would pass about
            // eight times over. When the step ends, the camera centres on the unit.
            player.posY-=dt*37;
            player.state[10]+=dt*2137;
            int minY=player.state[1]<<16;
            int maxLift=1310720;
            if(player.posY<=minY)
                player.posY=minY;
            if(player.state[10]>=maxLift)
                player.state[10]=maxLift;
            if(crashTime>=4000)
            {
                crashTime=0;
                crashStep=1;
                GameState.centerOn(GameState.helicopterIndex);
                return;
            }
            break;
        }
        case 1:
        {
            player.state[10]+=dt*2137;
            int maxLift=1310720;
            // The angle runs from 64 at crashTime 0 to 576 at 3000 ms, e.g. 1500 ms gives 64+256 =
            // 320. The sine is scaled by 1310720/1024.
            player.state[10]=GameState.getSine(64+(crashTime<<8<<1)/3000)*1310720>>10;
            // Each effect sprite that finishes restarts at sequence 0, and two random values are
            // drawn each time one restarts.
            for(int effect=0; effect<GameState.effects.length; effect++)
            {
                GameState.effects[effect].advance(dt);
                if(GameState.effects[effect].isFinished())
                {
                    GameState.effects[effect].selectSequence(0, 1);
                    GameState.nextRandom();
                    GameState.nextRandom();
                }
            }
            if(crashTime>=3000)
            {
                player.state[10]=maxLift;
                crashTime=0;
                crashStep=2;
                accumulated=0;
                GameState.centerOn(0);
                return;
            }
            break;
        }
        case 2:
            // Step 2 drops state[10] faster and faster. For example, two 50 ms calls raise
            // accumulated to 1500 and then 3000, and drop state[10] by 75000 and then 150000.
            accumulated+=dt*30;
            player.state[10]-=accumulated*dt;
            if(crashTime>=3000)
            {
                crashTime=0;
                crashStep=3;
                // endTimer starts at 1000 as the last 3000 ms step begins.
                GameState.endTimer=1000;
                return;
            }
            break;
        case 3:
            // Step 3 only waits. In step 50 no case matches, so nothing further changes.
            if(crashTime>=3000)
            {
                crashStep=50;
                GameState.endSceneStarted=true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Scripted sequence 0 → 2 → 5 → 50. leaderTime restarts on each step except the last.
     */
    public static final void tickLeaderScene(int dt)
    {
        // Points targetIndex at the leader on every call, replacing any other target while the
        // scene runs.
        GameState.targetIndex=GameState.leaderIndex;
        accumulator+=dt;
        switch(leaderStep)
        {
        case 0:
            // Step 0 keeps the leader's state[12] at 0 for 2000 ms. It then starts the end scene,
            // centres on the leader and moves to step 2.
            GameState.units[GameState.targetIndex].state[12]=0;
            if(leaderTime>=2000)
            {
                GameState.endSceneStarted=true;
                leaderTime=0;
                GameState.centerOn(GameState.leaderIndex);
                leaderStep=2;
                return;
            }
            break;
        case 2:
            if(leaderTime>=1000)
            {
                leaderTime=0;
                leaderStep=5;
                GameState.units[GameState.targetIndex].selectSequence(1, GameState.units[GameState.targetIndex].getFrameCount()-1);
                return;
            }
            break;
        case 5:
            // After 2000 ms in step 5, the camera returns to unit 0.
            if(leaderTime>=2000)
            {
                leaderStep=50;
                GameState.endSceneStarted=true;
                GameState.centerOn(0);
            }
            break;
        default:
            break;
        }
    }

    /**
     * active 1 means the unit is paused until bannerTime runs out; active 2 means it walks for
     * 1000..3999 ms in one of four headings, 0, 2, 4 or 6.
     */
    public static final void updateWanderer(int i, int j)
    {
        // timer goes down by j on every call, in both the paused and the walking state.
        SpriteAnimator unit;
        (unit=GameState.units[i]).timer-=j;
        if(unit.active==1)
        {
            if(unit.timer<=0)
            {
                // A new walk lasts 1000 ms plus nextRandom()%3000, in heading 0, 2, 4 or 6. It
                // uses animation sequence heading/2.
                unit.timer=1000+GameState.nextRandom()%3000;
                unit.state[0]=2*(GameState.nextRandom()%4);
                unit.active=2;
                unit.selectSequence(unit.state[0]/2,-1);
                return;
            }
        } else
        {
            if(unit.timer<=0)
            {
                // When a walk's time runs out, the pause length is set, but the unit still moves
                // on this call.
                unit.timer=GameState.nextRandom()%4000;
                unit.active=1;
            }
            // The angle is heading*32, e.g. heading 2 gives 64. Each speed is 100 scaled by the
            // sine or minus the cosine, divided by 1024.
            int sineStep=GameState.getSine((unit.state[0]<<8)/8)*100>>10;
            int step=-GameState.getCosine((unit.state[0]<<8)/8)*100>>10;
            // Axis 1 gets the cosine-based step first, then axis 0 gets the sine-based one, and a
            // zero step skips that axis. moveSprite is called again with the unspent time until
            // the time is used up.
            int axis=2;
            while(--axis>=0)
            {
                if(step!=0)
                {
                    int remaining=j;
                    while((remaining-=GameState.moveSprite(i, step, remaining, axis, 0))>0) {}
                }
                step=sineStep;
            }
            TileMap.placeUnit(i);
            unit.advance(j);
        }
    }

    /**
     * Acts only while the end scene has not started and the player stands below map row 47 and
     * left of column 33. Each such call sets the TileMap.BLOCKED bits with setCellBits(33, 52, 1,
     * 1).
     */
    public static void updateNearby(int unitIndex, int deltaTime) {

        if (!GameState.endSceneStarted && GameState.units[0].cell / TileMap.mapWidth > 47
                && GameState.units[0].cell % TileMap.mapWidth < 33) {
            TileMap.setCellBits(33, 52, 1, 1, TileMap.BLOCKED);
            SpriteAnimator unit;
            if ((unit = GameState.units[unitIndex]).health > 0) {
                // A living unit within seven cells (458752 in 16.16) of a living player counts
                // state[6] down. Every 3000 ms it plays sequence 1 and performs action 2.
                if (GameState.withinRange(unit.posX - GameState.units[0].posX, unit.posY - GameState.units[0].posY,
                                458752) && GameState.units[0].health > 0) {
                    unit.state[6] -= deltaTime;
                    if (unit.state[6] <= 0) {
                        unit.state[6] = 3000;
                        unit.selectSequence(1, 1);
                        GameState.performAction(unitIndex, -1, 2, -1);
                        return;
                    }
                }
            } else if (unit.state[6] > 0) {
                // After death, state[6] finishes its countdown and then this unit's mission events
                // fire once, since state[6] is no longer above 0 afterwards. If the player is dead
                // at that moment, the events are not fired.
                unit.state[6] -= deltaTime;
                if (unit.state[6] <= 0 && GameState.units[0].health > 0) {
                    Achievements.fireEvents(unitIndex);
                }
            }
        }
    }

    /**
     * Picks a scored cell beside the low-cover blocks near the unit and starts a path to it. It
     * returns true only after findPath succeeds. It returns false when the unit is dead, stays
     * put, or is too far from the best cell. It calls beginFlee when the player is over 14 cells
     * away or the path fails.
     */
    public static final boolean planMove(int index) {
        SpriteAnimator unit = GameState.units[index];
        SpriteAnimator player = GameState.units[0];

        if (unit.health <= 0) {
            return false;
        }

        int mapW = TileMap.mapWidth;
        int mapSize = mapW * TileMap.mapHeight;
        int playerX = player.posX >> 16;
        int playerY = player.posY >> 16;
        int startCell = unit.cell;

        if (GameState.manhattanDistance(startCell, player.cell) > 14) {
            GameState.beginFlee(index);
            return false;
        }

        // A line-of-fire result of 0 from the player to the unit, together with 2 from the unit to
        // the player, keeps the unit where it is.
        if (GameState.lineOfFire(0, playerX, playerY, index, unit.posX >> 16, unit.posY >> 16, false, 0) == 0) {
            if (GameState.lineOfFire(index, unit.posX >> 16, unit.posY >> 16, 0, playerX, playerY, false, 0)
                    == 2) {
                return false;
            }
        }

        // Saves state[6] in state[10] and sets it to 2 while the map is scored. It is put back
        // once the best cell is found.
        unit.state[10] = unit.state[6];
        unit.state[6] = 2;
        // Every cell starts at -100. A score of -128 marks a cell ruled out, and scores are stored
        // as bytes.
        for (int i = GameState.cellScores.length; --i >= 0; ) {
            GameState.cellScores[i] = -100;
        }

        for (int i = GameState.spriteCount; --i >= 0; ) {
            SpriteAnimator obstacle = GameState.units[i];
            // Only sprites whose kind has Board.unitFlags column 5 equal to 1 seed the scoring,
            // and only when within six Manhattan cells of the unit.
            if (Board.unitFlags[obstacle.kind][5] != 1) {
                continue;
            }
            int obstacleCell = obstacle.cell;
            if (GameState.cellScores[obstacleCell] != -128
                    && GameState.manhattanDistance(startCell, obstacleCell) <= 6) {
                // index2, unit2, otherUnit and the underscored names are local copies of index,
                // obstacle, the moving unit and the map size.
                int index2 = index;
                SpriteAnimator unit2 = obstacle;
                SpriteAnimator otherUnit = GameState.units[index2];
                // notMoving is true when the player's state[6] is not 2, which is the value turnTo
                // sets.
                boolean notMoving = (GameState.units[0].state[6] != 2);
                int _mapW = TileMap.mapWidth;
                int _mapSize = _mapW * TileMap.mapHeight;
                // A cover cell that equals the cell the player faces loses 5 from its bonus.
                int facingNeighbor2 = GameState.getFacingNeighbor(0);
                int facingX2 = facingNeighbor2 % _mapW;
                int facingY2 = facingNeighbor2 / _mapW;
                int playerX2 = GameState.units[0].posX >> 16;
                int playerY2 = GameState.units[0].posY >> 16;
                int dx = 0;
                // Walks left (dx) from the obstacle, and up (dy) from each of those cells, while
                // the cells are low cover. Every cover cell in that block gets its four neighbours
                // scored, and an index of 0 or below ends a walk.
                while (obstacleCell - dx > 0 && TileMap.isLowCover(obstacleCell - dx)) {
                    int cellX = (unit2.posX >> 16) - dx;
                    int dy = 0;
                    while (obstacleCell - dx - dy * _mapW > 0
                            && TileMap.isLowCover(obstacleCell - dx - dy * _mapW)) {
                        int cellY = (unit2.posY >> 16) - dy;
                        int cell = cellY * _mapW + cellX;
                        // Each neighbour starts at minus four times its Manhattan distance from
                        // the moving unit, so nearer cells score higher. For example, three cells
                        // away starts at -12.
                        costLeft =
                                -(GameState.manhattanDistance(otherUnit.cell, cell - 1) << 2);
                        costUp =
                                -(GameState.manhattanDistance(otherUnit.cell, cell - _mapW) << 2);
                        costRight =
                                -(GameState.manhattanDistance(otherUnit.cell, cell + 1) << 2);
                        costDown =
                                -(GameState.manhattanDistance(otherUnit.cell, cell + _mapW) << 2);
                        // Obstacles whose kind has Board.unitFlags column 7 equal to 0 add 10 to
                        // all four neighbours.
                        int bonus = Board.unitFlags[unit2.kind][7] == 0 ? 10 : 0;
                        if (Math.abs(cellX - facingX2) < 1 && Math.abs(cellY - facingY2) < 1) {
                            bonus -= 5;
                        }

                        // Left neighbor
                        if (cell % TileMap.mapWidth != 0) {
                            // A neighbour already at -128, blocked, or held or claimed by another
                            // active unit is itself set to -128 and ignored for the rest of the
                            // scan.
                            if (GameState.cellScores[cell - 1] != -128
                                    && !TileMap.isBlocked(cell - 1)
                                    && Achievements.isReachable(index2, cell - 1)) {
                                // A neighbour two cells away (-8), with a player line-of-fire
                                // result other than 2 (+20), with the player not in mode 2 (+10)
                                // and a bonus of 10, ends at 32. A result of 2 subtracts 200
                                // instead.
                                if (GameState.lineOfFire(0, playerX2, playerY2, index2, cellX - 1,
                                        cellY, true, cell) != 2) {
                                    costLeft += 20;
                                } else {
                                    costLeft -= 200;
                                }
                                if (notMoving || GameState.lineOfFire(index2, cellX - 1, cellY, 0,
                                        playerX2, playerY2, true, facingNeighbor2) == 2) {
                                    costLeft += 10;
                                }
                            } else {
                                GameState.cellScores[cell - 1] = -128;
                            }
                        }

                        // Right neighbor
                        if (cell % _mapW != _mapW - 1) {
                            if (GameState.cellScores[cell + 1] != -128
                                    && !TileMap.isBlocked(cell + 1)
                                    && Achievements.isReachable(index2, cell + 1)) {
                                if (GameState.lineOfFire(0, playerX2, playerY2, index2, cellX + 1,
                                        cellY, true, cell) != 2) {
                                    costRight += 20;
                                } else {
                                    costRight -= 200;
                                }
                                if (notMoving || GameState.lineOfFire(index2, cellX + 1, cellY, 0,
                                        playerX2, playerY2, true, facingNeighbor2) == 2) {
                                    costRight += 10;
                                }
                            } else {
                                GameState.cellScores[cell + 1] = -128;
                            }
                        }

                        // Top neighbor
                        if (cell > _mapW) {
                            if (GameState.cellScores[cell - _mapW] != -128
                                    && !TileMap.isBlocked(cell - _mapW)
                                    && Achievements.isReachable(index2, cell - _mapW)) {
                                if (GameState.lineOfFire(0, playerX2, playerY2, index2, cellX,
                                        cellY - 1, true, cell) != 2) {
                                    costUp += 20;
                                } else {
                                    costUp -= 200;
                                }
                                if (notMoving || GameState.lineOfFire(index2, cellX, cellY - 1, 0,
                                        playerX2, playerY2, true, facingNeighbor2) == 2) {
                                    costUp += 10;
                                }
                            } else {
                                GameState.cellScores[cell - _mapW] = -128;
                            }
                        }

                        // Bottom neighbor
                        if (cell + _mapW < _mapSize) {
                            if (GameState.cellScores[cell + _mapW] != -128
                                    && !TileMap.isBlocked(cell + _mapW)
                                    && isReachable(index2, cell + _mapW)) {
                                if (GameState.lineOfFire(0, playerX2, playerY2, index2, cellX,
                                        cellY + 1, true, cell) != 2) {
                                    costDown += 20;
                                } else {
                                    costDown -= 200;
                                }
                                if (notMoving || GameState.lineOfFire(index2, cellX, cellY + 1, 0,
                                        playerX2, playerY2, true, facingNeighbor2) == 2) {
                                    costDown += 10;
                                }
                            } else {
                                GameState.cellScores[cell + _mapW] = -128;
                            }
                        }

                        // The cover cell itself is set to -128, so it can never be picked as the
                        // best cell.
                        GameState.cellScores[cell] = -128;
                        costLeft += bonus;
                        costRight += bonus;
                        costUp += bonus;
                        costDown += bonus;

                        // A neighbour's score is stored only if it is at least 0 and beats the
                        // current score. cameFrom records the cover cell it came from. The checks
                        // on obstacleCell also keep the original obstacle off the map edge in that
                        // direction.
                        if (cell % _mapW != 0 && GameState.cellScores[cell - 1] != -128
                                && costLeft >= 0 && obstacleCell % TileMap.mapWidth > 0
                                && GameState.cellScores[cell - 1] < costLeft) {
                            GameState.cellScores[cell - 1] = (byte) costLeft;
                            GameState.cameFrom[cell - 1] = (short) cell;
                        }
                        if (cell > _mapW && GameState.cellScores[cell - _mapW] != -128
                                && costUp >= 0 && obstacleCell / TileMap.mapWidth > 0
                                && GameState.cellScores[cell - _mapW] < costUp) {
                            GameState.cellScores[cell - _mapW] = (byte) costUp;
                            GameState.cameFrom[cell - _mapW] = (short) cell;
                        }
                        if (cell % _mapW != _mapW - 1 && GameState.cellScores[cell + 1] != -128
                                && costRight >= 0
                                && obstacleCell % TileMap.mapWidth < TileMap.mapWidth - 1
                                && GameState.cellScores[cell + 1] < costRight) {
                            GameState.cellScores[cell + 1] = (byte) costRight;
                            GameState.cameFrom[cell + 1] = (short) cell;
                        }
                        if (cell + _mapW < _mapSize && GameState.cellScores[cell + _mapW] != -128
                                && costDown >= 0
                                && obstacleCell / TileMap.mapWidth < TileMap.mapHeight - 1
                                && GameState.cellScores[cell + _mapW] < costDown) {
                            GameState.cellScores[cell + _mapW] = (byte) costDown;
                            GameState.cameFrom[cell + _mapW] = (short) cell;
                        }

                        dy++;
                    }
                    dx++;
                }
            }
        }

        // Find best cell
        byte bestScore = -128;
        // The highest score wins. On a tie the higher cell index is kept, since the scan runs
        // downward and only a larger score replaces the best. A -100 cell can win when nothing
        // scored 0 or more.
        int bestCell = -1;
        for (int i = mapSize; --i >= 0; ) {
            if (GameState.cellScores[i] > bestScore) {
                bestScore = GameState.cellScores[i];
                bestCell = i;
            }
        }

        // Puts back the state[6] value saved before scoring.
        unit.state[6] = unit.state[10];

        // When state[16] is 0, the unit moves only to a cell within five Manhattan cells.
        if (unit.state[16] == 0) {
            int dist = GameState.manhattanDistance(startCell, bestCell);
            if (dist > 5) {
                return false;
            }
        }

        // Staying put is refused when the restored mode is 2. Otherwise state[2] becomes -1, so
        // the increment below brings it to 0.
        if (bestCell == startCell) {
            if (unit.state[6] == 2) return false;
            unit.state[2] = -1;
        }

        // Action 3 and the unit timer are set before the path check, so they apply even when the
        // unit then flees.
        GameState.setAction(index, 3);
        GameState.setUnitTimer(index, true);

        short stepIndex = bestCell != -1 ? GameState.cameFrom[bestCell] : -1;
        // A best score below 0 or a failed findPath makes the unit flee.
        if (bestCell != -1 && bestScore >= 0
                && GameState.findPath(unit, bestCell % mapW, bestCell / mapW, -1)) {
            // A unit with state[16] of 2 or more and no partner links the first other active unit
            // that has no partner, is in mode 2, and gets results 0 from the player and 2 toward
            // the player. That partner switches to mode 8, and its index goes into this unit's
            // state[13].
            if (unit.state[16] >= 2) {
                if (GameState.units[index].state[13] == 0) {
                    int playerX2 = GameState.units[0].posX >> 16;
                    int playerY2 = GameState.units[0].posY >> 16;
                    int count = GameState.activeCount;
                    while (--count > 0) {
                        int childId = GameState.activeIndices[count];
                        SpriteAnimator partner;
                        if (childId != index && (partner = GameState.units[childId]).state[13] == 0
                                && partner.state[6] == 2
                                && GameState.lineOfFire(0, playerX2, playerY2, childId, partner.posX >> 16,
                                        partner.posY >> 16, false, 0) == 0
                                && GameState.lineOfFire(childId, partner.posX >> 16, partner.posY >> 16,
                                        0, playerX2, playerY2, false, 0) == 2) {
                            partner.state[6] = 8;
                            partner.state[5] = 0;
                            GameState.units[index].state[13] = childId;
                            break;
                        }
                    }
                }
            }
            // frameTimes[0] holds the cover cell's index, and state[3] and state[4] hold its
            // column and row.
            unit.frameTimes[0] = stepIndex;
            unit.state[2]++;
            unit.state[3] = stepIndex % mapW;
            unit.state[4] = stepIndex / mapW;
            return true;
        } else {
            GameState.beginFlee(index);
            return false;
        }
    }



    /**
     * Returns false when another active unit (activeIndices entries 1 and up, apart from
     * unitIndex) stands on the cell, or is in mode 3 with frameTimes[1] pointing at it.
     */
    private static boolean isReachable(int unitIndex, int cellIndex) {
        int i = GameState.activeCount;
        while (--i > 0) {
            if (unitIndex == GameState.activeIndices[i]) continue;
            SpriteAnimator other = GameState.units[GameState.activeIndices[i]];
            if (other.cell == cellIndex) return false;
            if (other.state[6] == 3 && other.frameTimes[1] == cellIndex) {
                return false;
            }
        }
        return true;
    }

    /**
     * A negative timer triggers a new cover plan and resets the timer to 1000 ms. Otherwise the
     * unit tries to engage. The timer is not decreased here.
     */
    public static final void decideAttack(int i)
    {
        SpriteAnimator unit;
        if((unit=GameState.units[i]).timer<0)
        {
            unit.timer=1000;
            planMove(i);
            return;
        }
        engage(i);
    }

    /**
     * Acts only within 5 cells (0x50000) of a living player and with a clear path. Beyond 7 cells,
     * a unit whose state[16] is not 3 flees while the player is idle.
     */
    public static final void engage(int i)
    {
        SpriteAnimator unit;
        if(!GameState.withinRange((unit=GameState.units[i]).posX-GameState.units[0].posX, unit.posY-GameState.units[0].posY, 0x50000))
        {
            if(unit.state[16]!=3 && GameState.units[0].state[6]==2 && !GameState.withinRange(unit.posX-GameState.units[0].posX, unit.posY-GameState.units[0].posY, 7 << 16))
                GameState.beginFlee(i);
            return;
        }
        if(!GameState.isUnitPathClear(i, 0,false))
            return;
        if(GameState.units[0].health<=0)
            return;
        // Acts when state[5] is negative, saving state[6] in state[10]. Units with state[16] 3
        // take action 7 only within six cells. Others take action 4, and state[11] is set to the
        // smaller of GameTables.dirCodes[state[16]] and state[15].
        if(unit.state[5]<0)
        {
            unit.state[10]=unit.state[6];
            if(unit.state[16]==3)
            {
                if(GameState.isUnitPathClear(i, 0, false) && GameState.withinRange(unit.posX-GameState.units[0].posX, unit.posY-GameState.units[0].posY, 0x60000))
                    GameState.setAction(i, 7);
                return;
            }
            GameState.setAction(i, 4);
            unit.state[11]=Math.min(GameTables.dirCodes[unit.state[16]], unit.state[15]);
        }
    }

    /**
     * Returns true when the unit ends in mode 2, including when it was already in mode 2 and
     * canMove refused. It returns false during mode 5 or when units or the unit is null.
     */
    public static final boolean turnTo(int i, int command)
    {
        if(GameState.mode==5)
            return false;
        if(GameState.units==null)
            return false;
        SpriteAnimator unit;
        if((unit=GameState.units[i])==null)
            return false;
        if(GameState.canMove(i, command))
        {
            int previous;
            // Assigns 2 and compares it with the old value in one step, so the turn setup runs
            // only on a change of mode. A unit already in mode 2 keeps its old facing. state[0]
            // becomes command*3/2, e.g. command 4 gives 6.
            if((previous = unit.state[6])!=(unit.state[6]=2))
            {
                // Kinds 1 to 4 have their unit timer stopped and any partner released. Other kinds
                // re-run the region triggers.
                if(unit.kind>=1 && unit.kind<=4)
                {
                    GameState.setUnitTimer(i, false);
                    unlinkPartner(i);
                }
                else
                    GameState.triggerRegions(true);
                unit.state[1]=command;
                unit.state[0]=(command*3)/2;
                // Unit 0 in campaign mode 1 uses the player sprite set, and every other case uses
                // the enemy set, with one sequence per pair of commands.
                if(i==0 && GameState.campaignMode==1)
                    unit.selectSequence(Board.playerSpriteBase + (command/2), -1);
                else
                    unit.selectSequence(Board.enemySpriteBase + (command/2), -1);
            }
        }
        if(unit.state[6]==2)
            return true;
        else
            return false;
    }

    /**
     * Shows the tip for 3000 ms when GameState.isTipLeft allows it, and clears its bit in
     * tipsLeft. Tip 8 keeps its bit, so it can appear again. Returns whether the tip was shown.
     */
    public static boolean showTip(int flagId) {
        if (GameState.isTipLeft(flagId)) {
            GameState.tipTime = 3000;
            GameState.tipTextId = Board.tipTextIds[flagId];
            GameState.showTipText(false);
            if (flagId != 8)
                GameState.tipsLeft &= ~(1 << flagId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * state[13] holds the partner's index, and 0 means no partner. A partner in mode 8 goes back
     * to 2, its saved mode becomes 2, and the link is cleared.
     */
    public static final void unlinkPartner(int unitIndex)
    {
        int i;

        if( (i = GameState.units[unitIndex].state[13])>0 )
        {
            if(GameState.units[i].state[6]==8)
                GameState.units[i].state[6]=2;

            GameState.units[i].state[10]=2;
            GameState.units[unitIndex].state[13]=0;
        }
    }
    public static final boolean startVault(int direction)
    {
        int step = 1;
        SpriteAnimator player;
        if((player = GameState.units[0]).state[6]==2)
        {
            if(player.state[1]!=direction)
                return false;
        } else
        if(player.state[6]==1)
        {
            if(player.state[1]!=direction)
                return false;
            // In mode 1, state[0] must lie inside a window of the 12-step ring. Direction 2 gives
            // i = 7 and k = 11, so 7 to 11 is allowed. Direction 4 gives i = 10 and k = 2, which
            // wraps, so only values from 10 up or from 2 down pass.
            int i = (((direction*3)/2)%12+4)%12;
            int k = (i+4)%12;
            if(i>k)
            {
                if(player.state[0]<i && player.state[0]>k)
                    return false;
            } else
            if(player.state[0]<i || player.state[0]>k)
                return false;
        } else
        {
            return false;
        }
        int animationSegment = 6;
        int offsetX = 0;
        int offsetY = 0;
        int playerCellX = player.posX>>16;
        int playerCellY = player.posY>>16;
        // Each case checks that the landing point two cells away stays on the map, and sets the
        // cell step and animation segment. Direction 2 keeps step 1 and segment 6, and any other
        // direction keeps zero offsets.
        switch(direction)
        {
        case 0:
            if(playerCellY<2)
                return false;
            offsetY = -2;
            step = -TileMap.mapWidth;
            animationSegment = 4;
            break;

        case 2:
            if(playerCellX>TileMap.mapWidth-3)
                return false;
            offsetX = 2;
            break;

        case 4:
            if(playerCellY>TileMap.mapHeight-3)
                return false;
            offsetY = 2;
            step = TileMap.mapWidth;
            animationSegment = 0;
            break;

        case 6:
            if(playerCellX<2)
                return false;
            offsetX = -2;
            step = -1;
            animationSegment = 2;
            break;
        }
        // The adjacent cell must be low cover, the cell two steps away must not be blocked, and
        // the player must be allowed to move that way.
        if(!TileMap.isLowCover(player.cell + step) || TileMap.isBlocked(player.cell + step * 2) || !GameState.canMove(0, direction))
            return false;
        // Saves the current target in GameState.count, which stepTowardTarget uses when
        // targetIndex is -1 on landing.
        GameState.count = GameState.targetIndex;
        player.state[2] = animationSegment;
        // state[10] keeps the pre-vault mode for landing. state[3] and state[4] are the 16.16
        // landing point, and frameTimes holds the jumped cell's column and row.
        player.state[10] = player.state[6];
        player.active = 5;
        player.state[6] = 6;
        player.state[3] = player.posX + (offsetX<<16);
        player.state[4] = player.posY + (offsetY<<16);
        player.frameTimes[0] = ((player.cell + step) % TileMap.mapWidth);
        player.frameTimes[1] = ((player.cell + step) / TileMap.mapWidth);
        player.selectSequence(Board.stepSpriteBase + (direction/2), -1);
        return true;
    }

    /**
     * Moves the vaulting player toward state[3] and state[4]. On arrival it attacks any kind 1 to
     * 4 unit in the landing cell, then either turns along the segment or restores the saved mode.
     * Until then, the player is placed on the map at a substitute point based on the jumped cell.
     */
    public static final void stepTowardTarget(int index, int delta)
    {
        int arrived = 0;
        SpriteAnimator player = GameState.units[0];
        // Each axis moves up to 2*state[18]*delta per call, e.g. 300 and 40 give 24000, and never
        // overshoots the goal.
        int stepSize = Math.abs((player.state[18]*delta)<<1);
        if(player.posX<player.state[3])
            player.posX = Math.min(player.posX+stepSize, player.state[3]);
        else
        if(player.posX>player.state[3])
            player.posX = Math.max(player.posX-stepSize, player.state[3]);
        if(player.posY<player.state[4])
            player.posY = Math.min(player.posY+stepSize, player.state[4]);
        else
        if(player.posY>player.state[4])
            player.posY = Math.max(player.posY-stepSize, player.state[4]);
        if(player.posX==player.state[3] && player.posY==player.state[4])
        {
            arrived = 1;
            GameState.followingPath = true;
            TileMap.playerLanded = true;
            GameState.isDebugMode = true;
            GameState.pickNearestTarget();
            // Follows the chain of units in the landing cell until a kind 1 to 4 unit is found or
            // the chain ends at -1.
            int other = TileMap.getUnitAt((player.posX>>16)+(player.posY>>16)*TileMap.mapWidth);
            do
            {
                if(other==-1)
                    break;
                if(GameState.units[other].kind>=1 && GameState.units[other].kind<=4)
                    break;
                other = TileMap.getNextUnit(other);
            } while(true);
            if(other!=-1)
            {
                GameState.vaultAttacked = true;
                // knockDown's action 3 reads vaultAttacked to choose trigger 5 or 17.
                GameState.attackUnit(other, 3, player.state[1],0,0);
            }
            player.active = 1;
            player.state[6] = 10;
            GameState.delayTimer = 1;
            GameState.needsRedraw = true;
            GameState.attackPending = false;
            boolean pastTarget;
            // When there is no current target, the index saved in GameState.count by startVault is
            // used instead.
            if(GameState.targetIndex==-1)
                pastTarget = isPastTarget(GameState.count, player.state[2]);
            else
            	pastTarget = isPastTarget(GameState.targetIndex, player.state[2]);
            // When the target lies beyond the player in the segment's direction, the player turns
            // that way and turnTo sets mode 2. Otherwise a saved mode 2 becomes 0, and any other
            // saved mode is restored. After a rightward vault, segment 6 tests whether the target
            // is left of the player.
            if(pastTarget)
            {
                player.state[1] = player.state[2];
                turnTo(0, player.state[1]);
                GameState.actionFlags = 0;
            } else
            {
                player.active = 1;
                if(player.state[10]==2)
                    player.state[6] = 0;
                else
                    player.state[6] = player.state[10];
                GameState.isDebugMode = true;
            }
        }
        int done = arrived;
        int xpos = player.posX;
        int ypos = player.posY;
        int offset = player.frameTimes[0]+player.frameTimes[1]*TileMap.mapWidth;
        // In flight, segments 6 and 2 use the jumped column with y at the row plus 58982 (about
        // 0.9 cell), one row lower when the cell below holds cover. Segments 0 and 4 shift x the
        // same way. They use 72089 (about 1.1 cells) for y when only the left cell two rows down
        // is blocked.
        if(done==0)
        {
            if(player.state[2] == 6  || player.state[2] == 2 )
            {
                player.posY = (player.frameTimes[1]<<16)+58982;
                player.posX = player.frameTimes[0]<<16;
                if(player.frameTimes[1]<TileMap.mapHeight-2)
                    if(TileMap.isOccupied(offset+TileMap.mapWidth, 0))
                    {
                        if(!hasBlockingUnit(offset))
                            player.posY+=0x10000;
                    } else
                    if(TileMap.isLowCover(offset+TileMap.mapWidth))
                        player.posY+=0x10000;
            } else
            if(player.state[2] == 0 || player.state[2] == 4)
            {
                boolean leftBlocked = TileMap.isBlocked((player.frameTimes[1]+2)*TileMap.mapWidth+player.frameTimes[0]-1);
                boolean rightBlocked = TileMap.isBlocked((player.frameTimes[1]+2)*TileMap.mapWidth+player.frameTimes[0]+1);
                if(leftBlocked && !rightBlocked)
                    player.posY = (player.frameTimes[1]<<16)+72089;
                else
                    player.posY = (player.frameTimes[1]<<16)+58982;
                player.posX = player.frameTimes[0]<<16;
                if(player.frameTimes[0]<TileMap.mapWidth-2)
                    if(TileMap.isOccupied(offset+1, 0))
                    {
                        if(!hasBlockingUnit(offset))
                            player.posX+=0x10000;
                    } else
                    if(TileMap.isLowCover(offset+1))
                        player.posX+=0x10000;
                if(player.state[2]==0 && player.frameTimes[0]>0)
                    if(TileMap.isOccupied(offset+TileMap.mapWidth-1, 0))
                        player.posY+=13107;
            }
        }
        // placeUnit uses the substitute point, and then the true position is put back, so only the
        // map placement uses it.
        TileMap.placeUnit(0);
        player.posX = xpos;
        player.posY = ypos;
    }

    /**
     * Returns true when cell i is low cover and holds a unit of kind 5 to 14 or of kind 25 and
     * above.
     */
    private static boolean hasBlockingUnit(int i)
    {
        if(TileMap.isLowCover(i))
        {
            for(int j = TileMap.getUnitAt(i); j!=-1; j = TileMap.getNextUnit(j))
                if(GameState.units[j].kind==6 || (GameState.units[j].kind>=5 && GameState.units[j].kind<=14) || GameState.units[j].kind>=25)
                    return true;

        }
        return false;
    }

    /**
     * Direction 0 tests whether the target is above the player (smaller y), 2 whether it is to the
     * right, 4 below, and 6 to the left. Index -1 or any other direction gives false.
     */
    private static boolean isPastTarget(int targetIndex, int direction)
    {
        if(targetIndex==-1)
            return false;
        switch(direction)
        {
        case 0:
            if(GameState.units[targetIndex].posY<GameState.units[0].posY)
                return true;
            break;

        case 2:
            if(GameState.units[targetIndex].posX>GameState.units[0].posX)
                return true;
            break;

        case 4:
            if(GameState.units[targetIndex].posY>GameState.units[0].posY)
                return true;
            break;

        case 6:
            if(GameState.units[targetIndex].posX<GameState.units[0].posX)
                return true;
            break;
        }
        return false;
    }


    /**
     * Checks all 64 mission event slots and dispatches column 3 of each type 15 event whose column
     * 2 resolves to this unit's index.
     */
    private static void fireEvents(int indexId) {
        for (int i = 64; --i >= 0;) {
            int animInfo[];
            if ((animInfo = GameState.missionEvents[i]) == null) {
                continue;
            }
            if ((animInfo[0] == 15) && (indexId == GameState.findUnitIndex(animInfo[2]))) {
                GameState.dispatchEvent(animInfo[3]);
            }
        }
    }


    /**
     * Picks a kind 15 unit that is in line of sight, has state[0] == 0, is closer than limit and
     * is blocked from the player. It is stored in GameState.explosiveTarget only if another active unit
     * whose kind has unitFlags column 4 equal to 1 is close to it.
     */
    public static final void pickExplosiveTarget(int limit) {

        int bestDist = Integer.MAX_VALUE;

        SpriteAnimator player = GameState.units[0];
        int px = player.posX;
        int py = player.posY;

        // With a current target, a candidate only has to be nearer than that target's distance
        // plus two cells (131072).
        if (GameState.targetIndex != -1) {
            int dist = GameState.approxDistance(GameState.units[GameState.targetIndex].posX - px,
                    GameState.units[GameState.targetIndex].posY - py);
            bestDist = dist + 131072;
        }

        outer:
        for (int soldierIndex = 0; soldierIndex < GameState.spriteCount; soldierIndex++) {
            if (GameState.units[soldierIndex].kind != 15) {
                continue;
            }
            if (!GameState.isLineClear(GameState.units[0].posX, GameState.units[0].posY, GameState.units[soldierIndex].posX,
                    GameState.units[soldierIndex].posY)) {
                continue;
            }
            if (GameState.units[soldierIndex].state[0] != 0) {
                continue;
            }
            SpriteAnimator unit = GameState.units[soldierIndex];
            int dist = GameState.approxDistance(unit.posX - px, unit.posY - py);
            int cellX = unit.posX >> 16;
            int cellY = unit.posY >> 16;

            int soldierId = soldierIndex;
            if (dist < limit && dist < bestDist && GameState.isBlocked(player, unit)) {
                // First pass: if a cell within radius 3 (squared distance 9 or less) with a clear
                // path from the candidate is the player's cell, the candidate is skipped.
                int x0 = cellX - 3;
                int x1 = cellX + 3;
                int y = cellY - 3;
                int y1 = cellY + 3;
                for (int cy = y; cy <= y1; cy++) {
                    int yOff = (cy - cellY) * (cy - cellY);
                    for (int cx = x0; cx <= x1; cx++) {
                        int xOff = (cx - cellX) * (cx - cellX);
                        if (xOff + yOff <= 9 && TileMap.inBounds(cx, cy) && GameState.isPathClear(cellX, cellY, cx, cy, false)) {
                            int cellIdx = cy * TileMap.mapWidth + cx;
                            if (player.cell == cellIdx) {
                                continue outer;
                            }
                        }
                    }
                }
                // The box spans nine cells each way, but the squared-distance test keeps only
                // cells within radius 3.
                x0 = cellX - 9;
                x1 = cellX + 9;
                y = cellY - 9;
                y1 = cellY + 9;
                calc:
                for (int cy = y; cy <= y1; cy++) {
                    int yOff = (cy - cellY) * (cy - cellY);
                    for (int cx = x0; cx <= x1; cx++) {
                        int xOff = (cx - cellX) * (cx - cellX);
                        if (xOff + yOff <= 9 && TileMap.inBounds(cx, cy) && GameState.isPathClear(cellX, cellY, cx, cy, false)) {
                            int cellIdx = cy * TileMap.mapWidth + cx;
                            int unitIndex = TileMap.getUnitAt(cellIdx);
                            if (unitIndex != -1) {
                                while (true) {
                                    if (unitIndex != soldierId
                                            && Board.unitFlags[GameState.units[unitIndex].kind][4] == 1
                                            && GameState.units[unitIndex].active != 0 && unitIndex != 0) {
                                        // bestDist drops to this candidate's distance, so later
                                        // candidates must be nearer to replace it.
                                        bestDist = dist;
                                        GameState.explosiveTarget = soldierIndex;
                                        break calc;
                                    }
                                    // Units sharing a cell form a chain through nextInCell, ending at
                                    // -1.
                                    if ((unitIndex = GameState.units[unitIndex].nextInCell) == -1) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Only applies to units with state[0] == 1. When state[1] drops to 0 or below, the unit is
     * removed, marked state[0] = 2, and damages a radius of 5 around its cell. The last argument
     * is 0 in crashStep 0 and -1 otherwise.
     */
    public static final void burnFuse(int index, int damage) {
        SpriteAnimator unit;
        if ((unit = GameState.units[index]).state[0] != 1)
            return;
        unit.state[1] -= damage;
        if (unit.state[1] <= 0) {
            // Spawns effect sprite 4 at the unit's position, then deactivates the unit and removes
            // it from the map before the area damage.
            GameState.spawnSprite(unit.posX, unit.posY, 4);
            unit.active = 0;
            // i is 0 when GameState.timeSlot is 0 and -1 otherwise, and it is passed as the last
            // argument of damageArea.
            int i = -1;
            if (GameState.timeSlot == 0) {
                i = 0;
            }
            unit.state[0] = 2;
            TileMap.removeUnit(index);
            GameState.resetIdleTimers(index);
            GameState.blastX = unit.posX >> 16;
            GameState.blastY = unit.posY >> 16;
            GameState.damageArea(unit.posX >> 16, unit.posY >> 16, 5, i);
        }
    }

    public static final void knockDown(SpriteAnimator unit, int index, int target, int actionFlag, int weaponType) {
        int facing;
        if (target != -1) {
            // Divides directionBetween's result by 3 and doubles it, e.g. 7 becomes 4. Without a
            // target, state[1] is rounded down to an even value, e.g. 5 becomes 4.
            facing = GameState.directionBetween(GameState.units[target].posX, GameState.units[target].posY, GameState.units[index].posX, GameState.units[index].posY) / 3 << 1;
        } else {
            facing = unit.state[1] / 2 << 1;
        }
        int bestFacing = facing;
        int bestScore = Integer.MIN_VALUE;
        int i = 0;
        while (i < 8) {
            int cellX = unit.posX >> 16;
            int cellY = unit.posY >> 16;
            int aheadX = cellX;
            int aheadY = cellY;
            int sideX = 0;
            int sideY = 0;
            // Each pass tries one facing and scores its cells. A blocked cell next to the unit
            // costs 50, the cell beyond it 20, and their side neighbours 10 and 5. For example,
            // only the far cell blocked gives -20. Facings that would leave the map are skipped.
            scan: {
                switch (facing %= 8) {
                    case 0:
                        if (cellX > 0 && cellY > 1) {
                            cellY--;
                            aheadY = cellY - 1;
                            sideX = -1;
                            break;
                        }
                        break scan;

                    case 2:
                        if (cellX < TileMap.mapWidth - 2 && cellY < TileMap.mapHeight - 1) {
                            cellX++;
                            aheadX = cellX + 1;
                            sideY = 1;
                            break;
                        }
                        break scan;

                    case 4:
                        if (cellX < TileMap.mapWidth - 1 && cellY < TileMap.mapHeight - 2) {
                            cellY++;
                            aheadY = cellY + 1;
                            sideX = 1;
                            break;
                        }
                        break scan;

                    case 6:
                        if (cellX > 1 && cellY > 0) {
                            cellX--;
                            aheadX = cellX - 1;
                            sideY = -1;
                            break;
                        }
                        break scan;

                    default:
                        break;
                }

                int carEmpty = 0;
                if (TileMap.isBlocked(cellY * TileMap.mapWidth + cellX))
                    carEmpty -= 50;
                if (TileMap.isBlocked(aheadY * TileMap.mapWidth + aheadX))
                    carEmpty -= 20;
                if (TileMap.isBlocked((cellY + sideY) * TileMap.mapWidth + (cellX + sideX)))
                    carEmpty -= 10;
                if (TileMap.isBlocked((aheadY + sideY) * TileMap.mapWidth + (aheadX + sideX)))
                    carEmpty -= 5;
                if (carEmpty == 0) {
                    bestFacing = facing;
                    // Leaves the facing scan: this direction is fully clear.
                    break;
                }
                // Among partly blocked facings, the highest score wins, and ties keep the earlier
                // facing. If every facing is skipped, the starting facing stays.
                if (carEmpty > bestScore) {
                    bestScore = carEmpty;
                    bestFacing = facing;
                }
            }
            i += 2;
            facing += 2;
        }
        unit.selectSequence(Board.turnSpriteBase + bestFacing / 2, 1);
        // Snaps the unit to the centre of its cell by clearing the fraction and adding half a cell
        // (32768).
        unit.posX &= 0xffff0000;
        unit.posY &= 0xffff0000;
        unit.posX += 32768;
        unit.posY += 32768;
        // Weapon type 5 also spawns effect sprite 7 plus facing/2 beside the unit.
        if (weaponType == 5) {
            GameState.spawnSprite(unit.posX + 1, unit.posY + 1, 7 + bestFacing / 2);
        }
        TileMap.placeUnit(index);
        if (unit.kind >= 1 && unit.kind <= 4) {
            // Starts a new window once more than 10000 ms have passed since the last one began.
            // The fifth and each later knock-down inside a window fires trigger 51.
            if (System.currentTimeMillis() - Achievements.lastTimeMillis > 10000L) {
                Achievements.lastTimeMillis = System.currentTimeMillis();
                Achievements.recentCount = 0;
            }
            if (++Achievements.recentCount > 4) {
                applyTriggers(51, -1, -1);
            }
            GameState.resetIdleTimers(index);
        }
        // Nothing further happens for unit 0.
        if (index == 0) {
            return;
        }
        unlinkPartner(index);
        unit.state[6] = 9;
        unit.state[17] = 0;
        fireEvents(index);
        // Trigger ids are applied only when the attacker is unit 0 or actionFlag is 5. Every case
        // applies id 3, so id 3 counts each credited knock-down.
        if (target != 0 && actionFlag != 5) {
            return;
        }
        switch (actionFlag) {
            default:
                applyTriggers(3, -1, -1);
                break;

            case 6:
                applyTriggers(4, 3, -1);
                break;

            case 1:
                applyTriggers(14, 3, -1);
                break;

            case 5:
                showTip(6);
                applyTriggers(8, 3, -1);
                break;

            // For a vault attack, trigger 17 fires while the player is still vaulting (active 5),
            // and trigger 5 otherwise. A non-vault action 3 shows tip 5 and uses id 15.
            case 3:
                if (GameState.vaultAttacked) {
                    if (GameState.units[0].active != 5) {
                        applyTriggers(5, 3, -1);
                    } else {
                        applyTriggers(17, 3, -1);
                    }
                } else {
                    showTip(5);
                    applyTriggers(15, 3, -1);
                }
                // In time slot 0, the first unit listed in the cell below the knocked-down unit is
                // removed from the map when it is of kind 26.
                if (GameState.timeSlot == 0) {
                    int cellId = TileMap.getUnitAt(unit.cell + TileMap.mapWidth);
                    if (cellId != -1 && GameState.units[cellId].kind == 26)
                        TileMap.removeUnit(cellId);
                }
                break;

            case 2:
                applyTriggers(7, 3, -1);
                break;
        }
    }
}
