package ObneTia;

/*
 * LevelData - the table's sizes in table units (a ball's radius is 3). The table is 100 by 200:
 * the cue ball's spot lies near y = -91, the head string at -50 and the rack's apex at +33.
 */
public final class LevelData {

	/** Half the cloth between the cushion noses, across and along. */
	public static final int halfWidth = 50;
	public static final int halfHeight = 100;
	/** The same edges as Pathfinder mirrors balls across them. */
	public static final int tableHalfWidth = 50;
	/**
	 * Equal to halfWidth and halfHeight; the two pairs describe the same cushion lines.
	 */
	public static final int tableHalfHeight = 100;
	/** A ball whose centre comes this close to a corner drops. */
	public static final int pocketRadius = 8;
	/** Half the mouth of a side pocket. */
	public static final int sidePocketSize = 6;
}
