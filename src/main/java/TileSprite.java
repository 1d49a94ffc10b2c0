/*
 * Builds textured box-shaped tiles and raised or flat sprite quads as M3G triangle-strip meshes by
 * writing coordinates into the short arrays positions and texCoords, then copying them into
 * VertexArrays bound to a VertexBuffer. Tiles use allocateBuffers, then fillTile per tile, then
 * stripCount, then uploadBuffers; setVariant runs that sequence for a single tile. Sprites use
 * allocateLargeBuffers, then putSprite per sprite, then stripCount, then buildSprites. Allocation
 * must come first, because the fill methods write into the arrays it creates and the upload
 * methods read them. Each frame number selects a texture cell from uvOffsets, and setFrame moves
 * existing coordinates to another cell without rebuilding positions.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TileSprite extends ModelNode {

  /**
   * Number of tiles or sprites currently in the buffers; the upload methods read it to pick or
   * build the strip lengths, so set it before calling them.
   */
  public int stripCount;
  
  /** Texture u/v offsets of each frame, stored as u, v pairs. */ 
  public static final short[] uvOffsets = {
    0, 0,
    32, 0,
    64, 0,
    96, 0,
    128, 0,
    160, 0,
    192, 0,
    224, 0,
    0, 64,
    32, 64,
    64, 64,
    96, 64,
    128, 64,
    160, 64,
    192, 64,
    224, 64,
    32, 192,
    224, 128,
    0, 192,
    32, 128,
    64, 128,
    96, 128,
    128, 128,
    160, 128,
    192, 128,
    0, 128
  };

  /**
   * Shared by every instance and built once; entry n holds the strip layout for n tiles.
   */
  private static TriangleStripArray[] stripTemplates;
  
  /**
   * Frame whose cell offsets are currently baked into texCoords; setFrame computes its shift from
   * this value, so it must match what was last written.
   */
  int frame;

  /**
   * Writes one tile of 14 vertices: a 6-vertex strip over the top and one face, then a 4-vertex
   * left strip and a 4-vertex right strip, matching the 6, 4, 4 pattern of createStrips. Results
   * are cast to short, so values outside ±32767 wrap silently.
   */
  public void fillTile(int row, int col, int height, int sizeRow, int frame, int index) {
    
    // Half-extents: each vertex sits at the centre plus or minus these, so the smallest tile spans
    // 100 by 150 by 100 units.
    int[] tileWidths = { 50, 100, 100 };
    int[] tileHeights = { 75, 75, 150 };
    int[] tileThicknesses = { 50, 75, 100 };

    // sizeRow must be 0, 1 or 2 and picks the sizes in reverse, so sizeRow 2 uses the smallest
    // ones.
    int tileType = 2 - sizeRow;
    
    // Stays 0 for every frame except 25.
    int yOffset = 0;
    
    // frame 25 bobs up and down over a 5 second cycle
    if (frame == 25) {
      // The angle sweeps 0 to π once per 5000 ms, so the tile rises and falls once per cycle. It
      // peaks at 1.7 times its thickness, which is 170 for sizeRow 0.
      float offsetScale = 1.7F * (float) Math.abs(Math.sin(Math.PI * (int) (System.currentTimeMillis() % 5000) / 5000D));
      // At 1250 ms into the cycle, sin(π/4) ≈ 0.707 gives a scale of about 1.2, which yields 120
      // for thickness 100. The clock is read only once per call, so the bob advances only when
      // fillTile runs again. Only the upper vertices get this offset, so the tile stretches while
      // its lower edge stays put.
      yOffset = (int) (tileThicknesses[tileType] * offsetScale);
    }
    
    // One frame cell is 32 texels wide; 64 is the bottom V of the side band within the cell.
    int tileWidth = 32, tileHeight = 64;

    short uOffset = uvOffsets[2 * frame];
    short vOffset = uvOffsets[2 * frame + 1];

    // Within a cell, the top face samples V 0 to 40, the side faces V 56 to 64, and the front face
    // of the top strip runs from V 40 down to the lower edge at 56.
    short leftU1 = (short) (0 + uOffset);
    short leftU2 = (short) (tileWidth + uOffset);
    short leftV1 = (short) (56 + vOffset);
    short leftV2 = (short) (tileHeight + vOffset);
    short topU1 = (short) (0 + uOffset);
    short topU2 = (short) (tileWidth + uOffset);
    short topV1 = (short) (0 + vOffset);
    short topV2 = (short) (40 + vOffset);
    short rightU1 = (short) (0 + uOffset);
    short rightU2 = (short) (tileWidth + uOffset);
    short rightV1 = (short) (56 + vOffset);
    short rightV2 = (short) (tileHeight + vOffset);
    short bottomU1 = (short) (0 + uOffset);
    short bottomU2 = (short) (tileWidth + uOffset);
    short bottomV = (short) (56 + vOffset);

    // index counts vertices, not tiles, so tile k must start at 14k to line up with the
    // consecutive strips of createStrips.
    int v = 3 * index; 
    int t = 2 * index;
    
    // top

    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height - tileHeights[tileType]);
    
    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height - tileHeights[tileType]);
 
    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height + tileHeights[tileType]);

    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height + tileHeights[tileType]);

    texCoords[t++] = topU1;
    texCoords[t++] = topV1;
    
    texCoords[t++] = topU2;
    texCoords[t++] = topV1;
    
    texCoords[t++] = topU1;
    texCoords[t++] = topV2;
    
    texCoords[t++] = topU2;
    texCoords[t++] = topV2;
    
    // bottom, continuing the top strip

    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col - tileThicknesses[tileType]);
    positions[v++] = (short) (height + tileHeights[tileType]);
    
    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col - tileThicknesses[tileType]);
    positions[v++] = (short) (height + tileHeights[tileType]);

    texCoords[t++] = bottomU1;
    texCoords[t++] = bottomV;
    
    texCoords[t++] = bottomU2;
    texCoords[t++] = bottomV;

    // left strip
    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height - tileHeights[tileType]);
    
    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height + tileHeights[tileType]);
    
    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col - tileThicknesses[tileType]);
    positions[v++] = (short) (height - tileHeights[tileType]);
    
    positions[v++] = (short) (row - tileWidths[tileType]);
    positions[v++] = (short) (col - tileThicknesses[tileType]);
    positions[v++] = (short) (height + tileHeights[tileType]);

    texCoords[t++] = leftU1;
    texCoords[t++] = leftV1;
    
    texCoords[t++] = leftU2;
    texCoords[t++] = leftV1;
    texCoords[t++] = leftU1;
    texCoords[t++] = leftV2;
    
    texCoords[t++] = leftU2;
    texCoords[t++] = leftV2;
    
    // right strip
    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height + tileHeights[tileType]);
    
    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col + tileThicknesses[tileType] + yOffset);
    positions[v++] = (short) (height - tileHeights[tileType]);
    
    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col - tileThicknesses[tileType]);
    positions[v++] = (short) (height + tileHeights[tileType]);
    
    positions[v++] = (short) (row + tileWidths[tileType]);
    positions[v++] = (short) (col - tileThicknesses[tileType]);
    positions[v++] = (short) (height - tileHeights[tileType]);

    texCoords[t++] = rightU1;
    texCoords[t++] = rightV1;
    
    texCoords[t++] = rightU2;
    texCoords[t++] = rightV1;
    texCoords[t++] = rightU1;
    texCoords[t++] = rightV2;
    
    texCoords[t++] = rightU2;
    texCoords[t++] = rightV2;
    
  }

  /**
   * Returns strip lengths for n tiles, each 6, 4, 4, for 14n vertices; for n = 2 that is
   * {6,4,4,6,4,4}.
   */
  private static TriangleStripArray createStrips(int n) {
    int[] stripLengths = new int[3 * n];
    int sl = 0;
    for (int i = 0; i < n; i++) {
      stripLengths[sl++] = 6;
      stripLengths[sl++] = 4;
      stripLengths[sl++] = 4;
    }
    // With start index 0 the strips use implicit indices on consecutive vertices, with no index
    // array.
    return new TriangleStripArray(0, stripLengths);
  }
  
  /**
   * Room for 50 tiles of 14 vertices, which is 700 vertices, while the templates cover 1 to 49
   * tiles.
   */
  public void allocateBuffers() {
    if (stripTemplates == null) {
      stripTemplates = new TriangleStripArray[50];
      // Slot 0 is left null, so stripCount 0 would leave the index buffer null in uploadBuffers.
      for (int i = 1; i < 50; i++) {
        stripTemplates[i] = createStrips(i);
      }
    }
    
    positions = new short[3 * 14 * 50];
    texCoords = new short[2 * 14 * 50];
    
    // Each vertex has 3 components for position and 2 for texture coordinates, stored as 2-byte
    // values to match the short arrays.
    positionArray = new VertexArray(positions.length / 3, 3, 2);
    texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
    
    vertexBuffer = new VertexBuffer();
  }
  
  /**
   * Copies the whole arrays, including unused slots past the last tile, then picks the prebuilt
   * strips for stripCount tiles, which draw only the first 14 × stripCount vertices.
   */
  public void uploadBuffers() {
    positionArray.set(0, positions.length / 3, positions);
    texCoordArray.set(0, texCoords.length / 2, texCoords);
    
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    // Texture coordinates are stored in texels; a scale of 1/256 maps 256 to 1.0.
    vertexBuffer.setTexCoords(0, texCoordArray, 1.0f/256.0f, null);

    indexBuffer = stripTemplates[stripCount];
  }
  
  /** Builds one tile of the given size type (0 small .. 2 large) showing the given frame. */
  public void setVariant(int type, int frame) {
    allocateBuffers();
    // fillTile takes the size as a row that it reverses, so type 2 passes row 0.
    fillTile(0, 0, 0, 2 - type, frame, 0);
    // setFrame shifts the coordinates from this frame to the next one.
    this.frame = frame;
    stripCount = 1;
    uploadBuffers();
  }

  /**
   * Moves every u, v pair by the difference between the old and new cells. For example, going from
   * frame 7 (224, 0) to frame 8 (0, 64) subtracts 224 from each u and adds 64 to each v.
   */
  public void setFrame(int frame) {
    // The appearance is reapplied even when the frame is unchanged and the method returns early.
    setAppearance(SceneRenderer.appearances[0]);

    if (frame == this.frame)
      return;
    
    short u0 = uvOffsets[2 * this.frame];
    short v0 = uvOffsets[2 * this.frame + 1];
    short u1 = uvOffsets[2 * frame];
    short v1 = uvOffsets[2 * frame + 1];
    
    for (int i = 0; i < texCoords.length; i += 2) {
      texCoords[i] += u1 - u0;
      texCoords[i + 1] += v1 - v0;
    }
    
    // Only the texture array is rewritten; the VertexBuffer already references it, so positions
    // need no re-upload.
    texCoordArray.set(0, texCoords.length / 2, texCoords);
    
    this.frame = frame;
  }

  /**
   * 8100 and 5400 shorts both hold 2700 vertices: 270 tall sprites of 10 or 675 flat sprites of 4.
   */
  public void allocateLargeBuffers() {
    positions = new short[270 * 30];
    texCoords = new short[270 * 20];
    
    positionArray = new VertexArray(positions.length / 3, 3, 2);
    texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
    
    vertexBuffer = new VertexBuffer();
  }
  
  /**
   * Always uses the cell of frame 12, at (128, 64). Tall sprites occupy 10 vertex slots starting
   * at 10·index, and flat ones 4 slots at 4·index, so a single buffer should hold only one kind.
   */
  public void putSprite(int x, int y, int z, int index, boolean tall, float skew) {
    int textureNum = 12;
    int tileWidth = 32, tileHeight = 64;

    short uOffset = uvOffsets[2 * textureNum];
    short vOffset = uvOffsets[2 * textureNum + 1];

    short sideU1 = (short) (0 + uOffset);
    short sideU2 = (short) (tileWidth + uOffset);
    short sideV1 = (short) (56 + vOffset);
    short sideV2 = (short) (tileHeight + vOffset);
    short topU1 = (short) (0 + uOffset);
    short topU2 = (short) (tileWidth + uOffset);
    short topV1 = (short) (0 + vOffset);
    short topV2 = (short) (40 + vOffset);
    short edgeU1 = (short) (0 + uOffset);
    short edgeU2 = (short) (tileWidth + uOffset);
    short edgeV = (short) (56 + vOffset);

    if (tall) {
      int v = 3 * 10 * index;
      int t = 2 * 10 * index;
    
      // quad raised to height z
  
      positions[v++] = (short) (x - 40);
      // The raised quad sits at second coordinate -z while ground vertices use 0, so a larger z
      // moves it further along the negative axis.
      positions[v++] = (short) (-z);
      positions[v++] = (short) (y + 20);
      positions[v++] = (short) (x + 40);
      positions[v++] = (short) (-z);
      positions[v++] = (short) (y + 20);
      positions[v++] = (short) (x - 40);
      positions[v++] = (short) (-z);
      positions[v++] = (short) (y - 20);
      positions[v++] = (short) (x + 40);
      positions[v++] = (short) (-z);
      positions[v++] = (short) (y - 20);
      
      texCoords[t++] = topU1;
      texCoords[t++] = topV1;
      texCoords[t++] = topU2;
      texCoords[t++] = topV1;
      texCoords[t++] = topU1;
      texCoords[t++] = topV2;
      texCoords[t++] = topU2;
      texCoords[t++] = topV2;
      
      // two ground-level vertices continuing the strip
      
      positions[v++] = (short) (x - 40);
      positions[v++] = 0;
      positions[v++] = (short) (y - 20);
      positions[v++] = (short) (x + 40);
      positions[v++] = 0;
      positions[v++] = (short) (y - 20);
      
      texCoords[t++] = edgeU1;
      texCoords[t++] = edgeV;
      texCoords[t++] = edgeU2;
      texCoords[t++] = edgeV;
      
      // side face, on the left or right depending on skew

      if (skew >= 0) {
      
        // Only the sign of skew matters. The two branches swap the order of ground and raised
        // vertices along the strip, while sharing the texture coordinates below.
        positions[v++] = (short) (x - 40);
        positions[v++] = 0;
        positions[v++] = (short) (y + 20);
        positions[v++] = (short) (x - 40);
        positions[v++] = (short) (-z);
        positions[v++] = (short) (y + 20);
        positions[v++] = (short) (x - 40);
        positions[v++] = 0;
        positions[v++] = (short) (y - 20);
        positions[v++] = (short) (x - 40);
        positions[v++] = (short) (-z);
        positions[v++] = (short) (y - 20);
        
      } else {
        
        positions[v++] = (short) (x + 40);
        positions[v++] = (short) (-z);
        positions[v++] = (short) (y + 20);
        positions[v++] = (short) (x + 40);
        positions[v++] = 0;
        positions[v++] = (short) (y + 20);
        positions[v++] = (short) (x + 40);
        positions[v++] = (short) (-z);
        positions[v++] = (short) (y - 20);
        positions[v++] = (short) (x + 40);
        positions[v++] = 0;
        positions[v++] = (short) (y - 20);
        
      }
      
      texCoords[t++] = sideU2;
      texCoords[t++] = sideV1;
      texCoords[t++] = sideU2;
      texCoords[t++] = sideV2;
      texCoords[t++] = sideU1;
      texCoords[t++] = sideV1;
      texCoords[t++] = sideU1;
      texCoords[t++] = sideV2;

    } else {
      // No texture coordinates are written here, so flat sprites keep whatever texCoords already
      // holds at those slots.
      int v = 3 * 4 * index;
      
      // flat quad at ground level
  
      positions[v++] = (short) (x - 40);
      positions[v++] = 0;
      positions[v++] = (short) (y + 20);
      positions[v++] = (short) (x + 40);
      positions[v++] = 0;
      positions[v++] = (short) (y + 20);
      positions[v++] = (short) (x - 40);
      positions[v++] = 0;
      positions[v++] = (short) (y - 20);
      positions[v++] = (short) (x + 40);
      positions[v++] = 0;
      positions[v++] = (short) (y - 20);

    }
    
  }

  /**
   * Uploads the full arrays and builds strip lengths from stripCount. The tall argument must match
   * the layout putSprite used, or the strips will straddle sprite boundaries.
   */
  public void buildSprites(boolean tall) {
    
    positionArray.set(0, positions.length / 3, positions);
    texCoordArray.set(0, texCoords.length / 2, texCoords);
    
    vertexBuffer.setPositions(positionArray, 1.0f, null);
    vertexBuffer.setTexCoords(0, texCoordArray, 1.0f/256.0f, null);

    int[] buf;
    int i = 0;
    
    if (tall) {
      // 6 + 4 covers the 10 vertices of each tall sprite: raised quad plus front face, then the
      // side face.
      buf = new int[2 * stripCount];
      for (int k = 0; k < stripCount; k++) {
        buf[i++] = 6;
        buf[i++] = 4;
      }
    } else {
      buf = new int[stripCount];
      for (int k = 0; k < stripCount; k++) {
        buf[i++] = 4;
      }
    }

    // Unlike the tile path, this builds a new strip array on every call.
    indexBuffer = new TriangleStripArray(0, buf);
    
  }
  
}
