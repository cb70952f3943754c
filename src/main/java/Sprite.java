import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite: manages animation sequences, frame selection,
 * position and drawing of frame regions from a shared image.
 */
public final class Sprite
{
    /** Source image holding all frames */
    public Image image;
    /** x start positions of the frame strips in the image */
    public short[] frameX;
    /** y anchor of each frame strip */
    public short[] frameY;
    /** frame descriptors */
    public short[][] frames;
    /** per-frame draw offsets */
    public short[][] offsets;
    /** per-frame anchor points for an attached child sprite */
    public short[][] anchors;
    /** frame lists of the animations */
    public short[][] frameLists;
    /** frame durations of the animations */
    public short[][] durations;
    /** sequence headers */
    public short[][] seqHeaders;
    /** sequence transition tables */
    public short[][] transitions;
    public short[] palette;
    
    public boolean needsRedraw = false;
    public boolean visible = false;
    public boolean collidable = false;
    public int posX;
    public int posY;
    public int drawX;
    public int drawY;
    public int frameWidth;
    public int frameHeight;
    // area covered by the last draw
    public int lastDrawX;
    public int lastDrawY;
    public int lastWidth;
    public int lastHeight;
    /** moves the y-offset up by this amount */
    public int elevation;
    public int flip = 0;
    public int seqIndex = -1;
    public int frameIndex = -1;
    public int seqId = -1;
    public int ticks;
    public int frameDuration;
    public int frameStep;
    public byte containerWidth;
    public Sprite parent;
    
    public short[] savedSeqHeader;
    public short auxA;
    public short auxB;
    public short auxC;
    public short auxD;
    // receives the action of a sequence once it has completed
    public static GameCanvas2 listener;
    // the drawRegion transform of a flipped box
    private static final int MIRROR = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
    
    public short[] path;
    public int pathIndex;
    /** the sprite attached to this one, positioned by the anchor table */
    public Sprite child;
    
    /** AI mode, and the mode's current state */
    public int behavior;
    public int state;
    
    /** mode to return to once a queued mode has run its course */
    public int defaultMode;
    public int targetX;
    public int targetY;
    public int accum;
    
    /** movement rate in sixteenths of a pixel a step */
    public int speed;
    /** descriptor of the current frame */
    public short[] currentFrame;
    // header of the current sequence
    public short[] seqHeader;
    // anchor data of the current frame
    public short[] anchor;
    public int anchorTop;
    public int anchorBottom;
    
    /** Transition index used once the current sequence has completed */
    public int pendingSeq = -1;
    // height of the sprite image
    public int imageHeight;
    // previous position, restored by revertPosition
    public int prevPosX;
    public int prevPosY;
    
    
    public Sprite()
    {
        frameIndex   = -1;
        seqIndex     = -1;
        seqId        = -1;
        visible      = false;
        collidable   = true;
        flip         = 0;
    }
    
    
    /**
     * Set a new AI mode for the sprite; its state restarts only when the mode changes.
     * @param mode new mode
     */
    public final void setMode( int mode )
    {
        if ( this.behavior != mode )
        {
            this.behavior    = mode;
            state = mode;
        }
    }
    
    
    /**
     * Set the AI mode and the mode to return to afterwards.
     * @param mode new mode
     * @param back mode to return to
     */
    public final void queueMode( int mode, int back )
    {
        this.defaultMode = back;
        setMode(mode);
    }
    
    
    /**
     * Sets a path (pairs of x and y) for the sprite to be moved along
     * @param path
     */
    public final void setPath( short[] path )
    {
        this.path = path;
        pathIndex = 0;
    }
    
    
    /**
     * Moves the sprite towards the target or the current path point.
     * @param maxStep move step
     * @return true when the target or the end of the path has been reached
     */
    public final boolean moveTowards( int maxStep )
    {
        // work out the distance we need to travel for x and y
        int dX,dY;
        int dist;
        if ( path != null )
        {
            if ( pathIndex >= path.length )
            {
                path = null;
                return true;
            }

            targetX = path[pathIndex];
            targetY = path[pathIndex + 1];
        }
        dX = targetX - posX;
        dY = targetY - posY;
        
        // Arrival means the Manhattan distance is under twice maxStep; for maxStep 3 that is dist
        // < 6. On a path this only advances to the next pair and returns false. End of path is
        // reported on the following call.
        if ( ( dist = GameEngine.abs(dX) + GameEngine.abs(dY) ) < maxStep << 1 )
        {
            pathIndex += 2;
            
            if ( path == null )
                return true;
        }
        else if ( dist > 0 && ( seqHeader == null || seqHeader[3] > 0 ) )
        {
            // The step is scaled by 1024 so the division keeps a fraction. For maxStep 4, dX 30,
            // dY 40 and dist 70: 4096*30/70 = 1755, about 1.71 pixels before rounding.
            int next = maxStep << 10;
            translate( GameEngine.roundToNearest1024( next * dX / dist ) >> 10, GameEngine.roundToNearest1024( next * dY / dist ) >> 10 );
        }
        
        return false;
    }
    
    
    public final void moveStep( int stepX, int stepY )
    {
        // accum counts sixteenths of a pixel. With speed 24: 24 moves 1 pixel and keeps 8, then 32
        // moves 2 and keeps 0.
        accum += speed;
        // whole pixels from the accumulator, keeping the 4-bit fraction
        final int movePower = accum >> 4;
        accum &= 0xF;
        translate( stepX * movePower, stepY * movePower );
    }


    /**
     * Moves the sprite one step in the given direction
     * (0 = +x, 1 = -x, 2 = +y, 3 = -y).
     * @param direction
     */
    public final void moveDirection( int direction )
    {
        moveStep( direction == 0 ? 1 : direction == 1 ? -1 : 0, direction == 2 ? 1 : direction == 3 ? -1 : 0 );
    }
    
    
    //////////////////////////////////////////////////////
    // Sprite class load & create
    //////////////////////////////////////////////////////
    /**
     * Sets the image for the Sprite. This also caches the height.
     */
    public final void setImage( Image _image )
    {
        image = _image;
        
        if ( image != null )
        {
            imageHeight = image.getHeight();
            
            // A two-entry frameX is one strip spanning the whole image, so its end becomes the
            // image width. The array may be shared through copyFrom, so the model sees this too.
            if ( frameX.length == 2 )
                frameX[1] = (short)image.getWidth();
        }
    }
    
    
    public static Sprite create( int index, int imageIndex )
    {
        Sprite sprite = new Sprite();
        
        try
        {
            GameEngine.resources.seekEntry( index );
            sprite.load( GameEngine.resources );
            // Failures are swallowed; the returned sprite may lack data or an image.
            sprite.setImage( GameEngine.resources.readImage( imageIndex ) );
        }
        catch (Exception ex)
        {
        }
        
        return sprite;
    }
    
    /** Sets the current frame; a negative frame hides the sprite. */
    private void showFrame( int frame )
    {
        // frameIndex is set to 0 so offsets[frameIndex] stays indexable in updateDrawX and
        // updateDrawY.
        if ( frame < 0 )
        {
            setVisible(false);
            frameIndex = 0;
        }
        else if ( frameIndex != frame )
        {
            frameIndex = frame;
            if ( visible ) needsRedraw = true;
            
            if ( anchors != null && frame < anchors.length )
            {
                anchor = anchors[frame];
                if ( child != null )
                {
                    syncChild();
                }
            }
            else
            {
                anchor = null;
            }
        
            // The descriptor is read as: [0] format, [1] and [2] strip indices, [3] and [4] box x
            // offsets, [5] height overlap, and [6] and [7] per-box flip inversion for format 2.
            currentFrame = frames[frame];
            short base = currentFrame[1];
        
            switch ( currentFrame[0] )
            {
                case 2:
                case 1:
                {
                    // two box format - box 1 is the upper box,
                    // box 2 is the lower box
                    int b1x = frameX[base+1] - frameX[base] + currentFrame[3];
                    anchorTop = frameY[base];
                    base = currentFrame[2];
                    int b2w = frameX[base + 1] - frameX[base];
                    anchorBottom = frameY[base];
                    int b2x = b2w + currentFrame[4];
                    // the wider box determines the width
                    frameWidth	= ( b1x > b2x ) ? b1x : b2x;
                    // This is the sum of both box heights minus the overlap. With image 64,
                    // anchorTop 40, anchorBottom 30 and overlap 4: 128-30-40-4 = 54, i.e. 24+34-4.
                    frameHeight	= 2 * imageHeight - anchorBottom - anchorTop - currentFrame[5];
                } break;
                case 0:
                case 4:
                {
                    // single box format
                    anchorTop		= frameY[base];
                    frameWidth	= frameX[base + 1] - frameX[base];
                    frameHeight	= imageHeight - anchorTop;
                } break;
            }
        
            // Both depend on the new frameWidth and frameHeight, so they must follow the switch.
            // Unknown formats keep the previous dimensions.
            updateDrawX();
            updateDrawY();
        }
    }
    
    
    private void resetFrameTimer()
    {
        // reload the duration of the current frame and reset the timer
        if ( durations != null )
        {
            // Durations are indexed by seqId, the shared animation, not by seqIndex.
            frameDuration = durations[seqId][frameStep];
            ticks = 0;
        }
    }
    
    
    /** Recalculates drawX based on flip state.
     *  Call whenever posX or flip changes. */
    private void updateDrawX()
    {
        // When flipped, the offset is mirrored inside containerWidth. For container 32, frame 20
        // and offset 3, the result is posX+9.
        drawX = posX + ( ( flip == 2 )
                        ? ( containerWidth - frameWidth - offsets[frameIndex][0] )
                        : ( offsets[frameIndex][0] ));
    }
    
    /** Recalculates drawY based on offsets.
     *  Call whenever posY changes or frame changes. */
    private void updateDrawY()
    {
        // posY is the sprite's foot, and drawY is the frame's top edge, lifted further by
        // elevation.
        drawY = posY - frameHeight - elevation + offsets[frameIndex][1];
    }
    
    
    /**  Sets the sequence. If a negative number is given, the sequence is
     * stopped; -2 also hides the sprite */
    public final void setSequence( int seqIndex )
    {
        if ( seqIndex >= 0 )
        {
            seqHeader = seqHeaders[seqIndex];
            this.seqIndex   = seqIndex;
            // Several sequences may share one seqId and so one frame list and duration list.
            seqId 	= seqHeader[0];
            
            frameStep	= 0;
            // showFrame + resetFrameTimer initialise the first frame of the sequence
            showFrame( frameLists[seqId][0] );
            resetFrameTimer();
            
            // the sequence header defines whether the sprite is flipped
            if ( seqHeader[1] == 0 )
                setFlip( 0 );   // clear flip
            else
                setFlip( 2);    // set flip
        }
        else
        {
            if ( seqIndex == -2 )
                setVisible( false );
            
            // Any negative index stops update(); -1 leaves visibility unchanged.
            this.seqIndex = seqIndex;
        }
    }
    
    
    /**
     * Set sprite's visibility. Once it changes it has to be redrawn.
     * @param visible true if visible
     */
    public final void setVisible( boolean visible )
    {
        if ( this.visible != visible )
        {
            this.visible = visible;
            this.needsRedraw = true;
        }
    }
    
    
    /**
     * Switches to the sequence given by the transition table.
     * @param idx transition index
     * @see #tryTransition
     */
    public final boolean tryAction( int idx )
    {
        return tryTransition( idx, false );
    }
    
    
    /**
     * Switches to the sequence stored at the given index of the current
     * sequence's transition table.
     * @param idx transition index
     * @param skipSame if true, a transition to the current sequence is ignored
     * @return true if the sequence was changed
     */
    public final boolean tryTransition( int idx, boolean skipSame )
    {
        short next;
        
        // A negative table entry means no transition, and so does an index past the table's end.
        if ( transitions[seqIndex].length > idx && ( next = transitions[seqIndex][idx] ) >= 0 && ( !skipSame || next != seqIndex ) )
        {
            setSequence( next );
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Advances the sprite animation by the given time. If the sprite's
     * animation reaches its end, it jumps to its next sequence.
     * @param deltaTime elapsed time
     * @return sequence number of sprite
     */
    public final int update( int deltaTime )
    {
        // Only update if the sprite has a valid sequence
        if ( seqIndex >= 0 )
        {
            ticks += deltaTime;
            
            // Leftover time beyond the duration is discarded when ticks resets to 0.
            if ( ticks > frameDuration )
            {
                ticks = 0;
                
                if ( ++frameStep == frameLists[seqId].length )
                {
                    // end of the animation: pass the sequence's action to the
                    // listener, then continue with the pending transition or
                    // the default one unless the listener changed the sequence
                    int oldAnim = seqIndex;
                    
                    // listener is static and shared, and must be set before any sequence reaches
                    // its end.
                    listener.handleSpriteAction( this, seqHeader[2] );
                    
                    // If the listener switched sequence, its choice wins and pendingSeq is left
                    // untouched.
                    if ( oldAnim != seqIndex )
                        return seqIndex;
                    
                    if ( pendingSeq != -1 )
                    {
                        // transition to the pending sequence, or the first one
                        // if no transition is available
                        short nextAnim = transitions[seqIndex][pendingSeq];
                        // pendingSeq indexes the current sequence's transition table.
                        setSequence( nextAnim >= 0 ? nextAnim : transitions[seqIndex][0] );
                        pendingSeq = -1;
                    }
                    else // move to next sequence
                        setSequence( transitions[seqIndex][0] );
                }
                else
                {
                    // next frame
                    showFrame( frameLists[seqId][frameStep] );
                    resetFrameTimer();
                }
            }
        }
        
        return seqIndex;
    }
    
    
    public final void load( ResourceReader res )
    {
        try
        {
            // Read order must match the resource layout. On an exception it is printed, and the
            // fields read so far are kept.
            frameX          = res.readShortArray( 2 );
            frameY          = res.readShortArray( 1 );
            frames          = res.readShortMatrix( 1 );
            offsets         = res.readShortMatrix( 1 );
            anchors         = res.readShortMatrix( 1 );
            frameLists      = res.readShortMatrix( 1 );
            durations       = res.readShortMatrix( 2 );
            seqHeaders      = res.readShortMatrix( 1 );
            transitions     = res.readShortMatrix( 1 );
            palette         = res.readShortArray( 1 );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Makes this sprite share the animation data and the image of the
     * given sprite.
     * This sprite won't share the same animation sequence, frame position and
     * visibility.
     * @param model this sprite is duplicated from
     */
    public final void copyFrom( Sprite model )
    {
        // Arrays are shared by reference, so changes through either sprite affect both.
        frameX = model.frameX;
        frameY = model.frameY;
        frames = model.frames;
        offsets = model.offsets;
        anchors = model.anchors;
        frameLists = model.frameLists;
        durations = model.durations;
        seqHeaders = model.seqHeaders;
        transitions = model.transitions;
        palette = model.palette;
        
        setImage( model.image );
    }
    
    
    // restores the position held before the last setPosition
    public final void revertPosition()
    {
        // This undoes only the last setPosition, and unlike setPosition it sets no redraw flag.
        posX = this.prevPosX;
        posY = this.prevPosY;
        updateDrawX();
        updateDrawY();
    }
    
    
    /**
     * Set the position for the sprite, keeping the previous one.
     * @param x new position
     * @param y new position
     */
    public final void setPosition( int x, int y )
    {
        // Every translate also passes through here, so the previous position is always one move
        // back.
        prevPosX = posX;
        prevPosY = posY;
        // these coordinates are the main coordinates for the sprite
        this.posX = x;
        this.posY = y;
        // the draw coordinates add the offsets of the current frame
        updateDrawX();
        updateDrawY();
        
        // if the sprite is visible then we need to flag that we need
        // to be re-drawn
        if ( this.visible )
            this.needsRedraw = true;
    }
    
    
    /**
     * Shift the sprites position by the given x and y value.
     * @see #setPosition
     * @param dx shift horizontal value
     * @param dy shift vertical value
     */
    public final void translate( int dx, int dy )
    {
        setPosition( posX + dx, posY + dy );
    }
    
    
    // sets the flipping flag (2 = flipped), re-calculates drawX and places the child again
    public final void setFlip( int flip )
    {
        if ( this.flip != flip )
        {
            this.flip = flip;
            updateDrawX();
            syncChild();
            
            if ( visible )
                this.needsRedraw = true;
        }
    }
    

    /**
     * Paint the sprite with clipping.
     * @param g
     * @param clipX
     * @param clipY
     * @param clipWidth
     * @param clipHeight
     * @param scrollX
     * @param scrollY
     */
    public final void draw( Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int scrollX, int scrollY )
    {
        int x, y;
        int boxWidth;
        
        x = clipX - scrollX + drawX;
        y = clipY - scrollY + drawY;
        
        // width of the first box of the current frame
        boxWidth = frameX[currentFrame[1] + 1] - frameX[currentFrame[1]];

        g.setClip( clipX, clipY, clipWidth, clipHeight );

        // Recorded before drawing so the viewport can later restore the background under this
        // area.
        lastDrawX   = drawX;
        lastDrawY   = drawY;
        lastWidth   = this.frameWidth;
        lastHeight  = frameHeight;

        switch ( currentFrame[0] )
        {
            case 0: // single box sprite
            case 4:
            {
                g.clipRect( x, y, boxWidth, lastHeight );
                
                int boxFlip = 0;
                
                // format 4 is drawn with the inverted flip
                if ( currentFrame[0] == 4 )
                    boxFlip = ( flip == 2 ? 0 : 2 );
                else
                    boxFlip = flip;
                
                if ( boxFlip == 2 )
                    g.drawRegion( image, frameX[currentFrame[1]], anchorTop, boxWidth, imageHeight - anchorTop, MIRROR, x, y, Graphics.TOP | Graphics.LEFT );
                else
                    g.drawImage( image, x - frameX[currentFrame[1]], y - anchorTop, Graphics.TOP | Graphics.LEFT );
            } break;

            case 1:
            case 2:
            {
                int boxFlip = flip;
                
                if ( currentFrame[0] == 2 &&
                    ( currentFrame[6] == 1 ) )	// upper box drawn with the inverted flip
                    
                    boxFlip = ( flip == 2 ? 0 : 2 );
                
                // When flipped, the box is placed mirrored within the full frame width.
                int x2 = ( flip == 2 ? x + frameWidth - boxWidth - currentFrame[3] : x + currentFrame[3] );
                
                // draw first box
                g.clipRect( x2, y, boxWidth, imageHeight - anchorTop );

                if ( boxFlip == 2 )
                    g.drawRegion( image, frameX[currentFrame[1]], anchorTop, boxWidth, imageHeight - anchorTop, MIRROR, x2, y, Graphics.TOP | Graphics.LEFT );
                else
                    g.drawImage( image, x2 - frameX[currentFrame[1]], y - anchorTop, Graphics.TOP | Graphics.LEFT );
                
                // width of the second box
                int b2w = frameX[currentFrame[2] + 1] - frameX[currentFrame[2]];
                
                // draw second box
                // reset the clipping set for the first box
                g.setClip( clipX, clipY, clipWidth, clipHeight );

                boxFlip = flip;

                if ( currentFrame[0] == 2 &&
                    ( currentFrame[7] == 1 ) )    // lower box drawn with the inverted flip
                    
                    boxFlip = ( flip == 2 ? 0 : 2 );
                x2 = ( flip == 2 ? x + frameWidth - b2w - currentFrame[4] : x + currentFrame[4] );
                
                // The lower box's bottom is aligned to the frame's bottom: y + frameHeight -
                // (imageHeight - anchorBottom).
                g.clipRect( x2, y + frameHeight - imageHeight + anchorBottom, b2w, imageHeight - anchorBottom );

                if ( boxFlip == 2 )
                    g.drawRegion( image, frameX[currentFrame[2]], 0, b2w, imageHeight - anchorBottom, MIRROR, x2, y + frameHeight - imageHeight + anchorBottom, Graphics.TOP | Graphics.LEFT );
                else
                    g.drawImage( image, x2 - frameX[currentFrame[2]], y + frameHeight - imageHeight + anchorBottom, Graphics.TOP | Graphics.LEFT );
                
            } break;
            
        }
        
        needsRedraw = false;
    }


    /**
     * Updates and repositions the child bound to this sprite.
     * The child's frame, flip and position are set from the anchor
     * data of the current frame.
     */
    public final void syncChild()
    {
        if ( anchor != null && child != null )
        {
            // child.anchor must be set by this showFrame before it is read below.
            child.showFrame( anchor[0] );
            child.setFlip( flip );
            child.elevation = child.anchor[1] + anchor[2];
            // position the child relative to the anchor, mirrored when flipped
            if ( flip == 2 )
                child.setPosition( posX + containerWidth - anchor[1] - child.anchor[0], posY + 1 );
            else
                child.setPosition( posX + anchor[1] + child.anchor[0], posY + 1 );
            
            child.setVisible( true );
        }
    }
}
