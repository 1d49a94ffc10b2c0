import javax.microedition.m3g.Transform;

/**
 * The briefing character: a flat figure built from quads in the x-z plane (it faces a camera on
 * the y axis, as BriefingScreen places it), with a mouth of its own that moves while a line is
 * typed. The mode picks the pose; finish starts the warp that carries it off.
 */
public class SceneModel extends ModelNode {
	/** Typing speed of BriefingScreen: one character per 40 ms. */
	private static final int CHAR_TIME = 40;
	/** The figure has shrunk away this long after the warp began. */
	private static final int WARP_END = 5000;

	private ModelNode mouth;
	private Transform saved = new Transform();
	private int mode;
	private int time;
	private int talkTime;
	private boolean warping;
	private int warpTime;

	public void init() {
		mode = 3;
		time = 0;
		talkTime = 0;
		warping = false;
		warpTime = 0;
	}

	public void load() {
		// x, z, width, depth; screen up is -z. Head, body, two arms and two legs.
		buildQuads(new int[][] {
			{-150, -450, 300, 280},
			{-200, -150, 400, 380},
			{-300, -130, 80, 300},
			{220, -130, 80, 300},
			{-180, 250, 140, 250},
			{40, 250, 140, 250}
		});
		setColor(0xFFE0C0);
		disableCulling();
		mouth = new ModelNode();
		mouth.buildQuads(new int[][] {{-70, -20, 140, 40}});
		mouth.setColor(0x401010);
		mouth.disableCulling();
	}

	/** The line being typed: the character talks for as long as it takes to type. */
	public void showText(String text) {
		talkTime = text == null ? 0 : text.length() * CHAR_TIME;
	}

	/** 0 cheer, 1 wave, 2 slump, 3 idle. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void animate(int delta) {
		time += delta;
		if (talkTime > 0) {
			talkTime -= delta;
		}
		if (warping) {
			warpTime += delta;
		}
	}

	/** Starts the warp once; BriefingScreen calls this on every update after the last line. */
	public void finish() {
		if (!warping) {
			warping = true;
			warpTime = 0;
		}
	}

	public boolean isWarping() {
		return warping;
	}

	public int getWarpTime() {
		return warping ? warpTime : 0;
	}

	/** Renders with the caller's transform plus the pose; the caller's transform is kept. */
	public void render2() {
		if (warping && warpTime >= WARP_END) {
			return;
		}
		saved.set(transform);
		float t = time;
		switch (mode) {
			case 0:
				postTranslate(0, 0, -60 * Math.abs((float) Math.sin(t / 150)));
				break;
			case 1:
				postRotate(0.03F * (float) Math.sin(t / 250), 0, 1, 0);
				break;
			case 2:
				postTranslate(0, 0, 80);
				postRotate(0.01F * (float) Math.sin(t / 800), 0, 1, 0);
				break;
			default:
				float s = 1 + 0.02F * (float) Math.sin(t / 500);
				postScale(s, 1, s);
				break;
		}
		if (warping) {
			// Spins about the view axis and shrinks to nothing between 1000 and WARP_END ms.
			float k = Math.min(1, Math.max(0, (warpTime - 1000) / (float) (WARP_END - 1000)));
			postRotate(warpTime / 1000.0F, 0, 1, 0);
			postScale(1 - k, 1, 1 - k);
		}
		super.render2();
		mouth.transform.set(transform);
		// In front of the face; open and shut while talking.
		mouth.postTranslate(0, -2, -260);
		float open = talkTime > 0 ? 0.3F + 0.7F * Math.abs((float) Math.sin(t / 60)) : 0.25F;
		mouth.postScale(1, 1, open);
		mouth.render2();
		transform.set(saved);
	}
}
