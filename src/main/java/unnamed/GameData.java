/*
 * Holds per-sprite tables and the 48 Sprite objects, and loads sprite data from numbered resources
 * through DataReader. initSprites must run first: it adjusts the tables and builds the sprites.
 * refreshFlagBits and applyFlags then set the flag bits that loadSlots checks to pick sprites and
 * image slots, partly from Board's player and enemy factions. loadSlots reads the selected sprites
 * of the current Game.loadingStage and hands out resource ids in strict index order.
 * loadInitialResources and loadPanels read a few sprites from fixed ids.
 */
package unnamed;

import java.io.IOException;

/**
 * Static tables indexed 0 to 47, one entry per sprite in sprites; all three arrays must stay the
 * same length.
 */
public final class GameData {
    /**
     * Bits tested while loading: 256 takes all images from one resource, 128 reads one extra
     * resource, 64 calls build, and 4096 then drops the raw arrays. Each value is also passed to
     * its sprite's constructor.
     */
    public static short[] attributes;
    /**
     * A zero makes loadSlots skip the sprite without using any resource ids.
     */
    public static byte[] slotCounts;
    public static final byte[] sentinel;
    /**
     * Filled by initSprites and null before it runs.
     */
    public static Sprite[] sprites;

    static {
        attributes = new short[] {
            8192,
            320,
            320,
            256,
            320,
            256,
            448,
            0,
            320,
            8192,
            8192,
            0,
            0,
            0,
            0,
            0,
            0,
            8192,
            0,
            16384,
            8192,
            8192,
            8192,
            8192,
            0,
            0,
            0,
            16384,
            16384,
            0,
            0,
            16384,
            8192,
            16384,
            16384,
            16384,
            0,
            16384,
            16384,
            0,
            0,
            0,
            0,
            0,
            256,
            0,
            0,
            0
        };

        slotCounts = new byte[] {
            2,
            1,
            1,
            1,
            1,
            1,
            1,
            0,
            1,
            2,
            2,
            2,
            1,
            1,
            1,
            1,
            2,
            2,
            2,
            1,
            2,
            2,
            2,
            1,
            1,
            1,
            0,
            2,
            2,
            1,
            1,
            2,
            2,
            2,
            2,
            2,
            1,
            2,
            2,
            0,
            2,
            1,
            1,
            6,
            1,
            1,
            1,
            1
        };

        sentinel = new byte[] {
            44
        };
        sprites = new Sprite[48];
    }

    /**
     * Must run before any method that reads sprites, since they index all 48 entries without null
     * checks. Index 3 is not cleared here, so it keeps bit 256.
     */
    public static final void initSprites() {
        // Clearing these attributes sends these sprites down the per-slot image path in loadSlots.
        // Zeroing three slot counts makes loadSlots pass over those sprites without using ids.
        attributes[1] = 0;
        attributes[2] = 0;
        attributes[4] = 0;
        attributes[5] = 0;
        attributes[6] = 0;
        attributes[8] = 0;
        attributes[44] = 0;
        slotCounts[24] = 0;
        slotCounts[25] = 0;
        slotCounts[47] = 0;

        // Each call replaces any earlier Sprite objects with new ones.
        for(int index = 0; index < 48; ++index) {
            sprites[index] = new Sprite(attributes[index], index);
        }

    }

    public static final void refreshFlagBits() {
        int index;
        Sprite sprite;
        for(index = 0; index < 48; ++index) {
            if((sprite = sprites[index]) != null) {
                // -1088 is ~1087, so this clears bits 0 to 5 and 1024 and keeps every other bit,
                // such as 2048.
                sprite.flags &= -1088;
            }
        }

        for(index = 0; index < 48; ++index) {
            if((sprite = sprites[index]) != null) {
                // 1031 is 1024 | 7, so after this pass every sprite has bit 1024 and slot bits 0
                // to 2 before applyFlags adds more.
                sprite.flags |= 1031;
            }
        }

        applyFlags();
    }

    public static final void applyFlags() {
        // Sprite 11 is unloaded when it has 2048 but lacks 1024. It is then given 1024 and slot
        // bits 0 and 1.
        if((sprites[11].flags & 1024) == 0 && (sprites[11].flags & 2048) != 0) {
            Sprite sprite = sprites[11];
            sprite.unload();
        }

        sprites[11].flags |= 1027;
        if(Board.playerFaction == 0) {
            sprites[29].flags |= 1025;
        } else {
            sprites[30].flags |= 1025;
        }

        // 1025 adds 1024 and slot bit 0, and 1027 adds 1024 with slot bits 0 and 1. The 1087 on
        // sprite 43 adds slot bits 0 to 5, matching its slot count of 6. These ORs only add bits.
        sprites[45].flags |= 1025;
        sprites[46].flags |= 1025;
        sprites[13].flags |= 1025;
        sprites[2].flags |= 1025;
        sprites[12].flags |= 1025;
        sprites[25].flags |= 1025;
        sprites[36].flags |= 1025;
        sprites[6].flags |= 1025;
        sprites[40].flags |= 1027;
        sprites[41].flags |= 1025;
        sprites[42].flags |= 1025;
        sprites[43].flags |= 1087;
        sprites[15].flags |= 1025;
        sprites[16].flags |= 1027;
        sprites[18].flags |= 1027;
        sprites[23].flags |= 1025;
        // Example: factions 1 and 1 give 3, so slot bits 0 and 1 are required.
        int requiredBits = 1;
        if(Board.playerFaction == Board.enemyFaction) {
            requiredBits = 3;
        }

        // Sprites with flag 8192 are checked when either faction is 0, and those with 16384 when
        // either faction is 1, so factions 0 and 1 run both loops.
        if(Board.playerFaction == 0 || Board.enemyFaction == 0) {
            for(int index = 0; index < 48; ++index) {
                if(sprites[index] != null && (sprites[index].flags & 8192) != 0) {
                    int setCount = 0;
                    byte slotCount = slotCounts[index];

                    // Counts the set slot bits among the first min(3, slotCount). Example:
                    // slotCount 2 with bits 0 and 1 set gives 2, which differs from requiredBits
                    // 1, so a sprite with 2048 is unloaded before 1025 is ORed in.
                    for(int bit = 0; bit < 3 && bit < slotCount; ++bit) {
                        if((sprites[index].flags & 1 << bit) != 0) {
                            ++setCount;
                        }
                    }

                    if(setCount != requiredBits && (sprites[index].flags & 2048) != 0) {
                        sprites[index].unload();
                    }

                    sprites[index].flags |= 1024 | requiredBits;
                }
            }

            // Sprite 18 gets slot bits 0 and 1 whatever requiredBits is.
            sprites[18].flags |= 3;
        }

        if(Board.playerFaction == 1 || Board.enemyFaction == 1) {
            for(int index = 0; index < 48; ++index) {
                if(sprites[index] != null && (sprites[index].flags & 16384) != 0) {
                    int setCount = 0;
                    byte slotCount = slotCounts[index];

                    for(int bit = 0; bit < 3 && bit < slotCount; ++bit) {
                        if((sprites[index].flags & 1 << bit) != 0) {
                            ++setCount;
                        }
                    }

                    if(setCount != requiredBits && (sprites[index].flags & 2048) != 0) {
                        sprites[index].unload();
                    }

                    sprites[index].flags |= 1024 | requiredBits;
                }
            }

        }
    }

    /**
     * Each loading stage covers a fixed index range and a starting resource id. Resource ids are
     * taken in index order, so each sprite's ids depend on how many ids the sprites before it used.
     */
    public static final void loadSlots() {
        // Stages 1 to 8 cover indices 0 to 44 without gaps, so sprites 45 to 47 are never read
        // here.
        int index = 0;
        int resource = 0;
        int lastIndex = 0;
        switch(Game.loadingStage) {
        case 1:
            index = 0;
            lastIndex = 4;
            resource = 38;
            break;
        case 2:
            index = 5;
            lastIndex = 9;
            resource = 49;
            break;
        case 3:
            index = 10;
            lastIndex = 15;
            resource = 58;
            break;
        case 4:
            index = 16;
            lastIndex = 19;
            resource = 72;
            break;
        case 5:
            index = 20;
            lastIndex = 22;
            resource = 83;
            break;
        case 6:
            index = 23;
            lastIndex = 28;
            resource = 92;
            break;
        case 7:
            index = 29;
            lastIndex = 33;
            resource = 100;
            break;
        case 8:
            index = 34;
            lastIndex = 44;
            resource = 113;
            break;
        default:
            return;
        }

        while(index <= lastIndex) {
            Sprite sprite;
            // A sprite is read only if bit 1024 is set and bit 2048 is clear.
            boolean needsLoad = ((sprite = sprites[index]).flags & 1024) != 0 && (sprite.flags & 2048) == 0;
            byte slotCount;
            if((slotCount = slotCounts[index]) == 0) {
                ++index;
            } else if(needsLoad) {
                DataReader reader;
                try {
                    // resource++ is evaluated before the constructor runs, so the id is used up
                    // even if opening or reading throws. The exception is dropped and loading
                    // continues with the next id.
                    reader = new DataReader(resource++);
                    sprite.read(reader);
                    reader.close();
                } catch (IOException e) {
                }

                System.gc();
                int count;
                int bit;
                int pos;
                int[] resourceIds;
                // With attribute 256, all images come from the single id that follows the data id.
                if((attributes[index] & 256) != 0) {
                    try {
                        reader = new DataReader(resource++);
                        sprite.readImages(reader);
                        reader.close();
                    } catch (IOException e) {
                    }

                    System.gc();
                } else {
                    // Otherwise the images take slotCount ids from resource: bit 0 is passed as -1
                    // and each other set bit b as resource + b. Example: resource 73, slotCount 2
                    // and bits 0 and 1 give {-1, 74}, and resource then moves to 75.
                    count = 0;

                    // count must match the entries filled below: one for bit 0 plus one for each
                    // higher set bit, all below min(6, slotCount).
                    for(bit = 0; bit < 6 && bit < slotCount; ++bit) {
                        if((sprite.flags & 1 << bit) != 0) {
                            ++count;
                        }
                    }

                    resourceIds = new int[count];
                    pos = 0;
                    if((sprite.flags & 1) != 0) {
                        ++pos;
                        resourceIds[0] = -1;
                    }

                    for(bit = 1; bit < 6 && bit < slotCount; ++bit) {
                        if((sprite.flags & 1 << bit) != 0) {
                            resourceIds[pos++] = resource + bit;
                        }
                    }

                    sprite.images = DataReader.loadImages(resource, resourceIds);
                    resource += slotCount;
                }

                // Attribute 128 uses one more id after the images.
                if((attributes[index] & 128) != 0) {
                    try {
                        reader = new DataReader(resource++);
                        sprites[index].readExtra(reader);
                        reader.close();
                    } catch (IOException e) {
                    }

                    System.gc();
                }

                if((attributes[index] & 64) != 0) {
                    sprites[index].build();
                    // Attribute 4096 drops the raw arrays once build has run, nulling each element
                    // first.
                    if((attributes[index] & 4096) != 0) {
                        sprites[index].rawExtraFrames = null;
                        if(sprites[index].rawAnims != null) {
                            for(count = 0; count < sprites[index].rawAnims.length; ++count) {
                                sprites[index].rawAnims[count] = null;
                            }
                        }

                        sprites[index].rawAnims = null;
                        if(sprites[index].rawFrames != null) {
                            for(count = 0; count < sprites[index].rawFrames.length; ++count) {
                                sprites[index].rawFrames[count] = null;
                            }
                        }

                        sprites[index].rawFrames = null;
                    }

                    System.gc();
                }

                ++index;
            } else {
                // skip the resources of a sprite that is not needed
                ++resource;
                // Must use the same number of ids that loading this sprite would, or every later
                // sprite in the stage reads the wrong resources.
                resource += slotCount;
                if((attributes[index] & 128) != 0) {
                    ++resource;
                }

                ++index;
            }
        }

        // Runs only after a valid stage. Other stages return before this line and leave DataReader
        // untouched.
        DataReader.releaseCache();
        System.gc();
    }

    public static final void loadPanels() {
        sprites[11].imageIndex = 0;
        // Sprite 46 is read only while bit 2048 is clear. Ids 145 and 146 are the same ones
        // loadInitialResources uses for it.
        if((sprites[46].flags & 2048) == 0) {
            DataReader reader = null;

            try {
                reader = new DataReader(145);
                sprites[46].read(reader);
                sprites[46].flags |= 1024;
                reader.close();
            } catch (IOException e) {
            }

            System.gc();
            sprites[46].images = new ImageHolder[1];
            sprites[46].images[0] = DataReader.loadImage(146);
        }

    }

    public static final void loadInitialResources() {
        DataReader reader = null;
        // The -1 in first place stands for slot bit 0, as in loadSlots. 74 and 80 are each
        // sprite's image base plus 1 for slot bit 1.
        int[] firstIds = new int[]{-1, 74};
        int[] secondIds = new int[]{-1, 80};

        try {
            // Sprite 45 reads its data from 143 and its single image from 144.
            reader = new DataReader(143);
            sprites[45].read(reader);
            reader.close();
        } catch (IOException e) {
        }

        System.gc();
        sprites[45].images = new ImageHolder[1];
        sprites[45].images[0] = DataReader.loadImage(144);

        try {
            reader = new DataReader(145);
            sprites[46].read(reader);
            reader.close();
        } catch (IOException e) {
        }

        System.gc();
        sprites[46].images = new ImageHolder[1];
        sprites[46].images[0] = DataReader.loadImage(146);
        DataReader.loadImage(147);

        try {
            reader = new DataReader(72);
            sprites[16].read(reader);
            reader.close();
        } catch (IOException e) {
        }

        System.gc();
        // These match the ids loadSlots gives sprite 16 at stage 4: data 72, image base 73, and
        // bit 1 gives 73 + 1.
        sprites[16].images = DataReader.loadImages(73, firstIds);

        try {
            reader = new DataReader(78);
            sprites[18].read(reader);
            reader.close();
        } catch (IOException e) {
        }

        System.gc();
        // These match loadSlots at stage 4. Sprites 16 and 17 each use 3 ids from 72, so sprite 18
        // reads data at 78 and images from 79, with bit 1 giving 80.
        sprites[18].images = DataReader.loadImages(79, secondIds);
    }
}
