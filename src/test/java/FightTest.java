/*
 * Runs each fight probe in the one shared game that GameHost starts headless. Each test passes a
 * nested class name of FightProbes to GameHost.run, which loads that class through the MIDlet's
 * class loader and calls it. Any failed assertion or exception inside the probe becomes this
 * test's failure.
 */
import org.junit.Test;

public class FightTest {
    /**
     * Builds the binary name of a nested probe class, so a misspelt name fails with
     * ClassNotFoundException when GameHost loads it.
     */
    private static void probe(String name) throws Exception {
        GameHost.run("FightProbes$" + name);
    }

    @Test
    public void touchAttackHits() throws Exception {
        probe("TouchAttackHits");
    }

    @Test
    public void touchPadMoves() throws Exception {
        probe("TouchPadMoves");
    }

    @Test
    public void backBlocksHighNotLow() throws Exception {
        probe("BackBlocksHighNotLow");
    }

    @Test
    public void launcherKnocksDownAndGetUp() throws Exception {
        probe("LauncherKnocksDownAndGetUp");
    }

    @Test
    public void sequenceGivesSpecial() throws Exception {
        probe("SequenceGivesSpecial");
    }

    @Test
    public void chainInsideWindow() throws Exception {
        probe("ChainInsideWindow");
    }

    @Test
    public void throwGrabsThenFollowsUp() throws Exception {
        probe("ThrowGrabsThenFollowsUp");
    }

    @Test
    public void aiSkillFromSettings() throws Exception {
        probe("AiSkillFromSettings");
    }

    @Test
    public void aiFightsBack() throws Exception {
        probe("AiFightsBack");
    }

    @Test
    public void knockOutEndsFight() throws Exception {
        probe("KnockOutEndsFight");
    }

    @Test
    public void trainingDummy() throws Exception {
        probe("TrainingDummy");
    }
}
