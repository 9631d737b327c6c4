import java.io.DataInputStream;
import java.io.IOException;

public final class Creature
{
  private int spriteCount;
  /**
   * Current angle in 512 steps per full turn, kept in 0..511 by rotate and rotateBack.
   */
  private int rotation;
  /**
   * Angular velocity in steps shifted left by 12, raised by rotate, lowered by rotateBack and
   * drained by updateRotation.
   */
  private int velocity;
  /**
   * Coasting angle of the spawned points in the same 12-bit fixed point; updateRotation uses bits
   * 12 and up, masked to 0..511.
   */
  private int rotationAccumulator;
  /**
   * Index into ballLimits and, divided by Display2.groupSize, into fxIds.
   */
  private int level;
  /**
   * Scaled origin offset read from the stream; shiftX and shiftY subtract it so that this point
   * lands on the spawn position.
   */
  private int dx;
  private int dy;
  private int tag;
  /**
   * Template effect created in load; end markers are instances of it, and draw reads its size for
   * the visibility test.
   */
  private int handle;
  private boolean active;
  /**
   * Pool passed in by the caller. It holds walls and loose points, and dispose resets it.
   */
  private Battlefield fx;
  /**
   * Pool owned by this object and created in the constructor. updateRotation turns it on its own.
   */
  private Battlefield points;
  private StateNode[] sprites;
  private static final int[] fxIds = { 65635, 65636, 65637, 65638 };
  private int ballLimit, turns;
  /**
   * Per-segment arc-length table. It lives only inside load and is null outside it.
   */
  private int[][] distances;
  /**
   * Read in load as ballLimits[level], so level must lie within these 44 entries.
   */
  public static final int[] ballLimits = 
  { 
    30, 70, 60, 90, -1, 80, 90, 70, 70, 80,
    80, 90, 100, 100, 110, 120, 60, 130, 120, 150,
    160, -1, 140, 140, 165, 170, 170, 60, 175, 175,
    180, 165, -1, 180, 160, 180, 160, 160, 60, 160,
    160, 160, 160, -1 
  };
  private int spawnx, spawny;

  public final void deactivate()
  {
    this.active = false;
  }

  public final int getBallLimit() { return ballLimit; }
  public final int getTurns() { return turns; }
  
  /**
   * Must run at most once: points is reset without a null check and then nulled.
   */
  public final void dispose()
  {
    this.points.reset();
    this.points = null;
    
    if (this.fx != null)
    {
      this.fx.reset();
      this.fx = null;
    }
    
    if (this.sprites != null)
    { 
      for (int i = 0; i < this.sprites.length; i++)
      {
        if (this.sprites[i] != null) 
          this.sprites[i].clearBuffers();
      }
      
      this.sprites = null;
    }
    
  }

  public Creature(Battlefield pointsPool, int level)
  {
    this.level = level;
    this.fx = pointsPool;
    active = true;
    points = new Battlefield();
  }
  
  /**
   * Rotation is zeroed before rotate(0) so that the paths and fx are retransformed at angle 0.
   * rotate(0) adds nothing to velocity, since 0 steps shifted is 0, but it still emits flow
   * particles with strength 0.
   */
  public final void reset()
  {
    if (this.sprites != null)
    {
      for (int i = 0; i < this.sprites.length; i++)
        this.sprites[i].setCurrent(0);
    }
    
    this.velocity = 0;

    rotation = 0;
    rotate(0);
    rotationAccumulator = 0;
    transformPoints (points, 0);
  }
  
  /**
   * Keeps the file's distance from the origin offset and places it relative to the spawn position,
   * before load applies the scale factor.
   */
  private int shiftX(int x) { return spawnx + (x - dx); }
  private int shiftY(int y) { return spawny + (y - dy); }
  
  public final void load(int offset)
  {
    MathUtil.configure(14, true);
    /*
     * Template for the end markers of the sprites.
     */
    handle = EffectManager.getInstance().create(65634, 0, 0);
    EffectManager.getInstance().setState(handle, 2);
    try
    {
      // A read failure ends loading silently, because the catch below is empty, and keeps whatever
      // was built up to that point.
      DataInputStream in = Platform.openStream(offset);
      
      int sf = MathUtil.getScale(); // scale factor, 12-bit fixed point
      
      ballLimit = ballLimits[level];
      turns = 5;

      dx = in.readShort() * sf >> 12;
      dy = in.readShort() * sf >> 12;

      // The byte is a percentage of the screen size; with a 240-pixel width, 50 gives 120.
      spawnx = Platform.getScreenWidth() * in.readByte() / 100;
      spawny = Platform.getScreenHeight() * in.readByte() / 100;
      
      tag = in.readInt();
      
      startx = spawnx;
      starty = spawny;
      
      spriteCount = in.readByte();
      
      sprites = new StateNode[spriteCount];
      
      for (int i = 0; i < sprites.length; i++)
      {
        sprites[i] = new StateNode (i, this);
        
        int points_ = (int) in.readByte(); // number of curve segments
        // Every fourth control point is preceded by a segment value, so each segment reads one z
        // short and then four x/y pairs.
        int pc = points_ << 2; // four control points per segment
        sprites[i].allocate (points_);
        
        int i_ = 0;
        
        for (int ii = 0; ii < pc; ii++)
          
        {
          if (ii % 4 == 0) 
          {
            sprites[i].getZBuffer()[i_] = in.readShort();
            i_++;
          }
          
          sprites[i].getXBuffer()[ii] = shiftX (in.readShort());
          sprites[i].getYBuffer()[ii] = shiftY (in.readShort());
          
          // Fixed-point scaling by sf/4096 happens after the shift, so the spawn position is
          // scaled as well.
          sprites[i].getXBuffer()[ii] = sprites[i].getXBuffer()[ii] * sf >> 12;
          sprites[i].getYBuffer()[ii] = sprites[i].getYBuffer()[ii] * sf >> 12;
        }
        
        // One column per piece. It is rebuilt for each segment and dropped once the points are placed.
        distances = new int[1024][points_];
        int distanceAccum = 0;
        
        for (int ii = 0; ii < sprites[i].getFrameCount(); ii++)
        {
          int distanceAccum_ = 0;
          
          /*
           * Control points of this segment.
           */            
          int x0_ = sprites[i].getXBuffer()[(ii << 2)];
          int y0_ = sprites[i].getYBuffer()[(ii << 2)];
          int x1_ = sprites[i].getXBuffer()[(ii << 2) + 1];
          int y1_ = sprites[i].getYBuffer()[(ii << 2) + 1];
          int x2_ = sprites[i].getXBuffer()[(ii << 2) + 2];
          int y2_ = sprites[i].getYBuffer()[(ii << 2) + 2];
          int x3_ = sprites[i].getXBuffer()[(ii << 2) + 3];
          int y3_ = sprites[i].getYBuffer()[(ii << 2) + 3];
          
          int zcount = 0;
          int previousx = bezier (x0_, x1_, x2_, x3_, 0);
          int previousy = bezier (y0_, y1_, y2_, y3_, 0);
          
          // Samples u = 4..4092 in steps of 4, which gives 1023 rows of the 1024 allocated. Row
          // (u/4)-1 holds the running arc length up to u, and the search for each point relies on that
          // same indexing.
          for (int _u = 4; _u < 4096; _u += 4)
          {           
            int currentx = bezier (x0_, x1_, x2_, x3_, _u);
            int currenty = bezier (y0_, y1_, y2_, y3_, _u);
            int length_ = (currentx - previousx);
            int length__ = (currenty - previousy);
            previousx = currentx;
            previousy = currenty;
            distanceAccum_ += MathUtil.distance (length_, length__);
            int magnitude = distanceAccum_;

            distances[zcount][ii] = magnitude;
            zcount++;
          }
          
          // Replaces the value read from the level with the segment's sampled length.
          sprites[i].getZBuffer()[ii] = distanceAccum_;
          
          distanceAccum += sprites[i].getZBuffer()[ii];
        }
        
        /*
         * Set total length.
         */
        int renderFrames = distanceAccum & ~0xFFF;
        sprites[i].setLength (renderFrames);
        sprites[i].init ((renderFrames >> 12) + 1);
        
        /*
         * Initial render positions.
         */
        sprites[i].getX()[0] = sprites[i].getXBuffer()[0];
        sprites[i].getY()[0] = sprites[i].getYBuffer()[0];
        
        /*
         * Mark the other points as unset.
         */
        for (int renderFrame = 1; renderFrame < sprites[i].getCount(); renderFrame++)
        {
          sprites[i].getX()[renderFrame] = -1;
          sprites[i].getY()[renderFrame] = -1;
        }

        /*
         * One point per 4096 units of path length; a point that is not
         * found keeps the previous one.
         */
        int[] src = new int[2];
        
        for (int renderFrame = 0; renderFrame < sprites[i].getX().length; renderFrame++)
        {
          int accum = renderFrame << 12;
          int total = 0;
          int dist = 0;
          
          // Finds the segment whose cumulative length first reaches accum. With lengths [10000,
          // 8000] and accum 12288, the total after segment 0 is 10000, which is too short, and
          // after segment 1 it is 18000, so segment 1 is chosen; targets below the first length
          // stay in segment 0.
          if (accum >= sprites[i].getZBuffer()[0])
          {
            total = 0;
            
            int renderFrame1 = 0;
            
            for (int k = 0; k < sprites[i].getFrameCount(); k++)
            {
              total += sprites[i].getZBuffer()[k];
              
              if (total >= accum) 
              {
                renderFrame1 = k;
                break;
              }
            }
            
            dist = renderFrame1;
          }
          
          int renderFrame1 = dist;
          dist = 0;
          
          // dist becomes the length of all segments before the chosen one, 10000 in the example,
          // so the table lookup compares local length plus dist against accum.
          for (int k = 0; k < renderFrame1; k++)
            dist += sprites[i].getZBuffer()[k];
          
          loop:
          
          for (int k = renderFrame1; k < sprites[i].getFrameCount(); k++)
          {
            int step = 4;
            
            int base = (k << 2);
            int x0_ = sprites[i].getXBuffer()[base];
            int y0_ = sprites[i].getYBuffer()[base];
            int x1_ = sprites[i].getXBuffer()[base + 1];
            int y1_ = sprites[i].getYBuffer()[base + 1];
            int x2_ = sprites[i].getXBuffer()[base + 2];
            int y2_ = sprites[i].getYBuffer()[base + 2];
            int x3_ = sprites[i].getXBuffer()[base + 3];
            int y3_ = sprites[i].getYBuffer()[base + 3];
            
            for (int _u = step; _u < 4096; _u += step)
            {
              if (src != null)
              {
                // Stops at the first sample whose running length reaches the target. In the
                // example this is the first row where segment 1's local length is at least 2288.
                if ((distances[(_u / step) - 1][k]) + dist >= accum)
                {
                  // bezier returns 12-bit fixed-point coordinates, which is why draw shifts them
                  // right by 12.
                  src[0] = bezier (x0_, x1_, x2_, x3_, _u);
                  src[1] = bezier (y0_, y1_, y2_, y3_, _u);
                  break loop;
                }
              }
            }
          }
          
          sprites[i].getX()[renderFrame] = src[0];
          sprites[i].getY()[renderFrame] = src[1];
          // Output buffers start unrotated; transformPoints later overwrites them and leaves
          // getX/getY as the fixed reference.
          sprites[i].getOutX()[renderFrame] = sprites[i].getX()[renderFrame];
          sprites[i].getOutY()[renderFrame] = sprites[i].getY()[renderFrame];
        }
        
        distances = null;
      }
      
      int points__ = in.readByte();
      fx.allocate (points__);
      // The stream's count is halved, and each wall takes two endpoints.
      int segments_ = in.readByte() >> 1;
      
      for (int ii = 0; ii < segments_; ii++)
      {
        int x0_ = shiftX (in.readShort()) * sf >> 12;
        int y0_ = shiftY (in.readShort()) * sf >> 12;
        int x1_ = shiftX (in.readShort()) * sf >> 12;
        int y1_ = shiftY (in.readShort()) * sf >> 12;
        
        fx.spawnWall (x0_, y0_, x1_, y1_, 262145, -1);
      }
      
      // Assumes spawnWall fills two slots per wall, so the slots remaining in the allocated count
      // are read as single points.
      int pointsFx = fx.getCount() - (segments_ << 1); // single points after the segments
      
      for (int ii = 0; ii < pointsFx; ii++)
      {
        int x_ = shiftX (in.readShort()) * sf >> 12;
        int y_ = shiftY (in.readShort()) * sf >> 12;
        
        int particle_ = in.readByte(); // particle type
        
        fx.spawn (x_, y_, particle_ | 0x40000, -1);
      }
      
      // level / Display2.groupSize must be below 4, the size of fxIds.
      int pixels = level / Display2.groupSize;
      int particles__ = in.readByte();
      points.allocate (particles__);
      
      for (int ii = 0; ii < particles__; ii++)
      {
        int particle_ = in.readByte(); // particle type
        int x_ = shiftX (in.readShort()) * sf >> 12;
        int y_ = shiftY (in.readShort()) * sf >> 12;
        
        points.spawn (x_, y_, particle_ | 0x20000, fxIds[pixels]);
      }
      
      /*
       * Target spheres.
       */
      for (int i = 0; i < spriteCount; i++)
      {
        /*
         * Attach this state node to whatever tail point it's connected to.
         */
        int idx_ = (sprites[i].getFrameCount() - 1) << 2;
        int x_ = sprites[i].getXBuffer()[idx_ + 3];
        int y_ = sprites[i].getYBuffer()[idx_ + 3];
        boolean flag = false;
        int target = 0;
        
        for (int ii = 0; ii < spriteCount; ii++)
        {
          if (ii == i) continue;
          
          int x1_ = sprites[ii].getXBuffer()[0];
          int y1_ = sprites[ii].getYBuffer()[0];
          
          // Exact coordinate equality links paths. Every other path starting here becomes a slot
          // of i, and i becomes its previous path.
          if ((x_ == x1_) && (y_ == y1_))
          {
            sprites[i].addSlot (ii);
            sprites[ii].setPrevious (i); 
            flag = true;
          }
        }
        
        if (flag) 
        {
          /*
           * Find the flagged fx point nearest to the joint.
           */
          int mx_, my_;
          mx_ = x_;
          my_ = y_;
          int dist_ = -1;
          int point_ = -1;

          // Squared pixel distance chooses the nearest fx point carrying the flag; dist_ == -1
          // accepts the first candidate found.
          for (int ii = 0; ii < fx.getCount(); ii++)
          {
            if (fx.hasFlag (1048576, ii))
            {
              int x1_ = fx.getX()[ii] >> 12;
              int y1_ = fx.getY()[ii] >> 12;
              int x__ = mx_ - x1_;
              int y__ = my_ - y1_;
              int dist__ = (x__ * x__) + (y__ * y__);

              if ((dist__ < dist_) || (dist_ == -1))
              {
                dist_ = dist__;
                point_ = ii;
              }
            }
          }
          
          // Encodes the path index in bits 8 and up of that fx point's flags.
          fx.addFlag (i << 8, point_);
        }
      }
      
      /*
       * End markers for sprites that lead nowhere.
       */
      for (int i = 0; i < spriteCount; i++)
      {
        // A path with no slots leads nowhere, so it gets its own started instance of the
        // end-marker template.
        if (sprites[i].getUsedSlots() == 0)
        {
          sprites[i].tag = EffectManager.getInstance().createInstance (handle, 0, 0);
          EffectManager.getInstance().setState (sprites[i].tag, 2);
          EffectManager.getInstance().start (sprites[i].tag);
        }
      }
    }
    catch (IOException ioe) { }
  }
  
  public final int getTag() { return tag; }
  
  private int startx, starty;
  
  public final int getStartX() { return startx; }
  public final int getStartY() { return starty; }
  
  public final int getSegmentCount() { return spriteCount; }
  
  public final StateNode getSegment (int index) { return sprites[index]; }

  public final void updateRotation()
  {
    // Each tick moves an eighth of abs(velocity) into the accumulator. Velocity is clamped
    // at zero and never changes sign. Only the spawned points turn here.
    if (velocity != 0)
    {
      // For example, a velocity of 8192 gives vl 1024: the accumulator rises by 1024 and velocity
      // falls to 7168. Below a magnitude of 8, vl is 0, so velocity stays where it is and the
      // points are retransformed at the same angle each tick.
      int vl = MathUtil.abs (velocity) >> 3;

      if (velocity > 0)
      {
        rotationAccumulator += vl;
        velocity -= vl;
        velocity = velocity < 0 ? 0 : velocity;
      }
      else if (velocity < 0)
      {
        rotationAccumulator -= vl;
        velocity += vl;
        velocity = velocity > 0 ? 0 : velocity;
      }
      
      transformPoints (points, (rotationAccumulator >> 12) & 511);
    }    
  }
  
  /**
   * Mirrors rotate with every sign reversed, but it has no null check on sprites, so load must
   * have run.
   */
  public final void rotateBack (int s) // s = rotation to perform
  {
    // s is scaled so that 1024 gives 128 steps, a quarter turn of the 512-step circle.
    int steps = s * 128 >> 10;

    velocity -= steps << 12;
    rotation -= steps;
    rotation &= 511; // 512 steps per full turn
    
    for (int i = 0; i < spriteCount; i++)
    {
      transformPoints (sprites[i], rotation);
      // Emits a flow particle at every 128th rotated point, using s as its strength.
      for (int ii = 0; ii < sprites[i].getCount(); ii += 128)
      {
        ParticleSystem.getInstance().emitFlow
        (
          sprites[i].getOutX()[ii] >> 12,
          sprites[i].getOutY()[ii] >> 12,
          0,
          s,
          3
        );
      }
    }
    
    transformPoints (fx, rotation);
  }

  public final void rotate (int s) // s = rotation to perform
  {
    // s = 1024 gives 128 steps, a quarter turn; s = 8 gives 1 step. velocity then grows by steps
    // shifted left by 12.
    int steps = s * 128 >> 10;
    
    velocity += steps << 12;
    rotation += steps;
    rotation &= 511; // 512 steps per full turn
    
    if (sprites == null) return;
    
    for (int i = 0; i < spriteCount; i++)
    {
      transformPoints (sprites[i], rotation);
      for (int ii = 0; ii < sprites[i].getCount(); ii += 128)
      {
        ParticleSystem.getInstance().emitFlow
        (
          sprites[i].getOutX()[ii] >> 12,
          sprites[i].getOutY()[ii] >> 12,
          0,
          s,
          3
        );
      }
    }
    
    transformPoints (fx, rotation);
  }
  
  /**
   * Always rotates from the unrotated getX/getY positions into getOutX/getOutY, so repeated calls
   * do not accumulate error.
   */
  private void transformPoints (Shape shape, int rotation_)
  {
    int rotation__ = rotation_ & 511;
    // Adding a quarter turn, 128 of 512 steps, reads the cosine from the same table that gives the
    // sine at rotation__.
    int rotation_90 = (rotation__ + 128) & 511;
    
    for (int i = 0; i < shape.getCount(); i++)
    {
      // Positions are 12-bit fixed point, so the spawn position is shifted to match before the
      // point is translated to the origin.
      long x = (shape.getX()[i]) - (spawnx << 12);
      long y = (shape.getY()[i]) - (spawny << 12);
      // The product is shifted right by 14, so table entries are treated as 14-bit fixed point.
      int x1 = (int) ((x * MathUtil.trigTable[rotation_90]) - (y * MathUtil.trigTable[rotation__]) >> 14); // rotate about the spawn point
      int y1 = (int) ((x * MathUtil.trigTable[rotation__]) + (y * MathUtil.trigTable[rotation_90]) >> 14);
      shape.getOutX()[i] = x1 + (spawnx << 12);
      shape.getOutY()[i] = y1 + (spawny << 12);
    }
  }

  /**
   * Evaluates a cubic Bezier with u from 0 to 4096. The weights total 4096 cubed, which is 2^36,
   * and shifting by 24 leaves a result 4096 times the point. At u = 2048 this gives 4096 * (x0 +
   * 3x1 + 3x2 + x3) / 8. Using long keeps the products from overflowing.
   */
  private static int bezier
  (
    int x0, int x1, int x2, int x3,
    int u
  )
  {
    int _u = 4096 - u; // inverse u value
    
    long x0_ = (long) x0 * _u * _u * _u;
    long x1_ = (long) 3 * x1 * _u * _u * u;
    long x2_ = (long) 3 * x2 * _u * u * u;
    long x3_ = (long) x3 * u * u * u;
    
    long z = (x0_ + x1_ + x2_ + x3_) >> 24;
    
    return (int) z;
  }

  public final void draw()
  {
    Canvas canvas = Platform.getCanvas();
    
    /*
     * Update the spawned points.
     */
    points.updateAll();
    
    int step = 24;
    // The scale must be at least 171 (24 * 171 >> 12 = 1). Below that, step becomes 0 and the
    // modulo ii % step below divides by zero.
    step = (MathUtil.getScale() * step) >> 12;
    
    int xcenter_ = 0;
    int ycenter_ = 0;
    
    for (int i = 0; i < spriteCount; i++)
    {
      int particles_ = sprites[i].getCount();
      
      int xc_ = 0;
      
      for (int ii = 0; ii < particles_; ii++)
      {
        int x_ = sprites[i].getOutX()[ii] >> 12;
        int y_ = sprites[i].getOutY()[ii] >> 12;
        
        // Only every step-th point is drawn; at scale 4096 that is every 24th.
        if ((ii % step) != 0) continue;
        
        if (!MathUtil.isVisible (x_, y_, 2)) continue;
        
        /*
         * While the target sprite is not on this one, draw the effect instead.
         */
        if (!sprites[i].isActive())
        {          
          int idx = sprites[i].getPrevious();
          
          if (sprites[idx].getCurrentSlotValue() != sprites[i].getId()) 
            
          {
            ParticleSystem.getInstance().drawFrameAt (x_, y_, 0, 3);
            continue;
          }
        }
        
        // Fades from white to black along the path. With 100 points, point 0 is 0xFFFFFF and point
        // 50 is 255-127 = 128, which is 0x808080.
        int rgb = 255 - ((ii * 255) / particles_);
        int r_ = rgb;
        int g_ = rgb;
        int b_ = rgb;
        rgb = r_ << 16 | g_ << 8 | b_;
        canvas.setColor (rgb);
        
        canvas.fillRect (x_ - 2, y_ - 2, 4, 4);
      }
  
      /*
       * Place the end marker at the last point of the path.
       */
      if (active)
      {
        // Last generated point of the path, rotated and converted to pixels.
        int x0_ = sprites[i].getOutX()[particles_ - 1] >> 12;
        int y0_ = sprites[i].getOutY()[particles_ - 1] >> 12;
        
        Sprite point = EffectManager.getInstance().get (handle);
        int s_ = point.getSize();
        
        if (sprites[i].getUsedSlots() == 0)
        {
          if (MathUtil.isVisible (x0_, y0_, s_))
          {
            Sprite particle = EffectManager.getInstance().get (sprites[i].tag);
            particle.draw (x0_, y0_);            
          }
        }
      }
    }
    
    fx.updateAll();
  }
  
  public final void removeSprite (int index) { EffectManager.getInstance().remove (this.sprites[index].tag); }
  
}
