/**
 * What the fight world asks of each body in it; Fighter is the one implementation.
 */
public interface Combatant {
    int[] getPosition();

    boolean getVelocityForState(int[] velTriplet, int velIndex);

    boolean getMoveVelocity(int[] velTriplet, int velIndex);

    boolean getCollisionVelocity(int[] velTriplet, int velIndex);

    /**
     * Fills outBox from boxOffset. checkHits asks for type 1 as attack boxes and type 0 as hurt
     * boxes.
     */
    boolean getHitBox(int type, int index, int[] outBox, int boxOffset);

    int countHitBoxes(int type);

    boolean getPushBox(int[] outBox, int index);

    int collide(Combatant other, int[] hitData, int[] effectPos);

    void onHit(Combatant other, int[] hitData);

    void addFlags(int flag);

    boolean isActive();
}
