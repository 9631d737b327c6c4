/*
 * Plays a node graph read from one binary package, where nodes are pages, link nodes or branch
 * nodes numbered in that order, and each action id maps to a target node. update drives
 * everything: while idle it feeds host ticks and page actions into navigate, which sets the static
 * targetNode and keeps a history stack. A set targetNode makes beginTransition plan the steps, and
 * advanceState then walks the transition modes, running each mode's finishing work and skipping
 * modes with nothing to show. Pages are built one per step inside update from their node payloads,
 * within a 50 ms budget per call, and stay cached in pages until their group is left. renderScene
 * and renderTransition draw the state, and key input reaches the page and host only when no move
 * is pending.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interprets packaged page-flow definitions: builds the pages, moves between
 * nodes and runs the transitions between them.
 */
public final class PageFlowPlayer {

    /**
     * Receives every callback of the player: movement steps, page building, dialogs, drawing, and
     * node entry and leave.
     */
    private SceneObject host;
    /** Raw resource bytes of the package. */
    private byte[] data;
    /** Target node of each action. */
    private short[] actionTypes;
    /** Offsets of each node's payload; indexed as an absolute node id. */
    private short[] dataOffsets;
    /** Group of each node, -1 when it has none. */
    private byte[] nodeKinds;
    /**
     * Static, so all instances share it; it is -1 before the first node is entered, and
     * beginTransition briefly sets it to branch nodes while resolving them.
     */
    public static int currentNode = -1;   /* node currently shown */
    /**
     * Set by load to the start node and by navigate from an action's target or the history top; an
     * idle update that finds it set begins a transition, and mode 4's finishing work clears it.
     */
    public static int targetNode = -1;   /* node to move to, -1 when none */

    /** Page of the current node when that node is a page. */
    private Display2 currentPage;
    /** Links of the current link node. */
    private int[] pendingTargets;
    /** Branch destinations of the current branch node. */
    private int[] branchTargets;
    /** Cache for already created pages. */
    private Display2[] pages;
    /** Key/value link table per page. */
    private short[][] pageLinks;
    /** Link lists of the link nodes. */
    private int[][] linkTable;
    /** Two destinations of each branch node. */
    private int[][] nodeTargets;

    /**
     * Node ids below pageCount are pages; they index pages, pageLinks and pageVisits.
     */
    private int pageCount;
    /**
     * First link node id, always equal to pageCount.
     */
    private int linkBase;
    /**
     * Number of link nodes, whose ids run from linkBase to linkBase + linkCount - 1.
     */
    private int linkCount;
    /**
     * First branch node id, linkBase + linkCount; branch ids index nodeTargets after nodeBase is
     * subtracted.
     */
    private int nodeBase;
    /**
     * Number of branch nodes, each with two destinations in nodeTargets.
     */
    private int nodeTargetCount;

    /** True when the pending move goes forward, so the page selection starts over. */
    private boolean jumping;
    /** Whether the current node is pushed onto the history when leaving it. */
    private boolean dirty;
    /** Stack of visited node indices. */
    private short[] history;
    /**
     * Number of live entries in history; navigate pushes and pops it, and mode 4 cuts it back when
     * a node on the stack is entered again.
     */
    private int historyDepth;

    /**
     * stepTotal is the step count planned by beginTransition (or the pending load count once
     * stepping), stepIndex the next step to run, pendingSteps the group scroll steps and animSteps
     * the host move steps.
     */
    private int stepTotal, stepIndex, pendingSteps, animSteps;
    /** Share of the progress value kept for the pending loads. */
    private int stepDuration;
    /**
     * True once the planned steps are done and update is draining the loads still pending in
     * SpriteCache.
     */
    private boolean stepping;
    /**
     * Page node ids to build in the last phase of the step mode, in ascending id order.
     */
    private short[] pendingList;
    /**
     * Last selection per page, stored as a byte and read back with & 0xFF, so selections 0 to 255
     * survive.
     */
    private byte[] pageVisits;
    /**
     * One flag per group, set when a node of that group becomes current and cleared when mode 1
     * releases that group's pages.
     */
    private boolean[] visited;
    /**
     * Set during the 150 ms hold after the step mode; getProgress reports 100 meanwhile.
     */
    private boolean timerStarted;
    /**
     * Wall time when that hold began.
     */
    private long timerStart;
    /**
     * Static cache of Image and TileMap objects keyed by resource id; created just before a page
     * payload is parsed and dropped when the target node becomes current.
     */
    private static Hashtable imageCache;
    /**
     * Flags handed to the host's tile drawing; advanceState sets 0, 1, 2 or 3, adding the value 2
     * when steps are planned.
     */
    private int renderMode;
    /**
     * Milliseconds spent in the current mode, that mode's length (250 for every timed mode) and
     * the mode itself, one of the MODE_ constants.
     */
    private int modeTime, modeDuration, mode;
    /** Node we are leaving from / entering. */
    private int prevNode, lastNode;
    /**
     * Shared zero-length list given to link nodes without links, so their linkTable entry is never
     * null.
     */
    private static final int[] EMPTY_LINKS = new int[0];

    /**
     * Loads the package from resource id 65536; an IOException is dropped, which leaves the player
     * without tables.
     */
    public PageFlowPlayer(int id, SceneObject host) {
        try { load(65536, host); } catch (IOException e) { }
    }

    /**
     * Advances the decision tree: runs the transition of the current mode or
     * updates the current page.
     */
    public final void update(int ms) {
        // While the game menu has focus or is active, the whole player freezes, transitions and
        // page updates alike.
        if (GameMenu.instance.focusIndex > 0 || GameMenu.menuActive) {
            return;
        }
        // Outside idle the transition owns the update: mode 3 runs steps, the timed modes count
        // toward modeDuration, and only mode 5 falls through to the normal node and page update
        // below.
        if (mode != MODE_IDLE) {
            DChocMIDlet.skipNextFrame();
            if (mode == MODE_STEP) { /* host moves and page loading */
                if (stepIndex < stepTotal) {
                    // Steps run back to back until 50 ms of wall time have passed in this call, at
                    // least one step per call; the rest wait for the next update.
                    long frameStart = System.currentTimeMillis();
                    int elapsed;
                    do {
                        if (stepping) {
                            SpriteCache.loadNextPending();
                        } else {
                            /*
                             * Steps [0, pendingSteps) move the host within the target group,
                             * the next animSteps move it to the target node, the rest load
                             * one page of `pendingList` each.
                             */
                            int step;
                            // Example: pendingSteps 4, animSteps 2 and three pages give stepTotal
                            // 9; steps 0 to 3 call moveBy, 4 and 5 call moveTo with 0 and 1, and 6
                            // to 8 build pendingList[0] to pendingList[2].
                            if ((step = stepIndex) < pendingSteps) {
                                byte col = nodeKinds[targetNode];
                                host.moveBy(col, step);
                            } else if ((step = stepIndex - pendingSteps) < animSteps) {
                                host.moveTo(targetNode, step);
                            } else {
                                int k = step - animSteps;
                                short node = pendingList[k];
                                try {
                                    short nodeId = node;
                                    PageFlowPlayer self = this;
                                    // readImages reads imageCache without checking it, so the
                                    // cache must exist before any page payload is parsed.
                                    if (imageCache == null) {
                                        imageCache = new Hashtable();
                                    }
                                    // The payload starts at the node's offset and runs to the end
                                    // of data; its header holds the entry count, two values for
                                    // spawnWith, a flags byte, a title text id, one image slot and
                                    // a byte for the dialog.
                                    short offset = self.dataOffsets[nodeId];
                                    DataInputStream in = new DataInputStream(
                                            new ByteArrayInputStream(
                                                    self.data, offset, self.data.length - offset));
                                    int prefixCount = in.read();
                                    Vector linkPairs = new Vector();
                                    Image[][] imageBank = new Image[1][];
                                    Sprite[] spriteSlot = new Sprite[1];
                                    int t1 = in.read();
                                    int t2 = in.read();
                                    Display2 page = new Display2();
                                    // Phase 0 of spawnAt comes before the page is filled and phase
                                    // 1 after its entries; phases 2 and 3 wrap enter when the page
                                    // becomes current.
                                    self.host.spawnAt(nodeId, page, 0);
                                    self.host.spawnWith(nodeId, page, t1, prefixCount, t2);
                                    int flags = in.read();
                                    self.host.onSelect(page, flags);
                                    int titleId = in.readInt();
                                    String title = self.host.describeState(nodeId, titleId, -1);
                                    readImages(in, 1, imageBank, spriteSlot);
                                    Image background = imageBank[0] == null ? null : imageBank[0][0];
                                    Sprite backgroundSprite = spriteSlot[0];
                                    int bgParam = in.read();
                                    // A dialog is shown only when a title, a sprite or an image
                                    // exists, and a sprite takes precedence over a plain image.
                                    if (title != null || backgroundSprite != null || background != null) {
                                        if (backgroundSprite != null) {
                                            self.host.showDialog(page, title, backgroundSprite, bgParam);
                                        } else {
                                            self.host.showImageDialog(page, title, background, bgParam);
                                        }
                                    }
                                    // The touch key is read signed and its value unsigned. A value
                                    // of 0xFF means no link is stored, but setSoftKey is still called
                                    // for the key.
                                    byte ta = in.readByte();
                                    int tv = in.read();
                                    if (tv != 0xFF) {
                                        // Kept as key, value pairs; update matches the key against
                                        // a page action of type 0 and navigates to the value as an
                                        // action id.
                                        linkPairs.addElement(new Integer(ta));
                                        linkPairs.addElement(new Integer(tv));
                                    }
                                    self.host.setSoftKey(page, ta, 0);
                                    byte tb = in.readByte();
                                    tv = in.read();
                                    if (tv != 0xFF) {
                                        linkPairs.addElement(new Integer(tb));
                                        linkPairs.addElement(new Integer(tv));
                                    }
                                    self.host.setSoftKey(page, tb, 1);
                                    // Each entry starts with a type byte that decides which fields
                                    // follow.
                                    for (int index = 0; index < prefixCount; index++) {
                                        int entryType;
                                        switch (entryType = in.read()) {
                                            case 0x00: {
                                                int slotTextId = in.readInt();
                                                String slotText = self.host.describeState(nodeId, slotTextId, index);
                                                // On node 0 some slot texts are replaced by fixed
                                                // labels: indices 1 and 3 only when
                                                // GameMenu.animEnabled, index 11 always, and index 8
                                                // by the GameCenterName app property when it is set.
                                                if (nodeId == 0) {
                                                    if (GameMenu.animEnabled) {
                                                        if (index == 1) slotText = "QQ社区";
                                                        if (index == 3) slotText = "积分榜单";
                                                    }
                                                    if (index == 11) slotText = "精品游戏推荐";
                                                    if (index == 8) {
                                                        if (DChocMIDlet.getInstance().getAppProperty("GameCenterName") == null) {
                                                            slotText = "QQ游戏中心";
                                                        } else {
                                                            slotText = DChocMIDlet.getInstance().getAppProperty("GameCenterName");
                                                        }
                                                    }
                                                }
                                                readImages(in, 3, imageBank, spriteSlot);
                                                Image[] slotImages = imageBank[0];
                                                Sprite slotSprite = spriteSlot[0];
                                                int actionCode = readOptionalByte(in);
                                                // Node 0 hands swapped slot numbers to the host: 1
                                                // and 2, 8 and 9, 10 and 11 trade places, and other
                                                // indices stay as they are.
                                                if (nodeId == 0) {
                                                    if (index == 1) {
                                                        self.host.addEntity(nodeId, page, 2, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    } else if (index == 2) {
                                                        self.host.addEntity(nodeId, page, 1, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    } else if (index == 8) {
                                                        self.host.addEntity(nodeId, page, 9, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    } else if (index == 9) {
                                                        self.host.addEntity(nodeId, page, 8, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    } else if (index == 10) {
                                                        self.host.addEntity(nodeId, page, 11, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    } else if (index == 11) {
                                                        self.host.addEntity(nodeId, page, 10, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    } else {
                                                        self.host.addEntity(nodeId, page, index, entryType, slotText, slotSprite, slotImages, actionCode);
                                                    }
                                                } else {
                                                    self.host.addEntity(nodeId, page, index, entryType, slotText, slotSprite, slotImages, actionCode);
                                                }
                                                break;
                                            }
                                            case 0x01: {
                                                int labelTextId = in.readInt();
                                                String labelText = self.host.describeState(nodeId, labelTextId, index);
                                                readImages(in, 4, imageBank, spriteSlot);
                                                Image[] labelImages = imageBank[0];
                                                Sprite labelSprite = spriteSlot[0];
                                                // The option count byte sizes options, and the same
                                                // number of image slots follows the option texts.
                                                String[] options = new String[in.read()];
                                                for (int optIndex = 0; optIndex < options.length; optIndex++) {
                                                    int optTextId = in.readInt();
                                                    options[optIndex] = self.host.describeState(nodeId, optTextId, index);
                                                }
                                                readImages(in, options.length, imageBank, spriteSlot);
                                                Image[] optionImages = imageBank[0];
                                                Sprite optionSprite = spriteSlot[0];
                                                int conditionSlot = readOptionalByte(in);
                                                self.host.addComplexEntity(nodeId, page, index, labelText, labelSprite, labelImages,
                                                        options, optionSprite, optionImages, conditionSlot);
                                                break;
                                            }
                                            case 0x02: {
                                                int nameTextId = in.readInt();
                                                String name = self.host.describeState(nodeId, nameTextId, index);
                                                readImages(in, 4, imageBank, spriteSlot);
                                                Image[] animImages = imageBank[0];
                                                Sprite animSprite = spriteSlot[0];
                                                int startFrame = in.read();
                                                int endFrame = in.read();
                                                int conditionSlot = readOptionalByte(in);
                                                self.host.addAnimatedEntity(nodeId, page, index, name, animSprite, animImages,
                                                        startFrame, endFrame, conditionSlot);
                                                break;
                                            }
                                            case 0x03: {
                                                // Type 3 entries carry 26 bytes that are skipped
                                                // without building anything.
                                                in.skip(26L);
                                                break;
                                            }
                                            case 0x04: {
                                                int wTextId = in.readInt();
                                                String wText = self.host.describeState(nodeId, wTextId, index);
                                                readImages(in, 1, imageBank, spriteSlot);
                                                Image[] wImages = imageBank[0];
                                                Sprite wSprite = spriteSlot[0];
                                                // Type 4 entries become entity type 1 with action -1
                                                // and read only one image slot.
                                                self.host.addEntity(nodeId, page, index, 1, wText, wSprite, wImages, -1);
                                                break;
                                            }
                                        }
                                    }
                                    self.host.spawnAt(nodeId, page, 1);

                                    self.host.onEnter(page);
                                    // A new page always starts at selection 0; the saved selection
                                    // is applied only when the node becomes current.
                                    page.setSelection(0);/* start with the first selection */
                                    // A non-null pages[nodeId] keeps beginTransition from queuing
                                    // this page again.
                                    self.pages[nodeId] = page;
                                    // Pages without soft-key links leave pageLinks[nodeId] null,
                                    // which update treats as having no mapping.
                                    if (linkPairs.size() > 0) {/* persist auxiliary link table */
                                        short[] linkEntries = new short[linkPairs.size()];
                                        for (int index = 0; index < linkPairs.size(); index++) {
                                            linkEntries[index] = (short) ((Integer) linkPairs.elementAt(index)).intValue();
                                        }
                                        self.pageLinks[nodeId] = linkEntries;
                                    }
                                } catch (IOException e) { }
                            }
                        }
                        // Counted even when an IOException cut the page build short, so the step
                        // mode still reaches stepTotal.
                        stepIndex++; /* advance the pipeline */
                        elapsed = (int) (System.currentTimeMillis() - frameStart);
                    } while (stepIndex < stepTotal && elapsed < 50);
                    return;
                }
                /* main steps finished — wait for remaining loads */
                int pending;
                // When the planned steps are done, loads still queued in SpriteCache become a
                // second run of steps with stepping true; this switch happens once per step mode.
                if (!stepping && (pending = SpriteCache.getPendingCount()) > 0) {
                    stepIndex = 0;
                    stepTotal = pending;
                    stepping = true;
                    return;
                }
                PageFlowPlayer self = this;
                long now = System.currentTimeMillis();
                // After all loads the step mode holds for 150 ms before advanceState; the timer
                // flag is cleared when the hold ends so the next step mode starts a fresh hold.
                if (!self.timerStarted) {
                    self.timerStarted = true;
                    self.timerStart = now;
                }
                boolean tileReady;
                if ((int) (now - self.timerStart) < 150) {
                    tileReady = false;
                } else {
                    self.timerStarted = false;
                    tileReady = true;
                }
                if (tileReady) {
                    advanceState();
                }
                return;
            }
            // Timed modes clamp modeTime to modeDuration so the last drawn frame shows the end
            // state, then advanceState picks the next mode.
            modeTime += ms;
            if (modeTime >= modeDuration) {
                modeTime = modeDuration;/* clamp and move on */
                advanceState();
                return;
            }
            // Only the settle mode also runs the node and page below, so the new page is live
            // while its transition ends.
            if (mode != MODE_SETTLE) {
                return;
            }
        } else if (targetNode != -1) {
            DChocMIDlet.skipNextFrame();
            beginTransition();
            return;
        }
        // The host's tick result is an action id or one of navigate's special values.
        navigate(host.tick(currentNode, ms));
        if (currentPage != null) {
            int[] actions = currentPage.update(ms);
            // Saved every update so a later return through the history can restore the selection.
            pageVisits[currentNode] = (byte) currentPage.getSelection();/* remember the page's selection */
            if (actions != null) {
                // Action type 1 carries an action id; type 0 carries a key that is looked up in
                // this page's link pairs.
                if (actions[0] == 1) {
                    navigate(actions[1]);
                } else if ((actions[0] == 0)) {
                    boolean handled = false;
                    short[] mapping = pageLinks[currentNode];
                    if (mapping != null) {
                        int idx = 0;
                        // The loop does not stop at the first match: each pair with a matching key
                        // calls navigate, in table order.
                        while (idx < mapping.length) {/* packed key-value */
                            short key = mapping[idx++];
                            short value = mapping[idx++];
                            if (key == actions[1]) {
                                navigate(value);
                                handled = true;
                            }
                        }
                    }
                    // Unmatched keys whose command type is 2 act as back and pop the history
                    // through navigate(-3); a key of -1 never does.
                    if (!handled) {
                        int node;
                        if ((node = actions[1]) != -1 && Platform.getCommandType(node) == 2) {
                            navigate(-3);
                        }
                    }
                }
            }
        }
    }

    public final void renderTransition(Graphics g) {
        // Modes 5 and 1 draw the tile transition, modes 2 and 4 draw it as an overlay, and idle
        // and step draw nothing here.
        if (mode == MODE_SETTLE || mode == MODE_FADE_IN) {
            host.drawTile(renderMode, prevNode, lastNode, modeTime, g);
        } else if (mode == MODE_FADEOUT_USER || mode == MODE_FADEOUT_NAV) {
            host.drawTileOverlay(renderMode, prevNode, lastNode, modeTime, g);
        }
    }

    public final void renderScene(Graphics g) {
        // During modes 2 to 4 only the loading view is drawn, with getProgress as its value.
        if (isTransitioning()) {
            host.drawLoading(getProgress());
            return;
        }
        host.drawNode(currentNode, g);
        if (currentPage != null) {
            host.drawPage(currentNode, g, currentPage);
        }
    }

    public final void keyEvent(int keyCode, int eventType) {
        if (targetNode == -1) {
            // Key input is ignored while a move is pending or during modes 1 to 4.
            if (mode != MODE_IDLE && mode != MODE_SETTLE) {
                return;
            }
            // The page sees the key before the host, and both receive the same code and event
            // type.
            if (currentPage != null) {
                currentPage.keyEvent(keyCode, eventType);
            }
            if (host != null) {
                host.keyEvent(currentNode, keyCode, eventType);
            }
            return;
        }
    }

    /** True in modes 2 to 4. */
    private boolean isTransitioning() {
        if (mode >= MODE_FADEOUT_USER && mode <= MODE_FADEOUT_NAV) {
            return true;
        }
        return false;
    }

    /** Pauses the current page and the host unless a transition runs. */
    public final void pause() {
        if (!isTransitioning()) {
            if (currentPage != null) {
                currentPage.pause();
            }
            host.start();
        }
    }

    /**
     * Only calls host.stop; the current page is left untouched.
     */
    public final void resume() {
        host.stop();
    }

    /**
     * Parses the package: action table, group flags, node counts, node groups,
     * node offsets, the start node, then the link and branch node tables.
     */
    private void load(int id, SceneObject host) throws IOException {
        // The host is assigned first so every later callback has a receiver.
        this.host = host;
        // The whole package stays in data, and node payloads are parsed later from their
        // dataOffsets.
        this.data = Platform.loadBytes(id);
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data));

        // Counts are single unsigned bytes, so each table holds at most 255 entries.
        int labelCount = in.read();// action count
        in.read();// skipped

        actionTypes = new short[labelCount];

        for (int index = 0; index < labelCount; index++) {
            actionTypes[index] = in.readShort();
        }

        // The number of group flags sizes visited, so group values in nodeKinds must stay below
        // it.
        int labelFlagCount = in.read();
        visited = new boolean[labelFlagCount];

        pageCount = in.read();
        // Node ids run pages first, then link nodes, then branch nodes: 3 pages, 2 link nodes and
        // 1 branch node give pages 0 to 2, link nodes 3 and 4 and branch node 5, so linkBase is 3
        // and nodeBase is 5.
        linkBase = pageCount;
        linkCount = in.read();
        nodeBase = linkBase + linkCount;
        nodeTargetCount = in.read();
        int totalNodes = pageCount + linkCount + nodeTargetCount;

        nodeKinds = new byte[totalNodes];
        for (int i = 0; i < totalNodes; i++) {
            nodeKinds[i] = in.readByte();
        }

        // Offsets are signed shorts, so payloads must start within the first 32767 bytes of data.
        dataOffsets = new short[totalNodes];
        for (int i = 0; i < totalNodes; i++) {
            dataOffsets[i] = in.readShort();
        }

        // The start node byte becomes targetNode, so the first idle update begins a transition
        // into it from currentNode -1.
        labelCount = in.read();
        targetNode = labelCount;
        pages = new Display2[pageCount];
        pageLinks = new short[pageCount][];
        linkTable = new int[linkCount][];
        nodeTargets = new int[nodeTargetCount][];
        pageVisits = new byte[pageCount];

        // Link and branch tables are parsed now, while pages are built only during transitions.
        int nodeIndex = pageCount;

        for (int i = 0; i < linkCount; i++) {
            readLinks(nodeIndex++);
        }
        for (int i = 0; i < nodeTargetCount; i++) {
            int idx = nodeIndex++;
            // Because nodeBase equals pageCount + linkCount, localIdx equals idx: with nodeBase 5,
            // idx 5 gives 0 + 3 + 2 = 5.
            int localIdx = (idx - nodeBase) + pageCount + linkCount;
            short nodeOff = dataOffsets[localIdx];
            DataInputStream nodeIn = new DataInputStream(new ByteArrayInputStream(data, nodeOff, data.length - nodeOff));
            // Each branch payload is two optional bytes: entry 0 is taken when host.isBlocked
            // holds and entry 1 otherwise, with 0xFF read as -1.
            int[] targets = new int[2];
            targets[0] = readOptionalByte(nodeIn);
            targets[1] = readOptionalByte(nodeIn);
            nodeTargets[idx - nodeBase] = targets;
        }

        // One history slot per node; the stack starts empty and nothing is pushed until a node
        // sets dirty.
        history = new short[pageCount + nodeTargetCount + linkCount];
        historyDepth = 0;
        dirty = false;
    }

    /**
     * advanceState walks modes 1 to 5 in increasing order and returns to 0 after 5; modes 2 to 4
     * count as transitioning for drawing, pause and progress.
     */
    private static final int MODE_IDLE          = 0;
    private static final int MODE_FADE_IN       = 1;
    private static final int MODE_FADEOUT_USER  = 2;
    private static final int MODE_STEP          = 3;
    private static final int MODE_FADEOUT_NAV   = 4;
    private static final int MODE_SETTLE        = 5;

    /** Switches mode and restarts its timer. */
    private void setMode(int newMode) {
        // modeTime restarts at 0 so each timed mode runs its full modeDuration.
        modeTime = 0;
        mode = newMode;
    }

    /** True while the step animation still has steps. */
    private boolean hasPendingSteps() { if (stepTotal > 0) return true; return false; }

    /**
     * Finishes the current mode and moves on to the next mode that has work.
     */
    private void advanceState() {
        // Starts from the current mode so its finishing case runs first; each pass then increments
        // nextMode and tests whether that mode has work. A skipped mode still has its finishing
        // case run on the next pass, so from idle with no previous node and no steps, modes 1 to 4
        // are passed over, the target becomes current in case 4, and mode 5 begins.
        int nextMode = mode;/* default */
        boolean begin;
        do {
            switch (nextMode) {
                case MODE_FADE_IN: /* finish the fade-in; release the old page */
                    // When the target's group differs and the host cannot show it from the old
                    // group, each visited group other than the target's gets host.scrollTo, has
                    // its built pages closed and loses its visited flag; a node without a group
                    // has only its own page closed.
                    if (currentNode != -1) {
                        PageFlowPlayer self = this;
                        byte col = nodeKinds[targetNode];
                        byte cur = currentNode == -1 ? -1 : self.nodeKinds[currentNode];
                        if (cur != -1) {
                            if (cur != col && !self.host.isVisibleAt(cur, col)) {
                                int i, j;
                                for (i = self.visited.length; --i >= 0;) {
                                    if (self.visited[i] && i != col) {
                                        self.host.scrollTo(i, col);
                                        for (j = self.nodeKinds.length; --j >= 0;) {
                                            if (self.nodeKinds[j] == i && self.isPageLoaded(j)) {
                                                self.releasePage(j);
                                            }
                                        }
                                        self.visited[i] = false;
                                    }
                                }
                            }
                        } else if (self.isPageLoaded(currentNode)) {
                            self.releasePage(currentNode);
                        }
                        // The old node's page and link lists are cleared after the host is told,
                        // so nothing points at a released page.
                        self.host.leaveNode(currentNode);
                        self.currentPage = null;
                        self.pendingTargets = null;
                        self.branchTargets = null;
                        Platform.releaseMemory();
                    }
                    break;
                case MODE_SETTLE: /* end of the transition: hand over to idle */
                    // Mode 5 ends the transition, and returning here skips the mode search below.
                    setMode(MODE_IDLE);
                    DChocMIDlet.getInstance().resetTiming();
                    return;
                case MODE_FADEOUT_NAV: /* make the target node the current one */
                    {
                        PageFlowPlayer self = this;
                        byte col = nodeKinds[targetNode];
                        if (col != -1) {
                            // Marking the group visited lets a later mode 1 release its pages.
                            self.visited[col] = true;
                        }

                        // Dropping the image cache here means images are shared only among pages
                        // built in the same transition.
                        PageFlowPlayer.imageCache = null;
                        self.host.setPaused(false);
                        // This local shadows the prevNode field and is what enterNode receives as
                        // the node being left.
                        int prevNode = currentNode;
                        currentNode = targetNode;
                        targetNode = -1;

                        /* unwind the history when we came back to a node on it */
                        for (int j = self.historyDepth; --j >= 0;) {
                            if (self.history[j] == currentNode) {
                                self.historyDepth = j;
                                break;
                            }
                        }
                        int node = currentNode;
                        // Page nodes take their page from the cache; a forward move starts at
                        // selection 0, while a back move restores the saved selection.
                        if (self.isPageLoaded(currentNode)) {
                            self.currentPage = self.pages[node];
                            if (self.jumping) {
                                self.currentPage.setSelection(0);
                            } else {
                                self.currentPage.setSelection(self.pageVisits[currentNode] & 0xFF);
                            }
                            self.host.spawnAt(node, self.currentPage, 2);
                            self.currentPage.enter();
                            self.host.spawnAt(node, self.currentPage, 3);
                            // dirty decides whether navigate pushes this node before leaving it;
                            // branch nodes always get false.
                            self.dirty = self.host.hasItem(node);
                        } else {
                            // Non-page nodes outside the link range are branch nodes.
                            if (node < self.linkBase || node >= self.linkBase + self.linkCount) {
                                self.selectBranch(node);
                            } else {
                                self.pendingTargets = self.linkTable[node - self.linkBase];
                                self.dirty = self.host.hasItem(node);
                            }
                        }

                        self.host.enterNode(prevNode, currentNode, self.currentPage);
                        // The result of this tick is discarded, unlike the tick in update.
                        self.host.tick(currentNode, 0);
                        break;
                    }
            }
            /* move to next mode and decide whether it has real work */
            nextMode++;
            // prevV is the node left and lastV the node entered, as set by beginTransition.
            int prevV = prevNode, lastV = lastNode;
            // Mode 3 begins whenever steps were planned, even when the node stays the same.
            if (nextMode == MODE_STEP) {
                begin = hasPendingSteps();
            } else if (prevV == lastV && !hasPendingSteps()) {
                begin = false;
            } else {
                begin = false;
                switch (nextMode) {
                    case MODE_FADE_IN:
                        if (prevV != -1) {
                            renderMode = 0;
                            if (hasPendingSteps()) {
                                renderMode |= 2;
                            }
                            // Each timed mode lasts 250 ms, so begin is true whenever its
                            // condition holds.
                            modeDuration = 250;
                            begin = modeDuration > 0;
                        }
                        break;
                    case MODE_FADEOUT_USER:
                        // Mode 2 needs both a previous node and planned steps.
                        if (prevV != -1 && hasPendingSteps()) {
                            renderMode = 3;
                            modeDuration = 250;
                            begin = modeDuration > 0;
                        }
                        break;
                    case MODE_FADEOUT_NAV:
                        // mode still holds the mode advanceState was called from, so mode 4 is
                        // shown only right after the step mode.
                        if (mode == MODE_STEP) {
                            renderMode = 2;
                            modeDuration = 250;
                            begin = modeDuration > 0;
                        }
                        break;
                    case MODE_SETTLE:
                        // Mode 5 begins whenever the nodes differ or steps were planned.
                        renderMode = 1;
                        if (hasPendingSteps()) {
                            renderMode |= 2;
                        }
                        modeDuration = 250;
                        begin = modeDuration > 0;
                        break;
                    default:
                        break;
                }
            }
        } while (!begin);/* modes without work are skipped */
        // Entering the step mode pauses the host and resets the counters, so update starts with
        // the first scroll or move step.
        if (nextMode == MODE_STEP) {
            host.setPaused(true);
            stepIndex = 0;
            stepping = false;
            Platform.releaseMemory();
        }
        setMode(nextMode);
    }

    /**
     * Starts moving to targetNode: resolves branch nodes, then plans the steps
     * of the transition and the pages that have to be built.
     */
    private void beginTransition() {
        // prevNode keeps the node being left while currentNode is borrowed for branch resolution.
        prevNode = currentNode;
        /* branch nodes are resolved right away until a real node is reached */
        int i = targetNode;
        // Branch nodes are passed through without being shown: host.isBlocked picks destination 0
        // or 1, and navigate turns that action into the next targetNode, repeating until a page or
        // link node is reached.
        while (i >= linkBase + linkCount && i < linkBase + linkCount + nodeTargetCount) {
            currentNode = targetNode;
            selectBranch(targetNode);
            i = targetNode;
            if (host.isBlocked(i)) {
                navigate(branchTargets[0]);
            } else {
                navigate(branchTargets[1]);
            }
            i = targetNode;
        }
        // currentNode is restored so the leaving logic in mode 1 sees the node actually shown.
        currentNode = prevNode;
        lastNode = targetNode;
        pendingSteps = 0;
        // groups of the target and of the current node
        byte col = nodeKinds[targetNode], prevCol = -1;
        if (currentNode != -1) {
            prevCol = nodeKinds[currentNode];
        }
        // On a change of group, the host first scrolls for getColumnHeight steps when the new
        // group is not visible. Then every page of the group that is not built yet and that
        // host.canEnter accepts (or that is the target) is queued for building.
        if (col != -1 && col != prevCol) {
            if (!host.isVisibleAt(col, prevCol)) {
                pendingSteps = host.getColumnHeight(col);
            }
            // gather the pages of the target group that need to be created
            int j;
            Vector list = new Vector();
            for (j = 0; j < nodeKinds.length; j++) {
                // isPageLoaded only tests for a page id; pages[j] == null is what marks a page as
                // not built yet.
                if (nodeKinds[j] == col && isPageLoaded(j) && pages[j] == null && (host.canEnter(j) || j == targetNode)) {
                    list.addElement(new Short((short) j));
                }
            }
            j = list.size();
            pendingList = new short[j];
            for (i = 0; i < j; i++) {
                pendingList[i] = ((Short) list.elementAt(i)).shortValue();
            }
        } else {
            // only the target page itself may need to be created
            i = targetNode;
            // Within the same group only the target is queued, and only when it is a page without
            // a cached instance.
            if (isPageLoaded(i) && pages[i] == null) {
                pendingList = new short[1];
                pendingList[0] = (short) i;
            } else {
                pendingList = new short[0];
            }
        }
        // Example: depth 2, no scroll steps and one page to build give stepTotal 3.
        animSteps = host.getDepth(targetNode);
        stepTotal = pendingSteps + animSteps + pendingList.length;
        // stepDuration 75 leaves 25 percent of the progress for the planned steps and 75 for the
        // SpriteCache loads.
        stepDuration = 75;
        advanceState();
    }

    /**
     * True for every id below pageCount; it reflects the id range, not whether pages holds an
     * instance.
     */
    private boolean isPageLoaded(int nodeId) {
        if (nodeId < pageCount) {
            return true;
        }
        return false;
    }

    private void selectBranch(int nodeId) {
        // Converts the absolute id into an index into nodeTargets and clears dirty, so branch
        // nodes never go onto the history.
        nodeId -= nodeBase;
        branchTargets = nodeTargets[nodeId];
        dirty = false;
    }

    /**
     * Read 'count' image ids + types from the stream.
     * - images[0] receives an array of Image if any static images were found.
     * - sprites[0] receives a Sprite when tile/animated content was found.
     * If all IDs are absent (-1) nothing is allocated.
     */
    private static void readImages(DataInputStream in, int count,
                                   Image[][] images, Sprite[] sprites) throws IOException {
        // Outputs are reset first so a caller never sees a previous slot's results.
        images[0] = null;
        sprites[0] = null;

        int[] imgValues = new int[count];
        byte[] imgTypes = new byte[count];
        boolean hasTiles = false;
        boolean anyNonZero = false;

        for (int i = 0; i < count; i++) {
            imgValues[i] = in.readInt();
            imgTypes[i] = in.readByte();
            // A single type 2 or 3 entry turns the whole slot into one Sprite of TileMaps.
            if (imgTypes[i] == 2 || imgTypes[i] == 3) {
                hasTiles = true;
            }
            // When every id is -1 both outputs stay null.
            if (imgValues[i] != -1) {
                anyNonZero = true;
            }
        }

        if (anyNonZero) {
            if (hasTiles) {
                TileMap[] tiles = new TileMap[count];
                for (int i = 0; i < count; i++) {
                    Integer key = new Integer(imgValues[i]);
                    // Every id of the slot is looked up in imageCache and loaded through
                    // SpriteCache on a miss.
                    TileMap tm = (TileMap) imageCache.get(key);
                    if (tm == null) {
                        tm = SpriteCache.loadFileDefault(imgValues[i]);
                        imageCache.put(key, tm);
                    }
                    tiles[i] = tm;
                }
                sprites[0] = new Sprite(tiles);
            } else {
                images[0] = new Image[count];
                for (int i = 0; i < count; i++) {
                    Integer key = new Integer(imgValues[i]);
                    Image img = (Image) imageCache.get(key);
                    if (img == null) {
                        // Type 0 loads through Platform and type 1 through SpriteCache; other
                        // types leave the entry null, and null results are not cached, so a later
                        // slot tries again.
                        if (imgTypes[i] == 0) {
                            img = Platform.loadImage(imgValues[i]);
                        } else if (imgTypes[i] == 1) {
                            img = SpriteCache.getImage(imgValues[i]);
                        }
                        if (img != null) {
                            imageCache.put(key, img);
                        }
                    }
                    images[0][i] = img;
                }
            }
        }
    }

    /**
     * Read a link table for the node at absolute index.
     * Installs int[] reference into linkTable[index - linkBase].
     */
    private void readLinks(int index) throws IOException {
        int[] links = EMPTY_LINKS;
        int localIndex = index - linkBase;
        // indexPosition equals index, since linkBase is pageCount.
        int indexPosition = pageCount + localIndex;
        short nodeOff = dataOffsets[indexPosition];
        DataInputStream nodeIn = new DataInputStream(
                new ByteArrayInputStream(data, nodeOff, data.length - nodeOff));
        // A count of 0, or -1 at the end of the stream, keeps the shared empty list.
        int count = nodeIn.read();
        if (count > 0) {
            links = new int[count];
            for (int i = 0; i < count; i++) {
                // Link entries are action ids; 0xFF becomes -1, which navigate ignores.
                links[i] = readOptionalByte(nodeIn);
            }
        }
        linkTable[localIndex] = links;
    }

    /**
     * read a byte (returns -1 for 0xFF)
     */
    private static int readOptionalByte(DataInputStream in) throws IOException {
        // The end of the stream also yields -1, since read returns -1 there.
        int readSize = in.read();
        if (readSize == 255) {
            return -1;
        } else {
            return readSize;
        }
    }

    /** Perform a map traversal step described by graphId. */
    private void navigate(int graphId) {
        int lastNodeInHistory = -1;/* top of stack without popping */
        if (historyDepth > 0) {
            lastNodeInHistory = history[historyDepth - 1];
        }
        /*
         * -2 = chain forward through pendingTargets,
         * -3 = jump back to the top of the history, non-negative = action id
         */
        if (graphId == -1) {
            return;
        }
        // -2 follows only the first link of the current link node, taken as an action id.
        if (graphId == -2) {
            if (pendingTargets == null || pendingTargets.length <= 0) {
                return;
            }
            navigate(pendingTargets[0]);
            return;
        }
        // With an empty history targetNode becomes -1, so no move starts; jumping false makes the
        // target restore its saved selection.
        if (graphId == -3) {
            /* jump-back: pop history */
            jumping = false;
            targetNode = lastNodeInHistory;
            if (historyDepth > 0) historyDepth--;
            return;
        }
        if (graphId < 0) {
            return;
        }
        // The action's target node; -1 here or after the menu cases below means no move.
        short type = actionTypes[graphId];
        /* menu entries handled by GameMenu */
        if (GameMenu.animEnabled) {
            if (type == 22 && graphId == 2) {
                System.out.println("QQ社区");
                Platform.suspend();
                GameMenu.animator.showCommunity(0);
                GameMenu.resetKeyTimers();
                type = -1;
                graphId = -1;
            }
            if (type == 20 && graphId == 35) {
                System.out.println("积分榜单");
                Platform.suspend();
                GameMenu.animator.showLeaderboard(0);
                GameMenu.resetKeyTimers();
                if (GameMenu.animator != null) {
                    GameMenu.animator.setFocus(GameMenu.instance.focusIndex);
                }
                type = -1;
                graphId = -1;
            }
        }
        if (graphId == 43) {
            System.out.println("精彩游戏推荐");
            GameMenu.menuActive = true;
            GameMenu.menuState = 2;
            GameMenu.instance.loadFrames();
            GameMenu.instance.flipped = true;
            Platform.suspend();
            GameMenu.resetKeyTimers();
            type = -1;
            graphId = -1;
        }
        if (type == 25 && graphId == 33) {
            System.out.println("精彩游戏推荐");
            GameMenu.menuActive = true;
            GameMenu.menuState = 2;
            GameMenu.instance.loadFrames();
            GameMenu.instance.flipped = false;
            Platform.suspend();
            GameMenu.resetKeyTimers();
            type = -1;
        }
        if (type == 21 && graphId == 40) {
            Platform.suspend();
            System.out.println("QQ游戏中心");
            // The URL comes from the GameCenterUrl app property.
            GameMenu.openUrl(DChocMIDlet.getInstance().getAppProperty("GameCenterUrl"), false);
            type = -1;
        }
        // A real move counts as forward by default, so the target's selection starts over.
        if (type != -1) {
            jumping = true;
            targetNode = type;
            /*
             * remember the selection of this page so it is restored when the
             * user comes back
             */
            if (isPageLoaded(currentNode)) {
                // Saved before leaving so a back move to this page can restore it.
                pageVisits[currentNode] = (byte) currentPage.getSelection();
            }
            // Moving to the node on top of the history counts as going back: that entry is popped
            // instead of pushing the current node, and jumping is cleared.
            if (lastNodeInHistory == type) {
                jumping = false;
                historyDepth--;
            } else if (dirty) {/* push current node to history when entering a new node */
                // Only nodes with dirty set are pushed, so branch nodes and nodes for which
                // host.hasItem was false are never returned to through the history.
                history[historyDepth++] = (short) currentNode;
            }
        }
        // The host hears every action id that reaches this point, including -1 from the menu
        // cases.
        host.activate(graphId);
    }

    /** Releases a page cache entry. */
    private void releasePage(int index) {
        // An absent page is left alone; a closed page's slot is set to null so it is rebuilt the
        // next time its group is planned.
        if (pages[index] != null) {
            pages[index].close();
            pages[index] = null;
        }
    }

    /**
     * Progress of the current transition in percent, or -1.
     */
    public final int getProgress() {
        int done;
        // Mode 2 reports 0 and mode 4 reports 100, framing the step mode's progress.
        if (mode == MODE_FADEOUT_USER) {
            return 0;
        }
        if (mode == MODE_FADEOUT_NAV) {
            return 100;
        }
        if (mode == MODE_STEP) {/* pending loads fill the last stepDuration percent */
            if (timerStarted) {
                return 100;
            }
            // Example with stepDuration 75: 6 of 9 planned steps give 6 * 25 / 9 = 16, then 2 of 4
            // pending loads give 25 + 2 * 75 / 4 = 62; stepTotal is above 0 whenever mode 3 runs,
            // so the division is defined.
            int maxVal = 100 - stepDuration;
            if (stepping) {
                done = maxVal + stepIndex * stepDuration / stepTotal;
            } else {
                done = stepIndex * maxVal / stepTotal;
            }
            return done;
        }
        return -1;
    }
}
