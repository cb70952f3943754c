import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Data structures for the tile-based map system.
 * - <b>Maps</b> are compact: each cell holds an atlas slot, a tile index, a row and
 *   column span and an optional overlay tile (127 = none).
 * - <b>Tile sets</b> are textures: each tile references a sub-rectangle of a resource image.
 */
public final class TileMap {

	// Multiple textures can be loaded simultaneously.
	public Image[] tileImages = new Image[3];
	/**
	 * Only slots 0 and 1 have room here, so indexed loading works only for those slots.
	 */
	public byte[][] tileImageData = new byte[2][];           // Extra data read after an atlas image

	// Tile rows and columns of each atlas, and the source offsets of its 16x16 tiles.
	public byte[][] tileSizes = new byte[3][2];
	public short[][] tileOffsetX = new short[3][];
	public short[][] tileOffsetY = new short[3][];

	// Null when the map has no rows.
	public short[][][] mapCells;                             // mapCells[row][col] = cell data

	public short[][] cellInfo;

	public int[][] tileColors = new int[3][];

	/**
	 * Loads a tile set texture image into the specified slot.
	 * @param resourceId Resource index to load.
	 * @param slot       Texture slot (0, 1, or 2 supported).
	 * @param indexed    Whether to also read the byte data stored after the image.
	 */
	public final void loadTileImage(int resourceId, int slot, boolean indexed) throws Exception {
		Image img = GameEngine.resources.readImage(resourceId);
		tileImages[slot] = img;
		if (indexed) {
			tileImageData[slot] = ResourceReader.shortsToBytes(GameEngine.resources.readShortArray(1));
		}

		// Calculate tile grid dimensions within the atlas.
		tileSizes[slot][0] = (byte) (img.getHeight() / 16);
		tileSizes[slot][1] = (byte) (img.getWidth() / 16);

		int count = tileSizes[slot][0] * tileSizes[slot][1];
		tileOffsetX[slot] = new short[count];
		tileOffsetY[slot] = new short[count];
		for (int i = 0; i < count; i++) {
			// Row-major order: in a 6-column atlas tile 7 is at x 16, y 16.
			tileOffsetX[slot][i] = (short) ((i % tileSizes[slot][1]) * 16);
			tileOffsetY[slot][i] = (short) ((i / tileSizes[slot][1]) * 16);
		}
	}

	/**
	 * Loads a map's cell data from the given resource entry.
	 * 
	 * @param mapIndex Map index to load.
	 */
	public final void loadMap(int mapIndex) throws Exception {
		GameEngine.resources.seekEntry(mapIndex);
		mapCells = GameEngine.resources.readShortCube(1);
		cellInfo = GameEngine.resources.readShortMatrix(2);
	}

	/**
	 * @return Map total width in pixels (assuming 16×16 tiles).
	 */
	public final int getWidth() {
		// Width is read from row 0, so all rows must have the same length.
		return mapCells != null ? mapCells[0].length * 16 : 0;
	}

	/**
	 * @return Map total height in pixels (assuming 16×16 tiles).
	 */
	public final int getMapHeight() {
		return mapCells != null ? mapCells.length * 16 : 0;
	}

	/**
	 * Renders the visible part of the map to the specified graphics context.
	 */
	public final void drawMap(Graphics g, int originX, int originY, int scrollX, int scrollY, int width, int height) {
		drawMapRegion(g, originX, originY, height, scrollX, scrollY, scrollX, scrollY, width, height, false);
	}

	/**
	 * Draws a region of the map.  Base tiles already marked in this frame are
	 * skipped and multi-tile cells are painted in one call.
	 * 
	 * @param g          Graphics context.
	 * @param originX    Screen X of the map view.
	 * @param originY    Screen Y of the map view.
	 * @param screenH    Height of the map view.
	 * @param viewOffsetX Camera X offset.
	 * @param viewOffsetY Camera Y offset.
	 * @param mapOffsetX Map X offset (for partial redraws).
	 * @param mapOffsetY Map Y offset (for partial redraws).
	 * @param regionW    Region width.
	 * @param regionH    Region height.
	 * @param overlayOnly When true, cells with an overlay skip their base tile.
	 */
	public final void drawMapRegion(Graphics g, int originX, int originY, int screenH, int viewOffsetX, int viewOffsetY,
			int mapOffsetX, int mapOffsetY, int regionW, int regionH, boolean overlayOnly) {

		// Cuts the region at the bottom of the view and draws nothing when it starts below it.
		if (mapOffsetY - viewOffsetY + regionH > screenH) {
			if (mapOffsetY - viewOffsetY >= screenH) return;
			regionH = screenH - mapOffsetY + viewOffsetY;
		}

		int clipLeft = originX - viewOffsetX + mapOffsetX;
		int clipTop = originY - viewOffsetY + mapOffsetY;
		if (clipTop < originY) clipTop = originY;

		// Calculate tile range to render.
		int startTileX = mapOffsetX >> 4;
		// The shift binds looser than +, so this is (mapOffsetX + regionW) >> 4; +1 covers a partly
		// visible tile, e.g. offset 40 and width 100 give columns 2 to 8.
		int endTileX = (mapOffsetX + regionW >> 4) + 1;
		int startTileY = mapOffsetY >> 4;
		int endTileY = (mapOffsetY + regionH >> 4) + 1;

		// Clamp to map bounds.
		if (startTileX < 0) startTileX = 0;
		if (startTileY < 0) startTileY = 0;
		if (endTileY > mapCells.length) endTileY = mapCells.length;
		if (endTileX > mapCells[0].length) endTileX = mapCells[0].length;

		// Iterate over visible tile grid.
		int py = originY - viewOffsetY + startTileY * 16;
		for (int row = startTileY; row < endTileY; row++) {
			int px = originX - viewOffsetX + startTileX * 16;
			for (int col = startTileX; col < endTileX; col++) {
				short[] cell = mapCells[row][col];

				// Check if this tile was already rendered in this frame.
				if (GameEngine.currentTileMark == GameEngine.tileMarks[row - startTileY][col - startTileX]) {
					// Already drawn - just draw the overlay tile if present.
					if (cell.length > 4 && cell[4] != 127) {
						g.setClip(clipLeft, clipTop, regionW, regionH);
						g.clipRect(px, py, 16, 16);
						g.drawImage(tileImages[2], px - tileOffsetX[2][cell[4]],
								py - tileOffsetY[2][cell[4]], Graphics.LEFT | Graphics.TOP);
					}
					px += 16;
					continue;
				}

				// Multi-tile stretch: adjacent tiles of the same type are painted as one.
				int rowSpan = cell[2];
				int colSpan = cell[3];
				if (rowSpan > 1 || colSpan > 1) {
					int localRow = row - startTileY;
					int localCol = col - startTileX;
					// The span is cut to the tile range being drawn.
					if (localRow + rowSpan >= endTileY - startTileY)
						rowSpan = endTileY - startTileY - localRow;
					if (localCol + colSpan >= endTileX - startTileX)
						colSpan = endTileX - startTileX - localCol;

					// Mark tiles in this region to prevent double-drawing.
					for (int x = 0; x < colSpan; x++) {
						// The first row of a span stops at a tile already marked; later rows are
						// marked without that check.
						if (GameEngine.currentTileMark == GameEngine.tileMarks[localRow][localCol + x]) {
							colSpan = x;
							break;
						}
						GameEngine.tileMarks[localRow][localCol + x] = GameEngine.currentTileMark;
					}
					for (int y = 1; y < rowSpan; y++) {
						for (int x = 0; x < colSpan; x++) {
							GameEngine.tileMarks[localRow + y][localCol + x] = GameEngine.currentTileMark;
						}
					}
				} else {
					// Single tile: just mark it.
					GameEngine.tileMarks[row - startTileY][col - startTileX] = GameEngine.currentTileMark;
				}

				// Base tile, skipped in overlay-only mode when the cell has an overlay.
				if (!overlayOnly || cell.length <= 4 || cell[4] == 127) {
					g.setClip(clipLeft, clipTop, regionW, regionH);
					// Clipped to the whole span, so one atlas draw covers all its tiles.
					g.clipRect(px, py, colSpan << 4, rowSpan << 4);
					if (tileImages[cell[0]] != null) {
						g.drawImage(tileImages[cell[0]], px - tileOffsetX[cell[0]][cell[1]],
								py - tileOffsetY[cell[0]][cell[1]], Graphics.LEFT | Graphics.TOP);
					} else {
						// Procedural tile: single color fill.
						g.setColor(tileColors[cell[0]][cell[1]]);
						g.fillRect(px, py, colSpan << 4, rowSpan << 4);
					}
				}

				// Overlays always come from atlas slot 2, cover only the top-left 16x16 tile, and
				// 127 means none.
				if (cell.length > 4 && cell[4] != 127) {
					g.setClip(clipLeft, clipTop, regionW, regionH);
					g.clipRect(px, py, 16, 16);
					g.drawImage(tileImages[2], px - tileOffsetX[2][cell[4]],
							py - tileOffsetY[2][cell[4]], Graphics.LEFT | Graphics.TOP);
				}

				px += 16;
			}
			py += 16;
		}
	}
}
