/*
 * Loads a two-layer tile map from a level resource and draws it either tile by tile (draw) or
 * through a wrapping off-screen cache (allocCache, realign, drawMap). Map size, tile size and
 * per-cell type codes are static, so tileTypeAt works without an instance, and each newly loaded
 * map replaces them for everyone. The cache holds one screen of tiles plus a margin. drawMap first
 * calls scrollCache, which redraws only the rows and columns exposed since the camera's last tile
 * position, then draws the wrapped image as four pieces. allocCache must run before realign or
 * drawMap.
 */
package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.ResourceLoader;

public final class TileMap {

	// TILE MAP CONFIG
	public static int tileWidth;
	public static int tileHeight;
	public static int mapCols;
	public static int mapRows;
	
	// TILE IDS MAP
	private int[] tileSetIds;
	/**
	 * Tile index per layer at row * mapCols + col; -1 marks an empty cell that both draw paths
	 * skip.
	 */
	short[][] tileIds;
	/**
	 * High 4 bits of each raw entry, passed to drawRegion as its transform; 0 takes the clipped
	 * drawImage path instead.
	 */
	byte[][] tileFlags;
	/**
	 * One 4-bit type code per map cell, with the same row-major indexing as tileIds.
	 */
	public static byte[] tileTypes;
	
	// TILES IMAGES
	Image[] tileImages;
	
	
	// CACHE REGION
	static Image cacheImage;
	static Graphics cacheGraphics;
	/**
	 * Cache size in tiles, set by allocCache.
	 */
	static int cacheCols;
	static int cacheRows;
	static int originRow;	// display rect top left row of cache array
	static int originCol;	// display rect top left col of cache array
	/**
	 * Camera tile column and row at the last cache update; scrollCache measures movement from
	 * these.
	 */
	static int lastCol;
	static int lastRow;
	/**
	 * New origin computed by scrollCache; scrollDown and scrollLeft start refilling there.
	 */
	int wrapRow;
	int wrapCol;
	/**
	 * Origin before the latest scroll; scrollUp and scrollRight refill from there, since those
	 * cache rows or columns now hold the far edge.
	 */
	static int prevRow;
	int prevCol;
	
	
	/**
	 * Reads level<level>.map in this order: shorts mapCols and mapRows, bytes tileWidth and
	 * tileHeight, two tile set id bytes, two layers of mapCols*mapRows shorts, then types packed
	 * two per byte. Any exception is printed and the map is left partly loaded.
	 */
	public TileMap(int level) {
	
		try 
		{
    		DataInputStream in = null;
    	    in = new DataInputStream(
                   new ByteArrayInputStream(
                       ResourceLoader.getInstance().readResource("level"+level+".map")
                   )
    	    );
    	    
    	    
    	    // header: map size, tile size, tile set ids
    	    mapCols = in.readShort();
    	    mapRows = in.readShort();
    	    
    	    tileWidth = in.readByte();
    	    tileHeight = in.readByte();
    	    
    	    tileSetIds = new int[2];
    	    for (int i = 0; i < 2; i++) {
    	    	tileSetIds[i] = in.readByte();
    	    }

    	    
    	    // tile ids and flags of both layers (id in the low 12 bits, flags in the high 4)
    	    int rowCols = mapCols*mapRows;
    	    this.tileIds = new short[2][rowCols];
    	    tileFlags = new byte[2][rowCols];
    	    for (byte layer = 0; layer < 2 ; layer++)
    	    {
        	    for (int i = 0; i < rowCols; i++)
        	    {
        	    	short rawId = in.readShort();
        	    	// Raw 0 becomes -1 (empty); raw 0x3005 gives tile 4 with flags 3. Masking
        	    	// after the shift also removes sign extension from negative shorts.
        	    	this.tileIds[layer][i] = (short)((((int)rawId)&(0xFFF))-1);
        	    	tileFlags[layer][i] = (byte)((((int)rawId)>>12)&(0xF));
        	    }
    	    }

    	    
    	    // tile attributes, two per byte, low nibble first
            byte rawByte = 0;
    	    tileTypes = new byte[ mapCols * mapRows ];
    	    for (int i = 0; i < tileTypes.length; i++)
    	    {
			    // A new byte is read only on even cells; byte 0x52 gives 2 for cell i and 5 for
			    // cell i+1.
			    if ( 0 == i % 2 )
			    {
                    rawByte = in.readByte();
			    	tileTypes[i] = (byte)((int)rawByte & 0xF);
			    }
			    else
			    {
			    	tileTypes[i] = (byte)((int)rawByte >>> 4 & 0xF);
			    }
    	    }

    	    // clear the attributes of the bottom row
			for (int i = 0; i < mapCols; i++)
			{
				// The bottom row always reports type 0, whatever the file holds.
				tileTypes[ mapCols * ( mapRows - 1 ) + i ] = 0;
			}			    

    	    
    	    in.close();
    	    
    	    System.gc();
    	    
    	    loadTileImages();
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            Thread.sleep(30);
        }
        catch(Exception e)
        { }
		
	}
	
	
	    static int getTileHeight() {
	        return tileHeight;
	    }

	
	private void loadTileImages()
	{
    	tileImages = new Image[2];
    	for (int i = 0; i < 2; i++) {
    		// Builds names such as tileSet03_16X16.png from tile set id 3 and 16x16 tiles.
    		tileImages[i] = ResourceLoader.getInstance().loadImage("tileSet0" + tileSetIds[i] + "_" + tileWidth + "X" + tileHeight + ".png");
    	}
	}
	
	
	/**
	 * Draws both layers straight to g, without the cache. Layer 0 is offset by 3/4 of viewpointX,
	 * so viewpointX 400 shifts it 300 pixels against 400 for layer 1.
	 */
	public final void draw(Graphics g, int viewpointX, int viewpointY)
	{
        int drawX;
        int drawY;

        short cellId;
        byte animFrame;

        int frameX;
        int frameY;

        int tilesPerRow;

        for (int layer = 0; layer < 2; layer++)
        {
            tilesPerRow = tileImages[layer].getWidth()/tileWidth;

            for (int col = 0; col < mapCols; col++)
            {
                // the back layer scrolls at 3/4 speed
                drawX = col * tileWidth - (0 == layer ? viewpointX*3/4 : viewpointX);

                for (int row = 0; row < mapRows; row++)
                {
                    drawY = row * tileHeight - viewpointY;

                    // test to see if this tile is inside view of screen
                    if (
                        drawX + tileWidth  < 0 |
                        drawX              > 320  |
                        drawY + tileHeight < 0 |
                        drawY              > 240
                    )
                    {
                        continue;
                    }
                      
                    cellId = tileIds[layer][row * mapCols + col];
                    animFrame = tileFlags[layer][row * mapCols + col];
                    
                    // convert cell id to top left corner of tile in image
                    if (cellId >= 0)
                    {
                        // Sheets are indexed row-major: cellId 7 in a sheet 5 tiles wide with
                        // 16-pixel tiles starts at (32,16).
                        frameX = cellId  % tilesPerRow * tileWidth;
                        frameY = cellId  / tilesPerRow * tileHeight;
                            
                        if (0 == animFrame)
                        {
                            // The clip limits drawImage to one tile while the whole sheet is
                            // offset so the wanted tile lands at drawX, drawY.
                            g.setClip(drawX, drawY, tileWidth, tileHeight);
                            g.drawImage(tileImages[layer], drawX - frameX, drawY - frameY, 0);
                        }
                        else
                            g.drawRegion(
                                tileImages[layer],
                                frameX,
                                frameY,
                                tileWidth,
                                tileHeight,
                                animFrame,
                                drawX,
                                drawY,
                                0
                            );
                    }
                }
            }
        }

        g.setClip(0, 0, 320, 240);
	}
	
	/*
	 * tile type at location
	 */
	public static int tileTypeAt(int x, int y)
	{
		// Cell index from a pixel position: with 16-pixel tiles and mapCols 20, (40,33) gives 2 +
		// 2*20 = 42. Indices outside the array return 0.
		if ((x/tileWidth + (y/tileHeight)*mapCols) <= (tileTypes.length-1)
			&&
			(x/tileWidth + (y/tileHeight)*mapCols) >= (0))
		    return tileTypes[x/tileWidth + (y/tileHeight)*mapCols];
		else
			return 0;
	}
	
	
	static void allocCache()
	{
	    // One more tile than fits the screen when the size divides evenly, two more otherwise, so
	    // any sub-tile offset is covered: 16-pixel tiles give 21 columns, 24-pixel tiles 15.
	    cacheCols = 320 / tileWidth + ((320 % tileWidth == 0) ? 1 : 2);
		cacheRows = 240 / tileHeight + ((240 % tileHeight == 0) ? 1 : 2);
        cacheImage = Image.createImage(cacheCols * tileWidth, cacheRows * tileHeight);
		cacheGraphics = cacheImage.getGraphics();
	}


	/**
	 * After this, allocCache must run again before realign or drawMap.
	 */
	static void freeCache()
	{
		cacheImage = null;
		cacheGraphics = null;
	}


	/**
	 * Camera position in whole tiles; the cache is laid out from this tile.
	 */
	private static int viewCols() {
		return GameScene2.cameraX / tileWidth;
	}

	private static int viewRows() {
		return  GameScene2.cameraY / tileHeight;
	}


	/**
	 * Resets the origin to 0,0 and repaints every cache cell, so cell (r,c) holds map tile
	 * (lastRow + r, lastCol + c).
	 */
	public final void realign()
	{
		originCol = 0;
		originRow = 0;

		lastRow = viewRows();
		lastCol = viewCols();

		int tileRow = lastRow;
		for (int cacheRow = 0; cacheRow < cacheRows; cacheRow++)
		{
			int tileCol = lastCol;
			for (int cacheCol = 0; cacheCol < cacheCols; cacheCol++)
			{
				drawCell(cacheGraphics, cacheRow, cacheCol, tileRow, tileCol);
				tileCol++;
			}
			tileRow++;
		}
	}

	private void scrollCache()
	{
		// Movement in tiles since the last update. A move of more than cacheCols - 2 columns or
		// cacheRows - 2 rows repaints everything; with 21 columns a jump of 20 realigns and 19
		// scrolls.
		int[] distance = new int[2];
		distance[0] = viewCols() - lastCol;
		distance[1] = viewRows() - lastRow;

		// moved too far for incremental update: redraw the whole cache
		if (
		    distance[0] > cacheCols - 2 ||
		    distance[0] < 2 - cacheCols ||
		    distance[1] > cacheRows - 2 ||
		    distance[1] < 2 - cacheRows
		)
		{
			realign();
            distance[0] = 0;
            distance[1] = 0;
		}

		if (distance[1] != 0)
		{
			if (distance[1] > 0)
				wrapRow = (originRow + distance[1]) % cacheRows;		//down
			else
			{
			    // Wraps a negative origin into range: origin 3 moved up 5 in 16 rows gives 14.
			    wrapRow = originRow + distance[1];						//up
				if (wrapRow < 0)
					wrapRow += cacheRows;
			}
			// Both origins are updated before any refill, because each row refill starts from the
			// current originCol and each column refill from the current originRow.
			prevRow = originRow;
			originRow = wrapRow;
		}

		if (distance[0] != 0)
		{
			if (distance[0] > 0)
				wrapCol = (originCol + distance[0]) % cacheCols;		//right
			else
			{
			    wrapCol = originCol + distance[0];						//left
				if (wrapCol < 0)
					wrapCol += cacheCols;
			}
			prevCol = originCol;
			originCol = wrapCol;
		}

		// Rows are refilled before columns, and lastRow is updated only after its refill.
		if (distance[1] != 0)
		{
			if (distance[1] > 0)
				scrollUp(distance[1]);
			else
				scrollDown(distance[1]);

			lastRow = viewRows();
		}

		if (distance[0] != 0)
		{
			if (distance[0] > 0)
				scrollRight(distance[0]);
			else
				scrollLeft(distance[0]);

			lastCol = viewCols();
		}
	}

	/**
	 * Camera moved left: the |distance| columns starting at the new origin wrapCol get map columns
	 * from viewCols() onward, in every cache row.
	 */
	private final void scrollLeft(int distance)
	{
        int tileCol;
		int tileRow = viewRows();

		tileCol = viewCols();
		int cacheCol = wrapCol;

		int cacheRow;

		for (int i = 0; i < Math.abs(distance); i++)
		{
			cacheRow = originRow;
			int row = tileRow;

			for (int j = 0; j < cacheRows; j++)
			{
                drawCell(cacheGraphics, cacheRow, cacheCol, row, tileCol);
				row++;
				cacheRow = (cacheRow + 1) % cacheRows;
			}

			tileCol++;
			cacheCol = (cacheCol + 1) % cacheCols;
		}
	}

	/**
	 * Camera moved right: the columns from the old origin prevCol, now the right edge, get the
	 * newly visible map columns viewCols() + cacheCols - distance onward.
	 */
	private final void scrollRight(int distance)
	{
		int tileRow = viewRows();
		int tileCol = viewCols() + cacheCols - distance;

		int cacheCol = prevCol;

		int cacheRow;

		for (int i = 0; i < distance; i++)
		{
			cacheRow = originRow;
			int row = tileRow;

			for (int j = 0; j < cacheRows; j++)
			{
				drawCell(cacheGraphics, cacheRow, cacheCol, row, tileCol);
				row++;
				cacheRow = (cacheRow + 1)%cacheRows;
			}

			tileCol++;
			cacheCol = (cacheCol + 1)%cacheCols;
		}
	}

	/**
	 * Camera moved up: the rows starting at the new origin wrapRow get map rows from viewRows()
	 * onward, in every cache column.
	 */
	private final void scrollDown(int distance)
	{
		int tileRow = viewRows();
		int tileCol = viewCols();
		int cacheRow = wrapRow;


		int cacheCol;

		for (int i = 0; i < Math.abs(distance); ++i)
		{
			cacheCol = originCol;
			int col = tileCol;

			for (int j = 0; j < cacheCols; j++)
			{
				drawCell(cacheGraphics, cacheRow, cacheCol, tileRow, col);
				col++;
				cacheCol = (cacheCol + 1) % cacheCols;
			}

			tileRow++;
			cacheRow = (cacheRow + 1) % cacheRows;
		}
	}

	/**
	 * Camera moved down: the rows from the old origin prevRow, now the bottom edge, get map rows
	 * viewRows() + cacheRows - distance onward.
	 */
	private final void scrollUp(int distance)
	{
		int tileRow = viewRows() + cacheRows - distance;
		int tileCol = viewCols();

		int cacheRow = prevRow;
		int cacheCol;

		for (int i = 0; i < distance; i++)
		{
			cacheCol = originCol;
			int col = tileCol;

			for (int j = 0; j < cacheCols; j++)
			{
                drawCell(cacheGraphics,cacheRow, cacheCol, tileRow, col);
				col++;
				cacheCol = (cacheCol + 1) % cacheCols;
			}

			tileRow++;
			cacheRow = (cacheRow + 1) % cacheRows;
		}
	}

	/**
	 * Paints both layers of map tile (tileRow, tileCol) into cache cell (cacheRow, cacheCol),
	 * layer 1 over layer 0; indices outside the map draw nothing.
	 */
	private final void drawCell(Graphics g, int cacheRow, int cacheCol, int tileRow, int tileCol)
	{
        int dstX = cacheCol * tileWidth;
        int dstY = cacheRow * tileHeight;

        int cellIndex = tileRow * mapCols + tileCol;

        int frameX;
        int frameY;

        int tilesPerRow;

        short cellId;
        byte animFrame;

		if (cellIndex >= 0 && cellIndex < tileIds[0].length)
    	{
    		for (byte layer = 0; layer < 2; layer++)
    		{
                tilesPerRow = tileImages[layer].getWidth() / tileWidth;

                cellId = tileIds[layer][cellIndex];
                animFrame = tileFlags[layer][cellIndex];

                // convert cell id to top left corner of tile in image
                if (cellId >= 0)
                {
                    frameX = cellId % tilesPerRow * tileWidth;
                    frameY = cellId / tilesPerRow * tileHeight;

                    if (0 == animFrame)
                    {
                        g.setClip(dstX, dstY, tileWidth, tileHeight);
                        g.drawImage(tileImages[layer], dstX - frameX, dstY - frameY, 0);
                    }
                    else
                        g.drawRegion(
                            tileImages[layer],
                            frameX,
                            frameY,
                            tileWidth,
                            tileHeight,
                            animFrame,
                            dstX,
                            dstY,
                            0
                        );
                }

    		}
        }
    }

	
	/**
	 * Updates the cache, then draws it four times so the wrapped origin cell lands at startX,
	 * startY. The first copy is shifted back by originCol columns and originRow rows; the others
	 * move forward by cacheCols - originCol columns or cacheRows - originRow rows to place the
	 * wrapped-around parts.
	 */
	final void drawMap(Graphics g, int viewpointX, int viewpointY)
	{
	    scrollCache();
	
        int leftWidth = cacheCols - originCol;
        int rightWidth = cacheRows - originRow;

		final int upperOffsetX = originCol * tileWidth;
		final int upperOffsetY = leftWidth * tileWidth;
        final int lowerOffsetX = originRow * tileHeight;
        final int lowerOffsetY = rightWidth * tileHeight;

		// Subtracts the camera's offset within its tile: cameraX 50, lastCol 3 and 16-pixel tiles
		// give 2, so viewpointX 0 puts the cache at x -2.
		int startX =  viewpointX - (GameScene2.cameraX - lastCol * tileWidth);
		int startY =  viewpointY - (GameScene2.cameraY - lastRow * tileHeight);
        int verticalShift = -lastRow * tileHeight + startY;

        g.setClip(0, verticalShift, 320, 240 - verticalShift);
        if (verticalShift < -96)
        	g.setClip(0, verticalShift, 320, 336);
        
        // the cache wraps around, so it is drawn as four quadrants
		g.drawImage(cacheImage, startX - upperOffsetX, startY - lowerOffsetX, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cacheImage, startX + upperOffsetY, startY - lowerOffsetX, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cacheImage, startX - upperOffsetX, startY + lowerOffsetY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(cacheImage, startX + upperOffsetY, startY + lowerOffsetY, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 320, 240);
	}

	
}
