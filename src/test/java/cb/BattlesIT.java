/*
 * Runs whole battles on one Robocode engine shared by every test and checks their outcomes. Before
 * any test, a two-robot team file is written and the engine is created; after all tests it is
 * closed. Each test builds a Battle, which listens while the battle runs to its end and fills its
 * fields in event order: each turn stores the robots' snapshot, collects Remedy's console output
 * and counts its painted pixels; each round end reads the last stored turn; and completion stores
 * the results that the tests then read.
 */
package cb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.robocode.robotpaint.Graphics2DSerialized;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundEndedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;

/**
 * Real battles in Robocode, with the robot jar that the build put in target/robocode/robots.
 */
public class BattlesIT {
	
	private static final File HOME = new File("target/robocode");
	private static final BattlefieldSpecification FIELD = new BattlefieldSpecification(800, 600);
	
	private static RobocodeEngine engine;
	
	@BeforeClass
	public static void startRobocode() throws Exception {
		// The team cb.Pair has two members, cb.Remedy and sample.SittingDuck;
		// leavesItsTeammateAlone asks for it by that name.
		File team = new File(HOME, "robots/cb/Pair.team");
		// Files.write fails if the directory is missing, so it is created first.
		team.getParentFile().mkdirs();
		Files.write(team.toPath(), "team.members=cb.Remedy,sample.SittingDuck\nrobocode.version=1.9.4.7\n"
				.getBytes(StandardCharsets.UTF_8));
		// Kept in a static field, so all tests and every Battle use this one engine.
		engine = new RobocodeEngine(HOME);
	}
	
	@AfterClass
	public static void closeRobocode() {
		engine.close();
	}
	
	@Test
	public void winsOneOnOneAgainstTrackFire() {
		Battle battle = new Battle(new BattleSpecification(5, FIELD, engine.getLocalRepository("cb.Remedy,sample.TrackFire")));
		BattleResults remedy = battle.results("cb.Remedy");
		// At least 4 of the 5 rounds must end with Remedy first.
		assertTrue(remedy.getFirsts() >= 4);
		assertTrue(remedy.getBulletDamage() > 0);
		// For example, if Remedy dealt 300 damage, TrackFire must have dealt under 100.
		assertTrue(battle.results("sample.TrackFire").getBulletDamage() * 3 < remedy.getBulletDamage());
	}
	
	@Test
	public void placesInTheTopHalfOfAMelee() {
		Battle battle = new Battle(new BattleSpecification(3, FIELD, engine.getLocalRepository(
				"cb.Remedy,sample.TrackFire,sample.Walls,sample.Crazy,sample.SpinBot,sample.RamFire,sample.Fire")));
		BattleResults remedy = battle.results("cb.Remedy");
		assertTrue(remedy.getBulletDamage() > 0);
		// Third place or better out of the seven robots is the top half.
		assertTrue(remedy.getRank() <= 3);
	}
	
	/**
	 * The teammate starts nearer than the enemy and out of the line of fire: a gun that took it
	 * for an enemy would shoot it first.
	 */
	@Test
	public void leavesItsTeammateAlone() {
		// All headings are 0. The second spot is 250 across and 200 up from the first, about 320
		// away; the third is 300 across and 400 up, 500 away.
		RobotSetup[] start = { new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(150.0, 300.0, 0.0),
				new RobotSetup(700.0, 500.0, 0.0) };
		Battle battle = new Battle(new BattleSpecification(FIELD, 3, 450, 0.1, 100, false,
				engine.getLocalRepository("cb.Pair*,sample.SittingDuck"), start));
		// The team must win all 3 rounds.
		assertEquals(3, battle.results("cb.Pair").getFirsts());
		// Counted by onRoundEnded, so the teammate must be alive at the end of every round.
		assertEquals(3, battle.roundsTeammateAlive);
	}
	
	@Test
	public void paintsWhenPaintingIsOn() {
		// Set only around this one battle and cleared in finally, so the other tests run without
		// it even if this one fails.
		System.setProperty("PAINTING", "true");
		try {
			Battle battle = new Battle(new BattleSpecification(1, FIELD, engine.getLocalRepository("cb.Remedy,sample.TrackFire")));
			// Any pixel drawn on any turn is enough.
			assertTrue(battle.paintedPixels > 0);
		} finally {
			System.clearProperty("PAINTING");
		}
	}
	
	/**
	 * One battle run to its end, with what the tests check gathered on the way. Fails on any
	 * exception in the robot's console.
	 */
	private static class Battle extends BattleAdaptor {
		
		/**
		 * Filled only by onBattleCompleted.
		 */
		private BattleResults[] results;
		private StringBuilder console = new StringBuilder();
		/**
		 * Overwritten every turn, so at a round's end it holds that round's final turn.
		 */
		private IRobotSnapshot[] lastTurn;
		private int roundsTeammateAlive;
		/**
		 * Summed over every turn, so a shape drawn on many turns is counted many times.
		 */
		private int paintedPixels;
		
		private Battle(BattleSpecification spec) {
			// The listener is removed in finally, so a failed battle does not leave it attached to
			// the shared engine.
			engine.addBattleListener(this);
			try {
				// true makes runBattle return only after the battle is over, so every field is
				// filled before the assertions.
				engine.runBattle(spec, true);
			} finally {
				engine.removeBattleListener(this);
			}
			// The whole console text is the failure message.
			assertFalse(console.toString(), console.toString().contains("Exception"));
		}
		
		private BattleResults results(String name) {
			for (BattleResults r : results) {
				// Matched by prefix, so the first result whose leader name starts with the given
				// name wins.
				if (r.getTeamLeaderName().startsWith(name)) {
					return r;
				}
			}
			throw new AssertionError(name + " has no results");
		}
		
		@Override
		public void onTurnEnded(TurnEndedEvent e) {
			lastTurn = e.getTurnSnapshot().getRobots();
			for (IRobotSnapshot robot : lastTurn) {
				if (robot.getName().startsWith("cb.Remedy")) {
					console.append(robot.getOutputStreamSnapshot());
					paint(robot);
				}
			}
		}
		
		/**
		 * Replays the turn's drawing, which Robocode's own snapshot class (from the engine's class
		 * loader) holds as serialized graphics calls, onto an image and counts what it drew.
		 */
		private void paint(IRobotSnapshot robot) {
			try {
				Object calls = robot.getClass().getMethod("getGraphicsCalls").invoke(robot);
				if (calls != null) {
					// A fresh transparent image each turn, the size of FIELD, so every nonzero
					// pixel was drawn by this turn's calls.
					BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
					Graphics2DSerialized replay = new Graphics2DSerialized();
					replay.setPaintingEnabled(true);
					replay.processTo(image.createGraphics(), calls);
					for (int x = 0; x < 800; x++) {
						for (int y = 0; y < 600; y++) {
							paintedPixels += image.getRGB(x, y) != 0 ? 1 : 0;
						}
					}
				}
			} catch (ReflectiveOperationException ex) {
				// Rethrown unchecked, because the listener method declares no checked exceptions.
				throw new IllegalStateException(ex);
			}
		}
		
		@Override
		public void onRoundEnded(RoundEndedEvent e) {
			for (IRobotSnapshot robot : lastTurn) {
				// Only the robot named exactly this counts, and only if the last snapshot of the
				// round does not show it DEAD.
				if (robot.getName().equals("sample.SittingDuck (1)") && robot.getState() != RobotState.DEAD) {
					roundsTeammateAlive++;
				}
			}
		}
		
		@Override
		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getIndexedResults();
		}
	}
}
