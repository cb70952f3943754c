import javax.microedition.lcdui.Graphics;

public final class Viewport
{
    public TileMap _map;
    public int scrollX = 0;
    public int scrollY = 0;
    
    /** Current cached map width in pixels */
    public int _mapWidth;
    /** Current cached map height in pixels */
    public int _mapHeight;

    // Sprites drawn by this viewport
    public Sprite[] _sprites;
    public int _numSprites;

    // set when the whole map area has to be redrawn
    public boolean _redraw;
    
    // Defines the current drawing area on screen
    public static int g_clipX = 0;
    public static int g_clipY = 0;
    public static int g_clipWidth = 0;
    public static int g_clipHeight = 0;
    
    
    public Viewport()
    {
        scrollX = 0;
        initSprites();
    }
    
    
    // sets the drawing area where drawing is undertaken
    public static void setClipArea( int startX, int startY, int width, int height )
    {
        g_clipX = startX;
        g_clipY = startY;
        g_clipWidth = width;
        g_clipHeight = height;
    }
    
    
    public final void initSprites()
    {
        _sprites = new Sprite[18];
        _numSprites = 0;
    }
    
    
    public final void addSprite( Sprite sprite )
    {
        // Only 18 slots exist, so a 19th add throws ArrayIndexOutOfBoundsException.
        _sprites[ _numSprites++ ] = sprite;
    }
    
    
    // removes the sprite by moving the last sprite into its slot
    public final void removeSprite( Sprite sprite )
    {
        for ( int i = 0; i < _numSprites; ++i )
        {
            if ( _sprites[i] == sprite )
            {
                // The last sprite fills the gap, so order changes. paint sorts every frame, so
                // drawing order is unaffected. Only the first match is removed.
                _sprites[i] = _sprites[--_numSprites];
                _sprites[_numSprites] = null;                
                _redraw = true;
                break;
            }
        }
    }
    
    
    // re-reads the map dimensions from the TileMap
    public final void updateBounds()
    {
        _mapWidth  = _map.getWidth();
        _mapHeight = _map.getMapHeight();
    }
    
    
    public final void setTileMap( TileMap map )
    {
        _map = map;
        updateBounds();
        
        // setting the _redraw flag here signals to the Paint call that
        // it needs to re-draw the map
        _redraw = true;
    }
    
    
    // Scroll/position the viewport on the map.
    // If the map fits within the viewport, it is centred instead.
    public final void setScroll( int x, int y )
    {
        if ( _mapWidth >= g_clipWidth )
        {
            if ( x < 0 )
                x = 0;
            
            // Clamp so the right edge of the view never passes the map end.
            if ( x > ( _mapWidth - g_clipWidth ) )
                x = ( _mapWidth - g_clipWidth );
        }
        else
        {
            // When the map is narrower than the clip, the scroll goes negative by half the
            // difference. For a 160 map and 176 clip, x is -8, which centres the map.
            x = ( _mapWidth - g_clipWidth ) >> 1;
        }
        
        if ( _mapHeight >= g_clipHeight )
        {
            if ( y < 0 )
                y = 0;
            
            if ( y > ( _mapHeight - g_clipHeight ) )
                y = ( _mapHeight - g_clipHeight );
        }
        else
        {
            y = ( _mapHeight - g_clipHeight ) >> 1;
        }
        
        // _redraw is set only on a real change, so repeated calls with the same position cost no
        // full redraw.
        if ( x != scrollX )
        {
            scrollX = x;
            _redraw = true;
        }
        
        if ( y != scrollY )
        {
            scrollY = y;
            _redraw = true;
        }
    }


    /**
     * Scroll the viewport by the given delta.
     */
    public final void scrollBy( int dx, int dy )
    {
        setScroll( scrollX + dx, scrollY + dy );
    }
    
    
    public final void paint( Graphics g )
    {
        Sprite spr;
        int w,h;
        int x1,y1,x2,y2;
        
        // Sorting before both passes fixes the order that sprites overdraw each other.
        GameEngine.sortSprites( _sprites, _numSprites );
        
        if ( _redraw )
        {
            // redraw the entire section of the viewport that needs updating
            if ( _map != null )
                _map.drawMap( g, g_clipX, g_clipY, scrollX, scrollY, g_clipWidth, g_clipHeight );

            GameEngine.currentTileMark += 1;
            _redraw = false;
        }
        else
        {
            // re-draw the sections from the tile layer
            // that are needed to re-draw the space that
            // the sprite occupied when it was last drawn
            
            // 1) re-draw background underneath sprites
            if ( _map != null )
            for ( int i = 0; i < _numSprites; ++i )
            {
                spr = _sprites[i];
                
                // Only the rectangle recorded at the sprite's last draw is restored. A zero-sized
                // one draws nothing but still clears the flag.
                if ( spr.needsRedraw )
                {
                    if ( spr.lastWidth > 0 && spr.lastHeight > 0 )
                        _map.drawMapRegion( g, g_clipX, g_clipY, g_clipHeight, scrollX, scrollY, spr.lastDrawX, spr.lastDrawY, spr.lastWidth, spr.lastHeight, false );
                    
                    spr.needsRedraw = false;
                    GameEngine.currentTileMark += 1;
                }
            }
        }
        
        // perform a second pass where we draw the visible sprites
        // and re-draw map cells that lie in front of them
        for ( int i = 0; i < _numSprites; ++i )
        {
            if ( _sprites[i].visible )
            {
                spr = _sprites[i];
                
                spr.draw( g, g_clipX, g_clipY, g_clipWidth, g_clipHeight, scrollX, scrollY );
                
                // terrain occlusion
                if ( _map != null )
                {
                    for ( int j = 0; j < _map.cellInfo.length; ++j )
                    {
                        // cellInfo rows are read as left, top, right, bottom. A sprite is occluded
                        // when its foot posY lies within the cell's vertical span and its drawn
                        // box overlaps horizontally.
                        if ( spr.collidable && spr.posY <= _map.cellInfo[j][3] &&   // bottom
                                spr.posY >= _map.cellInfo[j][1] &&  // top
                                spr.drawX <= _map.cellInfo[j][2] &&   // right edge
                                ( spr.drawX + spr.frameWidth ) >= _map.cellInfo[j][0] )  // left edge
                        {
                            x1 = Math.max( spr.drawX, _map.cellInfo[j][0] );
                            y1 = Math.max( spr.drawY, _map.cellInfo[j][1] );
                            x2 = Math.min( spr.drawX + spr.frameWidth, _map.cellInfo[j][2] );
                            // The redrawn region runs from the overlap top down to the sprite's
                            // foot. Cell parts in front of the sprite are painted over it.
                            y2 = spr.posY;

                            w = x2 - x1;
                            h = y2 - y1;

                            if ( w > 0 && h > 0 )
                                _map.drawMapRegion( g, g_clipX, g_clipY, g_clipHeight, scrollX, scrollY, x1, y1, w, h, true );

                            GameEngine.currentTileMark += 1;
                        }
                    }
                }
            }
        }
    }
}
