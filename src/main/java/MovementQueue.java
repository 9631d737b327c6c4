/**
 * Moves a chain of up to 256 items along a path made of linked segments. Each item's slot, mode,
 * effect, segment and fixed-point position sit in parallel arrays, and every insert, removal,
 * shift and swap moves all of them together. Index 0 is the rearmost entry: new items enter there,
 * update pushes the first visible item forward and pushes each later item out of the one behind
 * it, and entries from activeCount on form a separate run. insertShot, insertSpecial, bounce and
 * destroyAlong sample a line against the items, and the resulting matches carry items through
 * countdown, burst and removal modes inside update. The constructor fills the static sprite array
 * that the static helpers read, and release empties it again.
 */
public final class MovementQueue {
    // Properties
    private int levelDifficulty;    // 20..100, derived from the level
    private int slotRunLeft;        // items left before another slot is picked
    private int slotCount;          // number of slot kinds in play
    /**
     * Starts at 0. When a new run begins, chooseNext draws this again until it differs from the
     * previous pick, as long as more than one slot is in play.
     */
    private int currentSlot;        // currently picked slot

    // First path segment
    private StateNode terrain;
    private int scale;              // speed, fixed point (<<12)

    // Owner
    private GameScreen2 session;

    // Queue state
    private int queueLength;        // entries in use
    /**
     * Entries below activeCount are the ones update advances, matches across the whole chain and
     * tests for the path end. openGap with bSync, removeAt, checkReachedEnd and reorder keep it in
     * step with queueLength.
     */
    private int activeCount;        // entries still on the path; the rest are falling off
    private int[] slotIndices;      // slot (sprite kind) of each item
    /**
     * update turns 1 into a match check and 5 back into 0. It turns 2 into 3 once the countdown in
     * startX runs out, and it removes 3 and 4 once the attached effect has finished.
     */
    private int[] moveModes;        // 0 moving, 1 inserted shot, 2 waiting to burst, 3/4 bursting, 5 inserted special
    private int[] effectIds;        // effect attached to each item, -1 for none
    /**
     * tickCountdown subtracts timeStep from it in mode 2. In mode 4, checkMatch stores the match
     * size here, and update scores from it.
     */
    private int[] startX;           // insertion start x; countdown or match size while bursting
    private int[] startY;           // insertion start y
    private int[] moveKinds;        // -1 plain, 9 jammer, otherwise a special kind
    /**
     * destroy sets it to 2 on the item that follows a removed one. pullBack moves such items back,
     * and the collision passes reset it to 0 once contact is made again.
     */
    private int[] pauseTicks;       // set while an item pulls back to close a gap
    /**
     * 0 means no combo. destroy starts it at 2 and adds 1 for each further gap, and burst scoring
     * multiplies the points by it.
     */
    private int[] combos;           // combo multiplier
    /**
     * The integer part, progress >> 12, indexes the segment's point arrays, and the low 12 bits
     * interpolate toward the next point.
     */
    private int[] progress;         // position along the segment, fixed point; negative for hidden items
    /**
     * Stored as bytes, so advance and the other writers cast segment ids on every write.
     */
    private byte[] terrainTypes;    // segment id of each item

    /**
     * Length of every per-item array, and so the most entries the queue can hold.
     */
    private static final int MAX_SPRITE = 256;      // capacity of the queue

    private static int[] tileIdCache;
    /**
     * Both names refer to the same array of sprite resource ids. The last entry is kept for the
     * special item, slot 6.
     */
    public static final int[] tileIds;

    /**
     * draw's first pass fills these only for visible items, and its second pass reads only those,
     * so entries of hidden items keep old values.
     */
    private short[] cachedX;            // cached screen x
    private short[] cachedY;            // cached screen y

    private StateNode currentTerrain;   // segment of the last looked-up item
    /**
     * Segment id where items enter. initItem resets every revealed or new item to it, and draw
     * places both cursors at its first point.
     */
    private byte baseTerrain;

    // Items that reached the end of the path
    private int markerA;
    /**
     * Effect handles loaded in the constructor. markerA starts when an item runs off the path end,
     * and update starts markerB once markerA has finished.
     */
    private int markerB;
    /**
     * -1 when nothing is pending. Otherwise it holds, together with pendingKind and
     * pendingTerrain, the slot, kind and segment of the last item that ran off, which draw shows
     * at that segment's end.
     */
    private int pendingSlot;
    private int pendingKind;
    private int pendingTerrain;

    // Cursors
    private int cursorId;
    /**
     * Effect handles loaded last in the constructor. initItem starts them when an item enters, and
     * draw shows them at the entry or on the head.
     */
    private int targetCursorId;
    /**
     * While true, draw puts the target cursor on the first visible item. While false, it goes at
     * the base segment's entry point, and the freeze branch clears it when the chain backs off the
     * start.
     */
    private boolean cursorActive;
    /**
     * Holds how far the item ahead moved during this update. resolveCollision lets an inserted
     * item move half of it and then overwrites it with its own movement.
     */
    private int lastStep;

    // Next item to enter the path
    private int nextSlot;
    /**
     * Picked in advance by chooseNext and consumed by insertHead, so the kind of the next entering
     * item is known before it enters.
     */
    private int nextKind;

    // 0 = running, 2 = ended
    private int state;

    // Timed effects
    private int boostTicks;
    /**
     * Both fall by timeStep in update while no dialog is open. A positive freezeTicks runs the
     * chain backwards, and a positive boostTicks halves its forward step.
     */
    private int freezeTicks;

    /**
     * Computed when the class loads, so Platform.getScreenWidth must already be valid by then.
     */
    private static final int recolorRadius = 2 * ( ( Platform.getScreenWidth() ) << 12 ) / 3;
    private static int slotRadius; // half the size of a slot sprite
    private int moveCount;          // items that entered so far
    private int maxMoves;           // items allowed to enter; -1 = unlimited
    /**
     * Passed to session.setTurns. When it is -1, checkReachedEnd never calls session.tickTurn.
     */
    private int turnLimit;
    /**
     * Set by destroySlot to the slot being cleared.
     */
    private int lockedKind;

    /**
     * Static, so all instances share it. loadSprites fills it only while it is null, and release
     * empties it.
     */
    private static Sprite[] sampleSlots;        // one sprite per slot kind

    static {
        tileIds = tileIdCache = new int[]{ 65661, 65662, 65663, 65664, 65665, 65666, 65667 };
    }

    // Constructor
    public MovementQueue( int base, int startScale, GameScreen2 session, int maxMoves, int turnLimit ) {
        // Interpolate the difficulty from the level (0-44 maps to 20-100)
        levelDifficulty = 20 + session.getLevel() * 80 / 44;
        // Here 4 * levelDifficulty / 100 plus 2 gives 2 slot kinds at difficulty 20, 4 at 60 and 6 at
        // 100. The last tile id is kept out of this range for the special item, slot 6.
        slotCount = ( tileIds.length - 1 - 2 ) * levelDifficulty / 100;
        slotCount += 2;
        baseTerrain = ( byte ) base;
        // The first segment. The spawn check reads its entry point, and reorder starts its walk
        // along the main chain here.
        terrain = session.map.getSegment( base );
        scale = startScale << 12;
        this.session = session;
        this.maxMoves = maxMoves;
        this.turnLimit = turnLimit;
        this.session.setTurns( this.turnLimit );
        // Needs slotCount, which is why it follows the difficulty calculation, and must come
        // before the sprite size is read below.
        loadSprites();

        // This runs before the arrays exist. It works only because activeCount is still 0, and the
        // short-circuit in chooseNext then never reads moveKinds. slotRunLeft starts at 0, so this
        // first call always draws a slot, and it is never slot 0 when more than one slot is in
        // play.
        chooseNext();

        // All arrays are sized to MAX_SPRITE here and are never grown afterwards.
        slotIndices = new int[ MAX_SPRITE ];
        moveModes = new int[ MAX_SPRITE ];
        effectIds = new int[ MAX_SPRITE ];
        startX = new int[ MAX_SPRITE ];
        startY = new int[ MAX_SPRITE ];
        moveKinds = new int[ MAX_SPRITE ];
        pauseTicks = new int[ MAX_SPRITE ];
        combos = new int[ MAX_SPRITE ];
        progress = new int[ MAX_SPRITE ];
        terrainTypes = new byte[ MAX_SPRITE ];

        cachedX = new short[ MAX_SPRITE ];
        cachedY = new short[ MAX_SPRITE ];

        // slotRadius is static, so each new queue overwrites it with half the frame-0 size of slot
        // 0.
        sampleSlots[ 0 ].setFrame( 0 );
        slotRadius = sampleSlots[ 0 ].getSize() >> 1;

        // Runs after the arrays exist because insertHead writes into them. It leaves ten hidden
        // entries with progress -1 at indices 0 to 9.
        prefill();

        // prefill left terrainTypes at the array default of 0, so here every entry, including the
        // ten hidden ones, is pointed at the base segment.
        for( int i = 0; i < terrainTypes.length; i++ )
        {
            terrainTypes[ i ] = ( byte ) base;
        }

        // Every path lookup overwrites currentTerrain, so this only gives it a starting value.
        currentTerrain = this.session.map.getSegment( terrainTypes[ 0 ] );
        // The effect handles are loaded after prefill, so during construction cursorId and
        // targetCursorId still hold the int default and initItem skips its cursor block.
        markerA = EffectManager.getInstance().load( 65648 );
        markerB = EffectManager.getInstance().load( 65649 );
        // -1 marks that no item has run off the end yet.
        pendingSlot = -1;
        cursorId = EffectManager.getInstance().load( 65651 );
        targetCursorId = EffectManager.getInstance().load( 65650 );
    }

    // Clears the queue
    public final void reset() {
        // The counters are cleared before prefill, so its ten moveCount increments count from 0
        // again. Old entries are dropped only by resetting the lengths, and new writes overwrite
        // them.
        moveCount = 0;
        queueLength = 0;
        activeCount = 0;
        prefill();
        clearTimers();
        chooseNext();
        session.reset();
    }

    // Queues ten hidden items ahead of the visible ones
    private void prefill() {
        // State 0 turns spawning back on after explodeAll set it to 2.
        state = 0;
        for( int i = 0; i < 10; i++ )
        {
            // Each hidden entry counts as a move, so with maxMoves 10 the prefill alone uses the
            // whole allowance and update later only reveals these entries.
            moveCount++;
            insertHead( nextSlot, nextKind );
            chooseNext();
            // insertHead placed the new entry at index 0 with progress 0 through initItem. Setting
            // it to -1 hides it until the spawn step in update reveals it.
            progress[ 0 ] = -1;
        }
    }

    // Returns the radius in pixels of a slot sprite
    public static int getRadius( int id )
    {
        // Returns half the frame-0 size of slot 0 in pixels, not shifted into fixed point.
        sampleSlots[ 0 ].setFrame( 0 );
        return sampleSlots[ 0 ].getSize() >> 1;
    }

    public final void setSpeed( int speed )
    {
        // Stored with 12 fractional bits: a speed of 4 becomes 16384, and getSpeed shifts back,
        // dropping any fraction.
        scale = speed << 12;
    }

    public final int getSpeed()
    {
        return scale >> 12;
    }

    public final void release() {
        // Drops every per-item array, so no other instance method may run on this queue
        // afterwards.
        cachedX = null;
        cachedY = null;
        slotIndices = null;
        moveModes = null;
        effectIds = null;
        startX = null;
        startY = null;
        moveKinds = null;
        pauseTicks = null;
        combos = null;
        progress = null;
        terrainTypes = null;
        // The sprites are static, so this also frees them for every other queue and for
        // getSlotSize and drawSlot. The next constructor reloads them because loadSprites then
        // finds the array null.
        if( sampleSlots != null ) {
            for( int i = 0; i < sampleSlots.length; i++ ) {
                if( sampleSlots[ i ] != null ) {
                    sampleSlots[ i ].release();
                    sampleSlots[ i ] = null;
                }
            }
            sampleSlots = null;
        }
    }

    // Movement of all items
    public final void update( int timeStep ) {
        // Timers run down only while no dialog is shown, so a boost or freeze keeps its remaining
        // time across a pause.
        if( GameScreen2.dialog == null ) {
            boostTicks = boostTicks - timeStep;
            freezeTicks = freezeTicks - timeStep;
        }

        // With no visible active item there is nothing to run backwards, so a freeze ends at once.
        if( firstVisible() == activeCount ) {
            freezeTicks = 0;
        }

        // break spawn leaves this block early and skips only the entry of a new item. The passes
        // over the later entries and over the modes still run.
        spawn:
        {
            if( freezeTicks > 0 ) {
                // The chain runs backwards while frozen
                int head = firstVisible();

                pullBack( timeStep );

                // Same step as the forward branch, but without the level, chain or boss
                // adjustments. Scale 16384 and timeStep 32 give 524288 >> 10 = 512, an eighth of a
                // path point.
                int delta = scale * timeStep >> 10;
                // Walks from the frontmost item back to the head, so the item ahead moves first.
                // When it now overlaps item i, resolveBackCollision pushes i back out of it in
                // place of the plain step.
                for( int i = activeCount - 1; i >= head; i-- ) {
                    if( i != activeCount - 1 && overlapsNext( i ) ) {
                        resolveBackCollision( i, timeStep );

                        // Contact with the item ahead can complete a pending match, so a marked
                        // combo item is checked as soon as the gap closes, and its pauseTicks mark
                        // is cleared either way.
                        if( combos[ i + 1 ] > 0 && !isBusy( i + 1 ) ) {
                            checkMatch( i + 1 );
                        }
                        pauseTicks[ i + 1 ] = 0;
                    } else {
                        advance( i, -delta );
                    }

                    // The tail went back past the start
                    if( progress[ i ] < 0 ) {
                        for( int k = 0; k <= i; k++ ) {
                            progress[ k ] = -1;
                            moveModes[ k ] = 0;
                            if( effectIds[ k ] != -1 ) {
                                EffectManager.getInstance().setState( effectIds[ k ], 2 );
                                effectIds[ k ] = -1;
                            }
                        }
                        cursorActive = false;
                        // Make the head cursor blink
                        EffectManager.getInstance().get( targetCursorId ).setBlinking( true );
                        EffectManager.getInstance().start( targetCursorId );
                        break;
                    }
                    // Only items that stayed on the path get their effect moved and their
                    // countdown ticked. The break above skips the rest for this update.
                    updateEffectPosition( i );
                    tickCountdown( i, timeStep );
                }
            } else {
                int head = firstVisible();
                if( head != activeCount ) {
                    int speed = scale;
                    // On boss levels speed is multiplied by 8. Once the frontmost item is near its
                    // segment's end, the chain moves only while some item is pulling back to close
                    // a gap, and otherwise stands still.
                    if( session.bossLevel ) {
                        // Progress 9216 on a segment of length 10240 gives 10 * 9216 / 10240 = 9,
                        // so the frontmost item is at nine tenths of its segment or beyond.
                        if( activeCount != 0 && 10 * progress[ activeCount - 1 ] / session.map.getSegment( terrainTypes[ activeCount - 1 ] ).getLength() >= 9 ) {
                            // Near the end the chain only moves while closing a gap
                            boolean pulling = false;
                            for( int k = 0; k < activeCount; k++ ) {
                                if( pauseTicks[ k ] > 0 ) {
                                    pulling = true;
                                    break;
                                }
                            }
                            if( !pulling ) {
                                speed = 0;
                            } else {
                                speed <<= 3;
                            }
                        } else {
                            speed <<= 3;
                        }
                    }

                    // Speed depends on the difficulty level
                    if( session.getLevel() < Display2.groupSize ) {
                        speed >>= 1;
                    } else if( session.getLevel() < Display2.groupSize << 1 ) {
                        speed = speed * 3 >> 2;
                    } else if( session.getLevel() > 33 && session.getLevel() < 39 ) {
                        speed = speed * 2 / 3;
                    } else if( session.getLevel() >= 39 ) {
                        speed = speed * 3 >> 2;
                    }

                    // Short chains at the front move faster
                    int chain = 1;
                    // chain counts the head and the items after it up to the first one marked to
                    // close a gap. With the first formula a chain of 1 moves at about 2.94 times
                    // speed, 16 at twice speed and 31 at about 1.06 times.
                    for( int k = head + 1; k < activeCount && pauseTicks[ k ] <= 0; k++ ) {
                        chain++;
                    }
                    if( chain < 32 ) {
                        int boosted = speed + speed * 2 * ( 32 - chain ) / 32;
                        // Once every allowed item has entered, the lower of the two formulas
                        // applies, so a short front chain gets only a small boost (chain 1 gives
                        // about 1.06 times).
                        if( maxMoves != -1 && moveCount >= maxMoves ) {
                            // The capped formula grows with the chain instead. At 16 it gives
                            // speed + speed * 32 / 32, twice speed, the same as the first formula.
                            int limited = speed + speed * 2 * chain / 32;
                            boosted = limited > boosted ? boosted : limited;
                        }
                        speed = boosted;
                    }

                    // Items closing gaps move back before the head advances.
                    pullBack( timeStep );
                    int delta = speed * timeStep >> 10;
                    // A running boost halves the forward step, so it slows the chain down.
                    if( boostTicks > 0 ) {
                        delta >>= 1;
                    }
                    advance( head, delta );
                    // checkReachedEnd removes the head and every active item ahead of it once the
                    // head has run off the last segment. The per-item work is then skipped because
                    // the indices have shifted.
                    if( !checkReachedEnd( head ) ) {
                        updateEffectPosition( head );
                        tickCountdown( head, timeStep );
                        // Starts lastStep at the head's step. Each resolveCollision that moves an
                        // item overwrites it, and the next inserted item reads that value.
                        lastStep = delta;
                        for( int k = head + 1; k < activeCount; k++ ) {
                            // resolveCollision pushes item k out of item k - 1 and returns true
                            // only when the two were in contact.
                            if( resolveCollision( k, timeStep ) ) {
                                if( combos[ k ] > 0 && !isBusy( k ) ) {
                                    checkMatch( k );
                                }
                                pauseTicks[ k ] = 0;
                            }

                            // After a removal the indices have shifted, so the loop stops here for
                            // this update.
                            if( checkReachedEnd( k ) ) {
                                break;
                            }
                            updateEffectPosition( k );
                            tickCountdown( k, timeStep );
                        }
                    }
                }

                // Add or reveal the next item
                if( state != 2 ) {
                    // first - 1 is the next hidden entry, and its slot and kind give the size of
                    // what would enter. With no hidden entry left, the pre-picked nextSlot and
                    // nextKind are used.
                    int first = firstVisible();
                    int slot = first > 0 ? slotIndices[ first - 1 ] : nextSlot;
                    int kind = first > 0 ? moveKinds[ first - 1 ] : nextKind;

                    // The entry can be blocked only while something is visible.
                    if( activeCount != first ) {
                        int index = firstVisible();
                        int x = hitX( index );
                        int y = hitY( index );
                        int size = getItemSize( index );
                        int entryX = terrain.getX()[ 0 ];
                        int entryY = terrain.getY()[ 0 ];

                        // No room at the entry yet
                        sampleSlots[ slot ].setFrame( kind == -1 ? 0 : 1 );
                        // Frame 1 is the frame for items with a kind, so the size tested matches
                        // how the new item is drawn. Overlap with the first visible item's
                        // collision circle holds it back this update.
                        if( MathUtil.circlesOverlap( x, y, size, entryX, entryY, sampleSlots[ slot ].getSize() << 12 ) ) {
                            break spawn;
                        }
                    }

                    // A hidden entry is revealed in place. A new item is inserted only when no
                    // hidden entry is left, and only while moveCount is below maxMoves or the
                    // limit is -1.
                    if( first > 0 ) {
                        initItem( first - 1 );
                    } else if( maxMoves == -1 || moveCount < maxMoves ) {
                        moveCount++;
                        insertHead( nextSlot, nextKind );
                        chooseNext();
                    }
                }
            }
        }

        // Items that left the path
        for( int index = activeCount; index < queueLength; index++ ) {

            // An inserted entry pushes each later entry out of the one before it in 32-point steps
            // (131072 is 32 << 12). A halving search then brings that entry back to within one
            // unit of contact.
            if( moveModes[ index ] == 1 || moveModes[ index ] == 5 ) {
                // An inserted item pushes the following ones forward
                for( int next = index + 1; next < queueLength; next++ ) {
                    int prev = next - 1;
                    boolean moved = true;
                    int total = 0;
                    while( moved && overlaps( next, prev ) ) {
                        moved = advance( next, 131072 );
                        total += 131072;
                    }

                    if( total != 0 ) {
                        int stepSize = 131072;
                        // Both branches halve stepSize, so the search ends after 17 rounds, and
                        // total keeps only the forward distance that was needed.
                        while( stepSize > 1 ) {
                            int half = stepSize >> 1;

                            if( advance( next, -half ) && overlaps( next, prev ) ) {
                                advance( next, half );
                                stepSize = half;
                                continue;
                            }
                            stepSize -= half;
                            total -= half;
                        }

                        // The push per update is capped at three times the normal step, and
                        // anything beyond is undone. For scale 16384 and timeStep 32 the cap is
                        // 1536.
                        int cap = 3 * scale * timeStep >> 10;
                        if( total > cap ) {
                            advance( next, cap - total );
                        }
                    }

                    // A pushed entry that has run off its last segment ends the chain of pushes.
                    if( !advance( next, 0 ) ) {
                        break;
                    }
                }
            }

            boolean removed;
            // advance with a step of 0 moves nothing and serves as a test for having run off the
            // end.
            if( !advance( index, 0 ) ) {
                // The run of items on this segment leaves the screen
                int last;
                // last stops at the final consecutive entry on the same segment. The whole run
                // leaves together: its effects are ended and later entries are shifted down over
                // it.
                for( last = index; last < queueLength - 1 && terrainTypes[ last + 1 ] == terrainTypes[ index ]; last++ ) {
                }
                for( int k = index; k <= last; k++ ) {
                    if( effectIds[ k ] != -1 ) {
                        EffectManager.getInstance().setState( effectIds[ k ], 2 );
                    }
                }

                int from = last + 1;
                int to = index;
                int count = from - to;
                for( int k = 0; k < count || from + k < queueLength; k++ ) {
                    progress[ to + k ] = progress[ from + k ];
                    terrainTypes[ to + k ] = terrainTypes[ from + k ];
                    slotIndices[ to + k ] = slotIndices[ from + k ];
                    moveModes[ to + k ] = moveModes[ from + k ];
                    effectIds[ to + k ] = effectIds[ from + k ];
                    startX[ to + k ] = startX[ from + k ];
                    startY[ to + k ] = startY[ from + k ];
                    moveKinds[ to + k ] = moveKinds[ from + k ];
                    pauseTicks[ to + k ] = pauseTicks[ from + k ];
                    combos[ to + k ] = combos[ from + k ];
                }
                // queueLength shrinks by the run length, which also shortens this loop's bound.
                queueLength -= count;
                session.replaceLostColors();
                removed = true;
            } else {
                removed = false;
            }

            // After a removal this index holds a different entry, so no effect position or
            // countdown is updated for it here.
            if( !removed ) {
                updateEffectPosition( index );
                tickCountdown( index, timeStep );
            }
        }

        // Advance items whose current effect has finished
        int head = firstVisible();
        for( int index = queueLength - 1; index >= head; index-- ) {
            int mode = moveModes[ index ];
            // Mode 0 never advances, and mode 2 waits for its startX countdown. Every other mode
            // waits for its effect to finish, or goes at once when no effect is attached.
            boolean ready = mode == 0 ? false
                    : mode == 2 ? startX[ index ] <= 0
                    : effectIds[ index ] == -1 ? true : EffectManager.getInstance().isFinished( effectIds[ index ] );

            if( ready ) {
                switch( moveModes[ index ] ) {
                    case 1:
                        // A landed shot looks for a match of three. Without one, checkMatch
                        // returns it to mode 0 through clearMode.
                        checkMatch( index );
                        continue;

                    case 2:
                        // A countdown that ran out starts the burst effect. The next update that
                        // finds that effect finished destroys the item.
                        startDestroy( index );
                        continue;

                    case 3:
                        break;

                    case 4: {
                        // startX holds the match size here. The vibration grows by 10 per matched
                        // item, and a match of 3 scores 10 points, a match of 5 scores 30, then
                        // multiplied by the combo, so combo 2 on 5 gives 60.
                        Platform.vibrate( 256 + 10 * startX[ index ] );
                        int points = ( startX[ index ] - 2 ) * 10;
                        if( combos[ index ] > 0 ) {
                            points *= combos[ index ];
                            session.showResult( 59, combos[ index ] );
                            if( !GameScreen2.hasFlag( 32768 ) ) {
                                GameScreen2.setFlag( 32768 );
                            }
                        }
                        GameScreen2.addScore( points );
                        Platform.playSound( -1, 1 );
                        break;
                    }

                    case 5:
                        // A special item becomes a plain moving item once its insertion effect
                        // ends, with no match check.
                        clearMode( index );
                        continue;

                    default:
                        // Modes other than 3 and 4 never reach destroy.
                        continue;
                }
                destroy( index );
            }
        }

        EffectManager effectManager;
        // markerA plays first. Once it finishes, pendingSlot is cleared and markerB starts.
        if( pendingSlot != -1 && ( effectManager = EffectManager.getInstance() ).isFinished( markerA ) ) {
            pendingSlot = -1;
            effectManager.start( markerB );
        }

        // The turn ends only when the move allowance is used up and no active item remains. With
        // maxMoves -1 it never ends here.
        if( activeCount == 0 && state != 2 && maxMoves != -1 && moveCount >= maxMoves ) {
            session.endTurn( true );
        }
    }

    public final boolean isRunning() {
        return ( state == 0 );
    }

    // Bursts every remaining item and ends the queue
    public final void explodeAll() {
        // Index 0 is removed each pass, so queueLength drops by one until it reaches 0. Hidden
        // entries, with negative progress, get no spark.
        while( queueLength > 0 ) {
            if( progress[ 0 ] >= 0 ) {
                ParticleSystem.getInstance().emitSpark( screenX( 0 ), screenY( 0 ), 5 + slotIndices[ 0 ] );
            }
            removeAt( 0 );
        }
        // State 2 stops the spawn step in update, and isRunning then reports false.
        state = 2;
    }

    // Items marked to close a gap move back while their neighbour matches
    private void pullBack( int timeStep ) {
        // Starts one past the head because each check compares an item with the one behind it at i
        // - 1.
        for( int i = 1 + firstVisible(); i < activeCount; i++ ) {
            if( pauseTicks[ i ] <= 0 ) {
                continue;
            }

            // The item is pulled back when it or the item behind it is a jammer (kind 9), or when
            // both share a slot, so closing the gap can make a match. Otherwise only its combo is
            // dropped and its mark stays.
            boolean blocked = false;

            if( moveKinds[ i ] == 9 ) {
                blocked = true;
            } else if( moveKinds[ i - 1 ] == 9 ) {
                blocked = true;
            } else if( slotIndices[ i ] == slotIndices[ i - 1 ] ) {
                blocked = true;
            }

            if( blocked ) {
                pullBackItem( i, timeStep );
                // Every item ahead of it, up to the next marked item, moves back with it, so
                // separate gaps close on their own.
                for( int k = i + 1; k < activeCount; k++ ) {
                    if( pauseTicks[ k ] != 0 ) {
                        break;
                    }

                    pullBackItem( k, timeStep );
                }
            } else {
                combos[ i ] = 0;
            }
        }
    }

    private void pullBackItem( int index, int timeStep ) {
        // The pull-back uses >> 6 in place of the normal >> 10, a step 16 times as long.
        // resolveCollision then keeps the item from overlapping the one behind it.
        advance( index, -( scale * timeStep >> 6 ) );
        resolveCollision( index, timeStep );
    }

    private int firstVisible() {
        // Hidden entries sit at the low indices, so the number of leading entries with negative
        // progress is the index of the first visible one. It is activeCount when all are hidden.
        int i = 0;
        for( ; i < activeCount && progress[ i ] < 0; i++ ) {
        }
        return i;
    }

    // Returns TRUE if the item reached the end of the path
    private boolean checkReachedEnd( int index ) {
        // advance with a step of 0 returns false only past the end of a segment that has no next
        // segment. session.map.removeSprite then receives that item's segment id.
        if( !advance( index, 0 ) ) {
            session.map.removeSprite( terrainTypes[ index ] );

            for( int k = index; k < activeCount; k++ ) {
                if( effectIds[ k ] != -1 ) {
                    EffectManager.getInstance().setState( effectIds[ k ], 2 );
                }
            }

            // These let draw show the lost item at the end of its segment while the markers play.
            pendingSlot = slotIndices[ index ];
            pendingKind = moveKinds[ index ];
            pendingTerrain = terrainTypes[ index ];

            EffectManager.getInstance().start( markerA );

            // Read before the shift below overwrites the entry at index.
            boolean special = ( slotIndices[ index ] == 6 );

            // Drop all items from here to the end of the active part
            int count = activeCount - index;
            // Entries after the active part are copied down onto index, so the later part keeps
            // its order right after the shortened active part.
            for( int k = 0; k < count || activeCount + k < queueLength; k++ ) {
                progress[ index + k ] = progress[ activeCount + k ];
                terrainTypes[ index + k ] = terrainTypes[ activeCount + k ];
                slotIndices[ index + k ] = slotIndices[ activeCount + k ];
                moveModes[ index + k ] = moveModes[ activeCount + k ];
                effectIds[ index + k ] = effectIds[ activeCount + k ];
                startX[ index + k ] = startX[ activeCount + k ];
                startY[ index + k ] = startY[ activeCount + k ];
                moveKinds[ index + k ] = moveKinds[ activeCount + k ];
                pauseTicks[ index + k ] = pauseTicks[ activeCount + k ];
                combos[ index + k ] = combos[ activeCount + k ];
            }

            activeCount -= count;
            queueLength -= count;

            session.replaceLostColors();

            // Flag 16384 is set the first time an item runs off the end outside boss levels.
            if( !GameScreen2.hasFlag( 16384 ) && !session.bossLevel ) {
                GameScreen2.setFlag( 16384 );
            }

            // Items of slot 6 and paths with turnLimit -1 do not report reaching the end.
            if( turnLimit != -1 && !special ) {
                session.tickTurn();
            }

            // After true the entries have shifted, so callers must stop walking the active part.
            return true;
        }

        return false;
    }

    private void tickCountdown( int index, int timeStep ) {
        // Only mode 2 counts down. Once startX reaches 0 or below, update starts the burst.
        if( moveModes[ index ] == 2 ) {
            startX[ index ] -= timeStep;
        }
    }

    private void updateEffectPosition( int index ) {
        if( effectIds[ index ] != -1 ) {
            EffectManager.getInstance().setPosition( effectIds[ index ], screenX( index ), screenY( index ) );
        }
    }

    // Pushes an item forward until it no longer overlaps the one before it
    private boolean resolveCollision( int index, int timeStep ) {
        int prevIndex = index - 1;
        // An item behind its predecessor on the same segment, or on the segment just before the
        // predecessor's, is first placed at the predecessor's position so the push below starts
        // from there.
        if( terrainTypes[ index ] == terrainTypes[ prevIndex ] ) {
            if( progress[ index ] < progress[ prevIndex ] ) {
                progress[ index ] = progress[ prevIndex ];
            }
        } else {
            if( terrainTypes[ index ] == session.map.getSegment( terrainTypes[ prevIndex ] ).getPrevious() ) {
                terrainTypes[ index ] = terrainTypes[ prevIndex ];
                progress[ index ] = progress[ prevIndex ];
            }
        }

        // 1 << 17 is 32 path points. The item moves forward in such steps until it clears the
        // circle behind it, or until advance reports the end of the path.
        int step2 = 1 << 17;
        boolean cont = true;
        int totalDelta = 0;
        while( cont && overlaps( index, prevIndex ) ) {
            cont = advance( index, step2 );
            totalDelta += step2;
        }

        // No overlap means no contact, and false tells the caller not to treat the gap as closed.
        if( totalDelta == 0 ) {
            return false;
        }

        // Binary search back to the contact point
        int remaining = step2;
        // Each round halves remaining, so after 17 rounds the item sits within one unit of contact
        // and totalDelta holds the net push.
        while( remaining > 1 ) {
            int next = remaining >> 1;
            if( advance( index, -next ) && overlaps( index, prevIndex ) ) {
                advance( index, next );
                remaining = next;
            } else {
                remaining -= next;
                totalDelta -= next;
            }
        }

        // A normal item may be pushed at most 12 times the normal step per update, since this is
        // scale * 3 * timeStep >> 8 against >> 10. For scale 16384 and timeStep 32 that is 6144.
        if( moveModes[ index ] != 1 && moveModes[ index ] != 5 ) {
            int cap = scale * 3 * timeStep;
            cap >>= 8;
            if( totalDelta > cap ) {
                advance( index, -( totalDelta - cap ) );
                totalDelta = cap;
            }
        } else {
            // An inserted item settles half of lastStep ahead of where it started. The items
            // behind it are then pushed back one after another while they overlap the item ahead
            // of them.
            if( advance( index, ( lastStep >> 1 ) - totalDelta ) ) {
                totalDelta = lastStep >> 1;

                int k = prevIndex;
                int head = firstVisible();
                while( k >= head && overlapsNext( k ) ) {
                    resolveBackCollision( k, timeStep );
                    k--;
                }
            } else {
                totalDelta = lastStep >> 1;
            }
        }

        // The next item in update's loop reads this as how far its predecessor moved.
        lastStep = totalDelta;

        return true;
    }

    // Moves an item back until it no longer overlaps the one after it
    private void resolveBackCollision( int index, int timeStep ) {
        int before = index + 1;
        int step2 = 1 << 17;
        boolean moved = false;
        int totalDelta = 0;
        // Moves back in 32-point steps while the item overlaps the one ahead of it at index + 1.
        // It stops once progress turns negative.
        while( progress[ index ] >= 0 && overlaps( index, before ) ) {
            moved = true;
            advance( index, -step2 );
            totalDelta += step2;
        }

        if( !moved ) {
            return;
        }

        int remaining = step2;
        // A halving search forward to the contact point, the mirror of the one in
        // resolveCollision.
        while( remaining > 1 ) {
            int next = remaining >> 1;
            advance( index, next );
            if( progress[ index ] >= 0 && overlaps( index, before ) ) {
                advance( index, -next );
                remaining = next;
            } else {
                remaining -= next;
                totalDelta -= next;
            }
        }

        // Backward movement per update is capped at three times the normal step, and any excess is
        // given back forward.
        int cap = scale * 3 * timeStep;
        cap >>= 10;
        if( totalDelta > cap ) {
            advance( index, totalDelta - cap );
        }
    }

    private boolean overlapsNext( int index ) {
        // Tests collision circles built from the getX and getY points, with sizes in fixed point.
        return MathUtil.circlesOverlap( hitX( index + 1 ), hitY( index + 1 ), getItemSize( index + 1 ), hitX( index ), hitY( index ), getItemSize( index ) );
    }

    private boolean overlaps( int first, int second ) {
        return MathUtil.circlesOverlap( hitX( first ), hitY( first ), getItemSize( first ), hitX( second ), hitY( second ), getItemSize( second ) );
    }

    private boolean touches( int index, int x, int y, int size ) {
        // Uses the drawn positions from getOutX and getOutY, as the shot tests do, where overlaps
        // uses the collision points.
        return MathUtil.circlesOverlap( pathX( index ), pathY( index ), getItemSize( index ), x, y, size );
    }

    private boolean touchesSlot( int index, int x, int y, int slot )
    {
        int itemX = pathX( index );
        int itemY = pathY( index );
        int itemSize = getItemSize( index );

        // The probe circle takes the frame-0 size of the shot's slot, whatever frame that sprite
        // last had.
        sampleSlots[ slot ].setFrame( 0 );
        int size = sampleSlots[ slot ].getSize();
        size = size << 12;

        return MathUtil.circlesOverlap( itemX, itemY, itemSize, x, y, size );
    }

    private void startDestroy( int index ) {
        // Mode 3 makes update destroy the item once effect 65720 finishes.
        moveModes[ index ] = 3;
        effectIds[ index ] = EffectManager.getInstance().createAt( 65720, screenX( index ), screenY( index ) );
    }

    // Looks for three or more matching items around the given one
    private void checkMatch( int index ) {
        // matched starts as the item's own slot. A jammer replaces it with the slot it should
        // join.
        int matched = slotIndices[ index ];
        int first;
        int last;
        // Items in the active part match across the whole visible active chain. Later entries
        // match only along their own segment.
        if( index < activeCount ) {
            int head = firstVisible();
            int limit = head;

            // A jammer takes the slot of its neighbours
            if( moveKinds[ index ] == 9 )
            {
                int p;

                // p skips forward past consecutive jammers. If the next two items share a slot,
                // for example slot 2 at p and p + 1, the jammer takes slot 2.
                for( p = index + 1; p < activeCount && moveKinds[ p ] == 9; p++ ) {
                }

                if( p < activeCount - 1 && slotIndices[ p ] == slotIndices[ p + 1 ] )
                {
                    matched = slotIndices[ p ];
                } else {
                    // Otherwise the nearest non-jammer behind decides. With none down to the head,
                    // slot 0 is used.
                    for( p = index - 1; p >= limit && moveKinds[ p ] == 9; p-- ) {
                    }

                    if( p < limit )
                    {
                        matched = 0;
                    }
                    else {
                        matched = slotIndices[ p ];
                    }
                }
            }

            // first and last grow outward while neighbours match the slot or are jammers, which
            // match any slot.
            for( first = index; first > limit && matches( first - 1, matched ); first-- ) {
            }
            for( last = index; last < activeCount - 1 && matches( last + 1, matched ); last++ ) {
            }
        } else {
            if( moveKinds[ index ] == 9 )
            {
                int p;
                for( p = index + 1; p < queueLength && terrainTypes[ p ] == terrainTypes[ index ] && moveKinds[ p ] == 9; p++ )
                {
                }
                if( p < queueLength - 1 &&
                        terrainTypes[ p ] == terrainTypes[ index ] &&
                        terrainTypes[ p ] == terrainTypes[ p + 1 ] &&
                        slotIndices[ p ] == slotIndices[ p + 1 ] ) {

                    matched = slotIndices[ p ];
                }
                else
                {
                    for( p = index - 1; p >= activeCount && terrainTypes[ p ] == terrainTypes[ index ] && moveKinds[ p ] == 9; p-- ) {
                    }
                    if( p >= activeCount && terrainTypes[ p ] == terrainTypes[ index ] ) {
                        matched = slotIndices[ p ];
                    } else {
                        matched = 0;
                    }
                }
            }
            for( first = index; first > activeCount && terrainTypes[ first - 1 ] == terrainTypes[ index ] && matches( first - 1, matched ); first-- ) {
            }
            for( last = index; last < queueLength - 1 && terrainTypes[ last + 1 ] == terrainTypes[ index ] && matches( last + 1, matched ); last++ ) {
            }
        }

        // A shot at 5 landing between items of its slot at 4 and 6 gives first 4, last 6 and
        // charges 3.
        int charges = last - first + 1;
        if( charges >= 3 ) {
            for( int k = first; k <= last; k++ ) {
                if( k == index ) {
                    moveModes[ k ] = 4;
                    // The hit item bursts at once and keeps the match size in startX for scoring
                    // in update.
                    startX[ k ] = charges;
                    effectIds[ k ] = EffectManager.getInstance().createAt( 65720, screenX( k ), screenY( k ) );
                } else {
                    // Neighbours burst one after another
                    moveModes[ k ] = 2;
                    // Each neighbour waits 100 timeStep units per step of distance, so the item
                    // two away bursts after 200. All of them share the hit item's combo.
                    startX[ k ] = 100 * Math.abs( index - k );
                    combos[ k ] = combos[ index ];
                }

                pauseTicks[ k ] = 0;

                if( moveKinds[ k ] == 9 ) {
                    // Jammers in the match take the matched slot, so their spark in destroy uses
                    // that slot's colour.
                    slotIndices[ k ] = matched;
                }
            }
            return;
        }
        // A landed shot without a match becomes a plain moving item. Any other item only loses its
        // combo.
        if( moveModes[ index ] == 1 ) {
            combos[ index ] = 0;
            clearMode( index );
            return;
        }
        combos[ index ] = 0;
    }

    private boolean matches( int index, int slot ) {
        // A jammer (kind 9) matches any slot.
        if( slotIndices[ index ] == slot || moveKinds[ index ] == 9 ) {
            return true;
        } else {
            return false;
        }
    }

    private void clearMode( int index ) {
        // Returns the item to plain movement and drops its effect id, which screenX and screenY no
        // longer read in mode 0.
        moveModes[ index ] = 0;
        effectIds[ index ] = -1;
    }

    // Called when an item is destroyed
    private void destroy( int index ) {
        // The screen position is read before removeAt, while the index still names this item.
        int x = screenX( index );
        int y = screenY( index );

        // Items with a kind also emit a burst.
        if( moveKinds[ index ] != -1 ) {
            ParticleSystem.getInstance().emitBurst( x, y );
        }

        ParticleSystem.getInstance().emitSpark( x, y, 5 + slotIndices[ index ] );

        int combo = combos[ index ];
        int baseCombo = combo;
        int kind = moveKinds[ index ];
        int slot = slotIndices[ index ];

        removeAt( index );

        // The kind, position and slot go to session.activatePowerUp after the item has left the
        // arrays.
        session.activatePowerUp( kind, new int[]{ x, y, slot } );
        session.replaceLostColors();

        session.ballsCleared++;
        session.totalBallsCleared++;
        // Unlock 12 fires when the total reaches exactly 1000 cleared items.
        if( session.totalBallsCleared == 1000 && !GameScreen2.isUnlocked( 12 ) ) {
            session.unlock( 12 );
        }

        // index now names the item that followed the removed one. If it is active and not at index
        // 0 and not bursting, it is marked with pauseTicks 2 to pull back, and its combo starts at
        // 2 or rises by 1, so 2 becomes 3.
        if( index < activeCount && index > 0 ) {
            if( !isBusy( index ) ) {
                pauseTicks[ index ] = 2;
                combo = combo == 0 ? 2 : combo + 1;
            }

            combos[ index ] = combo;
        }

        // The item behind the gap, at index - 1, bursts too when it has the same slot and is not
        // already bursting. Its effect is shortened by 100, and it scores 10, or 10 times the
        // removed item's combo.
        if( index > firstVisible() ) {
            --index;

            // A matching neighbour bursts as well
            if( slot == slotIndices[ index ] && !isBusy( index ) ) {
                startDestroy( index );

                Sprite effect = EffectManager.getInstance().get( effectIds[ index ] );
                effect.setDuration( effect.getDuration() - 100 );
                combos[ index ] = baseCombo;

                int points = 10;
                if( baseCombo > 0 ) {
                    points = baseCombo * 10;
                }
                GameScreen2.addScore( points );
            }
        }
    }

    private boolean isBusy( int index ) {
        // Modes 2, 3 and 4 are the countdown and burst modes, and isFree is the exact negation.
        return ( moveModes[ index ] == 3 || moveModes[ index ] == 4 || moveModes[ index ] == 2 );
    }

    private void removeAt( int index )
    {
        // Shifts every later entry down by one across all arrays. activeCount drops only when the
        // removed entry was in the active part.
        for( int i = index + 1; i < queueLength; i++ ) {
            progress[ i - 1 ] = progress[ i ];
            terrainTypes[ i - 1 ] = terrainTypes[ i ];
            slotIndices[ i - 1 ] = slotIndices[ i ];
            moveModes[ i - 1 ] = moveModes[ i ];
            effectIds[ i - 1 ] = effectIds[ i ];
            startX[ i - 1 ] = startX[ i ];
            startY[ i - 1 ] = startY[ i ];
            moveKinds[ i - 1 ] = moveKinds[ i ];
            pauseTicks[ i - 1 ] = pauseTicks[ i ];
            combos[ i - 1 ] = combos[ i ];
        }

        queueLength--;
        if( index < activeCount ) {
            activeCount--;
        }
    }

    public final boolean containsSlot( int slot )
    {
        boolean found = false;
        // Only plain items count, so a jammer or an item with a kind does not, and hidden entries
        // are skipped.
        for( int i = firstVisible(); i < queueLength; i++ ) {
            if( moveKinds[ i ] == -1 && slot == slotIndices[ i ] ) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void initItem( int index ) {
        // The item starts at the beginning of the base segment in mode 0 with no effect.
        progress[ index ] = 0;

        terrainTypes[ index ] = baseTerrain;

        moveModes[ index ] = 0;

        // After construction, each entry starts the entry cursor while moves remain and sets the
        // target cursor steady.
        if( cursorId != targetCursorId )
        {
            if( maxMoves == -1 || moveCount < maxMoves ) {
                EffectManager.getInstance().start( cursorId );
            }

            cursorActive = true;

            EffectManager.getInstance().get( targetCursorId ).setBlinking( false );

            EffectManager.getInstance().start( targetCursorId );
        }

        effectIds[ index ] = -1;
    }

    // Picks the slot and kind of the next item
    private void chooseNext() {
        // Keeps one slot for a run of items: the counter falls by one per item. Below 0, a new
        // bound of 7 - 6 * levelDifficulty / 100 is passed to MathUtil.random, 6 at difficulty 20
        // and 1 at difficulty 100.
        slotRunLeft--;
        if( slotRunLeft < 0 ) {

            slotRunLeft = 7 - 6 * levelDifficulty / 100;
            slotRunLeft = MathUtil.random( slotRunLeft );

            int index = currentSlot;

            // With more than one slot in play, a slot is drawn until it differs from the current
            // one. With one slot, the current one is kept.
            for( ; slotCount > 1; ) {
                if( index != currentSlot ) {
                    break;
                }
                index = MathUtil.random( slotCount );
            }

            currentSlot = index;
        }

        nextSlot = currentSlot;

        // A kind is picked only when the queue is empty or the newest item, at index 0, is plain,
        // so an item with a kind is followed by a plain one. Boss levels turn kinds 1 and 8 into
        // plain items.
        if( activeCount <= 0 || ( moveKinds[ 0 ] == -1 ) ) {
            nextKind = session.pickUnitFor( session.getLevel() );
            if( session.bossLevel && ( ( nextKind == 1 ) || nextKind == 8 ) ) {
                nextKind = -1;
            }
        } else {
            nextKind = -1;
        }
    }

    private void insertHead( int slot, int kind ) {
        // Opens index 0 inside the active part and fills it. initItem resets its progress,
        // segment, mode and effect.
        openGap( 0, true );
        slotIndices[ 0 ] = slot;

        initItem( 0 );
        moveKinds[ 0 ] = kind;
        pauseTicks[ 0 ] = 0;
        combos[ 0 ] = 0;
    }

    private void openGap( int index, boolean bSync )
    {
        // Copies from the top down so no entry is overwritten before it has moved. The entry at
        // index keeps its old values until the caller fills it.
        for( int i = queueLength - 1; i >= index; i-- ) {
            progress[ i + 1 ] = progress[ i ];
            terrainTypes[ i + 1 ] = terrainTypes[ i ];
            slotIndices[ i + 1 ] = slotIndices[ i ];
            moveModes[ i + 1 ] = moveModes[ i ];
            effectIds[ i + 1 ] = effectIds[ i ];
            startX[ i + 1 ] = startX[ i ];
            startY[ i + 1 ] = startY[ i ];
            moveKinds[ i + 1 ] = moveKinds[ i ];
            pauseTicks[ i + 1 ] = pauseTicks[ i ];
            combos[ i + 1 ] = combos[ i ];
        }

        queueLength++;

        // bSync adds the new entry to the active part. Callers pass false when inserting among the
        // entries beyond it.
        if( bSync ) {
            activeCount++;
        }
    }

    public final void draw() {
        EffectManager effectManager = EffectManager.getInstance();

        // Item that reached the end of the path
        if( pendingSlot != -1 && ( !effectManager.isFinished( markerA ) || !effectManager.isFinished( markerB ) ) ) {
            StateNode lad = session.map.getSegment( pendingTerrain );
            int x = lad.getOutX()[ lad.getLength() >> 12 ] >> 12;
            int y = lad.getOutY()[ lad.getLength() >> 12 ] >> 12;

            int slot = pendingSlot;

            if( pendingKind == 9 ) {
                slot = 0;
            }

            sampleSlots[ slot ].setFrame( pendingKind == -1 ? 0 : 1 );
            sampleSlots[ slot ].draw( x, y );
            if( pendingKind != -1 ) {
                session.showUnitAt( pendingKind, x, y, true );
            }

            if( !effectManager.isFinished( markerA ) ) {
                effectManager.get( markerA ).draw( x, y );
            } else if( !effectManager.isFinished( markerB ) ) {
                effectManager.get( markerB ).draw( x, y );
            }
        }

        Canvas g = Platform.getCanvas();
        // nearest holds a squared pixel distance. depth stays 0 when no item lies above the
        // shooter within half a sprite width horizontally.
        int nearest = Integer.MAX_VALUE;
        int halfSize = sampleSlots[ 0 ].getSize() >> 1;
        short depth = 0;

        // Find the nearest item above the shooter
        for( int i = 0; i < queueLength; i++ ) {
            if( isVisible( i ) ) {
                cachedX[ i ] = ( short ) screenX( i );
                cachedY[ i ] = ( short ) screenY( i );
                int dx;
                // An item counts when it is above the start point (smaller y) and its x is within
                // halfSize of it. The closest such item sets depth.
                if( cachedY[ i ] < session.map.getStartY() && ( dx = Math.abs( cachedX[ i ] - session.map.getStartX() ) ) < halfSize ) {
                    int dy = Math.abs( cachedY[ i ] - session.map.getStartY() );
                    int distance = dx * dx + dy * dy;
                    if( distance < nearest ) {
                        nearest = distance;
                        depth = cachedY[ i ];
                    }
                }
            }
        }

        sampleSlots[ 0 ].setFrame( 0 );

        // Aim beam from the shooter up to that item
        if( depth > 0 ) {
            int x = session.map.getStartX();
            int y = session.map.getStartY();
            int step = EffectManager.getInstance().get( session.aimBeamEffect ).getHeight();
            int width = EffectManager.getInstance().get( session.aimBeamEffect ).getWidth();

            // The clip spans from the shooter's y up to depth, so beam tiles drawn every step
            // pixels upward stop at that item. The full-screen clip is restored afterwards.
            g.setClip( x - ( width >> 1 ), depth, width, y - depth );
            for( ; y >= depth; y -= step ) {
                EffectManager.getInstance().get( session.aimBeamEffect ).draw( x, y );
            }
            g.setClip( 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight() );
        }

        for( int i = 0; i < queueLength; i++ ) {
            if( isVisible( i ) ) {
                short x = cachedX[ i ];
                short y = cachedY[ i ];
                // Items more than slotRadius outside the screen are skipped.
                if( MathUtil.isVisible( x, y, slotRadius ) ) {
                    int slot = slotIndices[ i ];

                    // Jammers are drawn with slot 0's sprite, whatever slot they hold.
                    if( moveKinds[ i ] == 9 ) {
                        slot = 0;
                    }

                    // Frame 1 marks items with a kind, and session.showUnitAt draws the kind on
                    // top of them.
                    sampleSlots[ slot ].setFrame( moveKinds[ i ] == -1 ? 0 : 1 );
                    sampleSlots[ slot ].draw( x, y );

                    if( moveKinds[ i ] != -1 ) {
                        session.showUnitAt( moveKinds[ i ], x, y, true );
                    }
                }
            }
        }

        int head;
        // Drawn only while its effect runs and some active item is visible: on the head while
        // cursorActive is set, otherwise at the base segment's entry point.
        if( activeCount > 0 && !EffectManager.getInstance().isFinished( targetCursorId ) && ( head = firstVisible() ) < activeCount ) {
            if( cursorActive ) {
                int x = screenX( head );
                int y = screenY( head );

                EffectManager.getInstance().get( targetCursorId ).draw( x, y );
            } else {
                StateNode lad = session.map.getSegment( baseTerrain );
                int x = lad.getOutX()[ 0 ] >> 12;
                int y = lad.getOutY()[ 0 ] >> 12;

                EffectManager.getInstance().get( targetCursorId ).draw( x, y );
            }
        }

        if( !EffectManager.getInstance().isFinished( cursorId ) ) {
            // The entry cursor always sits at the first point of the base segment.
            StateNode lad = session.map.getSegment( baseTerrain );
            int x = lad.getOutX()[ 0 ] >> 12;
            int y = lad.getOutY()[ 0 ] >> 12;

            EffectManager.getInstance().get( cursorId ).draw( x, y );
        }
    }

    private boolean isVisible( int index ) {
        return progress[ index ] >= 0;
    }

    // Screen x of an item; inserted items slide from their start point
    private int screenX( int index ) {
        // In modes 1 and 5 the item slides from startX to its path point over the attached
        // effect's duration. Elapsed 150 of 300 with start 100 and path point 200 gives 150, all
        // in fixed point until the final shift.
        int x;
        switch( moveModes[ index ] ) {
            case 1:
            case 5: {
                Sprite sprite = EffectManager.getInstance().get( effectIds[ index ] );
                int elapsed = sprite.getElapsed();
                int duration = sprite.getDuration();

                x = startX[ index ] + ( pathX( index ) - startX[ index ] ) * elapsed / duration;
                break;
            }

            default:
                x = pathX( index );
                break;
        }
        // Dropping the 12 fractional bits gives pixels.
        return x >> 12;
    }

    private int screenY( int index ) {
        int y;
        switch( moveModes[ index ] ) {
            case 1:
            case 5: {
                Sprite sprite = EffectManager.getInstance().get( effectIds[ index ] );
                int elapsed = sprite.getElapsed();
                int duration = sprite.getDuration();

                y = startY[ index ] + ( pathY( index ) - startY[ index ] ) * elapsed / duration;
                break;
            }

            default:
                y = pathY( index );
                break;
        }
        return y >> 12;
    }

    // Inserts a shot item into the chain where the line first touches it
    public final boolean insertShot( int fromX, int fromY, int toX, int toY, int slot, boolean jammer ) {
        long distance;
        // A zero-length line has nothing to sample, so nothing is inserted.
        if( ( distance = MathUtil.distance( toX - fromX, toY - fromY ) ) == 0L ) {
            return false;
        }

        // The line is sampled every half slot size. k runs from the largest multiple down to 0, so
        // points go from the from end toward the to end, which is reached at k = 0.
        long step = getSlotSize( slot ) / 2;
        // For a line of 20 units and step 4, k runs from 5 to 0: first the from point itself, then
        // every 4 units toward to.
        for( int k = ( int ) ( distance / step ); k >= 0; k-- ) {
            int x = ( int ) ( toX + ( fromX - toX ) * k * step / distance );
            int y = ( int ) ( toY + ( fromY - toY ) * k * step / distance );

            // At each point the lowest index that is not bursting and touches wins, so the first
            // contact along the line decides.
            for( int index = firstVisible(); index < queueLength; index++ ) {
                if( isFree( index ) && touchesSlot( index, x, y, slot ) ) {
                    int itemProgress = progress[ index ];
                    byte itemTerrain = terrainTypes[ index ];
                    int target = index;
                    boolean active;
                    // A hit in the active part inserts just ahead of the item, at index + 1, and
                    // grows activeCount. A hit beyond it takes the item's own index and leaves
                    // activeCount alone.
                    if( active = target < activeCount ) {
                        target++;
                    }

                    openGap( target, active );
                    // The shot starts at the hit item's segment position, and update's collision
                    // passes then push the two apart.
                    progress[ target ] = itemProgress;
                    terrainTypes[ target ] = itemTerrain;
                    slotIndices[ target ] = slot;
                    moveModes[ target ] = 1;
                    // screenX and screenY slide the shot from the line point to its path point
                    // while effect 65721 runs. When the effect ends, update runs the match check.
                    effectIds[ target ] = EffectManager.getInstance().createAt( 65721, x, y );
                    startX[ target ] = x;
                    startY[ target ] = y;
                    pauseTicks[ target ] = 0;
                    combos[ target ] = 0;

                    if( jammer ) {
                        moveKinds[ target ] = 9;
                    } else {
                        moveKinds[ target ] = -1;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    // Inserts a special item at the given point
    public final boolean insertSpecial( int x, int y ) {
        // The size comes from the last sprite, the one loadSprites creates for slot 6 on bonus
        // levels.
        int size = sampleSlots[ sampleSlots.length - 1 ].getSize() << 12;

        for( int index = firstVisible(); index < queueLength; index++ ) {
            if( isFree( index ) && touches( index, x, y, size ) ) {
                int itemProgress = progress[ index ];
                byte itemTerrain = terrainTypes[ index ];
                int target = index;
                boolean active;
                if( active = target < activeCount ) {
                    target++;
                }

                openGap( target, active );

                progress[ target ] = itemProgress;
                terrainTypes[ target ] = itemTerrain;
                // A special item enters in mode 5, so once its effect ends it turns plain without
                // a match check.
                slotIndices[ target ] = 6;
                moveModes[ target ] = 5;
                effectIds[ target ] = EffectManager.getInstance().createAt( 65721, x, y );
                startX[ target ] = x;
                startY[ target ] = y;
                pauseTicks[ target ] = 0;
                combos[ target ] = 0;
                moveKinds[ target ] = -1;
                return true;
            }
        }

        return false;
    }

    // Returns the slot of the first item on the line, or -1248 if none
    public final int findHitSlot( int fromX, int fromY, int toX, int toY, int unused ) {
        long distance;
        if( ( distance = MathUtil.distance( toX - fromX, toY - fromY ) ) == 0L ) {
            return -1248;
        }
        // Probes with half of slot 0's size and slot 0's circle, whatever is being aimed.
        long step = getSlotSize( 0 ) / 2;

        for( int k = ( int ) ( distance / step ); k >= 0; k-- ) {
            int x = ( int ) ( toX + ( fromX - toX ) * k * step / distance );
            int y = ( int ) ( toY + ( fromY - toY ) * k * step / distance );

            for( int index = firstVisible(); index < queueLength; index++ ) {
                if( isFree( index ) && touchesSlot( index, x, y, 0 ) ) {
                    return slotIndices[ index ];
                }
            }
        }

        return -1248;
    }

    // Reflects a velocity off the first item on the line; returns { velX, velY, hitX, hitY } or null
    public final int[] bounce( int velX, int velY, int fromX, int fromY, int toX, int toY, int size, boolean checkNeighbours ) {
        long distance;
        if( ( distance = MathUtil.distance( toX - fromX, toY - fromY ) ) == 0L ) {
            return null;
        }
        // size is in the same fixed-point units as the coordinates, and the line is stepped by
        // half of it.
        long step = size / 2;

        for( int k = ( int ) ( distance / step ); k >= 0; k-- ) {
            int x = ( int ) ( toX + ( fromX - toX ) * k * step / distance );
            int y = ( int ) ( toY + ( fromY - toY ) * k * step / distance );

            for( int index = firstVisible(); index < queueLength; index++ ) {
                if( !isFree( index ) || !touches( index, x, y, size ) ) {
                    continue;
                }
                // The normal n points from the contact point to the item's centre, and the result
                // is v - 2n(v·n)/|n|², computed through dot = v·n/|n|. For v = (0, -10) and n =
                // (0, -5), dot is 10 and the new velocity is (0, 10).
                long normalX = pathX( index ) - x;
                long normalY = pathY( index ) - y;

                long length = MathUtil.distance( normalX, normalY );
                long dot = ( velX * normalX + velY * normalY ) / length;
                int newVelX = ( int ) ( velX - 2L * normalX * dot / length );
                int newVelY = ( int ) ( velY - 2L * normalY * dot / length );

                int head = firstVisible();
                // With checkNeighbours, the item and its two neighbours first get a match check.
                // That may move them into countdown or burst modes, so the isFree tests below then
                // skip them.
                if( checkNeighbours ) {
                    if( index > head && isFree( index - 1 ) ) {
                        checkMatch( index - 1 );
                    }

                    if( isFree( index ) ) {
                        checkMatch( index );
                    }

                    if( index < queueLength - 1 && isFree( index + 1 ) ) {
                        checkMatch( index + 1 );
                    }
                }

                // Every item that is still free among the hit one and its two neighbours starts
                // bursting.
                if( index > head && isFree( index - 1 ) ) {
                    startDestroy( index - 1 );
                }
                if( isFree( index ) ) {
                    startDestroy( index );
                }

                if( index < queueLength - 1 && isFree( index + 1 ) ) {
                    startDestroy( index + 1 );
                }

                // Returns the new velocity followed by the contact point on the line.
                return new int[]{ newVelX, newVelY, x, y };
            }
        }

        return null;
    }

    // Starts destroying the first item on the line
    public final boolean destroyAlong( int unusedX, int unusedY, int fromX, int fromY, int toX, int toY, int size ) {
        long distance = MathUtil.distance( toX - fromX, toY - fromY );
        if( distance == 0L ) {
            return false;
        }
        // Same line sampling as bounce, but the first free item touched only starts bursting.
        long step = size / 2;

        for( int k = ( int ) ( distance / step ); k >= 0; k-- ) {
            int x = ( int ) ( toX + ( fromX - toX ) * k * step / distance );
            int y = ( int ) ( toY + ( fromY - toY ) * k * step / distance );

            for( int index = firstVisible(); index < queueLength; index++ ) {
                if( isFree( index ) && touches( index, x, y, size ) ) {
                    startDestroy( index );
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isFree( int index ) {
        int mode = moveModes[ index ];
        return ( mode == 3 || mode == 4 || mode == 2 ) ? false : true;
    }

    // Path coordinates of an item, interpolated between the segment points
    private int pathX( int index )
    {
        currentTerrain = session.map.getSegment( terrainTypes[ index ] );
        // Interpolates linearly between point progress >> 12 and the next point. Progress 10240 is
        // point 2 with fraction 2048 of 4096, halfway to point 3, so progress must not be negative
        // when this is called.
        return currentTerrain.getOutX()[ progress[ index ] >> 12 ] + ( ( ( currentTerrain.getOutX()[ ( progress[ index ] >> 12 ) + 1 ] - currentTerrain.getOutX()[ progress[ index ] >> 12 ] ) * ( progress[ index ] & 4095 ) ) >> 12 );
    }

    private int pathY( int index )
    {
        currentTerrain = session.map.getSegment( terrainTypes[ index ] );
        return currentTerrain.getOutY()[ progress[ index ] >> 12 ] + ( ( ( currentTerrain.getOutY()[ ( progress[ index ] >> 12 ) + 1 ] - currentTerrain.getOutY()[ progress[ index ] >> 12 ] ) * ( progress[ index ] & 4095 ) ) >> 12 );
    }

    private int hitX( int index )
    {
        currentTerrain = session.map.getSegment( terrainTypes[ index ] );
        // Same interpolation on the getX and getY points, which collisions, the entry check and
        // explodeAt use.
        return currentTerrain.getX()[ progress[ index ] >> 12 ] + ( ( ( currentTerrain.getX()[ ( progress[ index ] >> 12 ) + 1 ] - currentTerrain.getX()[ progress[ index ] >> 12 ] ) * ( progress[ index ] & 4095 ) ) >> 12 );
    }

    private int hitY( int index )
    {
        currentTerrain = session.map.getSegment( terrainTypes[ index ] );
        return currentTerrain.getY()[ progress[ index ] >> 12 ] + ( ( ( currentTerrain.getY()[ ( progress[ index ] >> 12 ) + 1 ] - currentTerrain.getY()[ progress[ index ] >> 12 ] ) * ( progress[ index ] & 4095 ) ) >> 12 );
    }

    private void loadSprites()
    {
        // Sprites are created only while the shared array is null, and only for the first
        // slotCount kinds.
        if( sampleSlots == null ) {
            sampleSlots = new Sprite[ tileIds.length ];
            for( int i = 0; i < slotCount; i++ ) {
                sampleSlots[ i ] = new Sprite( tileIds[ i ] );
            }
        }
        // On bonus levels the last sprite, used for slot 6, is created anew on each load.
        if( session.bonusLevel ) {
            sampleSlots[ sampleSlots.length - 1 ] =
                    new Sprite( tileIds[ sampleSlots.length - 1 ] );
        }
    }

    private int getItemSize( int index )
    {
        // Items with a kind use frame 1, so their size can differ from a plain item of the same
        // slot. The result is shifted into fixed point.
        sampleSlots[ slotIndices[ index ] ].setFrame( moveKinds[ index ] == -1 ? 0 : 1 );
        int size = sampleSlots[ slotIndices[ index ] ].getSize();
        size = size << 12;
        return size;
    }

    // Picks a slot, preferring one of the first items in the queue
    public final int pickSlot()
    {
        if( queueLength == 0 ) {
            return MathUtil.random( slotCount );
        }

        // Chooses among the first ten entries, hidden ones included, so the pick follows slots
        // about to enter. Up to ten retries avoid slot 6, and if slot 6 remains a random slot in
        // play is used instead.
        int range = queueLength > 10 ? 10 : queueLength;
        int pick = MathUtil.random( range );

        for( int tries = 10; tries > 0 && slotIndices[ pick ] == 6; tries-- ) {
            pick = MathUtil.random( range );
        }

        if( slotIndices[ pick ] == 6 ) {
            return MathUtil.random( slotCount );
        } else {
            return slotIndices[ pick ];
        }
    }

    public static int getSlotSize( int id )
    {
        // Static, so it needs the shared sprites loaded. The size is returned in fixed point.
        sampleSlots[ id ].setFrame( 0 );
        int size = sampleSlots[ id ].getSize();
        size = size << 12;
        return size;
    }

    public final void startBoost()
    {
        // These durations, 10000 here and 6666 for a freeze, are in the units of update's
        // timeStep, which counts them down.
        boostTicks = 10000;
    }

    public final boolean isBoosted()
    {
        return boostTicks > 0;
    }

    public final boolean isFrozen()
    {
        return freezeTicks > 0;
    }

    public final void startFreeze()
    {
        freezeTicks = 6666;
    }

    // Changes the slot of every item near the given point
    public final void recolor( int x, int y, int slot )
    {
        // Tests the drawn position of each visible item, including those beyond activeCount, and
        // sets the slot without running any match check.
        for( int i = firstVisible(); i < queueLength; i++ ) {
            // recolorRadius is two thirds of the screen width in fixed point. On a screen 240 wide
            // that is 160 pixels.
            if( MathUtil.circlesOverlap( x, y, recolorRadius, pathX( i ), pathY( i ), getItemSize( i ) ) ) {
                slotIndices[ i ] = slot;
            }
        }
    }

    // Destroys every item of the given slot
    public final void destroySlot( int slot )
    {
        lockedKind = slot;
        int points = 0;
        int head = firstVisible();
        // Walks backwards because destroy removes entries and shifts later ones down. Each removal
        // is worth 10 points, added once at the end.
        for( int i = queueLength - 1; i >= head; i-- ) {
            if( slotIndices[ i ] == lockedKind ) {
                destroy( i );
                points += 10;
            }
        }
        GameScreen2.addScore( points );
        Platform.playSound( -1, 1 );
    }

    // Destroys every item near the given point
    public final void explodeAt( int x, int y )
    {
        int points = 0;
        int head = firstVisible();
        for( int i = queueLength - 1; i >= head; i-- ) {
            // Uses the collision points and Battlefield.blastRadius. Score and sound come only
            // when something was hit, but the vibration always runs.
            if( MathUtil.circlesOverlap( x, y, Battlefield.blastRadius, hitX( i ), hitY( i ), getItemSize( i ) ) ) {
                destroy( i );
                points += 10;
            }
        }
        if( points > 0 ) {
            GameScreen2.addScore( points );
            Platform.playSound( -1, 1 );
        }
        Platform.vibrate( 512 );
    }

    public final void clearTimers()
    {
        boostTicks = 0;
        freezeTicks = 0;
    }

    // Moves an item along the path; returns false at the end of the last segment
    private boolean advance( int index, int delta )
    {
        // A step past the segment end carries the surplus into the segment named by
        // getCurrentSlotValue, if this segment has used slots. Length 40960, progress 40000 and a
        // step of 2000 leave 1040 on the next one.
        currentTerrain = session.map.getSegment( terrainTypes[ index ] );
        progress[ index ] += delta;

        if( progress[ index ] >= currentTerrain.getLength() ) {
            if( currentTerrain.getUsedSlots() != 0 ) {
                progress[ index ] -= currentTerrain.getLength();
                terrainTypes[ index ] = ( byte ) currentTerrain.getCurrentSlotValue();
                return true;
            }
            // Without a next segment the item stays past the end and false is returned, which is
            // why a step of 0 serves as an end test.
            return false;
        }

        // A negative position on a segment that is not active moves the item to the previous
        // segment, counted back from its length. On an active segment the negative value stays,
        // and firstVisible then treats the item as hidden.
        if( progress[ index ] < 0 && !currentTerrain.isActive() ) {
            terrainTypes[ index ] = ( byte ) currentTerrain.getPrevious();
            progress[ index ] += session.map.getSegment( terrainTypes[ index ] ).getLength();
        }

        return true;
    }

    // Moves items on the main path to the front and sorts both parts by distance travelled
    public final void reorder()
    {
        // Collects the segment ids of the main chain by following getCurrentSlotValue from the first
        // segment.
        final int primary[] = new int[ terrain.countDepth() ];

        // countDepth gives the array length. Once getCurrentSlotValue returns -1 the walk stays on
        // that segment, so its id repeats.
        StateNode actLad = terrain;
        for( int i = 0; i < primary.length; i++ ) {
            primary[ i ] = actLad.getId();
            if( actLad.getCurrentSlotValue() != -1 ) {
                actLad = session.map.getSegment( actLad.getCurrentSlotValue() );
            }
        }

        // Count the items on the main path
        int count = 0;

        // Counts the entries on any segment of the main chain; they become the active part.
        for( int i = 0; i < queueLength; i++ ) {
            for( int k = 0; k < primary.length; k++ ) {
                if( ( terrainTypes[ i ] == primary[ k ] ) ) {
                    count++;
                    break;
                }
            }
        }

        boolean bFound;
        // Moves main-chain entries into the first count positions by swapping each misplaced entry
        // with the next main-chain entry found from count on.
        for( int i = 0; i < count; i++ ) {
            bFound = false;
            for( int k = 0; k < primary.length; k++ ) {
                if( ( terrainTypes[ i ] == primary[ k ] ) ) {
                    bFound = true;
                }
            }

            // Swap in the next item that is on the main path
            if( !bFound ) {
                for( int other = count; other < queueLength; other++ ) {
                    for( int k = 0; k < primary.length; k++ ) {
                        if( terrainTypes[ other ] == primary[ k ] ) {
                            bFound = true;
                            break;
                        }
                    }
                    if( bFound ) {
                        swap( i, other );
                        break;
                    }
                }
            }
        }

        // Sorts the active part so entries further back along the path get lower indices, with
        // index 0 at the rear. isBehind orders only items on the same or adjacent segments.
        for( int i = count - 1; i >= 0; i-- ) {
            for( int k = 0; k < i; k++ ) {
                if( isBehind( i, k ) ) {
                    swap( i, k );
                }
            }
        }

        activeCount = count;

        // The entries from count on are sorted the same way, among themselves.
        for( int i = queueLength - 1; i >= count; i-- ) {
            for( int k = count; k < i; k++ ) {
                if( isBehind( i, k ) ) {
                    swap( i, k );
                }
            }
        }
    }

    private boolean isBehind( int a1, int b1 )
    {
        // On the same segment a1 is behind when its progress is smaller. On adjacent segments a1
        // is behind when it sits on b1's previous segment, and any other pair counts as not
        // behind.
        if( terrainTypes[ a1 ] == terrainTypes[ b1 ] ) {
            if( progress[ a1 ] < progress[ b1 ] ) {
                return true;
            }
        } else {
            if( session.map.getSegment( terrainTypes[ a1 ] ).getPrevious() == terrainTypes[ b1 ] ) {

                return false;
            }

            if( session.map.getSegment( terrainTypes[ b1 ] ).getPrevious() == terrainTypes[ a1 ] ) {
                return true;
            }
        }

        return false;
    }

    private void swap( int a1, int b1 )
    {
        int value;
        byte terrainValue;

        // Swaps every per-item array except the cached screen positions, which draw fills again on
        // each call.
        value = progress[ a1 ];
        progress[ a1 ] = progress[ b1 ];
        progress[ b1 ] = value;

        terrainValue = terrainTypes[ a1 ];
        terrainTypes[ a1 ] = terrainTypes[ b1 ];
        terrainTypes[ b1 ] = terrainValue;

        value = slotIndices[ a1 ];
        slotIndices[ a1 ] = slotIndices[ b1 ];
        slotIndices[ b1 ] = value;

        value = moveModes[ a1 ];
        moveModes[ a1 ] = moveModes[ b1 ];
        moveModes[ b1 ] = value;

        value = effectIds[ a1 ];
        effectIds[ a1 ] = effectIds[ b1 ];
        effectIds[ b1 ] = value;

        value = startX[ a1 ];
        startX[ a1 ] = startX[ b1 ];
        startX[ b1 ] = value;

        value = startY[ a1 ];
        startY[ a1 ] = startY[ b1 ];
        startY[ b1 ] = value;

        value = moveKinds[ a1 ];
        moveKinds[ a1 ] = moveKinds[ b1 ];
        moveKinds[ b1 ] = value;

        value = pauseTicks[ a1 ];
        pauseTicks[ a1 ] = pauseTicks[ b1 ];
        pauseTicks[ b1 ] = value;

        value = combos[ a1 ];
        combos[ a1 ] = combos[ b1 ];
        combos[ b1 ] = value;
    }

    public final int size()
    {
        return queueLength;
    }

    // Returns true if a visible item is on one of the segments following the given one
    public final boolean usesPath( StateNode lad )
    {
        // Checks every visible entry against each of lad's slots up to getUsedSlots.
        for( int i = firstVisible(); i < queueLength; i++ ) {
            for( int k = 0; k < lad.getUsedSlots(); k++ ) {
                if( terrainTypes[ i ] == lad.getSlot( k ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void drawSlot( int id, int x, int y )
    {
        // Static: draws frame 0 of the given slot's shared sprite at a pixel position.
        sampleSlots[ id ].setFrame( 0 );
        sampleSlots[ id ].draw( x, y );
    }
}
