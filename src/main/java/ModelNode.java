/*
 * Builds M3G meshes (vertex buffer, triangle-strip index buffer and appearance) from a binary mesh
 * resource, from frame plane records, or procedurally as quads, a ring, a fan or a box-like panel,
 * and keeps a Transform to place and draw them. Every build method replaces vertexBuffer,
 * indexBuffer and appearance, so color, texture, culling and depth changes must come after
 * building. The static byte buffer and read position are shared by all nodes and used only while
 * loadMesh runs; the static scratch matrices are shared by setWorldTransform. render2 draws with
 * either the plain transform or a camera-facing world transform rebuilt on each call.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class ModelNode {

	/**
	 * Shared by every instance; loadMesh refills data and resets readPos, and readInt advances
	 * readPos through it.
	 */
	protected static byte[] data;
	protected static int readPos;

	protected VertexBuffer vertexBuffer;
	protected IndexBuffer indexBuffer;
	protected Appearance appearance;

	/**
	 * One object reused by applyDefaultAppearance, applyDepthState, disableDepthState and
	 * initTextured, so a change shows in every appearance that holds it.
	 */
	private CompositingMode compositingMode;
	/**
	 * Last values given to postScale, reapplied by render2 because the world transform keeps only
	 * the translation of transform. Starts at 0,0,0, so call setIdentity or postScale before
	 * rendering with useWorldTransform.
	 */
	private float[] scale = new float[3];
	/**
	 * Degrees about the y axis, applied in render2 after the fixed 90 degree turn about x.
	 */
	public float angle;

	protected short[] positions;
	protected short[] texCoords;

	protected VertexArray positionArray;
	protected VertexArray texCoordArray;

	/**
	 * Scratch matrices shared by all nodes, overwritten on each setWorldTransform call.
	 */
	private static float[] tempMatrix = new float[16];
	private static float[] sourceMatrix = new float[16];

	public Transform transform; // Used to store the model transform...
	public Transform worldTransform = new Transform();
	public boolean useWorldTransform;

	public static int[] indexCounts = new int[6];

	/**
	 * Creates a new ModelNode.
	 */
	public ModelNode() {
		transform = new Transform();
		worldTransform = new Transform();
		compositingMode = new CompositingMode();
	}

	/**
	 * Creates a new ModelNode with the mesh data of the given resource.
	 */
	public ModelNode(int index) {
		transform = new Transform();
		worldTransform = new Transform();
		compositingMode = new CompositingMode();
		loadMesh(index);
	}

	/**
	 * Reads in the next 32-bit signed little-endian integer from the data stream.
	 * 
	 * @return	next 32-bit signed integer.
	 */
	protected int readInt() {
		// Masking each byte with 0xFF stops sign extension; bytes 01 02 00 00 give 0x0201 = 513.
		int value = (data[readPos    ] & 0xFF) |
				((data[readPos + 1] & 0xFF) << 8) |
				((data[readPos + 2] & 0xFF) << 16) |
				((data[readPos + 3] & 0xFF) << 24);

		readPos +=4;

		return value;
	}

	public void loadFromModel(MeshData m) {
		short[] data = m.frameData;
		// With no frame data nothing is built and the previous buffers stay.
		if (data == null) return;

		// value * 1280 >> 8 equals value * 5; a stored 10 becomes 12800 >> 8 = 50.
		int scale = 1280;
		// This skips a header of data[m.frameOffset] five-short records, and the next short is the
		// plane count. Each plane then takes seven shorts: three skipped and four read.
		int i = m.frameOffset + data[m.frameOffset] * 5;
		int n = data[++i]; // number of planes...

		int[][] blocks = new int[n][4];

		// n counts down to end the loop while index counts up to fill blocks.
		for (int index = 0; --n >= 0; index++) {
			// i sits on the last short read, so after these three skips plus four pre-increments
			// each record uses seven shorts.
			i += 3;
			int xLoc = data[++i] * scale >> 8; // x location
			int zLoc = data[++i] * scale >> 8; // z location
			int width = data[++i] * scale >> 8; // width
			int depth = data[++i] * scale >> 8; // depth

			// Basic block
			blocks[index][0] = xLoc;
			blocks[index][1] = zLoc;
			blocks[index][2] = width;
			blocks[index][3] = depth;
		}

		buildQuads(blocks);
	}

	public VertexBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	/**
	 * Builds this node's mesh from quads based on the given array of blocks.
	 */
	public void buildQuads(int blocks[][]) {
		// Four vertices per block: three shorts each for positions, two for texture coordinates,
		// so a quad spans 12 and 8 entries.
		positions = new short[3 * blocks.length * 4];
		texCoords = new short[2 * blocks.length * 4];

		for (int i = 0; i < blocks.length; i++) {
			// Point 1
			short x1 = (short) blocks[i][0];
			short z1 = (short) blocks[i][1];

			// Point 2
			short x2 = (short) (x1 + (short) blocks[i][2]);
			short z2 = (short) (z1 + (short) blocks[i][3]);

			// Order (x1,z1), (x2,z1), (x1,z2), (x2,z2) makes a 4-vertex strip of two triangles
			// covering the rectangle in the y = 0 plane.
			positions[(i * 12) + 0] = x1;
			positions[(i * 12) + 1] = (short) 0;
			positions[(i * 12) + 2] = z1;

			positions[(i * 12) + 3] = x2;
			positions[(i * 12) + 4] = (short) 0;
			positions[(i * 12) + 5] = z1;

			positions[(i * 12) + 6] = x1;
			positions[(i * 12) + 7] = (short) 0;
			positions[(i * 12) + 8] = z2;

			positions[(i * 12) + 9] = x2;
			positions[(i * 12) + 10] = (short) 0;
			positions[(i * 12) + 11] = z2;

			// Corners run 0 to 256; the 1/256 scale set below maps each quad onto the whole
			// texture from 0 to 1.
			texCoords[(i * 8) + 0] = (short) 0;
			texCoords[(i * 8) + 1] = (short) 0;

			texCoords[(i * 8) + 2] = (short) 256;
			texCoords[(i * 8) + 3] = (short) 0;

			texCoords[(i * 8) + 4] = (short) 0;
			texCoords[(i * 8) + 5] = (short) 256;

			texCoords[(i * 8) + 6] = (short) 256;
			texCoords[(i * 8) + 7] = (short) 256;
		}

		// Sizes 3 and 2 mean three components of 2-byte shorts per vertex.
		VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
		positionArray.set(0, positions.length / 3, positions);

		VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
		texCoordArray.set(0, texCoords.length / 2, texCoords);

		// Create a new vertex buffer
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 1.0f, null);
		vertexBuffer.setDefaultColor(0xFFFFFFFF);
		vertexBuffer.setTexCoords(0, texCoordArray, 1f / 256, null);

		// One 4-length strip per quad: 3 blocks give 36 shorts, 12 vertices, strips {4,4,4}.
		indexBuffer = new TriangleStripArray(0, buildStripIndices(positions, 4));

		// Replaces appearance, so a texture set earlier is dropped.
		applyDefaultAppearance();
	}

	/**
	 * Builds a new model node made of a ring with given inner and outer radi.
	 */
	public void buildRing(int r1, int r2) {
		// Sixteen segments; each is a strip of outer and inner points at angle step i, then at
		// step i+1, in the y = 0 plane.
		positions = new short[3 * 16 * 4];

		for (int i = 0; i < 16; i++) {
			// Angle arguments step by 32 from 0 up to 512; each sine or cosine times radius is
			// shifted right 12 bits.
			positions[(i * 12) + 0] = (short) ((GameState.sin(i * 512 / 16) * r2) >> 12);
			positions[(i * 12) + 1] = (short) 0;
			positions[(i * 12) + 2] = (short) ((-GameState.cos(i * 512 / 16) * r2) >> 12);

			positions[(i * 12) + 3] = (short) ((GameState.sin(i * 512 / 16) * r1) >> 12);
			positions[(i * 12) + 4] = (short) 0;
			positions[(i * 12) + 5] = (short) ((-GameState.cos(i * 512 / 16) * r1) >> 12);

			positions[(i * 12) + 6] = (short) ((GameState.sin((i + 1) * 512 / 16) * r2) >> 12);
			positions[(i * 12) + 7] = (short) 0;
			positions[(i * 12) + 8] = (short) ((-GameState.cos((i + 1) * 512 / 16) * r2) >> 12);

			positions[(i * 12) + 9] = (short) ((GameState.sin((i + 1) * 512 / 16) * r1) >> 12);
			positions[(i * 12) + 10] = (short) 0;
			positions[(i * 12) + 11] = (short) ((-GameState.cos((i + 1) * 512 / 16) * r1) >> 12);
		}

		VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
		positionArray.set(0, positions.length / 3, positions);

		// Create a new vertex buffer
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 1.0f, null);
		vertexBuffer.setDefaultColor(0xFFFFFFFF);

		indexBuffer = new TriangleStripArray(0, buildStripIndices(positions, 4));

		applyDefaultAppearance();
	}

	/**
	 * Builds a new model node made of a fan with given radius
	 */
	public void buildFan(int r) {
		int n = 10;
		// These locals shadow the positions and texCoords fields, which keep their previous
		// contents.
		short[] positions = new short[3 * n * 3];
		short[] texCoords = new short[2 * n * 3];

		for (int i = 0; i < n; i++) {
			// Each of the ten triangles is the origin plus two rim points.
			positions[(i * 9) + 0] = (short) 0;
			positions[(i * 9) + 1] = (short) 0;
			positions[(i * 9) + 2] = (short) 0;

			positions[(i * 9) + 3] = (short) ((GameState.sin(i * 512 / n) * r) >> 12);
			// Slots 4 and 5 are swapped against the ring, so the rim lies in the x–y plane with z
			// = 0.
			positions[(i * 9) + 5] = (short) 0;
			positions[(i * 9) + 4] = (short) ((-GameState.cos(i * 512 / n) * r) >> 12);

			positions[(i * 9) + 6] = (short) ((GameState.sin((i + 1) * 512 / n) * r) >> 12);
			positions[(i * 9) + 8] = (short) 0;
			positions[(i * 9) + 7] = (short) ((-GameState.cos((i + 1) * 512 / n) * r) >> 12);

			// The origin maps to (0,0) and both rim points to (1,1), with scale 1f below.
			texCoords[(i * 6) + 0] = 0;
			texCoords[(i * 6) + 1] = 0;

			texCoords[(i * 6) + 2] = 1;
			texCoords[(i * 6) + 3] = 1;

			texCoords[(i * 6) + 4] = 1;
			texCoords[(i * 6) + 5] = 1;
		}

		VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
		positionArray.set(0, positions.length / 3, positions);

		VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
		texCoordArray.set(0, texCoords.length / 2, texCoords);

		// Create a new vertex buffer
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 1.0f, null);
		vertexBuffer.setTexCoords(0, texCoordArray, 1f, null);
		vertexBuffer.setDefaultColor(0xFFFFFFFF);

		indexBuffer = new TriangleStripArray(0, buildStripIndices(positions, 3));

		applyDefaultAppearance();
		// Depth test and write off and culling off, so all triangles draw regardless of winding or
		// depth.
		disableDepthState();

		disableCulling();
	}

	/**
	 * Builds a new model node made of a building face.
	 * 
	 * @param type
	 *            type of building
	 * @param faces
	 *            which faces to include
	 */
	public void buildPanel(int type, int faces) {
		// face bits:
		// 1: left
		// 2: right
		// 4: bottom
		// 8: front

		int[] sizeX = { 50, 100, 100 };
		// Arrays indexed by type, so type must be 0, 1 or 2.
		int[] sizeY = { 75, 75, 150 };
		int[] sizeZ = { 50, 75, 100 };

		float scale = 256.0f;

		short texx1 = (short) 32;
		short texx2 = (short) 64;
		short texy1 = texx1;
		short texy2 = texx2;
		short texz1 = texx1;
		short texz2 = texx1;

		int size = 0;

		// panel
		size += 4;

		// Modulate for condition planes
		size += ((faces & 4) != 0 ? 2 : 0);
		size += ((faces & 1) != 0 ? 4 : 0);
		size += ((faces & 2) != 0 ? 4 : 0);
		size += ((faces & 8) != 0 ? 6 : 0);

		positions = new short[3 * size];
		texCoords = new short[2 * size];

		// Fill buffers with blank entries
		for (int j = 0; j < texCoords.length; j++)
			texCoords[j] = (short) 0;

		// Texture coordinates are in 1/256 units because of the 256 scale applied below.
		int texWidth = 32;

		// One strip for the top; left, right and front each add one, the bottom does not.
		int count = 1;
		int posptr = 0;
		int texptr = 0;

		// top side
		positions[posptr++] = (short) -sizeX[type];
		positions[posptr++] = (short) sizeZ[type];
		positions[posptr++] = (short) -sizeY[type];

		positions[posptr++] = (short) sizeX[type];
		positions[posptr++] = (short) sizeZ[type];
		positions[posptr++] = (short) -sizeY[type];

		positions[posptr++] = (short) -sizeX[type];
		positions[posptr++] = (short) sizeZ[type];
		positions[posptr++] = (short) sizeY[type];

		positions[posptr++] = (short) sizeX[type];
		positions[posptr++] = (short) sizeZ[type];
		positions[posptr++] = (short) sizeY[type];

		// top tex
		texCoords[texptr++] = 0;
		texCoords[texptr++] = 0;

		texCoords[texptr++] = texz2;
		texCoords[texptr++] = 0;

		texCoords[texptr++] = 0;
		texCoords[texptr++] = (short) (texWidth + 8);

		texCoords[texptr++] = texz2;
		texCoords[texptr++] = (short) (texWidth + 8);

		// bot side
		if ((faces & 4) != 0) {
			// These two vertices continue the top strip down to -sizeZ along the +sizeY edge,
			// adding a second quad to the same strip.
			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			// bot tex
			texCoords[texptr++] = 0;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = texz1;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);
		}

		// left side
		if ((faces & 1) != 0) {
			count++;

			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			// left tex
			texCoords[texptr++] = 0;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = texx1;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = 0;
			texCoords[texptr++] = texx2;

			texCoords[texptr++] = texx1;
			texCoords[texptr++] = texx2;
		}

		// right side
		if ((faces & 2) != 0) {
			count++;

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			// right tex
			texCoords[texptr++] = 0;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = texy1;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = 0;
			texCoords[texptr++] = texy2;

			texCoords[texptr++] = texy1;
			texCoords[texptr++] = texy2;
		}

		// front side
		if ((faces & 8) != 0) {
			count++;

			// Six vertices make one strip of two quads: one at -sizeZ running from +sizeY to
			// -sizeY, then one at -sizeY rising to +sizeZ.
			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) sizeY[type];

			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) -sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			positions[posptr++] = (short) -sizeX[type];
			positions[posptr++] = (short) sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			positions[posptr++] = (short) sizeX[type];
			positions[posptr++] = (short) sizeZ[type];
			positions[posptr++] = (short) -sizeY[type];

			// front tex
			texCoords[texptr++] = texy1;
			texCoords[texptr++] = texy2;

			texCoords[texptr++] = 0;
			texCoords[texptr++] = texy2;

			texCoords[texptr++] = texy1;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = 0;
			texCoords[texptr++] = (short) (texWidth * 2 - 8);

			texCoords[texptr++] = texz1;
			texCoords[texptr++] = (short) (texWidth + 8);

			texCoords[texptr++] = 0;
			texCoords[texptr++] = (short) (texWidth + 8);
		}

		// Strip lengths must add up to size. Faces 4|8: count 2, strips {6,6} = 12; faces 8 alone:
		// {4,6} = 10; faces 0: {4}.
		int[] stripLengths = new int[count];
		for (int i = 0; i < count; i++) {
			if ((i == 0 && (faces & 4) != 0)
					|| (i == count - 1 && (faces & 8) != 0))
				stripLengths[i] = 6;
			else
				stripLengths[i] = 4;
		}

		VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
		positionArray.set(0, positions.length / 3, positions);

		texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
		texCoordArray.set(0, texCoords.length / 2, texCoords);

		// Create a new vertex buffer
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 1.0f, null);
		vertexBuffer.setTexCoords(0, texCoordArray, 1f / scale, null);

		indexBuffer = new TriangleStripArray(0, stripLengths);

		applyDefaultAppearance();
	}

	/**
	 * Loads mesh data from the given ID.
	 */
	private void loadMesh(int id) {
		// Layout of little-endian ints: vertex count, face count, x z y per vertex, three indices
		// per face, texture coordinate count, u v pairs, texture index count, three indices per
		// face.
		data = Engine.loadBytes(id);
		readPos = 0;

		int nVertices = readInt();
		int nFaces = readInt();

		short[] vertices = new short[nVertices * 3];
		short[] faces = new short[nFaces * 3];

		// Read in vertices
		for (int i = 0; i < nVertices; i++) {
			vertices[(i * 3) + 0] = (short) readInt(); // x
			// z is read before y and negated into the third slot; a stored 10 becomes -10.
			vertices[(i * 3) + 2] = (short) -readInt(); // z
			vertices[(i * 3) + 1] = (short) readInt(); // y
		}

		// Read in face indices
		for (int i = 0; i < nFaces; i++) {
			faces[(i * 3) + 0] = (short) readInt(); // vertex 1
			faces[(i * 3) + 1] = (short) readInt(); // vertex 2
			faces[(i * 3) + 2] = (short) readInt(); // vertex 3
		}

		int nTexCoords = readInt();
		short[] texValues = new short[nTexCoords * 2];

		// Read in texture coordinates
		for (int i = 0; i < nTexCoords; i++) {
			texValues[(i * 2) + 0] = (short) readInt();
			// v is flipped against 256, so 64 becomes 192.
			texValues[(i * 2) + 1] = (short) (256 - readInt());
		}

		int nTexInds = readInt();
		int[] texInds = new int[nTexInds * 3];

		// Read in texture coordinate indices
		for (int i = 0; i < nTexInds; i++) {
			texInds[(i * 3) + 0] = readInt(); // vertex 1
			texInds[(i * 3) + 1] = readInt(); // vertex 2
			texInds[(i * 3) + 2] = readInt(); // vertex 3
		}

		// Faces are expanded so each triangle owns three vertices, giving independent 3-vertex
		// strips.
		positions = new short[nFaces * 3 * 3];
		texCoords = new short[nFaces * 3 * 2];

		// for each index
		for (int i = 0; i < positions.length / (3 * 3); i++) {
			// Vertices go out as v1, v3, v2, reversing the file's winding; the texture indices
			// below are swapped the same way to stay matched.
			short v1 = faces[(i * 3) + 0];
			short v3 = faces[(i * 3) + 2];
			short v2 = faces[(i * 3) + 1];

			int tx1, tx2, tx3;
			tx1 = tx2 = tx3 = -1;

			// With no texture indices tx stays -1, so a file that has texture coordinates must
			// also give indices for every face.
			if (nTexInds > 0) {
				tx1 = texInds[(i * 3) + 0];
				tx2 = texInds[(i * 3) + 2];
				tx3 = texInds[(i * 3) + 1];
			}

			positions[(i * 9) + 0] = vertices[(v1 * 3) + 0];
			positions[(i * 9) + 1] = vertices[(v1 * 3) + 1];
			positions[(i * 9) + 2] = vertices[(v1 * 3) + 2];

			positions[(i * 9) + 3] = vertices[(v3 * 3) + 0];
			positions[(i * 9) + 4] = vertices[(v3 * 3) + 1];
			positions[(i * 9) + 5] = vertices[(v3 * 3) + 2];

			positions[(i * 9) + 6] = vertices[(v2 * 3) + 0];
			positions[(i * 9) + 7] = vertices[(v2 * 3) + 1];
			positions[(i * 9) + 8] = vertices[(v2 * 3) + 2];

			if (nTexCoords > 0) {
				texCoords[(i * 6) + 0] = texValues[(tx1 * 2) + 0];
				texCoords[(i * 6) + 1] = texValues[(tx1 * 2) + 1];

				texCoords[(i * 6) + 2] = texValues[(tx2 * 2) + 0];
				texCoords[(i * 6) + 3] = texValues[(tx2 * 2) + 1];

				texCoords[(i * 6) + 4] = texValues[(tx3 * 2) + 0];
				texCoords[(i * 6) + 5] = texValues[(tx3 * 2) + 1];
			}
		}

		VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
		positionArray.set(0, positions.length / 3, positions);

		texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
		texCoordArray.set(0, texCoords.length / 2, texCoords);

		// Create a new vertex buffer
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 1.0f, null);
		vertexBuffer.setDefaultColor(0xFFFFFFFF);
		if (nTexCoords > 0)
			vertexBuffer.setTexCoords(0, texCoordArray, 1f / 256, null);

		indexBuffer = new TriangleStripArray(0, buildStripIndices(positions, 3));

		applyDefaultAppearance();
	}

	/**
	 * Sets a default color for this model's mesh.
	 * 
	 * @param color
	 *            default color.
	 */
	public void setColor(int color) {
		vertexBuffer.setDefaultColor(color);
	}

	/**
	 * A new Appearance each call drops any texture; front faces are culled and drawing is opaque
	 * with depth test and write.
	 */
	protected void applyDefaultAppearance() {
		compositingMode.setBlending(CompositingMode.REPLACE);
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(true);
		compositingMode.setAlphaWriteEnable(false);

		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_FRONT);

		appearance = new Appearance();
		appearance.setPolygonMode(pm);
		appearance.setCompositingMode(compositingMode);
	}

	public void disableCulling() {
		// A fresh PolygonMode, so other appearances that share the old one are unaffected.
		PolygonMode pm2 = new PolygonMode();
		pm2.setCulling(PolygonMode.CULL_NONE);

		appearance.setPolygonMode(pm2);
	}

	/**
	 * Useful after initTextured or disableDepthState to restore opaque, depth-tested drawing
	 * without replacing the appearance.
	 */
	public void applyDepthState() {
		compositingMode.setBlending(CompositingMode.REPLACE);
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(true);
		compositingMode.setAlphaWriteEnable(false);

		appearance.setCompositingMode(compositingMode);
	}

	public void disableDepthState() {
		compositingMode.setBlending(CompositingMode.REPLACE);
		compositingMode.setDepthTestEnable(false);
		compositingMode.setDepthWriteEnable(false);
		compositingMode.setAlphaWriteEnable(false);

		appearance.setCompositingMode(compositingMode);
	}

	/**
	 * Static and not tied to any node; the result can be shared through setTexture.
	 */
	public static final Texture2D createTexture(int textureID, boolean additive) {
		Image img = ImageLoader.loadImage(textureID, 0, 0x10000, false);

		Texture2D texture2D = new Texture2D(new Image2D(Image2D.RGB, img));
		// When additive is true, texels are added to the vertex colour; otherwise they replace it. The
		// RGB format discards any image alpha.
		texture2D.setBlending(additive ? Texture2D.FUNC_ADD
				: Texture2D.FUNC_REPLACE);

		return texture2D;
	}

	public void setTexture(Texture2D t) {
		// Call after the build method, which replaces appearance.
		appearance.setTexture(0, t);
	}

	/**
	 * Applies a texture to this model using a new appearance.
	 * @param textureID	ID for texture.
	 */
	public void initTextured(int textureID) {
		Image img = ImageLoader.loadImage(textureID, 0, 0x10000, false);
		// RGBA keeps image alpha, which the ALPHA compositing below blends against what was drawn
		// before.
		Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, img));
		texture.setBlending(Texture2D.FUNC_REPLACE);

		// Depth test and write are off, so these nodes draw purely in submission order.
		compositingMode.setBlending(CompositingMode.ALPHA);
		compositingMode.setDepthTestEnable(false);
		compositingMode.setDepthWriteEnable(false);
		compositingMode.setAlphaWriteEnable(true);

		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_FRONT);

		appearance = new Appearance();
		appearance.setTexture(0, texture);
		appearance.setPolygonMode(pm);
		appearance.setCompositingMode(compositingMode);
	}

	/**
	 * Sets the appearance for this model.
	 * 
	 * @param appearance
	 *            new appearance.
	 */
	public void setAppearance(Appearance appearance) {
		// compositingMode stays the old object; applyDepthState and disableDepthState then install
		// it on this appearance.
		this.appearance = appearance;
	}

	/**
	 * Builds and returns an index array for a VertexBuffer.
	 * 
	 * @return index array.
	 */
	private static final int[] buildStripIndices(short[] positions, int mod) {
		// Vertex count divided by mod, any remainder dropped: 30 shorts with mod 3 give 10
		// vertices and 3 strips.
		int[] strips = new int[positions.length / 3 / mod];
		for (int i = 0; i < strips.length; i++)
			strips[i] = mod;
		return strips;
	}

	/**
	 * Resets the scale and the transform of the model.
	 */
	public final void setIdentity() {
		// Does not touch worldTransform or angle.
		scale[1] = scale[0] = scale[2] = 1;
		transform.setIdentity();
	}

	/**
	 * Translates the model.
	 * 
	 * @param x
	 *            new x translation.
	 * @param y
	 *            new y translation.
	 * @param z
	 *            new z translation.
	 */
	public final void postTranslate(float x, float y, float z) {
		// Values strictly between -0.0001 and 0.0001 become 0; 0.00005 becomes 0.
		if (x < 0.0001f && x > -0.0001f)
			x = 0;

		if (y < 0.0001f && y > -0.0001f)
			y = 0;

		if (z < 0.0001f && z > -0.0001f)
			z = 0;

		transform.postTranslate(x, y, z);
	}

	/**
	 * Applies a quaternion rotation to the model's transform.
	 */
	public final void postRotateQuat(float qx, float qy, float qz, float qw) {
		transform.postRotateQuat(qx, qy, qz, qw);
	}

	public void scrollTexture(int tx, int ty) {
		// tx is not used. ty is added to every v coordinate, sent to texCoordArray, then taken off
		// again, so each call shifts by ty from the base coordinates rather than adding up. With
		// the 1/256 scale, ty = 32 shifts by 1/8 of the texture.
		for (int i = 0; i < texCoords.length / 2; i++) {
			texCoords[i * 2 + 1] += ty;
		}

		// Writes to the texCoordArray field, which only buildPanel and loadMesh assign; buildQuads
		// and buildFan build local arrays.
		texCoordArray.set(0, texCoords.length / 2, texCoords);
		for (int i = 0; i < texCoords.length / 2; i++) {
			texCoords[i * 2 + 1] -= ty;
		}
	}

	/**
	 * Builds the world transform from the camera orientation and the
	 * translation of the given transform.
	 */
	public void setWorldTransform(Transform transform) {
		Renderer3D.getCameraTransform().get(tempMatrix);
		transform.get(sourceMatrix);

		// Elements 3, 7 and 11 of the row-major matrix hold translation, so the result has the
		// camera's rotation at the node's position; any rotation or scale in transform is dropped.
		tempMatrix[3] = sourceMatrix[3];
		tempMatrix[7] = sourceMatrix[7];
		tempMatrix[11] = sourceMatrix[11];

		worldTransform.set(tempMatrix);
	}

	public void render2() {
		if (useWorldTransform) {
			setWorldTransform(transform);
			// Scale is reapplied from the stored values since setWorldTransform dropped it.
			worldTransform.postScale(scale[0], scale[1], scale[2]);
			worldTransform.postRotate(90, 1, 0, 0);
			worldTransform.postRotate(angle, 0, 1, 0);

			Renderer3D.getGraphics3D().render(vertexBuffer, indexBuffer,
					appearance, worldTransform);
		} else {
			Renderer3D.getGraphics3D().render(vertexBuffer, indexBuffer,
					appearance, transform);
		}
	}

	/**
	 * Rotates the model around the given axis.
	 * 
	 * @param r
	 *            angle in full turns.
	 */
	public final void postRotate(float r, float fx, float fy, float fz) {
		// Turns into degrees: 0.25 gives 90.
		transform.postRotate(r * 360.0f, fx, fy, fz);
	}

	/**
	 * Scales the model.
	 * 
	 * @param sx
	 *            scale along x-axis
	 * @param sy
	 *            scale along y-axis
	 * @param sz
	 *            scale along z-axis
	 */
	public final void postScale(float sx, float sy, float sz) {
		transform.postScale(sx, sy, sz);

		// Stores the last factors, not the product: postScale(2,2,2) then postScale(3,3,3) scales
		// transform by 6 but leaves scale at 3.
		scale[0] = sx;
		scale[1] = sy;
		scale[2] = sz;
	}
}
