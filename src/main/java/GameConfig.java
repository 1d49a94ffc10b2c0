/**
 * Gathers fixed tuning numbers in public static arrays that a static initializer fills in once,
 * the first time the class is used. There are 27 five-entry tables and 15 four-entry tables, plus
 * a 4×4 colour table and a four-entry defaultColor row. final fixes only the array references; the
 * entries themselves can still be written by any code.
 */
public final class GameConfig
{

	/**
	 * Valid indexes for the five-entry tables are 0 to 4. In most of them entries 0 to 3 are equal
	 * or follow a steady progression, and entry 4 differs.
	 */
	public static final int[] speedTable = new int[5];
	public static final int[] accuracyTable = new int[5];
	public static final int[] damageTable = new int[5];
	public static final int[] reloadTable = new int[5];
	public static final int[] rangeTable = new int[5];
	public static final int[] healthTable = new int[5];
	public static final int[] armorTable = new int[5];
	public static final int[] shieldTable = new int[5];
	public static final int[] bonusTable = new int[5];
	public static final int[] penaltyTable = new int[5];
	public static final int[] costTable = new int[5];
	public static final int[] upkeepTable = new int[5];
	public static final int[] sellTable = new int[5];
	public static final int[] repairTable = new int[5];
	public static final int[] priorityTable = new int[5];
	public static final int[] stanceTable = new int[5];
	public static final int[] fatigueTable = new int[5];
	public static final int[] moraleTable = new int[5];
	public static final int[] supplyTable = new int[5];
	public static final int[] spawnTable = new int[5];
	public static final int[] capacityTable = new int[5];
	public static final int[] speedCurveTable = new int[5];
	public static final int[] growthTable = new int[5];
	public static final int[] yieldTable = new int[5];
	public static final int[] cooldownTable = new int[5];
	public static final int[] refillTable = new int[5];
	public static final int[] priceTable = new int[5];
	public static final int[] stageCountTable = new int[4];
	public static final int[] timeLimitTable = new int[4];
	public static final int[] delayTable = new int[4];
	public static final int[] gridSizeTable = new int[4];
	public static final int[] waveTimeTable = new int[4];
	public static final int[] spawnTimeTable = new int[4];
	public static final int[] laneCountTable = new int[4];
	public static final int[] lifeTable = new int[4];
	public static final int[] roundTimeTable = new int[4];
	public static final int[] pointTable = new int[4];
	public static final int[] scoreTable = new int[4];
	public static final int[] goalTable = new int[4];
	public static final int[] multiplierTable = new int[4];
	public static final int[] limitTable = new int[4];
	public static final int[] durationTable = new int[4];
	public static final int[][] colorTable = new int[4][4];
	public static final int[] defaultColor = new int[4];

	/**
	 * SceneRenderer.packColor is called during this block, so SceneRenderer is initialized
	 * whenever GameConfig is.
	 */
	static
	{
		// Rises 80, 90, 100, 100, while entry 4 drops to 50.
		speedTable[0] = 80;
		speedTable[1] = 90;
		speedTable[2] = 100;
		speedTable[3] = 100;
		speedTable[4] = 50;

		accuracyTable[0] = 100;
		accuracyTable[1] = 100;
		accuracyTable[2] = 100;
		accuracyTable[3] = 100;
		accuracyTable[4] = 250;

		damageTable[0] = 200;
		damageTable[1] = 200;
		damageTable[2] = 200;
		damageTable[3] = 200;
		damageTable[4] = 80;

		// Rises 70 to 120 across the first four entries.
		reloadTable[0] = 70;
		reloadTable[1] = 80;
		reloadTable[2] = 90;
		reloadTable[3] = 120;
		reloadTable[4] = 50;

		rangeTable[0] = 200;
		rangeTable[1] = 200;
		rangeTable[2] = 200;
		rangeTable[3] = 200;
		rangeTable[4] = 60;

		healthTable[0] = 250;
		healthTable[1] = 250;
		healthTable[2] = 250;
		healthTable[3] = 250;
		healthTable[4] = 80;

		// Falls by 20 from 140 to 80; yieldTable follows the same steps but ends at 0.
		armorTable[0] = 140;
		armorTable[1] = 120;
		armorTable[2] = 100;
		armorTable[3] = 80;
		armorTable[4] = 50;

		shieldTable[0] = 150;
		shieldTable[1] = 150;
		shieldTable[2] = 150;
		shieldTable[3] = 150;
		shieldTable[4] = 100;

		// bonusTable and penaltyTable are all zeros, and spawnTable holds 100 in every entry.
		bonusTable[0] = 0;
		bonusTable[1] = 0;
		bonusTable[2] = 0;
		bonusTable[3] = 0;
		bonusTable[4] = 0;

		penaltyTable[0] = 0;
		penaltyTable[1] = 0;
		penaltyTable[2] = 0;
		penaltyTable[3] = 0;
		penaltyTable[4] = 0;

		costTable[0] = 200;
		costTable[1] = 200;
		costTable[2] = 200;
		costTable[3] = 200;
		costTable[4] = 80;

		upkeepTable[0] = 200;
		upkeepTable[1] = 200;
		upkeepTable[2] = 200;
		upkeepTable[3] = 200;
		upkeepTable[4] = 80;

		sellTable[0] = 200;
		sellTable[1] = 200;
		sellTable[2] = 200;
		sellTable[3] = 200;
		sellTable[4] = 80;

		repairTable[0] = 200;
		repairTable[1] = 200;
		repairTable[2] = 200;
		repairTable[3] = 200;
		repairTable[4] = 80;

		priorityTable[0] = 70;
		priorityTable[1] = 90;
		priorityTable[2] = 100;
		priorityTable[3] = 120;
		priorityTable[4] = 80;

		stanceTable[0] = 100;
		stanceTable[1] = 100;
		stanceTable[2] = 100;
		stanceTable[3] = 100;
		stanceTable[4] = 80;

		fatigueTable[0] = 50;
		fatigueTable[1] = 50;
		fatigueTable[2] = 50;
		fatigueTable[3] = 50;
		fatigueTable[4] = 80;

		moraleTable[0] = 200;
		moraleTable[1] = 200;
		moraleTable[2] = 200;
		moraleTable[3] = 200;
		moraleTable[4] = 100;

		supplyTable[0] = 100;
		supplyTable[1] = 100;
		supplyTable[2] = 100;
		supplyTable[3] = 100;
		supplyTable[4] = 150;

		spawnTable[0] = 100;
		spawnTable[1] = 100;
		spawnTable[2] = 100;
		spawnTable[3] = 100;
		spawnTable[4] = 100;

		capacityTable[0] = 250;
		capacityTable[1] = 250;
		capacityTable[2] = 250;
		capacityTable[3] = 250;
		capacityTable[4] = 100;

		// Like growthTable, this ends at 250 in entry 4, above the first four.
		speedCurveTable[0] = 150;
		speedCurveTable[1] = 180;
		speedCurveTable[2] = 200;
		speedCurveTable[3] = 200;
		speedCurveTable[4] = 250;

		growthTable[0] = 150;
		growthTable[1] = 200;
		growthTable[2] = 200;
		growthTable[3] = 200;
		growthTable[4] = 250;

		yieldTable[0] = 140;
		yieldTable[1] = 120;
		yieldTable[2] = 100;
		yieldTable[3] = 80;
		yieldTable[4] = 0;

		cooldownTable[0] = 100;
		cooldownTable[1] = 100;
		cooldownTable[2] = 100;
		cooldownTable[3] = 100;
		cooldownTable[4] = 250;

		refillTable[0] = 200;
		refillTable[1] = 200;
		refillTable[2] = 200;
		refillTable[3] = 200;
		refillTable[4] = 100;

		priceTable[0] = 150;
		priceTable[1] = 200;
		priceTable[2] = 250;
		priceTable[3] = 250;
		priceTable[4] = 100;

		// Valid indexes for the four-entry tables are 0 to 3. stageCountTable and laneCountTable
		// hold the same values, 7 down to 4.
		stageCountTable[0] = 7;
		stageCountTable[1] = 6;
		stageCountTable[2] = 5;
		stageCountTable[3] = 4;

		// These four tables grow toward 1200 by entry 3, each from its own starting value.
		timeLimitTable[0] = 400;
		timeLimitTable[1] = 600;
		timeLimitTable[2] = 800;
		timeLimitTable[3] = 1200;

		delayTable[0] = 400;
		delayTable[1] = 500;
		delayTable[2] = 800;
		delayTable[3] = 1200;

		gridSizeTable[0] = 6;
		gridSizeTable[1] = 6;
		gridSizeTable[2] = 5;
		gridSizeTable[3] = 4;

		waveTimeTable[0] = 500;
		waveTimeTable[1] = 600;
		waveTimeTable[2] = 800;
		waveTimeTable[3] = 1200;

		spawnTimeTable[0] = 500;
		spawnTimeTable[1] = 600;
		spawnTimeTable[2] = 800;
		spawnTimeTable[3] = 1200;

		laneCountTable[0] = 7;
		laneCountTable[1] = 6;
		laneCountTable[2] = 5;
		laneCountTable[3] = 4;

		// Unlike the time tables, this one rises only from 5 to 7.
		lifeTable[0] = 5;
		lifeTable[1] = 6;
		lifeTable[2] = 6;
		lifeTable[3] = 7;

		roundTimeTable[0] = 600;
		roundTimeTable[1] = 800;
		roundTimeTable[2] = 1000;
		roundTimeTable[3] = 1200;

		pointTable[0] = 100;
		pointTable[1] = 160;
		pointTable[2] = 250;
		pointTable[3] = 350;

		// scoreTable, multiplierTable and limitTable each hold one value in all four entries.
		scoreTable[0] = 35000;
		scoreTable[1] = 35000;
		scoreTable[2] = 35000;
		scoreTable[3] = 35000;

		goalTable[0] = 6000;
		goalTable[1] = 7000;
		goalTable[2] = 8000;
		goalTable[3] = 9000;

		multiplierTable[0] = 1;
		multiplierTable[1] = 1;
		multiplierTable[2] = 1;
		multiplierTable[3] = 1;

		limitTable[0] = 6000;
		limitTable[1] = 6000;
		limitTable[2] = 6000;
		limitTable[3] = 6000;

		durationTable[0] = 30;
		durationTable[1] = 30;
		durationTable[2] = 32;
		durationTable[3] = 32;

		// In each row, entries 0 and 2 are packed colours, entry 1 is 0 and entry 3 is 100.
		colorTable[0][0] = SceneRenderer.packColor(0, 50, 255);
		colorTable[0][1] = 0;
		colorTable[0][2] = SceneRenderer.packColor(0, 241, 241);
		colorTable[0][3] = 100;

		colorTable[1][0] = SceneRenderer.packColor(1, 197, 14);
		colorTable[1][1] = 0;
		colorTable[1][2] = SceneRenderer.packColor(182, 242, 16);
		colorTable[1][3] = 100;

		colorTable[2][0] = SceneRenderer.packColor(255, 145, 0);
		colorTable[2][1] = 0;
		colorTable[2][2] = SceneRenderer.packColor(236, 235, 0);
		colorTable[2][3] = 100;

		colorTable[3][0] = SceneRenderer.packColor(237, 20, 20);
		colorTable[3][1] = 0;
		colorTable[3][2] = SceneRenderer.packColor(237, 18, 194);
		colorTable[3][3] = 100;

		// Follows the colorTable row layout but gives its colours as literal ints.
		defaultColor[0] = 3413829;
		defaultColor[1] = 0;
		defaultColor[2] = 9390034;
		defaultColor[3] = 100;
	}
}
