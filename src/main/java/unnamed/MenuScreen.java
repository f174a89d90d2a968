package unnamed;

/**
 * Static state for a three-mode screen: state 0 lists unlocked items, state 1 shows the chosen
 * item's text and animation, and state 2 lists listSize rows with a scrolling title.
 */
public final class MenuScreen
{
    private static TextBuffer titleText;
    private static TextBuffer detailText;
    private static int lineCount;
    private static int detailTextHeight;
    private static int detailTextId;
    
    private static int scrollOffset;
    private static int scrollLimit;
    private static int idleTicks;
    /**
     * Resting top of the detail text in state 1. It only moves up from 142 in 4-pixel steps and
     * back down to 142, never past it.
     */
    private static int panelY = 142;
    
    public static boolean scrolling = false;
    public static short state;
    
    public static int itemCount;
    public static int listSize;
    /**
     * Shared output of wrapText, and every wrap overwrites it. Element 0 is read back as the line
     * count (lineCount).
     */
    public static short[] wrapOffsets = new short[128];
    
    public static int animFlags = 0;
    
    public static int levelsWonWithoutLoss;
    public static int hintIndexSecond;
    public static int hintIndexThird;
    
    public static int barrelKillCount = 0;
    public static int leftTapCount = 0;
    public static int rightTapCount = 0;
    public static int crushKillCount = 0;
    public static int warpCount = 0;
    public static boolean noMissionLost = true;
    public static int hitCount = 0;
    public static boolean beamHitDone = false;
    public static int sessionCount = 0;
    public static int woundedKillCount = 0;
    public static boolean noPowerUsed = true;
    public static boolean vibrateEnabled = true;
    public static boolean fullscreenEnabled = true;
    
    public static int animId = 18;
    public static int animFrame = 13;
    public static int animIndex = 0;
    public static int animTicks;

    /**
     * Resets the cursor and the visible window. In state 0 it picks text id 433 + k for the first
     * set bit k of the dense mask, or -1 when nothing is unlocked.
     */
    public static final void initSelection()
    {
        itemCount = GameMenu.boardIdsA.length;
        listSize = GameMenu.medalNameIds.length;
        GameMenu.selection = 0;
        GameMenu.firstVisible = 0;
        
        idleTicks = 0;

        if (state == 0)
        {
            int flagMask = buildFlagMask();
            boolean found = false;
            for (int k = 0; k < itemCount; k++)
            {
                if ((flagMask & (1 << k)) != 0)
                {
                    detailTextId = 433 + k;
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                detailTextId = -1;
            }
        }
    }

    /**
     * elapsed 0 sets level 1 and elapsed 1..8 holds it at 9. After that the block runs once while
     * level is 9, and the increment at the end keeps it from running again.
     */
    public static final void updateState(int elapsed)
    {
        if (elapsed == 0)
        {
            Game.loadingStage = 1;
        }
        else if (elapsed <= 8)
        {
            Game.loadingStage = 9;
        }
        else if (Game.loadingStage == 9)
        {
            switch (state)
            {
                case 0:
                    {
                        boolean found = false;
                        GameMenu.selection = 0;
                        int flagMask = buildFlagMask();
                        // The first unlocked item becomes the cursor. -1 marks "none", and input
                        // handling and drawIcon check for it.
                        for (int k = 0; k < itemCount; k++)
                        {
                            if ((flagMask & (1 << k)) != 0)
                            {
                                GameMenu.selection = k;
                                applyItemAnimation();
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            // With no unlocked item, the cursor stays -1.
                            GameMenu.selection = -1;
                        }
                        break;
                    }
                case 2: // '\002'
                    {
                        GameMenu.selection = 0;
                        idleTicks = 0;
                        boolean flag = false;
                        break;
                    }
            }
            Game.loadingStage++;
        }
    }

    /**
     * Picks the animation sheet for the item under the cursor. Values not listed keep the previous
     * animId.
     */
    private static void applyItemAnimation()
    {
        int flagMask;
        // With selection at -1, Java shifts by 31 and tests bit 31, which buildFlagMask never
        // sets (it sets at most bits 0..7). So the method returns early.
        if (((flagMask = buildFlagMask()) & (1 << GameMenu.selection)) == 0)
        {
            return;
        }
        switch (GameMenu.boardIdsA[GameMenu.selection])
        {
            case 421:
                animId = 18;
                break;

            case 422:
                animId = 9;
                break;

            case 425:
                animId = 17;
                break;

            case 426:
                animId = 20;
                break;

            case 428:
                animId = 31;
                break;

            case 429:
                animId = 19;
                break;

            case 431:
                animId = 28;
                break;

            case 432:
                animId = 34;
                break;
        }
        
        // startAnimation needs animId set first, because it reads durations from that sheet. For
        // 431 the second call replaces frame 13, so that item plays frame 11.
        startAnimation(13);
        if (GameMenu.boardIdsA[GameMenu.selection] == 431)
        {
            startAnimation(11);
        }
    }

    public static final void updateInput()
    {
        switch (MenuScreen.state)
        {
            case 0:
                {
                    int flagMask = buildFlagMask();
                    if (GameScreen.isPressed(4144))
                    {
                        panelY = 142;

                        if (GameMenu.selection == -1)
                        {
                            return;
                        }
                        // Each text id is the boardIdsA value plus 12, for example 421 to
                        // 433 and 432 to 444. A value not listed leaves detailTextId unchanged.
                        switch (GameMenu.boardIdsA[GameMenu.selection])
                        {
                            case 421:
                                detailTextId = 433;
                                break;

                            case 422:
                                detailTextId = 434;
                                break;

                            case 425:
                                detailTextId = 437;
                                break;

                            case 426:
                                detailTextId = 438;
                                break;

                            case 428:
                                detailTextId = 440;
                                break;

                            case 429:
                                detailTextId = 441;
                                break;

                            case 431:
                                detailTextId = 443;
                                break;

                            case 432:
                                detailTextId = 444;
                                break;
                        }
                        MenuScreen.state = 1;
                        // Same wrap width as render case 1 (screenWidth - 54, so 186 on a
                        // 240-pixel screen), so the scroll limits computed here match what is
                        // drawn.
                        int wrapWidth = Game.screenWidth - 24 - 20 - 10;
                        detailText = TextRenderer.loadString(detailTextId, detailText);
                        TextRenderer.wrapText(detailText, wrapOffsets, wrapWidth, (short)124);
                        lineCount = wrapOffsets[0];
                        // Pixel height of the wrapped detail text: line count times line height.
                        // State 1 compares it against the bottom edge to limit scrolling.
                        detailTextHeight = lineCount * TextRenderer.getLineHeight();
                    }
                    else if (GameScreen.isPressed(524352))
                    {
                        Game.setState(6);
                        GameMenu.screen = 11;
                        GameMenu.selection = 0;
                    }
                    else if (GameScreen.isPressed(513))
                    {
                        if (GameMenu.selection == -1)
                        {
                            return;
                        }
                        // Restored below when no unlocked item exists above the cursor.
                        int savedIndex = GameMenu.selection;

                        if (flagMask != 0)
                        {
                            // Steps up until it reaches a set bit or index 0. At 0 it stops
                            // moving, and the check after the loop decides whether 0 is usable.
                            do
                            {
                                if (GameMenu.selection != 0)
                                {
                                    GameMenu.selection--;
                                    if (GameMenu.selection < GameMenu.firstVisible)
                                    {
                                        GameMenu.firstVisible--;
                                    }
                                }
                            }
                            while ((flagMask & (1 << GameMenu.selection)) == 0 && GameMenu.selection > 0);
                        }
                        if (GameMenu.selection == 0 && (flagMask & (1 << GameMenu.selection)) == 0)
                        {
                            GameMenu.selection = savedIndex;
                            return;
                        }
                        applyItemAnimation();
                    }
                    else if (GameScreen.isPressed(32770))
                    {
                        if (GameMenu.selection == -1)
                        {
                            return;
                        }
                        int savedIndex = GameMenu.selection;
                        int savedFirst = GameMenu.firstVisible;

                        if (flagMask != 0)
                        {
                            // Mirror of the upward search, stopping at itemCount - 1. The failing
                            // case restores both the index and the window start.
                            do
                            {
                                if (GameMenu.selection < itemCount - 1)
                                {
                                    GameMenu.selection++;
                                }
                            }
                            while ((flagMask & (1 << GameMenu.selection)) == 0 && GameMenu.selection < itemCount - 1);
                        }
                        if (GameMenu.selection == itemCount - 1 && (flagMask & (1 << GameMenu.selection)) == 0)
                        {
                            GameMenu.selection = savedIndex;
                            GameMenu.firstVisible = savedFirst;
                            return;
                        }
                        applyItemAnimation();
                    }
                    break;
                }

            case 1:
                // The animation advances once per input tick while the detail view is open.
                advanceAnimation();
                if (GameScreen.isPressed(524352))
                {
                    applyItemAnimation();
                    MenuScreen.state = 0;
                }
                // Scrolls down only while the text's bottom is below screenHeight - 48. The arrow
                // in render uses the same bound, so the arrow and the movement stay in step.
                if (panelY + detailTextHeight > Game.screenHeight - 30 - 20 + 2 &&
                        GameScreen.isHeld(32770))
                {
                    panelY -= 4;
                }
                if (panelY < 142 && GameScreen.isHeld(513))
                {
                    panelY += 4;
                }
                break;

            case 2:
                // This key is ignored in state 2.
                if (GameScreen.isPressed(4144))
                {
                    return;
                }
                if (GameScreen.isPressed(524352))
                {
                    idleTicks = 0;
                    // Recomputes the marquee for the current row before leaving the screen.
                    resetScroll();
                    Game.setState(6);
                    GameMenu.screen = 11;
                    GameMenu.selection = 0;
                }
                else if (GameScreen.isPressed(513))
                {
                    idleTicks = 0;
                    if (GameMenu.selection == -1)
                    {
                        return;
                    }
                    if (GameMenu.selection != 0)
                    {
                        GameMenu.selection--;
                        if (GameMenu.selection < GameMenu.firstVisible)
                        {
                            GameMenu.firstVisible--;
                        }
                    }
                    resetScroll();
                }
                else if (GameScreen.isPressed(32770))
                {
                    idleTicks = 0;
                    if (GameMenu.selection == -1)
                    {
                        return;
                    }
                    if (GameMenu.selection < listSize - 1)
                    {
                        GameMenu.selection++;
                        // Only two rows are shown, so the window start moves when the cursor is 2
                        // past it. The render loop uses the same limit (index - firstVisible < 2).
                        if (GameMenu.selection - GameMenu.firstVisible >= 2)
                        {
                            GameMenu.firstVisible++;
                        }
                    }
                    resetScroll();
                }
                else
                {
                    // Marquee cycle: wait 14 idle ticks, then move 3 pixels per tick until
                    // scrollLimit. Setting -14 holds the end for 14 ticks, and when the counter
                    // reaches 0, resetScroll snaps back to the start.
                    if (idleTicks >= 14 && scrolling)
                    {
                        if (scrollOffset < scrollLimit)
                        {
                            // Steps of 3 can overshoot scrollLimit by up to 2 pixels.
                            scrollOffset += 3;
                        }
                        else
                        {
                            idleTicks = -14;
                        }
                    }

                    idleTicks++;
                    if (idleTicks == 0)
                    {
                        resetScroll();
                    }
                }
                break;
        }
    }

    public static final void render(GraphicsWrapper graphics)
    {
        GameMenu.drawBackdrop(true);
        Sprite sheet;
        (sheet = GameData.sprites[46]).draw(0, 0, 0, 0);
        GameUtil.fillGridTiles(graphics, -2147483648, 0, 0, Game.screenWidth, Game.screenHeight);
        GameMenu.drawRepeat(Game.screenWidth - 120, 16, 60, 15, 2);
        GameMenu.drawRepeat(Game.screenWidth - 90, 16, 45, 40, 2);
        GameMenu.drawRepeat(Game.screenWidth - 90, 16, 45, Game.screenHeight - 18, 2);
        Sprite iconSheet = GameData.sprites[42];

        if (state == 0 || state == 1)
        {
            int drawX;
            if (state == 0)
            {
                drawX = 50;
            }
            else
            {
                // State 1 centres the icon, while state 0 pins it at the left next to the list.
                drawX = (Game.screenWidth >> 1) - 13;
            }

            int drawY;
            // Portrait uses fixed offsets. Landscape places the icon relative to the vertical
            // centre.
            if (Game.screenHeight > Game.screenWidth)
            {
                drawY = 100;
            }
            else
            {
                drawY = (Game.screenHeight >> 1) - 35 - 5;
            }
            iconSheet.draw(0, drawX, drawY, 0);

            if (GameMenu.selection != -1)
            {
                drawIcon(graphics);
            }
        }
        Sprite listSheet = GameData.sprites[42];

        switch (state)
        {
            case 0:
                {
                    titleText = TextRenderer.loadString(386, titleText);
                    graphics.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                    // Subtraction binds tighter than >>, so this is (screenWidth - textWidth) / 2,
                    // which centres the title.
                    TextRenderer.drawText(titleText, Game.screenWidth - Game.mediumFont.stringWidth(titleText.toString()) >> 1, 20, 20);

                    int flagMask = buildFlagMask();
                    GameMenu.drawMenuRow(graphics, false, false, (byte)17, (short)10, Game.halfHeightOffset - 15, 7, true,
                            flagMask, -1, 1, 4, 4, itemCount);

                    BattleScreen.drawText(TextRenderer.loadString(8, titleText), true, 4, false, false, 0);
                    break;
                }

            case 1:
                {
                    titleText = TextRenderer.loadString(GameMenu.boardIdsA[GameMenu.selection], titleText);
                    graphics.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                    TextRenderer.wrapText(titleText, wrapOffsets, Game.screenWidth, (short)124);
                    lineCount = wrapOffsets[0];

                    if (lineCount > 1)
                    {
                        graphics.setColor(16777215);
                        TextRenderer.drawWrapped(titleText, wrapOffsets, 1, lineCount, Game.screenWidth >> 1, 20, 1);
                    }
                    else
                    {
                        graphics.setColor(16777215);
                        TextRenderer.drawWrapped(titleText, wrapOffsets, 1, lineCount, Game.screenWidth >> 1, 20, 1);
                    }
                    titleText = TextRenderer.loadString(GameMenu.boardIdsA[GameMenu.selection], titleText);
                    graphics.setColor(16777215);
                    TextRenderer.setFont(Game.fonts[4]);

                    int textAreaLeft = 0;
                    int rightX = Game.screenWidth - 10;
                    int wrapWidth = Game.screenWidth - 24 - 20 - 10;
                    detailText = TextRenderer.loadString(detailTextId, detailText);
                    TextRenderer.wrapText(detailText, wrapOffsets, wrapWidth, (short)124);
                    lineCount = wrapOffsets[0];
                    detailTextHeight = lineCount * TextRenderer.getLineHeight();

                    // Clips the scrolling detail text to the band from y 140 down to screenHeight
                    // - 50. The full-screen clip is restored right after so later drawing is not
                    // cut.
                    graphics.setClip(5, 140, rightX,
                                     Game.screenHeight - 140 - 30 - 20);
                    graphics.setColor(16777215);
                    TextRenderer.drawWrapped(detailText, wrapOffsets, 1, lineCount, 45, panelY, 4);
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                    int arrow = 0;
                    Sprite arrowSheet = GameData.sprites[11];
                    // Down arrow while text extends below the band. A different frame is shown
                    // while the key is held.
                    if (panelY + detailTextHeight > Game.screenHeight - 30 - 20 + 2)
                    {
                        if (GameScreen.isHeld(32770))
                        {
                            arrow = 93;
                        }
                        else
                        {
                            arrow = 14;
                        }
                        arrowSheet.draw(arrow, Game.screenWidth >> 1, textAreaLeft +
                                                           (Game.screenHeight - 20 - 30) + 7, 0);
                    }
                    if (panelY < 142)
                    {
                        if (GameScreen.isHeld(513))
                        {
                            arrow = 92;
                        }
                        else
                        {
                            arrow = 13;
                        }
                        // "- -5" adds 5, so y = screenHeight / 2 - 22.
                        arrowSheet.draw(arrow, Game.screenWidth >> 1, (Game.screenHeight >> 1) - 20 -
                                -5 - 7, 0);
                    }
                    break;
                }

            case 2:
                {
                    titleText = TextRenderer.loadString(385, titleText);
                    graphics.setColor(16711680);
                    TextRenderer.setFont(Game.fonts[1]);
                    TextRenderer.drawText(titleText, Game.screenWidth - Game.mediumFont.stringWidth(titleText.toString()) >> 1, 20, 20);
                    int rowY = 65;
                    int rowHeight;
                    if (Game.screenHeight > Game.screenWidth)
                    {
                        rowHeight = TextRenderer.getLineHeight() * 5;
                    }
                    else
                    {
                        rowHeight = TextRenderer.getLineHeight() * 4 + 10;
                    }
                    // At most two rows are drawn from firstVisible. drawFrame gets top rowY - 10
                    // and height rowHeight.
                    for (int index = GameMenu.firstVisible; index < listSize && index - GameMenu.firstVisible < 2; index++)
                    {
                        rowHeight += 5;
                        if (GameMenu.selection == index)
                        {
                            drawFrame(graphics, true, rowY - 10, rowHeight);
                        }
                        else
                        {
                            drawFrame(graphics, false, rowY - 10, rowHeight);
                        }

                        // A row's completion flag is savedProgress bit index + 16.
                        if ((Game.savedProgress & (1 << index + 16)) != 0)
                        {
                            listSheet.draw(3, 34, rowY + 5, 0);
                        }
                        else
                        {
                            listSheet.draw(24, 34, rowY + 5, 0);
                        }
                        graphics.setColor(16777215);
                        TextRenderer.setFont(Game.fonts[0]);
                        titleText = TextRenderer.loadString(GameMenu.medalNameIds[index], titleText);
                        int textWidth = TextRenderer.measureWidth(titleText);
                        int limit = 130;
                        if (Game.screenHeight < Game.screenWidth)
                        {
                            limit = 190;
                        }
                        // Titles wider than the limit are clipped to it, and only the selected row
                        // is shifted by scrollOffset. The limit values must match resetScroll.
                        if (textWidth > limit)
                        {
                            scrolling = true;
                            graphics.setClip(70, rowY, limit, TextRenderer.getLineHeight());
                            if (GameMenu.selection == index)
                            {
                                TextRenderer.drawText(titleText, 70 - scrollOffset, rowY, 20);
                            }
                            else
                            {
                                TextRenderer.drawText(titleText, 70, rowY, 20);
                            }
                            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        }
                        else
                        {
                            // A short row below the cursor keeps a flag set by an earlier long
                            // row. In every other case the flag is cleared.
                            if (!scrolling || GameMenu.selection >= index)
                            {
                                scrolling = false;
                            }
                            TextRenderer.drawText(titleText, 70, rowY, 20);
                        }
                        graphics.setColor(16777215);
                        TextRenderer.setFont(Game.fonts[4]);
                        int wrapWidth;
                        if (Game.screenHeight > Game.screenWidth)
                        {
                            wrapWidth = 130;
                        }
                        else
                        {
                            wrapWidth = 190;
                        }
                        detailText = TextRenderer.loadString(GameMenu.medalTextIds[index], detailText);
                        TextRenderer.wrapText(detailText, wrapOffsets, wrapWidth, (short)124);
                        lineCount = wrapOffsets[0];
                        graphics.setColor(16777215);
                        TextRenderer.drawWrapped(detailText, wrapOffsets, 1, lineCount, 70, rowY + TextRenderer.getLineHeight(), 20);
                        graphics.setColor(16777215);
                        TextRenderer.setFont(Game.fonts[0]);
                        if (Game.screenHeight > Game.screenWidth)
                        {
                            // Portrait adds a 20-pixel gap between rows.
                            rowY += rowHeight + 20;
                        }
                        else
                        {
                            rowY += rowHeight;
                        }
                    }
                    Sprite arrowSheet = GameData.sprites[11];
                    GameMenu.updateArrowFrames();
                    // Arrows appear only when more rows exist in that direction.
                    if (GameMenu.selection > 0)
                    {
                        arrowSheet.draw(GameMenu.arrowFrames[0], Game.screenWidth >> 1, 50, 0);
                    }
                    if (GameMenu.selection < listSize - 1)
                    {
                        arrowSheet.draw(GameMenu.arrowFrames[1], Game.screenWidth >> 1, Game.screenHeight - 10,
                                     0);
                    }
                    break;
                }
        }
        Sprite.getInstance().setColor(16777215);
        BattleScreen.drawText(TextRenderer.loadString(4, titleText), false, 4, false, false, 0);
    }

    /**
     * Draws a bordered box of the given height from top. Corners sit 12 pixels in, edges are tiled
     * every 17 pixels, and the last partial tile is clipped so it ends at the corners.
     */
    public static final void drawFrame(GraphicsWrapper graphics, boolean selected, int top, int height)
    {
        Sprite sheet = GameData.sprites[42];
        int right = Game.screenWidth - 48 - 12;
        int cornerA;
        int cornerB;
        if (selected)
        {
            cornerA = 5;
            cornerB = 4;
        }
        else
        {
            cornerA = 29;
            cornerB = 28;
        }
        sheet.draw(cornerA, 36, top + 12, 3);
        sheet.draw(cornerA, Game.screenWidth - 24 - 12, top + 12, 2);
        sheet.draw(cornerA, 36, top + height - 12, 1);
        sheet.draw(cornerA, Game.screenWidth - 24 - 12, top + height - 12, 0);
        int edge;
        for (edge = 36; edge <= right; edge += 17)
        {
            sheet.draw(cornerB, edge, top + 3, 2);
            sheet.draw(cornerB, edge, top + (height - 3), 0);
        }
        // The leftover tile is clipped to a 3-pixel strip that stops at the right corner, so it
        // cannot overdraw it.
        graphics.setClip(edge, top, Game.screenWidth - edge - 24 - 12, 3);
        sheet.draw(cornerB, edge, top + 3, 2);
        graphics.setClip(edge, top + (height - 3), Game.screenWidth - edge - 24 - 12,
                         3);
        sheet.draw(cornerB, edge, top + (height - 3), 0);

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int sideY;
        // Side tiles stop before the bottom corner, and the remainder is clipped to the gap that
        // is left. The clip is reset afterwards so later drawing is not cut.
        for (sideY = top + 12; sideY < height + top - 12 - 17; sideY += 17)
        {
            sheet.draw(cornerB, 27, sideY, 4);
            sheet.draw(cornerB, Game.screenWidth - 24 - 3, sideY, 6);
        }
        graphics.setClip(24, sideY, 3, height + top - 12 - sideY);
        sheet.draw(cornerB, 27, sideY, 4);
        graphics.setClip(Game.screenWidth - 24 - 3, sideY, 3, height + top - 12 - sideY);
        sheet.draw(cornerB, Game.screenWidth - 24 - 3, sideY, 6);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Needs selection in 0..listSize-1, since it indexes medalNameIds. Offset and limit are
     * reset only for titles wider than the limit, and idleTicks always restarts.
     */
    public static final void resetScroll()
    {
        titleText = TextRenderer.loadString(GameMenu.medalNameIds[GameMenu.selection], titleText);
        Sprite.getInstance().setColor(16777215);
        TextRenderer.setFont(Game.fonts[0]);
        int textWidth = TextRenderer.measureWidth(titleText);
        // 130 in portrait and 190 in landscape, the same values render uses.
        int limit = 130;
        if (Game.screenHeight < Game.screenWidth)
        {
            limit = 190;
        }
        if (textWidth > limit)
        {
            scrollOffset = 0;
            scrollLimit = textWidth - limit;
        }
        idleTicks = 0;
    }

    /**
     * Starts frame sequence "frame" at its first step with that step's duration, and clears the
     * finished bit 0x20.
     */
    public static final void startAnimation(int frame)
    {
        animFrame = frame;
        animIndex = 0;
        Sprite sheet;
        animTicks = (sheet = GameData.sprites[animId]).getFrameDuration(animFrame, animIndex);
        animFlags &= ~0x20;
    }

    public static final void advanceAnimation()
    {
        // Stops when no duration is loaded, or when both 0x800 and 0x20 are set (0x820 = 2080).
        // That second case freezes a finished one-shot animation.
        if (animTicks == 0 || (animFlags & 0x820) == 2080)
        {
            return;
        }
        // Cleared every tick, so 0x20 stays set only after the tick in which the sequence wrapped.
        animFlags &= ~0x20;
        animTicks--;
        if (animTicks <= 0)
        {
            Sprite sheet = GameData.sprites[animId];
            animIndex++;
            // Past the last step it wraps to step 0 and marks the pass finished.
            if (animIndex >= sheet.getFrameCount(animFrame))
            {
                animIndex = 0;
                animFlags |= 0x20;
            }
            animTicks = sheet.getFrameDuration(animFrame, animIndex);
        }
    }

    public static final void drawIcon(GraphicsWrapper graphics)
    {
        int flag = 0;
        int drawX;
        if (state == 0)
        {
            drawX = 63;
        }
        else
        {
            drawX = Game.screenWidth >> 1;
        }
        int drawY;
        if (Game.screenHeight > Game.screenWidth)
        {
            drawY = 107;
        }
        else
        {
            drawY = (Game.screenHeight >> 1) - 35 - 5 + 7;
        }

        Sprite sheet;
        (sheet = GameData.sprites[animId]).imageIndex = flag;
        // Only the low three bits of animFlags are passed as draw flags.
        sheet.drawAnimFrame(animFrame, animIndex, drawX, drawY, animFlags & 0x7);
    }

    /**
     * Members are skipped, and so is everyone once bit 0x10000 is saved. The 10th kill sets the bit
     * in both savedProgress and Board.unlockFlags.
     */
    public static final void recordBarrelKill()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x10000) != 0)
        {
            return;
        }
        barrelKillCount++;
        if (barrelKillCount >= 10)
        {
            Game.savedProgress |= 0x10000;
            Board.unlockFlags |= 0x10000;
        }
    }

    public static final void recordSideTap(boolean left)
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x20000) != 0)
        {
            return;
        }
        if (left)
        {
            leftTapCount++;
        }
        else
        {
            rightTapCount++;
        }
        // Needs both counts, 25 left and 10 right, in any order.
        if (leftTapCount >= 25 && rightTapCount >= 10)
        {
            Game.savedProgress |= 0x20000;
            Board.unlockFlags |= 0x20000;
        }
    }

    public static final void recordCrushKill()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x40000) != 0)
        {
            return;
        }
        crushKillCount++;
        if (crushKillCount >= 20)
        {
            Game.savedProgress |= 0x40000;
            Board.unlockFlags |= 0x40000;
        }
    }

    public static final void recordWarp()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x80000) != 0)
        {
            return;
        }
        warpCount++;
        if (warpCount >= 3)
        {
            Game.savedProgress |= 0x80000;
            Board.unlockFlags |= 0x80000;
        }
    }

    public static final void markMissionLost()
    {
        noMissionLost = false;
    }

    public static final void recordHit()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x200000) != 0)
        {
            return;
        }
        hitCount++;
        if (hitCount >= 30)
        {
            Game.savedProgress |= 0x200000;
            Board.unlockFlags |= 0x200000;
        }
    }

    public static final void markBeamHit()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x400000) != 0)
        {
            return;
        }
        beamHitDone = true;
        Game.savedProgress |= 0x400000;
        Board.unlockFlags |= 0x400000;
    }

    public static final void recordSession()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x800000) != 0)
        {
            return;
        }
        sessionCount++;
        if (sessionCount >= 20)
        {
            Game.savedProgress |= 0x800000;
            Board.unlockFlags |= 0x800000;
        }
    }

    public static final void recordWoundedKill()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x1000000) != 0)
        {
            return;
        }
        woundedKillCount++;
        if (woundedKillCount >= 30)
        {
            Game.savedProgress |= 0x1000000;
            Board.unlockFlags |= 0x1000000;
        }
    }

    /**
     * Unlike the other setters, this one has no member check. Only bit 0x2000000 blocks it.
     */
    public static final void markPowerUsed()
    {
        if ((Game.savedProgress & 0x2000000) != 0)
        {
            return;
        }
        noPowerUsed = false;
    }

    public static final void disableVibrate()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x4000000) != 0)
        {
            return;
        }
        vibrateEnabled = false;
    }

    public static final void disableFullscreen()
    {
        if (Board.isMember)
        {
            return;
        }
        if ((Game.savedProgress & 0x8000000) != 0)
        {
            return;
        }
        fullscreenEnabled = false;
    }

    // Packs the progress bits of the first 15 slots into a dense mask, skipping the excluded slots.
    public static final int buildFlagMask()
    {
        int flagMask = 0;
        int bit = 0;
        // Slots 0,1,4,5,8,9,11,12 map to bits 0..7 in that order. For example, savedProgress bit 4
        // becomes mask bit 2. Bit k pairs with GameMenu.boardIdsA[k].
        for (int index = 0; index < 15; index++)
        {
            switch (index)
            {
                default:
                    if ((Game.savedProgress & (1 << index)) != 0)
                    {
                        flagMask |= 1 << bit;
                    }
                    bit++;
                    break;
                case 2: // '\002'
                case 3: // '\003'
                case 6: // '\006'
                case 7: // '\007'
                case 10: // '\n'
                case 13: // '\r'
                case 14: // '\016'
                    break;
            }
        }

        return flagMask;
    }
}
