/*
 * Drives the cup code of PoolGame through Phone, which sets fields, reads them and calls methods
 * by name. bracket() sets the seed, the entrant and pro counts and the round state before
 * setupTournament, so any two calls with the same arguments start from the same inputs. The tests
 * expect a saved seed to rebuild the same names, no name starting with '|' to lose its first-round
 * pair, and a cup's unlock bit to depend on how many rounds are left.
 */
package ObneTia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The cup brackets and the cups they unlock. */
public class CupTest extends OnThePhone {

	private static String[] bracket(final int entrants, final int pros) throws Exception {
		Phone.set("seed", Integer.valueOf(1234));
		Phone.set("entrantCount", Integer.valueOf(entrants));
		Phone.set("proCount", Integer.valueOf(pros));
		Phone.set("roundsTotal", Integer.valueOf(0));
		Phone.set("roundIndex", Integer.valueOf(0));
		Phone.call("setupTournament");
		return (String[]) Phone.get("opponentNames");
	}

	@Test
	public void theSavedSeedRebuildsTheSameBracket() throws Exception {
		final String[] first = bracket(16, 3).clone();
		// Sixteen entrants take four rounds, since 2^4 = 16, and the first slot of the bracket
		// holds the saved player name.
		assertEquals(4, Phone.i("roundsTotal"));
		assertEquals(Phone.get("nameOneSaved"), first[0]);
		assertArrayEquals(first, bracket(16, 3));
	}

	@Test
	public void aNamedProWinsItsFirstRoundPair() throws Exception {
		final String[] names = bracket(8, 1);
		Phone.set("roundIndex", Integer.valueOf(1));
		Phone.call("assignOpponents", Boolean.TRUE);
		// List 0 holds one winner per pair of slots. Pair p seats slots 2p and 2p+1, so winner ^ 1
		// is the other seat of that pair, and eight entrants give four pairs.
		final Vector winners = ((Vector[]) Phone.get("opponentLists"))[0];
		assertEquals(4, winners.size());
		assertEquals("the player won", Integer.valueOf(0), winners.elementAt(0));
		for (int pair = 1; pair < 4; ++pair) {
			final int winner = ((Integer) winners.elementAt(pair)).intValue();
			assertTrue(winner == 2 * pair || winner == 2 * pair + 1);
			final int loser = winner ^ 1;
			assertTrue(names[loser] + " lost to " + names[winner], names[loser].charAt(0) != '|');
		}
	}

	@Test
	public void aCupLeftWithFewerThanThreeRoundsToGoUnlocksTheNext() throws Exception {
		// handleAction(-33) with five rounds left must leave unlockedCups at 0. With two left it
		// must set cupBit, 1, in it.
		Phone.set("unlockedCups", Byte.valueOf((byte) 0));
		Phone.set("cupBit", Byte.valueOf((byte) 1));
		Phone.set("roundsLeft", Integer.valueOf(5));
		Phone.call("handleAction", Integer.valueOf(-33));
		assertEquals(0, ((Byte) Phone.get("unlockedCups")).byteValue());
		Phone.set("roundsLeft", Integer.valueOf(2));
		Phone.call("handleAction", Integer.valueOf(-33));
		assertEquals(1, ((Byte) Phone.get("unlockedCups")).byteValue());
		// Action 22 opens the cup list for 8-ball. Two presses of down must still leave the
		// highlight at 1, the only cup unlocked.
		Phone.set("gameType", Byte.valueOf((byte) 8));
		Phone.call("handleAction", Integer.valueOf(22));
		Phone.press(Phone.down);
		Phone.press(Phone.down);
		assertEquals("the highlight reaches the unlocked cup only", 1, ((Byte) Phone.get("animSelection")).byteValue());
	}
}
