/*
 * Plays scripted dialogue as a queue of up to eight frames. Each frame keeps its text,
 * speaker-name and subtitle string ids, plus portrait, timing and layout values, in parallel short
 * arrays indexed by frame. isPlaying picks one of two modes. In playing mode, frames fill slots 0
 * to 7 in order and the user steps forward and back through them while drawPlaying scrolls the
 * text. Otherwise the arrays act as a ring of eight that enqueueFrame fills and advanceFrame
 * drains, showing each frame in an animated box split into pages. update and drawScene dispatch on
 * the same flag every tick, and entering ring mode saves the battle screen state that advanceFrame
 * restores once the last queued frame is dismissed.
 */
package unnamed;

public final class SequencePlayer {

    /**
     * Slot of the frame being shown, -1 when none; it runs 0 to 7 in playing mode and wraps modulo
     * 8 in ring mode.
     */
    public static int frameIndex;
    /**
     * In playing mode, the number of stored frames; in ring mode, the slot the next frame is
     * written to, so (frameCount - frameIndex + 8) % 8 == 1 means the shown frame is the last one
     * queued.
     */
    public static int frameCount;
    public static short[] speakerNameIds;
    public static short[] rightSpeakerNameIds;
    public static short[] textIds;
    public static short[] frameFlags;
    /**
     * Per-frame page limit for ring mode; a page holds at most two lines fewer than this value.
     */
    public static short[] pageLimits;
    public static short[] frameMasks;
    public static TextBuffer textBuffer;
    public static int pageSize;
    public static int pageIndex;
    public static int pageCount;
    /**
     * Flags of the current ring frame: values 1 to 31 request a box portrait, and 128 or 256
     * centre the text.
     */
    public static int flagBits;
    public static int pageLimit;
    /**
     * Mask of the current ring frame, copied from frameMasks; a value of 1 keeps the box at full
     * page height, and bit 4 skips a key reset in advanceFrame.
     */
    public static int stateFlags;
    /**
     * Element 0 holds the line count from the last TextRenderer.wrapText call, and elements 1 up
     * to that count are cleared before each new wrap.
     */
    public static short[] lineBuffer;
    public static boolean hasPortrait;
    /**
     * Frame of sprite 40 drawn above the ring box; it keeps its last value when flagBits matches
     * none of 2, 4, 8 or 16.
     */
    public static int boxPortrait;
    public static int lineCount;
    /**
     * Shared result of the latest measureFrame call; draw code reads elements 2 and 3 right after
     * measuring, so the order of measure and draw calls matters.
     */
    public static int[] measureOut;
    public static short[] subtitleIds;
    public static short[] leftPortraits;
    public static short[] rightPortraits;
    public static short[] durations;
    public static short[] speakingPortraits;
    public static TextBuffer speakerNameText;
    public static TextBuffer rightSpeakerNameText;
    public static TextBuffer subtitleText;
    public static int leftPortrait;
    public static int rightPortrait;
    public static int totalHeight;
    /**
     * Y of the first text line in playing mode; 89 is the top of the text clip and the highest
     * value scrolling allows.
     */
    public static int scrollY;
    /**
     * Ticks before a ring frame accepts a confirm key; it counts down only after the box has fully
     * opened.
     */
    public static int delayTicks;
    public static int lineHeight;
    public static int centerY;
    public static int revealWidth;
    public static int revealHeight;
    /**
     * Per-draw growth of the opening box; it rises by 4 per draw while widening and by 2 while
     * growing in height.
     */
    public static int revealStep;
    public static boolean revealDone;
    /**
     * Set when the box is fully open; it lets delayTicks count down and lets the portrait be
     * drawn.
     */
    public static boolean finished;
    public static boolean isPlaying;
    public static int speakingPortrait;
    public static boolean isReplay;
    /**
     * Picks which prompt drawHud shows when PayStatus.status is 0; a value of 3 makes drawScene
     * show the playing view instead.
     */
    public static int purchaseCount;
    public static int selectState;

    /**
     * Resets the queue for playing mode, with frameIndex and frameCount both 0, so the first frame
     * enqueued in playing mode is loaded at once. The bank and active set come from
     * Board.selectedIndex. A negative scriptId skips the script and calls Game.setState(10); a
     * negative handle leaves the reset queue untouched.
     */
    public static final void startSequence(int scriptId, boolean replay) {
        ScriptState.init();
        ScriptState.loadBank(Board.selectedIndex);
        ScriptState.activate(Board.selectedIndex);
        frameIndex = 0;
        frameCount = 0;
        leftPortrait = -1;
        rightPortrait = -1;
        totalHeight = 0;
        scrollY = 89;
        delayTicks = 28;
        lineHeight = 0;
        isReplay = replay;
        if(scriptId >= 0) {
            int handle = ScriptState.startScript(scriptId, 0, 0, 0, 0);

            if(handle >= 0) {
                // run the script until it reports no further steps
                int step;
                // step starts at 1 so the condition passes once and nextStep is called at least
                // once before the loop can end.
                for(step = 1; step > 0; step = ScriptState.nextStep(handle)) {
                    ;
                }

                ScriptState.stopAllScripts();
            }
        } else {
            Game.setState(10);
        }

    }

    /**
     * Stores one frame, copying the playing flag into isPlaying on every call, so the caller
     * switches modes here. Playing mode stores text, name and subtitle ids, portraits and
     * duration. Ring mode stores text and name ids, flags, page limit, mask and duration. Each
     * mode leaves the other's arrays untouched for that slot.
     */
    public static final void enqueueFrame(int textId, int speakerNameId, int rightSpeakerNameId, int subtitleId, int leftFrame, int rightFrame, int speakingFrame, int duration, int flags, int pageLimit, int mask, boolean playing) {
    	
    	isPlaying=playing;
        // Playing mode does not wrap: once eight frames are stored, further calls are dropped.
        if(isPlaying && frameCount >= 8) {
            return;
        }

        // When the ring's write slot has caught up with the shown frame, it moves to the slot
        // after it so the shown frame is not overwritten; frameIndex 3 and frameCount 3 give
        // frameCount 4.
        if(!isPlaying && frameIndex == frameCount) {
            frameCount = (frameIndex + 1) % 8;
        }

        textIds[frameCount] = (short)textId;
        speakerNameIds[frameCount] = (short)speakerNameId;
        rightSpeakerNameIds[frameCount] = (short)rightSpeakerNameId;
        if(!isPlaying) {
            frameFlags[frameCount] = (short)flags;
            pageLimits[frameCount] = (short)pageLimit;
            frameMasks[frameCount] = (short)mask;
            // Ring frames last at least 14 ticks, so a duration of 5 is stored as 14; playing-mode
            // durations are stored as given.
            if(duration < 14) {
                duration = 14;
            }

            durations[frameCount] = (short)duration;
            // From the initial state (frameIndex -1, frameCount 0), the frame goes into slot 0 and
            // frameCount becomes 1; advanceFrame then sees a distance of 2 and shows slot 0.
            frameCount = (frameCount + 1) % 8;
            // Before entering board state 4, the current state and sub-mode go into savedState/savedSubMode,
            // which advanceFrame hands back to BattleScreen.setState and BattleScreen.setSubMode once the queue
            // runs dry.
            if(BattleScreen.state != 4) {
                // advanceFrame runs here only when no box is up, that is, the battle screen is not
                // in state 4 yet; frames queued while a box is showing are reached when it is
                // dismissed.
                advanceFrame();
                BattleScreen.savedState = BattleScreen.state;
                BattleScreen.savedSubMode = BattleScreen.subMode;
                if(BattleScreen.phase != 4) {
                    BattleScreen.phase = 0;
                    BattleScreen.phaseTicks = 0;
                }

                BattleScreen.setState(4, true);
                // pauseTicks stays 1 until the ring empties in advanceFrame or a shortcut key in
                // updateTimer leaves the box.
                Board.pauseTicks = 1;
            }
        } else {
            subtitleIds[frameCount] = (short)subtitleId;
            // A left, right or speaking portrait value of 2 is stored as 4; the comparison is on
            // the short-cast value, so only inputs whose low 16 bits equal 2 are remapped.
            if((short)leftFrame != 2) {
                leftPortraits[frameCount] = (short)leftFrame;
            } else {
                leftPortraits[frameCount] = 4;
            }

            if((short)speakingFrame != 2) {
                speakingPortraits[frameCount] = (short)speakingFrame;
            } else {
                speakingPortraits[frameCount] = 4;
            }

            if((short)rightFrame != 2) {
                rightPortraits[frameCount] = (short)rightFrame;
            } else {
                rightPortraits[frameCount] = 4;
            }

            durations[frameCount] = (short)duration;
            // The frame is loaded immediately only when it lands in the slot being shown, such as
            // slot 0 right after startSequence.
            if(frameIndex == frameCount) {
                loadCurrentFrame();
            }

            ++frameCount;
        }

    }

    /**
     * Loads the playing-mode frame at frameIndex. A negative string id keeps the text already in
     * that buffer. The body text is wrapped to measure its height for scrolling, using the line
     * height of font 4, the body font in drawPlaying. scrollY and delayTicks go back to their
     * starting values.
     */
    public static final void loadCurrentFrame() {
        short textId = textIds[frameIndex];
        short speakerNameId = speakerNameIds[frameIndex];
        short rightSpeakerNameId = rightSpeakerNameIds[frameIndex];
        short subtitleId = subtitleIds[frameIndex];
        if(textId >= 0) {
            textBuffer = TextRenderer.loadString(textId, textBuffer);
        }

        if(speakerNameId >= 0) {
            speakerNameText = TextRenderer.loadString(speakerNameId, speakerNameText);
        }

        if(rightSpeakerNameId >= 0) {
            rightSpeakerNameText = TextRenderer.loadString(rightSpeakerNameId, rightSpeakerNameText);
        }

        if(subtitleId >= 0) {
            subtitleText = TextRenderer.loadString(subtitleId, subtitleText);
        }

        leftPortrait = leftPortraits[frameIndex];
        rightPortrait = rightPortraits[frameIndex];
        speakingPortrait = speakingPortraits[frameIndex];
        TextRenderer.setLineSpacing(-3);
        // The wrap width is the screen width less 54; a 240-pixel screen wraps at 186.
        int wrapWidth = Game.screenWidth - 24 - 20 - 10;

        int index;
        // Only the entries the previous wrap filled are cleared, using the count still held in
        // element 0.
        for(index = 1; index <= lineBuffer[0]; ++index) {
            lineBuffer[index] = 0;
        }

        lineBuffer[0] = 0;
        TextRenderer.wrapText(textBuffer, lineBuffer, wrapWidth, (short)124);
        lineCount = lineBuffer[0];
        Sprite.getInstance().setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        lineHeight = TextRenderer.getLineHeight();
        Sprite.getInstance().setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        TextRenderer.getLineHeight();
        // Six lines at a line height of 14 give totalHeight 84, which handleInput and drawPlaying
        // compare with the clip bottom.
        totalHeight = lineCount * lineHeight;
        scrollY = 89;
        TextRenderer.setLineSpacing(0);
        delayTicks = 28;
    }

    /**
     * Returns to the empty state of the static initializer; in ring mode the next enqueueFrame
     * then writes slot 0, because frameIndex -1 never equals frameCount 0.
     */
    public static final void resetQueue() {
        frameIndex = -1;
        frameCount = 0;
    }

    /**
     * In ring mode, resets the box animation and restores any phase saved for the previous frame's
     * portrait. It then either ends the sequence or moves to the next slot and splits its text
     * into pages. In playing mode it only steps forward, never past slot 7.
     */
    public static final void advanceFrame() {
        if(!isPlaying) {
            revealStep = 1;
            revealWidth = 1;
            revealHeight = 1;
            revealDone = false;
            finished = false;
            if(BattleScreen.savedPhase != -1) {
                BattleScreen.phase = BattleScreen.savedPhase;
                BattleScreen.savedPhase = -1;
            }

            hasPortrait = false;
            // A distance of 1 means the frame just dismissed was the last one queued, so the saved
            // battle state and sub-mode come back and frameIndex stays where it is.
            if((frameCount - frameIndex + 8) % 8 == 1) {
                BattleScreen.setState(BattleScreen.savedState, true);
                BattleScreen.setSubMode(BattleScreen.savedSubMode);
                BattleScreen.resetSelection(BattleScreen.selectedSlot);
                Board.pauseTicks = 0;
                GameScreen.resetKeys(1);
            } else {
                frameIndex = (frameIndex + 1) % 8;
                short textId = textIds[frameIndex];
                // These per-frame values are copied into plain fields that drawAnimation and
                // updateTimer read.
                stateFlags = frameMasks[frameIndex];
                flagBits = frameFlags[frameIndex];
                pageLimit = pageLimits[frameIndex];
                delayTicks = durations[frameIndex];
                // Any flag value from 1 to 31 gives the frame a portrait. Only 2, 4, 8 and 16
                // choose the portrait, so other values keep the previous boxPortrait.
                if(flagBits > 0 && flagBits < 32) {
                    hasPortrait = true;
                    switch(flagBits) {
                    case 2:
                        boxPortrait = 0;
                        break;
                    case 4:
                        boxPortrait = 3;
                        break;
                    case 8:
                        boxPortrait = 2;
                        break;
                    case 16:
                        boxPortrait = 1;
                    }
                }

                // savedPhase keeps the earlier phase until the next advanceFrame call restores it.
                if(hasPortrait) {
                    BattleScreen.savedPhase = BattleScreen.phase;
                    BattleScreen.phase = 2;
                }

                textBuffer = TextRenderer.loadString(textId, textBuffer);
                Sprite.getInstance().setColor(16777215);
                TextRenderer.setFont(Game.fonts[4]);
                TextRenderer.setLineSpacing(-3);
                // Ring pages wrap at the screen width less 25, wider than the playing-mode wrap.
                int wrapWidth = Game.screenWidth - 10 - 5 - 10;

                int index;
                for(index = 1; index <= lineBuffer[0]; ++index) {
                    lineBuffer[index] = 0;
                }

                lineBuffer[0] = 0;
                TextRenderer.wrapText(textBuffer, lineBuffer, wrapWidth, (short)124);
                short count = lineBuffer[0];
                // A page holds two lines fewer than pageLimit, but never more lines than the text
                // has. Seven lines with a pageLimit of 5 give pageSize 3 and pageCount (7 + 2) / 3
                // = 3. The division needs pageSize above zero.
                pageSize = Math.min(count, pageLimit - 2);
                pageCount = (count + pageSize - 1) / pageSize;
                pageIndex = 0;
                if(pageCount > 1) {
                    new TextBuffer((new StringBuffer(String.valueOf(Integer.toString(pageIndex + 1)))).append("/").append(Integer.toString(pageCount)).toString());
                }

                TextRenderer.setLineSpacing(0);
                // A mask with bit 4 set skips clearing key state 2.
                if((stateFlags & 4) == 0) {
                    GameScreen.resetKeys(2);
                }
            }
        } else if(frameIndex < 7) {
            // Playing mode stops at slot 7, the last array slot.
            ++frameIndex;
            loadCurrentFrame();
        }

    }

    /**
     * Moves to the previous playing-mode frame and reloads it; at frame 0 it does nothing, and
     * handleInput leaves the sequence instead.
     */
    public static final void stepBack() {
        if(frameIndex > 0) {
            --frameIndex;
            loadCurrentFrame();
        }

    }

    /**
     * Playing mode reads step and scroll keys, while ring mode runs the frame timer.
     */
    public static final void update() {
        if(isPlaying) {
            handleInput();
        } else {
            updateTimer();
        }

    }

    /**
     * Draws the playing-mode backdrop, left portrait, speaker name and subtitle, then prompt lines
     * over them. With PayStatus.status 1, the prompt needs GameMenu.connectResult to be 0. With
     * status 0, purchaseCount 0, 1 or 2 picks one of three prompts, each only while GameMenu.flagB
     * is false.
     */
    public static final void drawHud(GraphicsWrapper graphics) {
        Sprite sprite = GameData.sprites[11];
        int hudX = 0;

        int hudY = 0;
        int tileStyle;
        // Tile style 2 applies for selectedIndex below 8 and 7 otherwise; the mirror flag set on
        // the shared sprite 11 stays set after this call.
        if(Board.selectedIndex < 8) {
            tileStyle = 2;
        } else {
            tileStyle = 7;
        }

        if(tileStyle == 2) {
            sprite.mirror = 0;
        } else {
            sprite.mirror = 1;
        }

        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        TextRenderer.setLineSpacing(-3);
        GameUtil.fillGridTiles(graphics, -1308622848, hudX, hudY, Game.screenWidth, Game.screenHeight);
        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        int textHeight = TextRenderer.getLineHeight();
        // Draws three repeated strips at heights 74 - textHeight - 2, 74 and screenHeight - 15 -
        // textHeight - 2; the first strip, and the last when a right portrait is shown, take a
        // first argument 45 smaller.
        GameMenu.drawRepeat(Game.screenWidth - 45, 16, 45, 74 - textHeight - 2, tileStyle);
        GameMenu.drawRepeat(Game.screenWidth, 16, 0, 74, tileStyle);
        if(rightPortrait >= 0) {
            GameMenu.drawRepeat(Game.screenWidth - 45, 16, 0, Game.screenHeight - 15 - textHeight - 2, tileStyle);
        } else {
            GameMenu.drawRepeat(Game.screenWidth, 16, 0, Game.screenHeight - 15 - textHeight - 2, tileStyle);
        }

        Sprite portrait = GameData.sprites[40];
        if(leftPortrait >= 0) {
            // The left portrait is mirrored while someone else is speaking, and the shared
            // sprite's mirror flag is cleared again after drawing.
            if(speakingPortrait != leftPortrait) {
                portrait.mirror = 1;
            } else {
                portrait.mirror = 0;
            }

            measureOut = portrait.measureFrame(leftPortrait, 0, 0, 0);
            // The frame is drawn measureOut[3] pixels above y 74 and 10 pixels past the left edge.
            portrait.draw(leftPortrait, -10, 74 - measureOut[3], 0);
            portrait.mirror = 0;
        }

        short soundId = speakerNameIds[frameIndex];
        if(soundId != -1 && leftPortrait >= 0) {
            if(speakingPortrait == leftPortrait) {
                TextRenderer.setFont(Game.fonts[0]);
            } else {
                TextRenderer.setFont(Game.fonts[3]);
            }

            // The name's x uses measureOut[2] from the left portrait; both this block and the
            // measuring block need leftPortrait to be 0 or above, so the measurement read here is
            // the one just taken.
            TextRenderer.drawText(speakerNameText, measureOut[2] - 10, 74 - textHeight - 1, 20);
        }

        short subtitleId = subtitleIds[frameIndex];
        if(subtitleId != -1) {
            TextRenderer.setFont(Game.fonts[0]);
            // Subtraction binds tighter than the shift, so this is (screenWidth - textWidth) / 2;
            // a 100-pixel subtitle on a 240-pixel screen starts at x 70.
            TextRenderer.drawText(subtitleText, Game.screenWidth - Game.mediumFont.stringWidth(subtitleText.toString()) >> 1, 32, 20);
        }
        System.out.println(new StringBuffer("PaySMS.mode==========").append(PayStatus.status).toString());
        TextBuffer label = new TextBuffer();
        
        
        graphics.setColor(16777215);
        // Prompt rows are 20 pixels apart from y 90, with two bottom labels at y 235 near the left
        // and right edges.
        if(PayStatus.status == 1) {
            if(GameMenu.connectResult == 0) {
        		
        		 System.out.println("pppppppppppp");
            	label=GameMenu.textTitle;
                TextRenderer.drawText(label, 10, 90, 36);
            	label=GameMenu.textBar;
                TextRenderer.drawText(label, 10, 110, 36);
                label=GameMenu.textHint;
                TextRenderer.drawText(label, 10, 130, 36);
                label=GameMenu.textLabelA;
                TextRenderer.drawText(label, 10, 150, 36);
                label=GameMenu.textLabelB;
                TextRenderer.drawText(label, 10, 170, 36);
                label=GameMenu.textLabelC;
                TextRenderer.drawText(label, 10, 190, 36);
                label=GameMenu.textLabelD;
                TextRenderer.drawText(label, 10, 210, 36);
                label=GameMenu.textLabelE;
                TextRenderer.drawText(label, 2, 235, 36);
                label=GameMenu.textLabelF;
                TextRenderer.drawText(label, 318, 235, 40);
            }else{
            	 return;
            }
           
        }else if(PayStatus.status == 0){
        	if(purchaseCount == 0 && GameMenu.flagB == false){
        		 System.out.println("2元第一次");
	        		label=GameMenu.textLabelK;
	                TextRenderer.drawText(label, 10, 90, 36);
	                label=GameMenu.textLabelL;
	                TextRenderer.drawText(label, 10, 110, 36);
	                label=GameMenu.textLabelM;
	                TextRenderer.drawText(label, 10, 130, 36);
	                label=GameMenu.textLabelN;
	                TextRenderer.drawText(label, 10, 150, 36);
	                label=GameMenu.textLabelO;
	                TextRenderer.drawText(label, 10, 170, 36);
	                label=GameMenu.textLabelP;
	                TextRenderer.drawText(label, 10, 190, 36);
	                label=GameMenu.textLabelQ;
	                TextRenderer.drawText(label, 10, 210, 36);
	                label=GameMenu.textLabelE;
	                TextRenderer.drawText(label, 2, 235, 36);
	                label=GameMenu.textLabelF;
	                TextRenderer.drawText(label, 318, 235, 40);
	                return;
        	}else if(purchaseCount == 1 && GameMenu.flagB == false){
        		 System.out.println("2元第二次");
        		 label=GameMenu.textLabelR;
	                TextRenderer.drawText(label, 10, 110, 36);
	                label=GameMenu.textLabelS;
	                TextRenderer.drawText(label, 10, 130, 36);
	                label=GameMenu.textLabelT;
	                TextRenderer.drawText(label, 10, 150, 36);
	                label=GameMenu.textLabelU;
	                TextRenderer.drawText(label, 10, 170, 36);
	                label=GameMenu.textLabelV;
	                TextRenderer.drawText(label, 10, 190, 36);
	                label=GameMenu.textLabelE;
	                TextRenderer.drawText(label, 2, 235, 36);
	                label=GameMenu.textLabelF;
	                TextRenderer.drawText(label, 318, 235, 40);
	                return;
        	}else if(purchaseCount == 2 && GameMenu.flagB == false){
        		 System.out.println("2元第三次");
        		 label=GameMenu.textLabelW;
	                TextRenderer.drawText(label, 10, 110, 36);
	                label=GameMenu.textLabelX;
	                TextRenderer.drawText(label, 10, 130, 36);
	                label=GameMenu.textLabelY;
	                TextRenderer.drawText(label, 10, 150, 36);
	                label=GameMenu.textLabelZ;
	                TextRenderer.drawText(label, 10, 170, 36);
	                label=GameMenu.textLabelAA;
	                TextRenderer.drawText(label, 10, 190, 36);
	                label=GameMenu.textLabelE;
	                TextRenderer.drawText(label, 2, 235, 36);
	                label=GameMenu.textLabelF;
	                TextRenderer.drawText(label, 318, 235, 40);	
	                return;
        	}
        	
        }
        
    }

    /**
     * Draws GameMenu.textLabelAD at (100, 40); the second setColor call is the one in effect when
     * the text is drawn.
     */
    public static final void drawTitle(GraphicsWrapper graphics) {
        TextBuffer label = new TextBuffer();
        graphics.setColor(16777215);
    	label=GameMenu.textLabelAD;
    	graphics.setColor(16746576);
        TextRenderer.drawText(label, 100, 40, 36);

    }

    public static final void drawResult(GraphicsWrapper graphics) {
    	Sprite sprite = GameData.sprites[46];
    	sprite.draw(0,0,0,0);
        int hudX = 0;
        int hudY = 0;
        int tileStyle;
        Sprite sprite2 = GameData.sprites[11];
        if(Board.selectedIndex < 8) {
            tileStyle = 2;
        } else {
            tileStyle = 7;
        }

        if(tileStyle == 2) {
            sprite2.mirror = 0;
        } else {
            sprite2.mirror = 1;
        }

        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        TextRenderer.setLineSpacing(-3);
        GameUtil.fillGridTiles(graphics, -1308622848, hudX, hudY, Game.screenWidth, Game.screenHeight);
        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        int textHeight = TextRenderer.getLineHeight();
        GameMenu.drawRepeat(Game.screenWidth - 45, 16, 45, 74 - textHeight - 2, tileStyle);
        GameMenu.drawRepeat(Game.screenWidth, 16, 0, 74, tileStyle);
        if(rightPortrait >= 0) {
            GameMenu.drawRepeat(Game.screenWidth - 45, 16, 0, Game.screenHeight - 15 - textHeight - 2, tileStyle);
        } else {
            GameMenu.drawRepeat(Game.screenWidth, 16, 0, Game.screenHeight - 15 - textHeight - 2, tileStyle);
        }

        Sprite portrait = GameData.sprites[40];
        if(leftPortrait >= 0) {
            if(speakingPortrait != leftPortrait) {
                portrait.mirror = 1;
            } else {
                portrait.mirror = 0;
            }

            measureOut = portrait.measureFrame(leftPortrait, 0, 0, 0);
            portrait.draw(leftPortrait, -10, 74 - measureOut[3], 0);
            portrait.mirror = 0;
        }

        short soundId = speakerNameIds[frameIndex];
        if(soundId != -1 && leftPortrait >= 0) {
            if(speakingPortrait == leftPortrait) {
                TextRenderer.setFont(Game.fonts[0]);
            } else {
                TextRenderer.setFont(Game.fonts[3]);
            }

            TextRenderer.drawText(speakerNameText, measureOut[2] - 10, 74 - textHeight - 1, 20);
        }

        short subtitleId = subtitleIds[frameIndex];
        if(subtitleId != -1) {
            TextRenderer.setFont(Game.fonts[0]);
            TextRenderer.drawText(subtitleText, Game.screenWidth - Game.mediumFont.stringWidth(subtitleText.toString()) >> 1, 32, 20);
        }
        System.out.println(new StringBuffer("PaySMS.mode==========").append(PayStatus.status).toString());
        TextBuffer label = new TextBuffer();
        
        graphics.setColor(16777215);
        
        if(PayStatus.status == 1) {
            // The connector state is set again on every redraw, so it follows PayStatus.ok for as
            // long as this screen is drawn.
            if(PayStatus.ok) {
                GameMenu.connector.setState(1);
            }else{
            	 GameMenu.connector.setState(0);
            	
            }
            if(PayStatus.ok) {
            	selectState =1;
            	 TextBuffer button=GameMenu.textLabelE;
 	                TextRenderer.drawText(button, 2, 235, 36);
 	                button=GameMenu.textLabelF;
 	                TextRenderer.drawText(button, 318, 235, 40);
                System.out.println("BBBBBBBBBBBBBBBBB");
                System.out.println(new StringBuffer().append(GameMenu.textLabelG).append("Menu.txt_Success_1").toString());
                label=GameMenu.textLabelG;
                TextRenderer.drawText(label, 10, 110, 36);
                label=GameMenu.textLabelH;
                TextRenderer.drawText(label, 10, 130, 36);
            }else {
            		TextBuffer button=GameMenu.textLabelI;
    	                TextRenderer.drawText(button, 2, 235, 36);
    	                button=GameMenu.textLabelF;
    	                TextRenderer.drawText(button, 318, 235, 40);
	                System.out.println("DDDDDDDDDDDDDDDDDDDD");
	                System.out.println(new StringBuffer().append(GameMenu.textLabelJ).append("Menu.txt_fail").toString());
	                label=GameMenu.textLabelJ;
	                TextRenderer.drawText(label, 10, 110, 36);
            }
        }else if(PayStatus.status == 0){
        	
            if(PayStatus.ok){
            	TextBuffer button=GameMenu.textLabelE;
 	                TextRenderer.drawText(button, 2, 235, 36);
 	                button=GameMenu.textLabelF;
 	                TextRenderer.drawText(button, 318, 235, 40);
                System.out.println("BBBBBBBBBBBBBBBBB");
                System.out.println(new StringBuffer().append(GameMenu.textLabelG).append("Menu.txt_Success_1").toString());
                label=GameMenu.textLabelG;
                TextRenderer.drawText(label, 10, 110, 36);
              label=GameMenu.textLabelH;
              TextRenderer.drawText(label, 10, 130, 36);
            }else {
	                TextBuffer button=GameMenu.textLabelI;
	 	                TextRenderer.drawText(button, 2, 235, 36);
	 	                button=GameMenu.textLabelF;
	 	                TextRenderer.drawText(button, 318, 235, 40);
                 System.out.println("DDDDDDDDDDDDDDDDDDDD");
                 System.out.println(new StringBuffer().append(GameMenu.textLabelJ).append("Menu.txt_fail").toString());
                 label=GameMenu.textLabelJ;
                 TextRenderer.drawText(label, 10, 110, 36);
            }
        }
        
    }

    /**
     * Ring mode always gets drawAnimation. In playing mode, PayStatus.status 1 and 0 choose
     * between the prompt and the scrolling text, and any other status draws the text.
     */
    public static final void drawScene(GraphicsWrapper graphics) {
        if(isPlaying) {
        	if(PayStatus.status == 1) {
	        	// In payMode 1 the HUD is drawn only while payOk is false, mode is 1 and
	        	// connectState is 0. Otherwise the playing view is drawn.
	        	if(!PayStatus.ok  && GameMenu.mode==1&& GameMenu.connectResult==0) {
	        		drawHud(graphics);
	        		return;
        		}else{
        			drawPlaying(graphics);
        		}
        		return;
        	}else if(PayStatus.status == 0){
        		// In payMode 0 the HUD is drawn while flagB is false, mode is 1 and
        		// purchaseCount is not 3. The playing view is drawn when purchaseCount is 3 or
        		// mode is 0. When neither holds, nothing is drawn.
        		if(!GameMenu.flagB && GameMenu.mode==1 && purchaseCount!=3){
        			drawHud(graphics);
        		}
        		if(purchaseCount==3 || GameMenu.mode==0){
        			 drawPlaying(graphics);
        			 return;
        		}
        		return;
        	}else{
        		System.out.println("0000000");
        		drawPlaying(graphics);
        		return;
        	}
        } else {
        	System.out.println("9999999999");
            drawAnimation(graphics);
        }

    }

    /**
     * Each key check returns after acting, so one press does one thing and scrolling is skipped
     * that tick. 4112 steps forward, or on the last stored frame leaves through Game.setState(10).
     * 64 steps back, or on frame 0 opens menu screen 0 for a replay and screen 6 otherwise. 32
     * leaves at once, and 524288 opens menu screen 6.
     */
    public static final void handleInput() {
        if(GameScreen.isPressed(4112)) {
            // frameCount - 1 is the last stored slot, so with five frames stored, forward steps
            // work up to frame 4.
            if(frameIndex < frameCount - 1) {
                advanceFrame();
            } else {
                Game.setState(10);
                isPlaying = false;
                resetQueue();
            }
            return;
        }else if(GameScreen.isPressed(64)) {
            if(frameIndex > 0) {
                stepBack();
            } else {
                GameMenu.init();
                if(isReplay) {
                    GameMenu.setScreen(0);
                } else {
                    GameMenu.setScreen(6);
                }

                resetQueue();
            }
            return;
        }else if(GameScreen.isPressed(32)) {
            Game.setState(10);
            isPlaying = false;
            resetQueue();
            return;
        }else if(GameScreen.isPressed(524288)) {
            GameMenu.init();
            GameMenu.setScreen(6);
            resetQueue();
            return;
        }
        Sprite.getInstance().setColor(16777215);
    	TextRenderer.setFont(Game.fonts[0]);
    	int textHeight = TextRenderer.getLineHeight();
        // This limit equals the bottom of drawPlaying's text clip, so scrolling up stops once the
        // end of the text reaches it. With screenHeight 320 and textHeight 15 the limit is 257.
        // With totalHeight 200, scrollY drops from 89 in steps of 5 to 54, where 254 is no longer
        // above 257.
        if(scrollY + totalHeight > Game.screenHeight - (15 - textHeight - 2) - 65 && GameScreen.isHeld(32770)) {
            scrollY -= 5;
        }

        // Scrolling down stops at 89; from 54, steps of 5 land on 89 exactly.
        if(scrollY < 89 && GameScreen.isHeld(513)) {
            scrollY += 5;
        }

    }

    /**
     * Draws the playing-mode view in this order: backdrop strips, right portrait and name near the
     * bottom, left portrait and name at the top, subtitle, three fixed strings, then the body text
     * inside a clip with scroll arrows.
     */
    public static final void drawPlaying(GraphicsWrapper graphics) {
        Sprite arrowSprite = GameData.sprites[11];
        int hudX = 0;
        int clipWidth = Game.screenWidth - 24 - 20;
        int tileStyle;
        if(Board.selectedIndex < 8) {
            tileStyle = 2;
        } else {
            tileStyle = 7;
        }

        if(tileStyle == 2) {
            arrowSprite.mirror = 0;
        } else {
            arrowSprite.mirror = 1;
        }

        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        TextRenderer.setLineSpacing(-3);
        GameUtil.fillGridTiles(graphics, -1308622848, hudX, 0, Game.screenWidth, Game.screenHeight);
        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        int textHeight = TextRenderer.getLineHeight();
        GameMenu.drawRepeat(Game.screenWidth - 45, 16, 45, 74 - textHeight - 2, tileStyle);
        GameMenu.drawRepeat(Game.screenWidth, 16, 0, 74, tileStyle);
        if(rightPortrait >= 0) {
            GameMenu.drawRepeat(Game.screenWidth - 45, 16, 0, Game.screenHeight - 15 - textHeight - 2, tileStyle);
        } else {
            GameMenu.drawRepeat(Game.screenWidth, 16, 0, Game.screenHeight - 15 - textHeight - 2, tileStyle);
        }

        Sprite portrait = GameData.sprites[40];
        if(rightPortrait >= 0) {
            if(speakingPortrait != rightPortrait) {
                portrait.mirror = 1;
            } else {
                portrait.mirror = 0;
            }

            measureOut = portrait.measureFrame(rightPortrait, 0, 0, 0);
            // The right portrait sits flush with the right edge, measureOut[3] pixels above y
            // screenHeight - 15.
            portrait.draw(rightPortrait, Game.screenWidth - measureOut[2], Game.screenHeight - 15 - measureOut[3], 0);
            portrait.mirror = 0;
            // The right name is drawn before the left portrait is measured, because that
            // measurement overwrites measureOut and the name's x depends on the right portrait's
            // width.
            short rightSpeakerNameId = rightSpeakerNameIds[frameIndex];
            if(rightSpeakerNameId != -1) {
                if(speakingPortrait == rightPortrait) {
                    graphics.setColor(16777215);
                    TextRenderer.setFont(Game.fonts[0]);
                } else {
                    // A right speaker who is not talking is drawn in another colour with font 3.
                    graphics.setColor(12303291);
                    TextRenderer.setFont(Game.fonts[3]);
                }

                TextRenderer.drawText(rightSpeakerNameText, Game.screenWidth - measureOut[2] - 10 - Game.mediumFont.stringWidth(rightSpeakerNameText.toString()), Game.screenHeight - 15 - textHeight - 1, 20);
            }
        }

        if(leftPortrait >= 0) {
            if(speakingPortrait != leftPortrait) {
                portrait.mirror = 1;
            } else {
                portrait.mirror = 0;
            }

            measureOut = portrait.measureFrame(leftPortrait, 0, 0, 0);
            portrait.draw(leftPortrait, -10, 74 - measureOut[3], 0);
            portrait.mirror = 0;
        }

        short speakerNameId = speakerNameIds[frameIndex];
        if(speakerNameId != -1 && leftPortrait >= 0) {
            if(speakingPortrait == leftPortrait) {
                TextRenderer.setFont(Game.fonts[0]);
            } else {
                TextRenderer.setFont(Game.fonts[3]);
            }

            TextRenderer.drawText(speakerNameText, measureOut[2] - 10, 74 - textHeight - 1, 20);
        }

        short subtitleId = subtitleIds[frameIndex];
        if(subtitleId != -1) {
            TextRenderer.setFont(Game.fonts[0]);
            TextRenderer.drawText(subtitleText, Game.screenWidth - Game.mediumFont.stringWidth(subtitleText.toString()) >> 1, 32, 20);
        }

        // Strings 12, 4 and 11 are loaded one at a time into the shared Game.textBuffer, and each
        // is drawn before the next load replaces it.
        BattleScreen.drawText(TextRenderer.loadString(12, Game.textBuffer), true, 4, false, false, -3);
        BattleScreen.drawText(TextRenderer.loadString(4, Game.textBuffer), false, 4, false, false, -3);
        TextRenderer.drawText(TextRenderer.loadString(11, Game.textBuffer), Game.screenWidth >> 1, Game.screenHeight - 1 - 3, 33);
        // The clip starts at y 89 and ends at screenHeight - (13 - textHeight) - 65, the same
        // limit handleInput scrolls against.
        int clipHeight = Game.screenHeight - 74 - 15 - (15 - textHeight - 2) - 65;
        graphics.setClip(24, 89, clipWidth, clipHeight);
        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        graphics.setColor(16777215);
	  	
        // When the loaded text equals one of two fixed strings, a GameMenu label is drawn in its
        // place, still using the line breaks computed for the loaded text.
        if(textBuffer.toString().equals("祝贺你干得不错，不幸的前哨同志！")){
        	TextBuffer label = new TextBuffer();
            graphics.setColor(16777215);
        	label=GameMenu.textLabelAB;
            TextRenderer.drawWrapped(label, lineBuffer, 1, lineCount, 29, scrollY, 4);
        }else if(textBuffer.toString().equals("\u540c\u5fd7\uff0c\u76df\u519b\u5df2\u7ecf\u6df1\u5165\u6211\u56fd\u9886\u571f\u8bbe\u7acb\u4e86\u4e00\u4e2a\u57fa\u5730\u3002\u4ed6\u4eec\u628a\u5b83\u4f5c\u4e3a\u4e00\u4e2a\u8fdb\u4e00\u6b65\u653b\u51fb\u884c\u52a8\u7684\u5148\u950b\u3002\u5a1c\u5854\u838e\uff0c\u4fa6\u5bdf\u5fc5\u4e0d\u53ef\u5c11\u2014\u2014\u4f60\u8981\u534f\u52a9\u6307\u6325\u5b98\u5b8c\u6210\u8fd9\u4e2a\u4efb\u52a1\u3002")){
        	TextBuffer label = new TextBuffer();
            graphics.setColor(16777215);
        	label=GameMenu.textLabelAC;
            TextRenderer.drawWrapped(label, lineBuffer, 1, lineCount, 29, scrollY, 4);
        }else{
            TextRenderer.drawWrapped(textBuffer, lineBuffer, 1, lineCount, 29, scrollY, 4);
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        TextRenderer.setLineSpacing(0);
        int arrowFrame;
        // The down arrow shows while text extends below the clip, 15 pixels under the clip bottom;
        // it uses frame 93 while 32770 is held and 14 otherwise.
        if(scrollY + totalHeight > Game.screenHeight - (15 - textHeight - 2) - 65) {
            if(GameScreen.isHeld(32770)) {
                arrowFrame = 93;
            } else {
                arrowFrame = 14;
            }

            arrowSprite.draw(arrowFrame, Game.screenWidth >> 1, Game.screenHeight - (15 - textHeight - 2) - 65 + 15, 0);
        }

        // The up arrow shows once the text has scrolled up from 89, drawn at y 82 just above the
        // clip.
        if(scrollY < 89) {
            if(GameScreen.isHeld(513)) {
                arrowFrame = 92;
            } else {
                arrowFrame = 13;
            }

            arrowSprite.draw(arrowFrame, Game.screenWidth >> 1, 82, 0);
        }

    }

    /**
     * Handles ring-mode input. Keys are read only after delayTicks reaches 0, and delayTicks
     * counts down only once drawAnimation has fully opened the box and set finished. Releasing
     * 4112 or 32 turns the page, or on the last page calls advanceFrame, which either shows the
     * next frame or restores the battle screen.
     */
    public static final void updateTimer() {
        if(delayTicks <= 0) {
            if(GameScreen.isReleased(4112)|| GameScreen.isReleased(32)) {
                // With pageCount 3, three releases are needed: two page turns, then advanceFrame.
                if(pageIndex < pageCount - 1) {
                    ++pageIndex;
                } else if(pageIndex == pageCount - 1) {
                    advanceFrame();
                }

                GameScreen.resetKeys(1);
            } else if(GameScreen.isReleased(128)) {
                // These three keys jump to board state 2 with slot 0, 1 or 2, but only once
                // BattleScreen.fadeOffset is 0 or below.
                if(BattleScreen.fadeOffset <= 0) {
                    BattleScreen.setState(2, true);
                    BattleScreen.selectedSlot = 0;
                    BattleScreen.setSubMode(0);
                    Board.pauseTicks = 0;
                    GameScreen.resetKeys(1);
                }
            } else if(GameScreen.isReleased(131072)) {
                if(BattleScreen.fadeOffset <= 0) {
                    BattleScreen.setState(2, true);
                    BattleScreen.selectedSlot = 1;
                    BattleScreen.setSubMode(0);
                    Board.pauseTicks = 0;
                    GameScreen.resetKeys(1);
                }
            } else if(GameScreen.isReleased(262144)) {
                if(BattleScreen.fadeOffset <= 0) {
                    BattleScreen.setState(2, true);
                    BattleScreen.selectedSlot = 2;
                    BattleScreen.setSubMode(0);
                    Board.pauseTicks = 0;
                    GameScreen.resetKeys(1);
                }
            }
        } else if(finished) {
            --delayTicks;
        }

    }

    /**
     * Draws the ring-mode box and advances its opening animation on each call, so the animation
     * speed follows the draw rate. The box first widens from the screen centre, then grows up and
     * down around centerY. Only after that is finished set, the portrait drawn and delayTicks
     * allowed to run.
     */
    public static final void drawAnimation(GraphicsWrapper graphics) {
        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        TextRenderer.setLineSpacing(-3);
        int tileStyle;
        // This view picks the tile style from playerFaction, while the other views use
        // selectedIndex < 8.
        if(Board.playerFaction == 0) {
            tileStyle = 2;
        } else {
            tileStyle = 7;
        }

        int visibleLines;
        // With 7 wrapped lines, pageSize 3 and pageIndex 2, one line is visible. A mask of 1 keeps
        // the box three lines tall on that page; otherwise it shrinks to one. lineCount is the
        // same field loadCurrentFrame sets for playing mode.
        if(stateFlags == 1) {
            lineCount = pageSize;
            visibleLines = Math.min(pageSize, lineBuffer[0] - pageIndex * pageSize);
        } else {
            visibleLines = Math.min(pageSize, lineBuffer[0] - pageIndex * pageSize);
            lineCount = Math.min(pageSize, lineBuffer[0] - pageIndex * pageSize);
        }

        int pageX = Game.screenWidth - 5 - 10;
        Sprite portrait = GameData.sprites[40];
        int top = 49;
        int bottom;
        // With a portrait, the box top moves measureOut[3] pixels below 49, and centerY falls
        // halfway between top - 24 and bottom, leaving room above for the name.
        if(hasPortrait && boxPortrait >= 0) {
            portrait.mirror = 0;
            measureOut = portrait.measureFrame(boxPortrait, 0, 0, 0);
            top = 49 + measureOut[3];
            bottom = top + (lineCount + 2) * TextRenderer.getLineHeight();
            centerY = bottom + (top - 24) >> 1;
        } else {
            top += 54;
            // Without a portrait the top is 103, and the bottom adds two extra lines; three lines
            // of height 16 give bottom 183 and centerY (183 + 103) >> 1 = 143.
            bottom = 103 + (lineCount + 2) * TextRenderer.getLineHeight();
            centerY = bottom + 103 >> 1;
        }

        // open the box horizontally first, then vertically
        if(revealDone) {
            if(revealHeight + revealStep + centerY < bottom) {
                revealHeight += revealStep;
                revealStep += 2;
            } else {
                revealHeight = bottom - centerY;
                finished = true;
            }
        } else if(revealWidth + revealStep < Game.screenWidth >> 1) {
            revealWidth += revealStep;
            revealStep += 4;
        } else {
            revealWidth = Game.screenWidth >> 1;
            revealStep = 1;
            revealDone = true;
        }

        // The clip covers only the part of the box opened so far, so the clearing and the text
        // appear inside it; the second clip is 2 pixels taller.
        graphics.setClip((Game.screenWidth >> 1) - revealWidth, centerY - revealHeight, 2 * revealWidth, 2 * revealHeight + 4 - 4);
        if(hasPortrait && boxPortrait >= 0) {
        	// With a portrait, the cleared area starts 24 pixels above top to cover the name line.
        	GameMenu.clearRect(graphics, Integer.MIN_VALUE, 0, top - 24, Game.screenWidth, bottom - top + 24);
        } else {
        	GameMenu.clearRect(graphics, Integer.MIN_VALUE, 0, top, Game.screenWidth, bottom - top);
        }

        graphics.setClip((Game.screenWidth >> 1) - revealWidth, centerY - revealHeight, 2 * revealWidth, 2 * revealHeight + 4 - 2);
        GameMenu.drawRepeat(Game.screenWidth, 16, 0, top, tileStyle);
        short speakerId = speakerNameIds[frameIndex];
        if(speakerId != -1) {
            // For flags 2, 4, 8 or 16, the name sits 48 pixels from the right edge and half a line
            // higher; for other flags it is centred at top - 12.
            switch(flagBits) {
            case 2:
            case 4:
            case 8:
            case 16:
                graphics.setColor(16777215);
                TextRenderer.setFont(Game.fonts[0]);
                TextRenderer.drawText(TextRenderer.loadString(speakerId, Game.textBuffer), Game.screenWidth - 48, top - 12 - (TextRenderer.getLineHeight() >> 1), 24);
                break;

            default:
                graphics.setColor(16777215);
                TextRenderer.setFont(Game.fonts[0]);
                TextRenderer.drawText(TextRenderer.loadString(speakerId, Game.textBuffer), Game.screenWidth >> 1, top - 12, 3);
                break;
            }
            graphics.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
        }

        int textY = top + TextRenderer.getLineHeight();
        if(pageCount > 1) {
        	// The page counter is drawn at screenWidth - 30, only when there is more than one
        	// page.
        	GameUtil.drawTextLine(pageIndex + 1, pageCount, "/", 5 + pageX - 20, top - 2, 1, 0);
        }

        graphics.setColor(16777215);
        TextRenderer.setFont(Game.fonts[4]);
        if(flagBits == 128 || flagBits == 256) {
            graphics.setColor(16777215);
            // Each page starts at entry 1 + pageIndex * pageSize of lineBuffer; flags 128 and 256
            // centre the text on screen, and other flags start it at x 15.
            TextRenderer.drawWrapped(textBuffer, lineBuffer, 1 + pageIndex * pageSize, visibleLines, Game.screenWidth >> 1, textY, 1);
        } else {
            graphics.setColor(16777215);
            TextRenderer.drawWrapped(textBuffer, lineBuffer, 1 + pageIndex * pageSize, visibleLines, 15, textY, 4);
        }

        // These two strips follow the opening box's current top and bottom edges.
        GameMenu.drawRepeat(Game.screenWidth, 16, 0, centerY - revealHeight, tileStyle);
        GameMenu.drawRepeat(Game.screenWidth, 16, 0, centerY + revealHeight, tileStyle);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The portrait is drawn outside the clip once the box is fully open, with its bottom at
        // top.
        if(finished && hasPortrait && boxPortrait >= 0) {
            portrait.draw(boxPortrait, 10, top - measureOut[3], 0);
        }

        TextRenderer.setLineSpacing(0);
        // Prompt string 5 shows only while delayTicks is exactly 0, from the end of the delay
        // until the next frame loads a new duration.
        if(delayTicks == 0) {
            graphics.setColor(16711680);
            BattleScreen.drawText(TextRenderer.loadString(5, Game.textBuffer), true, 4, true, true, 0);
        }

    }

    static {
        // Starts in playing mode with an empty queue; every frame array holds eight slots, and
        // lineBuffer holds 128 entries.
        frameIndex = -1;
        frameCount = 0;
        speakerNameIds = new short[8];
        rightSpeakerNameIds = new short[8];
        textIds = new short[8];
        frameFlags = new short[8];
        pageLimits = new short[8];
        frameMasks = new short[8];
        textBuffer = new TextBuffer();
        new TextBuffer();
        flagBits = 0;
        pageLimit = 0;
        stateFlags = 0;
        lineBuffer = new short[128];
        hasPortrait = false;
        boxPortrait = 0;
        subtitleIds = new short[8];
        leftPortraits = new short[8];
        rightPortraits = new short[8];
        durations = new short[8];
        speakingPortraits = new short[8];
        speakerNameText = new TextBuffer();
        rightSpeakerNameText = new TextBuffer();
        subtitleText = new TextBuffer();
        leftPortrait = -1;
        rightPortrait = -1;
        totalHeight = 0;
        scrollY = 89;
        delayTicks = 28;
        lineHeight = 0;
        isPlaying = true;
        speakingPortrait = 0;
        isReplay = false;
        purchaseCount = 0;
        selectState = 0;
    }
}
