/**
 * Manages a fixed-size ring of field entries, each with start and target positions in 12-bit fixed
 * point, a packed flag word and a countdown timer. allocate sizes the arrays, spawn fills the next
 * slot and loads shared effects into the static ids table, updateAll draws the entries, sweepHit
 * tests a unit's path against them and reports hits to the GameScreen2 notifier, and tickTimers
 * revives kind-2 entries that sweepHit switched off. The flag word is their shared state: the low
 * byte holds a frame or effect handle, bits 8..15 a linked index, 65536 marks the entry active,
 * and 1048576 << kind marks kinds 0 to 4.
 */
public final class Battlefield implements Shape
{
	/**
	 * Shifting right then left clears the 12 fractional bits, leaving whole pixels: a scale of
	 * 4100 gives 820000, which becomes 200 << 12 = 819200. reactivateAll recomputes it the same
	 * way.
	 */
	public static int blastRadius = MathUtil.getScale() * 200 >> 12 << 12;
	private int[] startX;
	private int[] startY;
	private int[] targetX;
	private int[] targetY;
	private int[] flags;
	private int[] timers;
	private int count;
	/**
	 * Next slot that spawn writes; it wraps at count, so once every slot is used each spawn
	 * overwrites the oldest entry.
	 */
	private int cursor;
	/**
	 * Static effect handles shared by all instances: slots 0..4 hold each kind's main effect, and
	 * 5, 7, 8 and 6 the second effects loaded with kinds 0, 1, 2 and 3. A slot holding -1 is
	 * loaded on the next spawn of that kind.
	 */
	private static int[] ids = new int[9];
	private Sprite selector;
	/**
	 * Receives the hit callbacks from sweepHit; the no-argument constructor leaves it null.
	 */
	private GameScreen2 notifier;

	
	public Battlefield()
	{
		this(null);
	}
	
	
	public Battlefield(GameScreen2 aNotifyTo)
	{
		notifier = aNotifyTo;
	}


	public final void reactivateAll()
	{
		blastRadius = (MathUtil.getScale() * 200) >> 12 << 12;
		
		for (int i = 0; i < count; i++)
		{
			// 32505856 is the sum of the five kind bits 1048576..16777216; link entries (2097152)
			// are left alone, since only the source end of a link stays active.
			if (hasFlag(32505856, i) && !hasFlag(2097152, i))
			{
				// Makes the entry active again and ends any after-hit animation, so exploded,
				// frozen or cleared entries return.
				addFlag(65536, i);
				removeFlag(33554432, i);
			}
		}
	}
	
	
	public static int getStoredId(int type)
	{
		// Returns the main effect handle of kind 2 whatever type is passed.
		return ids[2];
	}
	
	
	public static void clearIds()
	{
		// spawn loads a kind's effects only while its slot holds -1, and the array starts filled
		// with 0, so this must run before the first effect entry is spawned or spawn uses handle 0
		// without loading anything.
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = -1;
		}
	}
	
	
	public final void reset()
	{
		startX = null;
		startY = null;
		targetX = null;
		targetY = null;
		flags = null;
		timers = null;
		// With count 0, spawn returns at once, updateAll and sweepHit loop over nothing and
		// tickTimers finds no timers; allocate must run before entries are used again.
		count = 0;
		cursor = 0;
		
		if (selector != null)
		{
			selector.release();
		}
		
		selector = null;
	}
	
	
	public final void tickTimers(int tickTime)
	{
		if (timers == null)
		{
			return;
		}
		
		// Only sweepHit sets a timer, to 6000 for a kind-2 entry it hit; with tickTime 50 the
		// entry returns on the 120th call.
		for (int i = 0; i < timers.length; i++)
		{
			if (timers[i] > 0)
			{
				timers[i] -= tickTime;
				// A timer fires once, since after reaching zero or below it is no longer positive
				// and is skipped. Expiry reactivates the entry and restarts the shared ids[8]
				// effect, which updateAll also draws for any other inactive kind-2 entry.
				if (timers[i] <= 0)
				{
					addFlag(65536, i);
					EffectManager.getInstance().get(ids[8]).setStopped(false);
					EffectManager.getInstance().reset(ids[8]);
				}
			}
		}
	}
	
	
	public final void allocate(int aCount)
	{
		reset();
		count = aCount;
		cursor = 0;
		// A count of zero or less leaves the arrays null, which spawn and the loops treat as an
		// empty field.
		if (count > 0)
		{
			startX = new int[count];
			startY = new int[count];
			targetX = new int[count];
			targetY = new int[count];
			flags = new int[count];
			timers = new int[count];
		}
	}
	
	
	public final void spawnWall(int aSrcX, int aSrcY, int aDestX, int aDestY, int aModel, int aEffect)
	{
		// Both ends are kind-1 effect entries in consecutive ring slots.
		int src = cursor;
		spawn(aSrcX, aSrcY, 262145, -1);
		int dest = cursor;
		spawn(aDestX, aDestY, 262145, -1);
		// each end stores the index of the other end in bits 8..15
		addFlag(dest << 8, src);
		addFlag(src << 8, dest);
		// Only the source end stays active, so updateAll draws the chain and sweepHit tests the
		// link once, from the source towards the destination. spawn raises no GameScreen2 flag for
		// kind 1, so 2048 is set here.
		removeFlag(65536, dest);
		
		if (!GameScreen2.hasFlag(2048))
		{
			GameScreen2.setFlag(2048);
		}
	}
	
	
	public final int getLinkedIndex(int anIndex)
	{
		// The result lies in 0..255.
		return (flags[anIndex] >> 8) & 0xFF;
	}
	
	
	public final void spawn(int aX, int aY, int aKind, int anImage)
	{
		if (count <= 0)
		{
			return;
		}
		
		// aX and aY arrive in pixels and are stored in fixed point; the target starts equal to the
		// start.
		startX[cursor] = aX << 12;
		startY[cursor] = aY << 12;
		targetX[cursor] = startX[cursor];
		targetY[cursor] = startY[cursor];
		int kind = aKind & 0xFF;
		// A reused slot starts without the flags of its last entry.
		flags[cursor] = 0;
		// 1048576 << kind turns kinds 0..4 into bits 20..24, which the class tests as 1048576,
		// 2097152, 4194304, 8388608 and 16777216.
		addFlag(1048576 << kind, cursor);
		
		if ((aKind & 0x20000) != 0)
		{
			// Only the first sprite entry with an image creates the shared selector. All of aKind,
			// low byte included, goes into the flags, so that byte later serves as the selector
			// frame.
			if (anImage != -1 && selector == null)
			{
				selector = new Sprite(anImage);
			}
			
			addFlag(aKind, cursor);
		}
		else if ((aKind & 0x40000) != 0)
		{
			
			// Loading happens once per kind; each kind except 4 also loads a second effect.
			if (ids[kind] == -1)
			{
				if (kind == 0)
				{
					ids[0] = EffectManager.getInstance().load(65639);
					ids[5] = EffectManager.getInstance().load(65640);
				}
				else if (kind == 1)
				{
					ids[1] = EffectManager.getInstance().load(65641);
					ids[7] = EffectManager.getInstance().load(65642);
				}
				else if (kind == 2)
				{
					ids[2] = EffectManager.getInstance().load(65643);
					ids[8] = EffectManager.getInstance().load(65644);
				}
				else if (kind == 3)
				{
					ids[3] = EffectManager.getInstance().load(65645);
					ids[6] = EffectManager.getInstance().load(65646);
				}
				else if (kind == 4)
				{
					ids[4] = EffectManager.getInstance().load(65647);
				}
			}
			
			// The instance is created at the pixel position; ORing it into the flags puts its
			// handle in the low byte, which updateAll and getRadius read back as the effect to
			// draw.
			int inst = EffectManager.getInstance().createInstance(ids[kind], aX, aY);
			EffectManager.getInstance().setState(inst, 2);
			addFlag(inst | 0x40000, cursor);
			// Raises a GameScreen2 flag per kind spawned: kind 4 sets 1024, kind 2 sets 512, kind
			// 3 sets 8192 and kind 0 sets 4096.
			if (hasFlag(16777216, cursor) && !GameScreen2.hasFlag(1024))
			{
				GameScreen2.setFlag(1024);
			}
			if (hasFlag(4194304, cursor) && !GameScreen2.hasFlag(512))
			{
				GameScreen2.setFlag(512);
			}
			if (hasFlag(8388608, cursor) && !GameScreen2.hasFlag(8192))
			{
				GameScreen2.setFlag(8192);
			}
			if (hasFlag(1048576, cursor) && !GameScreen2.hasFlag(4096))
			{
				GameScreen2.setFlag(4096);
			}
		}
		addFlag(65536, cursor);
		
		cursor++;
		// With count 4 the fifth spawn reuses slot 0.
		cursor %= count;
	}


	public final int[] getOutX()
	{
		// Returns the live arrays, so callers can move targets; drawing and collision use targets,
		// while explosions use the start position.
		return targetX;
	}


	public final int[] getOutY()
	{
		return targetY;
	}

	
	public final int[] getX()
	{
		return startX;
	}


	public final int[] getY()
	{
		return startY;
	}
	
	
	public final int getCount()
	{
		return count;
	}
	
	
	public final void addFlag(int aFlag, int anIndex)
	{
		flags[anIndex] |= aFlag;
	}
	
	
	private void removeFlag(int aFlag, int anIndex)
	{
		flags[anIndex] &= ~aFlag;
	}
	
	
	public final boolean hasFlag(int aFlag, int anIndex)
	{
		if ((flags[anIndex] & aFlag) != 0)
		{
			return true;
		}
		return false;
	}


	public final void updateAll()
	{
		int x = 0;
		int y = 0;
		
		for (int i = 0; i < count; i++)
		{
			// Inactive entries are skipped, except kind-2 entries, which still draw the shared
			// ids[8] effect while it is not stopped.
			if (!hasFlag(65536, i))
			{
				if (hasFlag(4194304, i))
				{
					if (!EffectManager.getInstance().isStopped(ids[8]))
					{
						x = targetX[i] >> 12;
						y = targetY[i] >> 12;
						
						EffectManager.getInstance().get(ids[8]).draw(x, y);
					}
					
				}
				continue;
			}
			
			x = targetX[i] >> 12;
			y = targetY[i] >> 12;
			
			int kind = flags[i] & 0xFF;
			// Sprite entries draw the selector at the frame in their low byte, with twice the
			// frame width as visibility margin.
			if (hasFlag(131072, i))
			{
				selector.setFrame(kind);
				if (MathUtil.isVisible(x, y, selector.getWidth() << 1))
				{
					selector.draw(x, y);
				}
			}
			else if (hasFlag(262144, i))
			{
				if (hasFlag(2097152, i))
				{
					// draws a chain of effects from this end towards the linked end
					int x2 = x;
					int y2 = y;
					
					int stepX = (targetX[getLinkedIndex(i)] >> 12) - x2;
					int stepY = (targetY[getLinkedIndex(i)] >> 12) - y2;
					
					int n = 0;
					// One piece per radius of length plus two, so the divisor below is never zero.
					// With 100 px and a 20 px radius, pieceCount is 7 and the step is 16 px.
					int pieceCount = 2 + (int) MathUtil.distance(stepX, stepY) / (getRadius(i) >> 12);
					
					// The offset is split into pieceCount - 1 gaps so the first piece sits on this
					// end; integer division can leave the last piece short, as with 100 px in 16
					// px steps, where it lands at 96 px.
					stepX /= (pieceCount - 1);
					stepY /= (pieceCount - 1);
					
					kind = flags[i] & 0xFF;
					// While the after-hit state is set, every piece draws the shared ids[7] effect
					// until it finishes, then the link returns to its own effect.
					if (hasFlag(33554432, i))
					{
						if (EffectManager.getInstance().get(ids[7]).isFinished())
						{
							removeFlag(33554432, i);
						}
						else
						{
							kind = ids[7];
						}
					}
					
					do
					{
						if (MathUtil.isRectVisible(x2, y2, EffectManager.getInstance().get(kind).getWidth(), EffectManager.getInstance().get(kind).getHeight()))
						{
							EffectManager.getInstance().get(kind).draw(x2, y2);
						}
						x2 += stepX;
						y2 += stepY;
					}
					while (++n < pieceCount);
				}
				else if (MathUtil.isVisible(x, y, EffectManager.getInstance().get(kind).getWidth() << 1))
				{
					if (hasFlag(33554432, i))
					{
						// Kind 0 plays ids[5] and returns to its normal effect once it finishes;
						// kind 3 plays ids[6] and then becomes inactive. The finished effect is
						// still drawn this one last frame.
						if (hasFlag(1048576, i))
						{
							if (EffectManager.getInstance().get(ids[5]).isFinished())
							{
								removeFlag(33554432, i);
							}
							EffectManager.getInstance().get(ids[5]).draw(x, y);
						}
						else if (hasFlag(8388608, i))
						{
							if (EffectManager.getInstance().get(ids[6]).isFinished())
							{
								removeFlag(65536, i);
							}
							EffectManager.getInstance().get(ids[6]).draw(x, y);
						}
					}
					else 
					{
						// An active kind-2 entry shows ids[8] in place of its own effect while
						// that shared effect is not stopped.
						if (hasFlag(4194304, i) && !EffectManager.getInstance().isStopped(ids[8]))
						{
							kind = ids[8];
						}
						EffectManager.getInstance().get(kind).draw(x, y);
					}
				}
			}
		}
	}

	
	public final boolean sweepHit(int aFromX, int aFromY, int aToX, int aToY, int aRadius, int aUnit)
	{
		int x;
		int y;
		int r;
		boolean hit = false;
		// fraction runs 0..4096 as a fixed-point fraction of the segment, giving about one sample per
		// pixel; a 64 px segment gives a step of 64. The ends must be at least one pixel apart, or
		// this divides by zero.
		long step = 4096 / ((int) MathUtil.distance(aFromX - aToX, aFromY - aToY) >> 12);
		int fraction = 0;
		
		// fraction stays below 4096, so the end point itself is never sampled; with a step of 64
		// the last sample is at 4032. Each sample tests every entry, and the first hit returns
		// true.
		while (fraction < 4096)
		{
			x = MathUtil.lerp(aFromX >> 12, aToX >> 12, fraction) << 12;
			y = MathUtil.lerp(aFromY >> 12, aToY >> 12, fraction) << 12;
			r = aRadius;
			
			for (int i = 0; i < count; i++)
			{
				// Entries in an after-hit animation are ignored, so a link, kind-0 or kind-3 entry
				// cannot fire again until updateAll ends its animation.
				if (!hasFlag(65536, i) || hasFlag(33554432, i))
				{
					continue;
				}
				
				if (hasFlag(2097152, i))
				{
					// bounding box of the link segment first, then the distance from the point to the segment's line
					int tAX = targetX[i];
					int tAY = targetY[i];
					int tBX = targetX[getLinkedIndex(i)];
					int tBY = targetY[getLinkedIndex(i)];
					
					int maxX = 0;
					int maxY = 0;
					int minX = 0;
					int minY = 0;
				
					if (tBX < tAX)
					{
						maxX = tAX + r;
						minX = tBX - r;
					}
					else
					{
						maxX = tBX + r;
						minX = tAX - r;
					}
				
					if (tBY < tAY)
					{
						minY = tBY - r;
						maxY = tAY + r;
					}
					else
					{
						minY = tAY - r;
						maxY = tBY + r;
					}
				
					boolean touch = false;
					if (MathUtil.inRect(minX, minY, maxX, maxY, x, y))
					{
						tAX = targetX[i];
						tAY = targetY[i];
						tBX = targetX[getLinkedIndex(i)];
						tBY = targetY[getLinkedIndex(i)];
						
						int dAB = (int) MathUtil.distance(tBX - tAX, tBY - tAY);
						// mx and my form the link's unit direction with 12 fractional bits: a link
						// 300 px long along x gives dAB >> 12 = 300, mx = 4096 and my = 0. A
						// sample 100 px along and 5 px off gives k = 100 and a distance of 5 <<
						// 12.
						long mx = (tBX - tAX) / (dAB >> 12);
						long my = (tBY - tAY) / (dAB >> 12);
				
						long k = (int) (((x - tAX) >> 12) * mx + ((y - tAY) >> 12) * my) >> 12;
						long hitX = tAX + mx * k;
						long hitY = tAY + my * k;
				
						if ((int) MathUtil.distance(hitX - x, hitY - y) <= r)
						{
							touch = true;
						}
					}
					
					if (touch)
					{
						// Links have no overlap latch; the after-hit bit set by notifyEvent is
						// what keeps this link out of later sweeps.
						notifyEvent(i, aUnit);
						
						tAX = targetX[i];
						tAY = targetY[i];
						tBX = targetX[getLinkedIndex(i)];
						tBY = targetY[getLinkedIndex(i)];
						
						
						int dAB = (int) MathUtil.distance(tBX - tAX, tBY - tAY);
						long mx = (tBX - tAX) / (dAB >> 12);
						long my = (tBY - tAY) / (dAB >> 12);
				
						int k = (int) (((x - tAX) >> 12) * mx + ((y - tAY) >> 12) * my) >> 12;
						long hitX = tAX + mx * k;
						long hitY = tAY + my * k;
				
						long towardX = hitX - x;
						long towardY = hitY - y;
				
						// A sample within a pixel of the line counts as one pixel off it.
						int towardLength = Math.max(4096, (int) MathUtil.distance(towardX, towardY));
						// The vector now has length 4096, one pixel in fixed point, so scaling it
						// by r gives an offset of r pixels.
						towardX /= (towardLength >> 12);
						towardY /= (towardLength >> 12);
				
						r = getRadius(i) >> 12;
						r += MovementQueue.getRadius(0);
						// Places the unit one entry radius plus one ball radius from the closest point
						// on the link, on the side of the sample.
						notifier.setUnitPosition((int) (hitX - towardX * r), (int) (hitY - towardY * r), aUnit);
				
						return true;
					}
				}
				else if (MathUtil.circlesOverlap(targetX[i], targetY[i], getRadius(i), x, y, r))
				{
					// The latch makes a circle entry fire only when the path enters it; later
					// overlapping samples skip it, and a sample outside clears the latch so it can
					// fire again.
					if (!hasFlag(1073741824, i))
					{
						addFlag(1073741824, i);
					}
					else
					{
						continue;
					}

					notifyEvent(i, aUnit);
					 
					// Kind 3 starts its explosion animation, after which updateAll deactivates it;
					// kind 2 is deactivated, stops the shared ids[8] effect for all kind-2 entries
					// and starts a 6000 timer for tickTimers.
					if (hasFlag(8388608, i))
					{
						addFlag(33554432, i);
					}
					else if (hasFlag(4194304, i))
					{
						removeFlag(65536, i);
						EffectManager.getInstance().get(ids[8]).setStopped(true);
						EffectManager.getInstance().reset(ids[8]);
						timers[i] = 6000;
					}
					
					if (hasFlag(16777216, i))
					{
						// notifyEvent has already deactivated a kind-4 entry; here a status text
						// is shown as well.
						notifier.showStatus("500");
					}
					
					hit = true;
					break;
				}
				else
				{
					removeFlag(1073741824, i);
				}
			}
			
			if (hit)
			{
				return true;
			}
			
			fraction = (int) (fraction + step);
		}
		
		return false;
	}
	
	
	/**
	 * The width in fixed point. The sprite branch changes the selector's frame as a side effect.
	 */
	private int getRadius(int anIndex)
	{
		int kind = flags[anIndex] & 0xFF;
		
		// Effect entries use the handle in their low byte; any other entry is measured as a
		// selector frame, which needs a sprite spawn to have created the selector.
		if (hasFlag(262144, anIndex))
		{
			return EffectManager.getInstance().get(kind).getWidth() << 12;
		}
		selector.setFrame(kind);
		
		return selector.getWidth() << 12;
	}
	
	
	private void notifyEvent(int anIndex, int aUnit)
	{
		// Kind bits are checked in the order 2, 3, 0, 1, 4 and only the first match is handled.
		// Kind 3 explodes at the start position, kinds 0 and 1 restart their second effect and
		// enter the after-hit state that updateAll ends, and kind 4 clears the unit and
		// deactivates the entry.
		if (hasFlag(4194304, anIndex))
		{
			notifier.freezeUnit(aUnit);
		}
		else if (hasFlag(8388608, anIndex))
		{
			notifier.explodeAt(startX[anIndex], startY[anIndex]);
			EffectManager.getInstance().reset(ids[6]);
		}
		else if (hasFlag(1048576, anIndex))
		{
			notifier.switchSegment(getLinkedIndex(anIndex), aUnit);
			EffectManager.getInstance().reset(ids[5]);
			addFlag(33554432, anIndex);
		}
		else if (hasFlag(2097152, anIndex))
		{
			notifier.reflectUnit(anIndex, aUnit);
			addFlag(33554432, anIndex);
			EffectManager.getInstance().reset(ids[7]);
		}
		else if (hasFlag(16777216, anIndex))
		{
			notifier.clearUnit(aUnit);
			removeFlag(65536, anIndex);
		}
	}
}
