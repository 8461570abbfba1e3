/**
 * Two tick counts read once from GameUtil, the second reduced by 22.
 */
interface GameConstants {

    int ticksA = GameUtil.baseTicksA();
    int ticksB = GameUtil.baseTicksB() - 22;
}
