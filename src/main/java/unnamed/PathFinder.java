/*
 * Finds paths between map points on the TileMap grid for a queue of requests, one search at a
 * time. enqueueRequest or setRequest puts a request at tail, step moves head to the next live slot
 * and calls initSearch, and later step calls continue runSearch until buildPath writes the path or
 * the request is freed; callers poll getRequestState and then readPath. The running search always
 * belongs to the slot at head, which is why buildPath and the failure paths use head. Cells closed
 * during a search are flagged in TileMap.cellTerrain and cleared by clearSearch when the search
 * ends.
 */
package unnamed;

import java.io.IOException;

/**
 * Queues path requests and runs one A* search at a time over TileMap cells, spread across calls to
 * step. A request is a six-short slot in requests. Its offset in shorts is its handle, and offset
 * / 6 picks its byte path buffer.
 */
public final class PathFinder {

    private static final short MAX_TARGETS = 120;
    private static final byte TARGET_SIZE = 6;
    private static final byte TARGET_QUEUE_BUFFER = 6;
    /**
     * 120 slots of 6 shorts; enqueueRequest refuses a slot equal to head, so at most 119 slots
     * follow head.
     */
    private static final short TARGET_QUEUE_SIZE = 720;

    /**
     * 8000 nodes of 4 shorts fill the 32000 entries of searchNodes exactly.
     */
    private static final int MAX_GLOBAL_SEARCH_NODES = 8000;
    private static final int MAX_OPEN_NODES = 1600;

    /**
     * Bytes per path buffer: 128 (x, y) cell pairs.
     */
    private static final int MAX_PATH_DATA_SIZE = 256;

    /**
     * Values stored in the first short of a slot and returned by getRequestState; -1 also marks a
     * path length not yet written.
     */
    private static final short TARGET_FREE = -1;
    private static final short TARGET_QUEUED = 0;
    private static final short TARGET_SEARCHING = 1;
    private static final short TARGET_FINISHED = 2;

    // Six shorts per request: state, start x, start y, end x, end y, path length
    public static short[] requests = new short[TARGET_QUEUE_SIZE];
    /**
     * head and tail are short offsets into requests, multiples of 6; equal means nothing waits.
     * Both start at 0, so the first request takes slot 6.
     */
    public static int head = 0;
    public static int tail = 0;
    public static byte[][] pathBuffers = new byte[MAX_TARGETS][MAX_PATH_DATA_SIZE];

    /**
     * searching stays true after requestStop until runSearch next reaches its loop top, ends the
     * search and calls clearSearch.
     */
    public static boolean searching = false;
    public static boolean stopRequested = false;
    // Four shorts per node: cell index, total cost, heuristic, parent node
    public static short[] searchNodes = new short[32000];
    public static int searchNodeCount = 0;
    /**
     * Holds node offsets (multiples of 4) into searchNodes, in no particular order.
     */
    public static short[] openList = new short[MAX_OPEN_NODES];
    public static int openCount = 0;

    public static int startX = 0, startY = 0, startIndex = 0;
    public static int targetX = 0, targetY = 0, targetIndex = 0;

    // Six shorts per region: id, left, top, right, bottom, flags
    public static short[] regions = new short[60];
    /**
     * At most 10 regions fit in the 60 shorts.
     */
    public static int regionCount;

    public static final void reset() {
        head = 0;
        tail = 0;

        searching = false;
        stopRequested = false;
        openCount = 0;
        searchNodeCount = 0;

        // The old arrays are dropped before System.gc and the new allocation, so both copies need
        // not exist at once.
        requests = null;

        if(pathBuffers != null) {
            for(int i = 0; i < MAX_TARGETS; i++) {
                pathBuffers[i] = null;
            }

            pathBuffers = null;
        }

        System.gc();

        requests = new short[TARGET_QUEUE_SIZE];
        pathBuffers = new byte[MAX_TARGETS][MAX_PATH_DATA_SIZE];

        clearRegions();
    }

    public static final void step() {
        // A running search is resumed; a new request is taken only once it has ended, which keeps
        // head on the request being searched.
        if(searching) {
            try {
                runSearch();
            } catch(Exception e) {
                // Any exception stops the search at the next runSearch and frees the request at
                // head.
                requestStop();
                releaseRequest(head);
            }
        } else {
            if(head != tail) {
                do {
                    // Skips freed slots; the loop also stops at tail, which may itself be free.
                    head = (short) ((head + TARGET_QUEUE_BUFFER) % requests.length);
                } while(requests[head + 0] == TARGET_FREE && head != tail);

                // If head stopped on a free tail, nothing starts and head stays there.
                if(requests[head + 0] != TARGET_FREE) {
                    initSearch(head);
                }
            }
        }
    }

    public static final int enqueueRequest(int startX, int startY, int endX, int endY) {
        // findRegion returns the flags of the first region containing the point, or -1 if none, so
        // the test compares flags: the request is queued when an end lies in no region or both
        // ends give equal flags.
        int startRegionId = findRegion(startX, startY);
        int endRegionId = findRegion(endX, endY);

        if((startRegionId == -1) || (endRegionId == -1) || (startRegionId == endRegionId)) {
            int index = (tail + TARGET_QUEUE_BUFFER) % requests.length;

            // A slot equal to head would overwrite the request being searched, so a full ring
            // returns -1.
            if(index != head) {
                tail = (short) index;
                requests[index + 0] = TARGET_QUEUED;
                requests[index + 1] = (short) startX;
                requests[index + 2] = (short) startY;
                requests[index + 3] = (short) endX;
                requests[index + 4] = (short) endY;
                requests[index + 5] = TARGET_FREE;

                // The short offset is the caller's handle for setRequest, releaseRequest,
                // getRequestState and readPath.
                return index;
            }
        }

        return -1;
    }

    public static final int setRequest(int index, int startX, int startY, int endX, int endY) {
        if(index >= 0 && index < requests.length) {
            int existingState = requests[index + 0];

            // Only a still-queued request is changed in place and keeps its handle; any other is
            // freed and requeued, so the caller must use the returned handle, which may differ or
            // be -1.
            if(existingState == TARGET_QUEUED) {
                requests[index + 1] = (short) startX;
                requests[index + 2] = (short) startY;
                requests[index + 3] = (short) endX;
                requests[index + 4] = (short) endY;

                return index;
            } else {
                releaseRequest(index);
                return enqueueRequest(startX, startY, endX, endY);
            }
        }

        return -1;
    }

    public static final void releaseRequest(int index) {
        int state = requests[index + 0];

        // A search in progress is only flagged to stop; it ends at the next loop top of runSearch.
        // The path buffer is left as it is.
        if(state == TARGET_SEARCHING) {
            requestStop();
        }

        requests[index + 0] = TARGET_FREE;
    }

    public static final int getRequestState(int index) {
        return requests[index + 0];
    }

    public static final int readPath(int index, byte[] dst) {
        int srcPos;
        // index / 6 picks the buffer: handle 12 uses buffer 2.
        byte[] data = pathBuffers[index / TARGET_SIZE];
        int dstPos = 0;
        int dstLimit = dst.length;

        int pathSize = requests[index + 5];

        // buildPath stores the target first and the start last, so when dst is too small the first
        // bytes, nearest the target, are dropped: a 10-byte path into a 6-byte dst copies bytes 4
        // to 9.
        if(pathSize > dstLimit) {
            srcPos = pathSize - dstLimit;
        } else {
            srcPos = 0;
        }

        while(srcPos < pathSize) {
            dst[dstPos++] = data[srcPos++];
        }

        // Returns the offset of the last pair copied, 4 in that example; a path length of -1 or 0
        // copies nothing and gives -2.
        return dstPos - 2;
    }

    /**
     * Moves each end to a passable cell found by TileMap.findFreeCell, then starts A*. If
     * start and target land on the same cell, the request finishes at once and no path is written.
     * If either end has no passable cell nearby, the request is freed.
     */
    public static final void initSearch(int index) {
        // Set first, so a releaseRequest during the search sees it as running and stops it.
        requests[index + 0] = TARGET_SEARCHING;

        // Request coordinates use 6 units per cell: x 40 gives column 6.
        startX = requests[index + 1] / 6;
        startY = requests[index + 2] / 6;
        startIndex = startY * TileMap.columns + startX;

        targetX = requests[index + 3] / 6;
        targetY = requests[index + 4] / 6;

        if(!TileMap.findFreeCell(startX, startY, 7)) {
            requests[index + 0] = TARGET_FREE;
            return;
        }

        startX = TileMap.foundX;
        startY = TileMap.foundY;
        startIndex = startY * TileMap.columns + startX;

        if(!TileMap.findFreeCell(targetX, targetY, 7)) {
            requests[index + 0] = TARGET_FREE;
            return;
        }

        targetX = TileMap.foundX;
        targetY = TileMap.foundY;
        targetIndex = targetY * TileMap.columns + targetX;

        // searching stays false here and in the free cases, so the next step moves on to the next
        // request.
        if(startIndex == targetIndex) {
            requests[index + 0] = TARGET_FINISHED;

            return;
        }

        startSearch();
    }

    public static final void startSearch() {
        searching = true;
        stopRequested = false;

        int node = -1;

        // Cost and heuristic 0 and parent -1; that -1 ends the walk in buildPath. The node and
        // open lists must be empty, as clearSearch or reset leaves them.
        node = addSearchNode(startIndex, 0, 0, -1);

        addOpenNode(node);
    }

    private static final void requestStop() {
        stopRequested = true;
    }

    public static final void clearSearch() {
        openCount = 0;

        // Turns the node count into a short count: 10 nodes give 40.
        searchNodeCount <<= 2;

        // Removes the closed flag from the cell of every created node, open or closed, so the next
        // search starts with no cell closed.
        for(int i = 0; i < searchNodeCount; i += 4) {
            if(searchNodes[i + 0] >= 0 && searchNodes[i + 0] < TileMap.cellCount) {
                TileMap.cellTerrain[searchNodes[i + 0]] &= 0x7f;
            }
        }

        searchNodeCount = 0;
    }

    /**
     * One time-sliced A* pass. Closed cells carry bit 0x80 in TileMap.cellTerrain. When a stop ends the
     * search, clearSearch runs. When the budget runs out, the state is kept and the next step
     * resumes.
     */
    public static final void runSearch() {
        long lastTime = -1;
        long timeLeft = 70;
        int iteration = 0;

        //      Each call searches for at most about 70 ms; the search resumes on the next step
        while(searching == true) {
            if(stopRequested) {
                searching = false;
                stopRequested = false;
                break;
            }

            long time = System.currentTimeMillis();

            if(lastTime != -1) {
                // Only time between loop starts is counted, so the last pass may overrun: passes
                // starting at 0, 30, 65 and 80 ms leave 70, 40, 5 and -10, and the fourth ends the
                // call before doing work.
                timeLeft -= (time - lastTime);
            }

            if(timeLeft < 0) {
                break;
            }

            lastTime = time;

            int openIndex = findBestOpen();

            // An empty open list means no path; the request is freed and the loop top ends the
            // search.
            if(openIndex == -1) {
                requestStop();
                releaseRequest(head);
                continue;
            }

            int nodeIndex = removeOpen(openIndex);

            if(searchNodes[nodeIndex + 0] >= 0 && searchNodes[nodeIndex + 0] < TileMap.cellCount) {
                // Closing the cell now keeps it from being added again as a neighbour.
                TileMap.cellTerrain[searchNodes[nodeIndex + 0]] |= 0x80;
            } else {
                requestStop();
                releaseRequest(head);
                continue;
            }

            int cellIndex;

            cellIndex = searchNodes[nodeIndex + 0];

            if(cellIndex == targetIndex) {
                // buildPath marks the request finished and flags the stop, which the loop top then
                // acts on.
                buildPath(nodeIndex);

                continue;
            }

            int neighbour = 0;

            int tmpHeuristic = searchNodes[nodeIndex + 2];
            // A node stores cost plus heuristic as its total, so subtracting the heuristic gives
            // the cost so far.
            int currCost = searchNodes[nodeIndex + 1] - tmpHeuristic;

            int i = -1, j = -1;
            int x = 0, y = 0;

            x = cellIndex % TileMap.columns;
            y = cellIndex / TileMap.columns;
            int tileX, tileY;

            //      Visit the eight neighbouring cells from top-left to bottom-right
            for(i = -1; i < 2; i++) {
                for(j = -1; j < 2; j++) {
                    int newCost = 0;

                    neighbour = cellIndex + (i * TileMap.columns) + (j);

                    if(i == 0 && j == 0) {
                        //      Skip the current cell itself
                    } else {
                        newCost = 0;

                        tileX = x + j;
                        tileY = y + i;

                        // Checking x and y, not just the neighbour index, stops edge cells from
                        // wrapping into the neighbouring row.
                        if(tileX < 0 || tileY < 0 || tileX >= TileMap.columns || tileY >= TileMap.rows) {
                            continue;
                        }

                        if(neighbour < 0 || neighbour >= TileMap.cellCount) {
                            continue;
                        }

                        if((TileMap.cellTerrain[neighbour] & 0x80) != 0) {
                            continue;
                        }

                        int terrain = TileMap.cellTerrain[neighbour] & 0x7f;

                        // Terrain values 0 to 4 are walkable; higher values are skipped.
                        if(terrain > 4) {
                            continue;
                        }

                        if(i != 0 && j != 0) {
                            //      Diagonal
                            newCost = currCost + 7;
                        } else {
                            //      Not diagonal
                            newCost = currCost + 5;
                        }

                        //      Calculate the heuristic to get from current node to target node i.e. Chebyshev distance
                        int heuristic = 7 * Math.max(Math.abs(tileX - targetX), Math.abs(tileY - targetY));
                        //      Check whether the cell is already in the open list
                        int openListIndex = findOpenIndex(neighbour);
                        int node = -1;

                        // A cell already open keeps its one node: total, heuristic and parent are
                        // replaced only when this route gives a lower total. The heuristic is
                        // fixed per cell, so this compares costs so far; a cell 3 columns and 1
                        // row from the target always gets 21.
                        if(openListIndex != -1) {
                            node = openList[openListIndex];

                            if(searchNodes[node + 1] > (newCost + heuristic)) {
                                searchNodes[node + 1] = (short) (newCost + heuristic);
                                searchNodes[node + 2] = (short) heuristic;
                                searchNodes[node + 3] = (short) nodeIndex;
                            }
                        } else {
                            // On node overflow addSearchNode has already freed the request; the
                            // remaining neighbours fail the same way and the loop top then ends
                            // the search.
                            node = addSearchNode(neighbour, newCost + heuristic, heuristic, nodeIndex);

                            if(node != -1) {
                                addOpenNode(node);
                            }
                        }
                    }
                }
            }
        }

        // Runs only when the search ended, not when the time budget ran out, so the closed flags
        // survive between steps.
        if(searching == false) {
            clearSearch();
        }
    }

    public static final void buildPath(int nodeIndex) {
        // Uses head, since the finished search always belongs to that slot.
        requests[head + 0] = TARGET_FINISHED;
        requestStop();

        byte[] buf = pathBuffers[head / TARGET_SIZE];

        int buffIndex = 0;

        int newTileX = 0;
        int newTileY = 0;
        int oldTileX = 0;
        int oldTileY = 0;
        int dirX = 0;
        int dirY = 0;

        int j = nodeIndex;
        int node;

        // Walks parent links from the target node back to the start, whose parent is -1, storing
        // each cell as an (x, y) byte pair.
        while(j != -1) {
            node = searchNodes[j + 0];

            newTileX = node % TileMap.columns;
            newTileY = node / TileMap.columns;

            buf[buffIndex + 0] = (byte) newTileX;
            buf[buffIndex + 1] = (byte) newTileY;

            if(buffIndex == 2) {
                oldTileX = buf[buffIndex - 2];
                oldTileY = buf[buffIndex + 1 - 2];

                dirX = newTileX - oldTileX;
                dirY = newTileY - oldTileY;
            } else if(buffIndex > 2) {
                oldTileX = buf[buffIndex - 2];
                oldTileY = buf[buffIndex + 1 - 2];

                int tmpDirX = newTileX - oldTileX;
                int tmpDirY = newTileY - oldTileY;

                // Same direction as the previous step: the stored point in the middle of a
                // straight run is overwritten, so only turning points stay. Cells (0,0), (1,0),
                // (2,0), (2,1) are stored as (0,0), (2,0), (2,1), length 6.
                if(tmpDirX == dirX && tmpDirY == dirY) {
                    buf[buffIndex - 2] = (byte) newTileX;
                    buf[buffIndex + 1 - 2] = (byte) newTileY;
                    buffIndex -= 2;
                } else {
                    buf[buffIndex + 0] = (byte) newTileX;
                    buf[buffIndex + 1] = (byte) newTileY;

                    dirX = tmpDirX;
                    dirY = tmpDirY;
                }
            }

            buffIndex += 2;

            // A full buffer ends the walk, leaving out the cells nearest the start.
            if(buffIndex >= MAX_PATH_DATA_SIZE) {
                break;
            }

            j = searchNodes[j + 3];
        }

        requests[head + 5] = (short) buffIndex;
    }

    /**
     * Returns the node's short offset, or -1 with a stop request and the request freed once 8000
     * nodes exist.
     */
    public static final int addSearchNode(int cell, int cost, int heuristic, int parent) {
        if(searchNodeCount >= MAX_GLOBAL_SEARCH_NODES) {
            requestStop();
            releaseRequest(head);
            return -1;
        }

        int node = searchNodeCount << 2;

        searchNodes[node + 0] = (short) cell;
        searchNodes[node + 1] = (short) cost;
        searchNodes[node + 2] = (short) heuristic;
        searchNodes[node + 3] = (short) parent;

        searchNodeCount++;

        return node;
    }

    public static final int addOpenNode(int node) {
        // releaseRequest also flags the stop while head is searching.
        if(openCount >= MAX_OPEN_NODES) {
            releaseRequest(head);
            return -1;
        }

        openList[openCount++] = (short) node;

        return openCount - 1;
    }

    public static final int findBestOpen() {
        int bestIndex = -1;
        short bestF = 0;
        short bestH = 0;

        short h = 0;
        short f = 0;
        short rawNode = 0;

        int i = 0;

        for(i = 0; i < openCount; i++) {
            rawNode = openList[i];

            h = searchNodes[rawNode + 2];
            f = searchNodes[rawNode + 1];

            // Lowest total wins, ties go to the lower heuristic, further ties to the earlier
            // position. Returns a position in openList, not a node offset.
            if(bestIndex == -1 || f < bestF || (f == bestF && h < bestH)) {
                bestF = f;
                bestH = h;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    public static final int findOpenIndex(int cell) {
        for(int i = openCount - 1; i >= 0; i--) {
            if(searchNodes[openList[i] + 0] == cell) {
                return i;
            }
        }

        return -1;
    }

    public static final int removeOpen(int index) {
        short bestNodeIndex = openList[index];

        if(openCount > 1) {
            // Fills the gap with the last entry, so order is lost; findBestOpen scans every entry
            // anyway.
            openList[index] = openList[openCount - 1];
        }

        openCount--;

        return bestNodeIndex;
    }

    //  ZONE / CONSTRAINT METHODS

    public static final void clearRegions() {
        // Entries stay in the array and are overwritten by later addRegion calls.
        regionCount = 0;
    }

    public static final void readRegion(DataReader reader) throws IOException {
        int id = reader.readShort();
        int x = reader.readShort();
        int y = reader.readShort();
        int width = reader.readShort();
        int height = reader.readShort();
        // Flags are one unsigned byte, 0 to 255, so they never equal the -1 that findRegion
        // returns for no region.
        int constraintFlags = reader.read() & 0xFF;

        addRegion(id, x, y, width, height, constraintFlags);
    }

    public static final void addRegion(int id, int x, int y, int width, int height, int constraintFlags) {
        int offset = regionCount * 6;

        regions[offset + 0] = (short) id;
        regions[offset + 1] = (short) x;
        regions[offset + 2] = (short) y;
        // Right and bottom are stored as edges; findRegion tests them inclusively, so x 10 with
        // width 5 covers x 10 to 15.
        regions[offset + 3] = (short) (x + width);
        regions[offset + 4] = (short) (y + height);
        regions[offset + 5] = (short) constraintFlags;

        regionCount++;
    }

    public static final void updateRegion(int id, int x, int y, int width, int height, int constraintFlags) {
        int count = regionCount * 6;

        int offset = 0;

        for(offset = 0; offset < count; offset += 6) {
            // Only the first region with that id is changed; an unknown id changes nothing.
            if(regions[offset + 0] == id) {
                regions[offset + 1] = (short) x;
                regions[offset + 2] = (short) y;
                regions[offset + 3] = (short) (x + width);
                regions[offset + 4] = (short) (y + height);
                regions[offset + 5] = (short) constraintFlags;

                return;
            }
        }
    }

    public static final int findRegion(int x, int y) {
        short constraintFlags = -1;

        int count = regionCount * 6;

        int offset = 0;

        for(offset = 0; offset < count; offset += 6) {
            // Regions are checked in insertion order and the first one containing the point wins;
            // its flags are returned, not its id.
            if(x >= regions[offset + 1] && x <= (regions[offset + 3]) && y >= regions[offset + 2] && y <= (regions[offset + 4])) {
                constraintFlags = regions[offset + 5];
                break;
            }
        }

        return constraintFlags;
    }
}
